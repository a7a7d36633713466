/*
 * Shows stores on a Google map with a horizontally paged card strip under it, keeping one yellow
 * pin on the store of the current card while the other stores get gray pins. The map arrives
 * asynchronously: onCreate builds the views, the map-ready callback wires the marker and
 * camera-idle listeners and positions the camera, and camera idle or a finished touch calls
 * loadProductData, which posts a store request only when the camera target or zoom has moved past
 * a threshold. The response replaces the shared stores list, clears the map and rebuilds every pin
 * through refreshMarkers, which also re-selects a page. The stores list, markersByStore and
 * selectedMarker are read and changed by all of these paths and by the pager listener.
 */
package com.teltatro.alley;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.teltatro.alley.data.Store;
import com.teltatro.alley.data.StoreDetailResponse;

import util.Logger;
import util.AppUtils;

import api.AlleyApi;
import api.BaseCallback;

import analytics.EventTracker;
import analytics.FacebookEvents;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreMapActivity extends BaseActivity {

    private final String tag = StoreMapActivity.class.getSimpleName();
    /**
     * Matched against requestCode in onRequestPermissionsResult; it is a final int with a constant
     * initializer, which is what lets it serve as a switch case label there.
     */
    private final int locationPermissionRequestCode = 1;


    /**
     * Set to this in onCreate and used as the context for permission checks, inflation, Glide and
     * the network callback; it is null before onCreate runs.
     */
    private com.teltatro.alley.BaseActivity activity;
    /**
     * Number of stores asked for per map query; every request starts at offset 0, so only this
     * first page is ever fetched.
     */
    private final int pageSize = 100;
    /**
     * Largest change in latitude or longitude, in degrees, between the last fetch position and the
     * current camera target that does not yet cause a new fetch.
     */
    private final double locationThreshold = 0.012000000104308128;
    /**
     * Zoom change above which a fetch happens even when the target has stayed within
     * locationThreshold.
     */
    private final double zoomThreshold = 0.5;
    private ViewPager viewPager;
    private StoreMapPagerAdapter pagerAdapter;

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Zoom at the last fetch and the level used when centering on a selected store; starts from
     * the default_map_zoom resource.
     */
    private float zoom;
    /**
     * Pixel width and height of the decoded gray pin bitmap; replaced from a resource in initData.
     */
    private int markerSize = 120;
    /**
     * Read from the store_cross_id extra, 0 when absent, and sent with every map store request.
     */
    private int crossId;
    /**
     * Camera target at the latest loadProductData call; it is the location sent with requests and,
     * when set, the starting target in setupMap.
     */
    private LatLng lastCameraLocation = null;
    /**
     * Target at the latest fetch decision; null until the first camera idle, which therefore
     * always fetches.
     */
    private LatLng lastDataPullLocation = null;
    private Bundle savedState;
    /**
     * Latest position captured on camera idle; loadProductData returns at once while it is null.
     */
    private CameraPosition cameraPosition;
    /**
     * True between ACTION_DOWN and ACTION_UP on the map wrapper, so camera idle during a drag
     * starts no fetch; the fetch is made on release instead.
     */
    private boolean isMapTouched;


    /**
     * Backs both the pager and the pins; a page index is the index into this list.
     */
    private ArrayList<Store> stores = new ArrayList<Store>();
    /**
     * When false, the next page selection moves the yellow pin without animating the camera;
     * onPageSelected sets it back to true.
     */
    private Boolean shouldMoveCamera = true;

    private GoogleMap.OnMarkerClickListener markerClickListener;
    private GoogleMap.OnCameraIdleListener cameraIdleListener;
    private OnMapReadyCallback mapReadyCallback;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Gray marker of each store, used to drop that store's gray pin when it turns yellow; cleared
     * together with the map on every response.
     */
    private HashMap<Store, Marker> markersByStore = new HashMap<Store, Marker>();
    /**
     * The one yellow pin, at z-index 1 so it draws above the gray pins at 0; null when nothing is
     * highlighted.
     */
    private Marker selectedMarker;
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartListener;

    /**
     * Reads intent extras and resources; it must run before the map is ready because setupMap uses
     * zoom for its first camera move.
     */
    private void initData() {
        FacebookEvents.logSearchWithMap(activity);
        Logger.info(tag, "updateUi()");
        crossId = getIntent().getIntExtra("store_cross_id", 0);
        zoom = getResources().getInteger(R.integer.default_map_zoom);
        markerSize = getResources().getInteger(R.integer.default_map_marker_dimension);

        if (lastCameraLocation != null) {
            Logger.debug(tag, "mLastCameraLocation " + lastCameraLocation.toString());
        }
        if (lastDataPullLocation != null) {
            Logger.debug(tag, "mLastDataPullLocation " + lastDataPullLocation.toString());
        }
    }

    /**
     * Creates the MapView, starts the async map request, then moves the map into a
     * TouchInterceptLayout so touches can be observed without being consumed.
     */
    private void initView() {
        Logger.info(tag, "initView()");
        Logger.info(tag, "init MapView, GoogleMap");
        // Initializes the Maps SDK so descriptor and camera update factories can be used.
        MapsInitializer.initialize(activity.getApplicationContext());

        TouchInterceptLayout in = new TouchInterceptLayout(activity);
        mapView = findViewById(R.id.shop_mapview);
        // A MapView needs the activity lifecycle forwarded to it; this is the onCreate step, the
        // rest follow in the overrides below.
        mapView.onCreate(savedState);
        mapReadyCallback = new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                Logger.info(tag, "onMapReady()");
                setupMap(map);
            }
        };

        // Until onMapReady fires, googleMap is null; refreshMarkers asks again if it runs first.
        mapView.getMapAsync(mapReadyCallback);

        View bottomView = findViewById(R.id.store_item);
        viewPager = findViewById(R.id.view_pager);
        setupPager();

        // The bottom view is removed and added back after the wrapper so it stays later in child
        // order and is drawn above the map.
        RelativeLayout rl = findViewById(R.id.shop_map);
        rl.removeView(mapView);
        rl.removeView(bottomView);

        in.addView(mapView);
        rl.addView(in);
        rl.addView(bottomView);
    }

    /**
     * Decides whether the camera has moved far enough for a new request. Example: last fetch at
     * latitude 25.000, camera now at 25.020; the difference 0.020 exceeds locationThreshold, so
     * zoom and lastDataPullLocation are updated and a request is posted. At 25.005 with zoom going
     * from 15 to 15.3, neither threshold is crossed and nothing is fetched.
     */
    private void loadProductData() {
        Logger.debug(tag, "loadProductData");

        if (cameraPosition == null) return;

        LatLng target = cameraPosition.target;
        double zoom2 = cameraPosition.zoom;
        // Updated on every call, even without a fetch, and read by the runnable when it runs.
        lastCameraLocation = target;
        boolean isPullData = false;

        // On the first call the differences below are zero, so this assignment alone triggers the
        // fetch.
        if (lastDataPullLocation == null) {
            lastDataPullLocation = target;
            isPullData = true;
        }

        if (Math.abs(lastDataPullLocation.latitude - target.latitude) > locationThreshold
                || Math.abs(lastDataPullLocation.longitude - target.longitude) > locationThreshold) {
            zoom = (float) zoom2;
            lastDataPullLocation = target;
            isPullData = true;
        } else if (Math.abs(zoom - zoom2) > zoomThreshold) {
            zoom = (float) zoom2;
            lastDataPullLocation = target;
            isPullData = true;
        }
        Logger.debug(tag, "isPullData:" + isPullData);

        if (isPullData) {
            // Removing before posting collapses several quick triggers into one pending request.
            mapView.removeCallbacks(loadProductRunnable);
            mapView.post(loadProductRunnable);
        }
    }

    /**
     * Requests up to pageSize stores around lastCameraLocation as read at run time, so a camera
     * move before it runs changes the location sent; the result goes to StoreDetailCallback.
     */
    private Runnable loadProductRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(tag, "LoadCameraTargetProductRunnable.run() " + lastCameraLocation.toString());
            AlleyApi mApi = AlleyApi.getInstance();
            mApi.getMapStores(crossId, 0, pageSize, new StoreDetailCallback(), lastCameraLocation);
        }
    };


    /**
     * Adds a yellow pin for the given store and stores it as selectedMarker, replacing the
     * previous reference; the only caller has just cleared the map.
     */
    private void showSelectedMarker(Store info) {
        double latitude = Double.parseDouble(info.getLatitude());
        double longitude = Double.parseDouble(info.getLongitude());
        LatLng position = new LatLng(latitude, longitude);
        selectedMarker = googleMap.addMarker(new MarkerOptions()
                .title(info.getStoreName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_yellow))
                .snippet(info.getAddress())
                .position(position)
                .zIndex(1)
                .anchor(0.5f, 1));
    }

    /**
     * Turns the first store's pin yellow and removes its gray marker so only one pin shows there;
     * an empty list leaves selectedMarker unchanged.
     */
    private void showFirstStoreMarker() {
        if (stores.size() > 0) {
            double latitude2 = Double.parseDouble(stores.get(0).getLatitude());
            double longitude2 = Double.parseDouble(stores.get(0).getLongitude());
            LatLng position = new LatLng(latitude2, longitude2);
            selectedMarker = googleMap.addMarker(new MarkerOptions()
                    .title(stores.get(0).getStoreName())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_yellow))
                    .snippet(stores.get(0).getAddress())
                    .position(position)
                    .zIndex(1)
                    .anchor(0.5f, 1));

            Store info = stores.get(0);
            Marker marker = markersByStore.get(info);
            if (marker != null) {
                marker.remove();
            }
        }
    }

    /**
     * Runs once the map is ready: keeps the map, wires the listeners and positions the camera.
     */
    private void setupMap(GoogleMap map) {

        googleMap = map;
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // setMyLocationEnabled throws SecurityException without location permission; the check and
        // the catch keep the map working without it.
        try {
            if (AppUtils.hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION")) {
                googleMap.setMyLocationEnabled(true);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Maps a tapped marker to a page by its title: the first store with an equal name wins and
        // an unknown title gives page 0. Returning false lets the map do its default centering and
        // info window.
        markerClickListener = new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                String storeName = marker.getTitle();
                Logger.debug(tag, "Click marker on storeName:" + storeName);

                int index = 0;
                for (int i = 0; i < stores.size(); i++) {
                    if (stores.get(i).getStoreName().equals(storeName)) {
                        index = i;
                        break;
                    }
                }

                viewPager.setCurrentItem(index);
                return false;
            }
        };

        googleMap.setOnMarkerClickListener(markerClickListener);

        //移動終了後
        cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                cameraPosition = googleMap.getCameraPosition();

                // The first idle always fetches, even mid-touch. When the map is also untouched,
                // loadProductData runs a second time, which normally finds no change and posts
                // nothing.
                if (lastDataPullLocation == null) {
                    loadProductData();
                }

                // While a finger is down, idle events are ignored and ACTION_UP makes the call.
                if (!isMapTouched) {
                    loadProductData();
                }
            }
        };

        googleMap.setOnCameraIdleListener(cameraIdleListener);

        /// 移動開始時
        cameraMoveStartListener = new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
            }
        };

        Location currentLocation = activity.getLocation();
        // zoom 0 to 21: whole world to street detail
        LatLng target = lastCameraLocation;
        // Without an earlier camera target the map opens at the location from getLocation.
        if (target == null) {
            target = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
    }

    /**
     * Adds a gray pin per store, then restores one yellow selection. If a store name contains the
     * old yellow title, that store's gray pin is removed and the pager jumps to it without moving
     * the camera; otherwise the old yellow pin is dropped and the first store is highlighted on
     * page 0.
     */
    private void refreshMarkers(int defaultMarkerResId) {
        // With no map to draw on, the map is requested again and this refresh is dropped.
        if (googleMap == null) {
            mapView.getMapAsync(mapReadyCallback);
            Logger.warn(tag, "GoogleMap not ready yet, abort");
            return;
        }

        Resources s = getResources();
        // One bitmap, decoded as a markerSize square, is shared by every gray pin.
        BitmapDescriptor defaultMarker = BitmapDescriptorFactory.fromBitmap(AppUtils.decodeBitmap(s, defaultMarkerResId, markerSize, markerSize));

        //update info window & markers
        boolean isSelectedRemove = true;
        for (Store info : stores) {
            // A store whose coordinates fail to parse lands in the catch, so it keeps its page but
            // gets no pin.
            try {
                double latitude = Double.parseDouble(info.getLatitude());
                double longitude = Double.parseDouble(info.getLongitude());
                LatLng position = new LatLng(latitude, longitude);
                String name = info.getStoreName();
                String address = info.getAddress();

                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .title(name)
                        .icon(defaultMarker)
                        .snippet(address)
                        .position(position)
                        .zIndex(0)
                        .anchor(0.5f, 1));
                // Recorded even when it is removed just below, so later lookups for the selected
                // store find an already removed marker.
                markersByStore.put(info, marker);
                if (selectedMarker != null) {
                    if (info.getStoreName().contains(selectedMarker.getTitle())) {
                        marker.remove();
                        isSelectedRemove = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With POSITION_NONE in the adapter this rebuilds every page for the new list.
        pagerAdapter.notifyDataSetChanged();

        if (!isSelectedRemove) {
            String name = selectedMarker.getTitle();
            // This lookup uses exact name equality, unlike the contains check above, and falls
            // back to page 0.
            int index = 0;
            for (int i = 0; i < stores.size(); i++) {
                if (stores.get(i).getStoreName().equals(name)) {
                    index = i;
                    break;
                }
            }

            // Keeps the page listener from moving the camera for this programmatic selection. The
            // flag is set back to true right after, even when no page callback fires.
            shouldMoveCamera = false;
            viewPager.setCurrentItem(index, false);
            shouldMoveCamera = true;
            Store info = stores.get(index);
            Marker marker = markersByStore.get(info);
            if (marker != null) {
                marker.remove();
            }
        } else {
            // The old selection is gone from the results: its yellow pin is removed, and the check
            // below then highlights the first store.
            if (selectedMarker != null) {
                selectedMarker.remove();//not select anything
                selectedMarker = null;
            } else {
                // Nothing was selected before, as on the first response.
                viewPager.setCurrentItem(0);
                showFirstStoreMarker();
            }
        }

        // Catches both paths that end with no selection; with an empty list selectedMarker stays
        // null.
        if (selectedMarker == null) {
            viewPager.setCurrentItem(0);
            showFirstStoreMarker();
        }
    }

    /**
     * Parses the JSON response; for status "200" it replaces the store list and redraws every pin,
     * any other status leaves list and map as they were.
     */
    private class StoreDetailCallback extends BaseCallback {

        StoreDetailCallback() {
            super(StoreMapActivity.this.activity);
        }

        @Override
        public void onSuccess(String result) {
            Logger.debug(tag, "result = " + result);
            StoreDetailResponse rep = new com.google.gson.Gson().fromJson(result, StoreDetailResponse.class);
            if (rep.getStatus().equals("200")) {
                ArrayList<Store> newData = rep.getItems();
                // Clearing removes every marker, the yellow one too, so selectedMarker refers to a
                // removed marker whose title is still read below.
                googleMap.clear();
                markersByStore.clear();
                // The first response is copied as is; later ones re-add each store and give a
                // fresh yellow pin to any whose name contains the old yellow title.
                if (stores.size() == 0) {
                    stores.addAll(newData);
                } else {
                    stores.clear();
                    for (Store info : newData) {
                        if (info.getStoreName().contains(selectedMarker.getTitle())) {
                            showSelectedMarker(info);
                        }
                        stores.add(info);
                    }
                }

                refreshMarkers(R.drawable.ic_map_pin_gray_big);
            }
        }
    }

    /**
     * Cards take 90% of the width with 7dp margins, and two pages on each side stay built.
     */
    private void setupPager() {
        pagerAdapter = new StoreMapPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        final int pageMargin = AppUtils.dpToPx(7, activity);
        viewPager.setPageMargin(pageMargin);
        viewPager.setOffscreenPageLimit(2);
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(final int i) {
                // Moves the highlight to the selected store: its gray pin is removed, a gray pin
                // goes back where the old yellow one was unless it is the same store, and a new
                // yellow pin is added. With no yellow pin yet, only the gray removal happens.
                Store info = stores.get(i);
                Marker marker = markersByStore.get(info);
                if (marker != null) {
                    marker.remove();
                }

                // reset the gray pin
                if (selectedMarker != null) {
                    if (!selectedMarker.getTitle().equals(info.getStoreName())) {
                        googleMap.addMarker(new MarkerOptions()
                                .position(selectedMarker.getPosition())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_gray_big))
                                .title(selectedMarker.getTitle())
                                .snippet(selectedMarker.getSnippet())
                                .zIndex(0)
                                .anchor(0.5f, 1));
                    }
                    selectedMarker.remove();

                    double latitude = Double.parseDouble(info.getLatitude());
                    double longitude = Double.parseDouble(info.getLongitude());

                    LatLng position = new LatLng(latitude, longitude);
                    String name = info.getStoreName();
                    String address = info.getAddress();

                    Marker yellow = googleMap.addMarker(new MarkerOptions()
                            .position(position)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_yellow))
                            .title(name)
                            .snippet(address)
                            .zIndex(1)
                            .anchor(0.5f, 1));

                    // move camera
                    if (shouldMoveCamera) {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(position, zoom);
                        googleMap.animateCamera(cu);
                    }
                    // Reset here so a suppressed camera move affects only one selection.
                    shouldMoveCamera = true;

                    selectedMarker = yellow;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Builds one card per entry in stores; the view fields are overwritten by each
     * instantiateItem, so they hold only the latest page built.
     */
    public class StoreMapPagerAdapter extends PagerAdapter {
        ImageView productImage;
        TextView storeNameView;
        TextView descriptionView;
        TextView scoreView;
        TextView districtView;

        @Override
        public float getPageWidth(final int position) {
            // Less than a full width lets the next card show at the edge.
            return 0.9f;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return stores.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = activity.getLayoutInflater().inflate(R.layout.store_map_item, container, false);
            productImage = view.findViewById(R.id.productImageView);
            storeNameView = view.findViewById(R.id.store_name);
            descriptionView = view.findViewById(R.id.store_description);
            scoreView = view.findViewById(R.id.score_text);
            districtView = view.findViewById(R.id.location);

            Glide.with(activity)
                    .load(stores.get(position).getImage())
                    .into(productImage);
            storeNameView.setText(stores.get(position).getStoreName());
            descriptionView.setText(stores.get(position).getFeature());
            scoreView.setText(stores.get(position).getScore());
            districtView.setText(stores.get(position).getDistrict());

            // Opens StoreDetailActivity with the store's image and id and logs a select-content
            // event; stores.get(position) is read at click time, so after a refresh it is whatever
            // store now sits at that index.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("image_url", stores.get(position).getImage());
                    bundle.putString("extra_is_store_id", stores.get(position).getStoreId());
                    bundle.putString("impression_list", getString(R.string.ga_impression_map_result));
                    Intent intent = new Intent(activity, StoreDetailActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);

                    Store info = stores.get(position);
                    EventTracker.logSelectContentWithId("地圖找店_點擊店家", info.getStoreId(), info.getStoreName());
                }
            });

            container.addView(view);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes notifyDataSetChanged destroy and recreate every page, since the list is
            // replaced as a whole.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Wraps the MapView to watch touches: ACTION_DOWN stops camera-idle fetches, and ACTION_UP
     * clears the flag and checks for a fetch at the last idle position.
     */
    private class TouchInterceptLayout extends FrameLayout {

        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMapTouched = true;
                    break;

                case MotionEvent.ACTION_UP:
                    isMapTouched = false;
                    loadProductData();
                    break;
            }

            // Passing every event on keeps map gestures working.
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Turns on the my-location layer when request 1 is granted and the map exists; the re-check
     * returns early unless fine or coarse location is held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case locationPermissionRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (googleMap != null) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        googleMap.setMyLocationEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * activity and savedState are set first because initData and initView read both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_map_activity);
        activity = this;
        savedState = savedInstanceState;
        initData();
        initView();
    }

    /**
     * Each lifecycle override forwards to the MapView; the null checks cover calls before initView
     * has created it.
     */
    @Override
    protected void onDestroy() {
        Logger.info(tag, "onDestroy()");
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        Logger.info(tag, "onLowMemory()");
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        Logger.info(tag, "onPause()");
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        Logger.info(tag, "onResume()");
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
