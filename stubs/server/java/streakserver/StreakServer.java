// Stand-in for the game's server: a game's server is not rebuilt, so this plain HTTPS server on
// 127.0.0.1:443 answers the app's requests from its own memory, seeded from stubs/server/data.xml.
// The JVM reaches it as streak.example through stubs/server/hosts and trusts its key
// (stubs/server/streak.p12) through the trust store set in the build.
package streakserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StreakServer {
    public static final String HOST = "https://streak.example";
    public static final String ROOT = "/streak/api/";
    static final ZoneId LA = ZoneId.of("America/Los_Angeles");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter START = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private static StreakServer sRunning;

    final File mDir;
    final ZonedDateTime mStarted = ZonedDateTime.now(LA);
    final LocalDate mToday = mStarted.toLocalDate();
    final Map<Integer, Matchup> mMatchups = new LinkedHashMap<>();
    final Map<Integer, Entry> mEntries = new LinkedHashMap<>();
    final Map<Integer, Group> mGroups = new LinkedHashMap<>();
    final List<Element> mMessages = new ArrayList<>();
    final Map<String, String> mPages = new HashMap<>();
    final Map<String, Set<String>> mAlerts = new HashMap<>();
    final List<String> mProfane = new ArrayList<>();
    HttpsServer mServer;

    static class Matchup {
        int id, winner;
        String sport, title, broadcast, status, alert, createdBy;
        boolean sponsored, push;
        float heat;
        LocalDate day;
        ZonedDateTime start;
        List<Element> opponents = new ArrayList<>();
        boolean isFinal() { return winner != 0 || push; }
    }

    static class Pick {
        int matchup, opponent;
        boolean conceded;
        Pick(int matchup, int opponent) { this.matchup = matchup; this.opponent = opponent; }
    }

    static class Entry {
        int id;
        String swid, name, user, owner;
        List<Pick> picks = new ArrayList<>();
    }

    static class Group {
        int id, admin;
        String name, motto, type, password, message, image;
        boolean isPrivate;
        List<Integer> members = new ArrayList<>(), celebrities = new ArrayList<>();
    }

    /** Entry statistics computed from the picks and the results. */
    static class Stats {
        int wins, losses, pushes, current, longest, longestLosing, monthWins;
        List<Integer> winRuns = new ArrayList<>(), lossRuns = new ArrayList<>();
        Map<String, int[]> sports = new LinkedHashMap<>();
        float pct() { return wins + losses == 0 ? 0 : (float) wins / (wins + losses); }
    }

    /** Starts the server once per JVM; a later call returns the running one. */
    public static synchronized StreakServer start(File dir) throws Exception {
        if (sRunning == null) {
            StreakServer server = new StreakServer(dir);
            server.listen();
            sRunning = server;
        }
        return sRunning;
    }

    StreakServer(File dir) throws Exception {
        mDir = dir;
        Element seed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, "data.xml")).getDocumentElement();
        for (Element e : children(seed, "matchup")) {
            Matchup m = new Matchup();
            m.id = Integer.parseInt(e.getAttribute("id"));
            m.day = mToday.plusDays(Integer.parseInt(e.getAttribute("day")));
            m.start = mStarted.plusMinutes(Integer.parseInt(e.getAttribute("start")));
            m.sport = e.getAttribute("sport");
            m.title = e.getAttribute("title");
            m.winner = e.hasAttribute("winner") ? Integer.parseInt(e.getAttribute("winner")) : 0;
            m.push = "true".equals(e.getAttribute("push"));
            m.heat = Float.parseFloat(e.getAttribute("heat"));
            m.broadcast = e.getAttribute("broadcast");
            m.status = e.getAttribute("status");
            m.alert = e.getAttribute("alert");
            m.createdBy = e.getAttribute("createdBy");
            m.sponsored = "true".equals(e.getAttribute("sponsored"));
            m.opponents = children(e, "opponent");
            mMatchups.put(m.id, m);
        }
        for (Element e : children(seed, "entry")) {
            Entry entry = new Entry();
            entry.id = Integer.parseInt(e.getAttribute("id"));
            entry.swid = e.getAttribute("swid");
            entry.name = e.getAttribute("name");
            entry.user = e.getAttribute("user");
            entry.owner = e.getAttribute("owner");
            for (Element p : children(e, "pick"))
                entry.picks.add(new Pick(Integer.parseInt(p.getAttribute("matchup")), Integer.parseInt(p.getAttribute("opponent"))));
            mEntries.put(entry.id, entry);
        }
        for (Element e : children(seed, "group")) {
            Group g = new Group();
            g.id = Integer.parseInt(e.getAttribute("id"));
            g.name = e.getAttribute("name");
            g.motto = e.getAttribute("motto");
            g.type = e.getAttribute("type");
            g.isPrivate = "true".equals(e.getAttribute("private"));
            g.password = e.getAttribute("password");
            g.message = e.getAttribute("message");
            g.image = e.getAttribute("image").isEmpty() ? "" : HOST + e.getAttribute("image");
            g.admin = Integer.parseInt(e.getAttribute("admin"));
            g.members = ids(e.getAttribute("members"));
            g.celebrities = ids(e.getAttribute("celebrities"));
            mGroups.put(g.id, g);
        }
        for (Element e : children(seed, "crowd"))
            for (int i = 1; i <= Integer.parseInt(e.getAttribute("count")); i++) {
                Entry entry = entryFor(UUID.nameUUIDFromBytes((e.getAttribute("name") + i).getBytes(StandardCharsets.UTF_8)).toString());
                entry.name = e.getAttribute("name") + " " + i;
                mGroups.get(Integer.parseInt(e.getAttribute("group"))).members.add(entry.id);
            }
        for (Element e : children(seed, "series"))
            for (int i = 1; i <= Integer.parseInt(e.getAttribute("count")); i++) {
                Group g = new Group();
                g.id = mGroups.keySet().stream().max(Integer::compare).get() + 1;
                g.name = e.getAttribute("name") + " " + i;
                g.motto = g.message = g.password = g.image = "";
                g.type = "espn";
                mGroups.put(g.id, g);
            }
        for (Element e : children(seed, "archive")) {
            Entry entry = mEntries.get(Integer.parseInt(e.getAttribute("entry")));
            for (int i = 1; i <= Integer.parseInt(e.getAttribute("count")); i++) {
                Matchup m = new Matchup();
                m.id = 1000 + i;
                m.day = mToday.minusDays(1 + i);
                m.start = mStarted.minusDays(1 + i);
                m.sport = e.getAttribute("sport");
                m.title = "Archive game " + i;
                m.winner = 1;
                m.broadcast = "ESPN";
                m.status = m.alert = m.createdBy = "";
                for (String side : new String[] {"1", "2"}) {
                    Element o = seed.getOwnerDocument().createElement("opponent");
                    o.setAttribute("id", side);
                    o.setAttribute("name", "Team " + side);
                    o.setAttribute("short", "T" + side);
                    o.setAttribute("record", "0-0");
                    m.opponents.add(o);
                }
                mMatchups.put(m.id, m);
                entry.picks.add(new Pick(m.id, i % 2 == 0 ? 1 : 2));
            }
        }
        mMessages.addAll(children(seed, "message"));
        for (Element e : children(seed, "page"))
            mPages.put(e.getAttribute("name"), e.getTextContent());
        mProfane.addAll(Arrays.asList(children(seed, "profane").get(0).getTextContent().trim().split("\\s+")));
    }

    void listen() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(mDir, "streak.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            throw new IOException("Port 443 is taken: is another stand-in server running?", e);
        }
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Stops or starts answering, as a server that is down would; its state is kept. */
    public synchronized void setReachable(boolean reachable) throws Exception {
        if (!reachable && mServer != null) {
            mServer.stop(0);
            mServer = null;
        } else if (reachable && mServer == null) {
            listen();
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String type = "text/xml; charset=UTF-8";
        byte[] body;
        try {
            if (path.equals("/images/logo.png")) {
                type = "image/png";
                body = Files.readAllBytes(new File(mDir, "logo.png").toPath());
            } else if (path.startsWith("/pages/")) {
                String page = mPages.get(path.substring("/pages/".length()));
                type = "text/html; charset=UTF-8";
                status = page == null ? 404 : 200;
                body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/en/static/api/feeds")) {
                body = feeds().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith(ROOT)) {
                StringBuilder out = new StringBuilder("<ServerResponse>");
                synchronized (this) {
                    command(path.substring(ROOT.length()), q, out);
                }
                body = out.append("</ServerResponse>").toString().getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (ServerError e) {
            body = ("<ServerResponse><Errors><Error>" + e.getMessage() + "</Error></Errors></ServerResponse>")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            body = "<ServerResponse><Errors><Error>INTERNAL_ERROR</Error></Errors></ServerResponse>"
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static class ServerError extends RuntimeException {
        ServerError(String code) { super(code); }
    }

    String feeds() {
        String pages = HOST + "/pages/";
        return "<Feeds><Root>" + ROOT + "</Root><AdUnitID>/6444/streak</AdUnitID>"
                + "<MatchupSuggest>" + pages + "suggest</MatchupSuggest>"
                + "<Feedback>" + pages + "feedback?src=app</Feedback>"
                + "<InviteFriends>" + pages + "invite?src=app</InviteFriends>"
                + "<HowToPlay>" + pages + "howtoplay</HowToPlay><Rules>" + pages + "rules</Rules>"
                + "<PrivacyPolicy>" + pages + "privacy</PrivacyPolicy><InterestBasedAds>" + pages + "ads</InterestBasedAds>"
                + "<TermsOfUse>" + pages + "terms</TermsOfUse><Patents>" + pages + "patents</Patents>"
                + "<Conversation>" + pages + "conversation</Conversation><Crashlytics>1</Crashlytics>"
                + "<goRegLoginURL>" + pages + "login</goRegLoginURL><goRegRegistrationURL>" + pages + "register</goRegRegistrationURL>"
                + "<FacebookConnect>" + pages + "facebook</FacebookConnect><DIDAppID>STREAK</DIDAppID>"
                + "<DIDOverrideCSSURL></DIDOverrideCSSURL></Feeds>";
    }

    void command(String command, Map<String, String> q, StringBuilder out) {
        String swid = swid(q.get("swid"));
        switch (command) {
            case "viewMatchups": viewMatchups(q, swid, out); break;
            case "savePick": savePick(signedIn(swid), num(q, "matchupID"), num(q, "opponentID")); break;
            case "concedeMatchup": concede(signedIn(swid), num(q, "matchupID")); out.append("<PickConceded>true</PickConceded>"); break;
            case "userMessages": userMessages(out); break;
            case "changeEntryName": rename(signedIn(swid), q.get("entryName")); break;
            case "getEntryStats": entryStats(entryOf(swid, q), out); break;
            case "getPickHistory": pickHistory(entryOf(swid, q), q, out); break;
            case "groupFind": groupFind(q, out); break;
            case "groupStandings": standings(q, swid, out); break;
            case "joinGroup": join(signedIn(swid), group(q, "groupId"), q.get("passwordGuess")); break;
            case "leaveGroup": group(q, "groupId").members.remove((Integer) signedIn(swid).id); break;
            case "createGroup": out.append("<success>true</success><GroupID>").append(saveGroup(signedIn(swid), null, q).id).append("</GroupID>"); break;
            case "updateGroup": saveGroup(signedIn(swid), group(q, "groupId"), q); out.append("<success>true</success>"); break;
            case "setAlertSubscription": setAlerts(signedIn(swid), q); break;
            case "getAlertStatus":
                out.append("<status>").append(mAlerts.getOrDefault(signedIn(swid).swid, Set.of()).contains(q.get("deliveryAddress"))
                        ? "enabled" : "disabled").append("</status>");
                break;
            case "currentLeaderboard": leaders(s -> s.current, out); break;
            case "historicalLeaderboard": case "allTimeWinningStreakLeaderboard": leaders(s -> s.longest, out); break;
            case "winLeaderboard": leaders(s -> s.monthWins, out); break;
            case "gamedayLeaderboard": leaders(s -> s.longest * 1000 + s.pct(), out); break;
            case "allTimeWinsLeaderboard": leaders(s -> s.wins, out); break;
            case "allTimeLossesLeaderboard": leaders(s -> s.losses, out); break;
            default: throw new ServerError("UNKNOWN_COMMAND");
        }
    }

    // ---- matchups and picks

    void viewMatchups(Map<String, String> q, String swid, StringBuilder out) {
        LocalDate day = q.containsKey("dateToShow") ? LocalDate.parse(q.get("dateToShow"), DAY) : mToday;
        out.append("<ViewMatchups>");
        Entry entry = swid == null ? null : entryFor(swid);
        if (entry != null) {
            Stats stats = stats(entry);
            entryFields(entry, stats, out);
            Pick current = currentPick(entry);
            out.append("<StashData><stashTotal>$").append(String.format(Locale.US, "%,d", 100 * Math.max(0, stats.current)))
                    .append("</stashTotal></StashData><Groups>");
            for (Group g : mGroups.values())
                if (g.members.contains(entry.id))
                    out.append("<Group><GroupID>").append(g.id).append("</GroupID><GroupName>").append(esc(g.name))
                            .append("</GroupName><Admin>").append(g.admin == entry.id).append("</Admin></Group>");
            out.append("</Groups>");
            if (current != null) {
                out.append("<CurrentSelection><MatchupIdSelected>").append(current.matchup).append("</MatchupIdSelected><OpponentIdSelected>")
                        .append(current.opponent).append("</OpponentIdSelected></CurrentSelection>");
                out.append("<LastSelection><OpponentIdSelected>").append(current.opponent).append("</OpponentIdSelected>");
                matchup(mMatchups.get(current.matchup), current, out);
                out.append("</LastSelection>");
            }
            out.append("</Entry>");
        }
        out.append("<Matchups date=\"").append(day.format(DAY)).append("\">");
        for (Matchup m : mMatchups.values())
            if (m.day.equals(day))
                matchup(m, entry == null ? null : pickOn(entry, m.id), out);
        out.append("</Matchups><UserSelections>");
        if (entry != null)
            for (Pick p : entry.picks)
                if (mMatchups.get(p.matchup).day.equals(day))
                    out.append("<Matchup><matchupId>").append(p.matchup).append("</matchupId><userSelectedOpponentId>")
                            .append(p.opponent).append("</userSelectedOpponentId></Matchup>");
        out.append("</UserSelections></ViewMatchups>");
    }

    void matchup(Matchup m, Pick pick, StringBuilder out) {
        boolean locked = !m.start.isAfter(ZonedDateTime.now(LA));
        out.append("<Matchup><MatchupId>").append(m.id).append("</MatchupId><DateScheduledStart>")
                .append(m.start.format(START)).append("</DateScheduledStart><Locked>").append(locked)
                .append("</Locked><Final>").append(m.isFinal()).append("</Final><Title>").append(esc(m.title))
                .append("</Title><HeatIndexPCT>").append(m.heat).append("</HeatIndexPCT><isSponsored>").append(m.sponsored)
                .append("</isSponsored><BroadcastName>").append(esc(m.broadcast)).append("</BroadcastName>")
                .append("<MatchupMobileURL>").append(HOST).append("/pages/game?matchup=").append(m.id).append("</MatchupMobileURL>");
        if (m.winner != 0)
            out.append("<MatchupWinnerOppId>").append(m.winner).append("</MatchupWinnerOppId>");
        if (!m.alert.isEmpty())
            out.append("<StatusAlert>").append(esc(m.alert)).append("</StatusAlert>");
        if (!m.createdBy.isEmpty())
            out.append("<createdBy>").append(esc(m.createdBy)).append("</createdBy>");
        if (pick != null)
            out.append("<SelectionStatus>").append(result(pick)).append("</SelectionStatus>");
        int total = 0;
        for (Entry e : mEntries.values())
            total += pickOn(e, m.id) == null ? 0 : 1;
        for (Element o : m.opponents) {
            int id = Integer.parseInt(o.getAttribute("id")), count = 0;
            for (Entry e : mEntries.values())
                count += pickOn(e, m.id) != null && pickOn(e, m.id).opponent == id ? 1 : 0;
            out.append("<Opponent><OpponentId>").append(id).append("</OpponentId><Name>").append(esc(o.getAttribute("name")))
                    .append("</Name><ShortName>").append(esc(o.getAttribute("short"))).append("</ShortName><Sport>")
                    .append(esc(m.sport)).append("</Sport><OpponentAddlInfo>").append(esc(o.getAttribute("record")))
                    .append("</OpponentAddlInfo><NumberUsersPicked>").append(count).append("</NumberUsersPicked>")
                    .append("<PercentageUsersPicked>").append(total == 0 ? 0f : (float) count / total).append("</PercentageUsersPicked>");
            if (o.hasAttribute("score"))
                out.append("<FinalScore>").append(o.getAttribute("score")).append("</FinalScore>");
            out.append("</Opponent>");
        }
        out.append("</Matchup>");
    }

    void savePick(Entry entry, int matchupId, int opponentId) {
        Matchup m = matchupOf(matchupId);
        if (!m.start.isAfter(ZonedDateTime.now(LA)))
            throw new ServerError("MATCHUP_LOCKED");
        Pick current = currentPick(entry);
        if (current != null && !mMatchups.get(current.matchup).start.isAfter(ZonedDateTime.now(LA)))
            throw new ServerError("CURRENT_MATCHUP_IN_PROGRESS");
        entry.picks.remove(current);
        if (opponentId != 0)
            entry.picks.add(new Pick(m.id, opponentId));
    }

    void concede(Entry entry, int matchupId) {
        Matchup m = matchupOf(matchupId);
        Pick pick = pickOn(entry, matchupId);
        if (m.isFinal())
            throw new ServerError("MATCHUP_FINAL");
        if (pick == null)
            throw new ServerError("NO_PICK_TO_CONCEDE");
        if (pick.conceded)
            throw new ServerError("MATCHUP_ALREADY_CONCEDED");
        pick.conceded = true;
    }

    /** Pending, Win, Loss, Push or Concede. */
    String result(Pick pick) {
        Matchup m = mMatchups.get(pick.matchup);
        return pick.conceded ? "Concede" : m.push ? "Push" : m.winner == 0 ? "Pending" : m.winner == pick.opponent ? "Win" : "Loss";
    }

    Pick currentPick(Entry entry) {
        for (Pick p : entry.picks)
            if (result(p).equals("Pending"))
                return p;
        return null;
    }

    Pick pickOn(Entry entry, int matchupId) {
        for (Pick p : entry.picks)
            if (p.matchup == matchupId)
                return p;
        return null;
    }

    /** Resolved picks, most recent first. */
    List<Pick> resolved(Entry entry) {
        List<Pick> picks = new ArrayList<>();
        for (Pick p : entry.picks)
            if (!result(p).equals("Pending"))
                picks.add(p);
        picks.sort(Comparator.comparing((Pick p) -> mMatchups.get(p.matchup).start).reversed());
        return picks;
    }

    Stats stats(Entry entry) {
        Stats s = new Stats();
        int run = 0;
        List<Pick> picks = resolved(entry);
        for (int i = picks.size() - 1; i >= 0; i--) {
            Pick p = picks.get(i);
            Matchup m = mMatchups.get(p.matchup);
            String result = result(p);
            boolean win = result.equals("Win");
            int[] sport = s.sports.computeIfAbsent(m.sport, k -> new int[3]);
            // A push keeps the streak as it is.
            if (result.equals("Push")) {
                s.pushes++;
                sport[2]++;
                continue;
            }
            sport[win ? 0 : 1]++;
            if (win) {
                s.wins++;
                if (m.start.getMonth() == mStarted.getMonth() && m.start.getYear() == mStarted.getYear())
                    s.monthWins++;
                if (run < 0)
                    s.lossRuns.add(-run);
                run = run > 0 ? run + 1 : 1;
            } else {
                s.losses++;
                if (run > 0)
                    s.winRuns.add(run);
                run = run < 0 ? run - 1 : -1;
            }
            s.longest = Math.max(s.longest, run);
            s.longestLosing = Math.max(s.longestLosing, -run);
        }
        (run > 0 ? s.winRuns : s.lossRuns).add(Math.abs(run));
        s.current = run;
        return s;
    }

    int leaderTop() {
        int top = 1;
        for (Entry e : mEntries.values())
            top = Math.max(top, stats(e).longest);
        return top;
    }

    void entryFields(Entry e, Stats s, StringBuilder out) {
        out.append("<Entry><EntryID>").append(e.id).append("</EntryID><EntryName>").append(esc(e.name))
                .append("</EntryName><CurrentStreak>").append(s.current).append("</CurrentStreak><LongestStreak>")
                .append(s.longest).append("</LongestStreak><WinsThisMonth>").append(s.monthWins).append("</WinsThisMonth><TotalWins>")
                .append(s.wins).append("</TotalWins><TotalLosses>").append(s.losses)
                .append("</TotalLosses><TotalPushes>").append(s.pushes).append("</TotalPushes><WinningPercentage>")
                .append(s.pct()).append("</WinningPercentage><LeaderLongestStreakTop>").append(leaderTop())
                .append("</LeaderLongestStreakTop>");
    }

    // ---- entries

    Entry entryFor(String swid) {
        for (Entry e : mEntries.values())
            if (e.swid.equalsIgnoreCase(swid))
                return e;
        Entry e = new Entry();
        e.id = mEntries.keySet().stream().max(Integer::compare).orElse(0) + 1;
        e.swid = swid;
        e.name = "Entry " + e.id;
        e.user = "";
        e.owner = "";
        mEntries.put(e.id, e);
        return e;
    }

    Entry signedIn(String swid) {
        if (swid == null)
            throw new ServerError("SECURITY_ERROR");
        return entryFor(swid);
    }

    Entry entryOf(String swid, Map<String, String> q) {
        if (swid != null)
            return entryFor(swid);
        Entry e = mEntries.get(num(q, "entryId"));
        if (e == null)
            throw new ServerError("INVALID_ENTRY_ID");
        return e;
    }

    void rename(Entry entry, String name) {
        for (String word : mProfane)
            if (name.toLowerCase(Locale.US).contains(word))
                throw new ServerError("PROFANE_ENTRY_NICKNAME");
        entry.name = name;
    }

    void entryStats(Entry e, StringBuilder out) {
        Stats s = stats(e);
        out.append("<AllTimeStats><Wins>").append(s.wins).append("</Wins><Losses>").append(s.losses).append("</Losses><Pushes>")
                .append(s.pushes).append("</Pushes><LongestStreak>").append(s.longest).append("</LongestStreak><LongestLosingStreak>")
                .append(s.longestLosing).append("</LongestLosingStreak><WinningPercentage>").append(s.pct())
                .append("</WinningPercentage></AllTimeStats>");
        int finalists = 0, monthLeader = 0, top = leaderTop();
        for (Entry other : mEntries.values()) {
            Stats o = stats(other);
            finalists += o.longest == top ? 1 : 0;
            monthLeader = Math.max(monthLeader, o.monthWins);
        }
        entryFields(e, s, out);
        out.append("<MemberName>").append(esc(e.user)).append("</MemberName><OwnerName>").append(esc(e.owner))
                .append("</OwnerName><LeaderLongestStreakBottom>").append(top).append("</LeaderLongestStreakBottom><LeaderMonthlyWins>")
                .append(monthLeader).append("</LeaderMonthlyWins><StreakFinalists>").append(finalists).append("</StreakFinalists></Entry><PickCategories>");
        for (Map.Entry<String, int[]> sport : s.sports.entrySet()) {
            int[] wl = sport.getValue();
            out.append("<PickCategory><winPctSportAbbrev>").append(esc(sport.getKey())).append("</winPctSportAbbrev><winPctWins>")
                    .append(wl[0]).append("</winPctWins><winPctLosses>").append(wl[1]).append("</winPctLosses><winPctPushes>").append(wl[2]).append("</winPctPushes>")
                    .append("<winPctPercentage>").append(wl[0] + wl[1] == 0 ? 0f : (float) wl[0] / (wl[0] + wl[1])).append("</winPctPercentage></PickCategory>");
        }
        out.append("</PickCategories><StreakLengths>");
        for (String kind : new String[] {"WinningStreaks", "LosingStreaks"}) {
            out.append('<').append(kind).append('>');
            for (int n : new int[] {1, 3, 5, 10, 15, 20}) {
                int count = 0;
                for (int run : kind.startsWith("W") ? s.winRuns : s.lossRuns)
                    count += run >= n ? 1 : 0;
                out.append("<Streak><StreakLabel>").append(n).append("+</StreakLabel><StreakCount>").append(count).append("</StreakCount></Streak>");
            }
            out.append("</").append(kind).append('>');
        }
        out.append("</StreakLengths>");
    }

    void pickHistory(Entry e, Map<String, String> q, StringBuilder out) {
        List<Pick> picks = resolved(e);
        // The current streak runs back over pushes, which keep it, to the first result of another kind.
        Boolean won = null;
        int run = 0;
        for (; run < picks.size(); run++) {
            String result = result(picks.get(run));
            if (result.equals("Push"))
                continue;
            if (won == null)
                won = result.equals("Win");
            else if (won != result.equals("Win"))
                break;
        }
        out.append("<CurrentStreakInformation>");
        Pick current = currentPick(e);
        if (current != null)
            selection("CurrentSelection", current, out);
        for (Pick p : picks.subList(0, run))
            selection("PastSelection", p, out);
        out.append("</CurrentStreakInformation><PastStreakInformation>");
        List<Pick> past = picks.subList(run, picks.size());
        int first = q.containsKey("startPos") ? num(q, "startPos") : 0;
        int last = q.containsKey("endPos") ? num(q, "endPos") : first + 39;
        for (int i = first; i <= last && i < past.size(); i++)
            selection("PastSelection", past.get(i), out);
        out.append("</PastStreakInformation>");
    }

    void selection(String tag, Pick p, StringBuilder out) {
        out.append('<').append(tag).append("><SelectionStatus>").append(result(p)).append("</SelectionStatus><OpponentIdSelected>")
                .append(p.opponent).append("</OpponentIdSelected>");
        matchup(mMatchups.get(p.matchup), p, out);
        out.append("</").append(tag).append('>');
    }

    void leaders(ToDoubleFunction<Stats> metric, StringBuilder out) {
        List<Entry> entries = new ArrayList<>();
        for (Entry e : mEntries.values())
            if (!e.picks.isEmpty())
                entries.add(e);
        entries.sort(Comparator.comparingDouble((Entry e) -> metric.applyAsDouble(stats(e))).reversed());
        out.append("<Leaders>");
        for (Entry e : entries) {
            Stats s = stats(e);
            out.append("<LeaderBoardEntry><EntryId>").append(e.id).append("</EntryId><EntryName>").append(esc(e.name))
                    .append("</EntryName><UserName>").append(esc(e.user)).append("</UserName><OwnerName>").append(esc(e.owner))
                    .append("</OwnerName>");
            selectionText(e, out);
            out.append("<CurrentStreak>").append(s.current).append("</CurrentStreak><LongestHistoricalStreak>").append(s.longest)
                    .append("</LongestHistoricalStreak><WinPct>").append(s.pct()).append("</WinPct><WinsThisMonth>").append(s.monthWins)
                    .append("</WinsThisMonth><LongestAllTimeStreak>").append(s.longest).append("</LongestAllTimeStreak><WinsAllTime>")
                    .append(s.wins).append("</WinsAllTime><LossesAllTime>").append(s.losses).append("</LossesAllTime><TieBreakerOne>")
                    .append(s.pct()).append("</TieBreakerOne><TieBreakerTwo>").append(s.wins).append("</TieBreakerTwo></LeaderBoardEntry>");
        }
        out.append("</Leaders>");
    }

    void selectionText(Entry e, StringBuilder out) {
        Pick current = currentPick(e);
        String text = "";
        if (current != null)
            for (Element o : mMatchups.get(current.matchup).opponents)
                if (Integer.parseInt(o.getAttribute("id")) == current.opponent)
                    text = o.getAttribute("short");
        out.append("<CurrentSelection selection=\"").append(esc(text)).append("\"/>");
    }

    // ---- groups

    Group group(Map<String, String> q, String key) {
        Group g = mGroups.get(num(q, key));
        if (g == null)
            throw new ServerError("INVALID_GROUP_ID");
        return g;
    }

    void groupFind(Map<String, String> q, StringBuilder out) {
        String search = q.getOrDefault("searchString", "").toLowerCase(Locale.US);
        String type = q.getOrDefault("groupCreationType", "all");
        List<Group> found = new ArrayList<>();
        for (Group g : mGroups.values())
            if (g.name.toLowerCase(Locale.US).contains(search) && (type.equals("all") || type.equals(g.type)))
                found.add(g);
        int start = num(q, "start"), length = num(q, "length");
        out.append("<Groups>");
        for (Group g : found.subList(Math.min(start, found.size()), Math.min(start + length + 1, found.size()))) {
            out.append("<Group><GroupId>").append(g.id).append("</GroupId><GroupName>").append(esc(g.name)).append("</GroupName><Motto>")
                    .append(esc(g.motto)).append("</Motto><Size>").append(g.members.size() + g.celebrities.size())
                    .append("</Size><Access>").append(g.isPrivate ? "private" : "public").append("</Access>");
            if (!g.message.isEmpty())
                out.append("<groupMessage>").append(esc(g.message)).append("</groupMessage>");
            out.append("</Group>");
        }
        out.append("</Groups>");
    }

    void standings(Map<String, String> q, String swid, StringBuilder out) {
        Group g = group(q, "groupID");
        int sort = q.containsKey("sort") ? num(q, "sort") : 0;
        int start = q.containsKey("start") ? num(q, "start") : 0;
        int length = q.containsKey("length") ? num(q, "length") : 100;
        Entry me = swid == null ? null : entryFor(swid);
        out.append("<GroupName>").append(esc(g.name)).append("</GroupName><GroupMotto>").append(esc(g.motto))
                .append("</GroupMotto><GroupMessage>").append(esc(g.message)).append("</GroupMessage><GroupImage>").append(esc(g.image))
                .append("</GroupImage><isPrivate>").append(g.isPrivate).append("</isPrivate><memberCount>").append(g.members.size())
                .append("</memberCount>");
        if (me != null && g.members.contains(me.id) && !g.password.isEmpty())
            out.append("<GroupPassword>").append(esc(g.password)).append("</GroupPassword>");
        ToDoubleFunction<Stats> metric = sort == 1 ? s -> s.longest : sort == 2 ? s -> s.monthWins : sort == 3 ? Stats::pct : s -> s.current;
        out.append("<celebMembers>");
        if (start == 0)
            for (int id : g.celebrities)
                member(mEntries.get(id), out);
        out.append("</celebMembers><Members>");
        List<Entry> members = new ArrayList<>();
        for (int id : g.members)
            members.add(mEntries.get(id));
        members.sort(Comparator.comparingDouble((Entry e) -> metric.applyAsDouble(stats(e))).reversed());
        for (Entry e : members.subList(Math.min(start, members.size()), Math.min(start + length, members.size())))
            member(e, out);
        out.append("</Members>");
    }

    void member(Entry e, StringBuilder out) {
        Stats s = stats(e);
        out.append("<Member><EntryID>").append(e.id).append("</EntryID><EntryName>").append(esc(e.name)).append("</EntryName>");
        selectionText(e, out);
        out.append("<CurrentStreak>").append(s.current).append("</CurrentStreak><LongestStreak>").append(s.longest)
                .append("</LongestStreak><WinsThisMonth>").append(s.monthWins).append("</WinsThisMonth><TotalWins>").append(s.wins)
                .append("</TotalWins><TotalLosses>").append(s.losses).append("</TotalLosses><TotalPushes>").append(s.pushes)
                .append("</TotalPushes><WinningPercentage>").append(s.pct()).append("</WinningPercentage></Member>");
    }

    void join(Entry entry, Group g, String password) {
        if (g.isPrivate && !g.password.equals(password))
            throw new ServerError("INVALID_PASSWORD");
        if (!g.members.contains(entry.id))
            g.members.add(entry.id);
    }

    Group saveGroup(Entry entry, Group g, Map<String, String> q) {
        if (g != null && g.admin != entry.id)
            throw new ServerError("SECURITY_ERROR");
        String name = q.getOrDefault("group_Name", "").trim();
        boolean isPrivate = "true".equals(q.get("group_IsPrivate"));
        for (Group other : mGroups.values())
            if (other != g && other.name.equalsIgnoreCase(name))
                throw new ServerError("DUPLICATE_GROUP_NAME");
        if (isPrivate && q.getOrDefault("group_Password", "").isEmpty())
            throw new ServerError("MISSING_GROUP_PASSWORD");
        if (g == null) {
            g = new Group();
            g.id = mGroups.keySet().stream().max(Integer::compare).orElse(0) + 1;
            g.type = "espn";
            g.admin = entry.id;
            g.members.add(entry.id);
            mGroups.put(g.id, g);
        }
        g.name = name;
        g.motto = q.getOrDefault("group_Motto", "");
        g.isPrivate = isPrivate;
        g.password = q.getOrDefault("group_Password", "");
        g.image = q.getOrDefault("group_Image", "");
        g.message = q.getOrDefault("group_Message", "");
        return g;
    }

    // ---- alerts and messages

    void setAlerts(Entry entry, Map<String, String> q) {
        String token = q.get("deliveryAddress");
        if (token == null || token.isEmpty() || token.equals("null"))
            throw new ServerError("MISSING_DELIVERY_ADDRESS");
        Set<String> tokens = mAlerts.computeIfAbsent(entry.swid, k -> new HashSet<>());
        if ("true".equals(q.get("subscribe")))
            tokens.add(token);
        else
            tokens.remove(token);
    }

    void userMessages(StringBuilder out) {
        out.append("<UserMessages>");
        for (Element m : mMessages) {
            out.append("<UserMessage");
            for (String attribute : new String[] {"ID", "type", "platform", "version", "title", "showOnce", "URL"})
                if (m.hasAttribute(attribute))
                    out.append(' ').append(attribute).append("=\"").append(esc(m.getAttribute(attribute))).append('"');
            if (m.hasAttribute("startDays"))
                out.append(" startDate=\"").append(mStarted.plusDays(Integer.parseInt(m.getAttribute("startDays"))).format(STAMP))
                        .append("\" endDate=\"").append(mStarted.plusDays(Integer.parseInt(m.getAttribute("endDays"))).format(STAMP)).append('"');
            out.append('>').append(esc(m.getTextContent())).append("</UserMessage>");
        }
        out.append("</UserMessages>");
    }

    // ---- helpers

    Matchup matchupOf(int id) {
        Matchup m = mMatchups.get(id);
        if (m == null)
            throw new ServerError("INVALID_MATCHUP_ID");
        return m;
    }

    static int num(Map<String, String> q, String key) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            throw new ServerError("INVALID_PARAMETER");
        }
    }

    static String swid(String value) {
        if (value == null)
            return null;
        value = value.replace("{", "").replace("}", "");
        return value.isEmpty() || value.equals("null") ? null : value;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        return q;
    }

    static List<Integer> ids(String list) {
        List<Integer> ids = new ArrayList<>();
        for (String id : list.trim().split("\\s+"))
            if (!id.isEmpty())
                ids.add(Integer.parseInt(id));
        return ids;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            list.add((Element) nodes.item(i));
        return list;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
