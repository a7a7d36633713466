/*
 * Walks the user through rating a store one category at a time on a slider, then collects a
 * comment and submits the result. The step field drives the whole flow: it indexes titles and
 * scores while rating, holds 99 on the comment page, and becomes 100 after submission, when
 * tapping the next button or the background closes the screen. Animation listeners chain the
 * transitions and re-enable the next button only when an animation ends. Each rating page also
 * shows the store's existing average for that category, taken from the StoreDetailScore passed in
 * the intent.
 */
package com.teltatro.alley;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.StoreDetailScore;
import com.teltatro.alley.layout.item.BubbleConfigBuilder;
import com.teltatro.alley.layout.item.BubbleSeekBar;

import api.AlleyApi;
import api.BaseCallback;
import json.JsonParser;
import util.CallerTag;
import util.Logger;

public class StoreScoringActivity extends BaseActivity implements View.OnClickListener {
    public final String TAG = getClass().getSimpleName();

    /**
     * Set to this in onCreate before any method that uses it for resources or finish().
     */
    protected BaseActivity activity;

    private String storeId;
    private StoreDetailScore detailScore;

    private BubbleSeekBar seekBar;
    private Button nextButton, backButton;
    private TextView titleText;
    private TextView animTitleText;
    private TextView countView;
    private TextView avgText;
    private View thanksView;
    private EditText commentEdit;
    private View rootView;

    private Animation popupEnterAnim;
    private Animation scoreTextOutAnim;
    private Animation swipeLeftAnim, swipeRightAnim;
    private Animation rotateOutAnim;
    private Animation disappearAnim;

    /**
     * 0 up to titles.length - 1 while rating, 99 on the comment page, 100 after submitting.
     */
    private int step = 0;
    private String[] titles;
    /**
     * Every entry starts at 5, the slider's initial progress, so untouched categories keep 5 and
     * values survive moving back and forth.
     */
    private Float[] scores;

    /**
     * Built on the thread that constructs the activity, so the delayed runnable in submitScores
     * runs on that thread's looper.
     */
    final Handler handler = new Handler();

    private void loadArguments () {
        // The length of this array decides where onClick switches from goNext to finishScoring.
        titles = activity.getResources().getStringArray(R.array.scroe_title_text_array);

        scores = new Float[]{5f, 5f, 5f, 5f, 5f};

        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // A missing store id becomes "", while detailScore stays whatever the extras hold
                // under that key.
                storeId =  extras.getString("store_id", "");
                detailScore = extras.getParcelable("StoreDetailScore");

                Logger.debug(TAG, CallerTag.get() + "StoreID: " + storeId);
            }
        }
    }

    private void setupViews() {
        rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        // The content root takes clicks so a tap anywhere can close the screen once step reaches
        // 100.
        rootView.setOnClickListener(this);

        nextButton  = findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        // Hidden on the first category; goNext shows it and goPrevious hides it again at step 0.
        backButton.setVisibility(View.GONE);

        avgText = findViewById(R.id.avg_text);
        commentEdit = findViewById(R.id.editText);

        titleText = findViewById(R.id.title_text);
        animTitleText = findViewById(R.id.anim_title_text);
        seekBar = findViewById(R.id.bubble_seekbar);
        thanksView = findViewById(R.id.thanks_view);
        countView = findViewById(R.id.count);

        // Step 0 maps to category 1, so the first page shows the service average.
        updateAverage(step + 1);

        popupEnterAnim = AnimationUtils.loadAnimation(this, R.anim.popup_enter);

        scoreTextOutAnim = AnimationUtils.loadAnimation(this, R.anim.score_text_out);
        scoreTextOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animTitleText.setVisibility(View.INVISIBLE);
                // goNext disables the button while the old title animates out; re-enabling here
                // stops rapid taps from advancing more than one step mid-animation.
                nextButton.setEnabled(true);
            }
        });

        swipeLeftAnim = AnimationUtils.loadAnimation(this, R.anim.swipe_left);
        swipeRightAnim =  AnimationUtils.loadAnimation(this, R.anim.swipe_right);
        swipeLeftAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The slider slides out first, then the comment box is revealed and slides in; its
                // end handler re-enables next and focuses the box.
                seekBar.setVisibility(View.INVISIBLE);
                commentEdit.setVisibility(View.VISIBLE);
                commentEdit.startAnimation(swipeRightAnim);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        swipeRightAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                nextButton.setEnabled(true);
                commentEdit.setFocusableInTouchMode(true);
                commentEdit.requestFocus();
            }
            @Override
            public void onAnimationRepeat(Animation animation){}
        });

        rotateOutAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_out);
        rotateOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once rotated out, the button shows the check drawable for the submit tap.
                nextButton.setBackground(activity.getResources().getDrawable(R.drawable.button_check));
            }
            @Override
            public void onAnimationRepeat(Animation animation){}
        });

        disappearAnim = AnimationUtils.loadAnimation(this, R.anim.disappear);
        disappearAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (step < 5) {
                    updateAverage(step + 1);
                } else {
                    avgText.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation){}
        });

        BubbleConfigBuilder configBuilder = seekBar.getConfigBuilder();

        // Range 1 to 5 split into 8 sections snaps to steps of (5 - 1) / 8 = 0.5 as float values.
        configBuilder
                .min(1)
                .max(5)
                .progress(5)
                .floatType()
                .sectionCount(8)
                .showSectionText()
                .showThumbText()
                .touchToSeek()
                .seekBySection()
                .apply();

        seekBar.showBubble(300);
    }

    private void submitScores() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Centres the button horizontally and places it two button heights above mid-screen.
        // Example: 1080 x 1920 with a 200 x 100 button gives x = 440 and y = 760.
        int screenWidth = display.getWidth();
        int ScreenHeight = display.getHeight();

        nextButton.animate()
                .x(screenWidth / 2 - (nextButton.getWidth() / 2))
                .y((ScreenHeight / 2) - (nextButton.getHeight() * 2))
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(400)
                .start();

        backButton.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        animTitleText.setVisibility(View.GONE);
        commentEdit.setVisibility(View.GONE);
        countView.setVisibility(View.GONE);

        // 450 ms runs just past the 400 ms button move, so the thanks view appears after the
        // button settles.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                thanksView.setVisibility(View.VISIBLE);
            }
        }, 450);

        // Moves 99 to 100, so the next tap on the button or the background calls finish().
        step++;

        String commentContent = commentEdit.getText().toString();
        // Keeps at most the first 256 characters of the comment.
        commentContent = commentContent.length() > 256 ? commentContent.substring(0, 256) : commentContent;

        AlleyApi.getInstance()
                .submitStoreScore(storeId, scores[0], scores[1], scores[2], scores[3], commentContent, new BaseCallback() {
                    @Override
                    public void onError(String responseCode, String responseString) {
                        super.onError(responseCode, responseString);
                    }

                    @Override
                    public void onSuccess(String responseString){
                        BaseResponse response = new JsonParser().fromJson(responseString, BaseResponse.class);
                        Logger.debug(TAG, CallerTag.get() + response.toString());
                    }
                });
    }

    private void finishScoring() {
        // Saves the last category's score before the slider is replaced by the comment box.
        scores[step] = seekBar.getProgressFloat();
        nextButton.startAnimation(rotateOutAnim);
        nextButton.setEnabled(false);
        avgText.setVisibility(View.INVISIBLE);
        seekBar.startAnimation(swipeLeftAnim);
        seekBar.hideBubble(0);

        titleText.startAnimation(popupEnterAnim);
        titleText.setText("給店家的建議？");
        // 99 marks the comment page for onClick, goPrevious and onResume.
        step = 99;
        countView.setText("好了!");
    }

    private void goNext() {
        // Stores the current score, then animates the old title out on a separate view while the
        // new title pops in.
        scores[step] = seekBar.getProgressFloat();
        animTitleText.setText(titles[step]);
        step++;
        final int finalStep = step;
        animTitleText.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
        animTitleText.startAnimation(scoreTextOutAnim);

        titleText.setText(titles[finalStep]);
        titleText.startAnimation(popupEnterAnim);

        // Restores the score already entered for this category, or the default 5.
        seekBar.setProgress(scores[finalStep]);

        backButton.setVisibility(View.VISIBLE);
        // The counter is 1-based, e.g. step 2 shows "3/5".
        countView.setText((finalStep + 1) + "/5");

        updateAverage(finalStep + 1);
    }

    private void goPrevious() {
        if (step != 99) {
            step--;
            titleText.startAnimation(popupEnterAnim);
            titleText.setText(titles[step]);
            seekBar.setProgress(scores[step]);

            if (step == 0) {
                backButton.setVisibility(View.GONE);
            }
        } else {
            commentEdit.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
            avgText.setVisibility(View.VISIBLE);
            // Leaving the comment page returns to step 3, restores the slider and average, and
            // swaps the check icon back to the next icon.
            step = 3;
            titleText.startAnimation(popupEnterAnim);
            titleText.setText(titles[step]);
            nextButton.setBackground(activity.getResources().getDrawable(R.drawable.button_next));
        }

        countView.setText((step + 1) + "/5");
        updateAverage(step + 1);
    }

    /**
     * The parameter shadows the field and is a 1-based category: 1 service, 2 clean, 3 mood, 4 and
     * 99 price. Any other value shows "0".
     */
    private void updateAverage(int step) {
        String score = String.valueOf(0);
        switch (step) {
            case 1:
                score = detailScore.getService();
                break;
            case 2:
                score = detailScore.getClean();
                break;
            case 3:
                score = detailScore.getMood();
                break;
            case 4:
            case 99:
                score = detailScore.getPrice();
                break;
        }

        avgText.setText(String.format(getString(R.string.avg_scroe), score));
    }

    @Override
    public void onBackPressed()
    {
        if (this.seekBar != null) {
            // The bubble is hidden with no delay before the default back handling runs.
            this.seekBar.hideBubble(0);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            // Routes the tap by step: advance, open the comment page, submit, or close after
            // submission.
            if (step < (titles.length - 1)) {
                goNext();
            } else if (step == (titles.length - 1)) {
                finishScoring();
            } else if (step == 99) {
                submitScores();
            } else if (step == 100) {
                activity.finish();
            }

        } else if (v == backButton) {
            if (step > 0) {
                goPrevious();
            }
        } else if (v == rootView) {
            // Background taps do nothing until submission has set step to 100.
            if (step == 100) {
                activity.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        activity = this;
        setContentView(R.layout.store_scoring_activity);

        setupToolbar(getString(R.string.text_comment_store));
        loadArguments();

        // Must run after loadArguments, because updateAverage reads detailScore and the titles are
        // needed for navigation.
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (seekBar != null) {
            seekBar.hideBubble(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The bubble returns only on rating pages; on the comment page and after submission it
        // stays hidden.
        if (seekBar != null && step < 99) {
            seekBar.showBubble(300);
        }
    }
}
