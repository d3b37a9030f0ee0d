/*
 * Builds the first tab's view and gives MainActivity three ways to reach it. A microphone tap
 * calls back into the activity with request code 1. The activity appends text to the message area
 * and sets the status label's text and colour. The view fields are assigned in onCreateView, so
 * the activity's calls work only after the view has been created.
 */
package com.pelrotro.activitytofragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Vocal tab: the microphone for voice commands, the connection state and the messages that
 * MainActivity sends here.
 */
public class TabFragment1 extends Fragment implements Aggiornabile {

    public MainActivity mainActivity;
    ImageButton startRecognizer;
    TextView testo_messaggi;
    TextView stato_connessione;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_fragment_1, container, false);

        // The cast requires a MainActivity host; any other activity throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();
        testo_messaggi = (TextView) view.findViewById(R.id.testo_messaggi);
        stato_connessione = (TextView) view.findViewById(R.id.stato_connessione);
        startRecognizer = (ImageButton) view.findViewById(R.id.microfono);
        startRecognizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.startRecognitionListener(1);
            }
        });
        return view;
    }

    public void fragmentCommunication(String messaggio) {
        // Appends with no separator, so callers add any spacing or newline themselves.
        testo_messaggi.append(messaggio);
    }

    public void comunicateStatoConnessione(String stato, String colore) {
        stato_connessione.setText(stato);
        // colore must be a string Color.parseColor accepts, such as "#18B200"; anything else
        // throws IllegalArgumentException.
        stato_connessione.setTextColor(Color.parseColor(colore));
    }

    public void onRefresh() {
        Toast.makeText(getActivity(), "Fragment 1: Refresh called.", Toast.LENGTH_SHORT).show();
    }
}
