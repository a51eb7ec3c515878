/*
 * Robolectric tests of online play. The app signs in on a HomePage and opens a GamePage through
 * the online mode dialog, while an Opponent, signed in on a helper of its own built on the same
 * home page, creates, joins or leaves rooms through the Games api and sends and records messages
 * as the other player. The home field ties the two sides together: a test's later calls to
 * openOnline and every Opponent reuse that one home page. Room changes and messages arrive
 * asynchronously, so each api call is followed by idle or until before the waiting-room dialog,
 * the game's fields or what the opponent heard are checked.
 */
package com.valvador.snakesandladderslan;

import static com.valvador.snakesandladderslan.AppDriver.draw;
import static com.valvador.snakesandladderslan.AppDriver.idle;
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

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.a;
import com.google.android.gms.games.multiplayer.realtime.g;
import com.google.android.gms.games.multiplayer.realtime.h;
import com.valvador.customdialogs.ChooseOnlinePlayingModeDialog;
import com.valvador.customdialogs.WaitingRoomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
    /** The other player, signed in on a helper of its own and played by the test. */
    static final class Opponent implements h, g, a {
        /**
         * A helper of the Opponent's own, so id() reports this opponent's player rather than the
         * app's signed-in one.
         */
        final com.google.b.a.a.a helper;
        /**
         * Set only by the two callbacks that take a status code and a Room. send and leave read
         * it, so they can be used only after one of those callbacks has run.
         */
        Room room;
        /**
         * Holds, in arrival order, the texts of received messages decoded as UTF-8, plus the
         * markers "connected" and "disconnected" added by two of the callbacks; the tests index
         * into it.
         */
        final List<String> heard = new ArrayList<>();

        Opponent(Activity activity) {
            helper = new com.google.b.a.a.a(activity, 1);
        }

        String id() {
            return Games.Players.getCurrentPlayer(helper.getApiClient()).b();
        }

        RoomConfig.Builder config() {
            // The same object is registered for all three callback roles, so every room event and
            // message for this player lands in room or heard.
            return RoomConfig.a(this).a((a) this).a((g) this);
        }

        void send(String message) {
            // me is the room entry derived from this player's id. Every other entry in the room
            // list gets the message as UTF-8 bytes, so the opponent never sends to itself.
            String me = room.a(id());
            for (String other : room.j()) {
                if (!other.equals(me)) {
                    Games.m.a(helper.getApiClient(), null, message.getBytes(StandardCharsets.UTF_8), room.b(), other);
                }
            }
        }

        void leave() {
            Games.m.a(helper.getApiClient(), this, room.b());
        }

        /**
         * Decodes with the same UTF-8 charset that send encodes with.
         */
        @Override public void a(RealTimeMessage message) { heard.add(new String(message.a(), StandardCharsets.UTF_8)); }
        @Override public void a(int statusCode, Room room) { this.room = room; }
        @Override public void b(int statusCode, Room room) { this.room = room; }
        @Override public void a(int statusCode, String roomId) { }
        @Override public void c(int statusCode, Room room) { heard.add("connected"); }
        @Override public void a(Room room) { }
        @Override public void b(Room room) { }
        @Override public void c(Room room) { }
        @Override public void d(Room room) { heard.add("disconnected"); }
        @Override public void a(Room room, List<String> ids) { }
        @Override public void b(Room room, List<String> ids) { }
        @Override public void c(Room room, List<String> ids) { }
        @Override public void d(Room room, List<String> ids) { }
        @Override public void e(Room room, List<String> ids) { }
        @Override public void f(Room room, List<String> ids) { }
        @Override public void a(String participantId) { }
        @Override public void b(String participantId) { }
    }

    /**
     * JUnit builds a fresh test object for each test, so home is null at the start of every test.
     * It is kept so later calls within one test share a single home page.
     */
    private HomePage home;

    /** Home (its helper is this player's), sign in, Play Online, then the mode's button. */
    private ActivityController<GamePage> openOnline(String mode) {
        if (home == null) {
            home = HomePageTest.launch();
        }
        // Signs in again on each call, before the online button is tapped.
        tap(home, R.id.sign_in_button);
        tap(home, "Play Online");
        ChooseOnlinePlayingModeDialog choose = next(home, ChooseOnlinePlayingModeDialog.class);
        tap(choose, mode);
        // The game page is built from the intent the mode dialog started, so it receives whatever
        // that intent carries about the chosen mode.
        Intent intent = shadowOf(choose).getNextStartedActivity();
        ActivityController<GamePage> game = org.robolectric.Robolectric.buildActivity(GamePage.class, intent).setup();
        draw(game.get());
        return game;
    }

    private static String row(Dialog waiting, int id) {
        return ((TextView) waiting.findViewById(id)).getText().toString();
    }

    @Test
    public void strangersAreMatchedAndRollsTravel() {
        ActivityController<GamePage> controller = openOnline("Play with strangers");
        GamePage game = controller.get();
        // Choosing strangers opens a waiting-room dialog straight away. It shows this player as Me
        // and holds an Auto-match slot until someone joins.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof WaitingRoomDialog);
        assertEquals("Me", row(waiting, R.id.txtPlayerOneNameWaitingRoom));
        assertEquals("Auto-match", row(waiting, R.id.txtPlayerTwoNameWaitingRoom));

        Opponent bob = new Opponent(home);
        // Bob asks for a room with the criteria from RoomConfig.a(1, 1, 0L), and after idle the
        // app is expected to have been matched with him.
        Games.m.a(bob.helper.getApiClient(), bob.config().a(RoomConfig.a(1, 1, 0L)).a());
        idle();
        // Bob's display name is read from his own view of the room, so the name the app shows can
        // be compared with the name the room holds.
        String bobName = bob.room.b_(bob.room.a(bob.id())).f();
        assertEquals(bobName, row(waiting, R.id.txtPlayerTwoNameWaitingRoom));
        assertEquals("Joined", row(waiting, R.id.txtPlayerTwoStatusWaitingRoom));
        // When the match completes, the waiting room closes and the game shows Bob's name and
        // allows rolling.
        assertFalse(waiting.isShowing());
        assertEquals(bobName, text(game, R.id.txtPlayertwoName));
        assertTrue(game.canRoll);

        tap(game, R.id.imgDice);
        until(() -> bob.heard.size() == 2);
        // The test waits for two entries in heard, then hands the second one to replayRolls
        // together with bob.send as the way to answer.
        replayRolls(game, bob.heard.get(1), bob::send);

        // Pausing and stopping the game page makes the opponent's last heard entry a disconnect.
        controller.pause().stop();
        idle();
        assertEquals("disconnected", bob.heard.get(bob.heard.size() - 1));
    }

    @Test
    public void friendJoinsByInvitationAndLeaves() {
        ActivityController<GamePage> controller = openOnline("Play with friends");
        GamePage game = controller.get();
        Opponent bob = new Opponent(home);
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        // Robolectric keeps one list of started pages for the app; emptied, it can hold only a second picker.
        shadowOf(game).clearNextStartedActivities();
        // The picker is a full page: this one stops under it and restarts before the answer.
        controller.pause().stop().restart();
        // The picker's answer carries a players list holding only Bob's id, as if he had been
        // picked.
        shadowOf(game).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("players", new ArrayList<>(Collections.singletonList(bob.id()))));
        controller.resume();
        idle();
        // No second picker is opened after the answer, and the waiting room marks Bob as invited.
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertEquals("Invited", row(waiting, R.id.txtPlayerTwoStatusWaitingRoom));

        ArrayList<Invitation> inbox = Games.k.a(bob.helper.getApiClient()).getParcelableArrayListExtra("invitations");
        // Bob reads his invitations from the extras of the intent that Games.k.a returns and joins
        // the room named by the first one.
        Games.m.b(bob.helper.getApiClient(), bob.config().a(inbox.get(0).e()).a());
        idle();
        // Bob's joining closes the waiting room and lets the app roll.
        assertFalse(waiting.isShowing());
        assertTrue(game.canRoll);

        bob.leave();
        idle();
        // The opponent leaving is shown as an alert with this message.
        assertEquals("Opponent left the game.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void invitationFromTheInboxIsJoined() {
        // Home is launched here so the app's player id can be read before anything is opened;
        // openOnline then reuses this page.
        home = HomePageTest.launch();
        Opponent bob = new Opponent(home);
        String me = Games.Players.getCurrentPlayer(AppState.getInstance().getSignInHelper().getApiClient()).b();
        // Bob opens a room that invites only the app's player, so an invitation is waiting before
        // the inbox is opened.
        Games.m.a(bob.helper.getApiClient(), bob.config().a(new ArrayList<>(Collections.singletonList(me))).a());
        idle();

        GamePage game = openOnline("Check invitations").get();
        ShadowActivity.IntentForResult inbox = shadowOf(game).getNextStartedActivityForResult();
        // The invitation list is taken from the intent the game sent to the inbox, and the first
        // entry is handed back as the chosen one.
        ArrayList<Invitation> invitations = inbox.intent.getParcelableArrayListExtra("invitations");
        shadowOf(game).receiveResult(inbox.intent, Activity.RESULT_OK,
                new Intent().putExtra("invitation", invitations.get(0)));
        idle();
        assertEquals("connected", bob.heard.get(0));
        // Bob is told he is connected, and the app, having joined by invitation, may not roll yet.
        assertFalse(game.canRoll);

        bob.send("{\"command\":\"MOVE\",\"data\":\"3\"}");
        // Bob's MOVE message with data 3 moves blue 3 squares on from 1 to 4, and the turn passes
        // to player 2.
        until(() -> game.bluePosition == 4);
        assertEquals(2, game.currentTurn);
        bob.leave();
    }

    @Test
    public void cancellingAPickerOrTheWaitingRoomGoesHome() {
        GamePage friends = openOnline("Play with friends").get();
        // Cancelling the friend picker makes the game start HomePage.
        shadowOf(friends).receiveResult(shadowOf(friends).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(HomePage.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());

        // This second call in the same test reuses home. The picker is answered with a fresh
        // Opponent's id, so the waiting room opens, and cancelling it also leads home.
        GamePage waiting = openOnline("Play with friends").get();
        shadowOf(waiting).receiveResult(shadowOf(waiting).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("players", new ArrayList<>(Collections.singletonList(new Opponent(home).id()))));
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(HomePage.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
    }
}
