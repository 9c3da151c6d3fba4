/*
 * Fetches one user's matchup data from the server with the viewMatchups command and turns the XML
 * reply into a UserEntry and a list of Matchup objects. perform builds the request URL from the
 * optional date and swid, then hands it to download together with a new ResponseHandler; that SAX
 * handler is an inner class and writes mEntry, mMatchups and mDate of the enclosing task directly
 * as it parses. The handler is a state machine: startElement steps into nested blocks such as
 * Entry, Matchups and UserSelections, and endElement reads leaf values on their closing tags and
 * steps back out. Picks in UserSelections and in the CurrentSelection are resolved against
 * matchups that have already been parsed, through findMatchupById; the CurrentSelection is
 * resolved only when the root ViewMatchups element closes. onPostExecute then passes the task
 * itself to the Delegate's success or failure method, so the caller can read the results through
 * the getters.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.MatchupOpponent;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.droid.sftc.util.StreakEntityConverter;
import com.solrotix.streakforcash.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Main server task to retrieve Matchup information for a specified user's 
 * contest entry 
 * 
 */
public class LoadMatchupsTask extends ServerTask<LoadMatchupsTask.Delegate>
{
    // date format used by the viewMatchups command, shared with the 
    // non-static ResponseHandler
    private static SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyyMMdd");
    
    /**
     * Runs once when the class loads, so every format and parse through DATE_FORMAT, both in
     * perform and in the handler, uses yyyyMMdd in the America/Los_Angeles zone rather than the
     * device's default zone.
     */
    static 
    {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
    }
    
    // resulting information
    private UserEntry mEntry;    
    /**
     * No constructor sets this; it stays null until the handler meets a Matchups element, so
     * getMatchups returns null for a reply without one.
     */
    private List<Matchup> mMatchups;
    
    // request parameters (all can be null)
    private Calendar mDate;
    private String mSwid;

    /**
     * Initialize matchup prior to loading from server. Both parameters may 
     * be null, in which case they are left out of the request.
     * 
     * @param date The date to load matchups for, or null
     * @param swid The swid of the user to load matchups for, or null
     */
    public LoadMatchupsTask(Calendar date, String swid)
    {
        // Only mEntry is reset explicitly; mMatchups keeps the Java default of null until parsing
        // creates the list.
        mEntry = null;
        // mDate starts as a request parameter, but the handler replaces it with the date the
        // server reports, so getDate after a load can differ from the date passed in here.
        mDate = date;
        mSwid = swid;
    }
    
    /** 
     * @return the date used to filter the matchups
     */
    public Calendar getDate()
    {
        // Returns the Calendar object the task holds, not a copy, so a caller that changes it also
        // changes the task's date.
        return mDate;
    }
    
    /**
     * @return the swid used with the command, or null if none
     */
    public String getSWID()
    {
        return mSwid;
    }
    
    /**
     * Get the UserEntry for the given query, if any
     */
    public UserEntry getEntry()
    {
        // Null until the reply contains an Entry element, which creates a fresh UserEntry.
        return mEntry;
    }
    
    /**
     * Gets the list of matchups for this user/entry
     */
    public List<Matchup> getMatchups()
    {
        return mMatchups;
    }
       
    @Override
    public boolean perform() 
    {
        // The command name is appended straight after the configured base URL, with no separator
        // added here.
        StringBuffer buff = new StringBuffer(Config.getInstance().getBaseURL());
        
        buff.append("viewMatchups");
        // dateToShow is added only for a non-null date and is written as eight digits, year then
        // month then day, in the Pacific zone set on DATE_FORMAT.
        if (null != mDate) 
        {
            buff.append("?dateToShow=").append(DATE_FORMAT.format(mDate.getTime()));
        }
        if (null != mSwid) 
        {
            // The separator depends on whether dateToShow was added: swid alone gives
            // viewMatchups?swid=%7B...%7D, and with a date it gives
            // viewMatchups?dateToShow=...&swid=%7B...%7D; with neither parameter the URL ends at
            // viewMatchups.
            buff.append((null == mDate) ? '?' : '&')
            .append("swid=")
            
            // the braces around the swid are sent hex escaped
            .append("%7B")
            .append(mSwid)
            .append("%7D");
        }
        
        // A new handler is made for each call, so its parse state starts at 0 (STATE_NONE) and its
        // per-matchup fields start empty; the handler fills this task's fields as the reply is
        // parsed.
        return download(buff.toString(), new ResponseHandler());
    }

	/**
	 * Notifies the delegate of the success or failure of this task
	 */
    @Override
    protected void onPostExecute(Boolean result) 
    {
    	// Exactly one delegate method runs for each result, and each receives this task, so the
    	// delegate reads the entry, matchups and date through the getters.
    	if(result)
    	{
    		mDelegate.loadMatchupSuccess(this);
    	}
    	else
    	{
    		mDelegate.loadMatchupsFailure(this);
    	}    	    	
        // The superclass's post-execute handling runs only after the delegate has been notified.
        super.onPostExecute(result);
    }    
    
    /**
     * Finds the matchup with the given id in the loaded matchup list.
     * 
     * @param matchupId the id of the matchup to look for
     * @return the matching matchup, or null if it is not found
     */
    Matchup findMatchupById(int matchupId)
    {
        // Linear scan in list order that returns the first match, so with duplicated ids the
        // earlier matchup wins; it reads mMatchups as it stands, so the answer depends on how much
        // of the Matchups element has been parsed by the time of the call.
        for (int i = 0; i < mMatchups.size(); i++)
        {
            Matchup matchup = mMatchups.get(i);
            if (matchup.getMatchupId() == matchupId)
            {
                return matchup;
            }
        }
        return null;
    }

    /**
     * SAX Handler for LoadMatchupsTask to parse the response
     */
    class ResponseHandler extends ServerHandler 
    {
        /**
         * Each constant names a position in the element tree, and its name spells out the nesting
         * path: STATE_ENTRY_LAST_SELECTION_MATCHUP_OPPONENT, for example, means inside
         * ViewMatchups, Entry, LastSelection, Matchup and Opponent.
         */
        static final int STATE_NONE  = 0;
        static final int STATE_VIEW_MATCHUPS  = 1;
        static final int STATE_ENTRY  = 2;
        static final int STATE_ENTRY_STASH  = 3;
        static final int STATE_ENTRY_GROUPS  = 4;
        static final int STATE_ENTRY_GROUPS_GROUP  = 5;
        static final int STATE_ENTRY_CURRENT_SELECTION  = 6;
        static final int STATE_ENTRY_LAST_SELECTION  = 7;
        static final int STATE_ENTRY_LAST_SELECTION_MATCHUP  = 8;
        static final int STATE_ENTRY_LAST_SELECTION_MATCHUP_OPPONENT  = 9;
        static final int STATE_MATCHUPS  = 10;
        static final int STATE_MATCHUPS_MATCHUP  = 11;
        static final int STATE_MATCHUPS_MATCHUP_OPPONENT  = 12;
        static final int STATE_USER_SELECTIONS  = 13;
        static final int STATE_USER_SELECTIONS_MATCHUP  = 14;
        
        /**
         * Starts at 0, which is STATE_NONE; startElement moves it inward one level at a time, and
         * endElement moves it back out when the closing tag of the current block arrives, so
         * elements not listed for a state pass by without changing it.
         */
        private int mParseState;
        
        /**
         * Shared by three paths: a matchup under Matchups and a matchup under LastSelection each
         * build a new object here, while a matchup under UserSelections points this at an existing
         * entry of mMatchups; each path sets it back to null when its Matchup element closes.
         */
        private Matchup mCurrentMatchup;
        /**
         * Built when an Opponent opens and placed into the current matchup's first free slot when
         * it closes.
         */
        private MatchupOpponent mCurrentOpponent;
        private Group mCurrentGroup;
        
        /**
         * Hold the CurrentSelection ids until ViewMatchups closes, because the matchup they name
         * may come later in the document; 0 means no selection, and the closing code acts only
         * when the matchup id is greater than 0.
         */
        private int mCurrentSelectionMatchupId;
        private int mCurrentSelectionOpponentId;
        
        /**
         * -1 means no MatchupWinnerOppId has been read for the current matchup; it is reset each
         * time a Matchup opens.
         */
        private int mCurrentWinnerId;
        /**
         * Set to -1 when LastSelection opens and filled from its OpponentIdSelected; it is applied
         * when the nested Matchup closes, so a pick is marked only if OpponentIdSelected comes
         * before that Matchup's closing tag.
         */
        private int mOpponentSelectedId;
        
        private SimpleDateFormat mDateParser;
        private DecimalFormat mCurrencyParser;
        
        private StreakEntityConverter mConverter;
        
        public ResponseHandler() 
        {
            super();            
                        
            // Reads DateScheduledStart as month/day/year with a 24-hour hour and minute, taken as
            // America/Los_Angeles time.
            mDateParser = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            mDateParser.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
            
            // A leading dollar sign followed by a grouped integer, so text such as $1,250 parses
            // to the number 1250, while text without the leading sign raises ParseException, which
            // the stash branches ignore.
            mCurrencyParser = new DecimalFormat("$#,###");
            
            // Applied to the entry name, group names and createdBy; the other text fields are
            // stored exactly as received.
            mConverter = new StreakEntityConverter();
        }
    
        @Override
        public void startElement(String uri, String localName, String name, Attributes a) 
                throws SAXException 
        {
            // Only opening tags that begin a nested block change state here; leaf elements such as
            // EntryID are handled in endElement, which reads their text when they close.
            switch(mParseState) 
            {
            case STATE_NONE: 
                if (localName.equals("ViewMatchups")) 
                {
                    mParseState = STATE_VIEW_MATCHUPS;
                } 
                break;
                
            case STATE_VIEW_MATCHUPS: 
                if (localName.equals("Entry")) 
                {
                    mParseState = STATE_ENTRY;
                    
                    // Each Entry element creates a new UserEntry with an empty group list, so a
                    // second Entry would replace the first.
                    mEntry = new UserEntry();    
                    mEntry.setGroups(new ArrayList<Group>());
                } 
                else if (localName.equals("Matchups")) 
                {
                    // Java assertions run only when enabled; otherwise a second Matchups element
                    // simply replaces the list.
                    assert mMatchups == null : 
                        "found an unexpected second Matchups tag";
                    
                    mMatchups = new ArrayList<Matchup>();
                    
                    // take over the date the server reports for the list
                    String date = a.getValue("date");                    
                    // Without a date attribute, mDate keeps whatever the constructor was given.
                    if (null != date) 
                    {
                        try 
                        {
                            // truncate the reported date to the start of the day
                            mDate = new GregorianCalendar(TimeZone.getTimeZone("America/Los_Angeles"));
                            mDate.setTime(DATE_FORMAT.parse(date));
                            // Parsing a yyyyMMdd string already gives the start of that day in
                            // DATE_FORMAT's zone, which is also this calendar's zone; the sets
                            // below force the time fields to zero again before anyone reads the
                            // Calendar.
                            mDate.set(Calendar.AM_PM, Calendar.AM);
                            mDate.set(Calendar.HOUR_OF_DAY, 0);
                            mDate.set(Calendar.HOUR, 0);
                            mDate.set(Calendar.MINUTE, 0);
                            mDate.set(Calendar.SECOND, 0);
                            mDate.set(Calendar.MILLISECOND, 0);
                        }
                        catch (ParseException ex)
                        {
                            // An unreadable date aborts the whole parse, with the ParseException
                            // kept as the cause.
                            throw new SAXException("Exception parsing matchup list date", ex);
                        }
                    }
                    
                    mParseState = STATE_MATCHUPS;
                }
                else if (localName.equals("UserSelections"))
                {
                    mParseState = STATE_USER_SELECTIONS;
                }
                break;
            
            case STATE_ENTRY: 
                if (localName.equals("CurrentSelection")) 
                {
                    // Both ids are reset to 0, so a CurrentSelection without MatchupIdSelected
                    // leaves nothing to resolve when the root closes.
                    mCurrentSelectionMatchupId = 0;
                    mCurrentSelectionOpponentId = 0;
                
                    mParseState = STATE_ENTRY_CURRENT_SELECTION;
                } 
                else if (localName.equals("LastSelection")) 
                { 
                    mOpponentSelectedId = -1;
                    mParseState = STATE_ENTRY_LAST_SELECTION;
                } 
                else if (localName.equals("StashData")) 
                {
                    mParseState = STATE_ENTRY_STASH;
                }
                else if (localName.equals("Groups")) 
                { 
                    // Checked only when assertions are enabled; it expects the list created with
                    // the Entry to be still empty when its Groups block begins.
                    assert mEntry != null && mEntry.getGroups().isEmpty() :
                        "current array was never cleared";
                    
                    mParseState = STATE_ENTRY_GROUPS;   
                }
                break;
                
            case STATE_ENTRY_LAST_SELECTION: 
                if (localName.equals("Matchup")) 
                {
                    // Reset for each matchup so that a winner id read in an earlier matchup does
                    // not carry over.
                    mCurrentWinnerId = -1;
                    
                    mCurrentMatchup = new Matchup();
                    mParseState = STATE_ENTRY_LAST_SELECTION_MATCHUP;
                }
                break;
                
            case STATE_ENTRY_LAST_SELECTION_MATCHUP: 
                if (localName.equals("Opponent")) 
                {
                    mCurrentOpponent = new MatchupOpponent();
                    mParseState = STATE_ENTRY_LAST_SELECTION_MATCHUP_OPPONENT;                    
                }
                break;
                
            case STATE_ENTRY_GROUPS: 
                if (localName.equals("Group")) 
                {
                    mCurrentGroup = new Group();
                    mParseState = STATE_ENTRY_GROUPS_GROUP;
                }
                break;
                
            case STATE_MATCHUPS: 
                // There is no break after this case, so it continues into the
                // STATE_MATCHUPS_MATCHUP case; a Matchup tag is not Opponent, so that case only
                // reaches its break.
                if (localName.equals("Matchup")) 
                {
                    mCurrentMatchup = new Matchup();
                    mCurrentWinnerId = -1;
                                
                    mParseState = STATE_MATCHUPS_MATCHUP;
                } 
                // fall through into mParseState == MATCHUPS_MATCHUP
                                
            case STATE_MATCHUPS_MATCHUP: 
                if (localName.equals("Opponent")) 
                {
                    mCurrentOpponent = new MatchupOpponent();
                    mParseState = STATE_MATCHUPS_MATCHUP_OPPONENT;                    
                }
                break;
                
            case STATE_USER_SELECTIONS:
            	// Listen for Matchups.
            	if(localName.equals("Matchup"))
            	{
            		// Only the state changes here; the matchup is looked up when its matchupId
            		// child closes.
            		mParseState = STATE_USER_SELECTIONS_MATCHUP;
            	}
            	break;
            	
            case STATE_USER_SELECTIONS_MATCHUP:
            	break;

            default:
                break;
            }
    
            // The superclass is called for every start tag, whatever state is active and whether
            // or not the state changed.
            super.startElement(uri, localName, name, a);
        }
        
        @Override
        public void endElement(String uri, String localName, String name) 
                throws SAXException 
        {
            switch(mParseState) 
            {
            case STATE_VIEW_MATCHUPS: 
                if (localName.equals("ViewMatchups")) 
                {
                    // The current selection is resolved only here because its matchup may sit in
                    // LastSelection or in the Matchups list, and both have been read by the time
                    // the root element closes.
                    mParseState = STATE_NONE;
                    
                    // Update the current selection from the matchupId if this id is valid
                    if (mCurrentSelectionMatchupId > 0) 
                    {
                        // If the LastSelection is the same as the currently selected
                        // Matchup, use the LastSelection as the current selection  
                        // to provide the correct opponent pick.
                        if (mEntry.getLastSelection() != null && 
                            mEntry.getLastSelection().getMatchupId() == mCurrentSelectionMatchupId)
                        {
                            // Reusing the LastSelection object keeps the pick it already carries;
                            // for example, MatchupIdSelected 42 and a LastSelection matchup with
                            // id 42 make that object the current selection, while with id 41 the
                            // list is searched for 42 instead.
                            mEntry.setCurrentSelection(mEntry.getLastSelection());                            
                        }
                        
                        // Otherwise look the matchup up in the matchup list by its id.
                        if(mEntry.getCurrentSelection() == null)
                        {
                            // An id missing from the list leaves the current selection null, and
                            // the null check below then skips the pick.
                            mEntry.setCurrentSelection( findMatchupById(mCurrentSelectionMatchupId));
                        }
                        
                        // Make sure the potential entry exists.
                        if (mEntry.getCurrentSelection() != null)
                        {
    						// The two opponents are tested separately rather than with else, so
    						// each one whose id equals OpponentIdSelected is marked picked.
    						if (mEntry.getCurrentSelection().getOpponent1().getOpponentId() == mCurrentSelectionOpponentId)
    						{
    							mEntry.getCurrentSelection().getOpponent1().setPicked(true);
    						}
    						
    						if (mEntry.getCurrentSelection().getOpponent2().getOpponentId() == mCurrentSelectionOpponentId)
    						{
    							mEntry.getCurrentSelection().getOpponent2().setPicked(true);
    						}
                        }
                    }
                }
                break;
                
            case STATE_ENTRY: 
                // Children of Entry are matched by the name of the closing tag; the Entry close
                // itself goes back to STATE_VIEW_MATCHUPS and leaves mEntry for getEntry.
                if (localName.equals("EntryID")) 
                {
                    mEntry.setEntryId(currentValueInt());
                } 
                else if (localName.equals("EntryName")) 
                {
                    mEntry.setName(mConverter.convertEntitiesInString(currentValueString()));
                } 
                else if (localName.equals("CurrentStreak")) 
                {
                    mEntry.setCurrentStreak(currentValueInt());
                } 
                else if (localName.equals("LongestStreak")) 
                {
                    mEntry.setLongestStreak(currentValueInt());
                } 
                else if (localName.equals("WinsThisMonth")) 
                {
                    mEntry.setWinsThisMonth(currentValueInt());
                } 
                else if (localName.equals("TotalWins")) 
                {
                    mEntry.setTotalWins(currentValueInt());
                } 
                else if (localName.equals("TotalLosses")) 
                {
                    mEntry.setTotalLosses(currentValueInt());
                } 
                else if (localName.equals("TotalPushes")) 
                {
                    mEntry.setTotalPushes(currentValueInt());
                } 
                else if (localName.equals("WinningPercentage")) 
                {
                    mEntry.setWinningPercentage(currentValueFloat());
                } 
                else if (localName.equals("LeaderLongestStreakTop")) 
                {
                    mEntry.setTopStashStreak(currentValueInt());
                }                 
                else if (localName.equals("Entry")) 
                {
                    mParseState = STATE_VIEW_MATCHUPS;     
                }                
                break;
                
            case STATE_ENTRY_STASH: 
                if (localName.equals("stashTotal")) 
                {
                    try
                    {
                        // parse returns a Number, for example 1250 for $1,250; when parsing fails
                        // the total is simply never set.
                        mEntry.setStashTotal(mCurrencyParser.parse(currentValueString()));
                    }
                    catch (ParseException ex)
                    {
                        // A parse exception occured, no stash total will be 
                        // available for this entry. It is not a fatal error, so
                        // eat the exception.
                    }
                } 
                else if (localName.equals("prizeTotal")) 
                {
                    try
                    {
                        mEntry.setPrizeTotal(mCurrencyParser.parse(currentValueString()));
                    }
                    catch (ParseException ex)
                    {
                        // A parse exception occured, no prize total will be 
                        // available for this entry. It is not a fatal error, so
                        // eat the exception.
                    }
                }
                else if (localName.equals("StashData"))
                {
                    mParseState = STATE_ENTRY;
                }
                break;
                
            case STATE_ENTRY_GROUPS_GROUP: 
                if (localName.equals("GroupID")) 
                {
                    mCurrentGroup.setGroupId(currentValueInt());
                } 
                else if (localName.equals("GroupName")) 
                {
                    mCurrentGroup.setName(mConverter.convertEntitiesInString(currentValueString()));
                } 
                else if (localName.equals("Admin")) 
                {
                    mCurrentGroup.setAdmin(currentValueBoolean());
                } 
                else if (localName.equals("Group")) 
                {
                    // A group joins the entry's list only when its closing tag arrives, carrying
                    // whatever GroupID, GroupName and Admin values were read before it.
                    mEntry.getGroups().add(mCurrentGroup);
                    mCurrentGroup = null;
                    
                    mParseState = STATE_ENTRY_GROUPS;
                }                
                break;
                
            case STATE_ENTRY_GROUPS: 
                if (localName.equals("Groups")) 
                {
                    // Closing Groups returns to the Entry level, so later Entry children such as
                    // CurrentSelection are recognised again.
                    mParseState = STATE_ENTRY;     
                } 
                break;
                
            case STATE_ENTRY_CURRENT_SELECTION:
                if (localName.equals("MatchupIdSelected"))
                {
                    // Kept as a number only; which matchup it refers to is worked out when
                    // ViewMatchups closes.
                    mCurrentSelectionMatchupId = currentValueInt();
                }
                else if (localName.equals("OpponentIdSelected"))
                {
                    mCurrentSelectionOpponentId = currentValueInt();
                }
                else if (localName.equals("CurrentSelection"))
                {
                    mParseState = STATE_ENTRY;
                }
                break;
                 
            case STATE_ENTRY_LAST_SELECTION: 
                if (localName.equals("MatchupIdSelected")) 
                {          
                    // not used
                } 
                else if (localName.equals("OpponentIdSelected")) 
                {             
                    // Only the opponent id is kept; the LastSelection matchup's own id comes from
                    // its nested MatchupId.
                    mOpponentSelectedId = currentValueInt();
                }
                else if (localName.equals("LastSelection")) 
                { 
                    mParseState = STATE_ENTRY;
                }                
                break;
                
            case STATE_USER_SELECTIONS:
            	if(localName.equals("UserSelections"))
            	{
            		mParseState = STATE_VIEW_MATCHUPS;
            	}
            	break;
            	
            case STATE_USER_SELECTIONS_MATCHUP:
            	if(localName.equals("matchupId"))
            	{
            		// Resolved against the matchups parsed so far; an id not in the list leaves
            		// mCurrentMatchup null, so the following userSelectedOpponentId is skipped,
            		// and matchupId must come before that element for the pick to apply.
            		mCurrentMatchup = findMatchupById(currentValueInt());
            	}
            	else if(localName.equals("userSelectedOpponentId"))
            	{
            		if(mCurrentMatchup != null)
            		{
            			// Marks picked without clearing any earlier flag, so user selections only
            			// ever add picks.
            			int userSelectedOpponentId = currentValueInt();
            			
            			if(mCurrentMatchup.getOpponent1().getOpponentId() == userSelectedOpponentId)
            			{
            				mCurrentMatchup.getOpponent1().setPicked(true);
            			}
            			
            			if(mCurrentMatchup.getOpponent2().getOpponentId() == userSelectedOpponentId)
            			{
            				mCurrentMatchup.getOpponent2().setPicked(true);
            			}
            		}
            	}
            	else if(localName.equals("Matchup"))
            	{
            		// Clearing the reference keeps a later matchupId-less Matchup from marking
            		// this one.
            		mCurrentMatchup = null;
            		mParseState = STATE_USER_SELECTIONS;
            	}
            	break;
                        
            case STATE_MATCHUPS_MATCHUP: 
            case STATE_ENTRY_LAST_SELECTION_MATCHUP: 
                // One block serves both matchup states because their fields are the same;
                // mParseState decides at the Matchup close whether the result goes to
                // LastSelection or to mMatchups.
                if (localName.equals("MatchupId")) 
                {
                    mCurrentMatchup.setMatchupId(currentValueInt());                                
                } 
                else if (localName.equals("DateScheduledStart")) 
                {
                    try
                    {
                        mCurrentMatchup.setStartDate(mDateParser.parse(currentValueString()));
                    }
                    catch (ParseException ex)
                    {
                        // Unlike the stash totals, a bad start date aborts the parse.
                        throw new SAXException(ex);
                    }
                } 
                else if (localName.equals("Locked")) 
                {
                    mCurrentMatchup.setLocked(currentValueBoolean());
                } 
                else if (localName.equals("Final")) 
                {
                    mCurrentMatchup.setFinal(currentValueBoolean());
                } 
                else if (localName.equals("GameId")) 
                {
                    mCurrentMatchup.setGameId(currentValueInt());
                } 
                else if (localName.equals("Title")) 
                {
                    mCurrentMatchup.setTitle(currentValueString());                   
                } 
                else 
                if (localName.equals("ShortTitle")) 
                {
                    mCurrentMatchup.setShortTitle(currentValueString());
                }
                else if (localName.equals("MatchupWinnerOppId")) 
                {
                    // Kept aside rather than applied at once, because the opponents it refers to
                    // may come later in the Matchup; it is applied when Matchup closes.
                    mCurrentWinnerId = currentValueInt();
                }
				else if(localName.equals("isFeatured"))
				{
					mCurrentMatchup.setFeatured(currentValueBoolean());
                }
				else if(localName.equals("isSponsored"))
				{
					mCurrentMatchup.setSponsored(currentValueBoolean());
                } 
				else if(localName.equals("createdBy"))
				{
					mCurrentMatchup.setCreatedBy(mConverter.convertEntitiesInString(currentValueString()));
                }
                else if (localName.equals("HeatIndexPCT")) 
                {                   
                	mCurrentMatchup.setHeatIndexPercent(currentValueFloat());                                 
                }                               
                else if (localName.equals("StatusAlert"))  
                {
                	mCurrentMatchup.setStatusAlert(currentValueString());
                }
                else if (localName.equals("BroadcastName"))  
                {
                	mCurrentMatchup.setBroadcastName(currentValueString());
                	//
                	// If we have a broadcast name, match it with a resource id handy for presentation.
                	//
                	String network = currentValueString().replace(" ", "");
                	if (network.equals("ESPN"))
                	{
                		mCurrentMatchup.setBroadcastResourceId(R.drawable.isfc_logo_espnhd);
                	}
                	else if (network.equals("ESPN2"))
                	{
                		mCurrentMatchup.setBroadcastResourceId(R.drawable.isfc_logo_espn2);
                	}
                	else if (network.equals("ESPN360") || network.equals("ESPN3"))
                	{
                		mCurrentMatchup.setBroadcastResourceId(R.drawable.isfc_logo_espn3);
                	}
                	else if(network.equals("ESPNEWS"))
                	{
                		mCurrentMatchup.setBroadcastResourceId(R.drawable.isfc_logo_espnnews);
                	}
                	else if(network.equals("ABC"))
                	{
                		mCurrentMatchup.setBroadcastResourceId(R.drawable.isfc_logo_abc);
                	}
                	else if(network.equals("ESPNU"))
                	{
                		mCurrentMatchup.setBroadcastResourceId(R.drawable.isfc_logo_espnu);
                	}
                }
                else if(localName.equals("BroadcastImage"))
                {
                	// not used
                }
                else if (localName.equals("MatchupURL")) 
                {
                    // skip empty urls
                    if (mCharBuffer.length() > 0) 
                    {
                        mCurrentMatchup.setMatchupURL(currentValueURI());
                    }
                }
                else if (localName.equals("MatchupMobileURL")) 
                {
                    // skip empty urls
                    if (mCharBuffer.length() > 0) 
                    {
                        mCurrentMatchup.setMobileURL(currentValueURI());
                    }
                }
                else if (localName.equals("SelectionStatus")) 
                {
                    mCurrentMatchup.setSelectionStatus(currentValueString());                            
                } 
                else if (localName.equals("Matchup")) 
                {
                    // Example: MatchupWinnerOppId 7 with opponents 7 and 9 marks the first as
                    // winner; -1, or an id matching neither, marks no winner.
                    if (mCurrentWinnerId != -1) 
                    {
                        if (mCurrentWinnerId == mCurrentMatchup.getOpponent1().getOpponentId())
                        {
                            mCurrentMatchup.getOpponent1().setWinner(true);
                        }
                        else if (mCurrentWinnerId == mCurrentMatchup.getOpponent2().getOpponentId())
                        {
                            mCurrentMatchup.getOpponent2().setWinner(true);
                        }
                    }
                                
                    // The state is still a matchup state here, and it tells a LastSelection
                    // matchup from one in the Matchups list.
                    if (mParseState == STATE_ENTRY_LAST_SELECTION_MATCHUP) 
                    {
                        if (mOpponentSelectedId != -1)
                        {
                            // Unlike the CurrentSelection check, else is used, so at most the
                            // first opponent with the selected id is marked.
                            if (mOpponentSelectedId == mCurrentMatchup.getOpponent1().getOpponentId())
                            {
                                mCurrentMatchup.getOpponent1().setPicked(true);
                            }
                            else if (mOpponentSelectedId == mCurrentMatchup.getOpponent2().getOpponentId())
                            {
                                mCurrentMatchup.getOpponent2().setPicked(true);
                            }
                        }
                        
                        // this matchup is now LastSelection matchup
                        mEntry.setLastSelection(mCurrentMatchup);
                    
                        mParseState = STATE_ENTRY_LAST_SELECTION;                    
                    } 
                    else 
                    {                    
                        // List matchups are added in document order, which is the order
                        // findMatchupById searches.
                        mMatchups.add(mCurrentMatchup);                            
                    
                        mParseState = STATE_MATCHUPS;
                    }
                    // Cleared for both paths, so the next Matchup always starts from a fresh
                    // object.
                    mCurrentMatchup = null;
                }                        
                break;
                        
            case STATE_MATCHUPS_MATCHUP_OPPONENT: 
            case STATE_ENTRY_LAST_SELECTION_MATCHUP_OPPONENT: 
                if (localName.equals("OpponentId")) 
                {                 
                    // Compared later against winner, last-selection and user-selection ids, so it
                    // must be read before those comparisons take place.
                    mCurrentOpponent.setOpponentId(currentValueInt());
                } 
                else if (localName.equals("TeamOrPlayerId")) 
                {    
                    // not used
                } 
                else if (localName.equals("OpponentType")) 
                {
                    // not used
                } 
                else if (localName.equals("Name")) 
                {
                    mCurrentOpponent.setName(currentValueString());
                } 
                else if (localName.equals("ShortName")) 
                {
                    mCurrentOpponent.setShortName(currentValueString());                    
                } 
                else if (localName.equals("Sport")) 
                {
                    mCurrentOpponent.setSport(currentValueString());  
                }
                else if (localName.equals("FinalScore")) 
                {
                    mCurrentOpponent.setFinalScore(currentValueFloat());
                } 
                else 
                if (localName.equals("PercentageUsersPicked")) 
                {
                    mCurrentOpponent.setPercentageUsersPicked(currentValueFloat());                         
                } 
                else if (localName.equals("NumberUsersPicked")) 
                { 
                    mCurrentOpponent.setNumberUsersPicked(currentValueInt());
                }                 
                else if (localName.equals("OpponentURL")) 
                {
                    // not used
                } 
                else if (localName.equals("OpponentAddlInfo")) 
                {                    
                    // keep only the text between the outermost tags, if any
                    String desc = currentValueString();
                    // Example: "<span>5-3</span>" gives b = 5 and e = 9, leaving "5-3". Text with
                    // no '<' after its first '>' is kept whole before trimming.
                    int b = desc.indexOf(">"), 
                        e = desc.lastIndexOf("<");
                    // The e > b test also leaves the text unchanged when the last '<' comes before
                    // the first '>'.
                    if (b != -1 && e > b) 
                    {
                        desc = desc.substring(b + 1, e);
                    }
                                             
                    mCurrentOpponent.setRecord(desc.trim());
                } 
                else if (localName.equals("Opponent")) 
                {                   
                    // Opponents fill slot 1 and then slot 2 in document order; a third Opponent in
                    // the same matchup is not stored, though mCurrentOpponent is still cleared.
                    if (mCurrentMatchup.getOpponent1() == null) 
                    {                        
                        mCurrentMatchup.setOpponent1(mCurrentOpponent);
                    } 
                    else if (mCurrentMatchup.getOpponent2() == null)
                    {
                        mCurrentMatchup.setOpponent2(mCurrentOpponent);
                    } 
                    mCurrentOpponent = null;
                                
                    // Returns to whichever matchup state this opponent came from, so the enclosing
                    // Matchup's later fields go to the right block.
                    if (mParseState == STATE_ENTRY_LAST_SELECTION_MATCHUP_OPPONENT) 
                    {
                        mParseState  = STATE_ENTRY_LAST_SELECTION_MATCHUP;
                    } 
                    else 
                    {
                        mParseState  = STATE_MATCHUPS_MATCHUP;
                    }                    
                }                                    
                break;
                            
            case STATE_MATCHUPS: 
                // Closing Matchups returns to the root level, where Entry or UserSelections may
                // still follow.
                if (localName.equals("Matchups")) 
                {
                    mParseState = STATE_VIEW_MATCHUPS;                        
                } 
                break;
                            
            default:
                break;
            }
    
            // Called after the switch, so the state change and any value read above happen before
            // the superclass handles the closing tag.
            super.endElement(uri, localName, name);
        }
        
    }
    
    /**
     * Delegate for receiving notifications about this task
     * 
     */
    public interface Delegate
    {
    	/**
    	 * Called from onPostExecute, which calls exactly one of the two methods for each completed
    	 * task, passing the task so its results can be read through the getters.
    	 */
    	public void loadMatchupSuccess(LoadMatchupsTask loadMatchupsTask);
    	public void loadMatchupsFailure(LoadMatchupsTask loadMatchupsTask);
    }
}
