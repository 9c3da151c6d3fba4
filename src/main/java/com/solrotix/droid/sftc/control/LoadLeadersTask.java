/*
 * Downloads one of several leaderboards from the server and parses its XML into a list of
 * LeaderEntry objects. The LeadersType chosen at construction supplies the path that perform
 * appends to the base URL. download feeds the reply to ResponseHandler, which builds mLeaders one
 * entry at a time. onPostExecute then tells the delegate whether the load succeeded, and the
 * delegate reads the list through getLeaders.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.LeaderEntry;
import com.solrotix.droid.sftc.util.StreakEntityConverter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LoadLeadersTask extends ServerTask<LoadLeadersTask.Delegate> {
    /**
     * A null type is rejected up front because perform reads its uri without any further check.
     */
    public LoadLeadersTask(LeadersType type) {
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        mLeadersType = type;
    }
    
    public LeadersType getLeadersType() {
        return mLeadersType;
    }
    
    public List<LeaderEntry> getLeaders() {
        return mLeaders;
    }

    @Override
    public boolean perform() {
        StringBuffer buffer = new StringBuffer(Config.getInstance().getBaseURL());
        // The URL is just the base URL plus the type's path, with no query parameters; for
        // StuntLeaders that is base + "gamedayLeaderboard".
        buffer.append(mLeadersType.uri);
        return this.download(buffer.toString(), new ResponseHandler());
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        // The delegate receives this task and can read getLeaders on success. The superclass's
        // onPostExecute runs after the callback.
        if (result.booleanValue()) {
            mDelegate.loadLeadersSuccess(this);
        } else {
            mDelegate.loadLeadersFailure(this);
        }
        super.onPostExecute(result);
    }
    
    class ResponseHandler extends ServerHandler {
        ResponseHandler() {
            super();
        }
        
        private LeaderEntry mCurrentLeader;
        private StreakEntityConverter mConverter = new StreakEntityConverter();

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) 
                throws SAXException {
            // Each Leaders start tag creates a new list, so a second Leaders element would discard
            // the entries gathered under the first.
            if (localName.equals("Leaders")) {
                mLeaders = new ArrayList<LeaderEntry>();
            } else if (localName.equals("LeaderBoardEntry")) {
                // One LeaderEntry is open at a time, and the child tags handled in endElement fill
                // it until LeaderBoardEntry closes.
                mCurrentLeader = new LeaderEntry();
            } else if (localName.equals("CurrentSelection")) {
                // The selection text is read from an attribute at the start tag and needs an open
                // LeaderBoardEntry, because mCurrentLeader is null outside one.
                mCurrentLeader.setSelectionText(attributes.getValue("selection"));
            }
            super.startElement(uri, localName, name, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            if (localName.equals("LeaderBoardEntry")) {
                // Entries are appended in document order, so the list keeps the order of the
                // reply. A Leaders element must already have opened the list.
                mLeaders.add(mCurrentLeader);
                mCurrentLeader = null;
            }
            // These elements get placed inside the current entry
            if (localName.equals("EntryId")) {
                mCurrentLeader.setEntryId(currentValueInt());
            } else if (localName.equals("CurrentStreak")) {
                mCurrentLeader.setCurrentStreak(currentValueInt());
            } else if (localName.equals("OwnerName")) {
                // OwnerName and UserName are stored as received, while EntryName passes through
                // the entity converter.
                mCurrentLeader.setOwnerName(currentValueString());
            } else if (localName.equals("UserName")) {
                mCurrentLeader.setUsername(currentValueString());
            } else if (localName.equals("EntryName")) {
                mCurrentLeader.setName(mConverter.convertEntitiesInString(currentValueString()));
            } else if (localName.equals("LongestAllTimeStreak")) {
                mCurrentLeader.setLongestAllTimeStreak(currentValueInt());
            } else if (localName.equals("WinsAllTime")) {
                // The same element value is written to two setters, the all-time one and the
                // general total. LossesAllTime does the same for losses.
                mCurrentLeader.setWinsAllTime(currentValueInt());
                mCurrentLeader.setTotalWins(currentValueInt());
            } else if (localName.equals("LossesAllTime")) {
                mCurrentLeader.setLossesAllTime(currentValueInt());
                mCurrentLeader.setTotalLosses(currentValueInt());
            } else if (localName.equals("LongestAllTimeLosingStreak")) {
                mCurrentLeader.setLongestLosingStreak(currentValueInt());
            } else if (localName.equals("OverallPoints")) {
                mCurrentLeader.setOverallPoints(currentValueInt());
            } else if (localName.equals("Percentile")) {
                mCurrentLeader.setPercentile(currentValueFloat());
            } else if (localName.equals("Rank")) {
                mCurrentLeader.setRank(currentValueInt());
            } else if (localName.equals("HistoricalWins")) {
                mCurrentLeader.setHistoricalWins(currentValueInt());
            } else if (localName.equals("HistoricalWinningPercentage")) {
                mCurrentLeader.setHistoricalWinningPercentage(currentValueFloat());
            } else if (localName.equals("LongestHistoricalStreak")) {
                mCurrentLeader.setLongestHistoricalStreak(currentValueInt());
            } else if (localName.equals("LongestHistoricalLosingStreak")) {
                mCurrentLeader.setLongestHistoricalLosingStreak(currentValueInt());
            } else if (localName.equals("PushesAllTime")) {
                // Pushes are written only through the total setter, with no separate all-time
                // setter.
                mCurrentLeader.setTotalPushes(currentValueInt());
            } else if (localName.equals("WinPct")) {
                // Percentages, the percentile and the tie breakers are parsed as floats, and the
                // other counts as ints.
                mCurrentLeader.setWinningPercentage(currentValueFloat());
            } else if (localName.equals("TieBreakerOne")) {
                mCurrentLeader.setTieBreaker1(currentValueFloat());
            } else if (localName.equals("TieBreakerTwo")) {
                mCurrentLeader.setTieBreaker2(currentValueFloat());
            } else if (localName.equals("WinsThisMonth")) {
                mCurrentLeader.setWinsThisMonth(currentValueInt());
            }
            super.endElement(uri, localName, name);
        }
    }
    
    public interface Delegate {
        void loadLeadersSuccess(LoadLeadersTask task);
        void loadLeadersFailure(LoadLeadersTask task);
    }
    
    /**
     * Each constant pairs a leaderboard with the path segment that perform appends to the base
     * URL.
     */
    public enum LeadersType {
        CurrentLeaders("currentLeaderboard"),
        LongestLeaders("historicalLeaderboard"),
        MonthWinsLeaders("winLeaderboard"),
        StuntLeaders("gamedayLeaderboard"),
        LifetimeWinLeaders("allTimeWinsLeaderboard"),
        LifetimeLossesLeaders("allTimeLossesLeaderboard"),
        LifetimeStreakLeaders("allTimeWinningStreakLeaderboard");
        
        /**
         * Maps a list position to a type: 1 gives MonthWinsLeaders, 2 StuntLeaders and 3
         * LifetimeStreakLeaders, while 0 or any other number falls back to CurrentLeaders.
         * LongestLeaders, LifetimeWinLeaders and LifetimeLossesLeaders are never returned from
         * here.
         */
        public static LeadersType mapPosition(int i) {
            LeadersType type = CurrentLeaders;
            switch (i) {
                case 1:
                    type = MonthWinsLeaders;
                    break;
                case 2:
                    type = StuntLeaders;
                    break;
                case 3:
                    type = LifetimeStreakLeaders;
                    break;
            }

            return type;
        }
        
        // The URI that points to the appropriate leader board
        final String uri;
        
        private LeadersType(String uri) {
            this.uri = uri;
        }
    };
    
    private LeadersType mLeadersType;
    /**
     * Stays null until a Leaders start tag is parsed, so getLeaders returns null after a failed
     * load or a reply without a Leaders element.
     */
    private List<LeaderEntry> mLeaders;
}
