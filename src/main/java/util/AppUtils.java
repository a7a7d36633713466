/*
 * Static helpers that work on a Context the caller passes. They cover typed reads and writes of
 * the default SharedPreferences, with writes using apply so they return before reaching disk. They
 * also provide AES encryption and decryption paired through Base64 text, toasts and dialogs, the
 * soft keyboard, dp sizes, bitmaps, permissions, network state and widget refresh. Date strings
 * and SMS codes are parsed here too. Nothing is kept between calls beyond the two constants.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * App-wide helpers: the default SharedPreferences, messages, sizes, permissions and the AES
 * encryption of stored card and invoice data.
 */
public final class AppUtils {

    private static final String TAG = "AppUtils";
    /**
     * Matches five digits in a row anywhere, so a longer run such as 1234567 still yields its
     * first five, 12345.
     */
    private static final Pattern SMS_CODE = Pattern.compile("\\d{5}");

    private AppUtils() {
    }

    /**
     * Every helper below shares this one default file, so keys share a single namespace across the
     * app.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(String key, boolean def, Context context) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int def, Context context) {
        return prefs(context).getInt(key, def);
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long def, Context context) {
        return prefs(context).getLong(key, def);
    }

    public static void putLong(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static String getString(String key, String def, Context context) {
        return prefs(context).getString(key, def);
    }

    public static void putString(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean isLoggedIn(Context context) {
        // The logged-in state is only this stored flag, which stays false until true is stored
        // under pref_is_login.
        return getBoolean("pref_is_login", false, context);
    }

    public static String encrypt(String data, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The text is UTF-8 encoded, encrypted, then Base64 encoded with NO_WRAP, so the result
        // has no line breaks and fits in one preference string. Decrypt needs a key equal to the
        // one used here.
        return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String data, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Reverses encrypt step by step; any exception from Base64 decoding or the cipher passes
        // to the caller.
        return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(Context context, String message) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void hideKeyboard(Context context, View view) {
        // A null view is ignored, because its window token is needed.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest pixel, so 3 dp at density 1.5 gives 4.5, which becomes 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static Bitmap decodeBitmap(Resources resources, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        // Decodes at full size first, then scales with filtering to exactly width × height,
        // ignoring the aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void updateWidgets(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // setPackage limits the broadcast to this app's own receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** "yyyy-MM-dd HH:mm:ss" → {date, time}. */
    public static String[] splitDateTime(String dateTime) {
        // Null gives a one-element array holding "", so index 0 can always be read. A value
        // without a space also gives one element, so index 1 exists only when a space was present.
        return dateTime == null ? new String[]{""} : dateTime.split(" ");
    }

    /** Whether "yyyy-MM-dd HH:mm:ss" lies within the last 24 hours. */
    public static boolean isWithinDay(String dateTime) {
        try {
            // Parses in the device's default time zone. A time in the future gives a negative
            // difference and so also counts as within the day.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime);
            return System.currentTimeMillis() - date.getTime() < TimeUnit.DAYS.toMillis(1);
        } catch (ParseException | NullPointerException e) {
            // Null input makes parse throw NullPointerException, which is caught here along with
            // unparsable text; both cases log and return false.
            Logger.error(TAG, "isWithinDay: " + dateTime);
            return false;
        }
    }

    /** The first five-digit code in an SMS, or "" when there is none. */
    public static String parseSmsCode(String sms) {
        // Null is treated as empty text and so yields "".
        Matcher matcher = SMS_CODE.matcher(sms == null ? "" : sms);
        return matcher.find() ? matcher.group() : "";
    }

    public static int lastIndex(List<?> list) {
        // An empty list gives -1.
        return list.size() - 1;
    }

    /** Shows the title a fragment was given ("extra_given_title") on its host. */
    public static void handleArguments(Activity activity, Bundle arguments) {
        String title = arguments.getString("extra_given_title");
        // Skipped when the host is null or no title was passed; arguments itself must not be null.
        if (activity != null && title != null) {
            activity.setTitle(title);
        }
    }

    /** After a log-in from the screen at route: back to the screen that asked for it, with RESULT_OK. */
    public static void goToRoute(Activity activity, String route) {
        // route only reaches the log. Setting the result and finishing hands control back to the
        // activity that started this one for a result.
        Logger.debug(TAG, "goToRoute from " + route);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
