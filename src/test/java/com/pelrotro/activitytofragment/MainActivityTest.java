/*
 * Drives MainActivity end to end under Robolectric over real loopback sockets. Helpers open
 * ServerSockets on port 8888, accept the app's connection, read its "*...]" command frames and
 * write replies back. Recognition results are delivered through receiveResult, and spoken output
 * is read from the TTS shadow. The app's network work runs off the main thread, so tests poll with
 * aspetta, which idles the main looper between sleeps until a condition holds. Per-test sockets,
 * the HTTP server and the activity controller live in fields so chiudi can release them after
 * every test.
 */
package com.pelrotro.activitytofragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * What the app does, through MainActivity under Robolectric. The tests play the EWB on
 * 127.0.0.1 (port 8888, and port 80 for /discovery/), the recogniser and the TTS engine.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every server opened by ascolta, so chiudi can close them all, including one that
     * chiudeSubito's thread is still blocked on.
     */
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    /**
     * The app's side of the EWB connection once accepted; invia writes to it and ricevi reads from
     * it.
     */
    private Socket app;
    private HttpServer http;
    /**
     * Set by avvia, so a test that starts the app several times leaves only the last controller
     * here for chiudi.
     */
    private ActivityController<MainActivity> controllo;
    /**
     * Longest single main-looper idle seen by aspetta, in milliseconds.
     */
    private long idlePiuLungo;

    @After
    public void chiudi() throws Exception {
        // Destroyed, the app ends its connection and schedules no new attempt into the next test.
        if (controllo != null && !controllo.get().isDestroyed()) controllo.destroy();
        // Closing the accepted socket and then the servers ends any blocking read or accept, which
        // lets chiudeSubito's thread leave its loop.
        if (app != null) app.close();
        for (ServerSocket server : servers) server.close();
        // stop(0) shuts the HTTP server without waiting, freeing port 80 for the next test.
        if (http != null) http.stop(0);
        // The app's background tasks post their last results before Robolectric clears the looper.
        Thread.sleep(300);
    }

    /**
     * Expects four tabs titled in order, the plain greeting spoken, and the status label green
     * once the EWB answers "Connesso".
     */
    @Test
    public void avvio_quattroSchedeSalutoEConnesso() throws Exception {
        MainActivity activity = avviaConEwb();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        String[] titoli = {"Vocal", "Mappa", "Set", "Tele comando"};
        assertEquals(titoli.length, tabs.getTabCount());
        for (int i = 0; i < titoli.length; i++) {
            assertEquals(titoli[i], tabs.getTabAt(i).getText().toString());
        }
        assertTrue(detto(activity).contains("evolus vocale pronto"));
        TextView stato = activity.findViewById(R.id.stato_connessione);
        // Compared as ints: parseColor turns the hex string into the same ARGB value the label
        // holds.
        assertEquals(Color.parseColor("#18B200"), stato.getCurrentTextColor());
    }

    /**
     * Wi-Fi is on and two addresses are stored, each of which accepts and drops the connection.
     * The app is expected to alternate between them, count failures in the status label, and then
     * offer a search through a dialog.
     */
    @Test
    public void connessionePersa_alternaIndirizziPoiChiedeRicerca() throws Exception {
        wifi("127.0.0.1");
        impostazioni().edit().putString("ip_interno_ewb", "127.0.0.1").putString("ip_esterno_ewb", "127.0.0.2").commit();
        // Both addresses accept and close at once, so every attempt fails and is counted.
        AtomicInteger interni = chiudeSubito("127.0.0.1");
        AtomicInteger esterni = chiudeSubito("127.0.0.2");
        MainActivity activity = avvia();
        // Between attempts the main thread stays free: no run of its looper takes a second.
        aspetta(() -> testo(activity, R.id.stato_connessione).equals("Disconnesso 4"));
        // aspetta times each idle, so any single looper run of a second or more fails this.
        assertTrue(idlePiuLungo < 1000);
        aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("EWB finder", shadowOf(dialogo).getTitle().toString());
        // At least five outside attempts, and counts no more than two apart, show the app
        // alternating addresses rather than retrying one.
        assertTrue(esterni.get() >= 5 && Math.abs(interni.get() - esterni.get()) <= 2);
        TextView stato = activity.findViewById(R.id.stato_connessione);
        assertTrue(stato.getText().toString().startsWith("Disconnesso "));
        assertEquals(Color.RED, stato.getCurrentTextColor());

        // No resets the count: the dialog comes back after ten more failures. Yes searches.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits for a different dialog object, since the old one stays the latest until the app
        // shows another.
        aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != dialogo);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After Yes, the app logs the search in tab Vocal's message area.
        aspetta(() -> testo(activity, R.id.testo_messaggi).contains("ricerca EWB"));
    }

    @Test
    public void ricercaLan_trovaSalvaEMostraEwb() throws Exception {
        wifi("127.0.0.1");
        // A Wi-Fi-only device, with no mobile network at all.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Listening on 8888 before the app starts means its connect after discovery finds a
        // server; it is accepted at the end.
        ServerSocket ewb = ascolta("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/discovery/", scambio -> {
            byte[] pagina = "<html>EWB</html>".getBytes("UTF-8");
            // The exact body length is sent as Content-Length before the body is written; close
            // ends the exchange.
            scambio.sendResponseHeaders(200, pagina.length);
            scambio.getResponseBody().write(pagina);
            scambio.close();
        });
        http.start();
        MainActivity activity = avvia();
        aspetta(() -> detto(activity).contains("isi ueb brig trovato"));
        assertTrue(detto(activity).contains("127.0.0.1"));
        assertTrue(testo(activity, R.id.testo_messaggi).startsWith("ricerca EWB."));
        assertEquals("127.0.0.1", impostazioni().getString("ip_interno_ewb", ""));
        assertEquals("127.0.0.1", impostazioni().getString("ip_ewb", ""));
        scheda(activity, 2);
        assertEquals("127.0.0.1", testo(activity, R.id.ip_interno_ewb));
        // The app then connects to the EWB that it found.
        app = ewb.accept();
    }

    /**
     * Each recognised phrase reaches the EWB as "*" + phrase + "]" with its case kept, and the
     * EWB's reply text is spoken.
     */
    @Test
    public void comandoVocale_inviatoAllEwbERispostaDetta() throws Exception {
        MainActivity activity = avviaConEwb();
        parla(activity, "Accendi la luce in cucina");
        assertEquals("*Accendi la luce in cucina]", ricevi());
        invia("inviato");
        aspetta(() -> detto(activity).contains("inviato"));
        parla(activity, "accendi la luce");
        assertEquals("*accendi la luce]", ricevi());
        invia("non trovato luogo");
        aspetta(() -> detto(activity).contains("non trovato luogo"));
    }

    /**
     * The whole phrase is still sent, and the app speaks the number and the wait in seconds. For
     * example, 10 minutes gives 600 and 2 hours gives 7200, which is 2 × 3600.
     */
    @Test
    public void comandoDifferito_minutiEOre() throws Exception {
        MainActivity activity = avviaConEwb();
        parla(activity, "accendi la luce dopo 10 minuti");
        assertEquals("*accendi la luce dopo 10 minuti]", ricevi());
        assertTrue(detto(activity).containsAll(List.of("10", "attesa di 600")));
        parla(activity, "apri la tapparella dopo 2 ore");
        assertEquals("*apri la tapparella dopo 2 ore]", ricevi());
        assertTrue(detto(activity).containsAll(List.of("2", "attesa di 7200")));
        // A "dopo" with no number after it is sent as it is.
        parla(activity, "accendi la luce dopo cena");
        assertEquals("*accendi la luce dopo cena]", ricevi());
    }

    /**
     * Each row holds a phrase, the text the reply must contain and, for real switches, the
     * preference key it toggles. No EWB connection is opened for these.
     */
    @Test
    public void interruttoriVocali_confermatiESalvati() throws Exception {
        MainActivity activity = avvia();
        String[][] casi = {
                {"attiva la risposta estesa", "la risposta estesa è ora attiva", "risposta_estesa"},
                {"disattiva la risposta estesa", "la risposta estesa è disattivata", "risposta_estesa"},
                {"attiva il fattore umano", "la funzione iuman mod è attivata", "human_mode"},
                {"disattiva il fattore umano", "fattore iuman mod disattivato", "human_mode"},
                {"attiva le notifiche", "le notifiche sono attivate", "notifiche_abilitate"},
                {"disattiva le notifiche", "notifiche disattivate", "notifiche_abilitate"},
                {"attiva il telecomando", "telecomando visibile"},
                {"nascondi il telecomando", "telecomando disabilitato"},
                {"visualizza la mappa", "la mappa di casa tua, adesso è visibile"},
                {"togli la mappa", "ho tolto la mappa"},
                {"mostrami i comandi", "i comandi che detti sono visibili"},
                {"nascondi i comandi", "la stringa dei comandi non è più visibile"}};
        for (String[] caso : casi) {
            parla(activity, caso[0]);
            // The phrase is the assertion message, so a failure names its row.
            assertTrue(caso[0], ultimo(activity).contains(caso[1]));
            if (caso.length > 2) {
                // The stored boolean must equal whether the phrase starts with "attiva", and the
                // default passed is the opposite, so a missing key fails. For example, "disattiva
                // ..." expects false with a default of true.
                assertEquals(caso[0], caso[0].startsWith("attiva"), impostazioni().getBoolean(caso[2], !caso[0].startsWith("attiva")));
            }
        }
    }

    /**
     * Arrival and departure are forwarded as ordinary frames, and each also gets its own spoken
     * acknowledgement.
     */
    @Test
    public void arrivoEPartenza_confermatiEInoltrati() throws Exception {
        MainActivity activity = avviaConEwb();
        parla(activity, "sono arrivato");
        assertEquals("*sono arrivato]", ricevi());
        assertTrue(ultimo(activity).contains("sto preparando la casa"));
        parla(activity, "vado via");
        assertEquals("*vado via]", ricevi());
        assertTrue(ultimo(activity).contains("vai tranquillo"));
    }

    /**
     * A temporary closing leaves the activity running while a final one finishes it; both phrases
     * include the stored user name.
     */
    @Test
    public void pausaEChiusura_salutoColNome() throws Exception {
        impostazioni().edit().putString("nome_utente", "Marco").commit();
        MainActivity activity = avviaConEwb();
        parla(activity, "grazie");
        assertTrue(haFrase(ultimo(activity), R.array.frasi_chiusura_temporanea, "Marco"));
        assertFalse(activity.isFinishing());
        parla(activity, "ho finito");
        // The final phrase need not be the last utterance, so all spoken text is joined and
        // searched.
        assertTrue(haFrase(String.join("|", detto(activity)), R.array.frasi_chiusura_definitiva, "Marco"));
        assertTrue(activity.isFinishing());

        // Destroyed, the app releases the TTS engine and stops reconnecting to the EWB.
        controllo.destroy();
        assertTrue(shadowOf(activity.tts).isShutdown());
        app.close();
        // About two seconds of looper runs give any leftover reconnection the chance to fire.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A 500 ms accept timeout shows that no new connection arrives; a reconnect would be
        // accepted instead of throwing.
        servers.get(0).setSoTimeout(500);
        assertThrows(SocketTimeoutException.class, () -> servers.get(0).accept());
    }

    /**
     * Without human mode a masked swear word gets a fixed reprimand; with it, a phrase from
     * frasi_volgari.
     */
    @Test
    public void linguaggioVolgare_richiamoOFraseUmana() throws Exception {
        MainActivity activity = avvia();
        parla(activity, "accendi la ***** luce");
        assertEquals("Per favore usa un linguaggio adeguato", ultimo(activity));
        parla(activity, "attiva il fattore umano");
        parla(activity, "accendi la ***** luce");
        assertTrue(haFrase(ultimo(activity), R.array.frasi_volgari, ""));
    }

    /**
     * With notifications off, an EWB "notifica:" message only shows as text. Once they are
     * enabled, it is also spoken and posted with a title, the full raw message and the app's raw
     * sound.
     */
    @Test
    public void notificaEwb_dettaEPostataSoloSeAbilitata() throws Exception {
        // risposta_visibile makes replies appear in the message area, which is what the first wait
        // watches.
        impostazioni().edit().putBoolean("risposta_visibile", true).commit();
        MainActivity activity = avviaConEwb();
        NotificationManager notifiche = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        invia("notifica:porta aperta");
        aspetta(() -> testo(activity, R.id.testo_messaggi).contains("porta aperta"));
        assertTrue(shadowOf(notifiche).getAllNotifications().isEmpty());
        // The spoken form carries a leading space, so the exact-match check includes it.
        assertFalse(detto(activity).contains(" porta aperta"));

        parla(activity, "attiva le notifiche");
        invia("notifica:cancello aperto");
        aspetta(() -> !shadowOf(notifiche).getAllNotifications().isEmpty());
        assertTrue(detto(activity).contains(" cancello aperto"));
        Notification notifica = shadowOf(notifiche).getAllNotifications().get(0);
        assertEquals("Evento domotica", notifica.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("notifica:cancello aperto", notifica.extras.getString(Notification.EXTRA_TEXT));
        // The sound URI is built from the package name and the raw resource id.
        assertEquals(Uri.parse("android.resource://com.pelrotro.activitytofragment/" + R.raw.notifica), notifica.sound);
    }

    /**
     * Stored settings appear in the Set tab, and changes to its widgets are saved at once, with no
     * separate save step.
     */
    @Test
    public void tabSet_mostraESalvaSubitoLeImpostazioni() throws Exception {
        impostazioni().edit().putBoolean("human_mode", true).putString("ip_interno_ewb", "127.0.0.5").commit();
        MainActivity activity = avvia();
        scheda(activity, 2);
        assertTrue(((CheckBox) activity.findViewById(R.id.CheckHumanMode)).isChecked());
        assertEquals("127.0.0.5", testo(activity, R.id.ip_interno_ewb));
        // The tick stores "risposta" as true and updates the activity's field directly.
        activity.findViewById(R.id.Check_nessuna_risposta).performClick();
        assertTrue(impostazioni().getBoolean("risposta", false));
        assertTrue(activity.nessuna_risposta);
        ((EditText) activity.findViewById(R.id.nome_utente)).setText("Marco");
        assertEquals("Marco", impostazioni().getString("nome_utente", ""));
        assertEquals("Marco", activity.nome);

        // The Set tab also stored an empty assistant name: the next start greets plainly.
        MainActivity riavviata = avvia();
        assertTrue(detto(riavviata).contains("evolus vocale pronto"));
        scheda(riavviata, 2);
        ((EditText) riavviata.findViewById(R.id.text_assistente)).setText("Iris");
        // A third start picks up the assistant name typed just before.
        assertTrue(detto(avvia()).contains("ciao, sono Iris, cosa posso fare per te?"));
    }

    /**
     * A button is made in two listens, first the command and then the label. Both are stored
     * lowercased, with the label on the button and the command in tabella1.
     */
    @Test
    public void telecomando_creaInviaEliminaTasto() throws Exception {
        MainActivity activity = avviaConEwb();
        scheda(activity, 3);
        activity.findViewById(R.id.set_button).performClick();
        // Each call answers the most recent startActivityForResult, so the order of clicks and
        // answers matters.
        rispondiRiconoscitore(activity, "Accendi la luce in cucina");
        rispondiRiconoscitore(activity, "Luce cucina");
        LinearLayout bottoni = activity.findViewById(R.id.llBottoni);
        assertEquals(1, bottoni.getChildCount());
        Button tasto = (Button) bottoni.getChildAt(0);
        assertEquals("luce cucina", tasto.getText().toString());
        // Reads the database directly to check the stored command, apart from the UI.
        DBLayer db = new DBLayer(activity).open();
        Cursor riga = db.Execute("SELECT nome, comando FROM tabella1;", DBLayer.TipoQuery.Selezione);
        assertTrue(riga.moveToFirst());
        assertEquals("accendi la luce in cucina", riga.getString(1));
        db.close();

        // A tap is a remote-control command: sent, and its "inviato" is not spoken.
        tasto.performClick();
        assertEquals("*accendi la luce in cucina]", ricevi());
        invia("inviato");
        // gia_fatto turning "si" shows the reply was handled; only then is it meaningful that
        // "inviato" was not spoken.
        aspetta(() -> activity.gia_fatto.equals("si"));
        assertFalse(detto(activity).contains("inviato"));

        // A second button with the same command: "elimina" and one tap remove both.
        activity.findViewById(R.id.set_button).performClick();
        rispondiRiconoscitore(activity, "Accendi la luce in cucina");
        rispondiRiconoscitore(activity, "Cucina");
        assertEquals(2, bottoni.getChildCount());
        activity.findViewById(R.id.set_button).performClick();
        rispondiRiconoscitore(activity, "Elimina");
        // One tap on the second button takes the count from 2 to 0, because both buttons share the
        // command.
        bottoni.getChildAt(1).performClick();
        assertEquals(0, bottoni.getChildCount());
        assertTrue(detto(activity).contains("ok, tasto cancellato"));

        activity.findViewById(R.id.speeck_button).performClick();
        // The speech button starts recognition with request code 1, the same code tab Vocal's
        // microphone passes.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    /**
     * "annulla" stops creation at either step: at the first it skips the label prompt, and at the
     * second no button is added.
     */
    @Test
    public void telecomando_annullaFermaLaCreazione() throws Exception {
        MainActivity activity = avvia();
        scheda(activity, 3);
        activity.findViewById(R.id.set_button).performClick();
        rispondiRiconoscitore(activity, "annulla");
        assertTrue(detto(activity).contains("ok, operazione annullata"));
        assertFalse(detto(activity).contains("adesso pronuncia il testo che vuoi appaia sul tasto"));

        activity.findViewById(R.id.set_button).performClick();
        rispondiRiconoscitore(activity, "accendi la luce");
        rispondiRiconoscitore(activity, "annulla");
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.llBottoni)).getChildCount());
    }

    /**
     * Refresh reaches the selected tab's onRefresh, as each tab's own toast text shows.
     */
    @Test
    public void refresh_raggiungeLaSchedaScelta() throws Exception {
        MainActivity activity = avvia();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("Fragment 1: Refresh called.", ShadowToast.getTextOfLatestToast());
        scheda(activity, 2);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("Fragment 3: Refresh called.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void communicateToFragment2_mostraIlTestoNellaMappa() throws Exception {
        MainActivity activity = avvia();
        activity.communicateToFragment2();
        assertEquals("ciao", testo(activity, R.id.testo_mappa));
    }

    /**
     * With extended replies and "richieste" on, a found command gets a found phrase plus an offer
     * of something else. A miss is built from a preamble, a not-understood phrase, one part for
     * each missing item named in the reply, and a closing phrase.
     */
    @Test
    public void rispostaEstesa_trovatoNonTrovatoETerzoErrore() throws Exception {
        impostazioni().edit().putBoolean("risposta_estesa", true).putBoolean("richieste", true).commit();
        MainActivity activity = avviaConEwb();
        parla(activity, "accendi la luce in cucina");
        ricevi();
        invia("inviato");
        aspetta(() -> haFrase(String.join("|", detto(activity)), R.array.qualcosaltro, ""));
        assertTrue(haFrase(String.join("|", detto(activity)), R.array.frasi_trovato, ""));

        String risposta = nonTrovato(activity, "non trovato luogo oggetto");
        assertTrue(haFrase(risposta, R.array.frasi_nontrovato_preambolo, ""));
        assertTrue(haFrase(risposta, R.array.frasi_nontrovato_noncapito, ""));
        assertTrue(haFrase(risposta, R.array.frasi_nontrovato_luogo, ""));
        assertTrue(haFrase(risposta, R.array.frasi_nontrovato_oggetto, ""));
        assertFalse(haFrase(risposta, R.array.frasi_nontrovato_comando, ""));
        assertTrue(haFrase(risposta, R.array.frasi_nontrovato_finale, ""));
        assertFalse(haFrase(risposta, R.array.frasi_nonsentito, ""));
        assertTrue(haFrase(nonTrovato(activity, "non trovato tipo comando"), R.array.frasi_nontrovato_comando, ""));
        // The third miss in a row says not heard instead of the preamble.
        risposta = nonTrovato(activity, "non trovato oggetto");
        assertTrue(haFrase(risposta, R.array.frasi_nonsentito, ""));
        assertFalse(haFrase(risposta, R.array.frasi_nontrovato_noncapito, ""));
    }

    /**
     * "risposta" true keeps replies silent, while risposta_visibile still shows the command and
     * its reply in the message area.
     */
    @Test
    public void nessunaRispostaTaceERispostaVisibileMostra() throws Exception {
        impostazioni().edit().putBoolean("risposta", true).putBoolean("risposta_visibile", true).commit();
        MainActivity activity = avviaConEwb();
        parla(activity, "accendi la luce in cucina");
        ricevi();
        invia("inviato");
        aspetta(() -> testo(activity, R.id.testo_messaggi).contains("accendi la luce in cucina inviato"));
        assertFalse(detto(activity).contains("inviato"));
    }

    /**
     * With Wi-Fi on and nothing answering, the search ends in a spoken not-found. With Wi-Fi off
     * and no outside address, the app says so at start, and a command fails with a socket error.
     */
    @Test
    public void senzaEwb_ricercaVanaODatiMobiliSenzaIndirizzo() throws Exception {
        wifi("127.0.0.1");
        MainActivity activity = avvia();
        aspetta(() -> detto(activity).contains("isi ueb brig non trovato"));

        ConnectivityManager rete = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the Wi-Fi state set above with a disconnected one, so the second start sees no
        // Wi-Fi.
        shadowOf(rete).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity mobile = avvia();
        assertTrue(detto(mobile).contains("impossibile collegarsi all' ewb, collegarsi in wifi o inserire l'indirizzo ip esterno nei settaggi"));
        parla(mobile, "accendi la luce");
        assertTrue(ultimo(mobile).startsWith("errore socket"));
    }

    /**
     * Execute returns null for a failing SELECT instead of throwing.
     */
    @Test
    public void dbLayer_queryErrataDaNull() {
        DBLayer db = new DBLayer(RuntimeEnvironment.getApplication()).open();
        assertNull(db.Execute("SELECT * FROM nessuna_tabella;", DBLayer.TipoQuery.Selezione));
        db.close();
    }

    /**
     * The same preferences file the app uses, so values committed before avvia are there at
     * startup.
     */
    private SharedPreferences impostazioni() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Starts the app and plays the TTS engine's part. */
    private MainActivity avvia() {
        // Registered before the activity is built, so the app's language setup finds Italian
        // available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
        // setup() runs create, start and resume, and replaces controllo, so chiudi destroys only
        // the latest activity.
        controllo = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controllo.get();
        // Calling the captured init listener with SUCCESS lets the app finish its TTS setup and
        // speak its greeting.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return activity;
    }

    /** Starts the app on mobile data with the EWB at 127.0.0.1, which says "Connesso". */
    private MainActivity avviaConEwb() throws Exception {
        // The server exists and the address is stored before the app starts, so the app's first
        // connect lands here.
        ServerSocket server = ascolta("127.0.0.1");
        impostazioni().edit().putString("ip_esterno_ewb", "127.0.0.1").commit();
        MainActivity activity = avvia();
        // Blocks up to ascolta's 10 s timeout while waiting for the app to connect.
        app = server.accept();
        // The app shows "Connesso" after reading this reply, which the next wait checks.
        invia("Connesso");
        aspetta(() -> testo(activity, R.id.stato_connessione).equals("Connesso"));
        return activity;
    }

    private ServerSocket ascolta(String indirizzo) throws IOException {
        ServerSocket server = new ServerSocket();
        servers.add(server);
        // Reuse lets port 8888 be bound again right after the previous test closed it. Every
        // server gets a 10 s accept timeout and is recorded for chiudi.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(indirizzo, 8888));
        server.setSoTimeout(10000);
        return server;
    }

    /**
     * Accepts and closes each connection on a separate thread, counting them. The loop ends when
     * chiudi closes the server or after 10 s with no connection, since the timeout's exception is
     * also an IOException.
     */
    private AtomicInteger chiudeSubito(String indirizzo) throws IOException {
        ServerSocket server = ascolta(indirizzo);
        AtomicInteger connessioni = new AtomicInteger();
        new Thread(() -> {
            try {
                while (true) {
                    server.accept().close();
                    connessioni.incrementAndGet();
                }
            } catch (IOException e) {
            }
        }).start();
        return connessioni;
    }

    /**
     * Marks Wi-Fi connected and gives WifiManager the address, so the app sees itself on Wi-Fi
     * with that IP.
     */
    private void wifi(String ip) throws IOException {
        Context contesto = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) contesto.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) contesto.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void invia(String messaggio) throws IOException {
        // Writes raw UTF-8 bytes with no terminator or length prefix.
        app.getOutputStream().write(messaggio.getBytes("UTF-8"));
    }

    /** The next "*...]" frame that the app sends. */
    private String ricevi() throws IOException {
        // Reads byte by byte up to "]" and adds it back; a closed stream also ends the loop,
        // returning what arrived plus "]".
        app.setSoTimeout(10000);
        StringBuilder frame = new StringBuilder();
        int c;
        while ((c = app.getInputStream().read()) >= 0 && c != ']') {
            frame.append((char) c);
        }
        return frame.append(']').toString();
    }

    /** A voice command that the EWB does not find; returns what the app then says. */
    private String nonTrovato(MainActivity activity, String risposta) throws Exception {
        // Counting utterances first lets the wait detect the app's answer, whatever it says.
        int prima = detto(activity).size();
        parla(activity, "accendi");
        ricevi();
        invia(risposta);
        aspetta(() -> detto(activity).size() > prima);
        return ultimo(activity);
    }

    /** The recogniser's part: the phrase comes back to the last listening started. */
    private void rispondiRiconoscitore(MainActivity activity, String frase) {
        // Takes the pending startActivityForResult, so each call must match exactly one listening
        // started by the app.
        Intent richiesta = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<String> risultati = new ArrayList<String>(List.of(frase));
        // Delivers RESULT_OK with the phrase as the only recognition result.
        shadowOf(activity).receiveResult(richiesta, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, risultati));
    }

    /** A voice command from tab Vocal's microphone. */
    private void parla(MainActivity activity, String frase) {
        // The microphone asks the activity for recognition with request code 1.
        activity.findViewById(R.id.microfono).performClick();
        rispondiRiconoscitore(activity, frase);
    }

    private void scheda(MainActivity activity, int posizione) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(posizione).select();
        // Idling lets the pager finish the tab switch before views in the new tab are looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void aspetta(BooleanSupplier condizione) throws InterruptedException {
        // Up to 300 rounds with a 50 ms sleep each, about 15 s plus idle time; the final assert
        // then fails if the condition still does not hold.
        for (int i = 0; i < 300 && !condizione.getAsBoolean(); i++) {
            long inizio = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            // Only the idle is timed, not the sleep.
            idlePiuLungo = Math.max(idlePiuLungo, System.currentTimeMillis() - inizio);
            Thread.sleep(50);
        }
        assertTrue(condizione.getAsBoolean());
    }

    private List<String> detto(MainActivity activity) {
        // Every utterance since start, in order.
        return shadowOf(activity.tts).getSpokenTextList();
    }

    private String ultimo(MainActivity activity) {
        List<String> detto = detto(activity);
        // Throws if nothing has been spoken yet.
        return detto.get(detto.size() - 1);
    }

    private String testo(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the text holds one of the array's phrases, each formatted with nome. */
    private boolean haFrase(String testo, int array, String nome) {
        for (String frase : RuntimeEnvironment.getApplication().getResources().getStringArray(array)) {
            // Uses contains, so the phrase may sit inside a longer spoken line; with an empty
            // name, a %s in the phrase becomes nothing.
            if (testo.contains(String.format(frase, nome))) {
                return true;
            }
        }
        return false;
    }
}
