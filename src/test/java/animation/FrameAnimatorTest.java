package animation;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.ImageView;

import com.teltatro.alley.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameAnimatorTest {

    private final List<String> events = new ArrayList<>();
    private final ImageView view = new ImageView(RuntimeEnvironment.getApplication());

    private FrameAnimator.Listener recorder(FrameAnimator[] self, boolean stopOnRepeat) {
        return new FrameAnimator.Listener() {
            @Override public void onEnd() { events.add("end"); }
            @Override public void onRepeat() { events.add("repeat"); if (stopOnRepeat) self[0].stop(); }
            @Override public void onCancel() { events.add("cancel"); }
            @Override public void onFrame(int frameNumber) { events.add("frame " + frameNumber); }
        };
    }

    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsOnceThenEnds() {
        FrameAnimator[] self = new FrameAnimator[1];
        self[0] = new FrameAnimator(view, new int[]{R.drawable.sp_lion_1, R.drawable.sp_lion_2}, 400, false);
        self[0].setListener(recorder(self, false));

        run(2000);
        assertEquals(List.of("frame 0", "frame 1", "end"), events);
        self[0].stop();
        assertEquals(3, events.size());
    }

    @Test
    public void loopRepeatsUntilStopped() {
        FrameAnimator[] self = new FrameAnimator[1];
        self[0] = new FrameAnimator(view, new int[]{R.drawable.sp_lion_1, R.drawable.sp_lion_2}, 400, true);
        self[0].setListener(recorder(self, true));

        run(5000);
        assertEquals(List.of("frame 0", "frame 1", "repeat", "cancel"), events);
    }
}
