/*
 * Feeds the home screen's vertical list, turning a list of typed AllItem sections into rows and
 * adding one footer row after them. getItemViewType maps each item's type string to a view-type
 * number, and onCreateViewHolder maps that number to one of the inner holder classes.
 * onBindViewHolder then fills the holder with item data and wires clicks that open other
 * activities and log analytics. Section rows each get a nested horizontal row adapter whose
 * broadcast receiver is registered on the activity and tracked in receivers. Menu and section rows
 * store their data in the item view's tag, and the attach and recycle callbacks read that tag to
 * schedule or cancel delayed impression events.
 */
package adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.LoginActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.ProductDetailActivity;
import com.teltatro.alley.ProductFilterListActivity;
import com.teltatro.alley.QRCodeRedeemActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.StoreListActivity;
import com.teltatro.alley.UrlActivity;
import com.teltatro.alley.data.AllItem;
import com.teltatro.alley.data.AllItemData;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.FirebaseRecord;
import com.teltatro.alley.data.GoogleAnalyticsRecord;
import com.teltatro.alley.data.MemberAlerts;
import com.teltatro.alley.layout.item.EdgeSpacingDecoration;
import com.teltatro.alley.layout.item.StartSnapHelper;
import com.youth.banner.Banner;

import analytics.Analytics;
import analytics.DelayedEventScheduler;
import analytics.EventTracker;
import api.AlleyApi;
import app.callback.ResponseHandler;
import app.checkout.Broadcasts;
import app.checkout.QrCodeGenerator;
import app.checkout.TouchHelperFactory;
import app.fragments.HomeFragment;
import util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The view-type numbers returned by getItemViewType and checked in onCreateViewHolder must stay in
 * step, because binding dispatches on the holder class and not on the number.
 */
public class ProductListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String tag = ProductListAdapter2.class.getSimpleName();

    private BaseActivity activity;
    private ArrayList<AllItem> items;
    /**
     * Collects every receiver registered while binding section rows, so that unregisterReceivers
     * can release them together from the activity.
     */
    private ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
    private EdgeSpacingDecoration spacingDecoration;
    private AllItemData data = null;
    /**
     * City position sent by the addition row's button; the adapter only stores it, so setCityIndex
     * has to run before that button is tapped.
     */
    private int cityIndex;
    /**
     * Fragment whose root view hosts the QR overlay and whose onDataUpdated is called to reload
     * the list after a refresh or a serial binding.
     */
    private HomeFragment host;

    /**
     * Copies the incoming list so later changes to the caller's list do not reach the adapter. The
     * activity must be a BaseActivity, or the cast throws ClassCastException. The shared spacing
     * decoration is built once here with 12 dp converted to pixels.
     */
    public ProductListAdapter2(FragmentActivity activity, List<AllItem> items, HomeFragment host) {
        this.activity = (BaseActivity) activity;
        this.items = new ArrayList<>(items);
        this.spacingDecoration = new EdgeSpacingDecoration(AppUtils.dpToPx(12, this.activity));
        this.host = host;
    }

    /**
     * Builds the section's analytics action from its type plus its raw adapter position; a
     * "general" item at position 1 gives "Section_general1".
     */
    private FirebaseRecord buildFirebaseRecord(int position) {
        String ga_action = "";
        AllItem item = items.get(position);

        // The loop stops at the first entry that is the same object as the item at position,
        // comparing by reference rather than with equals.
        for (AllItem element : items) {
            if (element == item) {
                if(element.getType().equals("general")) {
                    ga_action = "Section_general" + position;
                }
                if(element.getType().equals("huge")) {
                    ga_action = "Section_huge" + position;
                }
                break;
            }
        }

        return new FirebaseRecord(ga_action);
    }

    /**
     * Builds the Google Analytics record for a section. Its index counts only the "general" and
     * "huge" items that come before it, so other row types do not shift the number.
     */
    private GoogleAnalyticsRecord buildGoogleAnalyticsRecord(int position) {
        String ga_category = null;
        String ga_action = null;
        String ga_label = null;
        String ga_name = null;
        String ga_position = null;

        AllItem item = items.get(position);
        ga_label = item.getTitle();
        // Worked example: for items [banners, general, tigers, huge], the huge item at position 3
        // sees one general item before it, so index is 1, while buildFirebaseRecord would use 3.
        int index = 0;
        for (AllItem element : items) {
            if (element == item) {
                ga_category = activity.getString(R.string.ga_category_layout);
                ga_action = activity.getString(R.string.ga_action_section, index, item.getType());
                ga_position = activity.getString(R.string.ga_promotion_position_marketing, index);
                ga_name = item.getTitle();
                break;
            }
            // The counter is incremented after the identity check, so the matched item never
            // counts itself.
            if(element.getType().equals("general") || element.getType().equals("huge")) {
                index++;
            }
        }

        return new GoogleAnalyticsRecord(ga_category, ga_action, ga_label, ga_name, ga_position);
    }

    /**
     * Replaces the backing list with a copy and rebinds every row, since no finer-grained change
     * notification is sent.
     */
    public void setItems(List<AllItem> items) {
        this.items = new ArrayList<AllItem>(items);
        notifyDataSetChanged();
    }

    public void setCityIndex(int index) {
        this.cityIndex = index;
    }

    public void onPause() {

    }

    public void onResume() {

    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not currently
     * registered; each such failure is reported to Crashlytics and the loop carries on with the
     * rest.
     */
    public void unregisterReceivers() {
        for (BroadcastReceiver receiver : receivers) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * The extra count is the footer row that follows the last item, so an empty list still shows
     * one footer row.
     */
    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    /**
     * Type numbers are 0 banners, 1 tigers (menu grid), 2 hotTag, 3 general, 4 huge, 6 addition, 8
     * alert and 9 member. A type not in this list gets 7, and the extra last position gets 5; with
     * four items, position 4 yields 5.
     */
    @Override
    public int getItemViewType(int position) {
        // Only positions inside items are looked up here; the position equal to items.size() is
        // the footer row.
        if (items.size() > position) {
            if (items.get(position).getType().equals("banners")) {
                return 0;
            } else if (items.get(position).getType().equals("tigers")) {
                return 1;
            } else if (items.get(position).getType().equals("hotTag")) {
                return 2;
            } else if (items.get(position).getType().equals("general")) {
                return 3;
            } else if (items.get(position).getType().equals("huge")) {
                return 4;
            } else if (items.get(position).getType().equals("addition")) {
                return 6;
            } else if (items.get(position).getType().equals("alert")) {
                return 8;
            } else if (items.get(position).getType().equals("member")) {
                return 9;
            }
            // Type 7 has no branch of its own in onCreateViewHolder and falls through to a
            // FooterViewHolder, whose version text is then hidden because the position is not the
            // last one.
            return 7;
        } else
            return 5;
    }
    /**
     * Dispatches on the holder class created in onCreateViewHolder. Because holders are recycled,
     * every branch sets visibilities and listeners again instead of relying on what an earlier
     * bind left behind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BannerViewHolder) {
            final BannerViewHolder bannerHolder = (BannerViewHolder) holder;
            final ArrayList<AllItemData> arrayList = items.get(position).getData();
            List<String> images = new ArrayList<>();
            for (AllItemData allItemData: arrayList) {
                images.add(allItemData.getImage());
            }

            // The page counter is only worth showing when there is more than one banner image to
            // page through.
            bannerHolder.countLayout.setVisibility(arrayList.size() > 1 ? View.VISIBLE : View.GONE);

            // Whether the top and bottom blocks show depends on the banner's adapter position: at
            // position 3 both are hidden, anywhere else both are shown.
            if (position == 3) {
                bannerHolder.topBlock.setVisibility(View.GONE);
                bannerHolder.bottomBlock.setVisibility(View.GONE);
            } else {
                bannerHolder.topBlock.setVisibility(View.VISIBLE);
                bannerHolder.bottomBlock.setVisibility(View.VISIBLE);
            }

            // countText holds the total number of banners, and currentPageText is updated by the
            // page listener below to show the current page.
            bannerHolder.countText.setText(String.valueOf(arrayList.size()));
            bannerHolder.banner.setImageLoader(new com.youth.banner.loader.ImageLoader() {
                @Override
                public void displayImage(Context context, Object path, ImageView imageView) {
                    Glide.with(context).load(path)
                    .placeholder(R.drawable.img_banner_default)
                    .error(R.drawable.img_banner_default)
                    .into(imageView);
                }
            });
            bannerHolder.banner.setImages(images);
            // The index the banner library reports indexes arrayList, which is in the same order
            // as the images list built above.
            bannerHolder.banner.setOnBannerListener((i) -> {
                handleBannerClick(arrayList, i);
            });
            bannerHolder.banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Pages are zero-based in ViewPager, so page 0 is shown as "1".
                    bannerHolder.currentPageText.setText(String.valueOf(position + 1));
                }
            });
            // Settings are applied before start(); autoplay advances the banner every 5000 ms.
            bannerHolder.banner.setBannerStyle(0);
            bannerHolder.banner.isAutoPlay(true);
            bannerHolder.banner.setDelayTime(5000);
            bannerHolder.banner.start();
        } else if (holder instanceof MenuViewHolder) {
            final MenuViewHolder menuHolder = (MenuViewHolder) holder;
            final ArrayList<AllItemData> arrayList = items.get(position).getData();
            // A new grid adapter is built on every bind, so the grid always shows the current
            // item's data.
            MenuAdapter menuGridAdapter = new MenuAdapter(activity, arrayList);
            menuHolder.menuGrid.setAdapter(menuGridAdapter);
            // The data list is stored as the view's tag so onViewAttachedToWindow and
            // onViewRecycled can reach it without a position lookup.
            menuHolder.itemView.setTag(arrayList);

            AllItemData qrItem_temp = null;
            // No break follows a match, so if several items have type "member" with data, the
            // first element of the last one is used for the QR code.
            for(AllItem item : items) {
                if("member".equals(item.getType())) {
                    if(item.getData() != null) {
                        qrItem_temp = item.getData().get(0);
                    }
                }
            }

            // Copied into a final local so the anonymous thread and click listener below can
            // capture it.
            AllItemData qrItem = qrItem_temp;

            if(qrItem != null) {
                // The QR bitmap is encoded on a background thread so the main thread is not
                // blocked; no thread is started when there is no member data.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String url = String.format(activity.getString(R.string.text_home_qrcode_url),
                                                                            qrItem.getTime(),
                                                                            qrItem.getQrToken(),
                                                                            qrItem.getHexMemberId());

                            QrCodeGenerator qrCodeGenerator = new QrCodeGenerator();

                            // Encodes the formatted URL, built from the member item's time, QR
                            // token and hex member id, as a 500 by 500 pixel QR code.
                            Bitmap bitmap = qrCodeGenerator.encode(url, BarcodeFormat.QR_CODE, 500, 500);

                            // View updates are posted back to the UI thread because views may only
                            // be touched there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    menuHolder.qrImageSmall.setImageBitmap(bitmap);

                                    // The large QR image exists only while the overlay is inflated
                                    // in the host, so it is updated only when the lookup finds it.
                                    if(host.getRootView().findViewById(R.id.qr_image) != null) {
                                        ((ImageView) host.getRootView().findViewById(R.id.qr_image)).setImageBitmap(bitmap);
                                    }
                                }
                            });
                        } catch (WriterException ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }

            // The click behaviour depends on whether member data was found: with it the QR overlay
            // opens, without it the login screen opens.
            menuHolder.homeQrLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(qrItem != null) {

                        // The overlay is inflated straight into the host's event_container
                        // (attachToRoot is true), so later findViewById calls on the root view can
                        // find its views.
                        activity.getLayoutInflater().inflate(R.layout.home_page_qrcode_layout, (ViewGroup) host.getRootView().findViewById(R.id.event_container), true);

                        // The overlay is closed by clearing every child of event_container, which
                        // is also how it was added.
                        View.OnClickListener backOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((ViewGroup) host.getRootView().findViewById(R.id.event_container)).removeAllViews();
                            }
                        };

                        host.getRootView().findViewById(R.id.new_member_background).setOnClickListener(backOnClickListener);

                        ((ImageView) host.getRootView().findViewById(R.id.qr_image)).setImageDrawable(menuHolder.qrImageSmall.getDrawable());

                        // Refresh reloads the host's data, which leads to a new bind and a freshly
                        // generated QR code.
                        host.getRootView().findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                host.onDataUpdated();
                            }
                        });
                    } else {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivity(intent);
                    }
                }
            });
        } else if (holder instanceof HotTagViewHolder) {
            HotTagViewHolder hotTagViewHolder = (HotTagViewHolder) holder;
            final ArrayList<AllItemData> arrayList = items.get(position).getData();

            HotTagAdapter hotTagAdapter = new HotTagAdapter(activity, arrayList);
            hotTagViewHolder.keywordRecycler.setAdapter(hotTagAdapter);
            // Tagged for symmetry with the menu row; neither onViewAttachedToWindow nor
            // onViewRecycled reads the hot-tag tag.
            hotTagViewHolder.itemView.setTag(arrayList);
        } else if (holder instanceof SectionViewHolder) {

            final AllItem sectionItem = items.get(position);
            final SectionViewHolder recyclerViewHolder = (SectionViewHolder) holder;
            recyclerViewHolder.itemView.setTag(sectionItem);
            recyclerViewHolder.titleText.setText(sectionItem.getTitle());
            // The section AllItem is stored as the tag so onViewRecycled can cancel the delayed
            // events for its data.
            recyclerViewHolder.productBorder.setVisibility(View.VISIBLE);

            // Both records are computed from this row's position and passed to the row adapter for
            // its own tracking.
            GoogleAnalyticsRecord googleAnalyticsRecord = buildGoogleAnalyticsRecord(position);
            FirebaseRecord firebaseRecord = buildFirebaseRecord(position);
            ProductRowAdapter productRowAdapter = new ProductRowAdapter(activity, sectionItem, googleAnalyticsRecord, firebaseRecord);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
            recyclerViewHolder.sectionRecycler.setLayoutManager(layoutManager);
            recyclerViewHolder.sectionRecycler.setHasFixedSize(true);
            // SnapHelper.attachToRecyclerView throws IllegalStateException if an OnFlingListener
            // is already set, so the listener left by an earlier bind is cleared before a new
            // StartSnapHelper is attached.
            recyclerViewHolder.sectionRecycler.setOnFlingListener(null);
            recyclerViewHolder.sectionRecycler.setNestedScrollingEnabled(false);
            // The decoration instance is shared by all rows; removing it first keeps a rebound row
            // from stacking the same spacing twice.
            recyclerViewHolder.sectionRecycler.removeItemDecoration(spacingDecoration);
            recyclerViewHolder.sectionRecycler.addItemDecoration(spacingDecoration);
            new StartSnapHelper().attachToRecyclerView(recyclerViewHolder.sectionRecycler);
            recyclerViewHolder.sectionRecycler.setAdapter(productRowAdapter);

            // The "more" link logs analytics and then opens a list screen, and the screen chosen
            // depends on the section's category.
            recyclerViewHolder.moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String ga_category = activity.getString(R.string.ga_category_layout);
                    String ga_action = activity.getString(R.string.ga_action_more);
                    String ga_label = sectionItem.getTitle();
                    Analytics.trackEvent(ga_category, ga_action, ga_label);
                    EventTracker.logSelectContentNamed("首頁_區塊點擊", ga_label);
                    EventTracker.logSelectContentType("首頁_MORE");
                    Intent intent;
                    String title = sectionItem.getTitle();
                    String filterId = sectionItem.getFilterId();

                    // Store sections go to StoreListActivity using the keys "title" and
                    // "filter_id", while every other category goes to ProductFilterListActivity
                    // using the "extra_"-prefixed keys plus the category.
                    if(sectionItem.getCategory().equals("store")) {
                        intent = new Intent(activity, StoreListActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("filter_id", filterId);
                        intent.putExtra("impression_list", sectionItem.getTitle());
                    } else {
                        intent = new Intent(activity, ProductFilterListActivity.class);
                        intent.putExtra("extra_title", title);
                        intent.putExtra("extra_filter_id", filterId);
                        intent.putExtra("impression_list", sectionItem.getTitle());
                        intent.putExtra("extra_category", sectionItem.getCategory());
                    }

                    activity.startActivity(intent);
                }
            });

            // Each bind registers another receiver for the "action.view.updated" action and keeps
            // it in receivers, so unregisterReceivers can release it later.
            BroadcastReceiver receiver = productRowAdapter.createReceiver();
            activity.registerReceiver(receiver, new IntentFilter("action.view.updated"));
            receivers.add(receiver);

            TouchHelperFactory.create(recyclerViewHolder.sectionRecycler, 1);
        }  else if (holder instanceof AdditionViewHolder) {
            AdditionViewHolder additionViewHolder = (AdditionViewHolder) holder;
            additionViewHolder.additionText.setText(items.get(position).getTitle());
            additionViewHolder.additionButton.setText(activity.getString(R.string.text_nice));
            additionViewHolder.additionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Broadcasts whatever cityIndex was last given through setCityIndex.
                    Broadcasts.sendCityPosition(activity, cityIndex);
                    Analytics.trackEvent(activity.getString(R.string.ga_category_display),
                            activity.getString(R.string.ga_action_select_city_in_list));
                }
            });

        }  else if (holder instanceof AlertViewHolder) {

            AlertViewHolder alertViewHolder = (AlertViewHolder) holder;
            MemberAlerts memberAlerts = items.get(position).getAlerts();

            // Both badges are hidden first so a recycled holder does not keep a count from an
            // earlier item.
            alertViewHolder.ticketCount.setVisibility(View.GONE);
            alertViewHolder.taskCount.setVisibility(View.GONE);


            if (memberAlerts != null) {

                // The ticket badge is shown only when the order alert string is something other
                // than "0", with that string put into the count text.
                if(!memberAlerts.getOrder().getAlert().equals("0")) {
                    alertViewHolder.ticketCount.setVisibility(View.VISIBLE);
                    alertViewHolder.ticketCount.setText(String.format(activity.getString(R.string.text_home_count), memberAlerts.getOrder().getAlert()));
                }

            }

            alertViewHolder.scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.logScanQrCode("掃碼買券");
                    Intent intent = new Intent(activity, QRCodeRedeemActivity.class);
                    // Opens the QR redeem screen with redeem type 1 and is_redeem set to false.
                    intent.putExtra("redeem_type", 1);
                    intent.putExtra("is_redeem", false);
                    activity.startActivity(intent);
                }
            });

            alertViewHolder.ticketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, NewMainActivity.class);
                    // Opens the main screen with function id 3 passed as an extra.
                    intent.putExtra("extra_function_id", 3);
                    activity.startActivity(intent);
                }
            });

            alertViewHolder.taskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task button only shows a dialog with a fixed title and a back button; it
                    // does not open any screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("目前無進行中的任務");
                    builder.setPositiveButton("返回", null);
                    builder.show();
                }
            });
        } else  if (holder instanceof MemberViewHolder) {
            ((MemberViewHolder) holder).updateVisibility();
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            // The version text shows only on the real trailing row, where position equals
            // items.size(); footer holders used for unknown item types hide it.
            if(position != items.size()) {
                footerViewHolder.endView.setVisibility(View.GONE);
            } else {
                footerViewHolder.endView.setVisibility(View.VISIBLE);
            }
            PackageInfo pInfo = null;
            try {
                // Reads the installed versionName from the package manager; if the lookup fails,
                // the stack trace is printed and the text keeps whatever value it had.
                pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                footerViewHolder.endView.setText(activity.getString(R.string.text_app_version_home, pInfo.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates the layout for each view type without attaching it to the parent, since
     * RecyclerView adds the view itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = activity.getLayoutInflater();

        if(viewType == 0) {
            return new BannerViewHolder(layoutInflater.inflate(R.layout.product_list_banner_layout_new, parent, false));
        } else if(viewType == 1) {
            return new MenuViewHolder(layoutInflater.inflate(R.layout.product_list_menu_layout, parent, false));
        } else if(viewType == 2) {
            return  new HotTagViewHolder(layoutInflater.inflate(R.layout.product_list_hot_tag_layout, parent, false));
        } else if(viewType == 3 || viewType == 4) {
            // General and huge sections share one layout and holder; they differ only in the type
            // string the analytics records use.
            return new SectionViewHolder(layoutInflater.inflate(R.layout.product_list_recyclerview_layout, parent, false));
        } else if (viewType == 5) {
            return new FooterViewHolder(layoutInflater.inflate(R.layout.product_list_footer_view, parent, false));
        } else if (viewType == 6) {
            return new AdditionViewHolder(layoutInflater.inflate(R.layout.product_list_addition_item, parent, false));
        } else if (viewType == 8) {
            return new AlertViewHolder(layoutInflater.inflate(R.layout.product_list_alert_layout, parent, false));
        } else if (viewType == 9) {
            return new MemberViewHolder(layoutInflater.inflate(R.layout.product_list_member_layout, parent, false));
        } else {
            // Catches type 7 (unknown item types) and any other number, showing them as a footer.
            return new FooterViewHolder(layoutInflater.inflate(R.layout.product_list_footer_view, parent, false));
        }
    }

    /**
     * When a menu row appears on screen, a delayed impression event is scheduled for each menu
     * entry, with its index in the grid and the menu position label.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof MenuViewHolder) {
            String ga_position = activity.getString(R.string.ga_promotion_position_menu);
            // Relies on onBindViewHolder having stored the data list as the tag before the view is
            // attached.
            ArrayList<AllItemData> arrayList = (ArrayList<AllItemData>) ((MenuViewHolder) holder).itemView.getTag();

            for(int i = 0; i < arrayList.size(); i++) {
                AllItemData item = arrayList.get(i);
                // Scheduling is keyed by the data object, and that same object is what
                // onViewRecycled later cancels.
                DelayedEventScheduler.getInstance(activity).schedule(item,
                        activity.getString(R.string.ga_impression_menu_list),
                        i,
                        ga_position);
            }
        }
    }

    /**
     * Cancels pending impression events for the data of a section or menu row when its holder is
     * recycled, so entries that left the screen are not reported.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof SectionViewHolder) {
            SectionViewHolder productViewHolder = (SectionViewHolder) holder;
            // Clears the nested row's child views before the holder is reused for another section.
            productViewHolder.sectionRecycler.removeAllViews();
            // Reads the AllItem stored at bind time; for menu rows the tag is the data list itself
            // instead.
            final AllItem allItem = (AllItem) productViewHolder.itemView.getTag();
            ArrayList<AllItemData> arrayList = allItem.getData();

            for(AllItemData data : arrayList) {
                DelayedEventScheduler.getInstance(activity).cancel(data);
            }
        } else if (holder instanceof MenuViewHolder) {
            MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
            final ArrayList<AllItemData> arrayList = (ArrayList<AllItemData>) menuViewHolder.itemView.getTag();

            for(AllItemData item : arrayList) {
                DelayedEventScheduler.getInstance(activity).cancel(item);
            }
        }
    }

    /**
     * When a section row leaves the window, its spacing decoration is removed and a receiver from
     * its row adapter is dropped from receivers and unregistered.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof SectionViewHolder) {
            SectionViewHolder productViewHolder = (SectionViewHolder) holder;
            productViewHolder.sectionRecycler.removeItemDecoration(spacingDecoration);
            // The receiver is whatever the row adapter's createReceiver returns; removal from the
            // list and unregistering both use that returned instance.
            BroadcastReceiver receiver = ((ProductRowAdapter) productViewHolder.sectionRecycler.getAdapter()).createReceiver();
            this.receivers.remove(receiver);
            // Unregistering is skipped once the activity is finishing, and a receiver that is not
            // registered raises IllegalArgumentException, which is recorded to Crashlytics.
            if (!activity.isFinishing()) {
                try {
                    activity.unregisterReceiver(receiver);
                } catch (IllegalArgumentException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }
    }

    /**
     * Holds the views of the banner carousel row: the carousel itself, the page counter texts and
     * the two spacing blocks.
     */
    private class BannerViewHolder extends RecyclerView.ViewHolder {
        Banner banner;
        TextView currentPageText;
        TextView countText;
        View topBlock;
        View bottomBlock;
        View countLayout;

        @SuppressLint("ClickableViewAccessibility")
        public BannerViewHolder(View itemView) {
            super(itemView);
            banner = itemView.findViewById(R.id.banner_view);
            currentPageText = itemView.findViewById(R.id.banner_current_page);
            countText = itemView.findViewById(R.id.banner_count);
            topBlock = itemView.findViewById(R.id.top_block);
            bottomBlock = itemView.findViewById(R.id.bottom_block);
            countLayout = itemView.findViewById(R.id.count_layout);

        }
    }

    /**
     * Holds the menu grid together with the small QR image and the layout that opens the large QR
     * overlay.
     */
    private class MenuViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        GridView menuGrid;
        View homeQrLayout;
        ImageView qrImageSmall;

        public MenuViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            menuGrid = itemView.findViewById(R.id.grid_view);
            homeQrLayout = itemView.findViewById(R.id.home_qr_layout);
            qrImageSmall = itemView.findViewById(R.id.qr_image_small);
        }
    }

    /**
     * Holds the nested RecyclerView that shows the hot keyword tags.
     */
    private class HotTagViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        RecyclerView keywordRecycler;

        public HotTagViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            keywordRecycler = itemView.findViewById(R.id.keyword_place_holder);
        }
    }

    /**
     * Holds a section's title, its "more" link and the horizontal RecyclerView of products.
     */
    private class SectionViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        View productBorder;
        TextView titleText;
        View moreText;
        RecyclerView sectionRecycler;

        public SectionViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            productBorder = itemView.findViewById(R.id.product_border);
            titleText = itemView.findViewById(R.id.title_text);
            // Selecting the title is needed for marquee-style scrolling in TextView, which only
            // runs while the view is selected.
            titleText.setSelected(true);
            moreText = itemView.findViewById(R.id.more_text);
            sectionRecycler = itemView.findViewById(R.id.recyclerView);
        }
    }

    /**
     * Used both for the trailing row and for items whose type string is not recognised.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView endView;

        FooterViewHolder(View itemView) {
            super(itemView);
            endView = itemView.findViewById(R.id.end_view);
        }
    }

    /**
     * Holds the text and button of the row that sends the city position.
     */
    private class AdditionViewHolder extends RecyclerView.ViewHolder {
        TextView additionText;
        Button additionButton;

        public AdditionViewHolder(View itemView) {
            super(itemView);
            additionText = itemView.findViewById(R.id.addition_text);
            additionButton = itemView.findViewById(R.id.addition_button);
        }
    }

    /**
     * Member row holding a login button and a serial code entry; onBindViewHolder only calls
     * updateVisibility, and this class wires its own clicks.
     */
    private class MemberViewHolder extends RecyclerView.ViewHolder {

        private View loginButton;
        private View serialLayout;
        private View serialButton;
        private EditText serialEditText;

        /**
         * Chooses between login and serial entry based on whether the member item carries data.
         * INVISIBLE keeps the hidden view's space in the layout, unlike GONE.
         */
        void updateVisibility() {
            int position = getAdapterPosition();
            // getAdapterPosition must refer to a position inside items, so this works only while
            // the holder is bound to a list item.
            if (items.get(position).getData() != null) {
                loginButton.setVisibility(View.INVISIBLE);
                serialLayout.setVisibility(View.VISIBLE);
                // Blank or whitespace-only input is ignored; after a submission the field is
                // cleared and loses focus.
                serialButton.setOnClickListener(view -> {
                    String str = serialEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(str)) {
                        submitSerial(str);
                        serialEditText.getText().clear();
                        serialEditText.clearFocus();
                    }
                });
            } else {
                loginButton.setVisibility(View.VISIBLE);
                serialLayout.setVisibility(View.INVISIBLE);
                loginButton.setOnClickListener((view -> {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }));
            }
        }

        /**
         * Shows progress, then sends the serial through the API. The progress indicator is hidden
         * on the success path and on the error path alike.
         */
        void submitSerial(String serial) {
            activity.showProgress();
            AlleyApi.getInstance().bindSerial(serial, new ResponseHandler() {
                @Override
                public void onSuccess(String body) {
                    // Parses the response body with Gson; the status is compared as the string
                    // "200", not as a number.
                    BaseResponse response = (new Gson()).fromJson(body, BaseResponse.class);
                    // On success the host reloads its data before the confirmation dialog is
                    // shown.
                    if (response.getStatus().equals("200")) {
                        host.onDataUpdated();
                        showBindSuccessDialog();
                    } else {
                        showErrorDialog(response.getStatus(), response.getMessage());
                    }
                    activity.hideProgress();
                }
                @Override
                public void onError(String status, String message) {
                    super.onError(status, message);
                    showErrorDialog(status, message);
                    activity.hideProgress();
                }
            });
        }

        /**
         * Shows the given message with a confirm button; the status argument is not shown in the
         * dialog.
         */
        void showErrorDialog(String s, String msg) {
            new AlertDialog.Builder(activity)
                    .setMessage(msg)
                    .setPositiveButton(R.string.text_confirm, null)
                    .show();
        }

        /**
         * Shows a title-only dialog confirming the serial was bound.
         */
        void showBindSuccessDialog() {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.text_coupon_bind_success))
                    .setPositiveButton(R.string.text_checked, null)
                    .show();
        }

        /**
         * Sets zero width and zero height layout params, so the row takes no space in the list
         * even though its views are looked up.
         */
        MemberViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            loginButton = itemView.findViewById(R.id.login_button);
            serialButton = itemView.findViewById(R.id.serial_button);
            serialEditText = itemView.findViewById(R.id.serial_edit_text);
            serialLayout = itemView.findViewById(R.id.serial_layout);
        }
    }

    /**
     * Holds the scan, ticket and task buttons together with their two count badges.
     */
    private class AlertViewHolder extends RecyclerView.ViewHolder {

        private View scanButton;
        private View ticketButton;
        private TextView ticketCount;
        private View taskButton;
        private TextView taskCount;

        AlertViewHolder(View itemView) {
            super(itemView);
            scanButton = itemView.findViewById(R.id.scan_button);
            ticketButton = itemView.findViewById(R.id.ticket_button);
            ticketCount = itemView.findViewById(R.id.ticket_count);
            taskButton = itemView.findViewById(R.id.task_button);
            taskCount = itemView.findViewById(R.id.task_count);
        }
    }

    /**
     * Opens a screen according to the banner's action string and then logs the click with the
     * banner index. Any other action string opens nothing, but the click is still logged.
     */
    private void handleBannerClick(ArrayList<AllItemData> arrayList, int index) {

        AllItemData item = arrayList.get(index);

        Intent intent = null;
        // The switch reads the action again from arrayList.get(index), the same object already
        // held in item.
        switch (arrayList.get(index).getAction()) {
            case "detail":
                intent = new Intent(activity, ProductDetailActivity.class);
                intent.putExtra("extra_product_id", item.getParameter());
                intent.putExtra("impression_list", activity.getString(R.string.ga_impression_banner_list));
                // Only "detail" starts its screen for a result, using request code 8, so the
                // result comes back to the activity's onActivityResult.
                activity.startActivityForResult(intent, 8);
                break;
            case "list":
                intent = new Intent(activity, ProductFilterListActivity.class);
                intent.putExtra("extra_title", item.getTitle());
                intent.putExtra("extra_filter_id", item.getParameter());
                intent.putExtra("extra_banner_id", item.getBannerId());
                intent.putExtra("impression_list", activity.getString(R.string.ga_impression_banner_list));
                activity.startActivity(intent);
                break;
            case "storeList":
                intent = new Intent(activity, StoreListActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("filter_id", item.getParameter());
                intent.putExtra("is_store_member", false);
                activity.startActivity(intent);
                break;
            case "storeMember":
                intent = new Intent(activity, StoreListActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("filter_id", item.getParameter());
                intent.putExtra("is_store_member", true);
                activity.startActivity(intent);
                break;
                case "url":
                intent = new Intent(activity, UrlActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("url", item.getParameter());
                activity.startActivity(intent);
        }

        // Analytics runs after the switch for every click, with the label set to the zero-based
        // banner index as text.
        String ga_category = activity.getString(R.string.ga_category_layout);
        String ga_action = activity.getString(R.string.ga_action_top_banner);
        Analytics.trackEvent(ga_category, ga_action, String.valueOf(index));
        EventTracker.logBannerClick(item);
    }
}
