package com.solrotix.droid.sftc.control;

import android.net.Uri;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.Group;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Searches groups by name and returns one page of results, with getMoreAvailable telling whether
 * the server had more.
 */
public class FindGroupTask extends ServerTask<FindGroupTask.Delegate> {
	
	/**
	 * A delegate class that wants to be notified of results from {@link FindGroupTask#perform()}.
	 */
	public interface Delegate {
		/**
		 * Called if the group search completed successfully.
		 * 
		 * @param task The task that has been completed.
		 */
		public void findGroupTaskSuccess(FindGroupTask task);
		
		/**
		 * Called if the group search failed.
		 * 
		 * @param task The task that has been completed.
		 */
		public void findGroupTaskFailure(FindGroupTask task);
	}
	
	private List<Group> mGroups;
	private String mSearchString;
	private String mGroupType;
	private String mGroupCreationType;
	/**
	 * A null start or length leaves that parameter out of the query.
	 */
	private Integer mStart;
	private Integer mLength;
	private boolean mMoreAvailable;
	
	/**
	 * Constructs a new {@code FindGroupTask} object.
	 * 
	 * @param searchString A phrase to search for in group names.
	 * @param groupType The type of group to return results for. Can be {@code public}, 
	 * 		{@code private} or {@code null} for both.
	 * @param groupCreationType The group creation type.
	 * @param start The index in the result set to start at.
	 * @param length The maximum number of results to return.
	 */
	public FindGroupTask(String searchString, String groupType,
			String groupCreationType, Integer start, Integer length) {
		
		// Created here so getGroups never returns null, even when the search fails.
		mGroups = new ArrayList<Group>();
		
		// Save off the in coming parameters.
		mSearchString = searchString;
		mGroupType = groupType;
		mGroupCreationType = groupCreationType;
		mStart = start;
		mLength = length;
		
		// No further results are known yet.
		mMoreAvailable = false;
	}

	/**
	 * The delegate the task was created with or the delegate that was last set.
	 * 
	 * @return The delegate the task was created with or the delegate that was last set.
	 */
	@Override
	public Delegate getDelegate() {
		return mDelegate;
	}
	
	/**
	 * A list of groups that matched the search criteria.
	 * 
	 * @return A list of groups that matched the search criteria.
	 */
	public List<Group> getGroups() {
		return mGroups;
	}
	
	/**
	 * True if more groups are available.
	 * 
	 * @return True if more groups are available.
	 */
	public boolean getMoreAvailable() {
		return mMoreAvailable;
	}
	
	@Override
	public boolean perform() {
		StringBuffer urlString = new StringBuffer(Config.getInstance().getBaseURL());
		urlString.append("groupFind").append("?searchString=");
		
		// A null search string still sends an empty searchString parameter.
		if(mSearchString != null) {
			// Uri.encode percent-escapes the phrase, so "a b" is sent as "a%20b".
			urlString.append(Uri.encode(mSearchString));
		}
		
		urlString.append("&groupType=");
		if(mGroupType == null) {
			// No group type given: search both public and private groups.
			urlString.append("both");
		} else {
			urlString.append(mGroupType);
		}
		if(mGroupCreationType != null) {
			urlString.append("&groupCreationType=").append(mGroupCreationType);
		}
		if(mStart != null) {
			urlString.append("&start=").append(mStart);
		}
		if(mLength != null) {
			urlString.append("&length=").append(mLength);
		}
		
		return super.download(urlString.toString(), new ResponseHandler());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Trim off extra groups if there are any.
		if(mLength != null) {
			while(mGroups.size() > mLength) {
				mGroups.remove(mGroups.size()-1);
				mMoreAvailable = true;
			}
		}
		
		if(mDelegate != null) {
			if(result) {
				mDelegate.findGroupTaskSuccess(this);
			} else {
				mDelegate.findGroupTaskFailure(this);
			}
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Child elements such as GroupId or Motto are expected inside a Group element; outside one
	 * mCurrentGroup is null.
	 */
	class ResponseHandler extends ServerHandler {

		private Group mCurrentGroup;
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			if(localName.equals("Group")) {
				mCurrentGroup = new Group();
			}
			
			super.startElement(uri, localName, qName, atts);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			
			// Parse the attributes that we care about.
			if(localName.equals("Group")) {
				// The group is added only when its closing tag is reached, after all its fields
				// are set.
				mGroups.add(mCurrentGroup);
				mCurrentGroup = null;
			} else if(localName.equals("GroupId")) {
				mCurrentGroup.setGroupId(currentValueInt());
			} else if(localName.equals("GroupName")) {
				mCurrentGroup.setName(currentValueString());
			} else if(localName.equals("Motto")) {
				mCurrentGroup.setMotto(currentValueString());
			} else if(localName.equals("Size")) {
				mCurrentGroup.setSize(currentValueInt());
			} else if(localName.equals("Access")) {
				// Only the exact value "private" marks a group private; anything else counts as
				// public.
				mCurrentGroup.setPrivateAccess(currentValueString().equals("private"));
			} else if(localName.equals("groupMessage")) {
				// An empty groupMessage leaves the group's message unset.
				if(hasCurrentValue()) {
					mCurrentGroup.setMessage(currentValueString());
				}
			} else if(localName.equals("groupImageURL")) {
				if(hasCurrentValue()) {
					// The group image URL is ignored.
				}
			}
			
			super.endElement(uri, localName, qName);
		}
	}
}
