/*
 * Implements ControllerListener with an empty body for each callback, so a listener can extend
 * this class and override only the events it cares about. Any callback left alone silently ignores
 * its event. Most operations come as a success and failure pair, and each failure callback also
 * receives the Exception behind the failure.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.Message;
import com.solrotix.droid.sftc.data.UserEntry;

import java.util.Calendar;
import java.util.List;

/**
 * Not abstract, so it can also be instantiated directly as a listener that does nothing.
 */
public class ControllerListenerAdapter implements ControllerListener {

	@Override
	public void configLoadSuccess(Controller controller) {}
	@Override
	public void configLoadFailure(Controller controller, Exception e) {}

	@Override
	public void signInSuccess(Controller controller) {}
	@Override
	public void signInFailure(Controller controller, Exception e) {}

    @Override
    public void signOut(Controller controller) {}

	/**
	 * Unlike the other failures, this one carries a list of error strings next to the exception,
	 * and this class declares no matching register success callback.
	 */
	@Override
	public void registerFailure(Controller controller, List<String> errors, Exception e) {}

	/**
	 * The default ignores the date, the matchup list and the entry it is handed.
	 */
	@Override
	public void loadMatchupsSuccess(Controller controller, Calendar date, List<Matchup> matchups, UserEntry entry) {}
	@Override
	public void loadMatchupsFailure(Controller controller, Exception e) {}
	
	@Override
	public void loadMessagesSuccess(Controller controller, List<Message> messages) {}
	@Override
	public void loadMessagesFailure(Controller controller, Exception e) {}
	
	@Override
	public void savePickSuccess(Controller controller, int matchupId, int opponentId) {}
	@Override
	public void savePickFailure(Controller controller, int matchupId, int opponentId, Exception e) {}
	
	@Override
	public void joinGroupSuccess(Controller controller, UserEntry entry, Group group) {}
	@Override
	public void joinGroupFailure(Controller controller, UserEntry entry, Group group, Exception e) {}
	
	@Override
	public void renameEntrySuccess(Controller controller, String name) {}
	@Override
	public void renameEntryFailure(Controller controller, String name, Exception e) {}
	
	@Override
	public void leaveGroupSuccess(Controller controller, UserEntry entry, Group group) {}
	@Override
	public void leaveGroupFailure(Controller controller, UserEntry entry, Group group, Exception e) {}
	
	@Override
	public void createGroupSuccess(Controller controller, UserEntry entry, Group group) {}
	@Override
	public void createGroupFailure(Controller controller, UserEntry entry, Exception e) {}
	
	@Override
	public void updateGroupSuccess(Controller controller, UserEntry entry, Group group) {}
	/**
	 * The update failure identifies the group by its int id, whereas the success callback gets the
	 * Group object.
	 */
	@Override
	public void updateGroupFailure(Controller controller, UserEntry entry, int groupId, Exception e) {}
	
	@Override
	public void setAlertsSubscriptionSuccess(Controller controller, boolean subscribe) {}
	@Override
	public void setAlertsSubscriptionFailure(Controller controller, Exception e) {}
	
	/**
	 * Has no success or failure pair; it reports a single incoming Message.
	 */
	@Override
	public void messageReceived(Controller controller, Message message) {}
	
	@Override
	public void concedePickSuccess(Controller controller, int matchupId) {}
	@Override
	public void concedePickFailure(Controller controller, int matchupId, Exception e) {}

}
