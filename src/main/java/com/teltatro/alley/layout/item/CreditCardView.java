/*
 * A list view that measures every row at full height instead of limiting itself to the height its
 * parent offers.
 */
package com.teltatro.alley.layout.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 處理信用卡列表的listview
 */
public class CreditCardView extends ListView {
    public CreditCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 以最大高度量測，讓列表顯示全部項目
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
