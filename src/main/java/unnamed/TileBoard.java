package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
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
    public static byte[][][] board = new byte[1][1][1];
    public static int boardWidth;
    public static int boardColumns;
    public static int boardHeight;
    public static int boardDepth;
    public static short[] moveStack = new short[1];
    public static int moveCount;
    public static int score;
    public static int pendingBonus;
    public static int tickCounter;
    public static int lives = 5;
    public static int timeLeft = 570;
    public static int state;
    public static boolean paused;
    public static boolean loaded;
    public int hintTile1 = -1;
    public int hintTile2 = -1;
    public int mode;
    public boolean running;
    public boolean playing;
    public boolean frozen;
    public boolean outOfTime;
    public boolean gameOver;
    public boolean redrawRequested;
    public boolean dirty;
    public boolean active;
    private boolean ready;
    private Player[] players;

    public TileBoard(boolean flag) {
    }

    public TileBoard(boolean flag, boolean flag2) {
    }

    public static void initializeWithLanguage(MIDlet midlet, String code) {
    }

    public final void loadLevel(boolean resume) {
        loaded = true;
    }

    public final void update() {
    }

    public final void render(Graphics g) {
    }

    public final void drawHud(Graphics g) {
    }

    public final int getStatusCode() {
        return 239;
    }

    public final void setMode(int newMode) {
        mode = newMode;
    }

    public final void onKeyEvent(int code, int arg) {
    }

    public final void submitScore() {
    }

    public final void resizeSounds(int count) {
        players = new Player[count];
    }

    public final void loadSound(int index, int slot) {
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
    public final void showMenuAt(int n) {
        play(n, -1);
        active = players != null && players[n] != null && GameCanvas.musicOn;
    }

    // Plays sound n once while sound is on
    public final void showMenu(int n) {
        play(n, 1);
    }

    private void play(int n, int loops) {
        if (!ready || !GameCanvas.musicOn || players == null || players[n] == null) {
            return;
        }

        hide();
        try {
            players[n].setLoopCount(loops);
            players[n].start();
        } catch (Exception e) {
        }
    }

    public final void hide() {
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

    public final void stopPlayback() {
        hide();
    }

    public final void unloadSounds() {
        for (int i = 0; i < players.length; ++i) {
            releaseSound(i);
        }
    }

    public final void releaseSound(int n) {
        if (players[n] != null) {
            if (n == 9) {
                active = false;
            }
            players[n].close();
            players[n] = null;
        }
    }
}
