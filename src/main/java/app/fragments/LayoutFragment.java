/*
 * Shows a single layout resource chosen at creation: newInstance stores its id in the arguments,
 * and onCreateView inflates it without attaching it to the container.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LayoutFragment extends Fragment {

    public static LayoutFragment newInstance( int layoutId ) {

        LayoutFragment fragment = new LayoutFragment();
        Bundle args = new Bundle();
        args.putInt( "layoutid", layoutId );
        fragment.setArguments( args );

        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects arguments set by newInstance; if the key is missing, -1 is used as the layout
        // id.
        int layoutid = getArguments().getInt( "layoutid", -1 );
        ViewGroup viewGroup = (ViewGroup)inflater.inflate( layoutid, container, false );
        return viewGroup;

    }

}
