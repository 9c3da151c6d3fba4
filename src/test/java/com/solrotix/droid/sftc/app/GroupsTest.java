/*
 * Exercises group features end to end through real screens against the server. Each test starts
 * from either a fresh player with no groups or the existing streakmaster account holding Office
 * Pool. The helpers pass each newly started activity to the next step. Join and create results
 * travel back up the chain with returnResult: screen to search, then search to the main screen.
 * After that, My Groups is expected to show the chosen group. Group actions go through the actions
 * dialog, whose items are picked by their label. Random UUID parts keep players and created group
 * names from colliding between tests.
 */
package com.solrotix.droid.sftc.app;

import static com.solrotix.droid.sftc.StandIn.click;
import static com.solrotix.droid.sftc.StandIn.dialog;
import static com.solrotix.droid.sftc.StandIn.mainScreen;
import static com.solrotix.droid.sftc.StandIn.next;
import static com.solrotix.droid.sftc.StandIn.returnResult;
import static com.solrotix.droid.sftc.StandIn.signIn;
import static com.solrotix.droid.sftc.StandIn.tab;
import static com.solrotix.droid.sftc.StandIn.texts;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrotix.droid.sftc.view.MyGroupsTabPage;
import com.solrotix.streakforcash.R;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs around groups: find, join, leave, create, update, details, discuss and invite. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	/**
	 * Throws NullPointerException if the id is not under root, and ClassCastException if it is not
	 * a TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A new player on the My Groups tab, whose menu offers to join a group. */
	private static MyGroupsTabPage newPlayer(MainProgramActivity activity) {
		// The random suffix makes a player with no groups, which is why the empty-menu title can
		// be asserted.
		signIn(activity, "grouper-" + UUID.randomUUID());
		MyGroupsTabPage page = tab(activity, R.id.my_groups_tab, MyGroupsTabPage.class);
		waitFor("the group menu", () -> page.findViewById(R.id.join_button).getVisibility() == View.VISIBLE);
		assertEquals("You have not joined any groups yet", text(page, R.id.group_menu_title));
		return page;
	}

	private static ListView results(FindGroupActivity find) {
		ListView list = (ListView) find.findViewById(android.R.id.list);
		// Returns once the loading view is no longer visible; the list then holds whatever that
		// load produced.
		waitFor("the groups found", () -> find.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE);
		return list;
	}

	private static FindGroupActivity search(MyGroupsTabPage page, String name) {
		click(page, R.id.join_button);
		FindGroupActivity find = next(FindGroupActivity.class);
		// The search screen's first load is awaited before the name is typed; callers call results
		// again to wait on the search itself.
		results(find);
		((TextView) find.findViewById(R.id.group_name_edit)).setText(name);
		click(find.getWindow().getDecorView(), R.id.search_button);
		return find;
	}

	private static JoinGroupActivity openFirst(FindGroupActivity find) {
		ListView list = results(find);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return next(JoinGroupActivity.class);
	}

	private static void submit(BaseActivity screen) {
		click(screen.getWindow().getDecorView(), R.id.submit_button);
		// Ends when the screen is finishing or its loading view is hidden again. The latter is
		// where tests read error_label.
		waitFor("the answer", () -> screen.isFinishing() || screen.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE);
	}

	/** Submits a join or create screen opened from the search, and waits for My Groups to select the group. */
	private static void submitBackTo(MainProgramActivity activity, MyGroupsTabPage page, FindGroupActivity find,
			BaseActivity screen, String title) {
		submit(screen);
		// Order matters: the join or create screen's result goes to the search screen first, then
		// the search screen's result goes to the main screen.
		returnResult(find, screen);
		returnResult(activity, find);
		// startsWith lets a caller pass a prefix such as "Office Pool (" when the member count is
		// not fixed.
		waitFor(title, () -> text(page, R.id.group_name).startsWith(title));
	}

	private static void chooseAction(MyGroupsTabPage page, String action) {
		click(page, R.id.actions_button);
		AlertDialog actions = dialog();
		// The item's index is found from its label; an unknown label gives -1.
		shadowOf(actions).clickOnItem(Arrays.asList(shadowOf(actions).getItems()).indexOf(action));
	}

	private static String webPage() {
		WebView web = (WebView) next(WebViewActivity.class).findViewById(R.id.webview);
		// Waits for content handed to loadDataWithBaseURL and returns that data.
		waitFor("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** Streak Master's Office Pool, chosen from the menu. */
	private static MyGroupsTabPage officePool(MainProgramActivity activity) {
		signIn(activity, "streakmaster");
		MyGroupsTabPage page = tab(activity, R.id.my_groups_tab, MyGroupsTabPage.class);
		// The test expects the first group button for this account to be Office Pool.
		waitFor("the group menu", () -> page.findViewById(R.id.group_1_button).getVisibility() == View.VISIBLE);
		click(page, R.id.group_1_button);
		// One second of looper time lets delayed main-thread work run before the standings are
		// awaited.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		waitFor("the standings", () -> text(page, R.id.group_name).startsWith("Office Pool ("));
		return page;
	}

	@Test
	public void findByNameAndByTypeWithMore() {
		MyGroupsTabPage page = newPlayer(mainScreen());
		FindGroupActivity find = search(page, "Weekend League");
		ListView list = results(find);
		// 30 groups plus a "MORE" row at index 30 make 31. Clicking that row loads one more group,
		// for a count of 32.
		assertEquals("30 groups and MORE", 31, list.getAdapter().getCount());
		View more = list.getAdapter().getView(30, null, list);
		list.performItemClick(more, 30, 30);
		waitFor("more groups", () -> list.getAdapter().getCount() == 32);

		((TextView) find.findViewById(R.id.group_name_edit)).setText("");
		click(find.getWindow().getDecorView(), R.id.type_celebs_radio_button);
		assertEquals(1, results(find).getAdapter().getCount());
		assertEquals("Stars and Fans", texts(list.getAdapter().getView(0, null, list)).trim());
	}

	@Test
	public void joinAPrivateGroupWithAWrongThenTheRightPasswordThenAlreadyAMember() {
		MainProgramActivity activity = mainScreen();
		MyGroupsTabPage page = newPlayer(activity);
		FindGroupActivity find = search(page, "Secret");
		JoinGroupActivity join = openFirst(find);
		assertEquals(View.VISIBLE, join.findViewById(R.id.password_box).getVisibility());
		((TextView) join.findViewById(R.id.password_edit)).setText("guess");
		submit(join);
		// A wrong password keeps the join screen open and shows the error label.
		assertEquals("Invalid Password", text(join.getWindow().getDecorView(), R.id.error_label));
		((TextView) join.findViewById(R.id.password_edit)).setText("opensesame");
		// After the new player joins with the right password, the group shows two members.
		submitBackTo(activity, page, find, join, "Secret Society (2 Members)");

		click(activity.getWindow().getDecorView(), R.id.my_groups_tab);
		assertEquals("the menu again", View.VISIBLE, page.findViewById(R.id.groups_menu).getVisibility());
		// The same group is searched again to check that a second join is refused.
		JoinGroupActivity again = openFirst(search(page, "Secret"));
		((TextView) again.findViewById(R.id.password_edit)).setText("opensesame");
		submit(again);
		assertEquals("You are already a member of that group", text(again.getWindow().getDecorView(), R.id.error_label));
	}

	@Test
	public void leaveAGroupAfterItsConfirmation() {
		MainProgramActivity activity = mainScreen();
		MyGroupsTabPage page = newPlayer(activity);
		FindGroupActivity find = search(page, "Office Pool");
		JoinGroupActivity join = openFirst(find);
		submitBackTo(activity, page, find, join, "Office Pool (");

		chooseAction(page, "Leave Group");
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("leave the group Office Pool"));
		// The positive button confirms leaving; afterwards the controller's entry must hold no
		// groups.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the menu", () -> page.findViewById(R.id.groups_menu).getVisibility() == View.VISIBLE);
		assertTrue(Program.getInstance().getController().getEntry().getGroups().isEmpty());
	}

	@Test
	public void createAGroupThenItIsSelected() {
		MainProgramActivity activity = mainScreen();
		MyGroupsTabPage page = newPlayer(activity);
		click(page, R.id.join_button);
		FindGroupActivity find = next(FindGroupActivity.class);
		click(find.getWindow().getDecorView(), R.id.create_button);
		CreateGroupActivity create = next(CreateGroupActivity.class);
		// Submit stays disabled until a name is typed.
		assertFalse(create.findViewById(R.id.submit_button).isEnabled());
		((TextView) create.findViewById(R.id.name_edit)).setText("Office Pool");
		assertTrue(create.findViewById(R.id.submit_button).isEnabled());
		submit(create);
		// An existing name is refused first, and the same create screen is then reused with a new
		// name.
		assertEquals("A group with that name already exists", text(create.getWindow().getDecorView(), R.id.error_label));

		// The first 8 characters of a random UUID give a name no earlier run has used.
		String name = "Crew " + UUID.randomUUID().toString().substring(0, 8);
		((TextView) create.findViewById(R.id.name_edit)).setText(name);
		((TextView) create.findViewById(R.id.motto_edit)).setText("All in");
		submitBackTo(activity, page, find, create, name + " (1 Member)");
		assertEquals(name + " (1 Member)", text(page, R.id.group_name));
		assertEquals("All in", text(page, R.id.group_motto));
	}

	@Test
	public void updateAGroupAsItsAdmin() {
		MainProgramActivity activity = mainScreen();
		MyGroupsTabPage page = officePool(activity);
		chooseAction(page, "Edit Group Settings");
		UpdateGroupActivity update = next(UpdateGroupActivity.class);
		assertEquals("Office Pool", text(update.getWindow().getDecorView(), R.id.name_edit));
		((TextView) update.findViewById(R.id.motto_edit)).setText("Pick or perish!");
		submit(update);
		// The result code is read from the shadow directly, because nothing passes it back. The
		// group is then reopened from the menu to load the saved motto.
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(update).getResultCode());
		click(activity.getWindow().getDecorView(), R.id.my_groups_tab);
		click(page, R.id.group_1_button);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		waitFor("the new motto", () -> text(page, R.id.group_motto).equals("Pick or perish!"));
	}

	@Test
	public void groupDetailsDiscussAndInviteFriends() {
		MyGroupsTabPage page = officePool(mainScreen());
		chooseAction(page, "Group Details");
		GroupDetailsActivity details = next(GroupDetailsActivity.class);
		View root = details.getWindow().getDecorView();
		assertEquals("Office Pool", text(root, R.id.name_label));
		assertEquals("Welcome to the office pool", text(root, R.id.message_label));
		// A group without a password hides the password label.
		assertEquals("no password", View.GONE, root.findViewById(R.id.password_label).getVisibility());
		ImageView logo = (ImageView) details.findViewById(R.id.logo_image);
		waitFor("the logo", () -> logo.getDrawable() != null);
		assertNotNull(logo.getDrawable());

		click(page, R.id.discuss_button);
		// The discuss button and the Invite Friends action each start a WebViewActivity, which
		// webPage picks up as the next started activity.
		assertTrue(webPage().contains("Talk about the matchup."));
		chooseAction(page, "Invite Friends");
		assertTrue(webPage().contains("Share the game with your friends."));
	}
}
