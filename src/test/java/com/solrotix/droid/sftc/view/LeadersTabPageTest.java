/*
 * Walks the leaders tab through its four categories and through the column buttons that switch the
 * board within a category, checking the headers and the top row. The first helper is the sync
 * point for each step: it waits until the loading view is hidden and the list holds more than one
 * row, then returns the text of row 0. After each setSelection on the category spinner, idle()
 * runs pending main-thread work so that the page handles the new selection before the next check.
 */
package com.solrotix.droid.sftc.view;

import static com.solrotix.droid.sftc.StandIn.click;
import static com.solrotix.droid.sftc.StandIn.holdTasks;
import static com.solrotix.droid.sftc.StandIn.idle;
import static com.solrotix.droid.sftc.StandIn.mainScreen;
import static com.solrotix.droid.sftc.StandIn.tab;
import static com.solrotix.droid.sftc.StandIn.texts;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrotix.droid.sftc.view.util.ColumnButton;
import com.solrotix.streakforcash.R;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the leaderboards, by category and by the column headers that switch boards. */
@RunWith(RobolectricTestRunner.class)
public class LeadersTabPageTest {

	static String first(LeadersTabPage page) {
		ListView list = (ListView) page.findViewById(R.id.leaders_list);
		waitFor("the leaders", () -> page.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE
				&& list.getAdapter().getCount() > 1);
		return texts(list.getAdapter().getView(0, null, list));
	}

	private static String header(LeadersTabPage page, int column) {
		return ((TextView) page.findViewById(column)).getText().toString();
	}

	@Test
	public void eachCategoryAndTheColumnsThatSwitchBoards() {
		LeadersTabPage page = tab(mainScreen(), R.id.leaders_tab, LeadersTabPage.class);
		assertTrue(first(page).startsWith("Streak Master"));
		// Category 0 is shown by default, with a first-column header starting "Curr" and Streak
		// Master on top.
		assertTrue(header(page, R.id.column_one_button).startsWith("Curr"));

		Spinner category = (Spinner) page.findViewById(R.id.category_segment);
		category.setSelection(1);
		idle();
		assertTrue(header(page, R.id.column_one_button).startsWith("Month"));
		assertTrue(first(page).length() > 0);
		category.setSelection(2);
		idle();
		assertTrue(header(page, R.id.column_two_button).startsWith("TB1"));
		assertTrue(first(page).length() > 0);

		category.setSelection(3);
		idle();
		// Category 3 is the one where the fourth column is checked to be visible; its header
		// starts with "Pct".
		assertEquals(View.VISIBLE, page.findViewById(R.id.column_four_button).getVisibility());
		assertTrue(header(page, R.id.column_four_button).startsWith("Pct"));
		assertTrue(header(page, R.id.column_two_button).startsWith("Wins"));
		assertTrue("best streak of all time", first(page).startsWith("Streak Master"));
		// Column buttons re-sort the all-time board: column two puts Old Timer first by wins,
		// column three does so by losses, and column one returns to Streak Master.
		click(page, R.id.column_two_button);
		assertTrue("most wins of all time", first(page).startsWith("Old Timer"));
		click(page, R.id.column_three_button);
		assertTrue("most losses of all time", first(page).startsWith("Old Timer"));
		click(page, R.id.column_one_button);
		assertTrue(first(page).startsWith("Streak Master"));
		ColumnButton best = (ColumnButton) page.findViewById(R.id.column_one_button);
		// An ascending sort shows the label followed by an up-pointing triangle.
		best.setSortDescending(false);
		assertEquals("Best\u25B2", best.getText().toString());
	}

	@Test
	public void aCategoryChosenWhileAnotherLoadsIsTheOneLoaded() {
		LeadersTabPage page = tab(mainScreen(), R.id.leaders_tab, LeadersTabPage.class);
		first(page);
		Spinner category = (Spinner) page.findViewById(R.id.category_segment);
		// With tasks held, two category changes are made before either load completes. After
		// release, the board shown has to be category 3's with column one checked, not the earlier
		// category 1.
		CountDownLatch hold = holdTasks();
		category.setSelection(1);
		idle();
		category.setSelection(3);
		idle();
		hold.countDown();
		assertTrue("best streak of all time", first(page).startsWith("Streak Master"));
		assertEquals(R.id.column_one_button, ((RadioGroup) page.findViewById(R.id.column_segment)).getCheckedRadioButtonId());
	}
}
