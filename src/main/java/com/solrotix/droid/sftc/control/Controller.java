/*
 * Coordinates the app's account state and its server requests. Most begin methods check a
 * loading-state value held by the base class, mark it InProgress and start a task, handing it an
 * inner delegate that receives the result. Most delegates then set that state to Complete or
 * CannotLoad, update shared data such as the entry, the matchup list or the alerts flag, and call
 * a fire method that notifies the registered ControllerListeners. The SWID and username persist in
 * the default shared preferences, and once-only message flags persist in a separate "messages"
 * file. A config load chains into a matchups load, sign-in chains into a matchups load and an
 * alerts subscribe, and a property change listener resubscribes alerts when the alerts token
 * changes.
 */
package com.solrotix.droid.sftc.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.Message;
import com.solrotix.droid.sftc.data.UserEntry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Extends ControllerBase, whose getters and setters hold the state used here. The delegate classes
 * below are inner (non-static) classes, so they reach that state and the fire methods through
 * Controller.this.
 */
public class Controller extends ControllerBase {
    private static final String TAG = "Controller";

    /**
     * Listeners are kept in registration order. addControllerListener keeps the list free of
     * duplicates, so each listener gets one call per event.
     */
    protected final ArrayList<ControllerListener> mListeners = new ArrayList<ControllerListener>();

    /*
     * compares two version strings such as "1.2" and "1.3"
     * compares the first numDots + 1 numeric components, from left to right
     * returns -1 if s1 is older, +1 if s1 is newer, 0 for the same;
     * throws NumberFormatException for invalid input
     */
    private static int compareVersionStrings(String s1, String s2, final int numDots) throws NumberFormatException {
        // split takes a regular expression, so the dot is escaped; "1.2.3" yields three parts. A
        // null string throws NullPointerException here rather than NumberFormatException.
        String [] arr1 = s1.split("\\.");
        String [] arr2 = s2.split("\\.");
        // Parts beyond numDots + 1 are ignored. With numDots 1, "2.0.3" and "2.0" compare equal,
        // while "2" throws because it has only one part.
        if (numDots + 1 > arr1.length) {
            throw new NumberFormatException("Excepting at least " + numDots + " dots in string #1: " + s1);
        }
        if (numDots + 1 > arr2.length) {
            throw new NumberFormatException("Excepting at least " + numDots + " dots in string #2: " + s2);
        }
        // The comparison is numeric, not textual. With "1.10" against "1.9", the first parts tie
        // at 1, then 10 > 9 returns +1. A part such as "2b" makes parseInt throw
        // NumberFormatException.
        for (int i = 0; i < numDots + 1; ++i) {
            final int i1 = Integer.parseInt(arr1[i]);
            final int i2 = Integer.parseInt(arr2[i]);
            if (i1 > i2) {
                return +1;
            }
            if (i2 > i1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Registers the listener on the base class's change support, so a later alerts token change
     * can trigger a resubscribe.
     */
    public Controller(Context context) {
    	super(context);

    	addPropertyChangeListener(new ControllerPropertyChangeListener());
    }
    
    /**
     * Restores the values saved by signIn and makes no network request. The alerts flag comes from
     * comparing tokens rather than from asking the server.
     */
    public void init() {
		// load SWID and alerts subscription from settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String swid = prefs.getString("SWID", null);
        // Strips one leading '{' and then one trailing '}', so "{ABC}" becomes "ABC". The checks
        // are separate, so a value with only one brace loses just that brace, and an empty string
        // passes through unchanged.
        if (swid != null && swid.length() > 0 && swid.charAt(0) == '{') {
        	swid = swid.substring(1);
        }
        if (swid != null && swid.length() > 0 && swid.charAt(swid.length() - 1) == '}') {
        	swid = swid.substring(0, swid.length() - 1);
        }
        setSWID(swid);
        if (swid != null) {
        	// The key matches the one written by SetAlertsSubscriptionTaskDelegate. Alerts count
        	// as subscribed only when the stored token equals the current one, so a changed or
        	// missing token reads as unsubscribed. With no SWID, the flag is left as it was.
        	String alertsToken = prefs.getString(getSWID() + ".alertToken", null);
        	setAlertsSubscription(alertsToken != null && alertsToken.equals(getAlertsToken()));
        }
        setUsername(prefs.getString("username", null));
        
        // The state depends only on whether getSWID() returns null, not on any server check.
        setSignInState(getSWID() == null ? SignInState.None : SignInState.Complete);
    }

    /**
     * A null listener throws. A duplicate trips the assert when assertions are enabled and is
     * otherwise silently ignored.
     */
    public void addControllerListener(ControllerListener listener) {
    	if (listener == null) {
    		throw new IllegalArgumentException("listener cannot be null");
    	}
    	assert(!mListeners.contains(listener)) : "This listener already listening";
    	if (!mListeners.contains(listener)) {
    		mListeners.add(listener);
    	}
    }
    
    /**
     * Returns whether the listener was registered. Removal uses equals.
     */
    public boolean removeControllerListener(ControllerListener listener) {
    	if (listener == null) {
    		throw new IllegalArgumentException("listener cannot be null");
    	}
    	return mListeners.remove(listener);
    }
    
    /**
     * The SWID is set before the matchups and alerts tasks are built, because both tasks take
     * getSWID() at construction and so act for the new account.
     */
    public void signIn(String username, String swid) {
		Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->signIn");

		// store SWID and username
    	setUsername(username);
    	setSWID(swid);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		// Saves getSWID() rather than the argument, so the stored value is whatever the base class
		// holds after setSWID. commit writes synchronously before the tasks start.
		edit.putString("SWID", getSWID());
        edit.putString("username", username);
        edit.commit();
        
        // forget entry, and load the signed-in one with the matchups
    	setEntry(null);
    	// Clearing the entry first keeps the previous account's entry from lingering until the
    	// matchups result sets the new one. If a matchups load is already InProgress, no new load
    	// starts.
    	beginLoadMatchups(getMatchupDate());
        // Resetting the alerts state to NotLoaded lets the subscribe below start even if another
        // alerts task left the state InProgress.
        setAlertsLoadState(LoadingState.NotLoaded);
    	beginSetAlertsSubscription(true);
    	
    	// record signed in state
    	setSignInState(SignInState.Complete);
    	// Listeners hear of success right away, before the matchups and alerts tasks report back.
    	fireSignInSuccess();
    }    

    /**
     * Returns false and does nothing when the state is None. Any other state signs out and returns
     * true.
     */
    public boolean signOut() {
		Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->signOut");

    	if (getSignInState() != SignInState.None) {
	    	// unsubscribe from alerts
	    	if (getAlertsSubscription()) {
	    		// The task is built before setSWID(null), so it carries the SWID of the account
	    		// being signed out.
	    		beginSetAlertsSubscription(false);
	    	}
	    	
	    	// forget sign-in info
    		setSWID(null);
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor edit = prefs.edit();
    		// Only these two keys are removed here. The "<SWID>.alertToken" key is removed by the
    		// unsubscribe task's success handler.
    		edit.remove("SWID");
    		edit.remove("username");
    		edit.commit();
    		
    		// forget entry
    		setEntry(null);
    		
    		// record signed out state
    		setSignInState(SignInState.None);
    		// Listeners get signOut before the unsubscribe task has finished.
    		fireSignOut();
    		return true;
    	}
    	return false;
    }
    
    public void beginLoadConfig() {
		Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->beginLoadConfig");

    	// Only an InProgress load blocks a new one, so both Complete and CannotLoad allow a
    	// reload.
    	if (getConfigLoadState() != LoadingState.InProgress) {
    		setConfigLoadState(LoadingState.InProgress);
    		LoadConfigTask loadConfigTask = new LoadConfigTask();
    		loadConfigTask.execute(new LoadConfigTaskDelegate());
    	}
    }

    /**
     * The date may be null; LoadConfigTaskDelegate passes null and it reaches the log and the task
     * unchanged. A call made while a load is InProgress is dropped, not queued, so the running
     * request's date wins.
     */
    public void beginLoadMatchups(Calendar date) {
		Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->beginLoadMatchups date="
				+ Config.getInstance().logDate(date));

		if (getMatchupsLoadState() != LoadingState.InProgress) {
			setMatchupsLoadState(LoadingState.InProgress);
    		LoadMatchupsTask loadMatchupsTask = new LoadMatchupsTask(date, getSWID());
    		loadMatchupsTask.execute(new LoadMatchupsTaskDelegate());
    	}
    }

    /**
     * This method has no loading-state guard, so each call starts a task. entryId stays null until
     * an entry has been loaded.
     */
    public void beginLoadMessages() {
		Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->beginLoadMessages");
		Number entryId = null;
		if (getEntry() != null) {
			entryId = getEntry().getEntryId();
		}
		LoadMessagesTask loadMessagesTask = new LoadMessagesTask(getSWID(), entryId);
		loadMessagesTask.execute(new LoadMessagesTaskDelegate());
    }
    
    /**
     * Saving and conceding share the save-pick state, so one of them is dropped while the other is
     * running, and no listener is told of the dropped call.
     */
    public void beginSavePick(int matchupId, int opponentId) {
		Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->beginSavePick: matchupId="
				+ matchupId + ", opponentId=" + opponentId);

		if (getSavePickLoadState() != LoadingState.InProgress) {
			setSavePickLoadState(LoadingState.InProgress);
    		SavePickTask savePickTask = new SavePickTask(getSWID(), matchupId, opponentId);
    		savePickTask.execute(new SavePickTaskDelegate());
    	}    	
    }

    public void beginConcedePick(int matchupId) {
		Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->beginConcedePick: matchupId="
				+ matchupId);

		if (getSavePickLoadState() != LoadingState.InProgress) {
			setSavePickLoadState(LoadingState.InProgress);
    		ConcedePickTask concedePickTask = new ConcedePickTask(getSWID(), matchupId);
    		concedePickTask.execute(new ConcedePickTaskDelegate());
    	}
    }
    
    /**
     * Join, leave, create and update share the group-change state. Returns true only when a task
     * was started. The current entry is captured now, and the delegate later updates the groups of
     * the entry the task carries.
     */
    public boolean beginJoinGroup(Group group, String password) {
		if (getGroupChangeLoadState() != LoadingState.InProgress) {
			setGroupChangeLoadState(LoadingState.InProgress);
    		JoinGroupTask joinGroupTask = new JoinGroupTask(getSWID(), getEntry(), group, password);
    		joinGroupTask.execute(new JoinGroupTaskDelegate());
    		return true;
    	}
    	return false;
    }
    
    public boolean beginLeaveGroup(Group group) {
		if (getGroupChangeLoadState() != LoadingState.InProgress) {
			setGroupChangeLoadState(LoadingState.InProgress);
    		LeaveGroupTask leaveGroupTask = new LeaveGroupTask(getSWID(), getEntry(), group);
    		leaveGroupTask.execute(new LeaveGroupTaskDelegate());
    		return true;
    	}
    	return false;
    }
    
    public boolean beginCreateGroup(String name, String motto, String password, String imageURL, String message,
			boolean privacy) {
		if (getGroupChangeLoadState() != LoadingState.InProgress) {
			Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->beginCreateGroup: " + name);
			setGroupChangeLoadState(LoadingState.InProgress);
    		CreateGroupTask createGroupTask = new CreateGroupTask(getSWID(), getEntry(), 
        			name, motto, password, imageURL, message, privacy);
    		createGroupTask.execute(new CreateGroupTaskDelegate());
    		return true;
    	}
    	return false;
    }

	public boolean beginUpdateGroup(int groupId, String name, String motto, String password, String imageURL, String message, boolean privacy) {
		if (getGroupChangeLoadState() != LoadingState.InProgress) {
			Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->beginUpdateGroup: " + name);
			setGroupChangeLoadState(LoadingState.InProgress);
			UpdateGroupTask updateGroupTask = new UpdateGroupTask(getSWID(), getEntry(),
					groupId, name, motto, password, imageURL, message, privacy);
			updateGroupTask.execute(new UpdateGroupTaskDelegate());
        	return true;
     	}
     	return false;
     }
    
    /**
     * Sends only the SWID and the new name. The entry itself is updated by RenameEntryTaskDelegate
     * on success.
     */
    public boolean beginRenameEntry(String name) {
		if (getEntryChangeLoadState() != LoadingState.InProgress) {
			Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->beginRenameEntry: " + name);
			setEntryChangeLoadState(LoadingState.InProgress);
    		RenameEntryTask renameEntryTask = new RenameEntryTask(getSWID(), name);
    		renameEntryTask.execute(new RenameEntryTaskDelegate());
    		return true;
    	}
    	return false;
    }
    
    /**
     * The token and device ID are read at call time. A request made while any alerts task is
     * InProgress is dropped.
     */
    public void beginSetAlertsSubscription(boolean subscribe) {
    	if (getAlertsLoadState() != LoadingState.InProgress) {
			Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->beginSetAlertsSubscription: "
					+ subscribe);
			setAlertsLoadState(LoadingState.InProgress);
			SetAlertsSubscriptionTask setAlertsSubscriptionTask = 
				new SetAlertsSubscriptionTask(getSWID(), getAlertsToken(), getDeviceID(), subscribe);
    		setAlertsSubscriptionTask.execute(new SetAlertsSubscriptionTaskDelegate());
    	}
    }

    /**
     * Uses the same alerts state as the subscribe request, so either one blocks the other.
     */
    public void beginGetAlertsSubscription() {
		Log.d("StreakForTheCash", "Controller(" + Integer.toHexString(hashCode()) + ")->beginGetAlertsSubscription");

		if (getAlertsLoadState() != LoadingState.InProgress) {
			setAlertsLoadState(LoadingState.InProgress);
			GetAlertsSubscriptionTask getAlertsSubscriptionTask = 
					new GetAlertsSubscriptionTask(getSWID(), getAlertsToken());
	    		getAlertsSubscriptionTask.execute(new GetAlertsSubscriptionTaskDelegate());
    	}
    }
    
    /**
     * Each fire method iterates over an array copy of the listeners. A listener that adds or
     * removes listeners during its callback therefore causes no ConcurrentModificationException,
     * and the change applies from the next event.
     */
    private void fireConfigLoadSuccess() {
		ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.configLoadSuccess(this);
    	}
    }

    private void fireConfigLoadFailure(Exception ex) {
		ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.configLoadFailure(this, ex);
    	}
    }
    
    private void fireSignInSuccess() {
    	Log.d(TAG, "fireSignInSuccess");
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		Log.d(TAG, "sending signInSuccess");
    		listener.signInSuccess(this);
    	}
    }
    
    private void fireSignInFailure(Exception ex) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.signInFailure(this, ex);
    	}
    }
    
    private void fireSignOut() {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.signOut(this);
    	}
    }
    
    private void fireRegisterFailure(List<String> errors, Exception ex) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.registerFailure(this, errors, ex);
    	}
    }
    
    private void fireLoadMatchupsSuccess(Calendar date, List<Matchup> matchups, UserEntry entry) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.loadMatchupsSuccess(this, date, matchups, entry);
    	}
    }
    
    private void fireLoadMatchupsFailure(Exception ex) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.loadMatchupsFailure(this, ex);
    	}
    }
    
    private void fireLoadMessagesSuccess(List<Message> messages) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.loadMessagesSuccess(this, messages);
    	}
    }
    
    private void fireLoadMessagesFailure(Exception ex) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.loadMessagesFailure(this, ex);
    	}
    }
    
    private void fireSavePickSuccess(int matchupId, int opponentId) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.savePickSuccess(this, matchupId, opponentId);
    	}
    }
    
    private void fireSavePickFailure(int matchupId, int opponentId, Exception ex) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.savePickFailure(this, matchupId, opponentId, ex);
    	}
    }
    
    private void fireConcedePickSuccess(int matchupId) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.concedePickSuccess(this, matchupId);
    	}
    }
    
    private void fireConcedePickFailure(int matchupId, Exception ex) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.concedePickFailure(this, matchupId, ex);
    	}
    }
    
    private void fireJoinGroupSuccess(UserEntry entry, Group group) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.joinGroupSuccess(this, entry, group);
    	}
    }
    
    private void fireJoinGroupFailure(UserEntry entry, Group group, Exception ex) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.joinGroupFailure(this, entry, group, ex);
    	}
    }
    
    private void fireLeaveGroupSuccess(UserEntry entry, Group group) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.leaveGroupSuccess(this, entry, group);
    	}
    }
    
    private void fireLeaveGroupFailure(UserEntry entry, Group group, Exception ex) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.leaveGroupFailure(this, entry, group, ex);
    	}
    }

    private void fireCreateGroupSuccess(UserEntry entry, Group group) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.createGroupSuccess(this, entry, group);
    	}
    }
    
    private void fireCreateGroupFailure(UserEntry entry, Exception ex) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.createGroupFailure(this, entry, ex);
    	}
    }
    
	/**
	 * Takes the same array copy as the other fire methods, written inline.
	 */
	private void fireUpdateGroupSuccess(UserEntry entry, Group group) {
		for (ControllerListener listener : mListeners.toArray(new ControllerListener[mListeners.size()])) {
			listener.updateGroupSuccess(this, entry, group);
		}
	}
	
	private void fireUpdateGroupFailure(UserEntry entry, int groupId, Exception ex) {
		for (ControllerListener listener : mListeners.toArray(new ControllerListener[mListeners.size()])) {
			listener.updateGroupFailure(this, entry, groupId, ex);
		}
	}
    
    private void fireRenameEntrySuccess(String name) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.renameEntrySuccess(this, name);
    	}
    }
    
    private void fireRenameEntryFailure(String name, Exception ex) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.renameEntryFailure(this, name, ex);
    	}
    }
    
    private void fireSetAlertsSubscriptionSuccess(boolean subscribe) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.setAlertsSubscriptionSuccess(this, subscribe);
    	}
    }
    
    private void fireSetAlertsSubscriptionFailure(Exception ex) {
    	ControllerListener [] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.setAlertsSubscriptionFailure(this, ex);
    	}
    }
    
    private void fireMessageReceived(Message message) {
    	ControllerListener[] listeners = mListeners.toArray(new ControllerListener[mListeners.size()]);
    	for (ControllerListener listener : listeners) {
    		listener.messageReceived(this, message);
    	}
    }
    
    /**
     * Receives the result of the config load started by beginLoadConfig.
     */
    class LoadConfigTaskDelegate implements LoadConfigTask.Delegate {
		@Override
		public void loadConfigTaskSuccess(LoadConfigTask clientTask) {
			Log.d("StreakForTheCash", "Controller(" +
					Integer.toHexString(Controller.this.hashCode()) + ")->loadConfigTaskSuccess");
			// The state is set before firing, so listeners that query the controller see Complete.
			Controller.this.setConfigLoadState(LoadingState.Complete);
			fireConfigLoadSuccess();

			// Now that the config file is loaded, load the matchups
			Controller.this.beginLoadMatchups(null);
		}

		/**
		 * On failure no matchups load is chained, and CannotLoad lets beginLoadConfig retry.
		 */
		@Override
		public void loadConfigTaskFailure(LoadConfigTask clientTask) {
			Controller.this.setConfigLoadState(LoadingState.CannotLoad);
			Controller.this.fireConfigLoadFailure(clientTask.getException());
		}
    }
    
    /**
     * Receives the result of the matchups load.
     */
    class LoadMatchupsTaskDelegate implements LoadMatchupsTask.Delegate {
    	@Override
        public void loadMatchupSuccess(LoadMatchupsTask clientTask) {
			Log.d("StreakForTheCash", "Controller(" +
					Integer.toHexString(Controller.this.hashCode()) + ")->loadMatchupSuccess date="
					+ Config.getInstance().logDate(clientTask.getDate()));
		
			// Date, list and entry are all stored before firing, so listeners reading the
			// controller see the new values. The entry from the task replaces whatever was set,
			// including the null set by signIn.
			setMatchupsLoadState(LoadingState.Complete);
			setMatchupDate(clientTask.getDate());
			setMatchupList(clientTask.getMatchups());
			setEntry(clientTask.getEntry());
			Controller.this.fireLoadMatchupsSuccess(clientTask.getDate(), clientTask.getMatchups(), clientTask.getEntry());
		}

		/**
		 * On failure the previous date, list and entry are kept.
		 */
		@Override
        public void loadMatchupsFailure(LoadMatchupsTask clientTask) {
			setMatchupsLoadState(LoadingState.CannotLoad);
			Controller.this.fireLoadMatchupsFailure(clientTask.getException());
		}
    }
    
    /**
     * Filters the loaded messages, fires messageReceived for each one to show, then fires
     * loadMessagesSuccess with the full, unfiltered list.
     */
    class LoadMessagesTaskDelegate implements LoadMessagesTask.Delegate {
    	@Override
        public void loadMessagesSuccess(LoadMessagesTask clientTask) {
			// A private preferences file keyed by message id remembers which once-only messages
			// were shown. signOut does not touch it, so the flags outlive sign-out.
			SharedPreferences prefs = getSharedPreferences("messages", 0);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			for (Message message : clientTask.getMessages()) {
				try {
					// A message with no platform counts as meant for Android. A type other than
					// the three handled here is dropped without a messageReceived call.
					if (message.getPlatform() != null && !"android".equalsIgnoreCase(message.getPlatform())) {
						// ignore messages intended for other platforms
					} else if ("upgrade".equalsIgnoreCase(message.getType())) {
						// display upgrade messages if version from console is greater than version of app
						if (compareVersionStrings(message.getVersion(), Program.APP_VERSION_NAME, 1) > 0) {
							// Fires only when the advertised version is strictly newer in its first
							// two components. For example, message "2.1" against app "2.0.3" compares
							// 2.1 with 2.0 and gives +1.
							fireMessageReceived(message);
						}
					} else if ("generic".equalsIgnoreCase(message.getType())) {
						// show only once 
						if (!message.getShowOnlyOnce() || !prefs.getBoolean(message.getMessageId(), false)) {
							// show based on date
							Date now = new Date();
							// Null dates leave that side of the window open. A start date an hour
							// ago compares as negative and passes, while an end date an hour ago
							// also compares as negative and hides the message.
							int startCompare = message.getShowStartDate() == null ? 0 : message.getShowStartDate().compareTo(now);
							int endCompare = message.getShowEndDate() == null ? 0 : message.getShowEndDate().compareTo(now);
							if (endCompare >= 0 && startCompare <= 0) {
								fireMessageReceived(message);
								if (message.getShowOnlyOnce()) {
									// The flag is written only when the message is actually fired,
									// so a once-only message outside its window stays eligible on
									// a later load. Reads go through prefs, not the pending
									// editor, so two messages with the same id in one batch both
									// show.
									prefsEditor.putBoolean(message.getMessageId(), true);
								}
							}
						}
					} else if ("welcome".equalsIgnoreCase(message.getType())) {
						// show only once 
						if (!message.getShowOnlyOnce() || !prefs.getBoolean(message.getMessageId(), false)) {
							// show only when the version matches the app version
							if (compareVersionStrings(message.getVersion(), Program.APP_VERSION_NAME, 1) == 0) {
								// Only the first two version parts must match, so message "2.0"
								// shows for app "2.0.5" but not for "2.1".
								fireMessageReceived(message);
								if (message.getShowOnlyOnce()) {
									prefsEditor.putBoolean(message.getMessageId(), true);
								}
							}
						}
					}
				} catch (NumberFormatException | NullPointerException ex) {
					// A version that is missing or not numbers in two parts cannot be compared,
					// so the message is skipped and the flags of the others are still committed.
				}
			}
			// One commit saves every flag from the batch. It runs after the loop, so the
			// messageReceived calls all come before loadMessagesSuccess.
			prefsEditor.commit();
			Controller.this.fireLoadMessagesSuccess(clientTask.getMessages());
		}

		/**
		 * Messages have no loading state, so a failure only notifies listeners.
		 */
		@Override
        public void loadMessagesFailure(LoadMessagesTask clientTask) {
			Controller.this.fireLoadMessagesFailure(clientTask.getException());
		}
    }    

    /**
     * Both outcomes leave the shared save-pick state, so the next save or concede can start. The
     * task carries the ids back to the listeners.
     */
    class SavePickTaskDelegate implements SavePickTask.Delegate {
		@Override
        public void savePickSuccess(SavePickTask clientTask) {
			setSavePickLoadState(LoadingState.Complete);
			Controller.this.fireSavePickSuccess(clientTask.getMatchupId(), clientTask.getOpponentId());
		}

		@Override
        public void savePickFailure(SavePickTask clientTask) {
			setSavePickLoadState(LoadingState.CannotLoad);
			Controller.this.fireSavePickFailure(clientTask.getMatchupId(), clientTask.getOpponentId(), clientTask.getException());
		}
    }

    /**
     * Sets the same save-pick state as SavePickTaskDelegate, releasing the guard for both pick
     * methods.
     */
    class ConcedePickTaskDelegate implements ConcedePickTask.Delegate {
		@Override
        public void concedePickSuccess(ConcedePickTask clientTask) {
			setSavePickLoadState(LoadingState.Complete);
			Controller.this.fireConcedePickSuccess(clientTask.getMatchupId());
		}

		@Override
        public void concedePickFailure(ConcedePickTask clientTask) {
			setSavePickLoadState(LoadingState.CannotLoad);
			Controller.this.fireConcedePickFailure(clientTask.getMatchupId(), clientTask.getException());
		}
    }    
    
    /**
     * On success the joined group is appended to the groups of the entry the task carries, and the
     * same entry and group are passed to listeners.
     */
    class JoinGroupTaskDelegate implements JoinGroupTask.Delegate {
 		@Override
        public void joinGroupTaskSuccess(JoinGroupTask clientTask) {
			setGroupChangeLoadState(LoadingState.Complete);
			UserEntry entry = clientTask.getEntry();
			entry.getGroups().add(clientTask.getGroup());
			Controller.this.fireJoinGroupSuccess(clientTask.getEntry(), clientTask.getGroup());
		}

		@Override
        public void joinGroupTaskFailure(JoinGroupTask clientTask) {
			setGroupChangeLoadState(LoadingState.CannotLoad);
			Controller.this.fireJoinGroupFailure(clientTask.getEntry(), clientTask.getGroup(), clientTask.getException());
		}
    }    
      
    /**
     * The group is removed from the entry's groups by equals. If no equal group is present, the
     * list is unchanged but success is still fired.
     */
    class LeaveGroupTaskDelegate implements LeaveGroupTask.Delegate {
		@Override
        public void leaveGroupTaskSuccess(LeaveGroupTask clientTask) {
			setGroupChangeLoadState(LoadingState.Complete);
			UserEntry entry = clientTask.getEntry();
			entry.getGroups().remove(clientTask.getGroup());
			Controller.this.fireLeaveGroupSuccess(clientTask.getEntry(), clientTask.getGroup());
		}

		@Override
        public void leaveGroupTaskFailure(LeaveGroupTask clientTask) {
			setGroupChangeLoadState(LoadingState.CannotLoad);
			Controller.this.fireLeaveGroupFailure(clientTask.getEntry(), clientTask.getGroup(), clientTask.getException());
		}
    }  
    
    /**
     * The Group is built locally from the values the task sent plus the id it reports, and is
     * always marked admin before it is appended to the entry's groups.
     */
    class CreateGroupTaskDelegate implements CreateGroupTask.Delegate {
		@Override
        public void createGroupTaskSuccess(CreateGroupTask clientTask) {
			setGroupChangeLoadState(LoadingState.Complete);
			Group group = new Group();
			group.setGroupId(clientTask.getGroupId());
			group.setName(clientTask.getGroupName());
			group.setMotto(clientTask.getGroupMotto());
			group.setPrivateAccess(clientTask.getGroupPrivacy());
			group.setPassword(clientTask.getGroupPassword());
			group.setLogoURL(clientTask.getGroupImageURL());
			group.setMessage(clientTask.getGroupMessage());
			group.setAdmin(true);
			UserEntry entry = clientTask.getEntry();
			entry.getGroups().add(group);
			Controller.this.fireCreateGroupSuccess(entry, group);
		}

		@Override
		public void createGroupTaskFailure(CreateGroupTask clientTask) {
			setGroupChangeLoadState(LoadingState.CannotLoad);
			Controller.this.fireCreateGroupFailure(clientTask.getEntry(), clientTask.getException());
		}
    }    
      
	/**
	 * Overwrites the first group in the entry whose id matches and fires success for it. If no
	 * group matches, the state still becomes Complete but no listener event is sent.
	 */
	class UpdateGroupTaskDelegate implements UpdateGroupTask.Delegate {
		@Override
		public void updateGroupTaskSuccess(UpdateGroupTask clientTask) {
			Controller.this.setGroupChangeLoadState(LoadingState.Complete);
	    	UserEntry entry = clientTask.getEntry();
	    	int groupId = clientTask.getGroupId();
	    	for (Group group : entry.getGroups()) {
	    		if (group.getGroupId() == groupId) {
	    			group.setName(clientTask.getGroupName());
	    			group.setMotto(clientTask.getGroupMotto());
	    			group.setPrivateAccess(clientTask.getGroupPrivacy());
	    			group.setPassword(clientTask.getGroupPassword());
	    			group.setLogoURL(clientTask.getGroupImageURL());
	    			group.setMessage(clientTask.getGroupMessage());
	    			group.setAdmin(true);
	    			Controller.this.fireUpdateGroupSuccess(entry, group);
	    			break;
	    		}
	    	}
		}

		@Override
		public void updateGroupTaskFailure(UpdateGroupTask clientTask) {
			Controller.this.setGroupChangeLoadState(LoadingState.CannotLoad);
			Controller.this.fireUpdateGroupFailure(clientTask.getEntry(), clientTask.getGroupId(), clientTask.getException());
		}
     }
    
    /**
     * Applies a successful rename to the controller's entry and releases the entry-change state.
     */
    class RenameEntryTaskDelegate implements RenameEntryTask.Delegate {
		@Override
        public void renameEntryTaskSuccess(RenameEntryTask clientTask) {
			Log.d("StreakForTheCash", "Controller(" +
					Integer.toHexString(hashCode()) + ")->renameEntryTaskSuccess: name=" + clientTask.getName());
			// When no entry has been loaded yet, an empty UserEntry is created so the new name has
			// somewhere to go.
			if (getEntry() == null) {
				setEntry(new UserEntry());
			}
			getEntry().setName(clientTask.getName());
			// The entry keeps its identity, so its listeners are told of the new name here.
			getPropertyChange().firePropertyChange("entry", null, getEntry());
			// The state is released only after the entry holds the new name.
			setEntryChangeLoadState(LoadingState.Complete);
			Controller.this.fireRenameEntrySuccess(clientTask.getName());
		}
    	
		@Override
        public void renameEntryTaskFailure(RenameEntryTask clientTask) {
			Log.d("StreakForTheCash", "Controller(" +
					Integer.toHexString(hashCode()) + ")->renameEntryTaskFailure");
			setEntryChangeLoadState(LoadingState.CannotLoad);
			Controller.this.fireRenameEntryFailure(clientTask.getName(), clientTask.getException());
		}
    }

    /**
     * Handles the result of both subscribe and unsubscribe requests, from the begin method and
     * from the token-change listener.
     */
    class SetAlertsSubscriptionTaskDelegate implements SetAlertsSubscriptionTask.Delegate {
		@Override
        public void setAlertsSubscriptionSuccess(SetAlertsSubscriptionTask clientTask) {
			Log.d("StreakForTheCash", "Controller(" +
					Integer.toHexString(hashCode()) + ")->setAlertsSubscriptionSuccess: subscribe="
					+ clientTask.getSubscribe());
			
			// store alertToken/SWID in settings
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Controller.this);
			SharedPreferences.Editor editor = prefs.edit();
			// Saving the token sent makes init treat alerts as subscribed until the current token
			// differs from it.
			if (clientTask.getSubscribe()) {
				// The key uses the SWID the task was sent with: an unsubscribe at sign-out ends
				// after the SWID is cleared.
				editor.putString(clientTask.getSWID() + ".alertToken", clientTask.getAlertsToken());
			} else {
				editor.remove(clientTask.getSWID() + ".alertToken");
			}
			editor.commit();

			// Unlike the failure path, success always updates the state and flag, so a sign-out
			// unsubscribe leaves the flag false.
			setAlertsLoadState(LoadingState.Complete);
			setAlertsSubscription(clientTask.getSubscribe());
			fireSetAlertsSubscriptionSuccess(clientTask.getSubscribe());
		}

		@Override
        public void setAlertsSubscriptionFailure(SetAlertsSubscriptionTask clientTask) {
			Log.d("StreakForTheCash", "Controller(" +
					Integer.toHexString(hashCode()) + ")->setAlertsSubscriptionFailure subscribe="
					+ clientTask.getSubscribe());
			
			// if the account whose subscription state has changed is still signed in, then update state
			if (clientTask.getSWID().equals(getSWID())) {
				setAlertsLoadState(LoadingState.CannotLoad);
				fireSetAlertsSubscriptionFailure(clientTask.getException());
			}
		}
    }
    
    /**
     * Updates only the flag and the state. Neither method persists anything or notifies listeners.
     */
    class GetAlertsSubscriptionTaskDelegate implements GetAlertsSubscriptionTask.Delegate {
		@Override
        public void getAlertsSubscriptionSuccess(GetAlertsSubscriptionTask clientTask) {
			setAlertsSubscription(clientTask.getSubscribed());
			setAlertsLoadState(LoadingState.Complete);
		}

		@Override
        public void getAlertsSubscriptionFailure(GetAlertsSubscriptionTask clientTask) {
			setAlertsLoadState(LoadingState.CannotLoad);
		}
    }

    /**
     * Runs for every property change fired through the base class's change support and acts only
     * on "alertsToken".
     */
    class ControllerPropertyChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Update alerts when the alertsToken changes
			if ("alertsToken".equals(event.getPropertyName())) {
				// Resubscribes with the new token only when already subscribed. It skips the
				// alerts-state guard and leaves the state unchanged, so it can run alongside
				// another alerts task; its success delegate stores the new token.
				if (getAlertsSubscription()) {
					SetAlertsSubscriptionTask setAlertsSubscriptionTask = 
						new SetAlertsSubscriptionTask(getSWID(), getAlertsToken(), getDeviceID(), true);
		    		setAlertsSubscriptionTask.execute(new SetAlertsSubscriptionTaskDelegate());
				}
			}
		}
    }
}
