/*
 * Drives the My Entry tab under Robolectric as a user would: each test builds a fresh main screen,
 * reaches the page through tab, and signs in either from the tab's own button followed by logIn or
 * up front with signIn. Stats, history and renames fill in some time after the clicks that ask for
 * them, so each check on such data waits first on a visible sign that it has arrived. Renaming
 * goes out to RenameEntryActivity, from the tab or from Settings, and the tests look for the new
 * name on the tab once that activity is finishing.
 */
package com.solrotix.droid.sftc.view;

import static com.solrotix.droid.sftc.StandIn.click;
import static com.solrotix.droid.sftc.StandIn.dialogText;
import static com.solrotix.droid.sftc.StandIn.logIn;
import static com.solrotix.droid.sftc.StandIn.mainScreen;
import static com.solrotix.droid.sftc.StandIn.next;
import static com.solrotix.droid.sftc.StandIn.signIn;
import static com.solrotix.droid.sftc.StandIn.tab;
import static com.solrotix.droid.sftc.StandIn.texts;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotix.droid.sftc.app.MainProgramActivity;
import com.solrotix.droid.sftc.app.RenameEntryActivity;
import com.solrotix.streakforcash.R;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the My Entry tab: stats, pick history, and renaming the entry. */
@RunWith(RobolectricTestRunner.class)
public class MyEntryTabPageTest {

	/**
	 * Reads the text of the TextView with this id under root; an id missing from root gives a
	 * NullPointerException and a view of another type gives a ClassCastException, and either fails
	 * the test.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void signedOutShowsSignInAndLoadsNothing() {
		MyEntryTabPage page = tab(mainScreen(), R.id.my_entry_tab, MyEntryTabPage.class);
		assertEquals(View.VISIBLE, page.findViewById(R.id.sign_in_view).getVisibility());
		assertEquals("Sign in to see your entry", text(page, R.id.sign_in_message));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.loading_view).getVisibility());
		assertEquals("", text(page, R.id.all_time_wins));
	}

	@Test
	public void statsOfTheEntrySignedInFromMyEntry() {
		MyEntryTabPage page = tab(mainScreen(), R.id.my_entry_tab, MyEntryTabPage.class);
		click(page, R.id.sign_in_button);
		logIn("streakmaster");
		// The counts arrive only after sign-in, so the sign-in view is checked once the wins field
		// has text; the entry name gets its own wait because it may fill in later than the counts.
		waitFor("the stats", () -> text(page, R.id.all_time_wins).length() > 0);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.sign_in_view).getVisibility());
		waitFor("the entry's name", () -> text(page, R.id.entry_name).equals("Streak Master"));
		assertEquals("3", text(page, R.id.all_time_wins));
		assertEquals("0", text(page, R.id.all_time_losses));
		// Each row of winning_pct_list reads sport, a newline, then wins-losses-pushes, so NHL
		// 1-0-1 is the one win and one push named in the message.
		assertTrue(texts(page.findViewById(R.id.winning_pct_list)).contains("NFL\n1-0-0"));
		assertTrue("a win and a push", texts(page.findViewById(R.id.winning_pct_list)).contains("NHL\n1-0-1"));
	}

	@Test
	public void pickHistoryAndViewMore() {
		MainProgramActivity activity = mainScreen();
		// Unlike the test above, this one signs in before the tab is opened, so the page comes up
		// already signed in.
		signIn(activity, "historian");
		MyEntryTabPage page = tab(activity, R.id.my_entry_tab, MyEntryTabPage.class);
		waitFor("the stats first", () -> text(page, R.id.all_time_wins).length() > 0);
		// History is asked for only once the stats are on screen.
		click(page, R.id.history_button);
		LinearLayout rows = (LinearLayout) page.findViewById(R.id.previous_list);
		waitFor("the history", () -> rows.getChildCount() > 0);
		// One row for the current streak plus a first page of 40 past picks gives 41 rows.
		assertEquals("the current streak of one loss and 40 past picks", 41, rows.getChildCount());
		assertTrue(texts(page.findViewById(R.id.most_recent_cell)).contains("Archive game 1"));
		View viewMore = page.findViewById(R.id.view_more_row);
		assertEquals(View.VISIBLE, viewMore.getVisibility());
		viewMore.performClick();
		// View more adds the next 40 picks: 41 + 40 = 81 rows.
		waitFor("the next page", () -> rows.getChildCount() == 81);
	}

	@Test
	public void renameFromMyEntry() {
		MainProgramActivity activity = mainScreen();
		// A random user name gives each run an entry of its own, so the names set here are not
		// seen by tests that sign in with a fixed name.
		signIn(activity, "renamer-" + UUID.randomUUID());
		MyEntryTabPage page = tab(activity, R.id.my_entry_tab, MyEntryTabPage.class);
		click(page, R.id.entry_button);
		RenameEntryActivity rename = next(RenameEntryActivity.class);
		EditText name = (EditText) rename.findViewById(R.id.entry_name_edit);

		// An empty name is refused at once, so the error label is read with no wait.
		name.setText("");
		click(rename.getWindow().getDecorView(), R.id.rename_entry_button);
		assertEquals("Invalid Entry Name", text(rename.getWindow().getDecorView(), R.id.error_label));

		name.setText("Heck Yeah");
		click(rename.getWindow().getDecorView(), R.id.rename_entry_button);
		// This name gets past the empty-name check and is turned down only later, so the error is
		// waited for before its text is compared.
		waitFor("the refusal", () -> text(rename.getWindow().getDecorView(), R.id.error_label).length() > 0);
		assertEquals("Name not allowed", text(rename.getWindow().getDecorView(), R.id.error_label));

		name.setText("Comeback Kid");
		click(rename.getWindow().getDecorView(), R.id.rename_entry_button);
		// A valid name makes the rename screen finish; by then the tab is expected to hold the new
		// name, which is read with no further wait.
		waitFor("the rename", rename::isFinishing);
		assertEquals("Comeback Kid", text(page, R.id.entry_name));
	}

	@Test
	public void renameFromSettingsNeedsSignIn() {
		MainProgramActivity activity = mainScreen();
		SettingsView settings = tab(activity, R.id.settings_tab, SettingsView.class);
		click(settings, R.id.entry_button);
		// Signed out, the Settings button opens a dialog instead of the rename screen; its title
		// and message come back joined by a newline.
		assertEquals("Sign In Required\nPlease sign in to access your entry.", dialogText());

		signIn(activity, "renamer-" + UUID.randomUUID());
		click(settings, R.id.entry_button);
		RenameEntryActivity rename = next(RenameEntryActivity.class);
		((EditText) rename.findViewById(R.id.entry_name_edit)).setText("Settings Star");
		click(rename.getWindow().getDecorView(), R.id.rename_entry_button);
		waitFor("the rename", rename::isFinishing);
		// The tab is first opened only after the rename, so the new name must reach it without the
		// page having been on screen during the change.
		MyEntryTabPage page = tab(activity, R.id.my_entry_tab, MyEntryTabPage.class);
		assertEquals("Settings Star", text(page, R.id.entry_name));
	}
}
