/*
 * Drives a splash frame animation on one ImageView in three stages: an intro run, a looping run
 * and a closing run. When the intro ends, the loop is built. On each loop repeat the code checks
 * whether setMessage has been called; if so, it stops the loop and builds the closing run, whose
 * end fades in the container showing the message. stopAnimations halts whichever stages exist, and
 * showImage separately loads a resource into the drawee view at its decoded size.
 */
package app.checkout;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.teltatro.alley.R;

import animation.FrameAnimator;
import util.CallerTag;
import util.Logger;

public class SplashSlideshow {

	public static final String TAG = "SplashSlideshow";
	private RelativeLayout container;
	private TextView titleView;
	private ImageView imageView;
	private SimpleDraweeView photoView;
	private FrameAnimator introAnimator;
	private FrameAnimator loopAnimator;
	private FrameAnimator finalAnimator;
	private Context context;
	private String message;
	/**
	 * Kept apart from message so that even a null message lets the loop move on to the closing
	 * run.
	 */
	private boolean messageSet = false;

	public SplashSlideshow(Context context, TextView titleView,
			ImageView imageView, SimpleDraweeView photoView,
			RelativeLayout container) {
		this.context = context;
		this.titleView = titleView;
		this.imageView = imageView;
		this.photoView = photoView;
		this.container = container;
	}

	private void startFinalSequence() {
		int[] resId = { R.drawable.sp_lion_4, R.drawable.sp_lion_5 };
		finalAnimator = new FrameAnimator(imageView, resId, 400, false);
		finalAnimator.setListener(new FrameAnimator.Listener() {

			@Override
			public void onEnd() {
				Logger.debug(TAG, CallerTag.get());
				TransitionManager.beginDelayedTransition(container, new Fade());
				// The Fade started just before makes the text change and the container appearing
				// animate instead of switching at once.
				titleView.setText(message);
				container.setVisibility(View.VISIBLE);
			}

			@Override
			public void onRepeat() {
				Logger.debug(TAG, CallerTag.get());
			}

			@Override
			public void onCancel() {
				Logger.debug(TAG, CallerTag.get());
			}

			@Override
			public void onFrame(int frameNumber) {
				Logger.debug(TAG, CallerTag.get() + frameNumber);
			}

		});
	}

	private void startLoopSequence() {
		int[] resId = { R.drawable.sp_lion_1, R.drawable.sp_lion_2,
				R.drawable.sp_lion_1, R.drawable.sp_lion_3 };
		loopAnimator = new FrameAnimator(imageView, resId, 400, true);
		loopAnimator.setListener(new FrameAnimator.Listener() {

			@Override
			public void onEnd() {
				Logger.debug(TAG, CallerTag.get());
			}

			@Override
			public void onRepeat() {
				Logger.debug(TAG, CallerTag.get());
				// The flag is checked only in repeat callbacks, so the closing run starts at the
				// first repeat after setMessage, not at the moment it is called.
				if (messageSet) {
					loopAnimator.stop();
					startFinalSequence();
				}
			}

			@Override
			public void onCancel() {
				Logger.debug(TAG, CallerTag.get());
			}

			@Override
			public void onFrame(int frameNumber) {
				Logger.debug(TAG, CallerTag.get() + frameNumber);
			}

		});
	}

	/**
	 * Uses the same four frames as the loop but passes false instead of true. Its onEnd is what
	 * builds the loop stage, so a message can end the sequence only after the intro finishes.
	 */
	public void startIntroSequence() {
		int[] resId = { R.drawable.sp_lion_1, R.drawable.sp_lion_2,
				R.drawable.sp_lion_1, R.drawable.sp_lion_3 };
		introAnimator = new FrameAnimator(imageView, resId, 400, false);
		introAnimator.setListener(new FrameAnimator.Listener() {

			@Override
			public void onEnd() {
				Logger.debug(TAG, CallerTag.get());
				startLoopSequence();
			}

			@Override
			public void onRepeat() {
				Logger.debug(TAG, CallerTag.get());
			}

			@Override
			public void onCancel() {
				Logger.debug(TAG, CallerTag.get());
			}

			@Override
			public void onFrame(int frameNumber) {
				Logger.debug(TAG, CallerTag.get() + frameNumber);
			}

		});
	}

	public void showImage(int resId) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating a bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;

		Logger.debug(TAG, CallerTag.get() + imageWidth + " , " + imageHeight);

		ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(resId).build();
		DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(request.getSourceUri())
				.setAutoPlayAnimations(true).build();

		// Requires photoView to already have layout params. They are sized to the decoded image
		// before Fresco loads it.
		ViewGroup.LayoutParams para = photoView.getLayoutParams();
		para.height = imageHeight;
		para.width = imageWidth;
		Logger.debug(TAG, CallerTag.get() + para.width + " , " + para.height);
		photoView.setLayoutParams(para);

		photoView.setController(controller);

	}

	public void stopAnimations() {
		// Each animator is created only when its stage is reached, so any of them may still be
		// null here.
		if (introAnimator != null)
			introAnimator.stop();
		if (loopAnimator != null)
			loopAnimator.stop();
		if (finalAnimator != null)
			finalAnimator.stop();
	}

	public void setMessage(String message) {
		Logger.debug(TAG, CallerTag.get() + message);
		this.messageSet = true;
		this.message = message;
	}
}
