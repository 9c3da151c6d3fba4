package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.UserEntry;

/**
 * Removes the user's entry from a group; the entry and group are kept for the callbacks.
 */
public class LeaveGroupTask extends ServerTask<LeaveGroupTask.Delegate> {
	/**
	 * A delegate class that wants to be notified of results from {@link LeaveGroupTask#perform()}.
	 */
	public interface Delegate {
		/**
		 * Called if the user successfully left the group without incident.
		 * 
		 * @param task The completed task.
		 */
		public void leaveGroupTaskSuccess(LeaveGroupTask task);
		
		/**
		 * Called if the user failed to leave the group.
		 * 
		 * @param task The completed task.
		 */
		public void leaveGroupTaskFailure(LeaveGroupTask task);
	}

	private String mSwid;
	private UserEntry mEntry;
	private Group mGroup;
	
	/**
	 * Constructs a new {@code LeaveGroupTask} object.
	 * 
	 * @param swid The user's SWID.
	 * @param entry The user's entry.
	 * @param group The group to leave.
	 */
	public LeaveGroupTask(String swid, UserEntry entry, Group group) {
		mSwid = swid;
		mEntry = entry;
		mGroup = group;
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
		urlString.append("leaveGroup");
		urlString.append("?swid=").append("%7B").append(mSwid).append("%7D");
		// Entry and group must be non-null; both are dereferenced while building the URL.
		urlString.append("&entryId=").append(mEntry.getEntryId());
		urlString.append("&groupId=").append(mGroup.getGroupId());
		
		// The plain handler reads no result fields, so success means the download worked and no
		// exception was recorded during it.
		return super.download(urlString.toString(), new ServerHandler()) && getException() == null;
	}


	@Override
	protected void onPostExecute(Boolean result) {
		if(mDelegate != null) {
			if(result) {
				mDelegate.leaveGroupTaskSuccess(this);
			} else {
				mDelegate.leaveGroupTaskFailure(this);
			}
		}
		super.onPostExecute(result);
	}

}
