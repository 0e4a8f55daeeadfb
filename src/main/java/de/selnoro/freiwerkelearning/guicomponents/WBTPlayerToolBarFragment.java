/*
 * Inflates the player's bottom toolbar layout and returns it unattached, because the fragment
 * manager adds the view to the container itself. The nested interface declares a Uri callback for
 * a host activity.
 */
package de.selnoro.freiwerkelearning.guicomponents;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.selnoro.freiwerkelearning.R;

/**
 * Die Steuerleiste (Bottomleiste) des Players.
 */
public class WBTPlayerToolBarFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wbtplayer_toolbar, container, false);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
