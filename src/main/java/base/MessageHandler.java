package base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltatro.alley.R;

import app.dialog.LoadingDialog;

/**
 * Base of the app's fragments. It hands data updates from the host to the fragment, runs
 * messages posted from callbacks on the main thread through the callback registered for their
 * what code, and shows a loading dialog.
 */
public class MessageHandler extends Fragment {

    /** The view the fragment inflated; subclasses set it in onCreateView. */
    protected View rootView;
    protected String title;
    protected AlertDialog.Builder dialogBuilder;
    protected AlertDialog.Builder alertDialog;

    private final SparseArray<MessageCallback> callbacks = new SparseArray<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MessageCallback callback = callbacks.get(msg.what);
            if (callback != null) callback.onMessage(msg);
        }
    };
    private ProgressDialog loadingDialog;

    public interface MessageCallback {
        void onMessage(Message msg);
    }

    public void registerHandler(int what, MessageCallback callback) {
        callbacks.put(what, callback);
    }

    public Handler getHandler() {
        return handler;
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    /**
     * Called by the host when data of contentType changed. Subclasses take it under one of three
     * names, so it goes to all three.
     */
    public void onDataUpdated(int contentType, int message, Uri itemUri, String tag) {
        onActivityResult2(contentType, message, itemUri, tag);
        onUriResult(contentType, message, itemUri, tag);
        onUriReceived(contentType, message, itemUri, tag);
    }

    public void onActivityResult2(int requestCode, int resultCode, Uri data, String ret) {
    }

    public void onUriResult(int requestCode, int resultCode, Uri data, String ret) {
    }

    public void onUriReceived(int requestCode, int resultCode, Uri data, String ret) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate2(savedInstanceState);
    }

    public void onCreate2(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView2(inflater, container, savedInstanceState);
    }

    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public Context getViewContext() {
        return getActivity();
    }

    /** Added to an activity and not detached, so dialogs can be shown. */
    public boolean isActive() {
        return isAdded() && !isDetached();
    }

    public boolean isViewReady() {
        return isAdded() && getView() != null;
    }

    public void showLoading() {
        showLoading(null);
    }

    public void showLoading(String message) {
        if (getActivity() == null) return;
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity(), R.style.AlertDialogStyle);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    public void showLoadingDialog(String message) {
        showLoading(message);
    }

    public void showProgressDialog(String message) {
        showLoading(message);
    }

    public void dismissLoadingDialog() {
        hideLoading();
    }

    public void dismissProgressDialog() {
        hideLoading();
    }

    public void hideProgress() {
        hideLoading();
    }
}
