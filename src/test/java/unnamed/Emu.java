/*
 * Runs the MIDlet inside the test's own JVM, sends key presses straight to its canvas and polls
 * the game's static state until a wanted sequence or screen shows. Each press and each wait ends
 * with a short pause, so every call returns with the game settled. It also clears a board by
 * searching for a removal order and replaying it through select, and it can start a local
 * community server and rewrite the community JAD to point at it.
 */
package unnamed;

import com.ixtatec.supermahjongq.SupermahjongQ;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts the real MIDlet headless in MicroEmulator and presses its keys.
 */
public final class Emu {
    /**
     * Negative codes cover the arrows, fire, soft keys and clear; digit, '#' and '*' keys go as
     * their character codes, which are the MIDP key codes for those keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    /**
     * A condition that waitFor polls until it holds.
     */
    public interface Check {
        boolean holds();
    }

    public static void start(String jad) {
        // The system class loader makes the MIDlet share the test's classes, so the statics read
        // here are the game's own. Memory RMS means every run starts with no record stores. A bare
        // JAD name is looked up under jad/, and a path containing '/' is used as given.
        org.microemu.app.Main.main(new String[] {"--headless", "--usesystemclassloader", "--rms", "memory",
                SupermahjongQ.class.getName(), "--propertiesjad", jad.indexOf('/') < 0 ? new File("jad", jad).getPath() : jad});
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas.screen != null && GameCore.sequenceData != null;
            }
        });
    }

    // From the logo to the main menu, answering the sound question with No
    public static void startToMenu(String jad) {
        start(jad);
        waitSequence(28);
        press('5');
        // Builds with more than one language ask for it first, and FIRE accepts the current
        // choice.
        if (GameCanvas.langCount > 1) {
            waitSequence(6);
            press(FIRE);
        }
        soundNoToMenu();
    }

    // The sound question answered No, the title, then the main menu
    public static void soundNoToMenu() {
        waitSequence(20);
        press(RIGHT_SOFT);
        waitSequence(29);
        press('5');
        waitSequence(0);
    }

    // A new story game in profile slot 1 with the offered name, on the board of level 1
    public static void newStoryGame(String jad) {
        startToMenu(jad);
        storyFromMenu();
    }

    // New game from the main menu in profile slot 1, on to the board of level 1
    public static void storyFromMenu() {
        choose(7);
        waitSequence(26);
        press(FIRE);
        waitSequence(27);
        press(FIRE);
        waitSequence(10);
        // Up to ten extra FIREs page past screen 4; the bound keeps a stuck screen from looping
        // forever.
        for (int i = 0; i < 10 && GameCanvas.screenId == 4; ++i) {
            press(FIRE);
        }
        waitBoard();
    }

    // Past the level's tip, once the board is loaded
    public static void waitBoard() {
        // First waits for item 22 on top of the GameUtil stack on screen 2, then dismisses it and
        // waits until the board is loaded and in play.
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas.screenId == 2 && GameUtil.hasItems() && GameUtil.stack[GameUtil.stackTop] == 22;
            }
        });
        press(FIRE);
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas.screenId == 2 && !GameUtil.hasItems() && TileBoard.loaded && !GameCanvas.gameView.gameOver;
            }
        });
    }

    // Finds an order that clears the board (a search over the free pairs), then removes the pairs
    // through the board's own selection, as the keys do
    public static void clearBoard() {
        java.util.List<int[]> order = new java.util.ArrayList<int[]>();
        // seen collects the board states already explored.
        if (!solve(order, new java.util.HashSet<String>())) {
            throw new AssertionError("no way to clear the board");
        }
        for (int[] pair : order) {
            // x is unpacked with & 15 and y with >> 4 & 7, so pair value 21 is x = 5, y = 1.
            GameCanvas.gameView.select(pair[0] & 15, pair[0] >> 4 & 7);
            GameCanvas.gameView.select(pair[1] & 15, pair[1] >> 4 & 7);
        }
        // The pause gives the game time to react to the last removal.
        pause(300);
    }

    /**
     * Depth-first search that removes a matching free pair in place, recurses, then puts both
     * tiles back, so TileBoard.board is unchanged on return. On success each move is inserted at
     * the front of order as the calls unwind, so order starts with the first removal.
     */
    private static boolean solve(java.util.List<int[]> order, java.util.Set<String> seen) {
        byte[][][] b = TileBoard.board;
        StringBuffer key = new StringBuffer();
        java.util.List<int[]> free = new java.util.ArrayList<int[]>();
        for (int x = 0; x < TileBoard.boardWidth; ++x) {
            for (int y = 0; y < TileBoard.boardHeight; ++y) {
                for (int z = 0; z < TileBoard.boardDepth; ++z) {
                    // The key marks only which cells are filled; removals only empty cells, so
                    // this identifies a position reached from the same deal.
                    key.append(b[x][y][z] == 0 ? '0' : '1');
                    if (TileBoard.isFree(x, y, z)) {
                        free.add(new int[] {x, y, z});
                    }
                }
            }
        }
        if (key.indexOf("1") < 0) {
            return true;
        }
        // A position seen before has already failed, because any success returns at once, so it is
        // not searched again.
        if (!seen.add(key.toString())) {
            return false;
        }
        // A face whose remaining tiles are all free is taken without a choice; else upper tiles first
        int[] remaining = new int[26];
        int[] freeOfFace = new int[26];
        for (int x = 0; x < TileBoard.boardWidth; ++x) {
            for (int y = 0; y < TileBoard.boardHeight; ++y) {
                for (int z = 0; z < TileBoard.boardDepth; ++z) {
                    if (b[x][y][z] != 0) {
                        ++remaining[b[x][y][z] - 46];
                    }
                }
            }
        }
        for (int[] p : free) {
            ++freeOfFace[b[p[0]][p[1]][p[2]] - 46];
        }
        // Sorting by z descending tries upper tiles first; the sort is stable, so tiles of equal
        // height keep the scan order.
        java.util.Collections.sort(free, new java.util.Comparator<int[]>() {
            public int compare(int[] p, int[] q) {
                return q[2] - p[2];
            }
        });
        // Pass 0 takes only safe pairs and pass 1 takes the rest; a face is safe when every
        // remaining tile of it is free, for example 2 left and both free.
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < free.size(); ++i) {
                for (int j = i + 1; j < free.size(); ++j) {
                    int[] p = free.get(i);
                    int[] q = free.get(j);
                    byte face = b[p[0]][p[1]][p[2]];
                    boolean safe = remaining[face - 46] == freeOfFace[face - 46];
                    if (face != b[q[0]][q[1]][q[2]] || safe != (pass == 0)) {
                        continue;
                    }
                    b[p[0]][p[1]][p[2]] = 0;
                    b[q[0]][q[1]][q[2]] = 0;
                    boolean cleared = solve(order, seen);
                    b[p[0]][p[1]][p[2]] = face;
                    b[q[0]][q[1]][q[2]] = face;
                    if (cleared) {
                        // x sits in the low 4 bits and y above, so (5,1) packs to 5 | 16 = 21; z
                        // is left out because select takes only x and y.
                        order.add(0, new int[] {p[0] | p[1] << 4, q[0] | q[1] << 4});
                        return true;
                    }
                    // A failure after a safe pair ends this position without trying other pairs,
                    // because the search treats safe pairs as forced.
                    if (safe) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    // Starts the community stand-in on a free loopback port; the JAD of the community run, pointed at it
    public static String startServer() throws Exception {
        // Binding port 0 and then closing finds a free port for the server to take.
        java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = probe.getLocalPort();
        probe.close();
        // java runs the single source file directly, and stderr is merged so that one stream
        // carries all output.
        final Process server = new ProcessBuilder("java", "stubs/CommunityServer.java", "" + port).redirectErrorStream(true).start();
        // The hook ends the server process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        // Blocks until the server writes its first byte, so no request is sent before then.
        server.getInputStream().read();
        return communityJad(port);
    }

    public static String communityJad(int port) throws Exception {
        String text = new String(java.nio.file.Files.readAllBytes(new File("jad/community.jad").toPath()), "UTF-8");
        File jad = new File("target/community-" + port + ".jad");
        // Only ':8765/' is rewritten, and writing one copy per port under target/ leaves the JAD
        // in jad/ untouched.
        java.nio.file.Files.write(jad.toPath(), text.replace(":8765/", ":" + port + "/").getBytes("UTF-8"));
        return jad.getPath();
    }

    // A request to the stand-in, as a test's own client
    public static String ask(String query) throws Exception {
        // The running MIDlet's lobby property gives the server's base address.
        String url = GameCanvas.midlet.getAppProperty("PCS-Game-Lobby-URI") + query;
        java.io.InputStream in = new java.net.URL(url).openStream();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (int c = in.read(); c >= 0; c = in.read()) {
            bytes.write(c);
        }
        // ISO-8859-1 maps each byte to one character, so the answer's bytes come back unchanged.
        String answer = new String(bytes.toByteArray(), "ISO-8859-1");
        in.close();
        return answer;
    }

    public static void press(int keyCode) {
        // keyPressed runs on the test thread, straight on the canvas, and the 300 ms pause gives
        // the game loop time to act on it.
        SupermahjongQ.canvas.keyPressed(keyCode);
        pause(300);
    }

    public static void type(String keys) {
        for (int i = 0; i < keys.length(); ++i) {
            char c = keys.charAt(i);
            press(c == '#' ? 35 : c == '*' ? 42 : c);
        }
    }

    // Moves the list selection onto the entry with this text id and runs it
    public static void choose(int textId) {
        // Each entry takes four ints starting at offset 8, with its text id first, so at
        // selectedIndex 2 the id sits at 16. After twelve presses FIRE is sent anyway.
        for (int i = 0; i < 12 && GameCore.sequenceData[8 + GameCore.selectedIndex * 4] != textId; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    public static void waitSequence(final int id) {
        waitFor(new Check() {
            public boolean holds() {
                // The id must match while the GameUtil stack is empty.
                return !GameUtil.hasItems() && GameCore.sequenceData != null && GameCore.sequenceData[0] == id;
            }
        });
    }

    public static void waitFor(Check check) {
        // Waits twenty seconds at most, polling every 50 ms; the error names the current sequence,
        // or -1 when there is none.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; sequence " + (GameCore.sequenceData == null ? -1 : GameCore.sequenceData[0]));
            }
            pause(50);
        }
        pause(250);
    }

    public static void pause(long ms) {
        try {
            // An interrupt only cuts the pause short.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // The entries' text ids of the current sequence
    public static String texts() {
        StringBuffer ids = new StringBuffer();
        // sequenceData[5] holds the entry count, and the ids are joined with single spaces, as in
        // "7 9 101".
        for (int i = 0; i < GameCore.sequenceData[5]; ++i) {
            ids.append(i > 0 ? " " : "").append(GameCore.sequenceData[8 + i * 4]);
        }
        return ids.toString();
    }

    public static DataInputStream record(String store) throws Exception {
        // listRecordStores returns null when no store exists, hence the null check.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; ++i) {
            if (names[i].equals(store)) {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                // Only record 1 is read, and a store with no records gives null, as a missing
                // store does.
                byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
                rs.closeRecordStore();
                return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
            }
        }
        return null;
    }
}
