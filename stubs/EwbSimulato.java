/*
 * Stand-in for the EWB, the home-automation bridge that Evolus vocale talks to. The real EWB
 * commands the machines of a house; this one only answers as the app expects, so that the app
 * can run:
 * - TCP port 8888: "Connesso" on each connection; each "*text]" gets "inviato" when the text names
 *   a command type, an object and a place that it knows, else "non trovato" and what it missed
 *   ("tipo comando", "oggetto", "luogo").
 * - Each line typed on its standard input goes to every connected app as "notifica:<line>".
 * - HTTP port 80: GET /discovery/ answers with a page that names the EWB.
 * Run with the JDK alone: java stubs/EwbSimulato.java
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EwbSimulato {
    static final String[] TIPI_COMANDO = {"accendi", "spegni", "apri", "chiudi", "alza", "abbassa"};
    static final String[] OGGETTI = {"luce", "tapparella", "cancello", "riscaldamento"};
    static final String[] LUOGHI = {"cucina", "sala", "camera", "bagno", "giardino"};
    static final List<Socket> collegati = new CopyOnWriteArrayList<Socket>();

    public static void main(String[] args) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/discovery/", scambio -> {
            byte[] pagina = "<html><body>EWB</body></html>".getBytes(StandardCharsets.UTF_8);
            scambio.sendResponseHeaders(200, pagina.length);
            scambio.getResponseBody().write(pagina);
            scambio.close();
        });
        http.start();
        ServerSocket server = new ServerSocket(8888);
        System.out.println("EWB simulato: comandi sulla porta 8888, /discovery/ sulla porta 80;"
                + " ogni riga scritta qui va alle app come notifica");
        Thread notifiche = new Thread(EwbSimulato::leggiNotifiche);
        notifiche.setDaemon(true);
        notifiche.start();
        while (true) {
            Socket app = server.accept();
            new Thread(() -> servi(app)).start();
        }
    }

    static void leggiNotifiche() {
        try {
            BufferedReader tastiera = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String riga;
            while ((riga = tastiera.readLine()) != null) {
                for (Socket app : collegati) {
                    invia(app, "notifica:" + riga);
                }
            }
        } catch (IOException e) {
            System.out.println("notifiche: " + e);
        }
    }

    static void servi(Socket app) {
        System.out.println("connesso: " + app.getRemoteSocketAddress());
        collegati.add(app);
        try {
            invia(app, "Connesso");
            InputStream in = app.getInputStream();
            StringBuilder comando = null;
            int c;
            while ((c = in.read()) != -1) {
                if (c == '*') {
                    comando = new StringBuilder();
                } else if (c == ']' && comando != null) {
                    String risposta = rispondi(comando.toString());
                    System.out.println("comando: " + comando + " -> " + risposta);
                    invia(app, risposta);
                    comando = null;
                } else if (comando != null) {
                    comando.append((char) c);
                }
            }
        } catch (IOException e) {
            System.out.println("errore: " + e);
        } finally {
            collegati.remove(app);
            System.out.println("disconnesso: " + app.getRemoteSocketAddress());
        }
    }

    static String rispondi(String testo) {
        String t = testo.toLowerCase();
        String mancanti = manca(t, TIPI_COMANDO, "tipo comando") + manca(t, OGGETTI, "oggetto") + manca(t, LUOGHI, "luogo");
        return mancanti.isEmpty() ? "inviato" : "non trovato" + mancanti;
    }

    static String manca(String testo, String[] parole, String nome) {
        for (String parola : parole) {
            if (testo.contains(parola)) {
                return "";
            }
        }
        return " " + nome;
    }

    static synchronized void invia(Socket app, String messaggio) throws IOException {
        OutputStream out = app.getOutputStream();
        out.write(messaggio.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
