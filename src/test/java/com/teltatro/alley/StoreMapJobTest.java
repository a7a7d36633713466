/*
 * Follows the store map and walking navigation from the home screen and a store page, using the
 * host's backend and the map objects reached through GoogleMap's fields. The titles helper reads
 * each marker's z-index by reflection to tell the raised, selected marker from the rest. The card
 * helper finds a store's pager card by name. The first test checks that markers and cards stay in
 * step in both directions and that a card opens its store. The second grants location and opens
 * navigation, first without and then with a maps app installed.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.tap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** The store map from the home screen's map button, and walking navigation to a store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h2400dp")
public class StoreMapJobTest {
    @Rule
    public final AppHost host = new AppHost();

    /** The markers' titles, the raised (selected, yellow) one marked with a star. */
    private static List<String> titles(GoogleMap map) {
        List<String> out = new ArrayList<>();
        try {
            // zIndex is private in MarkerOptions, so it is read by reflection; a value above 0
            // means raised, which the helper marks with a star.
            java.lang.reflect.Field z = MarkerOptions.class.getDeclaredField("zIndex");
            z.setAccessible(true);
            for (Marker m : map.markers) out.add(m.getTitle() + (z.getFloat(m.options) > 0 ? "*" : ""));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** The card on the pager showing that store. */
    private static View card(ViewPager cards, String name) {
        // Only the cards the pager has created are searched; a card that does not exist yet fails
        // the lookup.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (AppHost.text(cards.getChildAt(i), R.id.store_name).equals(name)) return cards.getChildAt(i);
        }
        throw new AssertionError("no card " + name);
    }

    @Test
    public void theMapsMarkersAndCardsLeadToAStore() throws Exception {
        NewMainActivity main = host.launch().get();
        ArrayList<View> buttons = new ArrayList<>();
        // The map button is found by its label, and the first view showing that text is tapped.
        main.getWindow().getDecorView().findViewsWithText(buttons, "地圖", View.FIND_VIEWS_WITH_TEXT);
        tap(buttons.get(0));
        Intent intent = lastStarted(main);
        assertEquals(StoreMapActivity.class.getName(), intent.getComponent().getClassName());
        StoreMapActivity screen = Robolectric.buildActivity(StoreMapActivity.class, intent).setup().get();
        // A one-element array, so the async callback lambda has somewhere to store the map.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.shop_mapview)).getMapAsync(m -> map[0] = m);
        ViewPager cards = screen.findViewById(R.id.view_pager);

        // One marker per store the backend finds around the device, nearest first and selected.
        idleUntil(() -> map[0] != null && map[0].markers.size() == 3);
        // Markers are listed in the order they were added; only 老巷麵館 starts raised.
        assertEquals(List.of("巷口咖啡", "港邊甜點", "老巷麵館*"), titles(map[0]));
        assertEquals(3, cards.getAdapter().getCount());
        assertEquals("中正區", AppHost.text(card(cards, "老巷麵館"), R.id.location));
        tap(card(cards, "老巷麵館"));
        Intent page = lastStarted(screen);
        assertEquals(StoreDetailActivity.class.getName(), page.getComponent().getClassName());

        // Swiping the cards selects the next store's marker and moves the camera to it.
        cards.setCurrentItem(1);
        idleUntil(() -> titles(map[0]).contains("巷口咖啡*"));
        // The camera moves to the newly selected store's latitude, checked to a millionth of a
        // degree.
        assertEquals(25.0202, map[0].getCameraPosition().target.latitude, 1e-6);
        // Tapping a marker brings its card.
        map[0].markerClickListener.onMarkerClick(map[0].markers.stream().filter(m -> m.getTitle().equals("港邊甜點")).findFirst().get());
        assertEquals(2, cards.getCurrentItem());

        // The card tapped first opens its store.
        StoreDetailActivity store = Robolectric.buildActivity(StoreDetailActivity.class, page).setup().get();
        idleUntil(() -> AppHost.text(store, R.id.store_name).equals("老巷麵館"));
        assertEquals("台北市中正區南昌路 5 號", AppHost.text(store, R.id.address));
    }

    @Test
    public void navigationShowsTheBackendsWalkingRouteOrHandsOffToAMapsApp() {
        // Location permission and an enabled GPS provider are in place before the store page opens
        // navigation.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The store page as a map card opens it.
        StoreDetailActivity store = Robolectric.buildActivity(StoreDetailActivity.class, new Intent().putExtra("extra_is_store_id", "2")).setup().get();
        idleUntil(() -> AppHost.text(store, R.id.store_name).equals("老巷麵館"));
        tap(store.findViewById(R.id.button_location));
        Intent nav = lastStarted(store);
        assertEquals(NavigationMapActivity.class.getName(), nav.getComponent().getClassName());

        // No maps app: the screen says so and draws the route the backend gives, 1.8 km on foot.
        NavigationMapActivity route = Robolectric.buildActivity(NavigationMapActivity.class, nav).setup().get();
        // With no maps package installed, a dialog asks the user to download Google Maps while the
        // screen still loads the route.
        assertEquals("請先下載 Google Map", shadowOf(AppHost.awaitDialog()).getMessage().toString());
        // The duration shown for the backend's 1.8 km walking route is 23 minutes.
        idleUntil(() -> AppHost.text(route, R.id.map_duration).equals("23 分鐘"));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) route.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idleUntil(() -> map[0] != null);
        // The route polyline has two points, the second at the store's latitude.
        assertEquals(2, map[0].polylines.get(0).points.size());
        assertEquals(25.0318, map[0].polylines.get(0).points.get(1).latitude, 1e-5);
        assertEquals("老巷麵館", AppHost.text(route, R.id.map_store_name));

        // With a maps app the walk is handed to it.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(host.app.getPackageManager()).installPackage(maps);
        // A new navigation screen is built after the install, so it starts up with the maps
        // package present.
        NavigationMapActivity handOff = Robolectric.buildActivity(NavigationMapActivity.class, nav).setup().get();
        Intent walk = lastStarted(handOff);
        assertEquals("com.google.android.apps.maps", walk.getPackage());
        // The hand-off uses a walking directions URL with the store's latitude and longitude as
        // the destination, and the screen finishes itself.
        assertEquals("https://www.google.com/maps/dir/?api=1&travelmode=walking&destination=25.0318,121.5178", walk.getDataString());
        assertTrue(handOff.isFinishing());
    }
}
