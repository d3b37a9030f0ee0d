/*
 * Voice front end for a home automation bridge called EWB. It hosts four tab fragments, loads
 * stored settings and starts text to speech. Once speech is ready, it either scans the local
 * subnet over HTTP for the bridge or opens a TCP socket to port 8888. Recognised speech is either
 * handled locally (setting toggles, closing phrases) or wrapped as "*text]" and written to the
 * socket. Each chunk read back is passed to analizza_risposta, which speaks replies and raises
 * notifications. When a socket read loop ends, socketDisconnesso opens a new connection. The
 * public fields gia_fatto, mittente and disconnect_count tie these paths together.
 */
package com.pelrotro.activitytofragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the fragments' callback target through IFragmentToActivity and as the text to speech
 * init listener, so it receives onInit once the engine is ready.
 */
public class MainActivity extends AppCompatActivity implements IFragmentToActivity,TextToSpeech.OnInitListener {
    private PagerAdapter adapter;
    private TabLayout tabLayout;
    /**
     * An alias of the activity, used wherever a Context is needed: getIP, the notification builder
     * and the finder dialog.
     */
    final Context context = this;
    public TextToSpeech tts;
    private final String LOG_TAG="MainActivity";
    public String[] frasi_volgari;
    public String[] frasi_chiusura;
    /**
     * The bridge address used for the main connection. getIpEwb fills it from preferences for the
     * current network, and RequestTask overwrites it when a scan finds the bridge.
     */
    public String ip_ewb="";
    /**
     * The stored external address. socketDisconnesso uses it on every even-numbered reconnection
     * attempt.
     */
    public String ip_ewb_ext="";
    public String myip="";
    /**
     * The local address cut just after its last dot, for example "192.168.1.", which RequestTask
     * extends with host numbers.
     */
    public String pool_ip="";
    /**
     * Holds "interno" when wifi or ethernet is up and "esterno" when only mobile data is. It stays
     * "" if getIpEwb saw no network.
     */
    public String tipo_connessione="";
    RequestTask requestTask;
    /**
     * Holds "8080" for mobile and "80" for local networks. It only appears in the string getIpEwb
     * returns.
     */
    public String porta;
    MyTimerTask myTimerTask;
    public String tempo="";
    public boolean thread_run=true;
    public boolean comandi_visibili=false;
    public boolean riserva=false;
    public boolean richiesta_nuovo_comando=false;
    /**
     * Acts as a reply gate. "" means a command or greeting has just gone out and the next "non
     * trovato" or "inviato" reply should be spoken. "si" means that reply has been handled, so
     * later ones stay silent.
     */
    public String gia_fatto = "si";
    public Boolean risposta_estesa=false;
    public Boolean risposta_visibile=false;
    public Boolean human_mode=false;
    public Boolean nessuna_risposta=false;
    public Boolean notifiche_abilitate=false;
    public String nome="";
    public String messaggio_tts="";
    public String messaggi_detto;
    public String posto="";
    public String proprietario;
    /**
     * Records who sent the command: "0" for the main voice button and "4" for text tagged "da4".
     * SendDataToNetwork resets it to "" for every send. analizza_risposta speaks an "inviato"
     * confirmation only while it is "".
     */
    public String mittente="";
    public String assistente;
    public String messaggio_successivo="";
    /**
     * Counts extended "non trovato" replies. After a third one it is reset to 0 and a different
     * phrase set is used.
     */
    public Integer conta_errori=0;
    /**
     * The spoken delay converted to seconds by the "dopo" parsing in onActivityResult.
     */
    public Integer attesa=0;
    /**
     * Request code of the main voice button. onActivityResult also handles code 4, which feeds tab
     * 4.
     */
    private static final int RQS_RECOGNITION = 1;
    private final int connectionRetryAfter=10000;
    public static final String PREFS_NAME="Evolus_settings";
    public SharedPreferences settings;
    public String messaggio_notifica;
    /**
     * Supplies the random phrase indexes. Every nextInt(10) + 1 call in this class gives 1 to 10,
     * so each phrase array indexed this way needs at least eleven entries.
     */
    Random randomGenerator = new Random();
    Timer timer;
    /**
     * Counts reconnection attempts since the last "Connesso" reply or the last answer to the
     * finder dialog.
     */
    public Integer disconnect_count= 0;

    /**
     * The current socket task. It is replaced by a new instance on every reconnection, because an
     * AsyncTask can run only once.
     */
    public Client myClient;
    OutputStream oos=null;
    //-------------------------------------------



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings must be loaded before getIpEwb at the end of onCreate reads the stored
        // addresses.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        frasi_volgari=getResources().getStringArray(R.array.frasi_volgari);
        frasi_chiusura=getResources().getStringArray(R.array.frasi_chiusura_temporanea);
        setContentView(R.layout.activity_main);
        // The order of these titles fixes the pager positions 0 to 3 that the communicateTo
        // methods pass to adapter.getFragment.
        ArrayList<String> tabs =  new ArrayList<String>();
        tabs.add("Vocal");
        tabs.add("Mappa");
        tabs.add("Set");
        tabs.add("Tele comando");
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new PagerAdapter
                (getSupportFragmentManager(), tabs);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Initialises asynchronously and later calls onInit, which is where the connection to the
        // bridge begins.
        tts=new TextToSpeech(this, this);


        // Fills ip_ewb, ip_ewb_ext and tipo_connessione from the current network. onInit relies on
        // these values to choose between scanning and connecting.
        getIpEwb();
        //--------------------------------------------------------



    }

    /**
     * Copies the stored preferences into the fields, with false or "" when a key is missing. Some
     * keys differ from the field names: "richieste" feeds richiesta_nuovo_comando and "risposta"
     * feeds nessuna_risposta.
     */
    public void CaricaSettaggi(){
        risposta_estesa=settings.getBoolean("risposta_estesa",false);
        risposta_visibile=settings.getBoolean("risposta_visibile",false);
        human_mode=settings.getBoolean("human_mode",false);
        notifiche_abilitate=settings.getBoolean("notifiche_abilitate",false);
        richiesta_nuovo_comando=settings.getBoolean("richieste",false);
        riserva=settings.getBoolean("riserva",false);
        nome=settings.getString("nome_utente", "");
        assistente=settings.getString("assistente", "");
        nessuna_risposta=settings.getBoolean("risposta", false);
    }


    public void onResume() {  // After a pause OR at startup
        super.onResume();
        // Reloading here means changes saved while the activity was paused, for example from the
        // settings tab, take effect on return.
        CaricaSettaggi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the TTS engine and ends the connection to the EWB, with no further attempt.
        tts.shutdown();
        if (myClient != null) {
            // Cancelling with interruption means onPostExecute will not run for this task, so
            // socketDisconnesso does not start a new connection. Closing the socket unblocks the
            // pending read.
            myClient.cancel(true);
            try {
                myClient.socket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes only these four flags and uses commit, so the write finishes before the method
     * returns.
     */
    public void salva_modifiche(){
        SharedPreferences.Editor editor =settings.edit();
        editor.putBoolean("risposta_estesa", risposta_estesa);
        editor.putBoolean("risposta_visibile", risposta_visibile);
        editor.putBoolean("human_mode", human_mode);
        editor.putBoolean("notifiche_abilitate", notifiche_abilitate);
        editor.commit();
    }

    @Override
    public void onInit(int status) {
        // Nothing is connected or spoken unless the speech engine started successfully.
        if (status == TextToSpeech.SUCCESS) {
            myip=getIP();
            try {
                pool_ip= myip.substring(0, myip.lastIndexOf(".") + 1);
            } catch (Exception e) {
            }

          // With no stored address, only a local network allows a subnet scan. Otherwise the user
          // is told to use wifi or enter the external address.
          if(ip_ewb.isEmpty()){
              if (tipo_connessione == "interno") {
                  requestTask = new RequestTask(pool_ip);
                  requestTask.execute();
              } else {
                  speak("impossibile collegarsi all' ewb, collegarsi in wifi o inserire l'indirizzo ip esterno nei settaggi");
              }
          }else {
              // A stored address is connected to directly on port 8888, skipping the scan.
              myClient = new Client(ip_ewb, 8888);
              myClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }
            int result = tts.setLanguage(Locale.ITALIAN);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            } else {
                // With an assistant name set, the greeting is spoken, then the thread sleeps 2.5 s
                // and loops until speech ends before clearing gia_fatto. That makes the next "non
                // trovato" or "inviato" reply speakable.
                if (!assistente.isEmpty()) {
                    speak("ciao, sono " + assistente + ", cosa posso fare per te?");
                    try {
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {

                    }
                    while (tts.isSpeaking()) {
                    }   //attende fino al termine del messaggio vocale in corso
                    gia_fatto="";
                } else {
                    speak("evolus vocale pronto");
                }

            }
        }

    }
    public String getIpEwb(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        boolean is3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
        boolean isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        boolean isEth;
        // Lookup failures for ethernet are treated as not connected, so the method still decides
        // between wifi and mobile.
        try {
             isEth = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnectedOrConnecting();
        } catch (Exception ex) {
            isEth=false;
        }


        if(is3g == true){
            ip_ewb=settings.getString("ip_esterno_ewb", "");
            ip_ewb_ext=settings.getString("ip_esterno_ewb", "");
            tipo_connessione="esterno";
            porta="8080";
        }

        if(isWifi == true) {
            ip_ewb = settings.getString("ip_interno_ewb", "");
            ip_ewb_ext=settings.getString("ip_esterno_ewb", "");
            tipo_connessione="interno";
            porta= "80";

        }
        if(isEth == true) {
            ip_ewb = settings.getString("ip_interno_ewb", "");
            ip_ewb_ext=settings.getString("ip_esterno_ewb", "");
            tipo_connessione="interno";
            porta= "80";

        }

        return ip_ewb+":"+porta;
    }


    private String getIP() {
        String ip_locale = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            ip_locale = String.format("%d.%d.%d.%d",
                    (ip & 0xff),(ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));

            return ip_locale;
        } catch (Exception e) {
            return ip_locale;
        }


    }

    public void speak(String messaggio) {
        // QUEUE_ADD places each message behind whatever is already being spoken instead of cutting
        // it off.
        tts.speak(messaggio,TextToSpeech.QUEUE_ADD, null);
    }
    /**
     * rqs comes back as requestCode in onActivityResult: 1 for the main button, 4 for tab 4.
     * Speech is stopped first so the recognizer does not capture it. The extras ask for 3.5 s of
     * silence to end input and at least 15 s of listening.
     */
    public void startRecognitionListener(Integer rqs) {
        tts.stop();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "ordina pure");
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 3500);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3500);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 15000);
        startActivityForResult(intent, rqs);
        // Clearing gia_fatto here lets the reply to whatever is dictated be spoken.
        gia_fatto = "";
    }

    /**
     * The two branches below are independent checks on requestCode, so a result is handled by at
     * most one of them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isResultOk = resultCode == RESULT_OK;
        boolean isFromActivityFour = requestCode == 4;


        // Both operands are plain booleans, so the non-short-circuit & gives the same result as
        // &&.
        if (isResultOk & isFromActivityFour) {

            // Only the first, most confident transcript is used, lower-cased, and forwarded to tab
            // 4.
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            messaggi_detto=(thingsYouSaid.get(0)).toLowerCase();
            communicateToFragment4(messaggi_detto);
            gia_fatto="si";
            }

        //------------------------------------------------------------

        //-----------------------------------------------------------------------------

        boolean isFromBtnClicked = requestCode == RQS_RECOGNITION;

        if (isResultOk & isFromBtnClicked) {
            mittente="0";
                ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                messaggi_detto=(thingsYouSaid.get(0)).toLowerCase();

            // pos + 5 skips "dopo" and the following space. For "accendi la luce dopo 10 minuti",
            // messaggio_successivo is "10 minuti", t is 10 and attesa becomes 600. For "dopo 5
            // ore", the first two characters "5 " trim to "5", giving 18000. The hours check runs
            // last, so it wins if both words appear.
            if(messaggi_detto.contains("dopo")==true) { //messaggio da posticipare
                int pos = messaggi_detto.indexOf("dopo");
                pos=pos+5;
                try {
                    messaggio_successivo = messaggi_detto.substring(pos);
                    // Only the first two characters are read as the number, so "100" becomes 10.
                    // Fewer than two characters, or text that is not a number, throws; the wait is
                    // then skipped and the command goes on as spoken.
                    tempo = messaggio_successivo.substring(0, 2);
                    tempo=tempo.trim();
                    Integer t = Integer.parseInt(tempo);
                    attesa=t;
                    // Speaks the parsed number before the computed wait in seconds is announced.
                    speak(tempo);
                    if (messaggio_successivo.contains("minuti") == true) {
                        attesa = t*60;
                    }
                    if (messaggio_successivo.contains("ore") == true) {
                        attesa = t * 3600;
                    }
                    speak("attesa di " + attesa.toString());
                } catch (Exception e) {
                }

            }

                if (messaggi_detto.contains("4")){//messaggio proveniente da smartphone
                }

                // A transcript without '*' goes through the command checks, and one containing '*'
                // gets only the language reply in the else branch.
                if(messaggi_detto.indexOf('*')<0) { //messaggi domotici sono sempre contenuti tra asterisco e parentesi quadra chiusa
                    //antitel-------------------------------------------------------------------------------------------------
                    if((messaggi_detto.contains("applicazione")==true)||(messaggi_detto.contains("finito")==true)||(messaggi_detto.contains("terminato")==true)){
                        Integer randomInt8 = randomGenerator.nextInt(10) + 1;
                        messaggio_tts=getResources().getStringArray(R.array.frasi_chiusura_definitiva)[randomInt8];
                        messaggio_tts=String.format(messaggio_tts,nome);
                        tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                        gia_fatto="si";
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        while (tts.isSpeaking()) {} //attende fino al termine del messaggio vocale in corso
                        finish();
                        long milliseconds = System.currentTimeMillis();
                        while (true){            //attende un po di tempo prima di chiudere l'applicazione
                            if(System.currentTimeMillis()- milliseconds >3300){
                                break;
                            }
                        }
                        finish();
                    }
                    // These are matched as substrings, so for example "sospen" covers "sospendi"
                    // and "sospensione". A matching transcript gets a temporary closing phrase and
                    // skips every command below, including the send to the server.
                    if((messaggi_detto.contains("grazie")==true)||(messaggi_detto.contains("basta")==true)||(messaggi_detto.contains("sospen")==true)||(messaggi_detto.contains("riposat")==true)){
                        Integer randomInt = randomGenerator.nextInt(10) + 1;
                        messaggio_tts=getResources().getStringArray(R.array.frasi_chiusura_temporanea)[randomInt];
                        messaggio_tts=String.format(messaggio_tts,nome);
                        tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                        gia_fatto="si";
                    }else {
                        //-- fine antitel------------------------------------------------------------------
                        //-----------------------------------------------------------------------------------------
                        //comandi interni accessibili solo da voce----------------------------------------
                        //attiva o disattiva il telecomando ------------------------
                        if (messaggi_detto.contains("visualizza il telecomando") || messaggi_detto.contains("attiva il telecomando")|| messaggi_detto.contains("vedere il telecomando")) {
                            messaggio_tts = " Ok, " + nome + ", telecomando visibile";
                            tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                            gia_fatto = "si";
                        } else {
                            if (messaggi_detto.contains("nascondi il telecomando") || messaggi_detto.contains("spegni il telecomando") || messaggi_detto.contains("disabilita il telecomando") ) {
                                messaggio_tts = " Va bene, " + nome + ", telecomando disabilitato ";
                                tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                gia_fatto = "si";
                            } else {
                                // - attiva o disattiva la mappa------------------------
                                if (messaggi_detto.contains("togli la mappa") || messaggi_detto.contains("leva la mappa") || messaggi_detto.contains("nascondi la mappa") || messaggi_detto.contains("disabilita la mappa") ) {
                                    messaggio_tts = " ok, " + nome + ", ho tolto la mappa ";
                                    tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                    gia_fatto = "si";
                                } else {
                                    if (messaggi_detto.contains("visualizza la mappa") || messaggi_detto.contains("fammi vedere la mappa") || messaggi_detto.contains("metti la mappa") || messaggi_detto.contains("abilita la mappa")) {
                                        messaggio_tts = " Va bene, " + nome + ", la mappa di casa tua, adesso è visibile ";
                                        tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                        gia_fatto = "si";
                                    } else {
                                        // abilita o disabilita la risposta estesa--------------------------------------------------
                                        if (messaggi_detto.contentEquals("abilita la risposta estesa") || messaggi_detto.contentEquals("attiva la risposta estesa")) {
                                            messaggio_tts = " Ok, " + nome + ", la risposta estesa è ora attiva";
                                            tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                            gia_fatto = "si";
                                            risposta_estesa = true;
                                            // Each toggle is saved at once, so it survives
                                            // CaricaSettaggi reloading the preferences on the next
                                            // onResume.
                                            salva_modifiche();
                                        } else {
                                            if (messaggi_detto.contentEquals("disabilita la risposta estesa") || messaggi_detto.contentEquals("disattiva la risposta estesa") || messaggi_detto.contentEquals("spegni la risposta estesa")) {
                                                messaggio_tts = " Ok, " + nome + ", la risposta estesa è disattivata";
                                                tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                                risposta_estesa = false;
                                                salva_modifiche();
                                                gia_fatto = "si";
                                            }  else {
                                                // abilita o disabilita human mode--------------------------------------------------
                                                if (messaggi_detto.contentEquals("abilita il fattore umano") || messaggi_detto.contentEquals("attiva il fattore umano")) {
                                                    messaggio_tts = " Ok, " + nome + ", la funzione iuman mod è attivata";
                                                    tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                                    human_mode = true;
                                                    salva_modifiche();
                                                    gia_fatto = "si";
                                                } else {
                                                    // Disabling uses contains, unlike enabling, so extra
                                                    // words around these phrases still switch human mode
                                                    // off.
                                                    if (messaggi_detto.contains("disabilita il fattore umano") || messaggi_detto.contains("disattiva il fattore umano") || messaggi_detto.contains("spegni il fattore umano")) {
                                                        messaggio_tts = " Ok, " + nome + ",  fattore iuman mod disattivato";
                                                        tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                                        human_mode = false;
                                                        salva_modifiche();
                                                        gia_fatto = "si";
                                                    } else {
                                                        if (messaggi_detto.contentEquals("abilita le notifiche") || messaggi_detto.contentEquals("attiva le notifiche")) {
                                                            messaggio_tts = " Ok, " + nome + ", le notifiche sono attivate";
                                                            tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                                            notifiche_abilitate = true;
                                                            salva_modifiche();
                                                            gia_fatto = "si";
                                                        } else {
                                                            if (messaggi_detto.contentEquals("disabilita le notifiche") || messaggi_detto.contentEquals("disattiva le notifiche") || messaggi_detto.contentEquals("spegni le notifiche")) {
                                                                messaggio_tts = " Ok, " + nome + ",  notifiche disattivate";
                                                                tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                                                notifiche_abilitate = false;
                                                                salva_modifiche();
                                                                gia_fatto = "si";
                                                            } else {
                                                                // mostra o nascondi comandi----------------------------------------------
                                                                if (messaggi_detto.contentEquals("mostrami i comandi") || messaggi_detto.contentEquals("fammi vedere i comandi") || messaggi_detto.contentEquals("visualizza i comandi")) {
                                                                    messaggio_tts = " Ok, " + nome + ", i comandi che detti sono visibili";
                                                                    tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                                                    comandi_visibili = true;
                                                                    salva_modifiche();
                                                                    gia_fatto = "si";
                                                                } else {
                                                                    if (messaggi_detto.contains("nascondi i comandi")) {
                                                                        messaggio_tts = " Ok, " + nome + ",   la stringa dei comandi non è più visibile ";
                                                                        tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                                                        comandi_visibili = false;
                                                                        salva_modifiche();
                                                                        gia_fatto = "si";
                                                                    } else {
                                                                        // The arrival and departure phrases are both
                                                                        // confirmed aloud and sent to the server in lower
                                                                        // case. gia_fatto is then set to "si", so a "non
                                                                        // trovato" or "inviato" reply to them stays silent.
                                                                        if (messaggi_detto.contentEquals("sono arrivato") || messaggi_detto.contentEquals("siamo qui") || messaggi_detto.contentEquals("siamo arrivati")) {
                                                                            messaggio_tts = " Ok, " + nome + ",   sto preparando la casa come da tue disposizioni ";
                                                                            tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                                                            SendDataToNetwork(messaggi_detto);
                                                                            gia_fatto = "si";
                                                                        } else {
                                                                            if (messaggi_detto.contentEquals("vado via") || messaggi_detto.contentEquals("andiamo via") || messaggi_detto.contentEquals("lascio la casa")) {
                                                                                messaggio_tts = " Ok, " + nome + ",   vai tranquillo, sistemo tutto èco come daccordo ";
                                                                                tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                                                                                SendDataToNetwork(messaggi_detto);
                                                                                gia_fatto = "si";
                                                                            } else {
                                                                                //--------- fine comandi in voce--------------------------------------------------------------------
                                                                                // Anything not recognised locally goes to the server
                                                                                // as originally spoken, not lower-cased.
                                                                                SendDataToNetwork(thingsYouSaid.get(0));//se poi i comandi sono giusti mi arriva risposta, altrimenti invia "non trovato"
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }//fine comandi web
                    }//fine comandi locali
                } else {
                    // linguaggio volgare
                    if (human_mode) {
                        // Human mode answers with a phrase from index 1 to 10 of frasi_volgari.
                        // Otherwise it gives a fixed request to use proper language.
                        Integer randomInt = randomGenerator.nextInt(10) + 1;
                        messaggio_tts = frasi_volgari[randomInt];
                    } else {
                        messaggio_tts = "Per favore usa un linguaggio adeguato";
                    }
                    speak(messaggio_tts);
                }
            }
        }
//------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Assumes the fragment at the selected tab exists and implements Aggiornabile. A null or
        // non-matching fragment would throw here.
        if (item.getItemId() == R.id.action_refresh)
        {
            ((Aggiornabile) adapter.getFragment(tabLayout.getSelectedTabPosition())).onRefresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void showToast(String str) {
        // Available to the fragments through IFragmentToActivity.
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    @Override
    public void communicateToFragment2() {
        // adapter.getFragment returns null for a tab not yet created, so each of these relays logs
        // instead of calling it.
        TabFragment2 tabFragment2 = (TabFragment2) adapter.getFragment(1);
        // Tab 2 always receives the fixed text "ciao".
        if(tabFragment2 != null)
            tabFragment2.fragmentCommunication("ciao");
        else
            Log.i(LOG_TAG, "Fragment 2 is not initialized");
    }

    @Override
    public void communicateToFragment1(String str) {
        TabFragment1 tabFragment1 = (TabFragment1) adapter.getFragment(0);
        if(tabFragment1 != null)
            tabFragment1.fragmentCommunication(str);
        else
            Log.i(LOG_TAG, "Fragment 1 is not initialized");
    }

    /**
     * Passes a status label and a hex colour to tab 1, for example "Connesso" with "#18B200" or
     * "Disconnesso 3" with "#FF0000".
     */
    @Override
    public void communicateConnessione(String stato, String colore) {
        TabFragment1 tabFragment1 = (TabFragment1) adapter.getFragment(0);
        if(tabFragment1 != null)
            tabFragment1.comunicateStatoConnessione(stato,colore);
        else
            Log.i(LOG_TAG, "Fragment 1 is not initialized");
    }

    @Override
    public void communicateToFragment4(String str) {
        // Hands the lower-cased transcript from request code 4 back to tab 4.
        TabFragment4 tabFragment4= (TabFragment4) adapter.getFragment(3);
        if(tabFragment4 != null)
            tabFragment4.riceviMessaggioVocale(str);
        else
            Log.i(LOG_TAG, "Fragment 4 is not initialized");
    }

    @Override
    public void RestoreSettingsFragment3() {
        // Used after a scan has stored a new address, so the settings tab shows the saved value.
        TabFragment3 tabFragment3 = (TabFragment3) adapter.getFragment(2);
        if(tabFragment3 != null)
            tabFragment3.ripristinaSettaggi();
        else
            Log.i(LOG_TAG, "Fragment 3 is not initialized");
    }

    /**
     * Frames the text between '*' and ']', so "accendi luce" is sent as "*accendi luce]". A text
     * containing "da4" has that tag removed, giving "da4spegni" → "*spegni]", and sets mittente to
     * "4" so its confirmation stays silent. A missing client or socket throws, and the error is
     * spoken instead.
     */
    public void SendDataToNetwork(final String message){
        try {
            if (myClient.socket.isConnected() == true) {
                // Clearing gia_fatto and mittente lets analizza_risposta speak the reply to this
                // command.
                gia_fatto = "";
                mittente = "";
                if (message.contains("da4") == true) {
                    final String st = message.replace("da4", "");
                    mittente = "4";
                    final String msg = "*" + st+"]";
                    new SendCommandTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
                } else {
                    final String msg = "*" + message+"]";
                    new SendCommandTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,msg );
                }
            } else {
                speak("socket chiuso, riapro");
            }
        } catch (Exception ex){
            speak("errore socket, " + ex.toString());
        }

    }

    /**
     * Writes on a pool thread because socket output cannot run on the main thread. Each string is
     * encoded as ASCII, so a character such as "è" is sent as '?'. It writes to the current
     * client's socket, so commands sent during a reconnection go to the new socket or fail.
     */
    private class SendCommandTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... msg) {

            try {
                //send the message to the server
                OutputStream oos = myClient.socket.getOutputStream();
                for(String cmd:msg) {
                    byte[] arrayOutput = cmd.getBytes("ASCII");
                    int nLen = arrayOutput.length;
                    oos.write(arrayOutput, 0, nLen);
                }

            } catch (Exception ex) {
                speak("errore socket, " + ex.toString());
            }
            return null;
        }
    }//fine script invio comandi da voce

    /**
     * Runs on the main thread once per chunk read by Client. A chunk can trigger both the
     * reply-speaking block and the notification block, as the two are checked independently. The
     * seven random values each range from 1 to 10 and index the phrase arrays.
     */
    public void analizza_risposta(String messaggio){
        messaggio_tts="";
        Integer randomInt1 = randomGenerator.nextInt(10) + 1;
        Integer randomInt2 = randomGenerator.nextInt(10) + 1;
        Integer randomInt3 = randomGenerator.nextInt(10) + 1;
        Integer randomInt4 = randomGenerator.nextInt(10) + 1;
        Integer randomInt5 = randomGenerator.nextInt(10) + 1;
        Integer randomInt6 = randomGenerator.nextInt(10) + 1;
        Integer randomInt7 = randomGenerator.nextInt(10) + 1;

//aggiunge una frase per distinguere il protagonismo della risposta tra smartphone e computer remoto
        if(randomInt6>6){
            proprietario=nome;
        }else{
            proprietario="";
        }
        // Shows the last transcript next to the server text in tab 1 when replies are set to be
        // visible.
        if(risposta_visibile==true)
        { communicateToFragment1(messaggi_detto+" "+messaggio);
        }

        if (timer != null) {
            timer.cancel();
        }
//----------------------------------------------- fine elaborazione risposta remota
        if(((messaggio.contains("non trovato")==true)||(messaggio.contains("inviato")==true))&& gia_fatto.contentEquals("")&& nessuna_risposta==false){
            if(messaggio.contains("non trovato")==true){
                // Extended mode builds the sentence from phrase arrays. Example: the first two
                // failures give preamble plus "not understood". The third resets the counter and
                // replaces both with a frasi_nonsentito phrase, before any place, command-type or
                // object hints and the closing phrase are appended.
                if(risposta_estesa==true) {
                    conta_errori++;
                    messaggio_tts = String.format(getResources().getStringArray(R.array.frasi_nontrovato_preambolo)[randomInt4],proprietario);
                    messaggio_tts = messaggio_tts + String.format(getResources().getStringArray(R.array.frasi_nontrovato_noncapito)[randomInt5]);

                    if (conta_errori > 2) {
                        conta_errori = 0;
                        messaggio_tts = String.format(getResources().getStringArray(R.array.frasi_nonsentito)[randomInt1]);
                    }
                    if(messaggio.contains("luogo")==true){
                        messaggio_tts=messaggio_tts+String.format(getResources().getStringArray(R.array.frasi_nontrovato_luogo)[randomInt2]);
                    }
                    if(messaggio.contains("tipo comando")==true){
                        messaggio_tts=messaggio_tts+String.format(getResources().getStringArray(R.array.frasi_nontrovato_comando)[randomInt2]);
                    }
                    if(messaggio.contains("oggetto")==true){
                        messaggio_tts=messaggio_tts+String.format(getResources().getStringArray(R.array.frasi_nontrovato_oggetto)[randomInt2]);
                    }
                    messaggio_tts=messaggio_tts+String.format(getResources().getStringArray(R.array.frasi_nontrovato_finale)[randomInt3]);
                    tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    gia_fatto = "si";
                }else{

                    // Without extended replies, the server's own text is spoken as is.
                    tts.speak(messaggio, TextToSpeech.QUEUE_ADD, null);
                    gia_fatto = "si";
                }
            } else{
                gia_fatto = "si";
                // "inviato" confirmations are spoken only for commands sent without the "da4" tag.
                if(mittente.contentEquals("")){       //vuol dire che mi è arrivato l' ok

                    if(risposta_estesa==true) {
                        messaggio_tts = String.format(getResources().getStringArray(R.array.frasi_trovato)[randomInt4]);
                        tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);

                        // Optionally follows the confirmation with a phrase asking whether
                        // anything else is needed.
                        if(richiesta_nuovo_comando==true){
                            messaggio_tts = "";
                            messaggio_tts=messaggio_tts+String.format(getResources().getStringArray(R.array.qualcosaltro)[randomInt7]);
                            tts.speak(messaggio_tts, TextToSpeech.QUEUE_ADD, null);
                        }
                    } else{
                        tts.speak(messaggio, TextToSpeech.QUEUE_ADD, null);
                    }


                }
            }
        }
        if((messaggio.contains("notifica:")==true)&&notifiche_abilitate==true){
            // The prefix is replaced by a space before speaking. The notification shows the full
            // original text.
            messaggio_notifica = messaggio.replace("notifica:"," ");
            tts.speak(messaggio_notifica, TextToSpeech.QUEUE_ADD, null);
            // Builds an android.resource URI pointing at the raw notification sound in this
            // package.
            Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +"://" + context.getPackageName() + "/" + R.raw.notifica);
            NotificationCompat.Builder n  = new NotificationCompat.Builder(context)
                    .setContentTitle("Evento domotica")
                    .setContentText(messaggio)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setWhen(System.currentTimeMillis())
                    .setSound(sound)
                    .setVibrate(new long[] {0, 100, 200, 300});

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 0 makes each new event replace the previous notification.
            notificationManager.notify(0, n.build());
            if(riserva==true){
            }
        }
        if((messaggio.contains("Connesso"))==true){

            // Any chunk containing "Connesso" restarts the reconnection count, which also restarts
            // the countdown to the finder dialog.
            disconnect_count=0;
        }

    }

    /**
     * Looks for the bridge by requesting /discovery/ on each host of the subnet prefix, in order.
     * The first page containing "EWB" wins. The address is saved, and the settings tab is
     * refreshed.
     */
    class RequestTask extends AsyncTask<Void, String, String> {
        String dstAddress;
        String stato_ricerca;

        RequestTask(String addr){
            dstAddress = addr;

        }


        @Override
        protected String doInBackground(Void... params) {
            try {
                publishProgress("ricerca EWB");
                tts.speak( "ricerca isi ueb brig in corso", TextToSpeech.QUEUE_ADD, null);
                // Tries host numbers 1 through 256 appended to the prefix, for example
                // "192.168.1." + "7".
                for (int i = 1; i < 257; i++) {
                    final String scan_ip=dstAddress +Integer.toString(i);
                    String url = "http://"+scan_ip+"/discovery/";
                    publishProgress(".");
                    try {
                        URL url1 = new URL(url);
                        HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
                        // The 20 ms connect timeout makes each silent host fail quickly. The 4 s
                        // read timeout gives a host that answers time to send the page.
                        urlConnection.setReadTimeout(4000);
                        urlConnection.setConnectTimeout(20);
                        urlConnection.connect();

                        // Reads the whole page line by line before checking for the marker text.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream is = urlConnection.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                            String webPage = "";
                            String data = "";

                            while ((data = reader.readLine()) != null) {
                                webPage += data + "\n";
                            }
                            if ((webPage.contains("EWB")) == true) {
                                stato_ricerca="IP EWB "+scan_ip;
                                urlConnection.disconnect();
                                ip_ewb=scan_ip;
                                tts.speak(scan_ip, TextToSpeech.QUEUE_ADD, null);
                                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor editor =settings.edit();
                                // Saving under both keys means getIpEwb on a local network reads
                                // the found address next time.
                                editor.putString("ip_ewb", ip_ewb);
                                editor.putString("ip_interno_ewb", ip_ewb);
                                editor.commit();
                                RestoreSettingsFragment3();
                                // The first match ends the scan, so later hosts are not tried.
                                break;
                            }
                            urlConnection.disconnect();

                        }else {
                            stato_ricerca="";
                            urlConnection.disconnect();
                        }
                    } catch (IOException e) {
                        // A failure on one host is caught here so the scan moves on to the next
                        // one.
                        stato_ricerca="";

                    }
                }//fine for
            } catch (Exception e) {
                stato_ricerca="Exception: " + e.toString();
                publishProgress(stato_ricerca);

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any non-empty ip_ewb counts as found here.
            if( !ip_ewb.isEmpty()) {
                tts.speak( "isi ueb brig trovato", TextToSpeech.QUEUE_ADD, null);

                RestoreSettingsFragment3();
                // A search started at launch has no client yet, so it connects here. One started from
                // the finder dialog leaves it to the reconnection already running.
                if (myClient == null) {
                    myClient = new Client(ip_ewb, 8888);
                    myClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }else {
                tts.speak( "isi ueb brig non trovato", TextToSpeech.QUEUE_ADD, null);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Each progress value is shown in tab 1: the start label, one "." per host tried, or
            // the exception text.
            communicateToFragment1(values[0]);
        }

    }


/**
 * Runs on the main thread each time a Client finishes, and always starts the next Client. The
 * chain therefore continues until onDestroy cancels the current one.
 */
public void socketDisconnesso(){
    if(disconnect_count==0){
    }

    // The dialog appears only when the count is exactly 10. The count is incremented right after,
    // so it does not appear again unless an answer resets the count to 0. Reconnection continues
    // while the dialog is open.
    if(disconnect_count==10) {
        new AlertDialog.Builder(context)
                .setTitle("EWB finder")
                .setMessage("Impossibile connettersi all' EWB,vuoi fare una ricerca automatica ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs a fresh subnet scan. A RequestTask can be executed once, so a new
                        // one is created.
                        requestTask = new RequestTask(pool_ip);
                        requestTask.execute();
                        disconnect_count = 0;
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        disconnect_count = 0;
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    disconnect_count++;
    // Shows the attempt number in red on tab 1.
    communicateConnessione("Disconnesso " + disconnect_count.toString(), "#FF0000");
    // Refreshes both addresses in case the network type changed since the last attempt.
    getIpEwb();
    // alterna tra indirizzo esterno e interno a ogni tentativo
    if(disconnect_count % 2 == 0){
        myClient = new Client(ip_ewb_ext, 8888);
    }else {
        myClient = new Client(ip_ewb, 8888);
    }
    // Every attempt needs a new Client, since an AsyncTask cannot be executed twice. The old one
    // is simply replaced.
    myClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
    class MyTimerTask extends TimerTask {
        public void run() {
        }
    }
//-----------------------------------------------------

    public class Client extends AsyncTask<Void, String, Void> {

        /**
         * Public because SendCommandTask writes to it and onDestroy closes it from outside this
         * task.
         */
        public Socket socket;
        public OutputStream outputStream;




        public MainActivity mainActivity;

        String dstAddress;
        int dstPort;
        String response = "";
        TextView textResponse;

         Client (String addr, int port) {
            dstAddress = addr;
            dstPort = port;


        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Starting from null lets the finally block close the socket only if it was created.
            socket=null;
            try {
                socket = new Socket();
                // Gives up after 1 s on an address that does not answer, which then counts as one
                // disconnection.
                socket.connect(new InetSocketAddress(dstAddress, dstPort), 1000);



                ByteArrayOutputStream byteArrayOutputStream =
                        new ByteArrayOutputStream(1024);
                byte[] buffer = new byte[1024];

                int bytesRead;
                InputStream inputStream = socket.getInputStream();

                //	notice:
                //	inputStream.read() will block if no data return
                while ((bytesRead = inputStream.read(buffer)) != -1){
                    // Each read is decoded and published on its own, and the buffer is reset after
                    // that. One progress value holds only the bytes of one read, which may hold
                    // part of a reply or several replies.
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                    response = byteArrayOutputStream.toString("UTF-8");
                    publishProgress(response);
                    byteArrayOutputStream.reset();
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                response = "UnknownHostException: " + e.toString();
            } catch (IOException e) {
                e.printStackTrace();
                response = "IOException: " + e.toString();
            }finally {
                if(socket != null){
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // Waits one second before reconnecting, so an address that refuses at once is
                // retried about once a second. The wait runs here, off the main thread.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            // Every received chunk marks the link as connected, so the status recovers on the
            // first data after a reconnection.
            super.onProgressUpdate(values);
            // siamo connessi
            communicateConnessione("Connesso","#18B200");

            analizza_risposta(values[0]);


        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs only when the task was not cancelled. This is how each ended connection hands
            // over to socketDisconnesso.
            super.onPostExecute(result);
            // termine di connessione- disconnetto comunicazione
            socketDisconnesso();

        }

    } //tab_client------------------------------------------------

}
