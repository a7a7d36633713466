/*
 * Runs two Facebook share flows behind one lazily created shared instance: a fan-page check-in
 * that reports a mission, and a product share. Both flows first need a current access token that
 * lists the "public_profile" permission. Without a token they start a read-permission login
 * instead of sharing. With a token that lacks the permission they clear the token and recurse into
 * the login branch. The check-in flow keeps its activity, check-in data and listener in fields, so
 * the no-argument checkIn and the share callback can reuse them. The callback manager must be
 * supplied through setmCallbackManager before a check-in dialog is built.
 */
package com.teltatro.alley.data;

import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;

import util.AppUtils;
import util.Logger;

import com.facebook.share.Sharer;

import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import api.AlleyApi;
import api.PointMissionCallback;


import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public class FBHelper {
    public final String TAG = FBHelper.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static FBHelper mHelper;
    private FBCheckIn mFBCheckIn;
    /**
     * Set by the three-argument checkIn and read later by shareDialog and its success callback, so
     * it holds the last activity passed in.
     */
    private BaseActivity mContext;
    private CallbackManager mCallbackManager;
    private AccessToken mAccessToken;
    /**
     * Shared by checkIn and shareBlog to count permission failures; it is reset to 0 only when a
     * call finishes its logged-in branch without recursing.
     */
    private int errorRetryTimes = 0;
    private PointMissionCallback.PointMissionListener mMissionLoadingFinishListener;
    /**
     * Set to true when a check-in share succeeds and stays true until setmIsNeedShowCheckInSuccess
     * changes it.
     */
    private boolean mIsNeedShowCheckInSuccess;

    /**
     * The token starts as whatever AccessToken.getCurrentAccessToken() returns. It is later
     * replaced by setAccessToken or cleared by logOut.
     */
    private FBHelper() {
        mAccessToken = AccessToken.getCurrentAccessToken();
    }

    /**
     * Builds a link to the fan page from the check-in's fan id, also passes that id as the page
     * id, and hands the link to shareDialog; mFBCheckIn and mContext must already be set by
     * checkIn.
     */
    private void doCheckIn() {
        Logger.log(TAG, "doCheckIn");
        String shareUrl = "https://www.facebook.com/" + mFBCheckIn.getFbFansId();
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shareUrl))
                .setPageId(mFBCheckIn.getFbFansId()).build();

        shareDialog(content);
    }

    /**
     * Shares the product's content URL with the store name as the quote through the static
     * ShareDialog.show, which registers no callback here, so a product share never triggers a
     * mission request.
     */
    private void doShareBlog(BaseActivity activity, Product product) {
        Logger.log(TAG, "doShareBlog");
        String productInfoUrl = AlleyApi.getInstance().getContentUrl(product.getProductId());

        Logger.log(TAG, "productInfoUrl=" + productInfoUrl);
        Logger.log(TAG, "OriginImage=" + product.getOriginImage());
        Logger.log(TAG, "Name=" + product.getStoreName());
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(productInfoUrl))
                .setQuote(product.getStoreName())
                .build();

        ShareDialog.show(activity, shareLinkContent);
    }

    public static FBHelper getInstance() {
        if (mHelper == null) {
            mHelper = new FBHelper();
        }
        return mHelper;
    }

    /**
     * Builds the dialog on mContext and registers its result callback on mCallbackManager; only
     * onSuccess reports the mission, while cancel and error are only logged.
     */
    private void shareDialog(ShareLinkContent shareLinkContent) {
        ShareDialog dialog = new ShareDialog(mContext);

        dialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {
                Logger.log(TAG, "onCanceled.");
            }

            @Override
            public void onError(FacebookException error) {
                Logger.log(TAG, "onError.");
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                Logger.log(TAG, "doCheckIn onCompleted.");
                mIsNeedShowCheckInSuccess = true;
                // The mission id is read from mFBCheckIn when the share completes, not when the
                // dialog opened.
                AlleyApi.getInstance().checkInMission(mFBCheckIn.getMissionId(), new PointMissionCallback(
                        mMissionLoadingFinishListener, mContext));
            }
        });

        // When the platform cannot show a link share, nothing is shown and this call makes no
        // mission request.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            dialog.show(shareLinkContent);
        }

    }

    /**
     * Stores its arguments before any branch, so a later no-argument checkIn or the share callback
     * can reuse them even when this call only starts a login.
     */
    public void checkIn(BaseActivity activity, FBCheckIn fbCheckIn, PointMissionCallback.PointMissionListener missionLoadingFinishListener) {
        mContext = activity;
        mFBCheckIn = fbCheckIn;
        mMissionLoadingFinishListener = missionLoadingFinishListener;

        // With no token the call ends after starting the login: no check-in happens here, and
        // errorRetryTimes is left unchanged.
        if (!isLogin()) {
            Logger.log(TAG, "FB do login.");
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        } else {
            Logger.log(TAG, "FB is login.");
            if (hasPublishActionPermission()) {
                doCheckIn();
            } else {
                // Clear access token.
                logOut();

                // Trace with errorRetryTimes at 0: logOut has nulled the token, 0 < 2 so the
                // counter becomes 1, and the recursive call takes the login branch and returns.
                // From a count of 2 or more the toast is shown instead, and the counter is reset
                // below.
                if (errorRetryTimes++ < 2) {
                    checkIn(activity, mFBCheckIn, mMissionLoadingFinishListener);
                    return;
                } else {
                    AppUtils.showToast(activity, activity.getString(R.string.checkin_do_not_have_permission));
                }
            }
            errorRetryTimes = 0;
        }
    }

    /**
     * Repeats the last check-in with the stored activity, data and listener; before any
     * three-argument call those are all null.
     */
    public void checkIn() {
        checkIn(mContext, mFBCheckIn, mMissionLoadingFinishListener);
    }

    /**
     * Reads mAccessToken without a null check, so callers must confirm isLogin first; returns true
     * only when "public_profile" is among the granted permissions.
     */
    public boolean hasPublishActionPermission() {
        for (String str : mAccessToken.getPermissions()) {
            if (str.equals("public_profile")) {
                Logger.log(TAG, "FB has public_profile permission.");
                return true;
            }
        }
        return false;
    }

    public boolean isLogin() {
        return mAccessToken != null;
    }

    public boolean ismIsNeedShowCheckInSuccess() {
        return mIsNeedShowCheckInSuccess;
    }

    /**
     * Clears both the SDK login and the cached token; does nothing when no token is cached.
     */
    public void logOut() {
        if (isLogin()) {
            LoginManager.getInstance().logOut();
            mAccessToken = null;
        }
    }

    public void setAccessToken(AccessToken accessToken) {
        this.mAccessToken = accessToken;
    }

    /**
     * Must be called before a check-in reaches shareDialog, which registers its callback on this
     * manager.
     */
    public void setmCallbackManager(CallbackManager mCallbackManager) {
        this.mCallbackManager = mCallbackManager;
    }

    public void setmIsNeedShowCheckInSuccess(boolean mIsNeedShowCheckInSuccess) {
        this.mIsNeedShowCheckInSuccess = mIsNeedShowCheckInSuccess;
    }

    /**
     * Uses the same login, permission and retry steps as checkIn and shares errorRetryTimes with
     * it, but stores nothing, so a share that only started a login is not repeated by this class.
     */
    public void shareBlog(BaseActivity activity, Product product) {
        if (!isLogin()) {
            Logger.log(TAG, "FB do login.");
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        } else {
            Logger.log(TAG, "FB is login.");
            if (hasPublishActionPermission()) {
                doShareBlog(activity, product);
            } else {
                // Clear access token.
                logOut();

                if (errorRetryTimes++ < 2) {
                    shareBlog(activity, product);
                    return;
                } else {
                    AppUtils.showToast(activity, activity.getString(R.string.checkin_do_not_have_permission));
                }
            }
            errorRetryTimes = 0;
        }
    }
}
