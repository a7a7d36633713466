/*
 * Runs a three-page vertical walkthrough. IntroFragmentAdapter supplies three layout fragments to
 * the vertical pager. ParallaxPageTransformer runs for each visible page as it scrolls: it looks
 * up that page's views, stores them in the activity fields, and moves, rotates, scales and fades
 * them by the page's scroll position. It also triggers the one-time intro and hint animations and
 * installs the looping image adapter once the image pager is found. Selecting a page updates the
 * three indicator dots and starts or stops a background thread; every two seconds that thread
 * posts a message to scrollHandler, which advances the image pager one page.
 */
package com.teltatro.alley;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import androidx.viewpager.widget.ViewPager;
import com.teltatro.alley.layout.item.InstructionViewPager;
import com.teltatro.alley.layout.main.InstructionVerticalViewPager;

import app.fragments.LayoutFragment;
import app.checkout.ViewAnimator;

public class InstructionPage extends BaseActivity {

    private ImageView wtImg1;
    private ImageView wtImg2;
    private ImageView wtImg3;
    private ImageView wtScanner;
    private ImageView wtImgQr;
    /**
     * Cleared by playIntroAnimation, so the intro and hint animations run once per activity
     * instance even though the transformer calls it on every scroll frame.
     */
    boolean introAnimationPending = true;
    private RelativeLayout instructionButton;
    private ImageView wtSwipeUp;
    private InstructionVerticalViewPager verticalPager;
    private PagerAdapter introAdapter;
    private ImageView wtDot0;
    private ImageView wtDot1;
    private ImageView wtDot2;
    private ImageView wtTapDot;
    /**
     * Shared between the UI thread and the auto-scroll thread, and volatile so the loop in
     * AutoScrollRunnable sees writes from startAutoScroll and stopAutoScroll; it starts true so
     * nothing scrolls before page 2 is selected.
     */
    private volatile boolean autoScrollStopped = true;
    private PagerAdapter pagerAdapter;
    private InstructionViewPager pager;
    /**
     * True until setupImagePager installs the adapter; the transformer sets it back whenever it
     * runs while no image pager view is found, so the adapter is installed again the next time the
     * pager appears.
     */
    boolean pagerSetupPending = true;
    /**
     * Eight entries, the four images twice; adapter positions index it modulo its length, so
     * position 9 shows index 1, wt3_img2.
     */
    int[] introImages = new int[]{R.drawable.wt3_img1,R.drawable.wt3_img2,R.drawable.wt3_img3,R.drawable.wt3_img4,R.drawable.wt3_img1,R.drawable.wt3_img2,R.drawable.wt3_img3,R.drawable.wt3_img4};
    /**
     * Created but not started; startAutoScroll starts it the first time page 2 is selected.
     */
    Thread autoScrollThread = new Thread(new AutoScrollRunnable());

    // Advances the image pager by one page on each message
    private  Handler scrollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try{
                if(pager != null){
                    // Each message moves one page forward from the current item: from the starting
                    // item 1 the pager goes to 2, 3 and so on, and instantiateItem maps every
                    // position back onto the eight images.
                    int current = pager.getCurrentItem() + 1;
                    pager.setCurrentItem(current);
                }
            }catch (Exception e){

            }
        }
    };


    /**
     * Each pass sleeps two seconds, then posts an empty message, until autoScrollStopped is set;
     * the flag is checked only before the sleep, and SystemClock.sleep does not end early on
     * interrupt, so one more message is posted after stopping.
     */
    public class AutoScrollRunnable implements Runnable{
        @Override
        public void run() {
            while(!autoScrollStopped){
                SystemClock.sleep(2000);
                scrollHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Runs only while pagerSetupPending is true, so repeated transformer calls install the adapter
     * once; it starts at item 1 and turns touch events off through the pager's own setters,
     * leaving scrollHandler messages to move it.
     */
    private void setupImagePager(){
        if(pagerSetupPending){
            pagerAdapter = new InstructionImageAdapter(this);
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(1);
            pager.setScrollDurationFactor(5);
            pager.setTouchEventEnabled(false);
            pagerSetupPending = false;
        }
    }

    /**
     * Serves the looping image strip: each position gets a freshly inflated view added to the
     * container, and that view is itself the key object, so isViewFromObject compares by identity.
     */
    public class InstructionImageAdapter extends PagerAdapter{
        Context context;
        LayoutInflater inflater;

        public InstructionImageAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Practically endless, the images repeat by position
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.instruction_image_scroll, container, false);
            ImageView imageView = itemView.findViewById(R.id.imageView);
            // Position 12 gives 12 % 8 = 4, which is wt3_img1.
            imageView.setImageResource(introImages[position%introImages.length]);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View itemView = inflater.inflate(R.layout.instruction_image_scroll, container, false);
            ImageView imageView = itemView.findViewById(R.id.imageView);
            imageView.setImageResource(introImages[position%introImages.length]);
            // Removes the view that instantiateItem returned for this position.
            container.removeView((View) object);
        }
    }


    /**
     * Maps positions 0 to 2 onto the three walkthrough layouts, each wrapped by
     * LayoutFragment.newInstance.
     */
    private class IntroFragmentAdapter extends FragmentStatePagerAdapter {
        public IntroFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            int layout;
            switch (position) {
                case 0:
                    layout = R.layout.instruction_fragment_first;
                    break;
                case 1:
                    layout = R.layout.instruction_fragment_second;
                    break;
                case 2:
                    layout = R.layout.instruction_fragment_third;
                    break;
                default:
                    // getCount is 3, so the pager never asks for a position that reaches this
                    // branch.
                    return null;
            }
            return LayoutFragment.newInstance(layout);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    public class ParallaxPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            float alpha = 0;
            // Alpha is 1 at position 0 and falls linearly to 0 at 1 and -1; at 0.25 or -0.25 it is
            // 0.75, and pages at 1 or beyond, or at -1 or below, get 0.
            if (0.0f <= position && position <= 1.0f) {
                alpha = 1 - position;
            } else if (-1.0f < position && position < 0.0f) {
                alpha = position + 1;
            }
            page.setAlpha(alpha);
            page.setTranslationX(-position * page.getWidth());
            page.setTranslationY(position * page.getHeight());
            final View title1 = page.findViewById(R.id.wt_title1);
            final View title2 = page.findViewById(R.id.wt_title2);
            final View title3 = page.findViewById(R.id.wt_title3);
            // These fields are overwritten on every call with whatever the current page holds, so
            // they are null where the page lacks the view; the null checks below, and the helper
            // methods that read these fields, act on the page transformed last.
            wtImg1 = page.findViewById(R.id.wt_img1);
            wtImg2 = page.findViewById(R.id.wt_img2);
            wtImg3 = page.findViewById(R.id.wt_img3);
            wtScanner = page.findViewById(R.id.wt_scanner);
            wtImgQr = page.findViewById(R.id.wt_img_qr);
            instructionButton = page.findViewById(R.id.instruction_button);
            wtSwipeUp = page.findViewById(R.id.wt_swipeup1);
            final View wt_cardtext = page.findViewById(R.id.wt_textcard1);
            // Looked up across the whole activity view tree rather than the page, so they are
            // found once any attached view holds these ids.
            wtTapDot = InstructionPage.this.findViewById(R.id.wt_tapdot);
            pager = InstructionPage.this.findViewById(R.id.pager);

            // Fires on the first transform of a page that holds all three images;
            // introAnimationPending stops repeats.
            if 	(wtImg1!=null && wtImg2!=null && wtImg3!=null){
                playIntroAnimation();
            }
            if (wtScanner!=null){
                startScannerAnimation();
            }
            if (wtImg1!=null) {
                // At position 0, image 1 sits width/1.5 to the right, rotated 12 degrees, where
                // the intro animation leaves it; at position 0.5 rotation is 12 × (1 − 1) = 0 and
                // the shift grows by half a width.
                ViewAnimator
                        .animateTranslationX(wtImg1, wtImg1.getMeasuredWidth()/1.5f + position * wtImg1.getMeasuredWidth());
                ViewAnimator
                        .animateRotation(wtImg1, 12*(1 - Math.abs(position)*2));
                ViewAnimator
                        .animateTranslationY(wtImg1, -position * wtImg1.getMeasuredHeight()*1.5f);
            }

            if (wtImg2!=null) {
                ViewAnimator
                        .animateTranslationY(wtImg2, -position * wtImg2.getMeasuredHeight()*1.5f);
            }

            if (wtImg3!=null) {
                // Mirrors image 1 with negated shift and rotation; at position 0 it sits at
                // -width/1.5, rotated -12, the end point of its intro animation.
                ViewAnimator
                        .animateTranslationX(wtImg3, -(wtImg3.getMeasuredWidth()/1.5f) - position * wtImg3.getMeasuredWidth());
                ViewAnimator
                        .animateRotation(wtImg3, -12*(1 - Math.abs(position)*2));
                ViewAnimator
                        .animateTranslationY(wtImg3, -position * wtImg3.getMeasuredHeight()*1.5f);
            }

            if (wt_cardtext!=null) {
                // Fades twice as fast as the page: at |position| 0.25 alpha is 0.5, and it reaches
                // 0 at 0.5.
                ViewAnimator
                        .animateAlpha(wt_cardtext, (1 - Math.abs(position)*2));
            }

            if (title1!=null) {
                // Title 1 grows and fades three times as fast as titles 2 and 3: at |position| 0.2
                // its scale is 1.6 and alpha 0.4, and it is transparent by one third.
                ViewAnimator
                        .animateScaleY(title1, 1 + Math.abs(position)*3);
                ViewAnimator
                        .animateScaleX(title1, 1 + Math.abs(position)*3);
                ViewAnimator
                        .animateAlpha(title1,(1 - Math.abs(position)*3));
            }


            if (title2!=null) {
                ViewAnimator
                        .animateScaleY(title2, 1 + Math.abs(position));
                ViewAnimator
                        .animateScaleX(title2, 1 + Math.abs(position));
                ViewAnimator
                        .animateAlpha(title2,(1 - Math.abs(position)));
            }

            if (title3!=null) {
                ViewAnimator
                        .animateScaleY(title3, 1 + Math.abs(position));
                ViewAnimator
                        .animateScaleX(title3, 1 + Math.abs(position));
                ViewAnimator
                        .animateAlpha(title3,(1 - Math.abs(position)));
            }

            if (wtImgQr!=null) {
                // The QR image shrinks as the page leaves: at |position| 0.4 its scale is 0.4 and
                // alpha 0.2.
                ViewAnimator
                        .animateScaleY(wtImgQr, (1 - Math.abs(position)*1.5f));
                ViewAnimator
                        .animateScaleX(wtImgQr, (1 - Math.abs(position)*1.5f));
                ViewAnimator
                        .animateAlpha(wtImgQr,(1 - Math.abs(position)*2));
            }


            if (instructionButton!=null) {
                // Reassigned on every transform of a page that has the button; tapping it closes
                // the activity.
                instructionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }

            if (pager!=null){
                // Only clears the flag while page 2 is selected; the thread itself starts in
                // startAutoScroll.
                if (verticalPager.getCurrentItem() == 2) {
                    autoScrollStopped = false;
                }
                // Installs the image adapter once, as long as the pager view keeps being found.
                setupImagePager();
            }else{
                // Marks the adapter for reinstall when a transform runs while the pager view is
                // absent.
                pagerSetupPending = true;
            }

        }
    }


    /**
     * Must run after setContentView because every view comes from findViewById; dot 0 is
     * highlighted here because page 0 is shown first without an onPageSelected call. Passing true
     * to setPageTransformer draws pages in reverse order.
     */
    private void initViews(){
        verticalPager = findViewById(R.id.vertical_viewpager);
        introAdapter = new IntroFragmentAdapter(getSupportFragmentManager());
        wtDot0 = findViewById(R.id.wt_dot0);
        wtDot0.setImageResource(R.drawable.wt_dot1);
        wtDot1 = findViewById(R.id.wt_dot1);
        wtDot2 = findViewById(R.id.wt_dot2);

        verticalPager.setAdapter(introAdapter);
        verticalPager.setPageTransformer(true, new ParallaxPageTransformer());
        verticalPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each case highlights its own dot with wt_dot1 and resets the others to wt_dot0;
                // auto-scroll runs only while page 2 is selected.
                switch(position) {
                    case 0:
                        wtDot0.setImageResource(R.drawable.wt_dot1);
                        wtDot1.setImageResource(R.drawable.wt_dot0);
                        wtDot2.setImageResource(R.drawable.wt_dot0);
                        stopAutoScroll();
                        break;
                    case 1:
                        wtDot0.setImageResource(R.drawable.wt_dot0);
                        wtDot1.setImageResource(R.drawable.wt_dot1);
                        wtDot2.setImageResource(R.drawable.wt_dot0);
                        stopAutoScroll();
                        break;
                    case 2:
                        wtDot0.setImageResource(R.drawable.wt_dot0);
                        wtDot1.setImageResource(R.drawable.wt_dot0);
                        wtDot2.setImageResource(R.drawable.wt_dot1);
                        startAutoScroll();
                        break;

                }
            }
        });

    }



    private void playIntroAnimation(){
        if(introAnimationPending){

            AnimatorSet firstImageAnimator = new AnimatorSet();
            // Both images rotate 12 degrees in opposite directions while moving width/1.5 outward,
            // over 700 ms; these end values match what the transformer sets at position 0, so the
            // later scroll animations continue from there.
            firstImageAnimator.playTogether(ObjectAnimator.ofFloat(wtImg1, "rotation", 0f, 12f), ObjectAnimator.ofFloat(wtImg1, "translationX", 0, wtImg1.getMeasuredWidth()/1.5f));
            firstImageAnimator.setDuration(700).start();
            AnimatorSet thirdImageAnimator = new AnimatorSet();
            thirdImageAnimator.playTogether(ObjectAnimator.ofFloat(wtImg3, "rotation", 0f, -12f), ObjectAnimator.ofFloat(wtImg3, "translationX", 0, -(wtImg3.getMeasuredWidth()/1.5f)));
            thirdImageAnimator.setDuration(700).start();
            introAnimationPending = false;
            // Both hints run only when the tap dot view exists.
            if (wtTapDot!=null) {
                showTapDotHint();
                startSwipeUpHint();
            }
        }

    }

    /**
     * The bounce repeats indefinitely after a 500 ms start offset, on the swipe-up view stored by
     * the transformer.
     */
    private void startSwipeUpHint(){
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.swipeup_bounce);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setStartOffset(500);
        wtSwipeUp.setAnimation(anim);
        anim.startNow();
    }


    private void startScannerAnimation(){
        // Moves the scanner line down by the QR image's height over 1500 ms; one repeat in REVERSE
        // mode brings it back, giving two passes.
        Animation anim = new TranslateAnimation(0,0,0,wtImgQr.getMeasuredHeight());
        anim.setDuration(1500);
        anim.setRepeatCount(1);
        anim.setRepeatMode(Animation.REVERSE);
        wtScanner.setAnimation(anim);
        wtScanner.setVisibility(View.GONE);
    }

    // A finished thread cannot be restarted, so a new one is created
    private void startAutoScroll(){
        // A NEW thread is started and a TERMINATED one is replaced; a thread that is still running
        // or sleeping is left alone, and clearing the flag below keeps its loop going.
        if(autoScrollThread.getState()==Thread.State.NEW){
            autoScrollThread.start();
        }else if(autoScrollThread.getState()==Thread.State.TERMINATED){
            autoScrollThread  = new Thread(new AutoScrollRunnable());
            autoScrollThread.start();
        }
        autoScrollStopped = false;
    }

    private void stopAutoScroll(){
        // Called for pages 0 and 1 and from onDestroy; the loop ends after its current sleep.
        autoScrollStopped = true;
        autoScrollThread.interrupt();
    }


    private void showTapDotHint(){
        wtTapDot.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.tapdot_animation);
        // fillAfter keeps the tap dot at the animation's final state, and the interpolator comes
        // from R.anim.speed_interpolator.
        anim.setFillAfter(true);
        anim.setInterpolator(this, R.anim.speed_interpolator);
        wtTapDot.startAnimation(anim);
        anim.start();
    }


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.instruction_activity);
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loop and drops the pager references; scrollHandler checks pager for null, so a
        // message arriving later does nothing.
        stopAutoScroll();

        pager = null;
        pagerAdapter = null;

    }
}
