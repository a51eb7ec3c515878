package com.valvador.snakesandladderslan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Drives the app as a user would: taps, the screen drawing a page, time passing. */
final class AppDriver {
    private AppDriver() {
    }

    /** Lets real threads and the main looper run until the condition holds. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Opens the page that the last tap or message started, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> page) {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    static void tap(Activity page, String label) {
        View view = find(page.getWindow().getDecorView(), label);
        assertNotNull("no " + label, view);
        assertTrue(view.performClick());
        idle();
    }

    static void tap(Activity page, int id) {
        assertTrue(page.findViewById(id).performClick());
        idle();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The local roll went to the peer as this MOVE and moved blue here; the peer's roll of 1 then
     * moves green, or blue again after a 6.
     */
    static void replayRolls(GamePage game, String move, Consumer<String> peer) {
        assertTrue(move, move.startsWith("{\"command\":\"MOVE\",\"data\":\""));
        int rolled = Integer.parseInt(move.replaceAll("\\D", ""));
        until(() -> game.bluePosition != 1);
        assertEquals(rolled, game.diceValue);
        peer.accept("{\"command\":\"MOVE\",\"data\":\"1\"}");
        until(rolled == 6 ? () -> game.bluePosition == 8 : () -> game.greenPosition == 2);
    }

    /** Draws the page's window, as the screen does once a page shows. */
    static void draw(Activity page) {
        View window = page.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }
}
