/*
 * Starts SplashActivity against the server and checks three things: the hand-off to the main
 * screen, recovery through retry when the server cannot be reached, and push registration. handOff
 * waits until the matchups load is Complete, then advances the main looper three seconds so the
 * splash's delayed work can start the main screen. Only then is the next started activity expected
 * to be MainProgramActivity.
 */
package com.solrotix.droid.sftc.app;

import static com.solrotix.droid.sftc.StandIn.controller;
import static com.solrotix.droid.sftc.StandIn.dialog;
import static com.solrotix.droid.sftc.StandIn.dialogText;
import static com.solrotix.droid.sftc.StandIn.matchupCell;
import static com.solrotix.droid.sftc.StandIn.next;
import static com.solrotix.droid.sftc.StandIn.server;
import static com.solrotix.droid.sftc.StandIn.texts;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.solrotix.droid.sftc.control.LoadingState;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import streakserver.StreakServer;

/** Job: the app starts, the splash loads the config and the day's matchups and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static void handOff() {
		waitFor("the matchups", () -> controller().getMatchupsLoadState() == LoadingState.Complete);
		// Three seconds of looper time let delayed main-thread work run, which is when the splash
		// starts the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void splashLoadsTheDayThenOpensTheMainScreen() {
		server();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		handOff();
		MainProgramActivity main = next(MainProgramActivity.class);
		assertTrue(splash.isFinishing());
		// Matchup cell 203 must list the Dodgers once the day's matchups are loaded.
		assertTrue(texts(matchupCell(main, 203)).contains("Dodgers"));
		// The user agent must end with the manifest's version code, 1.
		assertTrue("the manifest's version code", Program.USER_AGENT_STRING.endsWith("; 1"));
	}

	@Test
	public void unreachableServerOffersRetryAndClose() throws Exception {
		StreakServer server = server();
		// The finally block makes the server reachable again even if an assertion fails, before
		// the retry is clicked.
		server.setReachable(false);
		try {
			Robolectric.buildActivity(SplashActivity.class).setup();
			waitFor("the error dialog", () -> dialog() != null && dialog().isShowing());
			assertTrue(dialogText(), dialogText().contains("Error, unable to reach server"));
		} finally {
			server.setReachable(true);
		}
		// The positive button retries; with the server back, the splash must then hand off as in
		// the first test.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		handOff();
		next(MainProgramActivity.class);
	}

	@Test
	public void splashRegistersForPushAndHandsTheIdToTheController() {
		server();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the alerts token", () -> controller().getAlertsToken() != null);
		String stored = splash.getSharedPreferences("com.solrotix.streakforcash.gcm_prefs", 0).getString("registration_id", null);
		// The stored id must start with the prefix shown and equal the token the controller was
		// given.
		assertTrue(stored.startsWith("000000000000:"));
		assertEquals(stored, controller().getAlertsToken());
	}
}
