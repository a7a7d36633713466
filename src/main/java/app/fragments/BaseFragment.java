/*
 * Base class for the app's fragments. On attach it keeps the context as a HostCallback and as a
 * BaseActivity, each only when the context implements that type, and it sends title, toolbar menu
 * and result changes through the host. Subclasses override readArguments, initCallbacks and
 * initViews and call them in their own lifecycle order. The progress helpers show or hide a
 * progress_view inside rootView.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.teltatro.alley.R;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.data.BundleKey;

import base.MessageHandler;
import util.Logger;

public class BaseFragment extends MessageHandler implements BundleKey{
    public final String tag = getClass().getSimpleName();
    /**
     * Null when the context does not implement HostCallback. Callers check for null before use.
     */
    protected HostCallback host;

    /**
     * Null when the context is not a BaseActivity.
     */
    protected BaseActivity activity;
    private LinearLayout progressView;

    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);

        if( context instanceof HostCallback) {
            this.host = (HostCallback)context;
        }
        if( context instanceof BaseActivity) {
            this.activity = (BaseActivity)context;
        }
    }

    @Override
    public void onActivityResult2( int requestCode, int resultCode, Uri data, String ret ) {

    }

    /**
     * An "extra_given_title" argument is stored in title, and it is passed to the host only when a
     * host exists.
     */
    public void readArguments() {
        Logger.info( tag, "updateUi()");

        Bundle bundle = getArguments();
        if( bundle != null && bundle.containsKey( "extra_given_title" ) ) {
            title = bundle.getString("extra_given_title");
            if( host != null ) {
                host.setTitle2(title);
                Logger.info( tag, "setTitle  = " + title);
            }
        }
    }

    public void initCallbacks() {
    }

    public void initViews() {
        Logger.info( tag, "initView()");
    }

    /**
     * Does nothing while detached, and does nothing when there is no host; otherwise the host puts
     * the given menu on its bar.
     */
    protected void setNavBar( int menuId ) {
        Logger.debug(tag, "setNavBar() menuId:" + menuId );
        if( getActivity() == null ) {
            Logger.warn( tag, "no attached Activity, abort");
            return;
        }
        if( host != null ) {

            host.setNavBar2( menuId );
        }
    }

    /** Shows or hides the host's toolbar, the bar setNavBar puts menus on. */
    protected void setNavBarVisible(boolean visible) {
        ActionBar actionBar = activity == null ? null : activity.getSupportActionBar();
        if (actionBar == null) return;
        if (visible) actionBar.show();
        else actionBar.hide();
    }

    /**
     * Requires a BaseActivity host, because activity is dereferenced without a null check.
     */
    protected String getCurrentRoute() {
        return activity.getCurrentRoute();
    }

    /**
     * Looks up progress_view on every call. It is a no-op until rootView has been set.
     */
    protected void showProgress2() {
        if( rootView != null ) {
            progressView = rootView.findViewById( R.id.progress_view );
            progressView.setVisibility( View.VISIBLE );
        }
    }

    protected void hideProgress3() {
        if( rootView != null ) {
            progressView = rootView.findViewById( R.id.progress_view );
            progressView.setVisibility( View.GONE );
        }
    }

    /**
     * Implemented by host activities. Fragments use it to navigate by fragment id, set the title,
     * set the menu and pass back a result code.
     */
    public interface HostCallback {
        void navigateTo( int fragmentId, Bundle bundle, boolean addToBackStack );
        void setTitle2( String title );
        void setNavBar2( int menuId );
        void setResult2( int resultCode, Intent result );
    }
}
