/*
 * Background request that sends a group's settings to the updateGroup endpoint and reports the
 * outcome to its delegate. The URL starts with the SWID, an optional entry id and the group id;
 * the group fields are then appended through CreateGroupTask's helper, which is shared with group
 * creation. The stored values are exposed so the delegate can apply them once the server accepts
 * them.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.UserEntry;

import java.io.UnsupportedEncodingException;

/**
 * Changes a group's settings through the updateGroup request; only the group's admin may.
 */
public class UpdateGroupTask extends ServerTask<UpdateGroupTask.Delegate> {

	public interface Delegate {
		public void updateGroupTaskSuccess(UpdateGroupTask task);
		public void updateGroupTaskFailure(UpdateGroupTask task);
	}

	private String mSwid;
	/**
	 * May be null; the entryId parameter is then left out of the URL.
	 */
	private UserEntry mEntry;
	private int mGroupId;
	private String mGroupName;
	private String mGroupMotto;
	private String mGroupPassword;
	private String mGroupImageURL;
	private String mGroupMessage;
	private boolean mGroupPrivacy;

	/**
	 * Only stores the arguments; nothing is checked or encoded until perform runs on the
	 * background thread.
	 */
	public UpdateGroupTask(String swid, UserEntry entry, int groupId, String groupName, String groupMotto,
			String groupPassword, String groupImageURL, String groupMessage, boolean groupPrivacy) {
		mSwid = swid;
		mEntry = entry;
		mGroupId = groupId;
		mGroupName = groupName;
		mGroupMotto = groupMotto;
		mGroupPassword = groupPassword;
		mGroupImageURL = groupImageURL;
		mGroupMessage = groupMessage;
		mGroupPrivacy = groupPrivacy;
	}

	public UserEntry getEntry() { return mEntry; }
	public int getGroupId() { return mGroupId; }
	public String getGroupName() { return mGroupName; }
	public String getGroupMotto() { return mGroupMotto; }
	public String getGroupPassword() { return mGroupPassword; }
	public String getGroupImageURL() { return mGroupImageURL; }
	public String getGroupMessage() { return mGroupMessage; }
	public boolean getGroupPrivacy() { return mGroupPrivacy; }

	@Override
	public boolean perform() {
		StringBuffer urlString = new StringBuffer(Config.getInstance().getBaseURL());
		try {
			// For SWID "S", entry id 5 and group 7, the URL so far is base +
			// updateGroup?swid=%7BS%7D&entryId=5&groupId=7, and the group fields follow.
			urlString.append("updateGroup").append("?swid=").append("%7B").append(mSwid).append("%7D");
			if (mEntry != null) {
				urlString.append("&entryId=").append(mEntry.getEntryId());
			}
			urlString.append("&groupId=").append(mGroupId);
			CreateGroupTask.appendGroupFields(urlString, mGroupName, mGroupMotto, mGroupPassword, mGroupImageURL,
					mGroupMessage, mGroupPrivacy);
		} catch (UnsupportedEncodingException e) {
			// An encoding failure while appending the fields ends the task as a failure before any
			// request is made.
			mException = e;
			return false;
		}
		// A server Error element in the reply also makes this false, through the ServerHandler.
		return download(urlString.toString(), new ServerHandler());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Unlike the other tasks, a run with no delegate is tolerated and simply reports to no
		// one.
		if (mDelegate != null) {
			if (result) {
				mDelegate.updateGroupTaskSuccess(this);
			} else {
				mDelegate.updateGroupTaskFailure(this);
			}
		}
		super.onPostExecute(result);
	}
}
