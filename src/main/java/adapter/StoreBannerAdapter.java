/*
 * Feeds a swipeable banner with one page per image. Each page is inflated, sized to the full
 * screen width at a 3:2 ratio and loaded through Glide. Tapping a page opens FullBannerActivity
 * with the whole image list, the store name and the tapped index. The adapter can be built from a
 * Store, which supplies the images and name, or from a bare image list, in which case storeName
 * stays null. Each page object is the inflated view itself, which is what isViewFromObject
 * compares.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.FullBannerActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Image;
import com.teltatro.alley.data.Store;

import java.util.ArrayList;

public class StoreBannerAdapter extends PagerAdapter {

    private BaseActivity activity;
    private LayoutInflater inflater;
    private ArrayList<Image> images = new ArrayList<>();
    private String storeName;

    public StoreBannerAdapter(Context context, Store store) {
        // The context must be a BaseActivity or the cast throws.
        this.activity = (BaseActivity) context;
        images = store.getImages(); //加入商店banners
        storeName = store.getStoreName(); //加入商店名稱
    }

    public StoreBannerAdapter(Context context, ArrayList<Image> images) {
        this.activity = (BaseActivity) context;
        this.images = images;
    }

    @Override
    public void destroyItem(ViewGroup container, final int position, Object object) {
        // Assumes the page root from store_detail_viewpager is a RelativeLayout; another root type
        // would make this cast throw.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.store_detail_viewpager, container, false);
        ImageView image = v.findViewById(R.id.image_view);

        //設定 Banner 尺寸 為 3:2;
        //從系統物件取得畫面大小資訊
        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;                   // build android.widget.RelativeLayout.LayoutParams
        // The height is the width divided by 1.5 and truncated; for example, a width of 1080
        // pixels gives a height of 720.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int) (width / 1.5));
        image.setLayoutParams(params);

        ((RequestBuilder) ((RequestBuilder) Glide.with(this.activity)
                .load(images.get(position).getUrl())
                .placeholder(R.drawable.img_banner_default))
                .error(R.drawable.img_banner_default))
                .into(image);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle b = new Bundle();
                b.putSerializable("extra_images", images);
                b.putSerializable("extra_store_name", storeName);
                // position is captured per page, so the full-screen view opens at the image that
                // was tapped.
                b.putInt("position", position);
                Intent intent = new Intent(activity, FullBannerActivity.class);
                intent.putExtras(b);
                activity.startActivity(intent);
            }
        });
        // The page must be added to the container here, since the pager only shows views that
        // instantiateItem attaches.
        container.addView(v);

        return v;
    }

    @Override
    public boolean isViewFromObject(View v, Object object) {
        // Identity check that matches instantiateItem returning the page view as its key object.
        return v == object;
    }

    public void setImages(ArrayList<Image> images) {
        // Replaces the list reference; getCount and later pages read from the new list.
        this.images = images;
    }
}
