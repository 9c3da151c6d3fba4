/*
 * Fetches one entry's statistics from the server's getEntryStats endpoint and turns the XML reply
 * into model objects kept on the task. perform builds the request URL and passes it, together with
 * a new ResponseHandler, to download. As SAX events arrive, the inner handler writes straight into
 * the task's private fields, so those fields are state shared between the two classes. The handler
 * is a state machine: a section's start tag moves it into a nested state, the matching end tag
 * moves it back, and leaf end tags are stored according to the current state. onPostExecute then
 * reports success or failure to the delegate, which reads the results through the getters.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.MatchupOpponent;
import com.solrotix.droid.sftc.data.PickCategory;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.droid.sftc.util.StreakEntityConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Carries its request parameters in and its parsed results out. Until the handler fills them, the
 * object getters return null and the numeric ones return 0.
 */
public class LoadEntryStatsTask extends ServerTask<LoadEntryStatsTask.Delegate> {
	private String mSwid;
	private Integer mEntryId;

	/**
	 * Either argument may be null. perform then leaves the swid value empty or omits the entryId
	 * parameter.
	 */
	public LoadEntryStatsTask(String swid, Integer entryId) {

		mSwid = swid;
		mEntryId = entryId;
	}

	public String getSWID() {
		return mSwid;
	}

	public Integer getEntryId() {
		return mEntryId;
	}

	/**
	 * Stays null unless the response contained an Entry element.
	 */
	public UserEntry getEntry() {
		return mEntry;
	}

	public List<PickCategory> getPickCategories() {
		return mPickCategories;
	}

	public Map<String, Integer> getWinningStreaks() {
		return mWinningStreaks;
	}

	public Map<String, Integer> getLosingStreaks() {
		return mLosingStreaks;
	}
	
	public int getAllTimeLongestLosingStreak() {
		return mAllTimeLongestLosingStreak;
	}
	
	public int getAllTimeLongestLosingStreakSegmentId() {
		return mAllTimeLongestLosingStreakSegmentId;
	}
	
	public int getAllTimeLongestWinningStreak() {
		return mAllTimeLongestWinningStreak;
	}
	
	public int getAllTimeLongestWinningStreakSegmentId() {
		return mAllTimeLongestWinningStreakSegmentId;
	}
	
	public int getAllTimeWins() {
		return mAllTimeWins;
	}

	public int getAllTimeLosses() {
		return mAllTimeLosses;
	}

	public int getAllTimePushes() {
		return mAllTimePushes;
	}

	public float getAllTimeWinningPercentage() {
		return mAllTimeWinningPercentage;
	}

	public int getNumStreakFinalists() {
		return mNumStreakFinalists;
	}

	public int getLeaderLongestStreakTop() {
		return mLeaderLongestStreakTop;
	}

	public int getLeaderLongestStreakBottom() {
		return mLeaderLongestStreakBottom;
	}

	public int getLeaderMonthlyWins() {
		return mLeaderMonthlyWins;
	}
	
	@Override
	public boolean perform() {

		// Braces around the swid are percent-encoded as %7B and %7D. For example, swid "ABC" and
		// entryId 5 give the base URL followed by getEntryStats?swid=%7BABC%7D&entryId=5. A null
		// swid still sends an empty swid parameter.
		StringBuffer uri = new StringBuffer(Config.getInstance().getBaseURL());
		uri.append("getEntryStats?swid=");
		if (mSwid != null) {
			uri.append("%7B").append(mSwid).append("%7D");
		}
		if (mEntryId != null) {
			uri.append("&entryId=").append(mEntryId);
		}

		// The task's outcome is whatever download returns for this URL and handler.
		return download(uri.toString(), new ResponseHandler());
	}

	@Override
	protected void onPostExecute(Boolean result) {

		// Calls exactly one delegate callback with this task, so the delegate can read the
		// getters. The superclass is called afterwards in both cases.
		if (result) {
			mDelegate.loadEntryStatsSuccess(this);
		} else {
			mDelegate.loadEntryStatsFailure(this);
		}
		super.onPostExecute(result);
	}

	/**
	 * Receives the outcome of the task. Both methods get the task itself rather than the parsed
	 * values.
	 */
	public interface Delegate {
		public void loadEntryStatsSuccess(LoadEntryStatsTask task);

		public void loadEntryStatsFailure(LoadEntryStatsTask task);
	}

	/**
	 * Filled only by ResponseHandler during parsing. Sections missing from the response leave
	 * these at null or 0. For example, with no PickCategories element, getPickCategories returns
	 * null rather than an empty list.
	 */
	private UserEntry mEntry;
	private List<PickCategory> mPickCategories;
	private Map<String, Integer> mWinningStreaks;
	private Map<String, Integer> mLosingStreaks;
	private int mAllTimeLongestLosingStreak;
	private int mAllTimeLongestLosingStreakSegmentId;
	private int mAllTimeLongestWinningStreak;
	private int mAllTimeLongestWinningStreakSegmentId;
	private int mAllTimeWins;
	private int mAllTimeLosses;
	private int mAllTimePushes;
	private float mAllTimeWinningPercentage;
	private int mNumStreakFinalists;
	private int mLeaderLongestStreakTop;
	private int mLeaderLongestStreakBottom;
	private int mLeaderMonthlyWins;

	class ResponseHandler extends ServerHandler {

		/**
		 * Each state names the XML section the parser is currently inside. Only the listed section
		 * tags change state, so unknown or deeper elements are handled in the state of their
		 * enclosing section.
		 */
		static final int STATE_NONE = 0;
		static final int STATE_ALL_TIME_STATS = 1;
		static final int STATE_ENTRY = 2;
		static final int STATE_ENTRY_CURRENT_SELECTION = 3;
		static final int STATE_ENTRY_LAST_SELECTION = 4;
		static final int STATE_ENTRY_LAST_SELECTION_MATCHUP = 5;
		static final int STATE_ENTRY_LAST_SELECTION_MATCHUP_OPPONENT = 6;
		static final int STATE_PICK_CATEGORIES = 7;
		static final int STATE_PICK_CATEGORIES_CATEGORY = 8;
		static final int STATE_STREAK_LENGTHS = 9;
		static final int STATE_STREAK_LENGTHS_WINNING = 10;
		static final int STATE_STREAK_LENGTHS_LOSING = 11;
	
		private SimpleDateFormat mDateParser;
		/**
		 * Used only to convert entities in the entry name.
		 */
		private StreakEntityConverter mConverter;
		private int mParseState;
		private Matchup mCurrentMatchup;
		private MatchupOpponent mCurrentOpponent;
		/**
		 * Set to -1 at each LastSelection start tag. It is read when a Matchup closes, so
		 * OpponentIdSelected must end before the Matchup element ends to mark a pick.
		 */
		private int mOpponentSelectedId;
		private PickCategory mCurrentPickCategory;
		private String mCurrentStreakLabel;
		private Integer mCurrentStreakCount;
		
		/**
		 * Set to -1 at each Matchup start tag, so a winner from an earlier matchup is not carried
		 * over. -1 means no winner was given.
		 */
		private int mCurrentWinnerId;
		
		public ResponseHandler() {

			// Dates in the response are read as month/day/year with 24-hour time, interpreted in
			// the Pacific time zone regardless of the device's zone.
			mDateParser = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			mDateParser.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
			
			mConverter = new StreakEntityConverter();
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			// Start tags only open sections and create the objects to be filled. All values are
			// read later, in endElement.
			switch (mParseState) {
			case STATE_NONE:
				if (localName.equals("AllTimeStats")) {
					mParseState = STATE_ALL_TIME_STATS;
				} else if (localName.equals("Entry")) {
					// Java asserts run only when enabled. Without them, a second Entry tag
					// replaces the first entry object.
					assert mEntry == null : "found an unexpected second Entry tag";
					mEntry = new UserEntry();
					mParseState = STATE_ENTRY;
				} else if (localName.equals("PickCategories")) {
					assert mPickCategories == null : "found an unexpected second PickCategories tag";
					mPickCategories = new ArrayList<PickCategory>();
					mParseState = STATE_PICK_CATEGORIES;
				} else if (localName.equals("StreakLengths")) {
					mParseState = STATE_STREAK_LENGTHS;
				}
				break;
				
			case STATE_ALL_TIME_STATS:
				// noop -- these are end handler states
				break;
				
			case STATE_ENTRY:
				if (localName.equals("CurrentSelection")) {
					mParseState = STATE_ENTRY_CURRENT_SELECTION;
				} else if (localName.equals("LastSelection")) {
					// Resets the picked-opponent marker so an earlier selection cannot mark this
					// one.
					mOpponentSelectedId = -1;
					mParseState = STATE_ENTRY_LAST_SELECTION;
				}
				break;

			case STATE_ENTRY_CURRENT_SELECTION:
				// noop -- the data doesn't come down with any attributes we
				// care about
				break;

			case STATE_ENTRY_LAST_SELECTION:
				if (localName.equals("Matchup")) {
					mCurrentWinnerId = -1;
					mCurrentMatchup = new Matchup();
					mParseState = STATE_ENTRY_LAST_SELECTION_MATCHUP;
				}
				break;

			case STATE_ENTRY_LAST_SELECTION_MATCHUP:
				if (localName.equals("Opponent")) {
					// Each Opponent start creates a fresh object. It is attached to the matchup
					// only when its end tag arrives.
					mCurrentOpponent = new MatchupOpponent();
					mParseState = STATE_ENTRY_LAST_SELECTION_MATCHUP_OPPONENT;
				}
				break;

			case STATE_ENTRY_LAST_SELECTION_MATCHUP_OPPONENT:
				// noop -- data has inners, but they are the data we care about
				break;

			case STATE_PICK_CATEGORIES:
				if (localName.equals("PickCategory")) {
					mCurrentPickCategory = new PickCategory();
					mParseState = STATE_PICK_CATEGORIES_CATEGORY;
				}
				break;

			case STATE_STREAK_LENGTHS:
				if (localName.equals("WinningStreaks")) {
					// As with Entry, a repeated section creates a new map when asserts are off,
					// dropping what was parsed before.
					assert mWinningStreaks == null : "found an unexpected second WinningStreaks tag";
					mWinningStreaks = new HashMap<String, Integer>();
					mParseState = STATE_STREAK_LENGTHS_WINNING;
				} else if (localName.equals("LosingStreaks")) {
					assert mLosingStreaks == null : "found an unexpected second LosingStreaks tag";
					mLosingStreaks = new HashMap<String, Integer>();
					mParseState = STATE_STREAK_LENGTHS_LOSING;
				}
				break;

			case STATE_STREAK_LENGTHS_LOSING:
			case STATE_STREAK_LENGTHS_WINNING:
				// noop -- the data doesn't come down with any attributes we
				// care about
				break;

			default:
				break;

			}
			
			// The superclass sees every start tag, whatever the state or whether the switch
			// matched it.
			super.startElement(uri, localName, name, attributes);
		}
		
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException
		{
			
			// Leaf tags are stored by state. "LongestStreak" goes to the all-time winning streak
			// inside AllTimeStats but to the entry inside Entry, and "WinningPercentage" is split
			// the same way.
			switch (mParseState) {
			case STATE_NONE:
				// noop -- this must be the final closing tag for ServerResponse
				break;
			// Parse All Time Stats
			case STATE_ALL_TIME_STATS:
				if (localName.equals("LongestLosingStreak")) {
					mAllTimeLongestLosingStreak = currentValueInt();
				} else if (localName.equals("LongestLosingStreakSegmentId")) {
					mAllTimeLongestLosingStreakSegmentId = currentValueInt();
				} else if (localName.equals("LongestStreak")) {
					mAllTimeLongestWinningStreak = currentValueInt();
				} else if (localName.equals("LongestStreakSegmentId")) {
					mAllTimeLongestWinningStreakSegmentId = currentValueInt();
				} else if (localName.equals("Wins")) {
					mAllTimeWins = currentValueInt();
				} else if (localName.equals("Losses")) {
					mAllTimeLosses = currentValueInt();
				} else if (localName.equals("Pushes")) {
					mAllTimePushes = currentValueInt();
				} else if (localName.equals("WinningPercentage")) {
					mAllTimeWinningPercentage = currentValueFloat();
				} else if (localName.equals("AllTimeStats")) {
					// Only the section's own closing tag returns the parser to the top level.
					mParseState = STATE_NONE;
				}				
				break;
			
			// Parse Entry
			case STATE_ENTRY:
				if (localName.equals("EntryID")) {
					mEntry.setEntryId(currentValueInt());
				} else if (localName.equals("EntryName")) {
					// Only the entry name passes through the entity converter. Member and owner
					// names are stored as received.
					mEntry.setName(mConverter.convertEntitiesInString(currentValueString()));
				} else if (localName.equals("MemberName")) {
					mEntry.setUsername(currentValueString());
				} else if (localName.equals("OwnerName")) {
					mEntry.setOwnerName(currentValueString());
				} else if (localName.equals("CurrentStreak")) {
					mEntry.setCurrentStreak(currentValueInt());
				} else if (localName.equals("LongestStreak")) {
					mEntry.setLongestStreak(currentValueInt());
				} else if (localName.equals("WinsThisMonth")) {
					mEntry.setWinsThisMonth(currentValueInt());
				} else if (localName.equals("TotalWins")) {
					mEntry.setTotalWins(currentValueInt());
				} else if (localName.equals("TotalLosses")) {
					mEntry.setTotalLosses(currentValueInt());
				} else if (localName.equals("TotalPushes")) {
					mEntry.setTotalPushes(currentValueInt());
				} else if (localName.equals("WinningPercentage")) {
					mEntry.setWinningPercentage(currentValueFloat());
				} else if (localName.equals("LeaderLongestStreakTop")) {
					// These leader values and the finalist count arrive inside Entry but are kept
					// on the task, not on the UserEntry.
					mLeaderLongestStreakTop = currentValueInt();
				} else if (localName.equals("LeaderLongestStreakBottom")) {
					mLeaderLongestStreakBottom = currentValueInt();
				} else if (localName.equals("LeaderMonthlyWins")) {
					mLeaderMonthlyWins = currentValueInt();
				} else if (localName.equals("StreakFinalists")) {
					mNumStreakFinalists = currentValueInt();
				} else if (localName.equals("Entry")) {
					mParseState = STATE_NONE;
				}
				break;
				
			// Parse Entry Current Selection
			case STATE_ENTRY_CURRENT_SELECTION:
				// Any child tags of CurrentSelection close here without effect until the section
				// itself ends.
				if (localName.equals("CurrentSelection")) {
					mParseState = STATE_ENTRY;
				}	
				break;
			
			// Parse Entry Last Selection
			case STATE_ENTRY_LAST_SELECTION:
				if (localName.equals("SelectionStatus")) {
				} else if (localName.equals("MatchupIdSelected")) {
				} else if (localName.equals("OpponentIdSelected")) {
					// Recorded outside the Matchup element and applied when the Matchup closes.
					mOpponentSelectedId = currentValueInt();
				} else if (localName.equals("LastSelection")) {
					mParseState = STATE_ENTRY;
				}
				break;
			
			// Parse Entry Last Selection Matchup
			case STATE_ENTRY_LAST_SELECTION_MATCHUP:
				// Both "matchupId" and "MatchupId" set the same field, so whichever spelling comes
				// last wins.
				if (localName.equals("matchupId")) {
					mCurrentMatchup.setMatchupId(currentValueInt());
				} else if (localName.equals("MatchupWinnerOppId")) {
					mCurrentWinnerId = currentValueInt();
				} else if (localName.equals("isFeatured")) {
					mCurrentMatchup.setFeatured(currentValueBoolean());
				} else if (localName.equals("isSponsored")) {
					mCurrentMatchup.setSponsored(currentValueBoolean());
				} else if (localName.equals("createdBy")) {
					mCurrentMatchup.setCreatedBy(currentValueString());
				} else if (localName.equals("HeatIndexPCT")) {
					mCurrentMatchup.setHeatIndexPercent(currentValueFloat());
				} else if (localName.equals("StatusAlert")) {
					mCurrentMatchup.setStatusAlert(currentValueString());
				} else if (localName.equals("BroadcastName")) {
					mCurrentMatchup.setBroadcastName(currentValueString());
					
					String key = currentValueString().replace(" ", "");
					if 		(key.equals("ESPN")) {} 
					else if (key.equals("ESPN2")) {} 
					else if (key.equals("ESPN360")) {}
					else if (key.equals("ESPN3")) {} 
					else if (key.equals("ESPNEWS")) {}
					else if (key.equals("ABC")) {}
					else if (key.equals("ESPNU")) {}
				} else if (localName.equals("BroadcastImage")) {
				} else if (localName.equals("MatchupURL")) {
					// An empty element leaves the URL unset instead of passing an empty value to
					// currentValueURI.
					if (mCharBuffer.length() > 0) {
						mCurrentMatchup.setMatchupURL(currentValueURI());
					}
				} else if (localName.equals("MatchupMobileURL")) {
					if (mCharBuffer.length() > 0) {
						mCurrentMatchup.setMobileURL(currentValueURI());
					}
				} else if (localName.equals("SelectionStatus")) {
					mCurrentMatchup.setSelectionStatus(currentValueString());
				} else if (localName.equals("MatchupId")) {
					mCurrentMatchup.setMatchupId(currentValueInt());
				} else if (localName.equals("DateScheduledStart")) {
					// A malformed date aborts the whole parse by rethrowing as SAXException.
					try {
						mCurrentMatchup.setStartDate(mDateParser.parse(currentValueString()));
					} catch (ParseException ex) {
						throw new SAXException(ex);
					}
				} else if (localName.equals("Locked")) {
					mCurrentMatchup.setLocked(currentValueBoolean());
				} else if (localName.equals("Final")) {
					mCurrentMatchup.setFinal(currentValueBoolean());
				} else if (localName.equals("GameId")) {
					mCurrentMatchup.setGameId(currentValueInt());
				} else if (localName.equals("Title")) {
					mCurrentMatchup.setTitle(currentValueString());
				} else if (localName.equals("ShortTitle")) {
					mCurrentMatchup.setShortTitle(currentValueString());
				} else if (localName.equals("Matchup")) {
					
					// If the server gives us a Winner, update the corresponding opponent
					// Likewise, if the user has selected a team, mark that opponent as picked
					if (mCurrentWinnerId != -1) {
						// Compares the winner id with opponent 1, then opponent 2. When a winner
						// or selection id is present, the matchup must already hold its opponents.
						// An id matching neither changes nothing.
						if (mCurrentWinnerId == mCurrentMatchup.getOpponent1().getOpponentId()) {
							mCurrentMatchup.getOpponent1().setWinner(true);
						} else if (mCurrentWinnerId == mCurrentMatchup.getOpponent2().getOpponentId()) {
							mCurrentMatchup.getOpponent2().setWinner(true);
						}
					}
					// Marks the entry's pick the same way, independently of the winner, so one
					// opponent can be both picked and winner.
					if (mOpponentSelectedId != -1) {
						if (mOpponentSelectedId == mCurrentMatchup.getOpponent1().getOpponentId()) {
							mCurrentMatchup.getOpponent1().setPicked(true);
						} else if (mOpponentSelectedId == mCurrentMatchup.getOpponent2().getOpponentId()) {
							mCurrentMatchup.getOpponent2().setPicked(true);
						}
					}
					
					// Each closed Matchup becomes the entry's last selection. If several appear,
					// the last one parsed is kept.
					mEntry.setLastSelection(mCurrentMatchup);
					mCurrentMatchup = null;

					mParseState = STATE_ENTRY_LAST_SELECTION;
				}
				break;
			
			// Parse Last Selection Matchup Opponent
			case STATE_ENTRY_LAST_SELECTION_MATCHUP_OPPONENT:
				
				if (localName.equals("OpponentId")) {
					mCurrentOpponent.setOpponentId(currentValueInt());
				} else if (localName.equals("TeamOrPlayerId")) {
				} else if (localName.equals("OpponentType")) {
				} else if (localName.equals("Name")) {
					mCurrentOpponent.setName(currentValueString());  
				} else if (localName.equals("ShortName")) {
					mCurrentOpponent.setShortName(currentValueString());
				} else if (localName.equals("Sport")) {
					mCurrentOpponent.setSport(currentValueString());
				} else if (localName.equals("FinalScore")) {
					mCurrentOpponent.setFinalScore(currentValueFloat());
				} else if (localName.equals("PercentageUsersPicked")) {
					mCurrentOpponent.setPercentageUsersPicked(currentValueFloat());
				} else if (localName.equals("NumberUsersPicked")) {
					mCurrentOpponent.setNumberUsersPicked(currentValueInt());
				} else if (localName.equals("OpponentURL")) {
				} else if (localName.equals("OpponentAddlInfo")) {
					// Keeps only the text between the first '>' and the last '<', so "<b>10-2</b>"
					// becomes "10-2". Text without a '<' after its first '>' is kept whole and only
					// trimmed.
					String text = currentValueString();
					int i = text.indexOf(">");
					int j = text.lastIndexOf("<");
					if (i != -1 && j > i) {
						text = text.substring(i+1, j);
					}
					
					mCurrentOpponent.setRecord(text.trim());
				} else if (localName.equals("Opponent")) {
					
					// The first Opponent fills slot 1 and the second fills slot 2. A third is
					// dropped once both slots are taken.
					if (mCurrentMatchup.getOpponent1() == null) {
						mCurrentMatchup.setOpponent1(mCurrentOpponent);
					} else if (mCurrentMatchup.getOpponent2() == null) {
						mCurrentMatchup.setOpponent2(mCurrentOpponent);
					}
					mCurrentOpponent = null;
					mParseState = STATE_ENTRY_LAST_SELECTION_MATCHUP;
				}
				break;
				
			// Parse Pick Categories
			case STATE_PICK_CATEGORIES:				
				if (localName.equals("PickCategories")) {
					mParseState = STATE_NONE;
				}
				break;
				
			// Parse Pick Category
			case STATE_PICK_CATEGORIES_CATEGORY:
				
				if (localName.equals("winPctBySportIcon")) {
				} else if (localName.equals("winPctSportAbbrev")) {
					mCurrentPickCategory.setAbbrev(currentValueString());
				} else if (localName.equals("winPctWins")) {
					mCurrentPickCategory.setWins(currentValueInt());
				} else if (localName.equals("winPctLosses")) {
					mCurrentPickCategory.setLosses(currentValueInt());
				} else if (localName.equals("winPctPushes")) {
					mCurrentPickCategory.setPushes(currentValueInt());
				} else if (localName.equals("winPctPercentage")) {
					mCurrentPickCategory.setPercentage(currentValueFloat());
				} else if (localName.equals("PickCategory")) {
					
					// Categories are appended in document order. A category missing some fields is
					// still added with the values it did receive.
					mPickCategories.add(mCurrentPickCategory);
					mCurrentPickCategory = null;
					mParseState = STATE_PICK_CATEGORIES;
				}
				break;
				
			// Parse Streak Lengths
			case STATE_STREAK_LENGTHS:
				
				// Closing WinningStreaks or LosingStreaks returns here, and only StreakLengths
				// itself goes back to the top level.
				if (localName.equals("StreakLengths")) {
					mParseState = STATE_NONE;
				}
				break;
				
			// Parse Winning Streak Length
			case STATE_STREAK_LENGTHS_WINNING:
				
				if (localName.equals("StreakLabel")) {
					mCurrentStreakLabel = currentValueString();
				} else if (localName.equals("StreakCount")) {
					mCurrentStreakCount = currentValueInt();
				} else if (localName.equals("Streak")) {
					
					// Keyed by label, so a repeated label overwrites the earlier count. If
					// StreakLabel or StreakCount was absent, null is stored for it, because both
					// are cleared after each Streak.
					mWinningStreaks.put(mCurrentStreakLabel, mCurrentStreakCount);
					mCurrentStreakLabel = null;
					mCurrentStreakCount = null;					
				} else if (localName.equals("WinningStreaks")) {
						mParseState = STATE_STREAK_LENGTHS;
					}
				break;
				
			// Parse Losing Streak Length
			case STATE_STREAK_LENGTHS_LOSING:
				
				if (localName.equals("StreakLabel")) {
					mCurrentStreakLabel = currentValueString();
				} else if (localName.equals("StreakCount")) {
					mCurrentStreakCount = currentValueInt();
				} else if (localName.equals("Streak")) {
					
					// Same rules as the winning map, including overwrite on a repeated label and
					// null for absent values.
					mLosingStreaks.put(mCurrentStreakLabel, mCurrentStreakCount);
					mCurrentStreakLabel = null;
					mCurrentStreakCount = null;					
				} else if (localName.equals("LosingStreaks")) {
						mParseState = STATE_STREAK_LENGTHS;
					}
				break;
				
			default:
				break;
			}
			
			// The superclass sees every end tag after the value calls above have read the
			// element's text.
			super.endElement(uri, localName, name);
		}
	}
}
