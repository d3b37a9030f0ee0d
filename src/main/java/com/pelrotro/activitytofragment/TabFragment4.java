/*
 * Tab that shows one button per row of tabella1 and adds rows through a spoken dialogue. LeggiDati
 * rebuilds llBottoni from the table. A button press passes its row's comando plus "da4" to
 * mainActivity.SendDataToNetwork, or deletes the row when the last recognised text contains
 * "elimina". setButton starts the dialogue, and riceviMessaggioVocale moves nome_tasto from
 * "attesa_comando" to "attesa_scritta_sul_tasto", then stores the phrase pair with Scrivirecord.
 * Each database method opens and closes its own DBLayer.
 */
package com.pelrotro.activitytofragment;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

public class TabFragment4 extends Fragment implements View.OnClickListener, Aggiornabile {

    public TabFragment4() {
        // Required empty public constructor
    }

    private IFragmentToActivity mCallback;

    /**
     * Request code that the speech button passes to startRecognitionListener; the button-creation
     * dialogue passes 4 instead.
     */
    private static final int RQS_RECOGNITION = 1;
    ImageButton startRecognizer;
    ImageButton setButton;
    public MainActivity mainActivity;
    public TextToSpeech tts;
    public View view;
    public Button btn1;
    /**
     * Next id for a generated button; LeggiDati resets it to 0, so three rows give buttons with
     * ids 0, 1 and 2 in cursor order.
     */
    public Integer numero_tasto = 0;
    public Integer n = 0;
    /**
     * Command phrase captured in the "attesa_comando" step, which Scrivirecord saves as comando in
     * the next step.
     */
    public String messaggio_da_inviare = "";
    /**
     * Dialogue state: "" when idle, "attesa_comando" while waiting for the command, and
     * "attesa_scritta_sul_tasto" while waiting for the label.
     */
    public String nome_tasto = "";
    /**
     * Last recognised phrase; button clicks read it to choose between sending and deleting.
     */
    public String testo_ritornato = "";
    public String testo = "";
    public int identificativo_pulsante = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        view = inflater.inflate(R.layout.tab_fragment_4, container, false);

        mainActivity = (MainActivity) getActivity();
        DBLayer ourDBLayer;

        // Opening once makes the helper create or upgrade tabella1 before LeggiDati queries it;
        // any exception is discarded.
        try{
            ourDBLayer = new DBLayer(getContext());
            ourDBLayer.open();

            ourDBLayer.close();
        }
        catch(Exception e){
        }

        startRecognizer = (ImageButton) view.findViewById(R.id.speeck_button);
        setButton = (ImageButton) view.findViewById(R.id.set_button);
        startRecognizer.setOnClickListener(startRecognizerOnClickListener);

        //imposto il listener del bottone per impostare i nuovi pulsanti
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            //inizio della sequenza di creazione di un nuovo tasto
            public void onClick(View v) {
                // Starts the dialogue only when idle, so taps made while a step is pending do
                // nothing here.
                if (nome_tasto.contentEquals("")){
                    nome_tasto = "attesa_comando";
                    mainActivity.speak("pronuncia il comando che vuoi assegnare a questo nuovo tasto, oppure dì elimina, se ne vuoi eliminare uno");
                    try {
                        // Pauses, then polls tts.isSpeaking until the prompt ends, so recognition
                        // does not start while the prompt is still being spoken.
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {}
                    while (mainActivity.tts.isSpeaking());
                    mainActivity.startRecognitionListener(4);
                }
                if (nome_tasto.contentEquals("1")){
                    nome_tasto = "";
                }
            }
        });


        LeggiDati();
        return view;
    }

    //scrivi un record: parametri nome: quello del pulsante, comando: quello da impartire al sistema quando si preme
    private void Scrivirecord(String nome, String comando){
        DBLayer ourDBLayer;
        try{
            ourDBLayer = new DBLayer(getContext());
            ourDBLayer.open();
            String strQuery = "INSERT INTO tabella1 (nome,comando) VALUES ";
            // Execute takes raw SQL, so both values are quoted with sqlEscapeString, which wraps
            // them in single quotes and doubles inner ones: luce d'ingresso becomes 'luce
            // d''ingresso'.
            strQuery = strQuery + "(" + DatabaseUtils.sqlEscapeString(nome) + "," + DatabaseUtils.sqlEscapeString(comando) + ");";
            ourDBLayer.Execute(strQuery, DBLayer.TipoQuery.Comando);
            ourDBLayer.close();
        }
        catch(Exception ex) {
            mainActivity.speak(ex.toString());
        }
        refrehBottoni();
    }

    //svuota li layout e ricaricali LeggiDati crea poi i layout
    private void refrehBottoni(){
        // Walks the rows with a cursor and removes the button whose id equals each row index, then
        // the id one past the last row. It then rebuilds the list with LeggiDati; an exception at
        // any step ends the method.
        try{
            int totaleTasti = 0;
            DBLayer ourDBLayer = new DBLayer(getContext());
            ourDBLayer.open();
            String strQuery = "SELECT * FROM tabella1;";

            Cursor c = ourDBLayer.Execute(strQuery, DBLayer.TipoQuery.Selezione);

            if (c != null) {
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    Button bt = (Button) view.findViewById(totaleTasti);
                    ViewManager viewManager = (ViewManager) bt.getParent();
                    viewManager.removeView(bt);
                    totaleTasti += 1;
                    c.moveToNext();
                }
                c.close();
            }

            //rimuovo anche il tasto successivo all'ultimo record
            Button bt = (Button) view.findViewById(totaleTasti);
            ViewManager viewManager = (ViewManager) bt.getParent();
            viewManager.removeView(bt);

            ourDBLayer.close();

            LeggiDati();
        }
        catch(Exception ex){}
    }

    private void CancellaBottoni(String para) {
        try {
            DBLayer ourDBLayer;
            ourDBLayer = new DBLayer(getContext());
            ourDBLayer.open();
            String deleteQueryByID = "DELETE FROM tabella1 WHERE comando = ";
            // Deletes every row whose comando matches, so two buttons with the same command are
            // removed together; the value is quoted as in Scrivirecord.
            String finalQuery = deleteQueryByID + DatabaseUtils.sqlEscapeString(para);
            ourDBLayer.Execute(finalQuery, DBLayer.TipoQuery.Comando);
            ourDBLayer.close();

        }
        catch(Exception ex) {
            mainActivity.speak(ex.toString());
        }
        refrehBottoni();
    }

    /**
     * Empties llBottoni, then adds one button per row, so no button of a deleted row stays.
     */
    private void LeggiDati(){
        DBLayer ourDBLayer = null;

        try{
            ourDBLayer = new DBLayer(getContext());
            ourDBLayer.open();
            ((LinearLayout) view.findViewById(R.id.llBottoni)).removeAllViews();
            numero_tasto = 0;
            String strQuery = "SELECT * FROM tabella1;";
            Cursor c;

            c = ourDBLayer.Execute(strQuery, DBLayer.TipoQuery.Selezione);

            if (c != null) {
                numero_tasto = 0;
                c.moveToFirst();
                while (c.isAfterLast() == false) {

                    LinearLayout linear = (LinearLayout) view.findViewById(R.id.llBottoni);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    Button btn = new Button(getContext());

                    // Ids restart at 0 on every rebuild, so they follow cursor position, not _id;
                    // refrehBottoni relies on this numbering.
                    btn.setId(numero_tasto);
                    testo = c.getString(c.getColumnIndex("nome"));
                    btn.setText(testo);
                    linear.addView(btn, params);

                    //ricavo l'id del pulsante appena creato
                    int id_ = btn.getId();
                    // Copied to a final local so each listener keeps its own row's command; the
                    // fields testo and btn1 are overwritten by the next row.
                    final String comando_da_inviare = c.getString(c.getColumnIndex("comando"));
                    btn1 = ((Button) view.findViewById(id_));

                    numero_tasto += 1;
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Delete mode is entered when the command phrase contained "elimina";
                            // the tap deletes the rows with this button's comando and returns to
                            // idle. Otherwise a row whose comando is "luce" sends "luceda4".
                            if (testo_ritornato.contains("elimina")){
                                testo_ritornato = "";
                                nome_tasto = "";
                                CancellaBottoni(comando_da_inviare);
                                mainActivity.speak("ok, tasto cancellato");
                            }
                            else{
                                mainActivity.SendDataToNetwork(comando_da_inviare + "da4");
                            }
                        }
                    });
                    c.moveToNext();
                }
                c.close();
            }
            ourDBLayer.close();
        }
        catch(Exception ex) {}
    }

    private View.OnClickListener startRecognizerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            mainActivity.startRecognitionListener(RQS_RECOGNITION);
        }
    };

    public void riceviMessaggioVocale(String ascolta){
        // The checks run in a fixed order: "annulla" resets to idle, then the label step runs,
        // then the command step. Because the label step comes first, the phrase that moves the
        // state to "attesa_scritta_sul_tasto" is not also taken as the label in the same call.
        testo_ritornato = ascolta;

        if (testo_ritornato.contains("annulla")){
            mainActivity.speak("ok, operazione annullata");
            nome_tasto = "";
        }
        //ci troviamo nella fase finale della creazione del tasto cioè sto scivendo il testo sul tasto e assegnando il comando
        //ricordo che si stabilisce l'aspetto del tasto con una sola pressione dando il comando
        if(nome_tasto.contentEquals("attesa_scritta_sul_tasto")){
            // The current phrase becomes the label stored as nome, and the phrase from the
            // previous step becomes the comando.
            Scrivirecord(testo_ritornato, messaggio_da_inviare);
            mainActivity.speak("ok, il tasto è pronto per funzionare");
            nome_tasto = "";
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {}
            LeggiDati();
        }

        if (nome_tasto.contentEquals("attesa_comando")){
            messaggio_da_inviare = testo_ritornato;
            // For a delete request nome_tasto stays "attesa_comando" and testo_ritornato keeps
            // "elimina", so the next button tap deletes instead of sending.
            if (testo_ritornato.indexOf("elimina") != -1){
                mainActivity.speak("tocca il tasto che vuoi eliminare");
            }
            else{
                mainActivity.speak("adesso pronuncia il testo che vuoi appaia sul tasto");
                nome_tasto = "attesa_scritta_sul_tasto";
                try {Thread.sleep(1500);} catch (InterruptedException e) {}
                while(mainActivity.tts.isSpeaking());
                mainActivity.startRecognitionListener(4);
            }
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {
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
        Toast.makeText(getActivity(), "Fragment 2: Refresh called.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // Only R.id.button is handled, through mCallback; other ids do nothing.
        switch (v.getId()) {
            case R.id.button:
                mCallback.showToast("Hello from Fragment 2");
                break;
            default:
                break;
        }
    }
}
