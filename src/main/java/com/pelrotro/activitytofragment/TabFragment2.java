/*
 * Inflates a layout whose root is itself a TextView. Each message from the activity replaces its
 * text rather than adding to it.
 */
package com.pelrotro.activitytofragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Mappa tab: shows the text that MainActivity sends here.
 */
public class TabFragment2 extends Fragment implements Aggiornabile {

    TextView testo_mappa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast works while tab_fragment_2's root is a TextView; fragmentCommunication needs
        // this to have run first.
        testo_mappa = (TextView) inflater.inflate(R.layout.tab_fragment_2, container, false);
        return testo_mappa;
    }

    public void fragmentCommunication(String messaggio) {
        testo_mappa.setText(messaggio);
    }

    public void onRefresh() {
        Toast.makeText(getActivity(), "Fragment 2: Refresh called.", Toast.LENGTH_SHORT).show();
    }
}
