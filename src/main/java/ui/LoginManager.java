/*
 * Runs the login sequence as a chain of asynchronous requests. login saves the token and fetches
 * member info; success fetches the payment crypto key, and a usable key fetches credit cards. The
 * chain ends in completeLoginToMain or completeLoginToOther, and favorite products and stores are
 * refreshed after cards are fetched. The activity, flags and login type are instance fields set by
 * login and read by every later callback, so login must run first. Error branches go through
 * finishWithCallback, which logs out, broadcasts a data update and calls LoginCallback.onDone; the
 * completion paths never call onDone.
 */
package ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.CreditCard;
import com.teltatro.alley.data.CreditCardResponse;
import com.teltatro.alley.data.Crypto;
import com.teltatro.alley.data.FavoriteProduct;
import com.teltatro.alley.data.FavoriteStore;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.MemberInfoResponse;

import analytics.Analytics;
import analytics.EventTracker;
import analytics.FacebookEvents;
import api.AlleyApi;
import api.BaseCallback;
import app.callback.ResponseHandler;
import app.checkout.Broadcasts;
import app.checkout.FavoriteListStatus;
import app.checkout.MemberIdPreference;
import app.checkout.PaymentManager;
import app.checkout.ReminderManager;
import exceptions.ApiException;
import exceptions.CardLoadException;
import util.AppUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

public class LoginManager {

    /**
     * Boxed flags copied from login's arguments; they are unboxed in if-tests, so a null argument
     * makes those callbacks throw.
     */
    Boolean navigateAfterLogin;
    Boolean isSilent;
    BaseActivity activity;
    /**
     * Taken from the fetched member info and passed to the login and sign-up analytics events; it
     * stays null until member info succeeds.
     */
    String loginType;

    private LoginCallback callback = null;

    /**
     * Undoes the login: the API logout runs first, then receivers are told data changed, then
     * onDone. callback must already have been set by login.
     */
    private void finishWithCallback() {
        AlleyApi.getInstance().logout(activity);
        sendDataUpdatedBroadcast();
        callback.onDone();
    }

    // Copies locally saved card numbers onto the matching cards of the first list
    private void mergeCardNumbers(ArrayList<CreditCard> from, ArrayList<CreditCard> to) {
        // For each card in from, the first card in to with the same id supplies its number, and
        // only if that number is non-empty; cards with no match keep their own. The caller passes
        // the server list first and the stored list second.
        for (CreditCard toCard : from) {
            for (CreditCard fromCard : to) {
                if (toCard.getCardId().equals(fromCard.getCardId())) {
                    if (!TextUtils.isEmpty(fromCard.getCardNumber())) {
                        toCard.setCardNumber(fromCard.getCardNumber());
                    }
                    break;
                }
            }
        }
    }

    private void fetchMemberInfo() {
        AlleyApi.getInstance().getMemberInfo(new BaseCallback() {
            @Override
            public void onError(String errorCode, String result) {
                finishWithCallback();
            }

            @Override
            public void onSuccess2(String response) {
                MemberInfoResponse memberInfoResponse = new Gson().fromJson(response, MemberInfoResponse.class);

                // Needs both a 200 status and at least one item; only the first item is used as
                // the member.
                if (memberInfoResponse.getStatus().equals("200") && !memberInfoResponse.getItems().isEmpty()) {
                    MemberInfo memberInfo = memberInfoResponse.getItems().get(0);
                    LoginManager.this.activity.setMemberInfo(memberInfo);

                    loginType = memberInfo.getLoginType();

                    new MemberIdPreference().setValue(memberInfo.getMemberId());

                    AppUtils.putBoolean("pref_is_onesignal_member_tagged", true, LoginManager.this.activity);
                    Analytics.setUserId(memberInfo.getMemberId(), LoginManager.this.activity);

                    // The member id and analytics user are set before the chain continues. The
                    // broadcast goes out right away, while the crypto key request is still
                    // pending.
                    fetchCryptoKey();
                    sendDataUpdatedBroadcast();
                } else {
                    // The dialog is skipped on a silent login, but the login is still undone.
                    if (!isSilent && LoginManager.this.activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginManager.this.activity);
                        builder.setTitle(LoginManager.this.activity.getString(R.string.error_error_title));
                        builder.setMessage(memberInfoResponse.getMessage());
                        builder.setPositiveButton(LoginManager.this.activity.getString(android.R.string.ok), null);
                        builder.show();
                    }
                    finishWithCallback();
                }
            }
        });
    }

    private void finishActivity() {
        activity.finish();
    }

    /**
     * Same as finishActivity; the 500 ms delay comes from the Handler in completeLoginToOther.
     */
    private void finishActivityDelayed() {
        activity.finish();
    }

    private void fetchFavoriteProducts() {
        // Products are requested with 1 here and stores with 0 below, both using the token that
        // login stored in AlleyApi.
        AlleyApi.getInstance().getFavorites(AlleyApi.getInstance().getToken(), 1, new ResponseHandler() {
            @Override
            public void onSuccess2(String responseString) {

                FavoriteProduct favoriteProduct = new Gson().fromJson(responseString, FavoriteProduct.class);

                // An error status or an empty list leaves the stored favorites as they are, and
                // nothing is written once the activity is finishing.
                if (favoriteProduct.getStatus().equals("200") &&
                        !favoriteProduct.getProductInfoList().isEmpty() &&
                        !LoginManager.this.activity.isFinishing()) {
                    FavoriteListStatus.getInstance()
                            .resetFavoriteProducts(LoginManager.this.activity, favoriteProduct);
                }
            }
        });
    }

    private void fetchFavoriteStores() {
        AlleyApi.getInstance().getFavorites(AlleyApi.getInstance().getToken(), 0, new ResponseHandler() {
            @Override
            public void onSuccess2(String responseString) {

                FavoriteStore favoriteStore = new Gson().fromJson(responseString, FavoriteStore.class);

                if (favoriteStore.getStatus().equals("200") &&
                        !favoriteStore.getStoreInfoList().isEmpty() &&
                        !LoginManager.this.activity.isFinishing()) {
                    FavoriteListStatus.getInstance().resetFavoriteStores(LoginManager.this.activity, favoriteStore);
                }
            }
        });
    }

    private void fetchCreditCards(final String cryptoKey) {
        AlleyApi.getInstance().getCreditCards(cryptoKey, new BaseCallback() {
            @Override
            public void onError(String errorCode, String result) {
                finishWithCallback();
                super.onError(errorCode, result);
            }

            @Override
            public void onSuccess2(String response) {
                CreditCardResponse ccResponse = new Gson().fromJson(response, CreditCardResponse.class);
                ArrayList<CreditCard> cardList = ccResponse.getItems();

                // The pay password state is recomputed only when
                // PaymentManager.hasPayCryptoPassword() is true. It is 1 when every server card
                // has a number after merging, 0 when stored cards failed to load, and 2 when any
                // card still lacks a number. Example: if the load fails, the stored list is empty
                // and the state is 0; then one server card without a number turns it into 2.
                if (PaymentManager.hasPayCryptoPassword()) {

                    int state = 1;
                    ArrayList<CreditCard> oldCardList;

                    try {
                        oldCardList = PaymentManager.loadCreditCards();
                    } catch (CardLoadException e) {
                        state = 0;
                        oldCardList = new ArrayList<>();
                        e.printStackTrace();
                    }

                    mergeCardNumbers(cardList, oldCardList);

                    for (CreditCard card : cardList) {
                        if (TextUtils.isEmpty(card.getCardNumber())) {
                            state = 2;
                            break;
                        }
                    }

                    PaymentManager.setPayPasswordState(state);
                }

                // The key and the server list are saved whether or not a pay password exists; a
                // save failure is only printed, and login still completes.
                try {
                    PaymentManager.savePayPassword(cryptoKey);
                    PaymentManager.persistCreditCards(cardList);
                } catch (ApiException e) {
                    e.printStackTrace();
                }

                // Navigation starts before the favorites requests are sent; those requests report
                // nothing back to this flow.
                if (navigateAfterLogin) {
                    completeLoginToOther();
                } else {
                    completeLoginToMain();
                }

                fetchFavoriteProducts();
                fetchFavoriteStores();
            }
        });
    }

    private void fetchCryptoKey() {

        // Set to 0 before the request; within this class, only a successful fetchCreditCards
        // recomputes it.
        PaymentManager.setPayPasswordState(0);

        AlleyApi.getInstance().getCryptoKey(new BaseCallback() {
            @Override
            public void onError(String errorCode, String result) {
                finishWithCallback();
                super.onError(errorCode, result);
            }

            @Override
            public void onSuccess2(String response) {
                Crypto result = new Gson().fromJson(response, Crypto.class);

                // A readable 200 response with an item and a non-empty key continues to card
                // fetching. An empty key first clears stored pay data. Every other outcome
                // finishes login without cards: to the other screen when navigateAfterLogin is
                // set, to main otherwise. Unlike onError, none of these outcomes logs out.
                if (result != null && result.getStatus().equals("200") && !result.getItems().isEmpty()) {
                    String cryptoKey = result.getItems().get(0).getPcpvgv();
                    if (!TextUtils.isEmpty(cryptoKey)) {
                        fetchCreditCards(cryptoKey);
                        return;
                    } else {
                        PaymentManager.clearPayData();
                        if (navigateAfterLogin) {
                            completeLoginToOther();
                            return;
                        }
                    }
                } else if (navigateAfterLogin) {
                    completeLoginToOther();
                    return;
                }
                completeLoginToMain();
            }
        });
    }

    public void completeLoginToMain() {
        EventTracker.logLogin(loginType);
        // Silent logins skip the toast and keep the activity open; the login-request broadcast is
        // sent either way.
        if (!isSilent) {
            AppUtils.showToast(activity, activity.getString(R.string.message_login_successful));
            new Handler().postDelayed(() -> finishActivity(), 500);
        }
        Broadcasts.sendLoginRequest(activity);
    }

    public void login(final String token, Boolean navigateAfter, Boolean silent, BaseActivity activity, LoginCallback callback) {
        this.callback = callback;
        this.activity = activity;
        navigateAfterLogin = navigateAfter;
        isSilent = silent;
        // The token goes to preferences and to the AlleyApi instance before any request, because
        // the favorites requests later read it back with getToken.
        AppUtils.putString("pref_token", token, activity);
        AlleyApi.getInstance().setToken(token);
        new ReminderManager(activity).clearReminderData();

        // Set before member info arrives, so the flag is already true while the request chain is
        // still running.
        AppUtils.putBoolean("pref_is_login", true, activity);
        fetchMemberInfo();
    }

    public void completeLoginToOther() {
        // Unlike completeLoginToMain, this logs registration and sign-up events and sends the
        // new-member broadcast.
        FacebookEvents.logCompleteRegistration(activity);
        EventTracker.logSignUp(loginType);
        if (!isSilent) {
            AppUtils.showToast(activity, activity.getString(R.string.message_login_successful));
            new Handler().postDelayed(() -> finishActivityDelayed(), 500);
        }
        Broadcasts.sendNewMemberLogin(activity);
    }

    public void sendDataUpdatedBroadcast() {
        // Receivers registered for this action can recognise a login update by the RequestID
        // extra. It is sent both after member info succeeds and when the login is undone.
        Intent intent = new Intent("action.data.updated");
        intent.putExtra("RequestID", "LOGIN");
        intent.putExtra("Message", 1104);
        intent.putExtra("RequestContentType", 1104);
        activity.sendBroadcast(intent);
    }

    public interface LoginCallback {
        void onDone();
    }
}
