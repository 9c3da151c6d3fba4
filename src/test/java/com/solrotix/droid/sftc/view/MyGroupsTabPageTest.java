/*
 * Exercises the My Groups tab under Robolectric: signing in from the tab, the group menu, one
 * group's standings in a ListView with a column sort and paging, the actions dialog, and picking a
 * second group while the first is still loading. After a group button is clicked, the main
 * looper's clock is moved on by a second, and the test then waits on the group_name text. The
 * latch from holdTasks is counted down only after both groups are picked, so both picks are made
 * while that work is held back.
 */
package com.solrotix.droid.sftc.view;

import static com.solrotix.droid.sftc.StandIn.click;
import static com.solrotix.droid.sftc.StandIn.controller;
import static com.solrotix.droid.sftc.StandIn.dialog;
import static com.solrotix.droid.sftc.StandIn.holdTasks;
import static com.solrotix.droid.sftc.StandIn.logIn;
import static com.solrotix.droid.sftc.StandIn.mainScreen;
import static com.solrotix.droid.sftc.StandIn.signIn;
import static com.solrotix.droid.sftc.StandIn.tab;
import static com.solrotix.droid.sftc.StandIn.texts;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrotix.droid.sftc.app.MainProgramActivity;
import com.solrotix.droid.sftc.control.LoadingState;
import com.solrotix.streakforcash.R;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the My Groups tab. */
@RunWith(RobolectricTestRunner.class)
public class MyGroupsTabPageTest {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Picks a group from the menu and waits for its standings. */
	static void choose(MyGroupsTabPage page, int button, String title) {
		click(page, button);
		// idleFor runs the main-looper tasks that fall due within that second, such as those
		// posted by the click; the wait that follows uses startsWith, so group_name may hold more
		// text after the title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(title, () -> text(page, R.id.group_name).startsWith(title));
	}

	@Test
	public void signInFromTheTabThenMenuGroupStandingsSortAndViewMore() {
		MyGroupsTabPage page = tab(mainScreen(), R.id.my_groups_tab, MyGroupsTabPage.class);
		// The tab starts a load even while signed out; waiting for it to leave InProgress means
		// the sign-in below begins with no matchups load running.
		waitFor("the signed-out load", () -> controller().getMatchupsLoadState() != LoadingState.InProgress);
		click(page, R.id.sign_in_button);
		logIn("streakmaster");
		waitFor("the group menu", () -> page.findViewById(R.id.group_3_button).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, page.findViewById(R.id.groups_menu).getVisibility());
		assertEquals("Select a Group", text(page, R.id.group_menu_title));
		assertEquals("Office Pool", text(page, R.id.group_1_button));
		assertEquals(View.GONE, page.findViewById(R.id.join_button).getVisibility());

		choose(page, R.id.group_3_button, "Big Crowd (106 Members)");
		ListView list = (ListView) page.findViewById(R.id.group_list);
		// Big Crowd has 106 members; the first page shows 100 of them, plus a view-more row and a
		// footer, for 102 rows.
		assertEquals("100 members, view more and the footer", 102, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Streak Master"));

		click(page, R.id.column_three_button);
		// The sort reloads the list, and the count is already 102 before the reload, so the test
		// also waits for the loading view to go.
		waitFor("the month's order", () -> list.getAdapter().getCount() == 102 && page.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE);
		// Rows 0 to 99 are members, so position 100 is the view-more row; it brings in the other 6
		// members, and 106 member rows plus one more row make 107.
		list.performItemClick(list.getAdapter().getView(100, null, list), 100, 100);
		waitFor("the next members", () -> list.getAdapter().getCount() == 107);
	}

	@Test
	public void leaveNeedsAGroupAndAGroupChosenWhileAnotherLoadsIsTheOneShown() {
		MainProgramActivity activity = mainScreen();
		signIn(activity, "streakmaster");
		MyGroupsTabPage page = tab(activity, R.id.my_groups_tab, MyGroupsTabPage.class);
		waitFor("the group menu", () -> page.findViewById(R.id.group_3_button).getVisibility() == View.VISIBLE);
		click(page, R.id.actions_button);
		// The third action needs a group; with none chosen, the test expects another dialog titled
		// Group Actions rather than a leave.
		shadowOf(dialog()).clickOnItem(2);
		assertEquals("Group Actions", shadowOf(dialog()).getTitle());

		// From here the latch holds work back until countDown below, so group 1 is still loading
		// when group 3 is picked.
		CountDownLatch hold = holdTasks();
		click(page, R.id.group_1_button);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Tapping the tab again is how the test gets back to group_3_button while group 1 is still
		// loading.
		click(activity.getWindow().getDecorView(), R.id.my_groups_tab);
		click(page, R.id.group_3_button);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		hold.countDown();
		// Group 3 was picked last, so its standings must be the ones shown, even though group 1
		// was asked for first.
		waitFor("Big Crowd", () -> text(page, R.id.group_name).startsWith("Big Crowd (106 Members)"));
	}
}
