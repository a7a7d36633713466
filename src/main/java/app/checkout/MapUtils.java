/*
 * Turns encoded route polylines into map coordinates, and formats a numeric distance string for
 * display.
 */
package app.checkout;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.teltatro.alley.R;
import com.teltatro.alley.data.DirectionRoute;

import java.util.LinkedList;
import java.util.List;

public class MapUtils {

	/**
	 * Collects the points of every route in order into one list.
	 */
	public static List<LatLng> decodeRoutePoints(List<DirectionRoute> routes) {
		List<LatLng> listPoints = new LinkedList<>();
		for (DirectionRoute route : routes) {
			String polyline = route.getPolyLine();
			int len = polyline.length();
			int index = 0;
			// lat and lng restart at zero for each route, so each polyline must start from
			// absolute values.
			int lat = 0;
			int lng = 0;
			while (index < len) {
				int shift = 0, result = 0;
				int b;
				do {
					// Each character carries 5 bits after subtracting 63. A value of 0x20 or more
					// has the continuation bit set, so the loop keeps reading, low chunks first.
					b = polyline.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The lowest bit holds the sign: result 3 gives ~1 = -2, while result 4 gives 2.
				int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				lat += dlat;
				shift = 0;
				result = 0;
				do {
					b = polyline.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				lng += dlng;

				// The running totals are in units of 1e-5 degree, so a total of 3850000 becomes
				// 38.5.
				listPoints.add(new LatLng(lat / 1E5, lng / 1E5));
			}
		}
		return listPoints;
	}

	private static String[] distanceUnits;

	public static String formatDistance(String metersStr, Context ctx) {
		// The unit strings are cached from the first Context passed and reused for every later
		// call.
		if (distanceUnits == null) {
			distanceUnits = ctx.getResources()
					.getStringArray(R.array.array_distance_display_group);
		}

		String distanceStr = distanceUnits[0];

		if (metersStr != null) {
			final float meters = Float.valueOf(metersStr);

			// The value is read as kilometres: 0.3456 truncates to "345m" and 2.46 becomes
			// "2.5km". A null string, or NaN (which fails both tests), returns the first array
			// entry.
			if (meters < 1) {
				distanceStr = String.valueOf((int) (meters * 1000)) + "m";
			} else if (meters >= 1) {
				distanceStr = String.format("%.01f", meters) + "km";
			}
		}
		return distanceStr;
	}

}
