/*
 * Drives the two list listeners by hand with a stubbed layout manager and Robolectric's clock. The
 * tests check when a next page is asked for and which taps get through.
 */
package ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListenersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nextPageIsAskedOnceNearTheEndUntilTheListGrows() {
        // counts[0] is the item count and counts[1] the first visible position that the stubbed
        // layout manager reports.
        final int[] counts = {100, 0};
        LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
            @Override public int getItemCount() { return counts[0]; }
            @Override public int findFirstVisibleItemPosition() { return counts[1]; }
        };
        final List<Integer> pages = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(layoutManager) {
            @Override public void onLoadMore(int page) { pages.add(page); }
        };
        RecyclerView list = new RecyclerView(context);

        // With 100 items, position 75 asks nothing and 76 asks page 2. The repeat at 76 asks
        // nothing, even after the count grows to 200. Then 176 asks page 3.
        counts[1] = 75;
        listener.onScrolled(list, 0, 10);
        counts[1] = 76;
        listener.onScrolled(list, 0, 10);
        listener.onScrolled(list, 0, 10);
        counts[0] = 200;
        listener.onScrolled(list, 0, 10);
        counts[1] = 176;
        listener.onScrolled(list, 0, 10);

        assertEquals(List.of(2, 3), pages);
    }

    @Test
    public void clicksWithinTheIntervalAreDropped() {
        final int[] clicks = {0};
        SafeClickListener listener = new SafeClickListener(1000, v -> {
            clicks[0]++;
            return Unit.INSTANCE;
        });
        View view = new View(context);

        // Moves the clock well past the interval before the first click.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        listener.onClick(view);
        listener.onClick(view);
        // The click at 999 ms is dropped and the one at 1000 ms counted. So the interval runs from
        // the last accepted click, and exactly 1000 ms is enough.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        listener.onClick(view);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        listener.onClick(view);

        assertEquals(2, clicks[0]);
    }
}
