/*
 * Robolectric tests that play the local modes the way a user would. Each one opens home, taps a
 * mode button and then a board size, and receives a GamePage to check turns, rolls, the board's
 * move reports, sound, restart, the quit round trip and the result screen. Moves finish
 * asynchronously, so each roll or move is followed by an until on a page field, a toast or a
 * report count before anything is asserted. Rolls made through rollDice with fixed values give
 * known squares on the small board, and the traces below rely on them.
 */
package com.valvador.snakesandladderslan;

import static com.valvador.snakesandladderslan.AppDriver.draw;
import static com.valvador.snakesandladderslan.AppDriver.next;
import static com.valvador.snakesandladderslan.AppDriver.tap;
import static com.valvador.snakesandladderslan.AppDriver.text;
import static com.valvador.snakesandladderslan.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvador.board.GameBoard;
import com.valvador.customdialogs.GameSizeDialog;
import com.valvador.customdialogs.QuitConfirmationDialog;
import com.valvador.customdialogs.RematchDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalGameTest {
    /** Home, then the game's button, then the board size, as a user goes. */
    private static GamePage openGame(String mode, String board) {
        HomePage home = HomePageTest.launch();
        tap(home, mode);
        // next is given the page that was just tapped and the class expected to open from it, so
        // each step's result is the object tapped in the following step.
        GameSizeDialog size = next(home, GameSizeDialog.class);
        tap(size, board);
        GamePage page = next(size, GamePage.class);
        // The page is drawn before it is returned, since the tests read view positions and tap
        // views on it.
        draw(page);
        return page;
    }

    @Test
    public void computerAnswersTheSinglePlayersRoll() {
        GamePage page = openGame("Single Player", "Big board");
        assertEquals("Computer", text(page, R.id.txtPlayertwoName));

        // The loop runs at most ten times so a run of low rolls cannot hang the test, and it stops
        // as soon as greenPosition has passed 1.
        for (int roll = 0; roll < 10 && page.greenPosition <= 1; roll++) {
            tap(page, R.id.imgDice);
            // Rolling is blocked straight after the tap, and the until waits for it to be allowed
            // again before the next tap.
            assertFalse(page.canRoll);
            until(() -> page.canRoll);
        }
        assertTrue(page.greenPosition > 1);
        // Once every roll has settled, the turn is back with player 1.
        assertEquals(1, page.currentTurn);
    }

    @Test
    public void twoPlayersTakeTurnsUntilOneLandsOnTheLastSquare() {
        GamePage page = openGame("Two Player", "Small board");
        assertEquals("Player Two", text(page, R.id.txtPlayertwoName));

        // A 2 from square 1 reaches 3, and blue ends on 22, matching the jump report the board
        // test gets for the same roll.
        page.rollDice(2);
        until(() -> page.currentTurn == 2);
        assertEquals(22, page.bluePosition);
        page.rollDice(1);
        until(() -> page.currentTurn == 1);
        // Green starts on 1, and a roll of 1 puts it on 2.
        assertEquals(2, page.greenPosition);
        page.rollDice(6);
        until(() -> page.bluePosition == 28);
        // After 22 + 6 = 28, player 1 is told to play again and keeps the turn, so a 6 gives an
        // extra roll.
        assertEquals("Play again", ShadowToast.getTextOfLatestToast());
        assertEquals(1, page.currentTurn);
        page.rollDice(2);
        // A 2 from 28 reaches 30, the square that ends the game, and no more rolls are allowed
        // after the win message.
        until(() -> "Player 1 wins.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.canRoll);
    }

    @Test
    public void boardMovesJumpsAndReportsEachMove() {
        GamePage page = openGame("Two Player", "Small board");
        final List<String> reports = new ArrayList<>();
        // The board reports each move through this handler. The report is built from msg.what when
        // the message has no data bundle, and otherwise from the bundle's first key and its int
        // value, so a jump and the landing square become separate entries.
        GameBoard board = new GameBoard(page, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reports.add(msg.getData().isEmpty() ? "jump " + msg.what : msg.getData().keySet().iterator().next()
                        + " " + msg.getData().getInt(msg.getData().keySet().iterator().next()));
            }
        }, 102);
        // The test board replaces the page's own middle view, so its moves run inside a drawn
        // page.
        LinearLayout middle = page.findViewById(R.id.middleLayout);
        middle.removeAllViews();
        middle.addView(board, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        draw(page);

        board.moveBlue(2);
        until(() -> reports.size() == 2);
        // From square 1, a move of 2 lands on 3. It is reported first as a jump with what 1, then
        // as blue landing on 22.
        assertEquals(List.of("jump 1", "blueMoved 22"), reports);
        board.moveGreen(16);
        until(() -> reports.size() == 4);
        // From 1, a move of 16 reaches 17. The board reports a jump with what 2, and green ends on
        // 4.
        assertEquals(List.of("jump 2", "greenMoved 4"), reports.subList(2, 4));
        board.moveBlue(9);
        until(() -> reports.size() == 5);
        // 22 + 9 = 31 overshoots, so blue stays on 22 and only one report arrives, with no jump.
        assertEquals("blueMoved 22", reports.get(4));
        board.moveBlue(8);
        until(() -> reports.size() == 6);
        // 22 + 8 = 30 lands exactly and is reported as a plain move.
        assertEquals("blueMoved 30", reports.get(5));
    }

    @Test
    public void soundRestartAndQuitConfirmation() {
        GamePage page = openGame("Two Player", "Small board");
        tap(page, R.id.btnVolume);
        assertEquals(0, page.volume);
        // The first tap mutes, setting volume to 0 and the mute drawable; the second tap switches
        // the drawable back.
        assertEquals(R.drawable.sound_mute, shadowOf(page.findViewById(R.id.btnVolume).getBackground()).getCreatedFromResId());
        tap(page, R.id.btnVolume);
        assertEquals(R.drawable.sound_unmute, shadowOf(page.findViewById(R.id.btnVolume).getBackground()).getCreatedFromResId());

        page.rollDice(1);
        until(() -> page.currentTurn == 2);
        tap(page, "Restart");
        // Restart gives the turn back to player 1 and allows rolling again, even though player 2
        // was to move.
        assertEquals(1, page.currentTurn);
        assertTrue(page.canRoll);
        draw(page);
        // Index 0 of the grid is taken as square one's cell and index 30 as the blue coin. Equal
        // left and top values show the coin was put back on square one.
        GridLayout grid = (GridLayout) ((LinearLayout) page.findViewById(R.id.gameLayout)).getChildAt(0);
        View cellOne = grid.getChildAt(0), blueCoin = grid.getChildAt(30);
        assertEquals(cellOne.getLeft(), blueCoin.getLeft());
        assertEquals(cellOne.getTop(), blueCoin.getTop());
        page.rollDice(1);
        until(() -> page.currentTurn == 2);
        // A roll of 1 after restart gives square 2, which confirms that blue restarted from 1.
        assertEquals(2, page.bluePosition);

        // Answering No starts nothing, so null comes back; Yes starts HomePage.
        assertNull(answerQuit(page, "No"));
        Intent home = answerQuit(page, "Yes");
        assertEquals(HomePage.class.getName(), home.getComponent().getClassName());
    }

    /** Back, then the quit dialog's answer handed back to the game; returns the page the game opens. */
    private static Intent answerQuit(GamePage page, String answer) {
        page.onBackPressed();
        // Back must start the quit dialog for a result with this request code, or the test fails
        // here.
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1221, asked.requestCode);
        // Clearing the app's started pages means the page read at the end can only be one the game
        // started after receiving the answer.
        shadowOf(page).clearNextStartedActivities();
        QuitConfirmationDialog quit = Robolectric.buildActivity(QuitConfirmationDialog.class, asked.intent).setup().get();
        tap(quit, answer);
        assertTrue(quit.isFinishing());
        // The dialog's result code is handed back to the game without a data intent, which is how
        // the game learns the answer.
        shadowOf(page).receiveResult(asked.intent, shadowOf(quit).getResultCode(), null);
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void resultScreenShowsWinOrLoss() throws Exception {
        ComponentName screen = new ComponentName("com.valvador.snakesandladderslan", RematchDialogActivity.class.getName());
        // getActivityInfo throws NameNotFoundException when the result screen is not declared for
        // this package, which fails the test before either result is built.
        RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(screen, 0);
        assertResult(true, R.drawable.win_icon, "You won!");
        assertResult(false, R.drawable.lose_icon, "You lose");
    }

    /**
     * Starts the result screen with a YOU_WON extra, then checks which drawable resource the icon
     * was built from and the text shown.
     */
    private static void assertResult(boolean won, int icon, String text) {
        Activity result = Robolectric.buildActivity(RematchDialogActivity.class,
                new Intent().putExtra("YOU_WON", won)).setup().get();
        assertEquals(icon, shadowOf(((ImageView) result.findViewById(R.id.imgWinLoseIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(text, text(result, R.id.txtWinLose));
    }
}
