/*
 * Shows walking directions from the device's position to a store passed in the launching intent as
 * a "navigation_target" parcelable. On creation it fills the store name and address and starts
 * loading the embedded map. If the Google Maps app is installed, it opens that app with a
 * walking-directions URL and finishes; if not, it shows a dialog. While the screen stays open,
 * onStart starts location updates, and the first fix and map readiness each call
 * requestDirections. DirectionsCallback then redraws the marker, camera view, duration text and
 * route line.
 */
package com.teltatro.alley;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.GnssStatusCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.teltatro.alley.data.DirectionLatLng;
import com.teltatro.alley.data.DirectionRoute;
import com.teltatro.alley.data.NavigationTarget;

import api.AlleyApi;
import app.checkout.MapUtils;
import app.callback.ResponseHandler;
import util.CallerTag;
import util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationMapActivity extends BaseActivity implements OnMapReadyCallback {

    private final String TAG = NavigationMapActivity.class.getSimpleName();

    /**
     * Set only in onMapReady and null until then, which is why requestDirections and the
     * directions callback check it before drawing.
     */
    private GoogleMap map;
    private TextView durationView;
    /**
     * Guards the one-time marker placement and deferred camera fit in requestDirections, so later
     * calls only fetch the route again.
     */
    private boolean firstMapLoad = true;
    private LocationManager locationManager;
    /**
     * Passed to requestPermissions in onStart and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    private final int permissionRequestCode = 1;
    /**
     * Holds "gps" or "network", whichever startLocationUpdates finds enabled first, with gps
     * checked first.
     */
    private String providerName; // GPS_PROVIDER // NETWORK_PROVIDER
    private NavigationTarget navigationTarget;
    private Marker targetMarker;
    /**
     * True until the first fix arrives; only that fix triggers requestDirections, and later fixes
     * only update the stored location.
     */
    private boolean firstLocation = true;

    /**
     * Forwards each fix to onLocationReceived; the provider status callbacks do nothing.
     */
    private LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            Logger.log(TAG, "location change");
            onLocationReceived(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) { }

        public void onProviderEnabled(String provider) { }

        public void onProviderDisabled(String provider) { }
    };

    // GpsStatus listeners are refused from Android 12; the compat callback takes the one each version has.
    private GnssStatusCompat.Callback gpsStatusListener = new GnssStatusCompat.Callback() {
    };

    /**
     * Returns silently without fine location permission. If neither provider is enabled, a
     * non-cancelable dialog with only a confirm button finishes the activity, and nothing is
     * registered. Otherwise the GNSS status callback is registered on the main looper and updates
     * are requested with a 5000 ms minimum interval and a 5 m minimum distance.
     */
    public void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null && locationManager.isProviderEnabled("gps")) {
            Logger.log(TAG, "GPS_PROVIDER");
            providerName = "gps";
        } else if (locationManager != null && locationManager.isProviderEnabled("network")) {
            Logger.log(TAG, "NETWORK_PROVIDER");
            providerName = "network";
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_error_title)
                    .setMessage(R.string.text_gps_disable)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .show();
            return;
        }
        LocationManagerCompat.registerGnssStatusCallback(locationManager, gpsStatusListener, new Handler(Looper.getMainLooper()));
        locationManager.requestLocationUpdates(providerName, 5000, 5, locationListener);
    }

    /**
     * Does nothing once the activity is finishing. MapsInitializer runs before map objects such as
     * BitmapDescriptorFactory are used. The intent must carry extras holding a "navigation_target"
     * parcelable, because both are dereferenced without checks.
     */
    public void openGoogleMapsNavigation() {
        if (isFinishing()) return;
        MapsInitializer.initialize(this);
        navigationTarget = getIntent().getExtras().getParcelable("navigation_target");
        final TextView storeNameView = findViewById(R.id.map_store_name);
        final TextView addressView = findViewById(R.id.map_address);
        durationView = findViewById(R.id.map_duration);
        storeNameView.setText(navigationTarget.getStoreName());
        addressView.setText(navigationTarget.getAddress());

        SupportMapFragment supportMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        supportMapFragment.getMapAsync(this);

        try {
            // getPackageInfo throws NameNotFoundException when the Maps app is absent, which
            // selects the dialog branch. Otherwise the coordinate strings are appended as they
            // are: latitude "25.03" and longitude "121.56" give a URL ending in
            // destination=25.03,121.56.
            getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
            String uriBegin = "https://www.google.com/maps/dir/?api=1&travelmode=walking&destination=";
            String latitude = navigationTarget.getLatitude();
            String longitude = navigationTarget.getLongitude();
            String uriString = uriBegin + latitude + "," + longitude;

            Uri gmmIntentUri = Uri.parse(uriString);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // setPackage pins the intent to the Maps app, so no browser or other handler opens the
            // URL.
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
            // Calling finish() inside onCreate skips onStart, so on this path no permission
            // request is made and no location updates start.
            finish();

        } catch (PackageManager.NameNotFoundException e) {
            // Without the Maps app, the activity stays open behind this dialog and the map and
            // location flow keep running until the user confirms, which finishes it.
            new AlertDialog.Builder(currentActivity)
                    .setTitle(R.string.error_error_title)
                    .setMessage("請先下載 Google Map")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Fits the camera to the smallest box that holds every given point, with 180 px of padding. At
     * least one point is needed, because LatLngBounds.Builder.build throws IllegalStateException
     * when nothing was included. newLatLngBounds with padding also needs the map to be laid out
     * already.
     */
    public void zoomToBounds(LatLng... points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {builder.include(point);}
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 180));
    }

    /**
     * Reads the "northeast" and "southwest" corners, whose lat and lng strings are parsed to
     * doubles. A missing key throws JSONException, and a non-numeric value throws
     * NumberFormatException.
     */
    public void zoomToRouteBounds(JSONObject bounds) throws JSONException {
        Gson gsonNE = new Gson();
        DirectionLatLng directionLatLngNE = gsonNE.fromJson(bounds.getJSONObject("northeast").toString(), DirectionLatLng.class);
        Gson gsonSW = new Gson();
        DirectionLatLng directionLatLngSW = gsonSW.fromJson(bounds.getJSONObject("southwest").toString(), DirectionLatLng.class);

        LatLng latLngNE = new LatLng(Double.parseDouble(directionLatLngNE.getLat()), Double.parseDouble(directionLatLngNE.getLng()));
        LatLng latLngSW = new LatLng(Double.parseDouble(directionLatLngSW.getLat()), Double.parseDouble(directionLatLngSW.getLng()));
        zoomToBounds(latLngNE,latLngSW);
    }

    /**
     * Only the destination gets a marker. It is titled with address1 and anchored at 0.5, 0.9, so
     * the location sits near the bottom center of the icon. The marker is kept in targetMarker
     * because the adapter and click listener compare ids against it. Tapping its info window opens
     * the dialer with the target's phone number, and the window is shown at once.
     */
    public void addRouteMarkers(LatLng latLngStart, LatLng latLngEnd, String address0, String address1) {
        targetMarker = map.addMarker(new MarkerOptions()
                .position(latLngEnd)
                .title(address1)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_orange_small))
                .anchor(0.5f, 0.9f));
        map.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (marker.getId().equals(targetMarker.getId())) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + navigationTarget.getPhone()));
                    startActivity(intent);
                }
            }
        });
        targetMarker.showInfoWindow();
    }

    /**
     * Builds both points from "lat" and "lng" keys and delegates. getDouble throws JSONException
     * when a key is missing or cannot be read as a number.
     */
    public void addRouteMarkersFromJson(JSONObject jsonObject1, JSONObject jsonObject2, String address0, String address1) throws JSONException {
        double startLat = jsonObject1.getDouble("lat");
        double startLng = jsonObject1.getDouble("lng");
        LatLng latLngStart = new LatLng(startLat, startLng);

        double endLat = jsonObject2.getDouble("lat");
        double endLng = jsonObject2.getDouble("lng");
        LatLng latLngEnd = new LatLng(endLat, endLng);
        addRouteMarkers(latLngStart,latLngEnd,address0,address1);
    }

    /**
     * Turns on the my-location layer when either fine or coarse permission is granted and hides
     * the map toolbar; with neither, the map is left unchanged. The layer is set through the field
     * and the toolbar through the parameter, which are the same object when called from
     * onMapReady.
     */
    public void enableMyLocation(GoogleMap map) {
        int result0 = ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION);
        int result1 = ContextCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION);
        if (result0 != PackageManager.PERMISSION_GRANTED && result1 != PackageManager.PERMISSION_GRANTED) {
            // Location permission is missing: leave the map as it is
        } else {
            // Access to the location has been granted to the app.
            this.map.setMyLocationEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
        }
    }

    /**
     * Returns when there is no target, and otherwise reads the position that onLocationReceived
     * stored, through getLocation. It is called from both onMapReady and the first fix, so the
     * route can be requested twice, and each reply clears and redraws the map. Only the first call
     * that finds the map ready places the marker and defers the camera fit.
     */
    public void requestDirections() {
        if (navigationTarget == null) return;
        Location start = getLocation();
        final LatLng origin = new LatLng(start.getLatitude(), start.getLongitude());
        final LatLng destination = new LatLng(Double.parseDouble(navigationTarget.getLatitude()), Double.parseDouble(navigationTarget.getLongitude()));
        AlleyApi.getInstance().getDirections(origin, destination, "walking", new DirectionsCallback(1301));

        if (firstMapLoad && map != null) {
            firstMapLoad = false;
            addRouteMarkers(origin, destination,  getString(R.string.navigation_current_location), navigationTarget.getAddress());
            // The fit waits for the first camera idle, after the map is laid out. The listener
            // then removes itself so later camera moves by the user are not undone.
            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    Logger.logInfo(TAG,CallerTag.get());
                    zoomToBounds(origin,destination);
                    map.setOnCameraIdleListener(null);
                }
            });
        }
    }

    public void onLocationReceived(Location location) {
        // setLocation must store the fix before requestDirections reads it back through
        // getLocation.
        setLocation(location);
        if (firstLocation) {
            requestDirections();
            firstLocation = false;
        }
    }

    // Map ready callback ===============================================================================

    @Override
    public void onMapReady(GoogleMap map) {
        // The field is assigned first because enableMyLocation and requestDirections both read it.
        this.map = map;
        enableMyLocation(map);
        requestDirections();
    }

    // Override =========================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG,CallerTag.get());
        // The layout must be set before openGoogleMapsNavigation looks up its views and the map
        // fragment.
        setContentView(R.layout.navigation_map_activity);
        openGoogleMapsNavigation();
        setToolbarTitle(R.string.function_navigation);
    }

    /**
     * The toolbar home button acts as back, and the event is still passed to the superclass, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignores grantResults and checks fine location again directly; if it is not granted, the
     * activity finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            } else {
                finish();
            }
        }
    }

    /**
     * Runs on every start, so returning to the screen restarts the updates that onStop removed,
     * asking for permission first when it is missing.
     */
    @Override
    protected void onStart() {
        Logger.log(TAG,CallerTag.get());
        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {permission.ACCESS_FINE_LOCATION},
                    permissionRequestCode);
        } else {
            startLocationUpdates();
        }
        super.onStart();
    }

    /**
     * Location updates are removed only while fine permission is held, and the GNSS callback is
     * unregistered whenever a manager was obtained.
     */
    @Override
    protected void onStop() {
        Logger.log(TAG,CallerTag.get());
        if (locationListener != null && ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
        };
        if (locationManager != null) {
            LocationManagerCompat.unregisterGnssStatusCallback(locationManager, gpsStatusListener);
        }
        super.onStop();
    }

    // Marker Info Window Adapter ====================================================================

    private class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoContents(Marker marker) {
            // Only the marker whose getId() equals that of targetMarker gets the inflated layout;
            // every other marker gets null.
            if (marker.getId().equals(targetMarker.getId())) {
                return getLayoutInflater().inflate(R.layout.navigation_product_info_window, null);
            } else {
                return null;
            }
        }

        /**
         * Returning null keeps the default info window frame, which is filled by getInfoContents.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    // DirectionsCallBack =========================================================================

    private class DirectionsCallback extends ResponseHandler {

        DirectionsCallback(int connectionID) {
            super(connectionID);
        }

        /**
         * Turns the step list into points through MapUtils.decodeRoutePoints and draws them as a
         * single polyline in the navigation_map_line color.
         */
        private void drawRoute(ArrayList<DirectionRoute> list) {
            List<LatLng> points = new LinkedList<LatLng>(MapUtils.decodeRoutePoints(list));
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.color(ContextCompat.getColor(NavigationMapActivity.this, R.color.navigation_map_line));
            lineOptions.addAll(points);
            map.addPolyline(lineOptions);
        }

        /**
         * Unparseable JSON is logged and dropped. Only an "OK" status with a ready map does
         * anything, and only the first route's first leg is read. map.clear() removes every
         * earlier marker and line, so the destination marker is added again and targetMarker is
         * reassigned. A JSONException partway through is logged, and whatever was drawn so far
         * stays.
         */
        @Override
        public void onSuccess2(String responseString) {
            Logger.log(TAG, "get Direction  " + responseString);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject == null) {
                Logger.log(TAG, "login return null");
                return;
            }
            try {
                if (jsonObject.getString("status").equals("OK") && map != null) {
                    map.clear();

                    // Get route object array
                    JSONArray routeArray = jsonObject.getJSONArray("routes");

                    // Get route object
                    JSONObject leg = routeArray.getJSONObject(0).getJSONArray("legs").getJSONObject(0);
                    // The leg's duration text is shown as it comes.
                    durationView.setText(leg.getJSONObject("duration").getString("text"));

                    addRouteMarkersFromJson(leg.getJSONObject("start_location"),
                            leg.getJSONObject("end_location"),
                            leg.getString("start_address"),
                            leg.getString("end_address"));
                    // The whole route's bounds replace the origin-to-target fit as the camera
                    // view.
                    zoomToRouteBounds(routeArray.getJSONObject(0).getJSONObject("bounds"));

                    // Get array of routing points
                    JSONArray stepsArray = leg.getJSONArray("steps");
                    ArrayList<DirectionRoute> items = new ArrayList<>();

                    // Each step adds its start, end and encoded "points" string in step order, so
                    // the drawn line follows the path from start to end.
                    for (int j = 0; j < stepsArray.length(); j++) {
                        // Parse routing
                        JSONObject stepObject = stepsArray.getJSONObject(j);
                        Gson gsonStart = new Gson();
                        DirectionLatLng startLatLng = gsonStart.fromJson(stepObject.getJSONObject("start_location").toString(),DirectionLatLng.class);
                        Gson gsonEnd = new Gson();
                        DirectionLatLng endLatLng = gsonEnd.fromJson(stepObject.getJSONObject("end_location").toString(),DirectionLatLng.class);

                        DirectionRoute route = new DirectionRoute();
                        route.setStartLocation(startLatLng);
                        route.setEndLocation(endLatLng);
                        route.setPolyLine(stepObject.getJSONObject("polyline").getString("points"));

                        items.add(route);
                    }
                    drawRoute(items);
                }
            } catch (JSONException e) {
                Logger.log(TAG, e.toString());
            }
        }
    }

}
