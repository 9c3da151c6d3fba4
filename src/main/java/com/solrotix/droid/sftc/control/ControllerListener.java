/*
 * Defines the callbacks that report the outcome of each controller operation. Most come in success
 * and failure pairs, one pair per request kind. signOut, messageReceived and registerFailure stand
 * alone. Every callback receives the Controller; failures also carry the exception and enough
 * identifiers to tell which request failed.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.Message;
import com.solrotix.droid.sftc.data.UserEntry;

import java.util.Calendar;
import java.util.List;

public interface ControllerListener {

	public void configLoadSuccess(Controller controller);
	public void configLoadFailure(Controller controller, Exception exc);
	/**
	 * The date, matchup list and entry arrive together as one result.
	 */
	public void loadMatchupsSuccess(Controller controller, Calendar date, List<Matchup> matchups, UserEntry entry);
	public void loadMatchupsFailure(Controller controller, Exception exc);
	public void savePickSuccess(Controller controller, int matchupID, int opponentID);
	/**
	 * Save-pick failures repeat both the matchup and opponent ids, so the listener can match the
	 * failure to its request.
	 */
	public void savePickFailure(Controller controller, int matchupID, int opponentID, Exception exc);
	public void createGroupSuccess(Controller controller, UserEntry entry, Group group);
	public void createGroupFailure(Controller controller, UserEntry entry, Exception exc);
	public void updateGroupSuccess(Controller controller, UserEntry entry, Group group);
	/**
	 * Unlike join and leave failures, this one carries only the group id, not the Group.
	 */
	public void updateGroupFailure(Controller controller, UserEntry entry, int groupID, Exception exc);
	public void joinGroupSuccess(Controller controller, UserEntry entry, Group group);
	public void joinGroupFailure(Controller controller, UserEntry entry, Group group, Exception exc);
	public void leaveGroupSuccess(Controller controller, UserEntry userEntry, Group group);
	public void leaveGroupFailure(Controller controller, UserEntry entry, Group group, Exception exc);
	public void renameEntrySuccess(Controller controller, String value);
	public void renameEntryFailure(Controller controller, String value, Exception exc);
	public void concedePickSuccess(Controller controller, int matchupID);
	public void concedePickFailure(Controller controller, int matchupID, Exception exc);
	public void loadMessagesSuccess(Controller controller, List<Message> messages);
	public void loadMessagesFailure(Controller controller, Exception exc);
	public void signInSuccess(Controller controller);
	public void signInFailure(Controller controller, Exception exc);
	/**
	 * Sign-out has no success or failure pair, only this notification.
	 */
	public void signOut(Controller controller);
	public void setAlertsSubscriptionSuccess(Controller controller, boolean subscription);
	public void setAlertsSubscriptionFailure(Controller controller, Exception exc);
	public void messageReceived(Controller controller, Message msg);
	/**
	 * Carries a list of reasons alongside the exception, and has no matching success callback.
	 */
	public void registerFailure(Controller controller, List<String> reasons, Exception exc);
}
