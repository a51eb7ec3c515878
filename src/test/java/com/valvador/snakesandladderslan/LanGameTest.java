/*
 * Robolectric tests of the LAN game, in which the test plays the other device over real loopback
 * and broadcast sockets on port 57485 while AppDriver keeps the app's looper turning. They cover
 * hosting and relaying rolls, finding a host by its UDP broadcast and joining it, connecting to a
 * typed address, rematch and quit messages, and the name and Wi-Fi checks made before the LAN page
 * opens. A link starts with the app sending OPENING and the peer echoing it; the app's name JSON
 * follows, then the peer's. openPlayerPage is shared with BluetoothGameTest.
 */
package com.valvador.snakesandladderslan;

import static com.valvador.snakesandladderslan.AppDriver.draw;
import static com.valvador.snakesandladderslan.AppDriver.next;
import static com.valvador.snakesandladderslan.AppDriver.replayRolls;
import static com.valvador.snakesandladderslan.AppDriver.tap;
import static com.valvador.snakesandladderslan.AppDriver.text;
import static com.valvador.snakesandladderslan.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavel.ServerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LanGameTest {
    static final int PORT = 57485;
    /**
     * Compared as it stands, so the app has to send exactly this line before any names are
     * exchanged.
     */
    static final String OPENING = "3478kjaldkf3123hj22h3j1k2jh3155j7h334u2o1v";

    /** The other device, played by the test over a real socket on this machine. */
    static final class Peer implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final Writer out;

        /**
         * Reader and writer are both UTF-8, and each message is one line ended by a newline.
         */
        Peer(Socket socket) throws IOException {
            this.socket = socket;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        /** Waits for the app's next message, letting the app run meanwhile. */
        String read() throws IOException {
            // ready() is polled rather than blocking, so the looper keeps running and the app can
            // reach its send; readLine may still wait for the rest of the line.
            until(() -> {
                try {
                    return in.ready();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            });
            return in.readLine();
        }

        void send(String message) {
            try {
                out.write(message + "\n");
                out.flush();
            } catch (IOException e) {
                // Wrapped unchecked so that send fits a Consumer<String>, as peer::send does in
                // replayRolls.
                throw new UncheckedIOException(e);
            }
        }

        /** The opening string each side sends, then the name the peer answers it with. */
        String handshake(String name, int playerNumber) throws IOException {
            assertEquals(OPENING, read());
            send(OPENING);
            // The peer's name goes out only after the app's line is read, so the returned string
            // is always the app's name JSON.
            String appName = read();
            send("{\"command\":\"Name\",\"data\":\"" + name + "\",\"playerNumber\":" + playerNumber + "}");
            return appName;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    static UserDetailPage openPlayerPage(boolean wifi) {
        HomePage home = HomePageTest.launch();
        tap(home, "LAN game");
        UserDetailPage details = next(home, UserDetailPage.class);
        // This network info decides whether the LAN button opens the page or shows the Wi-Fi
        // alert.
        shadowOf(details.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        return details;
    }

    static LanGamePage openLanPage(String name) {
        UserDetailPage details = openPlayerPage(true);
        ((EditText) details.findViewById(R.id.playerNameText)).setText(name);
        tap(details, "LAN");
        return next(details, LanGamePage.class);
    }

    /** The app hosts; the test hears its broadcast and joins. */
    static Peer joinHostingApp(LanGamePage lan) throws IOException {
        tap(lan, "Host");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Reuse lets the listener share the UDP port, and the 5 second timeout fails the test if
        // no broadcast arrives.
        try (DatagramSocket listener = new DatagramSocket(null)) {
            listener.setReuseAddress(true);
            listener.setSoTimeout(5000);
            listener.bind(new InetSocketAddress(PORT));
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            listener.receive(packet);
            // The broadcast payload is just the host's player name in ISO-8859-1, with no other
            // framing.
            assertEquals("Alice", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1));
        }
        // After hearing the broadcast, the test connects to the app's TCP listener on loopback at
        // the same port number.
        return new Peer(new Socket(InetAddress.getLoopbackAddress(), PORT));
    }

    @Test
    public void appHostsAndRelaysEachRoll() throws Exception {
        LanGamePage lan = openLanPage("Alice");
        try (Peer peer = joinHostingApp(lan)) {
            // As host, the app names itself player 1, and the test joins as player 2.
            assertEquals("{\"command\":\"Name\",\"data\":\"Alice\",\"playerNumber\":1}", peer.handshake("Bob", 2));
            GamePage game = next(lan, GamePage.class);
            assertEquals("Alice", text(game, R.id.txtPlayerOneName));
            assertEquals("Bob", text(game, R.id.txtPlayertwoName));
            draw(game);

            tap(game, R.id.imgDice);
            // The app's roll goes out as a MOVE line, which replayRolls parses and answers with a
            // roll of 1.
            replayRolls(game, peer.read(), peer::send);
        }
    }

    /** The threads that scan for hosts: the scanner and its datagram listener. */
    private static Set<Thread> scanThreads() {
        // Matches a thread by any stack frame in the two scanner classes; the join test expects
        // exactly two new ones.
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().matches("com\\.ralvavel\\.(ServerScanner|UdpListener)")) {
                    threads.add(thread);
                }
            }
        });
        return threads;
    }

    private static void advertise(DatagramSocket from, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.ISO_8859_1);
        try {
            // Sent to the address in the lan.broadcast system property, which has to be set for
            // the test run.
            from.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(System.getProperty("lan.broadcast")), PORT));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void appJoinsAHostFromTheList() throws Exception {
        // Stopping a scan that never started does nothing.
        new ServerController().stop();
        // Scan threads left over from earlier tests are taken out of the count below.
        Set<Thread> before = scanThreads();
        LanGamePage lan = openLanPage("Dave");
        ListView list = lan.findViewById(R.id.listview);
        try (ServerSocket host = new ServerSocket();
             DatagramSocket advertiser = new DatagramSocket();
             DatagramSocket ownAddress = new DatagramSocket(new InetSocketAddress(AppState.getInstance().getGameServer().getLocalIp(), 0))) {
            host.setReuseAddress(true);
            host.bind(new InetSocketAddress(PORT));
            // Keeps broadcasting until the list shows one host, because a packet sent before the
            // app listens is never heard.
            until(() -> {
                advertise(advertiser, "Carol");
                return list.getAdapter().getCount() == 1;
            });
            Set<Thread> scanning = scanThreads();
            scanning.removeAll(before);
            // Listing a host must have started exactly two threads: the scanner and its datagram
            // listener.
            assertEquals(2, scanning.size());
            // Broadcasts heard from the device's own address are skipped, and Carol stays listed.
            long end = System.currentTimeMillis() + 3500;
            // Alternates Dave from the own address with Carol from elsewhere for 3.5 seconds, so
            // the list must stay at a single row throughout.
            int[] sent = {0};
            until(() -> {
                if (sent[0]++ % 2 == 0) {
                    advertise(ownAddress, "Dave");
                } else {
                    advertise(advertiser, "Carol");
                }
                return System.currentTimeMillis() > end;
            });
            assertEquals(1, list.getAdapter().getCount());
            TextView row = (TextView) list.getAdapter().getView(0, null, list);
            assertEquals("Carol", row.getText().toString());

            // Clicking Carol makes the app connect, and host, already bound at PORT, accepts the
            // connection below.
            list.performItemClick(row, 0, 0);
            try (Peer peer = new Peer(accept(host))) {
                // As the joining side, the app sends its name as player 2.
                assertEquals("{\"command\":\"Name\",\"data\":\"Dave\",\"playerNumber\":2}", peer.handshake("Carol", 1));
                GamePage game = next(lan, GamePage.class);
                assertEquals("Carol", text(game, R.id.txtPlayerOneName));
                assertEquals("Dave", text(game, R.id.txtPlayertwoName));
                assertEquals("Client", game.getIntent().getStringExtra("I_Am"));

                // The list pauses under the game and stops scanning: its threads end.
                ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause(lan);
                // Stopping the scan must end every thread it started.
                until(() -> scanning.stream().noneMatch(Thread::isAlive));
            }
        }
    }

    @Test
    public void connectManuallyByAddress() throws Exception {
        LanGamePage lan = openLanPage("Erin");
        // An octet of 999 is out of range, so the app answers with the invalid address alert.
        connectManually(lan, "999.1.1.1");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Invalid ip address.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        try (ServerSocket host = new ServerSocket()) {
            host.setReuseAddress(true);
            host.bind(new InetSocketAddress(PORT));
            connectManually(lan, "127.0.0.1");
            try (Peer peer = new Peer(accept(host))) {
                assertEquals("{\"command\":\"Name\",\"data\":\"Erin\",\"playerNumber\":2}", peer.handshake("Frank", 1));
            }
        }
    }

    /** Waits for the app to connect, letting it run meanwhile. */
    private static Socket accept(ServerSocket host) throws IOException {
        // A 20 ms timeout turns the blocking accept into a poll, so until() can run the app's
        // looper between tries.
        host.setSoTimeout(20);
        Socket[] accepted = new Socket[1];
        until(() -> {
            try {
                accepted[0] = host.accept();
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        return accepted[0];
    }

    private static void connectManually(LanGamePage lan, String address) {
        tap(lan, "Connect Manually");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(address);
        // The positive button submits the typed address.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void rematchAndQuitTravelBetweenTheSides() throws Exception {
        LanGamePage lan = openLanPage("Alice");
        try (Peer peer = joinHostingApp(lan)) {
            peer.handshake("Bob", 2);
            GamePage game = next(lan, GamePage.class);
            draw(game);

            // Restart sends REMATCH with Rematch? to the peer and shows a waiting dialog until the
            // reply comes.
            tap(game, "Restart");
            Dialog waiting = ShadowDialog.getLatestDialog();
            assertEquals("{\"command\":\"REMATCH\",\"data\":\"Rematch?\"}", peer.read());
            peer.send("{\"command\":\"REMATCH\",\"data\":\"Yes\"}");
            until(() -> !waiting.isShowing());
            // Once the peer accepts this side's request, the turn is player 2's and this side
            // can't roll.
            assertEquals(2, game.currentTurn);
            assertFalse(game.canRoll);

            // Now the peer asks; the check waits for a new alert other than the waiting dialog
            // that carries the question.
            peer.send("{\"command\":\"REMATCH\",\"data\":\"Rematch?\"}");
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != waiting
                    && ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Rematch?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("{\"command\":\"REMATCH\",\"data\":\"Yes\"}", peer.read());
            // Accepting the peer's request gives the turn to player 1, the host, who may roll.
            assertEquals(1, game.currentTurn);
            assertTrue(game.canRoll);

            // A quit from the peer makes this side the winner.
            peer.send("{\"command\":\"QUIT_GAME\",\"data\":\"Gone\"}");
            until(() -> "You Won".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

            // Back opens the quit confirmation for a result; answering RESULT_OK, as its yes
            // button does, makes the app send its own QUIT_GAME.
            game.onBackPressed();
            shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
            assertEquals("{\"command\":\"QUIT_GAME\",\"data\":\"Gone\"}", peer.read());
        }
    }

    @Test
    public void playerNameIsNeededAndWifiToo() {
        UserDetailPage details = openPlayerPage(true);
        // The name field starts filled with the device model.
        assertEquals(Build.MODEL, text(details, R.id.playerNameText));
        ((EditText) details.findViewById(R.id.playerNameText)).setText("");
        tap(details, "LAN");
        // An empty name stops the LAN button with a toast and starts no page.
        assertEquals("Please enter a player name", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(details).getNextStartedActivity());

        UserDetailPage offline = openPlayerPage(false);
        tap(offline, "LAN");
        // With Wi-Fi disconnected, the LAN button shows an alert instead of opening the page.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You need to connect to a WiFi network"));
        assertNull(shadowOf(offline).getNextStartedActivity());
    }
}
