/*
 * Checks rules inside Controller and ServerTask that the request tests depend on: the private
 * version comparison, reached by reflection; the single in-flight guard shared by group changes;
 * how sign-out and a restart treat a stored alert token and a saved SWID; and which exception a
 * failed download keeps. Each test starts from loadedController() and polls with waitFor, because
 * the Controller's requests complete asynchronously.
 */
package com.solrotix.droid.sftc.control;

import static com.solrotix.droid.sftc.StandIn.loadedController;
import static com.solrotix.droid.sftc.StandIn.run;
import static com.solrotix.droid.sftc.StandIn.signInNewPlayer;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.Matchup;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xml.sax.SAXParseException;

import streakserver.StreakServer;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest {

	/**
	 * Calls the private static compareVersionStrings through Robolectric's ReflectionHelpers, so
	 * renaming it or changing its (String, String, int) parameters fails only at run time. Every
	 * call here passes 1 as the int.
	 */
	private static int compare(String a, String b) {
		return ReflectionHelpers.callStaticMethod(Controller.class, "compareVersionStrings",
				ClassParameter.from(String.class, a), ClassParameter.from(String.class, b), ClassParameter.from(int.class, 1));
	}

	@Test
	public void versionsCompareOnTheirFirstTwoParts() {
		assertEquals(1, compare("2.1", "2.0.3"));
		assertEquals(0, compare("3.2", "3.2.1"));
		// 1.2 against 1.10 gives -1, so the parts compare as numbers (2 < 10) and not as text,
		// where "1.2" would sort after "1.10". 3.2 against 3.2.1 gives 0 because the third part is
		// ignored.
		assertEquals(-1, compare("1.2", "1.10"));
		// A version with a single part and one with a letter in a part both throw
		// NumberFormatException. The exception has to reach this catch as itself for the test to
		// pass.
		for (String bad : new String[] {"2", "1.2b"}) {
			try {
				compare(bad, "1.0");
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}
	}

	@Test
	public void oneLoadAtATimeForEachKindOfChange() {
		Controller controller = loadedController();
		signInNewPlayer(controller);
		Group group = new Group();
		group.setGroupId(12);
		// The boolean says whether the request was started. The second argument is the join
		// password, empty here.
		assertTrue(controller.beginJoinGroup(group, ""));
		assertFalse("join, leave, create and update share one guard", controller.beginLeaveGroup(group));
		waitFor("the join", () -> controller.getGroupChangeLoadState() == LoadingState.Complete);
		// Leave is accepted once the join's load state reaches Complete. The test does not wait
		// for the leave before saving a pick, and the PENDING status checked below shows the save
		// still went through.
		assertTrue(controller.beginLeaveGroup(group));

		// Keeps the last unlocked matchup of the day, not the first. A day with none leaves open
		// null, and the next line then fails.
		Matchup open = null;
		for (Matchup m : controller.getMatchupList())
			if (!m.isLocked())
				open = m;
		controller.beginSavePick(open.getMatchupId(), open.getOpponent1().getOpponentId());
		// Sent while the save is still in progress. The final status shows the concede was dropped
		// rather than queued behind the save.
		controller.beginConcedePick(open.getMatchupId());
		waitFor("the pick", () -> controller.getSavePickLoadState() == LoadingState.Complete);
		controller.beginLoadMatchups(null);
		waitFor("the day", () -> controller.getMatchupsLoadState() == LoadingState.Complete);
		// String.valueOf yields "null" instead of throwing if the status is null, so a missing
		// status fails as a mismatch.
		assertEquals("the forfeit asked during the save was dropped", "PENDING",
				String.valueOf(controller.getEntry().getCurrentSelection().getSelectionStatus()));
	}

	@Test
	public void signOutForgetsTheAlertsOfThePlayerWhoLeft() {
		Controller controller = loadedController();
		controller.setAlertsToken("device-2");
		String swid = signInNewPlayer(controller);
		// Because the token is set before sign-in, signing in subscribes the new player. The token
		// is then stored under the player's SWID followed by ".alertToken".
		waitFor("the subscription", () -> controller.getAlertsSubscription());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("device-2", prefs.getString(swid + ".alertToken", null));

		controller.signOut();
		// Waits both for the alerts request to settle and for the stored token key to be removed.
		waitFor("the unsubscribe", () -> controller.getAlertsLoadState() != LoadingState.InProgress && !prefs.contains(swid + ".alertToken"));
		// A braced SWID is written by hand, so init() below has to strip the braces to report the
		// bare value.
		prefs.edit().putString("SWID", "{" + swid + "}").commit();
		// A second Controller on the same application context acts as a restart. It signs in from
		// the saved SWID alone and reports no subscription once the token key is gone.
		Controller restarted = new Controller(RuntimeEnvironment.getApplication());
		restarted.init();
		assertEquals("braces are stripped", swid, restarted.getSWID());
		assertEquals(SignInState.Complete, restarted.getSignInState());
		assertFalse(restarted.getAlertsSubscription());
	}

	/** A task that fetches one page of the stand-in and parses it as a response. */
	static class PageTask extends ServerTask<Object> {
		final String mPath;
		PageTask(String path) { mPath = path; }
		@Override
		public boolean perform() {
			// The boolean from download is the task's result. A failure is read back through
			// getException().
			return download(StreakServer.HOST + mPath, new ServerHandler());
		}
	}

	@Test
	public void aFailedDownloadKeepsItsRawCause() {
		loadedController();
		PageTask notXml = new PageTask("/pages/rules");
		// run executes the task with a plain Object as its delegate, since these checks read only
		// the task itself.
		run(notXml, new Object());
		// A page that is not XML fails in the parser, and the task keeps the SAXParseException
		// itself rather than a wrapper.
		assertTrue(notXml.getException() instanceof SAXParseException);
		PageTask missing = new PageTask("/pages/missing");
		run(missing, new Object());
		// A missing page surfaces as an IOException.
		assertTrue(missing.getException() instanceof IOException);
		PageTask refused = new PageTask(StreakServer.ROOT + "savePick?swid=%7Bnull%7D&matchupID=1&opponentID=1");
		run(refused, new Object());
		// A well-formed error reply becomes a ServerException whose message is the server's error
		// code.
		assertTrue(refused.getException() instanceof ServerException);
		assertEquals("SECURITY_ERROR", refused.getException().getMessage());
		PageTask fine = new PageTask(StreakServer.ROOT + "currentLeaderboard");
		run(fine, new Object());
		assertNull(fine.getException());
	}
}
