/*
 * Login screen offering three routes: a typed phone number, LINE login and Facebook login.
 * onActivityCreated sets up the Facebook callback, reads arguments, builds the views and opens the
 * phone number hint picker, in that order. Every activity result passes first through the Facebook
 * callback manager and then is handled by request code. Request code 19 fills the phone field, and
 * 29 delivers the LINE result. The phone route calls checkMember and asks the host to navigate to
 * fragment 15 with the number. The LINE and Facebook routes both send their tokens to the API with
 * the shared verifyCallback, which hands a successful result to LoginManager.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.ContactActivity;
import com.teltatro.alley.HelpCenterActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.TermsActivity;
import com.teltatro.alley.data.MemberCheckResponse;
import com.teltatro.alley.data.VerifyResponse;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import api.AlleyApi;
import api.BaseCallback;
import analytics.Analytics;
import analytics.EventTracker;
import util.CallerTag;
import util.Logger;
import ui.LoginManager;

import java.util.Arrays;

public class LoginFragment extends BaseFragment {

    private final String tag = LoginFragment.class.getSimpleName();
    private EditText phoneInput;
    private RelativeLayout nextButton;
    private TextView termsLink;

    private View lineLoginLayout;
    private View fbLoginLayout;

    /**
     * Set in onActivityCreated, so it is null before then; showLoading and hideLoading guard
     * against that.
     */
    private BaseActivity hostActivity;
    /**
     * Created in initCallbacks. It must exist before onActivityResult runs, because every result
     * is forwarded to it.
     */
    private CallbackManager facebookCallbackManager;

    /**
     * Requests the profile, OpenID Connect and email scopes and opens the LINE login screen with
     * request code 29. A failure while building the intent is only logged.
     */
    private void startLineLogin(View v) {
        try {
            LineAuthenticationParams params = new LineAuthenticationParams.Builder()
                    .scopes(Arrays.asList(Scope.PROFILE, Scope.OPENID_CONNECT, Scope.OC_EMAIL))
                    .build();
            Intent loginIntent = LineLoginApi.getLoginIntent(hostActivity, "YOUR_LINE_CHANNEL_ID", params);
            startActivityForResult(loginIntent, 29);
        } catch (Exception e) {
            Logger.error("ERROR", e.toString());
        }
    }

    /**
     * The result comes back through onActivityResult to facebookCallbackManager and then to the
     * callback registered in initCallbacks.
     */
    private void startFacebookLogin(View v) {
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","email"));
    }

    /**
     * The length is checked here again instead of relying on the button's enabled state, and a
     * host is required. The tracking event is logged on every call, even when nothing is
     * requested.
     */
    private void onNextClick( View view ) {
        if( phoneInput.length() >= 10 ) {
            if( host != null ) {
                requestVerification( phoneInput.getText().toString() );
                Analytics.trackEvent(getString(R.string.ga_category_register), getString(R.string.ga_action_input_phone_number));
            }
        }
        EventTracker.trackEvent("登入/註冊_點選輸入手機號碼");
    }

    private void openTerms( View view ) {
        Intent intent = new Intent( getActivity(), TermsActivity.class );
        startActivity( intent );
    }


    /**
     * Enter or DPAD center on key down acts as a click on the next button and consumes the event;
     * other keys and key up return false so normal handling continues.
     */
    private boolean onPhoneKey( View view, int keyCode, KeyEvent event ) {
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                nextButton.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the system picker for a phone number with request code 19; the chosen number arrives
     * in onActivityResult. A new GoogleApiClient is built on each call.
     */
    private void requestPhoneHint() {
        HintRequest phoneHintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();
        PendingIntent mPhoneHintIntent = Auth.CredentialsApi.getHintPickerIntent(
                new GoogleApiClient.Builder(hostActivity)
                        .addApi(Auth.CREDENTIALS_API)
                        .build(), phoneHintRequest);
        try {
            startIntentSenderForResult(mPhoneHintIntent.getIntentSender(), 19, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // Assumes the host is a BaseActivity; any other activity fails this cast.
        hostActivity = (BaseActivity) getActivity();
        EventTracker.trackScreen("登入頁");

        // initCallbacks comes first so the Facebook callback manager exists before any result is
        // delivered. initViews comes after readArguments, so its own title replaces any title
        // given in the arguments.
        initCallbacks();
        readArguments();
        initViews();
        requestPhoneHint();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // Forwarding first lets a Facebook login result reach the registered callback; the request
        // code checks below handle the other results.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // 19: phone number hint picker, 29: LINE login
        if( requestCode == 19 ) {
            if( resultCode == Activity.RESULT_OK ) {
                Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                String phone = credential.getId();

                // Drops the first four characters and prepends "0", so "+886912345678" becomes
                // "0912345678".
                if( phone.contains("+886" ) ) {
                    phone = "0" + phone.substring(4);
                }

                phoneInput.setText(phone);
                // Runs onNextClick right away, which still applies the 10-character minimum.
                nextButton.callOnClick();
            }
        }
        else if (requestCode == 29) {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
            // Only SUCCESS is acted on; cancellation and errors are ignored and no message is
            // shown.
            switch (result.getResponseCode()) {
                case SUCCESS:
                    String accessToken = result.getLineCredential().getAccessToken().getTokenString();
                    String id = result.getLineProfile().getUserId();


                    // The progress shown here is hidden by verifyCallback on each of its outcomes.
                    hostActivity.showProgress();
                    AlleyApi.getInstance().loginWithLine(accessToken, id, verifyCallback);
                    break;
                default:
                    break;
            }

        }
    }

    private void setupMenu() {
        super.setNavBar(R.menu.menu_service);
    }


    /**
     * On status "200" with at least one item, the bundle holds the current text of the phone
     * field, plus new_user=true when the first item's result equals "register" ignoring case. The
     * host then navigates to fragment 15 and adds it to the back stack. Any other reply shows the
     * server message in an alert. Parse errors are printed, and loading is hidden on every path.
     */
    private void requestVerification( String number ) {
        showLoading();
        AlleyApi.getInstance().checkMember( number, new BaseCallback(){
            @Override
            public void onError( String code, String msg ) {
                super.onError(code, msg);
                Logger.error(tag, CallerTag.get() + String.format( "Code(%s) : %s", code, msg ) );
                hideLoading();
            }

            @Override
            public void onSuccess2( String response ) {
                Logger.info( tag, CallerTag.get() + response );
                try{
                    MemberCheckResponse responseObj = new Gson().fromJson( response, MemberCheckResponse.class );
                    if( responseObj.getStatus().equals( "200" ) && responseObj.getItems().size() > 0 ) {
                        Bundle bundle = new Bundle();
                        bundle.putString( "extra_account_phone", phoneInput.getText().toString() );

                        if(responseObj.getItems().get(0).getResult().equalsIgnoreCase("register")) {
                            bundle.putBoolean( "new_user" , true);
                        }
                        host.navigateTo( 15, bundle, true );
                    }
                    else {
                        hostActivity.showAlertDialog(getString( R.string.error_error_title_wait), responseObj.getMessage(), getString(R.string.btn_ok_wait_a_minute), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideLoading();
            }
        });
    }

    public void showLoading() {
        if( hostActivity != null ) {
            hostActivity.showProgress();
        }
    }

    public void hideLoading() {
        if( hostActivity != null ) {
            hostActivity.hideProgress();
        }
    }


    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        inflater.inflate( R.menu.menu_service, menu );
        super.onCreateOptionsMenu( menu, inflater );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        Logger.info( tag, CallerTag.get() );
        // Sets the inherited rootView that initViews searches. initViews runs later from
        // onActivityCreated, so the view already exists.
        return rootView = inflater.inflate( R.layout.portal_fragment, container, false );
    }

    /**
     * Both cases only start an activity; the method still returns the base result, so the item is
     * not marked as handled here.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();
        switch( id ) {
            case R.id.action_customer:{
                Intent intent = new Intent( hostActivity, ContactActivity.class );
                startActivity( intent );
                EventTracker.trackEvent("點選客服");
                break;
            }
            case R.id.action_help:{
                Intent intent = new Intent( hostActivity, HelpCenterActivity.class );
                startActivity( intent );
                break;
            }
            default: break;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void initViews() {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        super.setHasOptionsMenu(true);
        setupMenu();

        phoneInput = rootView.findViewById( R.id.edit_phone_account );
        nextButton = rootView.findViewById( R.id.relativeLayout_next_step );
        termsLink = rootView.findViewById(R.id.terms_link);

        lineLoginLayout = rootView.findViewById(R.id.line_login_layout);
        lineLoginLayout.setOnClickListener(v -> startLineLogin(v));

        fbLoginLayout = rootView.findViewById(R.id.fb_login_layout);
        fbLoginLayout.setOnClickListener(v -> startFacebookLogin(v));

        // The button starts disabled and dimmed. The watcher below enables it at 10 or more
        // characters, so 9 digits leave it off and 10 turn it on.
        nextButton.setEnabled(false);
        nextButton.setAlpha(0.3f);
        nextButton.setOnClickListener( v -> {
            onNextClick( v );
        });
        termsLink.setOnClickListener( v -> {
            openTerms( v );
        });
        // Clearing the transformation method shows the characters exactly as typed.
        phoneInput.setTransformationMethod(null);

        phoneInput.setOnKeyListener( (v, keyCode, event) -> onPhoneKey( v, keyCode, event ) );
        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence charSequence, int start, int count, int after ) {}

            @Override
            public void onTextChanged( CharSequence charSequence, int start, int before, int i2 ) {}

            @Override
            public void afterTextChanged( Editable editable ) {
                if( phoneInput.length() >= 10 ) {
                    nextButton.setEnabled(true);
                    nextButton.setAlpha(1.0f);
                } else {
                    nextButton.setEnabled(false);
                    nextButton.setAlpha(0.3f);
                }
            }
        });

        // Replaces any title set from the "extra_given_title" argument in readArguments.
        if( host != null ) {
            host.setTitle2( getString( R.string.function_login_new ) );
        }


    }

    @Override
    public void onActivityResult2( int requestCode, int resultCode, Uri data, String ret ) {}

    @Override
    public void readArguments() {
        super.readArguments();
    }

    /**
     * Shared by the LINE and Facebook routes. On status "200" with items, it logs in with the
     * first item's token and flags a new user when memberType is "register"; progress is hidden in
     * onDone. A failure status hides progress, logs the failed verify and shows the server
     * message. Malformed JSON hides progress and sends the raw text and the exception to
     * Crashlytics.
     */
    private BaseCallback verifyCallback = new BaseCallback() {
        @Override
        public void onSuccess2( String json ) {
            try {
                VerifyResponse response = new Gson().fromJson( json, VerifyResponse.class );
                if( response.getStatus().equals("200")
                        && !response.getItems().isEmpty() ) {

                    LoginManager loginManager = new LoginManager();
                    VerifyResponse.Result result = response.getItems().get(0);
                    loginManager.login( result.getToken(), "register".equals( result.getMemberType() ), false, hostActivity, new LoginManager.LoginCallback() {
                        @Override
                        public void onDone() {
                            hostActivity.hideProgress();
                        }
                    });
                }
                else {
                    hostActivity.hideProgress();
                    EventTracker.logVerifyFailed();
                    new AlertDialog.Builder(hostActivity)
                            .setMessage(response.getMessage())
                            .setPositiveButton(R.string.text_confirm, null)
                            .show();
                }
            }
            catch( JsonSyntaxException ex ) {
                hostActivity.hideProgress();
                FirebaseCrashlytics.getInstance().log("Json result : " + json);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    };

    @Override
    public void initCallbacks() {
        // Cancel and error are left empty, so those outcomes give no feedback and show no
        // progress.
        facebookCallbackManager = CallbackManager.Factory.create();
        com.facebook.login.LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess( LoginResult loginResult ) {
                String fbToken = loginResult.getAccessToken().getToken();
                // Converts the expiry from milliseconds to whole seconds as a string, so 90000 ms
                // becomes "90".
                String expires = String.valueOf( (int) (loginResult.getAccessToken().getExpires().getTime() / 1000) );
                hostActivity.showProgress();
                AlleyApi.getInstance().loginWithFacebook( fbToken, expires, verifyCallback );
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError( FacebookException error ) {

            }
        });
    }
}
