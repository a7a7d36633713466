package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.tap;
import static testutil.AppHost.text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.teltatro.alley.layout.item.BubbleSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** Job 9: rating a store from its page; a store the backend does not know. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h2400dp")
public class StoreRatingJobTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static StoreDetailActivity page(Intent intent) {
        StoreDetailActivity page = open(intent, StoreDetailActivity.class);
        idleUntil(() -> page.findViewById(R.id.detail_progress).getVisibility() == View.GONE);
        return page;
    }

    @Test
    public void ratingAStoreNobodyScoredYetChangesItsScores() throws Exception {
        host.signInApp(AppHost.AMY);
        // The café's page as a home section's store opens it.
        Intent entry = new Intent(host.app, StoreDetailActivity.class).putExtra("extra_is_store_id", "1").putExtra("impression_list", "附近店家");
        StoreDetailActivity store = page(entry);
        assertEquals("0 人評分", text(store, R.id.rating_count));
        // Four scores, a comment, thanks.
        tap(store.findViewById(R.id.btn_rate_textView));
        StoreScoringActivity rating = open(lastStarted(store), StoreScoringActivity.class);
        assertEquals("平均 0.0 分", text(rating, R.id.avg_text));
        BubbleSeekBar bar = rating.findViewById(R.id.bubble_seekbar);
        for (float score : new float[] {4f, 3.5f, 5f, 2f}) {
            bar.setProgress(score);
            tap(rating.findViewById(R.id.next));
        }
        assertEquals("給店家的建議？", text(rating, R.id.title_text));
        ((EditText) rating.findViewById(R.id.editText)).setText("司康很好吃");
        tap(rating.findViewById(R.id.next));
        idleUntil(() -> rating.findViewById(R.id.thanks_view).getVisibility() == View.VISIBLE);
        tap(rating.findViewById(R.id.next));
        assertTrue(rating.isFinishing());
        assertEquals("司康很好吃", host.backend.table("storeScores").get(0).getAsJsonObject().get("comment").getAsString());
        // The store's scores as its page shows them now, in the order they were asked.
        StoreDetailActivity again = page(entry);
        assertEquals("1 人評分|3.6|4.0|3.5|5.0|2.0", String.join("|", text(again, R.id.rating_count), text(again, R.id.text_rating),
                text(again, R.id.service_score), text(again, R.id.clean_score), text(again, R.id.mood_score), text(again, R.id.price_score)));
    }

    @Test
    public void anUnknownStoreIsRefusedAndRatingSignedOutAsksLogInFirst() throws Exception {
        // A store id the backend does not know, as a stale link would pass it.
        StoreDetailActivity unknown = Robolectric.buildActivity(StoreDetailActivity.class, new Intent().putExtra("extra_is_store_id", "404")).setup().get();
        assertEquals("查無店家（4004）", shadowOf(AppHost.awaitDialog()).getMessage().toString());
        assertEquals("", text(unknown, R.id.store_name));

        // Signed out, rating the noodle shop asks log-in first, then opens the rating.
        StoreDetailActivity store = page(new Intent(host.app, StoreDetailActivity.class).putExtra("extra_is_store_id", "2"));
        tap(store.findViewById(R.id.btn_rate_textView));
        Intent login = lastStarted(store);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        host.signInApp(AppHost.AMY);
        shadowOf(store).receiveResult(login, Activity.RESULT_OK, null);
        StoreScoringActivity rating = open(lastStarted(store), StoreScoringActivity.class);
        assertEquals("2", rating.getIntent().getStringExtra("store_id"));
    }
}
