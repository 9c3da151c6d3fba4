/*
 * Drives each kind of server request end to end. Some go through the Controller's begin methods
 * with a Recorder listening for the outcome; others run a task directly with a Mockito delegate
 * and read the task's getters. Every test starts from loadedController(), which leaves config and
 * the day's matchups loaded, and most sign in a new player with signInNewPlayer. Refusals are
 * checked through the ServerException message, which carries the server's error code, such as
 * MATCHUP_LOCKED or DUPLICATE_GROUP_NAME.
 */
package com.solrotix.droid.sftc.control;

import static com.solrotix.droid.sftc.StandIn.loadedController;
import static com.solrotix.droid.sftc.StandIn.run;
import static com.solrotix.droid.sftc.StandIn.signInNewPlayer;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.Message;
import com.solrotix.droid.sftc.data.UserEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a request family, through the Controller and the tasks against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

	/** Records what the Controller tells its listeners. */
	static class Recorder extends ControllerListenerAdapter {
		/**
		 * Names of the recorded success and failure callbacks, in arrival order. messageReceived
		 * adds to messages instead, so this list counts only those callbacks.
		 */
		final List<String> events = new ArrayList<>();
		final List<Message> messages = new ArrayList<>();
		/**
		 * Exception of the most recent recorded callback. A success sets it back to null, so it
		 * has to be read right after awaiting a failure.
		 */
		Exception error;

		void record(String event, Exception exc) {
			events.add(event);
			error = exc;
		}
		@Override public void savePickSuccess(Controller c, int m, int o) { record("savePickSuccess", null); }
		@Override public void savePickFailure(Controller c, int m, int o, Exception e) { record("savePickFailure", e); }
		@Override public void concedePickSuccess(Controller c, int m) { record("concedePickSuccess", null); }
		@Override public void concedePickFailure(Controller c, int m, Exception e) { record("concedePickFailure", e); }
		@Override public void renameEntrySuccess(Controller c, String v) { record("renameEntrySuccess", null); }
		@Override public void renameEntryFailure(Controller c, String v, Exception e) { record("renameEntryFailure", e); }
		@Override public void createGroupSuccess(Controller c, UserEntry u, Group g) { record("createGroupSuccess", null); }
		@Override public void createGroupFailure(Controller c, UserEntry u, Exception e) { record("createGroupFailure", e); }
		@Override public void joinGroupSuccess(Controller c, UserEntry u, Group g) { record("joinGroupSuccess", null); }
		@Override public void joinGroupFailure(Controller c, UserEntry u, Group g, Exception e) { record("joinGroupFailure", e); }
		@Override public void leaveGroupSuccess(Controller c, UserEntry u, Group g) { record("leaveGroupSuccess", null); }
		@Override public void updateGroupSuccess(Controller c, UserEntry u, Group g) { record("updateGroupSuccess", null); }
		@Override public void updateGroupFailure(Controller c, UserEntry u, int id, Exception e) { record("updateGroupFailure", e); }
		@Override public void setAlertsSubscriptionSuccess(Controller c, boolean s) { record("setAlertsSubscriptionSuccess", null); }
		@Override public void messageReceived(Controller c, Message m) { messages.add(m); }
		@Override public void loadMessagesSuccess(Controller c, List<Message> m) { record("loadMessagesSuccess", null); }

		/**
		 * Waits until the event has arrived at least once. Because it checks contains, awaiting
		 * the same name a second time returns at once, which is why the second message load below
		 * waits on the list size instead.
		 */
		void await(String event) {
			waitFor(event, () -> events.contains(event));
		}
	}

	/**
	 * Registers a new Recorder before any request is started, so no callback is missed.
	 */
	private Recorder listen(Controller controller) {
		Recorder recorder = new Recorder();
		controller.addControllerListener(recorder);
		return recorder;
	}

	/**
	 * Returns the first matchup in list order whose locked flag equals the argument and that is
	 * not final. It fails the test with an AssertionError when there is none.
	 */
	private Matchup find(Controller controller, boolean locked) {
		for (Matchup m : controller.getMatchupList())
			if (m.isLocked() == locked && !m.isFinal())
				return m;
		throw new AssertionError("no such matchup");
	}

	@Test
	public void configThenMatchupsAtStart() {
		Controller controller = loadedController();
		// The base URL and ad unit come from the config that loadedController() loaded.
		assertTrue(Config.getInstance().getBaseURL().endsWith("/streak/api/"));
		assertEquals("/6444/streak", Config.getInstance().getAdUnitId());
		assertNotNull(controller.getMatchupDate());
		// Each flag records whether at least one matchup of that kind exists. The later tests need
		// both an open and a locked, non-final matchup for find to succeed.
		boolean open = false, locked = false, fin = false;
		for (Matchup m : controller.getMatchupList()) {
			open |= !m.isLocked();
			locked |= m.isLocked() && !m.isFinal();
			fin |= m.isFinal();
		}
		assertTrue(open && locked && fin);
	}

	@Test
	public void savedPickIsInTheDayAndAStartedMatchupIsRefused() {
		Controller controller = loadedController();
		Recorder recorder = listen(controller);
		signInNewPlayer(controller);
		Matchup open = find(controller, false);
		// The second opponent is picked so that the reloaded selection can be checked for opponent
		// 2 specifically.
		int opponent = open.getOpponent2().getOpponentId();
		controller.beginSavePick(open.getMatchupId(), opponent);
		recorder.await("savePickSuccess");

		// The pick is checked through a fresh load of the day, not through the save callback. The
		// wait covers both a missing entry and a missing selection.
		controller.beginLoadMatchups(null);
		waitFor("the pick", () -> controller.getEntry() != null && controller.getEntry().getCurrentSelection() != null);
		assertEquals(open.getMatchupId(), controller.getEntry().getCurrentSelection().getMatchupId());
		assertTrue(controller.getEntry().getCurrentSelection().getOpponent2().isPicked());

		// A save on a matchup that is locked but not final is refused. Afterwards recorder.error
		// holds that failure's exception.
		controller.beginSavePick(find(controller, true).getMatchupId(), 1);
		recorder.await("savePickFailure");
		assertTrue(recorder.error instanceof ServerException);
		assertEquals("MATCHUP_LOCKED", recorder.error.getMessage());
	}

	@Test
	public void concedeOnceThenRefused() {
		Controller controller = loadedController();
		Recorder recorder = listen(controller);
		signInNewPlayer(controller);
		Matchup open = find(controller, false);
		controller.beginSavePick(open.getMatchupId(), open.getOpponent1().getOpponentId());
		recorder.await("savePickSuccess");
		// The concede follows the awaited save, so the save has finished first. A second concede
		// on the same matchup is refused with MATCHUP_ALREADY_CONCEDED.
		controller.beginConcedePick(open.getMatchupId());
		recorder.await("concedePickSuccess");
		controller.beginConcedePick(open.getMatchupId());
		recorder.await("concedePickFailure");
		assertEquals("MATCHUP_ALREADY_CONCEDED", recorder.error.getMessage());
	}

	@Test
	public void renameAndARefusedName() {
		Controller controller = loadedController();
		Recorder recorder = listen(controller);
		signInNewPlayer(controller);
		controller.beginRenameEntry("Hot Hand");
		recorder.await("renameEntrySuccess");
		// The name is read from the Controller's entry, so a successful rename updates the cached
		// entry.
		assertEquals("Hot Hand", controller.getEntry().getName());
		controller.beginRenameEntry("Darn Good");
		recorder.await("renameEntryFailure");
		assertEquals("PROFANE_ENTRY_NICKNAME", recorder.error.getMessage());
	}

	@Test
	public void entryStatsAndPickHistory() {
		loadedController();
		// Built with null and 1. The mocked delegate absorbs the callbacks, so only the task's
		// getters are checked.
		LoadEntryStatsTask stats = new LoadEntryStatsTask(null, 1);
		run(stats, mock(LoadEntryStatsTask.Delegate.class));
		assertEquals("Streak Master", stats.getEntry().getName());
		assertEquals(3, stats.getAllTimeWins());
		// 3 wins and 1 push give a current streak of 3, so a push neither ends the streak nor adds
		// to it.
		assertEquals("a push keeps the streak", 3, stats.getEntry().getCurrentStreak());
		assertEquals(1, stats.getAllTimePushes());
		// Winning streaks are counted under bucket keys such as "3+". This entry has one streak in
		// that bucket.
		assertEquals(1, (int) stats.getWinningStreaks().get("3+"));

		// Built with 2, the history has an active selection on matchup 202 and splits the rest
		// into one current-streak pick and one past-streak pick.
		LoadPickHistoryTask history = new LoadPickHistoryTask(null, 2, null, null);
		run(history, mock(LoadPickHistoryTask.Delegate.class));
		assertEquals(202, history.getActiveSelection().getMatchupId());
		assertEquals(1, history.getCurrentStreakSelections().size());
		assertEquals(1, history.getPastStreakSelections().size());

		history = new LoadPickHistoryTask(null, 1, null, null);
		run(history, mock(LoadPickHistoryTask.Delegate.class));
		assertEquals("three wins and the push between them", 4, history.getCurrentStreakSelections().size());
		// The push sits at index 1 of the current streak and is marked neither correct nor
		// incorrect.
		Matchup push = history.getCurrentStreakSelections().get(1);
		assertEquals(Matchup.SelectionStatus.PUSH, push.getSelectionStatus());
		assertFalse(push.isCorrect() || push.isIncorrect());
	}

	@Test
	public void leaderboardIsRankedFromTheEntries() {
		loadedController();
		LoadLeadersTask task = new LoadLeadersTask(LoadLeadersTask.LeadersType.CurrentLeaders);
		run(task, mock(LoadLeadersTask.Delegate.class));
		// The top entry matches the stats task above: Streak Master, current streak 3 and 3 total
		// wins.
		assertEquals("Streak Master", task.getLeaders().get(0).getName());
		assertEquals(3, task.getLeaders().get(0).getCurrentStreak());
		assertEquals("all-time wins are its totals", 3, task.getLeaders().get(0).getTotalWins());
	}

	@Test
	public void groupCreatedFoundJoinedLeftAndUpdated() {
		Controller controller = loadedController();
		Recorder recorder = listen(controller);
		// The admin's SWID is kept for signing back in later. Its first 8 characters make the
		// group name unique to this player.
		String admin = signInNewPlayer(controller);
		String name = "Club " + admin.substring(0, 8);
		controller.beginCreateGroup(name, "We win", "pw1", "", "", true);
		recorder.await("createGroupSuccess");
		// Creating a group with the same name again is refused with DUPLICATE_GROUP_NAME.
		controller.beginCreateGroup(name, "Again", "pw1", "", "", true);
		recorder.await("createGroupFailure");
		assertEquals("DUPLICATE_GROUP_NAME", recorder.error.getMessage());

		// Searching by the unique name has to find exactly one group, and that group reports
		// private access.
		FindGroupTask find = new FindGroupTask(name, "both", "all", 0, 30);
		run(find, mock(FindGroupTask.Delegate.class));
		assertEquals(1, find.getGroups().size());
		Group group = find.getGroups().get(0);
		assertTrue(group.isPrivateAccess());

		// Switches to a second new player, who did not create the group, for the join, update and
		// leave steps.
		signInNewPlayer(controller);
		controller.beginJoinGroup(group, "wrong");
		recorder.await("joinGroupFailure");
		assertEquals("INVALID_PASSWORD", recorder.error.getMessage());
		controller.beginJoinGroup(group, "pw1");
		recorder.await("joinGroupSuccess");
		// A member who did not create the group may not update it, so the update is refused with
		// SECURITY_ERROR.
		controller.beginUpdateGroup(group.getGroupId(), name, "Mine now", "pw1", "", "", true);
		recorder.await("updateGroupFailure");
		assertEquals("SECURITY_ERROR", recorder.error.getMessage());
		controller.beginLeaveGroup(group);
		recorder.await("leaveGroupSuccess");
		assertFalse(controller.getEntry().getGroups().contains(group));

		// Signs back in as the creator using the saved SWID. The entry's groups arrive
		// asynchronously, so the wait is for a non-empty list.
		controller.signIn("admin", admin);
		waitFor("the admin's groups", () -> controller.getEntry() != null && !controller.getEntry().getGroups().isEmpty());
		controller.beginUpdateGroup(group.getGroupId(), name, "Still winning", "pw1", "", "", true);
		recorder.await("updateGroupSuccess");
		// The first group of the creator's entry carries the new motto, so the update is reflected
		// in the cached entry.
		assertEquals("Still winning", controller.getEntry().getGroups().get(0).getMotto());
	}

	@Test
	public void standingsOfAGroupSortedWithCelebrities() {
		loadedController();
		// Built with two nulls, 14, 0, 0 and 100. The celebrities come back in their own list,
		// apart from the member list and its member count of 1.
		LoadGroupStandingsTask task = new LoadGroupStandingsTask(null, null, 14, 0, 0, 100);
		run(task, mock(LoadGroupStandingsTask.Delegate.class));
		assertEquals("Stars and Fans", task.getGroupName());
		assertEquals(1, task.getGroupMemberCount());
		assertEquals("Celebrity Picks", task.getCelebrities().get(0).getName());
		assertEquals("Streak Master", task.getMembers().get(0).getName());
	}

	@Test
	public void alertsSubscribeThenStatus() {
		Controller controller = loadedController();
		Recorder recorder = listen(controller);
		// The token is set before sign-in, so signing in subscribes. The success callback confirms
		// this, and the Controller's flag follows it.
		controller.setAlertsToken("token-1");
		signInNewPlayer(controller);
		recorder.await("setAlertsSubscriptionSuccess");
		assertTrue(controller.getAlertsSubscription());

		// A separate status task, queried with the same SWID and token, confirms the subscription
		// with the server.
		GetAlertsSubscriptionTask status = new GetAlertsSubscriptionTask(controller.getSWID(), "token-1");
		run(status, mock(GetAlertsSubscriptionTask.Delegate.class));
		assertTrue(status.getSubscribed());
	}

	@Test
	public void messagesFilteredByTheController() {
		Controller controller = loadedController();
		Recorder recorder = listen(controller);
		// Messages reach the listener one at a time through messageReceived, and all three have
		// arrived by the time loadMessagesSuccess is awaited.
		controller.beginLoadMessages();
		recorder.await("loadMessagesSuccess");
		List<String> shown = new ArrayList<>();
		for (Message m : recorder.messages)
			shown.add(m.getMessageId());
		// The Controller decides which messages to show and in what order. These three ids, in
		// this order, are what reach the listener.
		assertEquals(List.of("upgrade-1", "generic-1", "welcome-1"), shown);

		controller.beginLoadMessages();
		// events.size() == 2 means two loadMessagesSuccess callbacks, since nothing else in this
		// test records an event.
		waitFor("second load", () -> recorder.events.size() == 2);
		// Only one more message reaches the listener on the second load, taking three to four,
		// because the once-only messages are held back.
		assertEquals("once-only messages are not shown again", 4, recorder.messages.size());
		assertNull(recorder.error);
	}
}
