package animation;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Shows drawables one after another in an ImageView, frameMillis apart, once or in a loop. It
 * starts on the main thread right after construction, so a listener set at once sees every frame.
 */
public class FrameAnimator {
    public interface Listener {
        void onEnd();

        void onRepeat();

        void onCancel();

        void onFrame(int frameNumber);
    }

    private final ImageView imageView;
    private final int[] frames;
    private final int frameMillis;
    private final boolean loop;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::showNextFrame;
    private Listener listener;
    private int index;
    private boolean running = true;

    public FrameAnimator(ImageView imageView, int[] frames, int frameMillis, boolean loop) {
        this.imageView = imageView;
        this.frames = frames;
        this.frameMillis = frameMillis;
        this.loop = loop;
        handler.post(nextFrame);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** After the last frame: a loop starts over after onRepeat, otherwise it ends with onEnd. */
    private void showNextFrame() {
        if (index == frames.length) {
            if (!loop) {
                running = false;
                if (listener != null) listener.onEnd();
                return;
            }
            index = 0;
            if (listener != null) listener.onRepeat();
            if (!running) return;
        }
        imageView.setImageResource(frames[index]);
        if (listener != null) listener.onFrame(index);
        index++;
        handler.postDelayed(nextFrame, frameMillis);
    }

    /** Stops a running animation and reports onCancel; the current frame stays shown. */
    public void stop() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(nextFrame);
        if (listener != null) listener.onCancel();
    }
}
