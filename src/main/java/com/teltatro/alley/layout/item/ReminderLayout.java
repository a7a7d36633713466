/*
 * A feedback banner. showReminder takes the next item from ReminderManager, shows the member's
 * name and the store name, slides the banner down into view, and schedules it to slide out after
 * 10 seconds. Dragging it up by a third of its height dismisses it, while a tap or a short drag
 * dismisses it and opens a rating-and-comment dialog. Confirming the dialog sends the review
 * through AlleyApi, and when the reply status is "200" the product id is stored as scored in the
 * local database. reminderText and productId are shared between loading, the dialog title and the
 * reply handler.
 */
package com.teltatro.alley.layout.item;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.DBManger;

import analytics.Analytics;
import api.AlleyApi;
import app.callback.ResponseHandler;
import json.JsonParser;
import util.Logger;
import app.checkout.ReminderManager;

/**
 * 回饋功能的layout
 */
public class ReminderLayout extends RelativeLayout{

    private final String TAG = "ReminderLayout";
    private TextView barText;

    /**
     * Finger y inside the view at ACTION_DOWN, used by both the drag and the release checks.
     */
    private float touchStartY = 0;

    /**
     * The top position the view is moved to while dragging.
     */
    private int translationY;
    private BaseActivity activity;
    private Handler handler = new Handler();
    private String reminderText;
    /**
     * Set when a finger lifts off the rating bar and never reset, so after the first time it stays
     * true for later dialogs.
     */
    boolean ratingTouched = false;
    private String productId;

    public ReminderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (BaseActivity) context;
        setClickable(true);
    }

    /**
     * Fills reminderText and productId, which updateText, the dialog and the reply handler all
     * read later.
     */
    public void loadReminderInfo(){
        ReminderManager mrManager = new ReminderManager(activity);

        ReminderManager.ReminderItem reminder = mrManager.popReminder();

        reminderText = reminder.storeName;

        productId = reminder.productId;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        barText = findViewById(R.id.bar_text);
    }



    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Removes the pending auto-hide so it cannot fire again after a manual dismiss. The view
     * slides up 500 px over 400 ms and is set to GONE right after the animation is started.
     */
    public void slideOut(){
        handler.removeCallbacks(hideRunnable);
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
                -500);


        anim.setDuration(400);
        anim.setFillAfter(true);

        startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dropping the kept end state means the next slideIn starts from the laid-out
                // position instead of 500 px up.
                clearAnimation();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if(getVisibility() == VISIBLE){
            this.setVisibility(GONE);
        }
    }

    /**
     * The order matters: the reminder must be loaded before updateText formats it. The auto-hide
     * is posted after the slide-in starts and fires after 10000 ms.
     */
    public void showReminder(){
        loadReminderInfo();
        updateText();
        slideIn();
        handler.postDelayed(hideRunnable, 10000);

    }

    public void updateText(){
        String userName;

        // Falls back to the literal "USER" when there is no member info or no name.
        if(activity.getMemberInfo() == null || activity.getMemberInfo().getName() == null){
            userName = "USER";
        }else{
            userName = activity.getMemberInfo().getName();
        }

        // The format string receives the user name first and the store name second.
        String commentText = String.format(getResources().getString(R.string.reminder_comment_text), userName, reminderText);
        barText.setText(commentText);
    }

    public void showCommentDialog(){
        View view = LayoutInflater.from(activity).inflate(
                R.layout.reminder_comment_dialog, null);

        final EditText commentEditText = view.findViewById(R.id.comment_edit_text);

        final RatingBar ratingBar = view.findViewById(R.id.rating_Bar);

        // The custom title shows the store name at 24 sp, with 20 px of top padding.
        TextView title = new TextView(activity);
        title.setText(reminderText);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setPadding(0,20,0,0);

        // Only records that the rating bar was touched; returning false lets the bar still handle
        // the touch.
        ratingBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_UP:
                        ratingTouched = true;
                        break;
                }
                return false;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                R.style.AlertDialogStyle));


        builder
                .setCustomTitle(title)
                .setView(view)
                .setNegativeButton(R.string.text_cancel,null)
                .setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each analytics event fires only for input the user actually gave; the
                        // review itself is sent either way.
                        if(ratingTouched){
                            Analytics.trackEvent(activity.getString(R.string.ga_category_purchase), activity.getString(R.string.ga_action_rating));

                        }

                        if(!commentEditText.getText().toString().equals("")){
                            Analytics.trackEvent(activity.getString(R.string.ga_category_purchase), activity.getString(R.string.ga_action_comment));

                        }

                        // The rating is sent as a float string such as "3.5", the comment may be
                        // empty, and 1310 is the code the reply handler logs.
                        AlleyApi.getInstance().sendReview(productId, String.valueOf(ratingBar.getRating()), String.valueOf(commentEditText.getText()), new CommentResponseHandler(1310));
                        // The success toast is shown at once, before any reply arrives.
                        Toast.makeText(activity, R.string.message_comment_success, Toast.LENGTH_SHORT).show();
                    }
                });

        // Back presses and outside touches do not close the dialog, so only the two buttons do.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        // Requests the soft keyboard on show so the comment can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }


    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            slideOut();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Prevents the pending auto-hide from running on a view that has left the window.
        handler.removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // The new top is the current top plus the finger's movement: with top 0, down at y
                // 80 and a move to y 30, the top becomes -50.
                translationY = (int) (getTop() + event.getY() - touchStartY);

                // Reduces to translationY < 0, so the banner follows upward drags only.
                if (translationY + this.getHeight() < this.getHeight()) {
                    // Moves the view by calling layout directly, without requesting a new layout
                    // pass.
                    this.layout(0, translationY, this.getWidth(), this.getHeight() + translationY);
                }

                break;


            case MotionEvent.ACTION_UP:
                // Uses integer division: for a 150 px banner, releasing at least 50 px above the
                // start point dismisses it.
                if(touchStartY - event.getY() >= this.getHeight()/3){
                    slideOut();
                }else if(event.getY() >= this.getHeight()){
                    //do nothing
                }else{
                    // A release above the bottom edge that was not a long upward drag counts as a
                    // tap and opens the comment dialog.
                    slideOut();
                    showCommentDialog();
                }
                break;
            default:
                break;
        }
        // Since the view is clickable, the superclass consumes the event, so the gesture keeps
        // arriving here.
        return super.onTouchEvent(event);

    }

    public void slideIn(){
        if(getVisibility()!=VISIBLE){
            setVisibility(View.VISIBLE);
        }

        // Starts 500 px above its position, and the overshoot interpolator lets it pass its
        // resting point briefly before settling.
        TranslateAnimation anim = new TranslateAnimation(0, 0, -500,
                0);

        OvershootInterpolator interp = new OvershootInterpolator();
        anim.setDuration(400);
        anim.setInterpolator(interp);
        anim.setFillAfter(true);

        startAnimation(anim);
    }

    private class CommentResponseHandler extends ResponseHandler {

        public CommentResponseHandler(int errorCode) {
            super(errorCode);
        }

        @Override
        public void onSuccess2(String responseString) {
            Logger.debug(TAG, getErrorCode() + " onSuccess() " + responseString);

            JsonParser jsonParser = new JsonParser();
            BaseResponse response = jsonParser.fromJson(responseString, BaseResponse.class);
            // The status is compared as a string; only "200" marks the product as scored.
            if(response.getStatus().equals("200")){
                DBManger dbManger = DBManger.instance();
                dbManger.insertScoredProduct(productId);
            }
        }

    };


}
