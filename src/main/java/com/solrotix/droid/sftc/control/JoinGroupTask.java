package com.solrotix.droid.sftc.control;

import android.net.Uri;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.UserEntry;

/**
 * Adds the user's entry to a group, sending a password guess for private groups.
 */
public class JoinGroupTask extends ServerTask<JoinGroupTask.Delegate> {

	/**
	 * A delegate class that wants to be notified of results from {@link JoinGroupTask#perform()}.
	 */
	public interface Delegate {
		/**
		 * Called if the user successfully joined the group.
		 * 
		 * @param task The completed task.
		 */
		public void joinGroupTaskSuccess(JoinGroupTask task);
		
		/**
		 * Called if the user failed to join the group.
		 * 
		 * @param task The completed task.
		 */
		public void joinGroupTaskFailure(JoinGroupTask task);
	}
	
	private String mSwid;
	private UserEntry mEntry;
	private Group mGroup;
	private String mPassword;

	/**
	 * Constructs a new {@code JoinGroupTask} object.
	 * 
	 * @param swid The user's SWID.
	 * @param entry The user's entry.
	 * @param group The group to join.
	 * @param password The password for the group, if necessary.
	 */
	public JoinGroupTask(String swid, UserEntry entry, Group group,
			String password) {
		mSwid = swid;
		mEntry = entry;
		mGroup = group;
		mPassword = password;
	}
	
	/**
	 * Valid during ALL callback methods.
	 * 
	 * @return The entry the task was constructed with.
	 */
	public UserEntry getEntry() {
		return mEntry;
	}
	
	/**
	 * Valid during ALL callback methods.
	 * 
	 * @return The group the task was constructed with.
	 */
	public Group getGroup() {
		return mGroup;
	}
	
	@Override
	public boolean perform() {
		// Build the URL
		StringBuffer urlString = new StringBuffer(Config.getInstance().getBaseURL());
		urlString.append("joinGroup");
		urlString.append("?swid=").append("%7B").append(mSwid).append("%7D");
		// Entry and group must be non-null; both are dereferenced while building the URL.
		urlString.append("&entryId=").append(mEntry.getEntryId());
		urlString.append("&groupId=").append(mGroup.getGroupId());
		// The password is sent only when given, percent-escaped with Uri.encode.
		if(mPassword != null) {
			urlString.append("&passwordGuess=").append(Uri.encode(mPassword));
		}
		
		// The plain handler reads no result fields, so success means the download worked and no
		// exception was recorded during it.
		return super.download(urlString.toString(), new ServerHandler()) && getException() == null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(mDelegate != null) {
			if(result) {
				mDelegate.joinGroupTaskSuccess(this);
			} else {
				mDelegate.joinGroupTaskFailure(this);
			}
		}
		super.onPostExecute(result);
	}

}
