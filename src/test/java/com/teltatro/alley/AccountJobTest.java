/*
 * Robolectric tests that drive AccountActivity against the backend run by the AppHost rule. They
 * cover the account tab (function id 41) loading the signed-in member, the profile screen
 * (function id 4) editing and saving it, a profile without a picked birthday being refused, and a
 * token the backend rejects ending the session. The token is set on the AlleyApi singleton before
 * each activity is built, so the first request already carries it.
 */
package com.teltatro.alley;

import static testutil.AppHost.awaitDialog;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.started;
import static testutil.AppHost.tap;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import api.AlleyApi;
import testutil.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account tab and the member profile, in AccountActivity as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Builds the activity as the app starts it: the screen is chosen by the extra_function_id int,
     * and setup() brings the activity to the resumed, visible state.
     */
    private static AccountActivity open(int function) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AccountActivity.class)
                .putExtra("extra_function_id", function);
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    @Test
    public void theAccountTabShowsTheMemberFromTheBackend() throws Exception {
        AlleyApi.getInstance().setToken(host.signIn(AppHost.AMY));
        AccountActivity a = open(41);
        // Member data arrives asynchronously, so the looper runs until the name shows before the
        // other fields are checked.
        idleUntil(() -> text(a, R.id.member_name).equals("王小美"));
        assertEquals("1", text(a, R.id.member_id));
        // The phone number is shown masked, with its middle digits hidden, rather than in full.
        assertEquals("09123****8", text(a, R.id.set_phone_tip));
        // A member with no invoice carrier shows placeholder text in that row.
        assertEquals("未設定", text(a, R.id.invoice_carrier_tip));
    }

    @Test
    public void anEditedProfileIsSavedAndShownAgain() throws Exception {
        AlleyApi.getInstance().setToken(host.signIn("0955000222"));
        AccountActivity tab = open(41);
        AlleyApplication app = (AlleyApplication) tab.getApplication();
        idleUntil(() -> app.getMember() != null);
        // Tapping the member row starts the profile screen. Robolectric only records that Intent,
        // so the test builds the activity from it.
        tab.findViewById(R.id.member_button).performClick();
        Intent edit = shadowOf(tab).getNextStartedActivity();
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, edit).setup().get();
        ((EditText) a.findViewById(R.id.member_info_name)).setText("林小華");
        ((EditText) a.findViewById(R.id.member_info_email)).setText("hua@example.com");
        ((Spinner) a.findViewById(R.id.member_info_sextual)).setSelection(0);
        Spinner birthday = a.findViewById(R.id.member_info_birthday);
        // A touch-up event at view coordinates 0,0 on the birthday spinner opens the
        // DatePickerDialog that is read next.
        birthday.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month index 2 is the third month, and the spinner
        // must show 03.
        picker.updateDate(1991, 2, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picked date reaches the spinner asynchronously, as year-month-day with the month and
        // day zero-padded.
        idleUntil(() -> "1991-03-04".equals(birthday.getSelectedItem()));
        a.findViewById(R.id.member_info_submit).performClick();
        // Submitting sends the profile and shows a success dialog. Confirming it finishes the
        // activity, and the application's cached member takes the new name.
        AlertDialog saved = awaitDialog();
        assertEquals("更新成功", shadowOf(saved).getTitle().toString());
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> a.isFinishing() && "林小華".equals(app.getMember().getName()));

        // A fresh profile screen must show the saved values, the first gender option, and a
        // birthday spinner that can no longer be changed.
        AccountActivity again = open(4);
        assertEquals("林小華", text(again, R.id.member_info_name));
        assertEquals("hua@example.com", text(again, R.id.member_info_email));
        assertEquals("男", ((Spinner) again.findViewById(R.id.member_info_sextual)).getSelectedItem());
        Spinner shown = again.findViewById(R.id.member_info_birthday);
        assertEquals("1991-03-04", shown.getSelectedItem());
        assertFalse(shown.isEnabled());
    }

    @Test
    public void aProfileWhoseBirthdayIsNotPickedIsNotSent() throws Exception {
        String token = host.signIn("0955000222");
        AlleyApi.getInstance().setToken(token);
        AccountActivity tab = open(41);
        AlleyApplication app = (AlleyApplication) tab.getApplication();
        idleUntil(() -> app.getMember() != null);
        tab.findViewById(R.id.member_button).performClick();
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
        ((EditText) a.findViewById(R.id.member_info_name)).setText("林小華");
        ((EditText) a.findViewById(R.id.member_info_email)).setText("hua@example.com");
        // Without a picked birthday, submission stops in the app with a toast asking for every
        // field.
        a.findViewById(R.id.member_info_submit).performClick();
        assertEquals("請填寫所有欄位", ShadowToast.getTextOfLatestToast());
        // Reading the member back from the backend with the same token shows that no birthday was
        // sent.
        assertFalse(host.item("GET", "member/info", token, null).has("birthday"));
    }

    @Test
    public void aSessionTheBackendNoLongerKnowsIsLoggedOut() throws Exception {
        // The backend does not know this token. The failed request clears the token before the
        // dialog is confirmed, and confirming leads to LoginActivity.
        AlleyApi.getInstance().setToken("stale");
        AccountActivity a = open(41);
        AlertDialog dialog = awaitDialog();
        assertFalse(AlleyApi.getInstance().hasToken());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The next activity starts asynchronously after the click, so the looper runs until one is
        // queued.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        started(a, LoginActivity.class);
    }

    @Test
    public void aSetRowTappedWithNoMemberLeftIsIgnored() throws Exception {
        AlleyApi.getInstance().setToken("stale");
        AccountActivity a = open(41);
        // Cancelling the dialog instead of confirming it leaves the tab open with no member
        // loaded.
        awaitDialog().cancel();
        // With no member loaded, tapping the phone row must start no activity.
        tap(a.findViewById(R.id.set_phone_button));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
