package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.UserEntry;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xml.sax.SAXException;

/**
 * Creates a group through the createGroup request. A successful download alone is not enough: the
 * response must also report success as true.
 */
public class CreateGroupTask extends ServerTask<CreateGroupTask.Delegate> {

	/**
	 * A delegate class that wants to be notified of results from {@link CreateGroupTask#perform()}.
	 */
	public interface Delegate {		
		/**
		 * Called if we successfully create the group.
		 * 
		 * @param task The completed task.
		 */
		public void createGroupTaskSuccess(CreateGroupTask task);
		
		/**
		 * Called if we fail to create the group
		 * 
		 * @param task The completed task.
		 */
		public void createGroupTaskFailure(CreateGroupTask task);
	}
	
	private String mSwid;
	private UserEntry mEntry;
	private String mGroupName;
	private String mGroupMotto;
	private String mGroupPassword;
	private String mGroupImageURL;
	private String mGroupMessage;
	private boolean mGroupPrivacy;
	
	/**
	 * Null until the response's success element is parsed; a null after download means the server
	 * never said whether creation worked.
	 */
	private Boolean mSuccessFlag;
	/**
	 * getGroupId unboxes this, so calling it before a GroupID element was parsed throws
	 * NullPointerException.
	 */
	private Integer mGroupId;
	
	/**
	 * Constructs a new {@code CreateGroupTask} object.
	 * 
	 * @param swid The user's SWID.
	 * @param entry The entry to add this group in.
	 * @param groupName The name of the group.
	 * @param groupMotto The group's motto.
	 * @param groupPassword The private group's password.
	 * @param groupImageURL The group's image url.
	 * @param groupMessage The group's message.
	 * @param groupPrivacy True iff this is a private group.
	 */
	public CreateGroupTask(String swid, UserEntry entry, String groupName, String groupMotto,
			String groupPassword, String groupImageURL, String groupMessage, boolean groupPrivacy) {
		mSwid = swid;
		mEntry = entry;
		mGroupName = groupName;
		mGroupMotto = groupMotto;
		mGroupPassword = groupPassword;
		mGroupImageURL = groupImageURL;
		mGroupMessage = groupMessage;
		mGroupPrivacy = groupPrivacy;
	}
	
	/**
	 * The SWID the task was constructed with.
	 * 
	 * @return The SWID the task was constructed with.
	 */
	public String getSWID() {
		return mSwid;
	}
	
	/**
	 * The entry the task was constructed with. Valid during ALL callback methods.
	 * 
	 * @return The entry the task was constructed with.
	 */
	public UserEntry getEntry() {
		return mEntry;
	}
	
	/**
	 * The group name the task was constructed with. Valid during ALL callback methods.
	 * 
	 * @return The group name the task was constructed with.
	 */
	public String getGroupName() {
		return mGroupName;
	}
	
	/**
	 * The group motto the task was constructed with. Valid during ALL callback methods.
	 * 
	 * @return The group motto the task was constructed with.
	 */
	public String getGroupMotto() {
		return mGroupMotto;
	}
	
	/**
	 * The group password the task was constructed with. Valid during ALL callback methods.
	 * 
	 * @return The group password the task was constructed with.
	 */
	public String getGroupPassword() {
		return mGroupPassword;
	}
	
	/**
	 * The group image url the task was constructed with. Valid during ALL callback methods.
	 * 
	 * @return The group image url the task was constructed with.
	 */
	public String getGroupImageURL() {
		return mGroupImageURL;
	}
	
	/**
	 * The group message the task was constructed with. Valid during ALL callback methods.
	 * 
	 * @return The group message the task was constructed with.
	 */
	public String getGroupMessage() {
		return mGroupMessage;
	}
	
	/**
	 * The group privacy setting the task was constructed with. Valid during ALL callback methods.
	 * 
	 * @return The group privacy setting the task was constructed with.
	 */
	public boolean getGroupPrivacy() {
		return mGroupPrivacy;
	}
	
	/**
	 * The group Id of the newly created group. Only valid during {@link Delegate#createGroupTaskSuccess} calls.
	 * 
	 * @return The group Id of the newly created group.
	 */
	public int getGroupId() {
		return mGroupId;
	}
	
	@Override
	public boolean perform() {
		// Build the URL
		// Cleared before each request so only this response's success element decides the outcome.
		mSuccessFlag = null;
		StringBuffer urlString = new StringBuffer(Config.getInstance().getBaseURL());
		try {
			// The SWID is wrapped in percent-encoded braces and is not encoded itself, so "abc" is
			// sent as %7Babc%7D, which decodes to {abc}.
			urlString.append("createGroup").append("?swid=").append("%7B").append(mSwid)
					.append("%7D");
			
			// Each optional field that is null is left out of the query entirely rather than sent
			// empty.
			if(mEntry != null) {
				urlString.append("&entryId=").append(mEntry.getEntryId());
			}
			appendGroupFields(urlString, mGroupName, mGroupMotto, mGroupPassword, mGroupImageURL, mGroupMessage,
					mGroupPrivacy);
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure the request is never sent and the task reports failure with
			// this exception.
			mException = e;
			return false;
		}

		boolean success = download(urlString.toString(), new ResponseHandler());
		// A missing or false success element is turned into a ServerException so the delegate sees
		// failure even though the download worked.
		if (success && mException == null) {
			if(mSuccessFlag == null) {
				mException = new ServerException("The server failed to indicate if the group was sucessfully created");
			}
			else if(mSuccessFlag == Boolean.FALSE) {
				mException = new ServerException("The server failed to specify why the group wasn't created.");
			}
		}
		return success && mException == null;
	}

	/**
	 * Appends a group's fields, as createGroup and updateGroup take them, to a request URL.
	 */
	static void appendGroupFields(StringBuffer urlString, String name, String motto, String password,
			String imageURL, String message, boolean privacy) throws UnsupportedEncodingException {
		if (name != null) {
			urlString.append("&group_Name=").append(URLEncoder.encode(name, "UTF-8"));
		}
		if (motto != null) {
			urlString.append("&group_Motto=").append(URLEncoder.encode(motto, "UTF-8"));
		}
		if (password != null) {
			urlString.append("&group_Password=").append(URLEncoder.encode(password, "UTF-8"));
		}
		if (imageURL != null) {
			urlString.append("&group_Image=").append(URLEncoder.encode(imageURL, "UTF-8"));
		}
		if (message != null) {
			urlString.append("&group_Message=").append(URLEncoder.encode(message, "UTF-8"));
		}
		
		// Privacy is always sent, as the literal "true" or "false".
		urlString.append("&group_IsPrivate=").append(privacy);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// With no delegate the result is dropped, but super.onPostExecute still runs.
		if(mDelegate != null) {
			if(result) {
				mDelegate.createGroupTaskSuccess(this);
			} else {
				mDelegate.createGroupTaskFailure(this);
			}
		}

		super.onPostExecute(result);
	}
	
	class ResponseHandler extends ServerHandler {

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if(localName.equals("success")) {
				mSuccessFlag = currentValueBoolean();
			} else if(localName.equals("GroupID")) {
				mGroupId = currentValueInt();
			}
			
			super.endElement(uri, localName, qName);
		}
	}
}
