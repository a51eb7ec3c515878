/*
 * Robolectric tests of the Bluetooth game flow from the player page: finding a device and joining
 * it, hosting while discoverable, and reporting failed connections. Two shadows make the radio's
 * on or off state matter, because listening and creating a socket throw IOException while
 * Bluetooth is off. HostRadio also keeps the last listening socket, so a test can connect a device
 * to it. The test plays the remote device by reading what the app wrote to a link's output sink
 * and by feeding bytes into its input stream.
 */
package com.valvador.snakesandladderslan;

import static com.valvador.snakesandladderslan.AppDriver.draw;
import static com.valvador.snakesandladderslan.AppDriver.idle;
import static com.valvador.snakesandladderslan.AppDriver.next;
import static com.valvador.snakesandladderslan.AppDriver.tap;
import static com.valvador.snakesandladderslan.AppDriver.text;
import static com.valvador.snakesandladderslan.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothGameTest.HostRadio.class, BluetoothGameTest.RemoteDevice.class})
public class BluetoothGameTest {
    /** The radio, which also lets the test reach the socket the app listens on; switched off, it can't listen. */
    @Implements(BluetoothAdapter.class)
    public static class HostRadio extends ShadowBluetoothAdapter {
        /**
         * Static, so it holds the socket from the most recent listen across the class;
         * hostsWhileDiscoverable reads it after its last host().
         */
        static BluetoothServerSocket listening;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // Checked before the shadow's own listen, so a hosting attempt with the radio off
            // fails as the first host() in hostsWhileDiscoverable expects.
            if (!isEnabled()) {
                throw new IOException("Bluetooth is off");
            }
            listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
            return listening;
        }
    }

    /** A found device, whose socket can't be made while the radio is off. */
    @Implements(BluetoothDevice.class)
    public static class RemoteDevice extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Looks at the default adapter, so the test's setEnabled(false) makes a row click fail
            // to create its socket.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new IOException("Bluetooth is off");
            }
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    /** The remote device, played by the test through the link's streams. */
    private static String read(BluetoothSocket link) throws IOException {
        // The sink holds the bytes the app wrote to the link; polling available() lets the looper
        // and threads run until some arrive.
        InputStream in = shadowOf(link).getOutputStreamSink();
        until(() -> {
            try {
                return in.available() > 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        byte[] buffer = new byte[1024];
        // Returns what one read yields, at most 1024 bytes, so each call expects one whole message
        // to be waiting.
        return new String(buffer, 0, in.read(buffer), StandardCharsets.UTF_8);
    }

    private static void send(BluetoothSocket link, String message) throws IOException {
        // Bytes written here are what the app reads from the link's input stream, flushed straight
        // away.
        shadowOf(link).getInputStreamFeeder().write(message.getBytes(StandardCharsets.UTF_8));
        shadowOf(link).getInputStreamFeeder().flush();
    }

    private static String name(String name, int playerNumber) {
        // Builds the handshake JSON; name("Alice", 2) gives
        // {"command":"Name","data":"Alice","playerNumber":2}.
        return "{\"command\":\"Name\",\"data\":\"" + name + "\",\"playerNumber\":" + playerNumber + "}";
    }

    private static BluetoothGamePage openBluetoothPage(String name) {
        // Wi-Fi is reported as disconnected here, and the Bluetooth button still has to lead on to
        // BluetoothGamePage.
        UserDetailPage details = LanGameTest.openPlayerPage(false);
        ((EditText) details.findViewById(R.id.playerNameText)).setText(name);
        tap(details, "Bluetooth");
        return next(details, BluetoothGamePage.class);
    }

    /** Switches Bluetooth on when asked, then a scan finds the given devices and one named Bob, and lists them. */
    private static BluetoothDevice findBob(BluetoothGamePage page, ListView list, BluetoothDevice... foundFirst) {
        // Opening the page must first ask to enable Bluetooth; that request is answered OK only
        // after the radio is on, and discovery must then be running.
        ShadowActivity.IntentForResult ask = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // Cleared so that later next() and result lookups see only activities started after this
        // point.
        shadowOf(page).clearNextStartedActivities();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(page).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // Bob is broadcast after the other devices, so his row sits at index foundFirst.length;
        // with one nameless device found first, Bob is row 1.
        BluetoothDevice bob = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bob).setName("Bob");
        for (BluetoothDevice device : foundFirst) {
            page.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            idle();
        }
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bob));
        idle();
        assertEquals("Bob", ((TextView) list.getChildAt(foundFirst.length)).getText().toString());
        return bob;
    }

    @Test
    public void connectsToAFoundDeviceAndPlays() throws Exception {
        BluetoothGamePage page = openBluetoothPage("Alice");
        ListView list = page.findViewById(R.id.listview);
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        BluetoothSocket link = findBob(page, list, nameless).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // A device found without a name is listed with empty text.
        assertEquals("", ((TextView) list.getChildAt(0)).getText().toString());

        // Clicking Bob's row connects; the joining app sends its name as player 2 and the reply
        // names Bob player 1, so Bob comes first on the game page.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(name("Alice", 2), read(link));
        send(link, name("Bob", 1));
        GamePage game = next(page, GamePage.class);
        assertEquals("Bob", text(game, R.id.txtPlayerOneName));
        assertEquals("Alice", text(game, R.id.txtPlayertwoName));
        draw(game);

        // The peer's roll of 1 moves blue from 1 to 2 and passes the turn to player 2, which is
        // this side.
        send(link, "{\"command\":\"MOVE\",\"data\":\"1\"}");
        until(() -> game.currentTurn == 2);
        assertEquals(2, game.bluePosition);
        tap(game, R.id.imgDice);
        // Only the command is checked, since the test doesn't fix the rolled value.
        assertTrue(read(link).startsWith("{\"command\":\"MOVE\""));

        // Bob hangs up: the app closes its end of the link.
        shadowOf(link).getInputStreamFeeder().close();
        // Closing the feeder ends the app's input stream, and the app must then close the socket
        // on its side.
        until(() -> !link.isConnected());
    }

    @Test
    public void hostsWhileDiscoverable() throws Exception {
        // On while the page opens, then off, so the first hosting attempt can't listen and shows
        // the error toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothGamePage page = openBluetoothPage("Alice");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host(page);
        until(() -> "Error in connection. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling the waiting dialog must hand the Host button back.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(page.findViewById(R.id.btnHostGame).isEnabled());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host(page);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertFalse(page.findViewById(R.id.btnHostGame).isEnabled());
        // Dropping from discoverable to only connectable dismisses the waiting dialog and
        // re-enables Host, even though no device has joined.
        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
        idle();
        assertFalse(waiting.isShowing());
        assertTrue(page.findViewById(R.id.btnHostGame).isEnabled());

        host(page);
        // A device connects to the socket the app listens on, and the host speaks first, naming
        // itself player 1.
        BluetoothSocket link = shadowOf(HostRadio.listening).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
        assertEquals(name("Alice", 1), read(link));
        send(link, name("Bob", 2));
        GamePage game = next(page, GamePage.class);
        assertEquals("Alice", text(game, R.id.txtPlayerOneName));
        assertEquals("Bob", text(game, R.id.txtPlayertwoName));
        // The I_Am extra tells the host's game page that it is the server.
        assertEquals("Server", game.getIntent().getStringExtra("I_Am"));
    }

    private static void host(BluetoothGamePage page) {
        tap(page, "Host");
        ShadowActivity.IntentForResult ask = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.intent.getAction());
        shadowOf(page).clearNextStartedActivities();
        // For a discoverable request, Android returns the granted duration in seconds as the
        // result code, so 300 stands for an accepted request.
        shadowOf(page).receiveResult(ask.intent, 300, null);
    }

    @Test
    public void failedConnectionIsReported() throws Exception {
        BluetoothGamePage page = openBluetoothPage("Alice");
        ListView list = page.findViewById(R.id.listview);
        BluetoothSocket link = findBob(page, list).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Counted first, so that each failure must add exactly one toast rather than only change
        // the latest text.
        int shown = ShadowToast.shownToastCount();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The row view comes from the adapter; row 0 is Bob because no other device was found
        // first.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        until(() -> ShadowToast.shownToastCount() == shown + 1);
        assertEquals("Error in connection. Please try again.", ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the radio back on, the socket's connect itself is made to throw, so this toast must
        // come from a failed connect rather than from a failed socket creation.
        shadowOf(link).setConnectException(new IOException("out of range"));
        link.close();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        until(() -> ShadowToast.shownToastCount() == shown + 2);
        assertEquals("Error in connection. Please try again.", ShadowToast.getTextOfLatestToast());
    }
}
