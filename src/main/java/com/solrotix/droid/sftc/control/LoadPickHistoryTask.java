/*
 * Fetches a player's pick history from the server and parses the XML reply into Matchup objects.
 * perform builds a getPickHistory GET URL from the swid, the entry id and optional start and end
 * positions, then downloads it through a ResponseHandler. ResponseHandler is a SAX handler whose
 * flat state machine mirrors the nesting of streak, selection, matchup and opponent elements. It
 * writes three results into the task: the active selection of the current streak, the past
 * selections of the current streak and the selections of past streaks. onPostExecute then calls
 * the delegate's success or failure method, and the delegate reads the results through the
 * getters.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.MatchupOpponent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LoadPickHistoryTask extends ServerTask<LoadPickHistoryTask.Delegate> {
    /**
     *      ******************************************
     *      INTERFACES
     *      ******************************************
     */
    public interface Delegate {
        /**
         * One of the two is called per finished run, chosen by the result passed to onPostExecute;
         * the task is passed back so the delegate can read the results.
         */
        public void loadPickHistorySuccess(LoadPickHistoryTask task);
        public void loadPickHistoryFailure(LoadPickHistoryTask task);
    }

    /**
     *      ******************************************
     *      ATTRIBUTES
     *      ******************************************
     */
    private String mSwid;
    /**
     * These are stored as given and only used to build the request; a null value leaves its query
     * parameter out.
     */
    private Integer mEntryId;
    private Integer mFirst;
    private Integer mLast;

    // results
    private Matchup mActiveSelection;
    /**
     * Each list stays null until its section's start tag is parsed, so a reply without
     * CurrentStreakInformation or PastStreakInformation leaves that getter returning null rather
     * than an empty list. mActiveSelection likewise stays null unless a CurrentSelection holds a
     * Matchup.
     */
    private List<Matchup> mCurrentStreakSelections;
    private List<Matchup> mPastStreakSelections;

    // accessors
    public String getSWID() { return mSwid; }
    public Integer getEntryId() { return mEntryId; }
    public Integer getFirst() { return mFirst; }
    public Integer getLast() { return mLast; }

    public Matchup getActiveSelection() { return mActiveSelection; }
    public List<Matchup> getCurrentStreakSelections() { return mCurrentStreakSelections; }
    public List<Matchup> getPastStreakSelections() { return mPastStreakSelections; }

    /**
     *      ******************************************
     *      LIFECYCLE
     *      ******************************************
     */
    public LoadPickHistoryTask(String swid, Integer entryId, Integer first, Integer last) {
        mSwid = swid;
        mEntryId = entryId;
        mFirst = first;
        mLast = last;
    }

    /**
     *      ******************************************
     *      SERVER COMM
     *      ******************************************
     */
    public boolean perform() {
        // create a GET request
        StringBuffer url = new StringBuffer(Config.getInstance().getBaseURL());
        url.append("getPickHistory");
        // The swid parameter is always present, even when empty: with a null swid and entry id 5
        // the URL ends getPickHistory?swid=&entryId=5. A swid of ABC is sent inside
        // percent-encoded braces as swid=%7BABC%7D.
        url.append("?swid=");
        if (mSwid != null)
            url.append("%7B").append(mSwid).append("%7D");
        if (mEntryId != null)
            url.append("&entryId=").append(mEntryId);
        // first and last are sent as startPos and endPos; no check here relates the two values.
        if (mFirst != null)
            url.append("&startPos=").append(mFirst);
        if (mLast != null)
            url.append("&endPos=").append(mLast);

        boolean downloadSuccess;
        // Any exception escaping download is printed and turned into false, so perform reports
        // failure instead of throwing.
        try {
            downloadSuccess = download(url.toString(), new ResponseHandler());
        } catch (Exception ex) {
            ex.printStackTrace();
            downloadSuccess = false;
        }

        return downloadSuccess;
    }

    /**
     * A true result calls loadPickHistorySuccess and anything else calls loadPickHistoryFailure,
     * before the superclass step runs.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // notify the delegate that the task is done
        if (result)
            mDelegate.loadPickHistorySuccess(this);
        else
            mDelegate.loadPickHistoryFailure(this);
        // call super
        super.onPostExecute(result);
    }

    /**
     * An inner class, so it fills the enclosing task's result fields directly. mParseState starts
     * at STATE_NONE because int fields default to zero, and each state names the path of open
     * elements; for example, state 7 means a Matchup inside a PastSelection inside
     * CurrentStreakInformation. The constructor sets Pacific time on the date parser, which
     * already exists because field initializers run before the constructor body.
     */
    class ResponseHandler extends ServerHandler {
        /**
         *      LIFECYCLE
         */
        public ResponseHandler() {
            // set timezone on dates
            mDateParser.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        }

        /**
         *      PARSING VARIABLES
         */
        final static int STATE_NONE = 0;
        /**
         * Only the Errors end tag leaves this state, and startElement has no case for it, so
         * whatever the error elements hold is not recorded.
         */
        final static int STATE_ERRORS = 1;

        // current streak parsing states
        final static int STATE_CURRENT_STREAK = 2;
        /**
         * The current-streak branch has two selection kinds: a matchup under CURRENT becomes
         * mActiveSelection, and one under PAST is added to mCurrentStreakSelections.
         */
        final static int STATE_CURRENT_STREAK_CURRENT = 3;
        final static int STATE_CURRENT_STREAK_CURRENT_MATCHUP = 4;
        final static int STATE_CURRENT_STREAK_CURRENT_MATCHUP_OPPONENT = 5;
        final static int STATE_CURRENT_STREAK_PAST = 6;
        final static int STATE_CURRENT_STREAK_PAST_MATCHUP = 7;
        final static int STATE_CURRENT_STREAK_PAST_MATCHUP_OPPONENT = 8;

        // past streak parsing states
        final static int STATE_PAST_STREAK = 9;
        /**
         * Past streaks only hold PastSelection entries, whose matchups go to
         * mPastStreakSelections.
         */
        final static int STATE_PAST_STREAK_PAST = 10;
        final static int STATE_PAST_STREAK_PAST_MATCHUP = 11;
        final static int STATE_PAST_STREAK_PAST_MATCHUP_OPPONENT = 12;

        // the current state
        private int mParseState;

        // date parsing
        private SimpleDateFormat mDateParser = new SimpleDateFormat("MM/dd/yyyy HH:mm");

        // objects being created
        private Matchup mCurrentMatchup;
        private MatchupOpponent mCurrentOpponent;
        /**
         * These are selection-level values read from end tags and applied to the matchup later.
         * The status is copied into a new Matchup at its start tag, while the winner and picked
         * opponent ids are applied at the Matchup end tag.
         */
        private String mCurrentStatus;
        /**
         * Holds -1 for not set. It is reset at each Matchup start tag and set by
         * MatchupWinnerOppId, so an opponent whose id is -1 can never be marked winner.
         */
        private int mCurrentWinnerId;
        /**
         * Holds -1 for not set. It is reset at each selection start tag and set by
         * OpponentIdSelected, which is read at the selection level, outside the Matchup.
         */
        private int mOpponentSelectedId;

        /**
         *      PARSING METHODS
         */
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            switch (mParseState) {
                // top level - look for errors or streak information
                case STATE_NONE :
                    // At the top level only these three elements open a section, and other
                    // top-level elements are skipped. Opening a streak section creates a new list,
                    // replacing any list made earlier in the same reply.
                    if (localName.equals("Errors"))
                        mParseState = STATE_ERRORS;
                    else if (localName.equals("CurrentStreakInformation")) {
                        // allocate lists
                        mCurrentStreakSelections = new ArrayList<Matchup>();
                        mParseState = STATE_CURRENT_STREAK;
                    }
                    else if (localName.equals("PastStreakInformation")) {
                        // allocate lists
                        mPastStreakSelections = new ArrayList<Matchup>();
                        mParseState = STATE_PAST_STREAK;
                    }
                    break;
                // current streak information
                case STATE_CURRENT_STREAK :
                    // Both selection kinds reset the picked opponent id, so a selection without
                    // OpponentIdSelected does not inherit the previous one's pick. mCurrentStatus
                    // is not reset here, so a selection with no SelectionStatus keeps the last
                    // status seen.
                    if (localName.equals("CurrentSelection")) {
                        // reset the opponent index
                        mOpponentSelectedId = -1;
                        // set new state
                        mParseState = STATE_CURRENT_STREAK_CURRENT;
                    }
                    else if (localName.equals("PastSelection")) {
                        // reset the opponent index
                        mOpponentSelectedId = -1;
                        // set new state
                        mParseState = STATE_CURRENT_STREAK_PAST;
                    }
                    break;
                case STATE_CURRENT_STREAK_CURRENT :
                    // The status is copied at the Matchup start, so SelectionStatus only takes
                    // effect if it closes before the Matchup opens within the selection.
                    if (localName.equals("Matchup")) {
                        // reset the winner ID
                        mCurrentWinnerId = -1;
                        // begin a new matchup
                        mCurrentMatchup = new Matchup();
                        // set the currently parsed selection status
                        mCurrentMatchup.setSelectionStatus(mCurrentStatus);
                        mParseState = STATE_CURRENT_STREAK_CURRENT_MATCHUP;
                    }
                    break;
                case STATE_CURRENT_STREAK_CURRENT_MATCHUP :
                    // An Opponent only counts directly inside a matchup; its fields are filled by
                    // endElement in the opponent states.
                    if (localName.equals("Opponent")) {
                        mCurrentOpponent = new MatchupOpponent();
                        mParseState = STATE_CURRENT_STREAK_CURRENT_MATCHUP_OPPONENT;
                    }
                    break;
                // past selection information
                case STATE_CURRENT_STREAK_PAST :
                    // This works like the current-selection matchup, but this state later sends
                    // the matchup to mCurrentStreakSelections.
                    if (localName.equals("Matchup")) {
                        // reset the winner ID
                        mCurrentWinnerId = -1;
                        // begin a new matchup
                        mCurrentMatchup = new Matchup();
                        // set the currently parsed selection status
                        mCurrentMatchup.setSelectionStatus(mCurrentStatus);
                        mParseState = STATE_CURRENT_STREAK_PAST_MATCHUP;
                    }
                    break;
                case STATE_CURRENT_STREAK_PAST_MATCHUP :
                    if (localName.equals("Opponent")) {
                        mCurrentOpponent = new MatchupOpponent();
                        mParseState = STATE_CURRENT_STREAK_PAST_MATCHUP_OPPONENT;
                    }
                    break;
                // past streak information
                case STATE_PAST_STREAK :
                    // A past streak only accepts PastSelection, so a CurrentSelection here is
                    // ignored.
                    if (localName.equals("PastSelection")) {
                        // reset the opponent index
                        mOpponentSelectedId = -1;
                        // set new state
                        mParseState = STATE_PAST_STREAK_PAST;
                    }
                    break;
                case STATE_PAST_STREAK_PAST :
                    if (localName.equals("Matchup")) {
                        // reset the winner ID
                        mCurrentWinnerId = -1;
                        // begin a new matchup
                        mCurrentMatchup = new Matchup();
                        // set the currently parsed selection status
                        mCurrentMatchup.setSelectionStatus(mCurrentStatus);
                        mParseState = STATE_PAST_STREAK_PAST_MATCHUP;
                    }
                    break;
                case STATE_PAST_STREAK_PAST_MATCHUP :
                    if (localName.equals("Opponent")) {
                        mCurrentOpponent = new MatchupOpponent();
                        mParseState = STATE_PAST_STREAK_PAST_MATCHUP_OPPONENT;
                    }
                    break;
            }

            // call super
            super.startElement(uri, localName, name, attributes);
        }

        /**
         * The element text is read before the end event is passed to ServerHandler. Each state
         * reacts only to the end tags it expects and moves up one level when its own element
         * closes.
         */
        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            switch (mParseState) {
                case STATE_NONE :
                    break;
                // errors - look for the "Errors" end tag
                case STATE_ERRORS :
                    if (localName.equals("Errors"))
                        mParseState = STATE_NONE;
                    break;
                // current streak information
                case STATE_CURRENT_STREAK :
                    // Closing the section goes straight back to the top state.
                    if (localName.equals("CurrentStreakInformation"))
                        mParseState = STATE_NONE;
                    break;
                // The three selection states share one handler because their selection-level tags
                // are handled alike; MatchupIdSelected is read and dropped.
                case STATE_CURRENT_STREAK_CURRENT :
                case STATE_CURRENT_STREAK_PAST :
                case STATE_PAST_STREAK_PAST :
                    // capture the selection data
                    if (localName.equals("MatchupIdSelected"))
                        break;
                    else if (localName.equals("OpponentIdSelected")) {
                        // Kept until the Matchup end tag, where the opponent with this id is
                        // marked picked; if the Matchup has already closed, the value has no
                        // effect on it.
                        mOpponentSelectedId = currentValueInt();
                        break;
                    }
                    else if (localName.equals("SelectionStatus")) {
                        // Kept across selections and copied into the next Matchup when it starts.
                        mCurrentStatus = currentValueString();
                        break;
                    }
                    // if the current selection ended, then pop up
                    if ((!localName.equals("CurrentSelection")) && (!localName.equals("PastSelection")))
                        break;
                    // found the end tag of the selection, so pop up
                    popState();
                    break;
                // past streak information
                case STATE_PAST_STREAK :
                    if (localName.equals("PastStreakInformation"))
                        mParseState = STATE_NONE;
                    break;
                // These states handle matchup-level tags for all three selection kinds, and the
                // state decides at the Matchup end tag which result receives mCurrentMatchup. Two
                // separate if chains run for each tag, so the second is checked even when the
                // first matched. Tag names are case-sensitive, so both MatchupId and matchupId set
                // the id.
                case STATE_CURRENT_STREAK_CURRENT_MATCHUP :
                case STATE_CURRENT_STREAK_PAST_MATCHUP :
                case STATE_PAST_STREAK_PAST_MATCHUP :
                    // parse the matchup tags, to get all the data for the active selection
                    if (localName.equals("MatchupId"))
                        mCurrentMatchup.setMatchupId(currentValueInt());
                    else if (localName.equals("DateScheduledStart")) {
                        try {
                            // A date that does not match MM/dd/yyyy HH:mm stops the parse with a
                            // SAXException wrapping the ParseException.
                            mCurrentMatchup.setStartDate(mDateParser.parse(currentValueString()));
                        } catch (ParseException e) {
                            throw new SAXException(e);
                        }
                    }
                    else if (localName.equals("Locked"))
                        mCurrentMatchup.setLocked(currentValueBoolean());
                    else if (localName.equals("Final"))
                        mCurrentMatchup.setFinal(currentValueBoolean());
                    else if (localName.equals("GameId"))
                        mCurrentMatchup.setGameId(currentValueInt());
                    else if (localName.equals("Title"))
                        mCurrentMatchup.setTitle(currentValueString());
                    else if (localName.equals("ShortTitle"))
                        mCurrentMatchup.setShortTitle(currentValueString());
                    // remaining matchup tags
                    if (localName.equals("matchupId"))
                        mCurrentMatchup.setMatchupId(currentValueInt());
                    else if (localName.equals("MatchupWinnerOppId"))
                        mCurrentWinnerId = currentValueInt();
                    else if (localName.equals("isFeatured"))
                        mCurrentMatchup.setFeatured(currentValueBoolean());
                    else if (localName.equals("isSponsored"))
                        mCurrentMatchup.setSponsored(currentValueBoolean());
                    else if (localName.equals("createdBy"))
                        mCurrentMatchup.setCreatedBy(currentValueString());
                    else if (localName.equals("HeatIndexPCT"))
                        mCurrentMatchup.setHeatIndexPercent(currentValueFloat());
                    else if (localName.equals("StatusAlert"))
                        mCurrentMatchup.setStatusAlert(currentValueString());
                    else if (localName.equals("BroadcastName")) {
                        // The broadcast name is stored with its spaces intact.
                        mCurrentMatchup.setBroadcastName(currentValueString());
                        String broadcast = currentValueString().replace(" ", ""); // strip whitespace
                        if (broadcast.equals("ESPN")) {
                        }
                        else if (broadcast.equals("ESPN2")) {
                        }
                        else if (broadcast.equals("ESPN360")) {
                        }
                        else if (broadcast.equals("ESPN3")) {
                        }
                        else if (broadcast.equals("ESPNEWS")) {
                        }
                        else if (broadcast.equals("ABC")) {
                        }
                        else if (broadcast.equals("ESPNU")) {
                        }
                    }
                    else if (localName.equals("BroadcastImage")) {
                    }
                    else if (localName.equals("MatchupURL")) {
                        // An empty MatchupURL leaves the URL unset instead of reading an empty
                        // value through currentValueURI.
                        if (mCharBuffer.length() > 0)
                            mCurrentMatchup.setMatchupURL(currentValueURI());
                    }
                    else if (localName.equals("MatchupMobileURL")) {
                        // The mobile URL gets the same empty check as MatchupURL.
                        if (mCharBuffer.length() > 0)
                            mCurrentMatchup.setMobileURL(currentValueURI());
                    }
                    // all data of the matchup has been parsed
                    else if (localName.equals("Matchup")) {
                        // if a winner is set in the matchup, then apply to opponent
                        if (mCurrentWinnerId != -1) {
                            // set the correct opponent to the winner in the current matchup
                            if (mCurrentWinnerId == mCurrentMatchup.getOpponent1().getOpponentId())
                                mCurrentMatchup.getOpponent1().setWinner(true);
                            else if (mCurrentWinnerId == mCurrentMatchup.getOpponent2().getOpponentId())
                                mCurrentMatchup.getOpponent2().setWinner(true);
                        }

                        // if an opponent was selected in the matchup, then apply to opponent with selected ID
                        if (mOpponentSelectedId != -1) {
                            // set the correct opponent to the selected in the current matchup
                            if (mOpponentSelectedId == mCurrentMatchup.getOpponent1().getOpponentId())
                                mCurrentMatchup.getOpponent1().setPicked(true);
                            else if (mOpponentSelectedId == mCurrentMatchup.getOpponent2().getOpponentId())
                                mCurrentMatchup.getOpponent2().setPicked(true);
                        }

                        // pop the active matchup into the correct list
                        switch (mParseState) {
                            // By this point the winner and picked flags have been applied, with
                            // opponent 1 checked before opponent 2. For example, a winner id of 42
                            // with opponent ids 17 and 42 marks opponent 2, and an id matching
                            // neither marks nobody. Each state then sends the matchup to its own
                            // result and steps up one level, the same move popState would make; a
                            // second active matchup replaces the first.
                            case STATE_CURRENT_STREAK_CURRENT_MATCHUP :
                                mActiveSelection = mCurrentMatchup;
                                mParseState = STATE_CURRENT_STREAK_CURRENT;
                                break;
                            case STATE_CURRENT_STREAK_PAST_MATCHUP :
                                // The list exists here because it is created when
                                // CurrentStreakInformation opens, the only way into this state.
                                mCurrentStreakSelections.add(mCurrentMatchup);
                                mParseState = STATE_CURRENT_STREAK_PAST;
                                break;
                            case STATE_PAST_STREAK_PAST_MATCHUP :
                                // The list exists here because it is created when
                                // PastStreakInformation opens, the only way into this state.
                                mPastStreakSelections.add(mCurrentMatchup);
                                mParseState = STATE_PAST_STREAK_PAST;
                                break;
                        }
                        // reset whatever matchup is in process
                        mCurrentMatchup = null;
                    }
                    break;
                // These states handle opponent-level tags for the three branches; TeamOrPlayerId,
                // OpponentType and OpponentURL are read and dropped.
                case STATE_CURRENT_STREAK_CURRENT_MATCHUP_OPPONENT :
                case STATE_CURRENT_STREAK_PAST_MATCHUP_OPPONENT :
                case STATE_PAST_STREAK_PAST_MATCHUP_OPPONENT :
                    // already within a matchup, so check opponent tags
                    if (localName.equals("OpponentId"))
                        mCurrentOpponent.setOpponentId(currentValueInt());
                    else if (localName.equals("TeamOrPlayerId"))
                        break;
                    else if (localName.equals("OpponentType"))
                        break;
                    else if (localName.equals("Name"))
                        mCurrentOpponent.setName(currentValueString());
                    else if (localName.equals("ShortName"))
                        mCurrentOpponent.setShortName(currentValueString());
                    else if (localName.equals("Sport"))
                        mCurrentOpponent.setSport(currentValueString());
                    else if (localName.equals("FinalScore"))
                        mCurrentOpponent.setFinalScore(currentValueFloat());
                    else if (localName.equals("PercentageUsersPicked"))
                        mCurrentOpponent.setPercentageUsersPicked(currentValueFloat());
                    else if (localName.equals("NumberUsersPicked"))
                        mCurrentOpponent.setNumberUsersPicked(currentValueInt());
                    else if (localName.equals("OpponentURL"))
                        break;
                    else if (localName.equals("OpponentAddlInfo")) {
                        String addlInfo = currentValueString();
                        // Keeps the text between the first '>' and the last '<' and then trims it.
                        // For example, "<b> 10-2 </b>" gives indices 2 and 9, so substring(3, 9)
                        // trims to "10-2". Without a '<' after the first '>', the whole string is
                        // trimmed.
                        int indexStart = addlInfo.indexOf(">");
                        int indexEnd = addlInfo.lastIndexOf("<");
                        if ((indexStart != -1) && (indexEnd > indexStart)) {
                            addlInfo = addlInfo.substring(indexStart + 1, indexEnd);
                        }
                        mCurrentOpponent.setRecord(addlInfo.trim());
                    }
                    // the opponent has ended, so apply it
                    else if (localName.equals("Opponent")) {
                        // The first closed Opponent fills slot 1 and the second fills slot 2, and
                        // any further opponent in the same matchup is not stored. popState then
                        // returns to the matchup state of the same branch.
                        if (mCurrentMatchup.getOpponent1() == null)
                            mCurrentMatchup.setOpponent1(mCurrentOpponent);
                        else if (mCurrentMatchup.getOpponent2() == null)
                            mCurrentMatchup.setOpponent2(mCurrentOpponent);
                        // reset the opponent
                        mCurrentOpponent = null;
                        // pop up a state
                        popState();
                    }
                    break;
            }

            // call super
            super.endElement(uri, localName, name);
        }

        // utility to take the current state and go up one level, paralleling the parsing
        void popState() {
            // on encountering the end of a nested state, pop up to the parent state
            switch (mParseState) {
                // Maps each nested state to its parent, for example 8 to 7. The section states and
                // Errors are not listed, so they fall to the default and become STATE_NONE.
                case STATE_CURRENT_STREAK_CURRENT :
                case STATE_CURRENT_STREAK_PAST :
                    mParseState = STATE_CURRENT_STREAK;
                    break;
                case STATE_CURRENT_STREAK_CURRENT_MATCHUP :
                    mParseState = STATE_CURRENT_STREAK_CURRENT;
                    break;
                case STATE_CURRENT_STREAK_CURRENT_MATCHUP_OPPONENT :
                    mParseState = STATE_CURRENT_STREAK_CURRENT_MATCHUP;
                    break;
                case STATE_CURRENT_STREAK_PAST_MATCHUP :
                    mParseState = STATE_CURRENT_STREAK_PAST;
                    break;
                case STATE_CURRENT_STREAK_PAST_MATCHUP_OPPONENT :
                    mParseState = STATE_CURRENT_STREAK_PAST_MATCHUP;
                    break;
                case STATE_PAST_STREAK_PAST :
                    mParseState = STATE_PAST_STREAK;
                    break;
                case STATE_PAST_STREAK_PAST_MATCHUP :
                    mParseState = STATE_PAST_STREAK_PAST;
                    break;
                case STATE_PAST_STREAK_PAST_MATCHUP_OPPONENT :
                    mParseState = STATE_PAST_STREAK_PAST_MATCHUP;
                    break;
                default :
                    mParseState = STATE_NONE;
                    break;
            }
        }
    }
}
