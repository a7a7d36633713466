/*
 * Builds the menu row above a product list, showing at most four entries, each an image and a
 * title. Tapping an entry first logs a layout event, then acts on its action string: "list" opens
 * a filtered product list, "coupon" opens the coupon list once the user has a token and a verified
 * phone, and "url" opens a web page. After an entry opens a screen or has an unrecognized action,
 * the tap is also recorded through trackMenuClick and EventTracker. Early returns for login or
 * phone checks skip that second round of tracking.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.Analytics;
import analytics.EventTracker;

import api.AlleyApi;

import com.bumptech.glide.Glide;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.CouponListActivity;
import com.teltatro.alley.LoginActivity;
import com.teltatro.alley.ProductFilterListActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.UrlActivity;
import com.teltatro.alley.data.AllItemData;

import event.EventBuilder;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
    private final String tag = getClass().getSimpleName();
    private BaseActivity activity;
    private ArrayList<AllItemData> items = new ArrayList<>();

    public MenuAdapter(BaseActivity activity, ArrayList<AllItemData> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Sends a promotion-style event made of the menu id, title, a shortened image name and the
     * given position label, under the item's title as event name.
     */
    private void trackMenuClick(AllItemData item, String position) {
        String menuImage = item.getImage();
        // Keeps only the file name without its extension for the event, e.g.
        // ".../img/menu_sale.png" becomes "menu_sale". Without a "." after its last "/", the whole
        // file name is kept.
        int startIndex = menuImage.lastIndexOf("/") + 1;
        int endIndex = menuImage.lastIndexOf(".");
        if (endIndex < startIndex) {
            endIndex = menuImage.length();
        }
        menuImage = menuImage.substring(startIndex, endIndex);

        EventBuilder eb = new EventBuilder();
        eb.setMenuId(item.getMenuId()).setTitle(item.getTitle()).setImage(menuImage).setPosition(position);

        Analytics.trackEvent(item.getTitle(), eb);
    }


    @Override
    public int getCount() {
        // Caps the row at four entries, so items beyond index 3 are never shown or clicked; fewer
        // items show as many as there are.
        if (items.size() < 4) {
            return items.size();
        } else {
            return 4; // 最多只有 4 個
        }
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {

        // Reuses a recycled row when the list offers one and inflates a new one only otherwise.
        if (view == null) {
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.product_list_menu_item, null);
        }

        final AllItemData item = items.get(pos);

        // With no image URL the ImageView is not touched, so a recycled row keeps the previous
        // entry's picture.
        if (!TextUtils.isEmpty(item.getImage())) {
            ImageView img = view.findViewById(R.id.menu_image);
            Glide.with(activity).load(item.getImage()).placeholder(R.drawable.img_fivemenu_preload).error(R.drawable.img_fivemenu_preload).into(img);
        }

        TextView title = view.findViewById(R.id.menu_title);
        title.setText(item.getTitle());

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // GA Event: 商品列表 -- 點擊選單列, 記錄點了哪一個 Menu
                Analytics.trackEvent(activity.getString(R.string.ga_category_layout), activity.getString(R.string.ga_action_menu), String.valueOf(pos));

                // The action must not be null, since equals is called on it; an unknown action
                // opens nothing but is still tracked below.
                String url = item.getAction();
                if (url.equals("list")) {
                    String title = item.getTitle();
                    String filterId = item.getParameter();
                    Intent intent = new Intent(activity, ProductFilterListActivity.class);
                    intent.putExtra("extra_title", title);
                    intent.putExtra("extra_filter_id", filterId);
                    intent.putExtra("extra_is_global", true);
                    intent.putExtra("extra_is_business_unrestrict", true);
                    intent.putExtra("impression_list", activity.getString(R.string.ga_impression_menu_list));
                    activity.startActivity(intent);
                } else if (url.equals("coupon")) {
                    // 判斷有無登入（status）
                    if (!AlleyApi.getInstance().hasToken()) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivityForResult(intent, 1);
                        return;
                    }
                    // 判斷有無驗證手機
                    if (!AlleyApi.getInstance().hasPhone()) {
                        activity.showVerifyPhoneDialog();
                        return;
                    }
                    String title = item.getTitle();
                    Intent intent = new Intent(activity, CouponListActivity.class);
                    intent.putExtra("extra_title", title);
                    activity.startActivity(intent);
                } else if (url.equals("url")) {
                    String title = item.getTitle();
                    String uri = item.getParameter();
                    Intent intent = new Intent(activity, UrlActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("url", uri);
                    activity.startActivity(intent);
                }

                // Appends the index to the position label, e.g. the third entry (pos 2) gives the
                // label text followed by "2".
                String position = activity.getString(R.string.ga_promotion_position_menu) + pos;
                trackMenuClick(item, position);
                EventTracker.logMenuClick(item);
            }
        });
        return view;
    }
}
