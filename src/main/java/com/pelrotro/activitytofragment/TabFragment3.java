/*
 * Settings tab that mirrors four text fields and seven checkboxes in the SharedPreferences file
 * PREFS_NAME. onCreateView binds the views and the MainActivity. onActivityCreated loads the
 * stored values and only then attaches listeners. Every checkbox click or text change writes all
 * eleven values back through salvaSettaggi, then calls mainActivity.CaricaSettaggi.
 * onHiddenChanged reloads the fields each time the tab is hidden or shown, and the host must
 * implement IFragmentToActivity and be a MainActivity, or a ClassCastException is thrown.
 */
package com.pelrotro.activitytofragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class TabFragment3 extends Fragment implements View.OnClickListener, Aggiornabile {

    /**
     * Assigned in onAttach and cleared in onDetach; onClick is its only reader, so it is valid
     * only between those two calls.
     */
    private IFragmentToActivity mCallback;

    public SharedPreferences settings;
    /**
     * ripristinaSettaggi and salvaSettaggi share this file name and must also share each key
     * string, e.g. "risposta" for Check_nessuna_risposta.
     */
    public static final String PREFS_NAME = "Evolus_settings";
    public MainActivity mainActivity;

    TextView text_assistente;
    TextView textNome;
    TextView textIpEsterno;
    TextView textIpInterno;
    CheckBox CheckHumanMode;
    CheckBox CheckNotificheAbilitate;
    CheckBox CheckRispostaEstesa;
    CheckBox check_rispostaVisibile;
    CheckBox Check_richieste;
    CheckBox Check_riserva;
    CheckBox Check_nessuna_risposta;

    private TextView mTextView1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.tab_fragment_3, container, false);

        // Every id must exist in tab_fragment_3. Otherwise findViewById returns null, and the
        // first setText or setOnClickListener on that field throws.
        textNome = (TextView) view.findViewById(R.id.nome_utente);
        textIpEsterno = (TextView) view.findViewById(R.id.ip_esterno_ewb);
        textIpInterno = (TextView) view.findViewById(R.id.ip_interno_ewb);
        text_assistente = (TextView) view.findViewById(R.id.text_assistente);

        check_rispostaVisibile = (CheckBox) view.findViewById(R.id.check_rispostaVisibile);
        CheckRispostaEstesa = (CheckBox) view.findViewById(R.id.CheckRispostaEstesa);
        CheckHumanMode = (CheckBox) view.findViewById(R.id.CheckHumanMode);
        CheckNotificheAbilitate = (CheckBox) view.findViewById(R.id.CheckNotificheAbilitate);
        Check_richieste = (CheckBox) view.findViewById(R.id.Check_richieste);
        Check_riserva = (CheckBox) view.findViewById(R.id.Check_riserva);
        Check_nessuna_risposta = (CheckBox) view.findViewById(R.id.Check_nessuna_risposta);

        // Cached for the listeners below, which call CaricaSettaggi and speak on it.
        mainActivity = (MainActivity) getActivity();
        return view;

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs on both hide and show. Each time the fields are reloaded from storage; "tab 3" is
        // spoken only when the tab is shown.
        ripristinaSettaggi();
        if (!hidden) mainActivity.speak("tab 3");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading before the listeners are attached keeps these initial setText calls from
        // triggering salvaSettaggi and CaricaSettaggi.
        ripristinaSettaggi();

        // Click listeners fire only on a user tap, not on setChecked, so reloading from storage
        // never runs them. All seven do the same two steps in order: commit all values, then call
        // CaricaSettaggi, so the file already holds the new state when that call runs.
        CheckRispostaEstesa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvaSettaggi();
                mainActivity.CaricaSettaggi();
            }
        });
        check_rispostaVisibile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvaSettaggi();
                mainActivity.CaricaSettaggi();
            }
        });

        CheckHumanMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvaSettaggi();
                mainActivity.CaricaSettaggi();
            }
        });
        CheckNotificheAbilitate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvaSettaggi();
                mainActivity.CaricaSettaggi();
            }
        });
        Check_riserva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvaSettaggi();
                mainActivity.CaricaSettaggi();
            }
        });
        Check_richieste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvaSettaggi();
                mainActivity.CaricaSettaggi();
            }
        });
        Check_nessuna_risposta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvaSettaggi();
                mainActivity.CaricaSettaggi();
            }
        });

        // afterTextChanged fires once per edit, so typing "abc" commits all eleven values and
        // calls CaricaSettaggi three times. It also fires on setText, including reloads done by
        // ripristinaSettaggi.
        textNome.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                salvaSettaggi();
                mainActivity.CaricaSettaggi();
            }
        });

        textIpEsterno.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                salvaSettaggi();
                mainActivity.CaricaSettaggi();
            }
        });

        textIpInterno.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                salvaSettaggi();
                mainActivity.CaricaSettaggi();
            }
        });

        text_assistente.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                salvaSettaggi();
                mainActivity.CaricaSettaggi();
            }
        });

    }

    /**
     * Needs the fragment attached, since it calls getActivity, and needs the views that
     * onCreateView binds.
     */
    public void ripristinaSettaggi(){
        // Also sets the settings field that salvaSettaggi writes through, so salvaSettaggi needs
        // this to have run first. Missing keys read as "" or false.
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // When this is called from onHiddenChanged, the text watchers are already attached. Each
        // of these four setText calls then runs salvaSettaggi and CaricaSettaggi once, writing
        // fields not yet reloaded with their current screen values.
        textIpEsterno.setText(settings.getString("ip_esterno_ewb", ""));
        textIpInterno.setText(settings.getString("ip_interno_ewb", ""));

        textNome.setText(settings.getString("nome_utente", ""));
        text_assistente.setText(settings.getString("assistente", ""));
        CheckRispostaEstesa.setChecked(settings.getBoolean("risposta_estesa", false));
        check_rispostaVisibile.setChecked(settings.getBoolean("risposta_visibile", false));
        CheckHumanMode.setChecked(settings.getBoolean("human_mode", false));
        CheckNotificheAbilitate.setChecked(settings.getBoolean("notifiche_abilitate", false));
        Check_richieste.setChecked(settings.getBoolean("richieste", false));
        Check_riserva.setChecked(settings.getBoolean("riserva", false));
        Check_nessuna_risposta.setChecked(settings.getBoolean("risposta", false));

    }

    public void salvaSettaggi(){

        // All eleven values go through one editor and one commit, so changing any single field
        // rewrites every key.
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("nome_utente", textNome.getText().toString() );
        editor.putString("ip_esterno_ewb", textIpEsterno.getText().toString() );
        editor.putString("ip_interno_ewb", textIpInterno.getText().toString() );
        editor.putString("assistente", text_assistente.getText().toString() );
        editor.putBoolean("risposta_estesa", CheckRispostaEstesa.isChecked() );
        editor.putBoolean("risposta_visibile",check_rispostaVisibile.isChecked() );
        editor.putBoolean("human_mode", CheckHumanMode.isChecked() );
        editor.putBoolean("notifiche_abilitate", CheckNotificheAbilitate.isChecked() );
        editor.putBoolean("richieste", Check_richieste.isChecked() );
        editor.putBoolean("riserva", Check_riserva.isChecked() );
        editor.putBoolean("risposta", Check_nessuna_risposta.isChecked() );

        // commit writes synchronously before returning, unlike apply, so the CaricaSettaggi call
        // that follows in each listener runs after the values are stored.
        editor.commit();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {
            // Rethrowing with a message names the host that lacks the interface; the fragment
            // cannot attach without it.
            mCallback = (IFragmentToActivity) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IFragmentToActivity");
        }
    }

    @Override
    public void onDetach() {
        mCallback = null; // => avoid leaking
        super.onDetach();
    }


    public void onRefresh() {
        // Shows a short Toast; nothing else is refreshed.
        Toast.makeText(getActivity(), "Fragment 3: Refresh called.", Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onClick(View v) {
        // Only R.id.button is handled, by forwarding a Toast request through mCallback; every
        // other id is ignored.
        switch (v.getId()) {
            case R.id.button:
                mCallback.showToast("Hello from Fragment 3");
                break;
            default:
                break;
        }
    }
}
