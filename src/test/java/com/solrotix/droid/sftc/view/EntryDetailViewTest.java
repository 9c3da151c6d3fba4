/*
 * Opens another player's EntryDetailView from two list screens and checks its stats, its history
 * paging and its close button. The open helper ties the steps together: it waits for enough rows,
 * clicks one, finds the detail view under the page, and waits until the all-time wins text is
 * filled, which shows the stats have loaded. Closing removes the view from the page. While it is
 * open, the leaders page keeps its category chooser disabled.
 */
package com.solrotix.droid.sftc.view;

import static com.solrotix.droid.sftc.StandIn.click;
import static com.solrotix.droid.sftc.StandIn.find;
import static com.solrotix.droid.sftc.StandIn.holdTasks;
import static com.solrotix.droid.sftc.StandIn.idle;
import static com.solrotix.droid.sftc.StandIn.mainScreen;
import static com.solrotix.droid.sftc.StandIn.signIn;
import static com.solrotix.droid.sftc.StandIn.tab;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrotix.droid.sftc.app.MainProgramActivity;
import com.solrotix.streakforcash.R;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: another player's entry, opened from the group standings and from the leaders, then closed. */
@RunWith(RobolectricTestRunner.class)
public class EntryDetailViewTest {

	private static EntryDetailView open(View page, int listId, int row) {
		ListView list = (ListView) page.findViewById(listId);
		waitFor("the rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > row);
		// The row view is built fresh from the adapter and passed with the row number as both
		// position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		EntryDetailView detail = find(page, EntryDetailView.class);
		TextView wins = (TextView) detail.findViewById(R.id.all_time_wins);
		waitFor("the player's stats", () -> wins.getText().length() > 0);
		return detail;
	}

	@Test
	public void fromTheStandingsOfACelebrityGroup() {
		MainProgramActivity activity = mainScreen();
		signIn(activity, "streakmaster");
		MyGroupsTabPage page = tab(activity, R.id.my_groups_tab, MyGroupsTabPage.class);
		// The group buttons become visible only after the signed-in entry's groups have loaded.
		waitFor("the group menu", () -> page.findViewById(R.id.group_2_button).getVisibility() == View.VISIBLE);
		MyGroupsTabPageTest.choose(page, R.id.group_2_button, "Stars and Fans");
		// Row 2 of this group's standings belongs to Streak Master.
		EntryDetailView detail = open(page, R.id.group_list, 2);
		assertEquals("Streak Master", ((TextView) detail.findViewById(R.id.team_name_label)).getText().toString());
		click(detail, R.id.close_button);
		assertNull(find(page, EntryDetailView.class));
	}

	@Test
	public void fromTheAllTimeLeadersWithMoreHistory() {
		LeadersTabPage page = tab(mainScreen(), R.id.leaders_tab, LeadersTabPage.class);
		((Spinner) page.findViewById(R.id.category_segment)).setSelection(3);
		idle();
		// Waits for the all-time board to load before switching its column.
		LeadersTabPageTest.first(page);
		click(page, R.id.column_two_button);
		assertTrue("most wins of all time", LeadersTabPageTest.first(page).startsWith("Old Timer"));
		EntryDetailView detail = open(page, R.id.leaders_list, 0);
		assertTrue(((TextView) detail.findViewById(R.id.team_owner_label)).getText().toString().contains("Hal Story"));
		click(detail, R.id.history_button);
		LinearLayout rows = (LinearLayout) detail.findViewById(R.id.previous_list);
		waitFor("the history", () -> rows.getChildCount() == 41);
		// view_more_row loads the player's next page, adding 40 children to the list.
		click(detail, R.id.view_more_row);
		waitFor("the player's next page", () -> rows.getChildCount() == 81);
		// The category chooser stays disabled while the detail is open, and closing the detail
		// enables it again.
		assertFalse(page.findViewById(R.id.category_segment).isEnabled());
		click(detail, R.id.close_button);
		assertNull(find(page, EntryDetailView.class));
		assertTrue(page.findViewById(R.id.category_segment).isEnabled());
	}

	@Test
	public void historyChosenWhileTheStatsLoadIsLoadedAfterThem() {
		LeadersTabPage page = tab(mainScreen(), R.id.leaders_tab, LeadersTabPage.class);
		LeadersTabPageTest.first(page);
		ListView list = (ListView) page.findViewById(R.id.leaders_list);
		// Tasks are held until the latch is counted down, so the history button is clicked while
		// the stats load is still pending.
		CountDownLatch hold = holdTasks();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		EntryDetailView detail = find(page, EntryDetailView.class);
		click(detail, R.id.history_button);
		// After release, the history requested during the stats load still loads, and its view
		// ends up shown instead of the stats view.
		hold.countDown();
		LinearLayout rows = (LinearLayout) detail.findViewById(R.id.previous_list);
		waitFor("the history", () -> rows.getChildCount() > 0);
		assertTrue(detail.findViewById(R.id.my_entry_history_view).isShown());
		assertFalse(detail.findViewById(R.id.my_entry_stats_view).isShown());
	}
}
