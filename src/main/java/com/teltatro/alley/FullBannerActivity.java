/*
 * Shows a full-screen, zoomable pager over images handed in through intent extras. It opens at a
 * given position, with the store name as the title. readIntentExtras must run before initViews,
 * because the adapter count, the starting page and showPage all read images. Each page inflates an
 * ImageViewTouch and loads its URL through Glide, with the default banner as placeholder and error
 * image. Selecting a page refreshes the title, the story text and a 1-based "current/total"
 * counter.
 */
package com.teltatro.alley;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.teltatro.alley.data.Image;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;

public class FullBannerActivity extends BaseActivity {

    private int position;
    private ArrayList<Image> images;
    private String storeName;

    private ViewPager viewPager;
    private BannerPagerAdapter adapter;

    private TextView titleText;
    private TextView contentText;
    private TextView pageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_banner_activity);

        readIntentExtras();
        initViews();
        setupToolbar(storeName);
    }

    private void readIntentExtras() {
        // Position defaults to 0; it has to be a valid index into images, since showPage uses it
        // directly.
        position = getIntent().getIntExtra("position", 0);
        // This is a raw cast of a Serializable extra, and images has to be non-null for getCount
        // and showPage.
        images = (ArrayList)getIntent().getSerializableExtra("extra_images");
        storeName = getIntent().getStringExtra("extra_store_name");
    }

    private void initViews() {
        adapter = new BannerPagerAdapter();
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        // The current item is set before the listener is added, so this jump does not call
        // showPage; the explicit showPage(position) below fills in the first page.
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(pageChangeListener);
        titleText = findViewById(R.id.title_text);
        contentText = findViewById(R.id.content_text);
        pageText = findViewById(R.id.page_text);

        showPage(position);
    }

    private void showPage(int index) {
        String title = images.get(index).getTitle();
        String content = images.get(index).getStory();

        // A null or empty title hides the title view, while an empty story only clears the text
        // and keeps its view in place.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
        } else {
            contentText.setText("");
        }

        // The counter reads the pager's current item plus one; for example, the third of five
        // images shows "3/5".
        String pageStr = String.format("%d/%d", viewPager.getCurrentItem() + 1, images.size());
        pageText.setText(pageStr);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            showPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity check
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = currentActivity.getLayoutInflater();
            View itemView = inflater.inflate(R.layout.full_banner_item, container, false);

            final ImageViewTouch imageView = itemView.findViewById(R.id.image_view_touch);

            String urlString = images.get(position).getUrl();

            ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(currentActivity)
                    .load(urlString)
                    .centerCrop())
                    .placeholder(R.drawable.img_banner_default))
                    .error(R.drawable.img_banner_default))
                    .into(imageView);

            // The page is added to the container here, and destroyItem removes that same view when
            // the pager discards it.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button maps to back, but the super call still runs afterwards and its
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
