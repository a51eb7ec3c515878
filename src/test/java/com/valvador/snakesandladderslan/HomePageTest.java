/*
 * Robolectric tests of the launcher page: its signed-out starting state, signing in and keeping
 * that state across a fresh launch, and the More games and Exit buttons. launch() resolves the
 * launcher intent from the package manager, so every test also checks that the manifest's launcher
 * is HomePage.
 */
package com.valvador.snakesandladderslan;

import static com.valvador.snakesandladderslan.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    @Before
    public void signOut() {
        // Skipped when AppState holds no helper; the helper lives in the AppState instance, so it
        // can outlast a single page and test.
        if (AppState.getInstance().getSignInHelper() != null) {
            AppState.getInstance().getSignInHelper().d();
        }
    }

    /** The launcher that the manifest names, started through the Application. */
    static HomePage launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomePage.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(HomePage.class, launcher).setup().get();
    }

    @Test
    public void startsSignedOutWithItsButtons() {
        HomePage home = launch();

        assertTrue(home.getApplication() instanceof SnakesAndLadders);
        assertEquals(View.VISIBLE, home.findViewById(R.id.sign_in_button).getVisibility());
        assertFalse(home.findViewById(R.id.btnPlayOnline).isEnabled());
        // With no sign-in done, launching the page leaves a sign-in failure toast.
        assertEquals("Sign in failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(5894, home.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void signingInEnablesOnlinePlayAndOutlivesThePage() {
        HomePage home = launch();
        tap(home, R.id.sign_in_button);

        assertEquals(View.GONE, home.findViewById(R.id.sign_in_button).getVisibility());
        assertTrue(home.findViewById(R.id.btnPlayOnline).isEnabled());
        // A second launch builds a new page, so the signed-in state has to come from AppState and
        // not from the first page.
        HomePage again = launch();
        assertEquals(View.GONE, again.findViewById(R.id.sign_in_button).getVisibility());
        assertTrue(again.findViewById(R.id.btnPlayOnline).isEnabled());
    }

    @Test
    public void moreGamesOpensTheMarketAndExitCloses() {
        HomePage home = launch();
        tap(home, "More games");
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Only the scheme is checked, so any market link passes.
        assertEquals("market", market.getData().getScheme());

        tap(home, "Exit");
        // Exit finishes the page instead of starting another one.
        assertTrue(home.isFinishing());
    }
}
