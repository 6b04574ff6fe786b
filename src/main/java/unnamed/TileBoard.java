/*
 * Runs a layered tile-matching board and a small MIDI sound player. setSize and deal build a
 * solvable board in the static arrays for the current level, and loadLevel restores it from the
 * save or saves a fresh one. Each frame, update reads the KeyCanvas bits to move the cursor,
 * select, undo or hint, and render and drawHud paint the result. Removed pairs are pushed on
 * moveStack so that undo can put them back. select, removePair and tick pass the level-cleared,
 * no-moves and out-of-time outcomes to GameCanvas.screen.handleCommand. The sound half keeps an
 * array of prefetched players filled by resizeSounds and then loadSound, and starting one sound
 * stops all the others.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The board (new TileBoard(false)) and the sound player (new TileBoard(false, false)).
 */
public final class TileBoard {
    // Resource paths of the sounds: 9 menu music, 11 sound on, 1, 10, 17 every level, the rest tied
    // to tile faces and the board
    public static final String[] midiPaths = {"/s0.mid", "/s1.mid", "/s2.mid", "/s3.mid", "/s4.mid", "/s5.mid", "/s6.mid", "/s7.mid", "/s8.mid", "/s9.mid", "/s10.mid", "/s11.mid", "/s12.mid", "/s13.mid", "/s14.mid", "/s15.mid", "/s16.mid", "/s17.mid"};
    // The largest board: 10 columns, 8 rows, 3 layers (loadData(5) writes into it)
    public static byte[][][] board = new byte[10][8][3];
    /**
     * Size of the current level's shape, set by setSize; only the first boardWidth x boardHeight x
     * boardDepth cells of board are played on.
     */
    public static int boardWidth;
    public static int boardHeight;
    public static int boardDepth;
    // Removed tiles, two a pair, each as x | y << 4 | z << 7 | (face - 46) << 10
    public static short[] moveStack = new short[240];
    /**
     * Number of shorts in moveStack, always even after a move; the 240 slots are enough for every
     * cell of the largest board.
     */
    public static int moveCount;
    /**
     * Grows by 10 per removed pair, plus the seconds left when a story level is cleared.
     */
    public static int score;
    // The total of the levels before this one
    public static int previousTotal;
    public static int lives = 5;
    /**
     * Seconds; 570 shows as 9:30 in drawHud, and in free play the value starts at 0 and counts up.
     */
    public static int timeLeft = 570;
    // The command the board message (sequence 39) runs on OK
    public static int state;
    public static boolean paused;
    public static boolean loaded;
    // Sound of each face 46..71, -1 for none
    private static final byte[] faceSounds = {-1, 3, 15, 5, 2, 14, 5, -1, -1, 13, 16, -1, 7, 8, 5, -1, 4, -1, -1, -1, -1, 0, -1, -1, -1, -1};
    /**
     * Encoded tiles of the hint asked for with '0', -1 when none; any removal or undo clears them.
     */
    public int hintTile1 = -1;
    public int hintTile2 = -1;
    public int mode;
    // The clock runs
    public boolean running;
    // The level is not cleared yet
    public boolean playing;
    public boolean frozen;
    public boolean outOfTime;
    // A GameCore dialog is up: its update and paint run in place of the board's
    public boolean gameOver;
    public boolean redrawRequested;
    public boolean dirty;
    public boolean active;
    /**
     * Gates all playback; set through setActive.
     */
    private boolean ready;
    private Player[] players;
    private int cursorX;
    private int cursorY;
    /**
     * Encoded selected tile, or -1; encodings are never negative, so selected >= 0 means a tile is
     * picked.
     */
    private int selected = -1;
    private long lastSecond;
    private boolean pauseRequested;

    /**
     * Neither constructor reads its arguments, so the board and the sound player differ only in
     * which methods are called on them.
     */
    public TileBoard(boolean flag) {
    }

    public TileBoard(boolean flag, boolean flag2) {
    }

    // Hands the chosen language to the community client
    public static void initializeWithLanguage(MIDlet midlet, String code) {
        PlayerNameStore.language = code;
    }

    // Chapter c = (level - 1) / 5 + 1 has 6, 6, 8, 8, 10, 10 columns and 1, 1, 2, 2, 3, 3 layers,
    // stage s = (level - 1) % 5 + 1 has 3 + s rows; layer z is the rectangle inset by z
    private static void setSize(int level) {
        // Level 12 gives chapter index 2, width 6 + 2 = 8, height 4 + 1 = 5 and depth 2; levels
        // 26-30 reach the full 10 x 8 x 3 array.
        int chapter = (level - 1) / 5;
        boardWidth = 6 + 2 * (chapter >> 1);
        boardHeight = 4 + (level - 1) % 5;
        boardDepth = 1 + (chapter >> 1);
    }

    private static boolean inShape(int x, int y, int z) {
        // With width 8, height 5 and z = 1, x runs 1..6 and y 1..3; every layer has an even width,
        // so the shape always holds an even number of tiles.
        return x >= z && x < boardWidth - z && y >= z && y < boardHeight - z;
    }

    private static int tileCount() {
        int count = 0;
        // Scans the whole 10 x 8 x 3 array, not only the current shape.
        for (int x = 0; x < board.length; ++x) {
            for (int y = 0; y < board[x].length; ++y) {
                for (int z = 0; z < board[x][y].length; ++z) {
                    if (board[x][y][z] != 0) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    private static void clearBoard() {
        for (int x = 0; x < board.length; ++x) {
            for (int y = 0; y < board[x].length; ++y) {
                for (int z = 0; z < board[x][y].length; ++z) {
                    board[x][y][z] = 0;
                }
            }
        }
    }

    // A tile is free when nothing lies on it and its left or right side is open
    public static boolean isFree(int x, int y, int z) {
        // An edge column counts as open on that side; the layer above is only checked while z + 1
        // is inside boardDepth.
        return board[x][y][z] != 0 && (z + 1 >= boardDepth || board[x][y][z + 1] == 0)
                && (x == 0 || board[x - 1][y][z] == 0 || x == boardWidth - 1 || board[x + 1][y][z] == 0);
    }

    private static int encode(int x, int y, int z) {
        // x takes bits 0-3, y bits 4-6, z bits 7-8 and the face 0-25 bits 10-14, so the value fits
        // a short and tile >> 10 gives the face; the face is read from the board, so the cell must
        // be occupied.
        return x | y << 4 | z << 7 | board[x][y][z] - 46 << 10;
    }

    // Two free tiles with the same face as [tile, tile], or null
    public static int[] findPair() {
        // One slot per face, -1 until a free tile of that face is seen; the scan returns as soon
        // as a face's second free tile turns up.
        int[] firstOfFace = new int[26];
        for (int i = 0; i < 26; ++i) {
            firstOfFace[i] = -1;
        }

        for (int x = 0; x < boardWidth; ++x) {
            for (int y = 0; y < boardHeight; ++y) {
                for (int z = 0; z < boardDepth; ++z) {
                    if (isFree(x, y, z)) {
                        int face = board[x][y][z] - 46;
                        if (firstOfFace[face] >= 0) {
                            return new int[] {firstOfFace[face], encode(x, y, z)};
                        }

                        firstOfFace[face] = encode(x, y, z);
                    }
                }
            }
        }

        return null;
    }

    // Fills the shape by taking it apart two free places at a time and giving both the same face,
    // so the reverse of that order always clears the board
    public static void deal() {
        // Starts over whenever the random take-apart gets stuck with fewer than two free places
        // before the shape is empty.
        while (true) {
            clearBoard();
            int left = 0;
            for (int x = 0; x < boardWidth; ++x) {
                for (int y = 0; y < boardHeight; ++y) {
                    for (int z = 0; z < boardDepth; ++z) {
                        if (inShape(x, y, z)) {
                            // 1 marks a shape cell not yet taken; isFree treats it like any tile.
                            board[x][y][z] = 1;
                            ++left;
                        }
                    }
                }
            }

            int[] free = new int[left];
            short[] order = new short[left];
            int placed = 0;
            while (placed < left) {
                int count = 0;
                for (int x = 0; x < boardWidth; ++x) {
                    for (int y = 0; y < boardHeight; ++y) {
                        for (int z = 0; z < boardDepth; ++z) {
                            if (board[x][y][z] == 1 && isFree(x, y, z)) {
                                // Packed like encode, without the face bits.
                                free[count++] = x | y << 4 | z << 7;
                            }
                        }
                    }
                }

                if (count < 2) {
                    break;
                }

                // b is drawn from count - 1 places and shifted past a, so the two picks always
                // differ: with count 5 and a = 2, a draw of 2 for b becomes 3.
                int a = (GameCanvas.rng.nextInt() & 0x7fffffff) % count;
                int b = (GameCanvas.rng.nextInt() & 0x7fffffff) % (count - 1);
                if (b >= a) {
                    ++b;
                }

                order[placed++] = (short) free[a];
                order[placed++] = (short) free[b];
                board[free[a] & 15][free[a] >> 4 & 7][free[a] >> 7 & 7] = 0;
                board[free[b] & 15][free[b] >> 4 & 7][free[b] >> 7 & 7] = 0;
            }

            // Each pair in order was free together when taken off, so removing the pairs in
            // reverse order always clears the board; faces are random, so several pairs may share
            // one.
            if (placed == left) {
                for (int i = 0; i < left; i += 2) {
                    byte face = (byte) (46 + (GameCanvas.rng.nextInt() & 0x7fffffff) % 26);
                    board[order[i] & 15][order[i] >> 4 & 7][order[i] >> 7 & 7] = face;
                    board[order[i + 1] & 15][order[i + 1] >> 4 & 7][order[i + 1] >> 7 & 7] = face;
                }
                return;
            }
        }
    }

    /**
     * Builds the board of GameCanvas.level. A resumed story game takes its board, score, time and
     * moves back from the save; a fresh board is saved at once, so the save always holds the level
     * that is being played.
     */
    public final void loadLevel(boolean flag) {
        // Levels past 30 reuse level 30's size.
        setSize(GameCanvas.level > 30 ? 30 : GameCanvas.level);
        clearBoard();
        boolean story = !GameCanvas.freePlay && !GameCanvas.demoMode;
        if (GameCanvas.resumeFromSave && story) {
            GameCanvas.loadData(5);
        }

        // An empty board means there was no save to load or it held no tiles, so a new board is
        // dealt.
        if (tileCount() == 0) {
            deal();
            score = 0;
            moveCount = 0;
            timeLeft = GameCanvas.freePlay ? 0 : 570;
            hintTile1 = -1;
            hintTile2 = -1;
            if (story && GameCanvas.saveData((byte) 5) != 0) {
                GameCanvas.saveFailed = true;
            }
        }

        // The resume flag is consumed here, so a later loadLevel deals a fresh board.
        GameCanvas.resumeFromSave = false;
        cursorX = boardWidth >> 1;
        cursorY = boardHeight >> 1;
        selected = -1;
        state = 0;
        mode = 0;
        paused = false;
        frozen = false;
        outOfTime = false;
        gameOver = false;
        running = false;
        playing = true;
        // The clock counts from now, so the first second is counted in full.
        lastSecond = System.currentTimeMillis();
        loaded = true;
        playSound(1);
    }

    public final void update() {
        if (gameOver) {
            GameCanvas.screen.update();
            return;
        }

        // The left soft key shows label 25 and pauses; the right one offers undo (label 96) only
        // while a move exists and the no-moves message is not up.
        KeyCanvas.setSoftKey(25, 0);
        KeyCanvas.setSoftKey(moveCount > 0 && mode != 35 ? 96 : -1, 1);
        if (KeyCanvas.isKeyPressed(131072) || pauseRequested) {
            pauseRequested = false;
            running = false;
            GameCanvas.screen.handleCommand(37, 36, -1);
            return;
        }

        if (!playing || frozen) {
            return;
        }

        // Pausing stops the clock but not the cursor keys.
        running = !paused;
        long now = System.currentTimeMillis();
        // lastSecond moves on every elapsed second even while paused, so time spent paused is
        // never charged later.
        if (now - lastSecond >= 1000L) {
            lastSecond = now;
            if (running) {
                tick();
            }
        }

        // Only one key acts per frame, in this order, so up pressed together with fire only moves
        // the cursor.
        if (KeyCanvas.isKeyPressed(1) && cursorY > 0) {
            --cursorY;
        } else if (KeyCanvas.isKeyPressed(2) && cursorY < boardHeight - 1) {
            ++cursorY;
        } else if (KeyCanvas.isKeyPressed(4) && cursorX > 0) {
            --cursorX;
        } else if (KeyCanvas.isKeyPressed(8) && cursorX < boardWidth - 1) {
            ++cursorX;
        } else if (KeyCanvas.isKeyPressed(16 | 4096)) {
            select(cursorX, cursorY);
        } else if (KeyCanvas.isKeyPressed(262144) && moveCount > 0 && mode != 35) {
            undo();
        } else if (KeyCanvas.isKeyPressed(64)) {
            int[] pair = findPair();
            if (pair != null) {
                hintTile1 = pair[0];
                hintTile2 = pair[1];
            }
        }
    }

    // One second: story play counts down and a life is lost at zero; free play counts the time used
    private void tick() {
        if (GameCanvas.freePlay) {
            ++timeLeft;
            return;
        }

        // At zero the board stops and the dialog takes over: command 41 while lives remain, 45
        // once the last one is gone.
        if (--timeLeft > 0) {
            return;
        }

        timeLeft = 0;
        outOfTime = true;
        running = false;
        gameOver = true;
        --lives;
        GameCanvas.screen.handleCommand(lives > 0 ? 41 : 45, -1, -1);
    }

    // Selects the top tile at x, y when it is free; a second free tile with the same face removes
    // the pair
    public final void select(int x, int y) {
        // Searches down from the top layer for the highest occupied cell in the column; only that
        // tile can be picked.
        int z = boardDepth - 1;
        while (z >= 0 && board[x][y][z] == 0) {
            --z;
        }

        if (z < 0 || !isFree(x, y, z)) {
            return;
        }

        int tile = encode(x, y, z);
        // Picking the selected tile again deselects it; a different free tile with the same face
        // bits removes both.
        if (selected == tile) {
            selected = -1;
        } else if (selected >= 0 && selected >> 10 == tile >> 10) {
            removePair(selected, tile);
        } else {
            selected = tile;
            playSound(10);
        }
    }

    private void removePair(int first, int second) {
        // Pushed two at a time, so that undo always pops a whole pair.
        moveStack[moveCount++] = (short) first;
        moveStack[moveCount++] = (short) second;
        board[first & 15][first >> 4 & 7][first >> 7 & 7] = 0;
        board[second & 15][second >> 4 & 7][second >> 7 & 7] = 0;
        selected = -1;
        hintTile1 = -1;
        hintTile2 = -1;
        score += 10;
        // faceSounds is indexed by face 0-25; its -1 entries are skipped by playSound.
        playSound(faceSounds[first >> 10]);
        if (tileCount() == 0) {
            // Cleared: the time left is the bonus in story play
            running = false;
            playing = false;
            if (!GameCanvas.freePlay) {
                // With 40 seconds left, 40 is added to the score.
                score += timeLeft;
                if (!GameCanvas.demoMode && GameCanvas.saveData((byte) 5) != 0) {
                    GameCanvas.saveFailed = true;
                }
            }

            playSound(17);
            GameCanvas.screen.handleCommand(54, -1, -1);
        } else if (findPair() == null) {
            // No free pair left: the board message, then the restart question (command 44)
            mode = 35;
            running = false;
            gameOver = true;
            state = 44;
            GameCanvas.screen.handleCommand(0, 39, -1);
        }
    }

    public final void undo() {
        // Needs moveCount > 0, which update checks first; the face comes back as 46 plus the bits
        // from 10 up.
        for (int i = 0; i < 2; ++i) {
            int tile = moveStack[--moveCount];
            board[tile & 15][tile >> 4 & 7][tile >> 7 & 7] = (byte) (46 + (tile >> 10));
        }

        score -= 10;
        selected = -1;
        hintTile1 = -1;
        hintTile2 = -1;
    }

    private void playSound(int n) {
        if (n >= 0 && GameCanvas.soundPlayer != null) {
            GameCanvas.soundPlayer.playOnce(n);
        }
    }

    public final void render(Graphics g) {
        if (gameOver) {
            GameCanvas.screen.paint(g);
            return;
        }

        GameCanvas.drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Image frames = GameUtil.images[14];
        int w = GameCanvas.frameWidth;
        int h = frames.getHeight();
        int top = GameUtil.images[18].getHeight();
        // Centres the board: with w = 16 and 10 columns on a 176-pixel screen, left = (176 - 160)
        // >> 1 = 8; y0 centres it between a top and a bottom strip, both as tall as image 18.
        int left = GameCanvas.screenWidth - boardWidth * w >> 1;
        int y0 = top + (GameCanvas.screenHeight - (top << 1) - boardHeight * h >> 1);
        BitmapFont font = GameCanvas.font;
        // Layers are drawn bottom first, each shifted 3 pixels up and left, so upper tiles overlap
        // the ones beneath.
        for (int z = 0; z < boardDepth; ++z) {
            for (int y = 0; y < boardHeight; ++y) {
                for (int x = 0; x < boardWidth; ++x) {
                    if (board[x][y][z] == 0) {
                        continue;
                    }

                    int px = left + x * w - z * 3;
                    int py = y0 + y * h - z * 3;
                    int tile = encode(x, y, z);
                    // Picks the frame of image 14, 1 for the selected tile, 2 for a hint tile and
                    // 0 otherwise, with a border colour to match.
                    int frame = tile == selected ? 1 : tile == hintTile1 || tile == hintTile2 ? 2 : 0;
                    GameUtil.drawClipped(g, frames, px, py, w, h, frame * w, 0);
                    g.setColor(frame == 1 ? 0xC00000 : frame == 2 ? 0x0040FF : 0x404040);
                    g.drawRect(px, py, w - 1, h - 1);
                    // Faces 46..71 are shown as the letters A..Z.
                    char face = (char) ('A' + board[x][y][z] - 46);
                    font.drawStringAligned(g, px + (w - font.charAdvance(face) >> 1), py + (h - font.lineHeight >> 1), new StringBuffer().append(face));
                }
            }
        }

        int z = boardDepth - 1;
        // The cursor box follows the highest occupied layer; an empty column leaves it at layer 0.
        while (z > 0 && board[cursorX][cursorY][z] == 0) {
            --z;
        }

        g.setColor(0xFFE000);
        g.drawRect(left + cursorX * w - z * 3 - 1, y0 + cursorY * h - z * 3 - 1, w + 1, h + 1);
        // Makes drawHud repaint the top strip, which the background has just covered.
        dirty = true;
        drawHud(g);
        redrawRequested = false;
        GameCanvas.needsRepaint = true;
    }

    // The top strip: score, level name and time; the bottom strip: lives
    public final void drawHud(Graphics g) {
        BitmapFont font = GameCanvas.font;
        int top = GameUtil.images[18].getHeight();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (dirty) {
            // Tiles image 18 across the top; anchor 20 is TOP | LEFT.
            for (int x = 0; x < GameCanvas.screenWidth; x += GameUtil.images[18].getWidth()) {
                g.drawImage(GameUtil.images[18], x, 0, 20);
            }

            dirty = false;
        }

        int y = top - font.lineHeight >> 1;
        StringBuffer text = new StringBuffer();
        text.append(score);
        font.drawStringAligned(g, 2, y, text);
        // Level names are texts 194..223; every level past 30 shows text 223.
        int name = 194 + (GameCanvas.level > 30 ? 30 : GameCanvas.level) - 1;
        font.drawAligned(g, GameCanvas.screenWidth - font.getStringWidth(name) >> 1, y, name);
        text.setLength(0);
        // Shows minutes and seconds with a leading zero: 65 seconds gives 1:05.
        text.append(timeLeft / 60).append(':').append(timeLeft % 60 < 10 ? "0" : "").append(timeLeft % 60);
        font.drawStringAligned(g, GameCanvas.screenWidth - 2 - font.measureWidth(text), y, text);
        if (!GameCanvas.freePlay) {
            // Number slot 0 fills the lives count into text 163.
            BitmapFont.setNumber(0, lives);
            font.drawAligned(g, GameCanvas.screenWidth - font.getStringWidth(163) >> 1, GameCanvas.screenHeight - font.lineHeight - 1, 163);
        }
    }

    public final int getStatusCode() {
        return 239;
    }

    public final void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * Debug codes: 1001-1030, 2008 and 2014 go to level arg, 2012 and 2013 set the time left to arg,
     * 2009 adds arg to the lives, 2116 clears the board.
     */
    public final void applyDebugCode(int code, int arg) {
        switch (code) {
            case 2009:
                lives += arg;
                break;
            case 2012:
            case 2013:
                timeLeft = arg;
                break;
            // Places one pair of face 46 and removes it through removePair, which finds the board
            // empty and runs the level-cleared path.
            case 2116:
                clearBoard();
                board[0][0][0] = 46;
                board[1][0][0] = 46;
                selected = encode(0, 0, 0);
                removePair(selected, encode(1, 0, 0));
                break;
            default:
                // Every other code is taken as a level number and rebuilds the board for it.
                GameCanvas.level = arg;
                GameCanvas.chapter = (arg - 1) / 5 + 1;
                loadLevel(false);
        }
    }

    // Focus came back during play: the pause menu
    public final void requestPause() {
        pauseRequested = true;
    }

    public final void resizeSounds(int count) {
        players = new Player[count];
    }

    public final void loadSound(int index, int slot) {
        // A filled slot is kept; a failed load leaves the slot null, and play then skips it.
        if (players[slot] != null) {
            return;
        }

        try {
            InputStream in = getClass().getResourceAsStream(midiPaths[index]);
            players[slot] = Manager.createPlayer(in, "audio/midi");
            players[slot].realize();
            players[slot].prefetch();
        } catch (Exception e) {
            players[slot] = null;
        }
    }

    public final void setActive(boolean on) {
        ready = on;
    }

    // Loops sound n while sound is on
    public final void playLoop(int n) {
        play(n, -1);
        active = players != null && players[n] != null && GameCanvas.musicOn;
    }

    // Plays sound n once while sound is on
    public final void playOnce(int n) {
        play(n, 1);
    }

    private void play(int n, int loops) {
        if (!ready || !GameCanvas.musicOn || players == null || players[n] == null) {
            return;
        }

        // Every player is stopped first, so only one sound plays at a time; a loop count of -1
        // repeats without end.
        stopPlayback();
        try {
            players[n].setLoopCount(loops);
            players[n].start();
        } catch (Exception e) {
        }
    }

    public final void stopPlayback() {
        active = false;
        if (players == null) {
            return;
        }

        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void unloadSounds() {
        for (int i = 0; i < players.length; ++i) {
            releaseSound(i);
        }
    }

    public final void releaseSound(int n) {
        if (players[n] != null) {
            // Slot 9 is treated as the looping music, so active drops when it is released.
            if (n == 9) {
                active = false;
            }
            players[n].close();
            players[n] = null;
        }
    }
}
