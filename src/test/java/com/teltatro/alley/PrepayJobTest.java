package com.teltatro.alley;

import static com.teltatro.alley.JobRig.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 23: prepay (stored value). */
@RunWith(RobolectricTestRunner.class)
public class PrepayJobTest {
    private JobRig rig;

    @Before
    public void start() throws Exception {
        rig = new JobRig(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        rig.stop();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private static StorePrepayActivity storePrepay() {
        StorePrepayActivity prepay = open(StorePrepayActivity.class, new Intent().putExtra("store_id", "1"));
        TextView balance = prepay.findViewById(R.id.remain_amount);
        idleUntil(() -> balance.getText().length() > 0);
        return prepay;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aSchemeBoughtByCardShowsInTheBalance() throws Exception {
        StorePrepayActivity prepay = storePrepay();
        assertEquals("$0", text(prepay, R.id.remain_amount));
        laidOut(prepay.findViewById(R.id.store_prepay_recycler_view)).getChildAt(0).performClick();
        Intent next = shadowOf(prepay).getNextStartedActivity();

        CheckPrepayOrderActivity checkout = open(CheckPrepayOrderActivity.class, next);
        idleUntil(() -> text(checkout, R.id.text_order_pay_remaining).length() > 0);
        checkout.findViewById(R.id.btn_plus).performClick();
        assertEquals("2000", text(checkout, R.id.text_order_pay_remaining));
        laidOut(checkout.findViewById(R.id.pay_list_recycler_view)).getChildAt(0).performClick();
        checkout.findViewById(R.id.btn_order_check_out).performClick();
        next = shadowOf(checkout).getNextStartedActivity();

        PayCreditCardActivity card = open(PayCreditCardActivity.class, next);
        ((EditText) card.findViewById(R.id.edit_card_number)).setText("4111111111111111");
        ((EditText) card.findViewById(R.id.edit_expire_date)).setText("1230");
        ((EditText) card.findViewById(R.id.edit_verify_code)).setText("123");
        card.findViewById(R.id.button_purchase).performClick();
        idleUntil(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent secureIntent = shadowOf(card).getNextStartedActivity();

        // the hosted page: its pay button posts the key, and the answer calls the app's bridge
        CreditCardSecureActivity secure = open(CreditCardSecureActivity.class, secureIntent);
        WebView web = secure.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        String paid = rig.http("POST", "pay/hosted", url.substring(url.indexOf('?') + 1));
        Matcher call = Pattern.compile("onSuccessWithPrepay\\('(.*?)','(.*?)'\\)").matcher(paid);
        call.find();
        Object bridge = shadowOf(web).getJavascriptInterface("alleyPaymentCallback");
        java.lang.reflect.Method onSuccess = bridge.getClass().getMethod("onSuccessWithPrepay", String.class, String.class);
        onSuccess.setAccessible(true);
        onSuccess.invoke(bridge, call.group(1), call.group(2));
        shadowOf(card).receiveResult(secureIntent, shadowOf(secure).getResultCode(), shadowOf(secure).getResultIntent());
        idleUntil(() -> shadowOf(card).peekNextStartedActivity() != null);
        assertEquals(SuccessAddPrepayActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());

        assertEquals("$2200", text(storePrepay(), R.id.remain_amount));
    }
}
