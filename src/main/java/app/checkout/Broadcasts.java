/*
 * Sends app-wide broadcasts on three action strings; each helper builds one Intent and does
 * nothing when the context is null. Receivers of "action.view.updated" tell the requests apart by
 * the RequestContentType extra: 1 for refresh, 2 for view updated, 3 for a favorite change and 4
 * for a city position. sendNeedUpdate uses that same action but carries only a NeedUpdate flag.
 */
package app.checkout;

import android.content.Context;
import android.content.Intent;

import util.CallerTag;
import util.Logger;

public class Broadcasts {

	public static void sendViewUpdated(Context context) {
		if (context != null) {
			Intent intent = new Intent("action.view.updated");
			intent.putExtra("RequestContentType", 2);
			context.sendBroadcast(intent);
		}
	}

	public static void sendLoginRequest(Context context) {
		if (context != null) {
			Intent intent = new Intent("action.login.request");
			context.sendBroadcast(intent);
		}
	}

	public static void sendDataUpdated(Context context) {
		if (context != null) {
			Intent intent = new Intent("action.data.updated");
			// Sends an empty RequestID and the same code, 1104, as both Message and
			// RequestContentType, on a different action from the view updates.
			intent.putExtra("RequestID", "");
			intent.putExtra("Message", 1104);
			intent.putExtra("RequestContentType", 1104);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Shares the login action with sendLoginRequest, so receivers can tell the two apart only by
	 * the is_new_member extra, which the plain request leaves out.
	 */
	public static void sendNewMemberLogin(Context context) {
		if (context != null) {
			Intent intent = new Intent("action.login.request");
			intent.putExtra("is_new_member", true);
			context.sendBroadcast(intent);
		}
	}

	public static void sendCityPosition(Context context, int position) {
		if (context != null) {
			Intent intent = new Intent("action.view.updated");
			intent.putExtra("RequestContentType", 4);
			intent.putExtra("CityPosition", position);
			context.sendBroadcast(intent);
		}
	}

	public static void sendViewRefresh(Context context) {
		if (context != null) {
			Intent intent = new Intent("action.view.updated");
			intent.putExtra("RequestContentType", 1);
			context.sendBroadcast(intent);

		}
	}

	/**
	 * Carries the product, favorite type and new favorite state so receivers can update that one
	 * item, and logs the caller before sending.
	 */
	public static void sendFavoriteChanged(Context context, int type,
			String current_product, boolean isFavorited) {
		if (context != null) {
			Intent intent = new Intent("action.view.updated");
			intent.putExtra("RequestContentType", 3);
			intent.putExtra("current_product", current_product);
			intent.putExtra("favorite_type", type);
			intent.putExtra("is_favorite", isFavorited);
			Logger.info("TAG", CallerTag.get());
			context.sendBroadcast(intent);
		}
	}

	public static void sendNeedUpdate(Context context) {
		if (context != null) {
			Intent intent = new Intent("action.view.updated");
			intent.putExtra("NeedUpdate", true);
			context.sendBroadcast(intent);
		}
	}
}
