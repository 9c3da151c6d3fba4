/*
 * Fetches the standings of one group from the server and parses the XML reply into the task's own
 * fields. perform builds a request URL from the constructor arguments and passes it to download,
 * together with a SAX ResponseHandler. As elements close, the handler fills in the group details
 * and the members and celebrities lists. onPostExecute then reports success or failure to the
 * delegate, which reads the parsed values back through the getters. The handler writes straight
 * into the enclosing task's fields, including the shared mCurrentArray, so the getters only hold
 * parsed data once parsing has run.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.GroupEntry;
import com.solrotix.droid.sftc.util.StreakEntityConverter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LoadGroupStandingsTask extends ServerTask<LoadGroupStandingsTask.Delegate> {
    /**
     * Only groupId is required. Any nullable Integer left null, and a null swid, is left out of
     * the query string built in perform.
     */
    public LoadGroupStandingsTask(String swid, Integer entryId, int groupId, Integer sortId,
            Integer first, Integer length) {
        mSwid = swid;
        mEntryId = entryId;
        mGroupId = groupId;
        mSortId = sortId;
        mFirst = first;
        mLength = length;
    }
    
    public String getSWID() {
        return mSwid;
    }
    
    public Integer getEntryId() {
        return mEntryId;
    }
    
    public int getGroupId() {
        return mGroupId;
    }
    
    public String getGroupName() {
        return mGroupName;
    }
    
    public String getGroupMotto() {
        return mGroupMotto;
    }
    
    public String getGroupPassword() {
        return mGroupPassword;
    }
    
    public String getGroupImageURL() {
        return mGroupImageURL;
    }
    
    public String getGroupMessage() {
        return mGroupMessage;
    }
    
    public boolean isGroupPrivate() {
        return mPrivate;
    }
    
    public int getGroupMemberCount() {
        return mGroupMemberCount;
    }
    
    public List<GroupEntry> getMembers() {
        return mMembers;
    }
    
    public List<GroupEntry> getCelebrities() {
        return mCelebrities;
    }

    @Override
    public boolean perform() {
        // Query parameters are appended in a fixed order after the base URL. For example, groupId
        // 12, swid "ABC" and sortId 3, with the rest null, give base +
        // "groupStandings?groupID=12&swid=%7BABC%7D&sort=3".
        StringBuffer buffer = new StringBuffer(Config.getInstance().getBaseURL());
        buffer.append("groupStandings?groupID=").append(mGroupId);
        if (mSwid != null) {
            // %7B and %7D are the percent-encoded curly braces, so the swid is sent wrapped in
            // braces that this code adds itself.
            buffer.append("&swid=%7B").append(mSwid).append("%7D");
        }
        
        if (mEntryId != null) {
            buffer.append("&entryId=").append(mEntryId);
        }
        
        if (mSortId != null) {
            buffer.append("&sort=").append(mSortId);
        }
        
        if (mFirst != null) {
            buffer.append("&start=").append(mFirst);
        }
        
        if (mLength != null) {
            buffer.append("&length=").append(mLength);
        }
        
        // A new handler is created for each call and writes into this task's fields, so its output
        // is read through the getters rather than returned here.
        return this.download(buffer.toString(), new ResponseHandler());
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        // The delegate callback runs before the superclass's onPostExecute and receives this task,
        // so it can read the parsed group data through the getters.
        if (result.booleanValue()) {
            mDelegate.loadGroupStandingsSuccess(this);
        } else {
            mDelegate.loadGroupStandingsFailure(this);
        }
        super.onPostExecute(result);
    }
    
    /**
     * This is an inner, non-static handler so that it can assign the enclosing task's result
     * fields directly. It tracks one member at a time in mCurrentMember.
     */
    class ResponseHandler extends ServerHandler {
        ResponseHandler() {
            super();
        }
        
        private GroupEntry mCurrentMember;
        private StreakEntityConverter mConverter = new StreakEntityConverter();

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) 
                throws SAXException {
            // Members and celebMembers each open a fresh list in the shared mCurrentArray. The two
            // blocks must not nest, because an inner one would replace the outer list before the
            // outer one closes.
            if (localName.equals("Members")) {
                mCurrentArray = new ArrayList<GroupEntry>();
            } else if (localName.equals("celebMembers")) {
                mCurrentArray = new ArrayList<GroupEntry>();
            } else if (localName.equals("Member")) {
                // Member starts a new entry, which the child elements handled in endElement fill
                // in until Member closes and the entry is appended to the open list.
                mCurrentMember = new GroupEntry();
            } else if (localName.equals("CurrentSelection")) {
                // The selection text comes from an attribute rather than element content, so it is
                // read at the start tag. It needs an enclosing Member, because mCurrentMember is
                // null outside one.
                mCurrentMember.setSelectionText(attributes.getValue("selection"));
            }
            super.startElement(uri, localName, name, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            if (localName.equals("Member")) {
                // A Member must sit inside Members or celebMembers, since it is added to whichever
                // list is currently open. mCurrentMember is then reset so the next Member starts
                // from a fresh entry.
                mCurrentArray.add(mCurrentMember);
                mCurrentMember = null;
            } else if (localName.equals("Members")) {
                // Closing a list element publishes the collected list to mMembers or mCelebrities
                // and clears mCurrentArray. If a list element never appears, its result stays
                // null.
                mMembers = mCurrentArray;
                mCurrentArray = null;
            } else if (localName.equals("celebMembers")) {
                mCelebrities = mCurrentArray;
                mCurrentArray = null;
            } else if (localName.equals("GroupID")) {
                // the group id from the request is kept; the one in the response is ignored
            } else if (localName.equals("GroupName")) {
                // Text fields shown as names or messages pass through the entity converter, while
                // GroupImage below is stored as received.
                mGroupName = mConverter.convertEntitiesInString(currentValueString());
            } else if (localName.equals("GroupMotto")) {
                mGroupMotto = mConverter.convertEntitiesInString(currentValueString());
            } else if (localName.equals("groupPassword") || localName.equals("GroupPassword")) {
                mGroupPassword = mConverter.convertEntitiesInString(currentValueString());
            } else if (localName.equals("GroupMessage")) {
                mGroupMessage = mConverter.convertEntitiesInString(currentValueString());
            } else if (localName.equals("GroupImage")) {
                mGroupImageURL = currentValueString();
            } else if (localName.equals("isPrivate")) {
                // isPrivate and memberCount are group-level values that are read outside any
                // Member.
                mPrivate = currentValueBoolean();
            } else if (localName.equals("memberCount")) {
                mGroupMemberCount = currentValueInt();
            } else if (localName.equals("EntryID")) {
                // The values from EntryID through WinningPercentage belong to the member opened by
                // the last Member start tag, so these tags must occur inside a Member.
                mCurrentMember.setEntryId(currentValueInt());
            } else if (localName.equals("EntryName")) {
                mCurrentMember.setName(mConverter.convertEntitiesInString(currentValueString()));
            } else if (localName.equals("CurrentStreak")) {
                mCurrentMember.setCurrentStreak(currentValueInt());
            } else if (localName.equals("LongestStreak")) {
                mCurrentMember.setLongestStreak(currentValueInt());
            } else if (localName.equals("WinsThisMonth")) {
                mCurrentMember.setWinsThisMonth(currentValueInt());
            } else if (localName.equals("TotalWins")) {
                mCurrentMember.setTotalWins(currentValueInt());
            } else if (localName.equals("TotalLosses")) {
                mCurrentMember.setTotalLosses(currentValueInt());
            } else if (localName.equals("TotalPushes")) {
                mCurrentMember.setTotalPushes(currentValueInt());
            } else if (localName.equals("WinningPercentage")) {
                mCurrentMember.setWinningPercentage(currentValueFloat());
            }
            super.endElement(uri, localName, name);
        }
        
    }
    
    public interface Delegate {
        void loadGroupStandingsSuccess(LoadGroupStandingsTask task);
        
        void loadGroupStandingsFailure(LoadGroupStandingsTask task);
    }
    
    /**
     * Request parameters are set by the constructor; a null Integer means that parameter is left
     * off the URL.
     */
    private String mSwid;
    private Integer mEntryId;
    private int mGroupId;
    private Integer mSortId;
    private Integer mFirst;
    private Integer mLength;
    
    /**
     * These results are filled in by ResponseHandler and stay null, false or zero until the
     * matching element is parsed.
     */
    private String mGroupName;
    private String mGroupMotto;
    private String mGroupPassword;
    private String mGroupImageURL;
    private String mGroupMessage;
    private boolean mPrivate;
    private int mGroupMemberCount;
    /**
     * Holds the list being built between a Members or celebMembers start tag and its end tag, and
     * is shared by both kinds of list.
     */
    private ArrayList<GroupEntry> mCurrentArray;
    private List<GroupEntry> mMembers;
    private List<GroupEntry> mCelebrities;
}
