/*
 * Shows a fingerprint sign-in dialog and passes the result of the scan back to the screen that
 * opened it. Its title, description and status text come from the arguments set by newInstance, or
 * from string resources when there are no arguments. On API 23 and later, onCreateView creates a
 * FingerprintAuthHandler tied to the icon and status views, with this fragment as its callback.
 * onResume starts listening with the crypto object given through setCryptoObject, and onPause
 * stops it. Handler results and the cancel button are passed on to the Callback set through
 * setCallback.
 */
package app.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.checkout.FingerprintAuthHandler;
import com.teltatro.alley.R;

public class FingerprintDialogFragment extends DialogFragment implements FingerprintAuthHandler.FingerprintCallback {

    private TextView descriptionView, statusView;
    private Button cancelButton;
    private FingerprintAuthHandler fingerprintHelper;
    private Callback callback;

    private String titleText;
    private String descriptionText;
    private String statusText;

    /**
     * Starts the texts as empty strings so they are never null before onCreate replaces them.
     */
    public FingerprintDialogFragment() {
        titleText = "";
        descriptionText = "";
        statusText = "";
    }

    /**
     * The three keys are read back in onCreate. Bundle.getString returns its default for a missing
     * key or a null value, so newInstance(null, "d", "s") gets the sign_in title.
     */
    public static FingerprintDialogFragment newInstance(String title,
                                                        String description, String status) {
        FingerprintDialogFragment frag = new FingerprintDialogFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_TITLE", title);
        args.putString("EXTRA_DESC", description);
        args.putString("EXTRA_STATUS", status);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Closes the dialog first and then notifies the host, which must already have been given a
     * Callback by setCallback.
     */
    @Override
    public void onAuthSuccess() {
        dismiss();
        callback.onAuthSuccess();
    }

    /**
     * Does not dismiss the dialog, so the host's Callback decides whether it closes.
     */
    @Override
    public void onAuthDismiss() {
        callback.onAuthDismiss();
    }

    /**
     * Given to the handler on every onResume, so it must be set before the dialog is first shown.
     */
    private FingerprintManager.CryptoObject cryptoObject;

    public void setCryptoObject(FingerprintManager.CryptoObject object) {
        this.cryptoObject = object;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its callback, crypto object and texts, through configuration
        // changes instead of rebuilding it from arguments.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        if (getArguments() != null) {
            titleText = getArguments().getString("EXTRA_TITLE", getString(R.string.sign_in));
            descriptionText = getArguments().getString("EXTRA_DESC", getString(R.string.fingerprint_description));
            statusText = getArguments().getString("EXTRA_STATUS", getString(R.string.fingerprint_hint));
        } else {
            titleText = getString(R.string.fingerprint_new_comer_title);
            descriptionText = getString(R.string.fingerprint_description);
            statusText = getString(R.string.fingerprint_hint);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(titleText);
        View view = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        descriptionView = view.findViewById(R.id.fingerprint_description);
        statusView = view.findViewById(R.id.fingerprint_status);
        descriptionView.setText(descriptionText);
        statusView.setText(statusText);
        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the callback. This is the only path here that checks callback
                // for null.
                dismiss();
                if (callback != null) {
                    callback.onCancelClick();
                }
            }
        });
        // FingerprintManager exists only from API 23, so fingerprintHelper stays null on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = getActivity().getApplicationContext().getSystemService(FingerprintManager.class);
            ImageView fingerprintIcon = view.findViewById(R.id.fingerprint_icon);
            // Looks up the same view as statusView, so the handler's status messages replace the
            // text set above.
            TextView fingerprintStatus = view.findViewById(R.id.fingerprint_status);
            fingerprintHelper = new FingerprintAuthHandler(fingerprintManager, fingerprintIcon, fingerprintStatus, this);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on pause and starting again on resume means the sensor is only watched while
        // the dialog is in the foreground.
        fingerprintHelper.stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();
        fingerprintHelper.startListening(cryptoObject);
    }


    /**
     * Implemented by the host. onAuthDismiss comes from the handler, and onCancelClick comes from
     * the dialog's own button.
     */
    public interface Callback {
        void onCancelClick();

        void onAuthSuccess();

        void onAuthDismiss();
    }
}
