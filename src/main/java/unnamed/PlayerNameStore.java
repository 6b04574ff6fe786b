package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * The community client. Its statics hold what the server last said (phase, the player's name,
 * the leaderboards); an instance is one request, run on its own thread for StoryScreen, which
 * waits on transitioning, pendingAction/pendingFrame/pendingSubCode and done. Requests go over HTTP
 * to the server that the JAD property PCS-Game-Lobby-URI names; each answer is plain text, one value
 * a line.
 */
public final class PlayerNameStore implements Runnable {
    // The name stored on the phone (pcsname.dat)
    public static StringBuffer name;
    // The start-up check has answered
    public static boolean ready;
    // 0 offline, 1 connected without a name, 2 full, 3 restricted
    public static int phase;
    // A request is under way
    public static boolean loading;
    // The name the server knows the player by, or null
    public static StringBuffer currentName;
    public static StringBuffer nameBuffer = new StringBuffer();
    // The leaderboards: 0 overall, 1-6 the chapters
    public static Table[] records = new Table[7];
    public static String server;
    public static String language = "EN";
    public long startMillis;
    public boolean done;
    // The request may be cancelled from the connecting screen
    public boolean cancelled;
    private int action;
    private String first;
    private String second;
    private int value;
    private boolean finished;
    private HttpConnection connection;

    /**
     * One leaderboard: count rows of rank (tags), score (keys) and name (texts), and the player's
     * own rank (textId, 0 for none).
     */
    public static final class Table {
        public int count;
        public int[] keys = new int[10];
        public int[] tags = new int[10];
        public String[] texts = new String[10];
        public int textId;
    }

    static {
        for (int i = 0; i < 7; ++i) {
            records[i] = new Table();
        }
    }

    public PlayerNameStore(int action, boolean cancellable, String s1, String s2, int value) {
        this.action = action;
        this.cancelled = cancellable;
        this.first = s1;
        this.second = s2;
        this.value = value;
    }

    public static void init(MIDlet midlet) {
        server = midlet.getAppProperty("PCS-Game-Lobby-URI");
        // Record 13 is where register saves the name. name is made empty afterwards if it is still
        // null, so encode(name.toString()) never meets null.
        GameCanvas.loadData(13);
        if (name == null) {
            name = new StringBuffer();
        }
    }

    // Back to offline
    public static void reset() {
        phase = 0;
        ready = false;
        currentName = null;
    }

    public void start() {
        // The flags go up before the thread starts, so StoryScreen sees the transition before run
        // can publish.
        startMillis = System.currentTimeMillis();
        loading = true;
        StoryScreen.transitioning = true;
        new Thread(this).start();
    }

    // Ends the request: a late answer is dropped
    public void finish() {
        // This is set first because publish and the catch in run both check it, so a result
        // arriving after this changes nothing.
        finished = true;
        loading = false;
        StoryScreen.transitioning = false;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    public void run() {
        try {
            switch (action) {
                // 31 is the start-up check and also sets ready. 8 refreshes the known name into
                // text slot 0.
                case 31:
                case 8:
                    readStatus(request("status?name=" + encode(name.toString())));
                    if (action == 31) {
                        ready = true;
                        publish(24, 19, 1);
                    } else {
                        BitmapFont.setText(0, currentName == null ? "" : currentName.toString());
                        publish(34, currentName == null ? 134 : 132, 1);
                    }
                    break;
                case 25:
                    // An answer starting with "taken" leaves the stored name unchanged.
                    if (request("register?name=" + encode(first) + "&pass=" + encode(second)).startsWith("taken")) {
                        publish(34, 83, 23);
                        break;
                    }

                    // The stored buffer is refilled in place rather than replaced, then saved as
                    // record 13.
                    name.setLength(0);
                    name.append(first);
                    GameCanvas.saveData((byte) 13);
                    currentName = new StringBuffer(first);
                    phase = 2;
                    ready = true;
                    BitmapFont.setText(0, first);
                    publish(34, 121, GameCanvas.screenId == 6 ? 20 : 1);
                    break;
                case 11:
                    request("choice?name=" + encode(name.toString()) + "&value=" + value);
                    publish(34, StoryScreen.savedValue, 1);
                    break;
                case 29: {
                    String answer = request("submit?name=" + encode(name.toString()) + "&board=" + (first == null ? "ALL" : first) + "&score=" + value);
                    // first is a board name whose part from index 7 is its number: seven
                    // characters then "4" gives table 4. null means the overall table 0.
                    int table = first == null ? 0 : Integer.parseInt(first.substring(7));
                    // Marks the table stale so the next view fetches it again.
                    StoryScreen.tableLoaded[table] = false;
                    BitmapFont.setText(0, line(answer, 0));
                    publish(34, 122, 1);
                    break;
                }
                case 30: {
                    int table = first == null ? 0 : Integer.parseInt(first.substring(7));
                    readTable(records[table], request("scores?name=" + encode(name.toString()) + "&board=" + (first == null ? "ALL" : first)));
                    StoryScreen.tableLoaded[table] = true;
                    publish(24, value, 1);
                    break;
                }
            }
        } catch (Exception e) {
            // StoryScreen shows the error once the transition flag drops
            if (!finished) {
                // Any failure ends here, including a NumberFormatException from a malformed
                // answer, and done stays false.
                loading = false;
                StoryScreen.transitioning = false;
            }
        }
    }

    private void publish(int pendingAction, int pendingFrame, int pendingSubCode) {
        // After finish StoryScreen may have moved on, so the result is dropped.
        if (!finished) {
            StoryScreen.pendingAction = pendingAction;
            StoryScreen.pendingFrame = pendingFrame;
            StoryScreen.pendingSubCode = pendingSubCode;
            done = true;
            loading = false;
            StoryScreen.transitioning = false;
        }
    }

    private String request(String query) throws IOException {
        // Every query already holds '?', so the language is added with '&'.
        connection = (HttpConnection) Connector.open(server + query + "&lang=" + language);
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            // A status other than 200 becomes an IOException and ends in run's catch.
            throw new IOException();
        }

        InputStream in = connection.openInputStream();
        StringBuffer answer = new StringBuffer();
        int c;
        while ((c = in.read()) >= 0) {
            // Each byte becomes one char, a Latin-1 reading, so a multi-byte UTF-8 character
            // arrives as several chars.
            answer.append((char) c);
        }

        in.close();
        connection.close();
        return answer.toString();
    }

    // "phase\nname": the name line is empty when the server knows no name for the player
    public static void readStatus(String answer) {
        // An empty or non-numeric first line throws NumberFormatException, which run treats as a
        // failure.
        phase = Integer.parseInt(line(answer, 0));
        String known = line(answer, 1);
        currentName = known.length() == 0 ? null : new StringBuffer(known);
    }

    // "own rank\ncount\nrank score name" a row
    public static void readTable(Table table, String answer) {
        table.textId = Integer.parseInt(line(answer, 0));
        // At most 10 rows are kept, however many the server reports.
        table.count = Math.min(Integer.parseInt(line(answer, 1)), table.keys.length);
        for (int i = 0; i < table.count; ++i) {
            String row = line(answer, 2 + i);
            int space = row.indexOf(' ');
            // The name is everything after the second space, so it may hold spaces: "3 1200 ab cd"
            // gives rank 3, score 1200 and name "ab cd". A row with fewer than two spaces,
            // including a missing row read as "", throws.
            int space2 = row.indexOf(' ', space + 1);
            table.tags[i] = Integer.parseInt(row.substring(0, space));
            table.keys[i] = Integer.parseInt(row.substring(space + 1, space2));
            table.texts[i] = row.substring(space2 + 1);
        }
    }

    // Line n of text, without its line break; "" past the end
    public static String line(String text, int n) {
        int start = 0;
        for (int i = 0; i < n; ++i) {
            // indexOf gives -1 when there is no further break, so start becomes 0. line("a\nb", 1)
            // is "b" and line("a\nb", 2) is "".
            start = text.indexOf('\n', start) + 1;
            if (start == 0) {
                return "";
            }
        }

        int end = text.indexOf('\n', start);
        return end < 0 ? text.substring(start) : text.substring(start, end);
    }

    // Letters and digits as they are, anything else as %XX (names hold only single-byte characters)
    public static String encode(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                out.append(c);
            } else {
                // Only the low 8 bits are written: ' ' becomes %20 and '_' becomes %5F.
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4 & 15)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }

        return out.toString();
    }
}
