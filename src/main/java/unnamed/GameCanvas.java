/*
 * Runs a MIDlet's canvas, its fixed-rate game thread and its saved records. The constructor reads
 * application properties, sets defaults and calls setScreen(6). setScreen turns each screen change
 * into numbered steps pushed through GameUtil.push, and prepareScreen and handleAction carry out
 * steps with the same numbers; handleAction returns false when a step must be called again. The
 * run loop polls keys, reads digit debug codes, updates either the loading queue (assets) or the
 * active screen, then repaints and sleeps to hold a 120 ms cycle. saveData and loadData write and
 * read numbered records through GameUtil, and all of these share the static fields below as game
 * state.
 */
package unnamed;

import com.ixtatec.supermahjongq.SupermahjongQ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends KeyCanvas implements Runnable {

    /**
     * Frame id passed to GameUtil.init for the game screen; prepareScreen keeps it within
     * 224..230, taken from the level for levels 1 to 7 and picked at random above that.
     */
    public static int bannerFrame = 224;
    /**
     * Toggled by debug codes 2005 and 2006; when set, paint draws the fps counter top left or the
     * free-memory counter top right.
     */
    public static boolean showFps = false;
    public static boolean showMemory = false;
    /**
     * Start of the current one-second window that run uses to compute fps.
     */
    public long lastFpsTime;
    /**
     * Loop cycles counted in the current window; moved into fps when the window ends.
     */
    public int frameCount;
    /**
     * Digits typed after the code-entry key, built up as cheatCode * 10 + digit; run acts once the
     * value reaches 1000 or more.
     */
    public int cheatCode;
    public boolean cheatEntry;
    /**
     * Last fps value written into counterText, so the text is rebuilt only when fps changes.
     */
    public int lastFpsShown;
    public static MIDlet midlet;
    /**
     * Loop thread; startGameLoop creates one only while this is null.
     */
    public static Thread gameThread;
    /**
     * Cleared by stopRunning; run checks it before each cycle.
     */
    public static boolean running = false;
    public static int freePlayStage = 1;
    public static int freePlayChapter = 1;
    public static int difficultyLabel = 148;
    public static int frameWidth;
    // Default names for the local high score table
    public static final String[] playerNames = {"Alex", "Sam", "Robin", "Chris", "Pat B"};
    /**
     * When set, the next paint skips the pause overlay once, clears showPauseOverlay and leaves
     * waitingResume set.
     */
    public static boolean resumePending;
    /**
     * Set while the pause overlay waits for a key; showNotify returns early while it is set, so
     * the key check in paint decides when play resumes.
     */
    public static boolean waitingResume = false;
    /**
     * Object for every screen except the game screen; created by step 6, then updated by run and
     * painted by paint.
     */
    public static GameCore screen = null;
    /**
     * Board used on screen 2; created by step 7 and read by the save and load code for board
     * records.
     */
    public static TileBoard gameView = null;
    public static int level = 1;
    /**
     * Compared with the overlay state in drawOverlay; prepareScreen resets it to -1.
     */
    private static int lastKey = -1;
    public static boolean sfxOn = false;
    public static boolean saveFailed = false;
    public static boolean saveFailureShown = false;
    public static boolean hasDrawnFrame = false;
    public static String gameName;
    public static String vendor;
    public static String appVersion;
    public static boolean demoMode;
    public static int previousBest = 1000;
    public static boolean clearScreen;
    /**
     * handleAction sets lastAction to 7 and drawOverlay then sets repaintMode to 7, while run sets
     * repaintMode to -1 once the queue is empty; paint draws the soft keys only when the two match
     * or a full repaint is due.
     */
    public static int repaintMode;
    public static int lastAction;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run skips input and updates but
     * still repaints.
     */
    public static boolean paused = false;
    public static boolean needsRepaint = false;
    public static StringBuffer memText = new StringBuffer();
    public static StringBuffer counterText = new StringBuffer();
    /**
     * Countdown shared by setScreen and the sound-loading steps 10, 12 and 25: setScreen stores
     * the count it pushes with the step, and handleAction lowers it on each call.
     */
    private static int setupStep = 0;
    private static boolean menuSoundsLoaded = false;
    /**
     * One flag per tile value from 46 upward, built by prepareScreen(25) from the board and set to
     * null when step 25 finishes.
     */
    private static byte[] facesPresent = null;
    /**
     * Calls made to step 28 so far; reset to 0 when that step completes.
     */
    private static int loadPasses = 0;
    public static Random rng = new Random();
    /**
     * Thirty ints stored in and read from the profile record (mode and slot 4).
     */
    public static int[] stats = new int[30];
    /**
     * One value per level, set to 1000 by the constructor and stored in freeplay.dat.
     */
    public static int[] freeplayBest = new int[30];
    /**
     * Raised by loadData(11) from the chapter bytes of the three saved profiles.
     */
    public static int maxChapter = 1;
    public static int screenId;
    public static boolean newGame = false;
    public static int shownChapter = -1;
    public static boolean resumeFromSave = false;
    /**
     * Soft-key values kept across screen changes; setScreen and prepareScreen store them before
     * replacing the soft keys.
     */
    public static int savedKeyA = -1;
    public static int savedKeyB = -1;
    public static BitmapFont font;
    /**
     * Three profile names; a name equal to font string 237 is stored as a flag and reloaded as
     * that string in the active language.
     */
    public static String[] profileNames = new String[3];
    /**
     * Profile number used in the record names "save"+n and "board"+n; with 0, profile and board
     * records are neither saved nor loaded unless newGame is set.
     */
    public static int profileSlot = 0;
    /**
     * Both are 7 rows by 5 ranks, rebuilt on every loadData(6) and written by saveData(6).
     */
    public static String[][] scoreNames;
    public static int[][] scores;
    public static boolean newBest = false;
    /**
     * Seven ints, allocated by loadData(12) and written by saveData(12).
     */
    public static int[] cachedScores = null;
    /**
     * A second TileBoard used only for sound; created by step 10 or 12 and needed by setScreen(2)
     * and step 25.
     */
    public static TileBoard soundPlayer;
    public static boolean soundReady = true;
    public static boolean optionsLoaded = false;
    public static boolean expertMode = false;
    public static boolean musicOn = false;
    public static int chapter = 1;
    public static int languageIndex = 0;
    /**
     * Rows of name and code read from /langs.utf8 by loadData(10); langCount holds the row count.
     */
    public static StringBuffer[][] langTable;
    public static int langCount;
    public static boolean communityEnabled = false;
    /**
     * True when the catalog property is present; its value is not kept.
     */
    public static boolean catalogLinked;
    /**
     * Set on the first screen update, when run replaces the screen size with the canvas size.
     */
    public static boolean sizeKnown = false;
    public static int screenWidth;
    public static int screenHeight;
    public static GameUtil assets;
    public static boolean freePlay = false;
    public static int fps;
    /**
     * Only 0 or 1; when 1 the next loop cycle skips its repaint.
     */
    public static int slowFrames = 0;
    /**
     * One-shot: makes the next loadData(6) build the default table, after which it is cleared.
     */
    public static boolean forceDefaultScores = false;
    /**
     * Raised by showNotify in the listed sequence states; paint draws the overlay while it is set
     * and clears it on resume.
     */
    public static boolean showPauseOverlay;

    /**
     * The loop ends after its current cycle; gameThread stays set, so a later startGameLoop does
     * not start a second thread.
     */
    public static synchronized void stopRunning() {
        running = false;
    }

    /**
     * Requires midlet to be the application class named in the cast, or the cast throws.
     */
    public static void exitApp() {
        ((SupermahjongQ)midlet).exit();
    }

    /**
     * Called by the platform when the canvas is hidden; pausing stops the loop's input and
     * updates, and onVisibilityChange stops sound playback.
     */
    public final void hideNotify() {
        paused = true;
        onVisibilityChange(true);
    }

    /**
     * Draws the loading screen only while lastAction is 7, which every handleAction call sets;
     * setting repaintMode to the same value lets paint draw the soft keys on that frame. Before
     * the first frame, splash image 25 is centred on a full fill; state 22 shows one text item;
     * any other state with a non-zero total shows a progress bar.
     */
    public static void drawOverlay(Graphics g, int state, int progress, int total) {
        if (lastAction == 7) {
            repaintMode = 7;
            int bannerX;
            int bannerY;

            if (!hasDrawnFrame) {
                if (GameUtil.images[25] != null) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(GameUtil.images[25], screenWidth - GameUtil.images[25].getWidth() >> 1, screenHeight - GameUtil.images[25].getHeight() >> 1, 20);
                }
            } else if (state != lastKey) {
                drawBackground(g, 0, 0, screenWidth, screenHeight);
            }

            if (screenId == 2) {
                GameUtil.drawArrows(g);
            }

            // Item 0 on screen 6 and item 1 elsewhere, centred horizontally by its measured width
            // and drawn a quarter of the screen height above the bottom.
            if (state == 22) {
                if (screenId != 6) {
                    bannerX = 1;
                } else {
                    bannerX = 0;
                }

                bannerY = screenWidth;
                int h = screenHeight >> 2;

                font.drawAligned(g, (bannerY - (font.getStringWidth(bannerX))) >> 1, screenHeight - h, bannerX);
            } else if (total != 0) {
                // Loading progress bar
                bannerX = screenWidth >> 1;
                // The bar is half the screen wide and the fill is progress/total of that, clamped
                // to 2..width; for example 240 wide with 3 of 10 done gives width 120 and fill 36,
                // starting at x 60.
                bannerY = bannerX * progress / total;
                int barX = screenWidth >> 2;
                // Top of the frame image row, 5 pixels below the top of the screen's bottom
                // quarter, for example 245 on a 320-high screen; the outline starts 4 pixels
                // lower.
                int barY = screenHeight - (screenHeight >> 2) + 5 + 0;

                int rectY = barY + 5 - 1;

                if (bannerY < 2) {
                    bannerY = 2;
                }

                if (bannerY > bannerX) {
                    bannerY = bannerX;
                }

                if (hasDrawnFrame) {
                    g.setColor(16777215);
                } else {
                    g.setColor(0);
                }

                // Outline one pixel wider on each side and 11 high, enclosing the 1, 6 and 3 pixel
                // fill bands drawn next.
                g.drawRect(barX - 1, rectY, bannerX + 2, 11);
                ++rectY;
                // The fill bands are drawn only once frame image 60 is loaded.
                if (GameUtil.images[60] != null) {
                    if (hasDrawnFrame) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(6126798);
                    }

                    g.fillRect(barX, rectY, bannerY, 1);
                    g.setColor(6126798);
                    g.fillRect(barX, rectY += 1, bannerY, 6);
                    rectY += 6;
                    g.setColor(3559573);
                    g.fillRect(barX, rectY, bannerY, 3);
                }

                // The frame image is cut into four equal columns: column 0 is the left cap, column
                // 1 is tiled across the bar with the last tile cut to fit, and column 3 is the
                // right cap. With barX 60, width 120 and capW 16, tiles start at 60, 76, ... 172,
                // and the one at 172 passes 164, so it is cut to 8 pixels.
                if (GameUtil.images[60] != null) {
                    Image frame = GameUtil.images[60];
                    int capW = frame.getWidth() >> 2;
                    int capH = frame.getHeight();

                    GameUtil.drawClipped(g, frame, barX - capW, barY, capW, capH, 0, 0);

                    for (int px = barX; px < barX + bannerX; px += capW) {
                        if (px > barX + bannerX - capW) {
                            GameUtil.drawClipped(g, frame, px, barY, barX + bannerX - px, capH, capW, 0);
                        } else {
                            GameUtil.drawClipped(g, frame, px, barY, capW, capH, capW, 0);
                        }
                    }

                    GameUtil.drawClipped(g, frame, barX + bannerX, barY, capW, capH, 3 * capW, 0);
                }

                // Caption item 0 above the bar, shown only when languageIndex is not 0 and the
                // font's currentIndex is not 1.
                if (font != null && font.currentIndex != 1) {
                    if (languageIndex != 0) {
                        int width = screenWidth;
                        bannerX = 0;
                        font.drawAligned(g, (width - (font.getStringWidth(bannerX))) >> 1, barY - font.lineHeight, bannerX);
                    }
                }
            }
        }
    }

    /**
     * Only the clip uses x, y, w and h: the three images are drawn at fixed places (image 24 one
     * top-tile height down, image 18 tiled along the top, image 17 tiled along the bottom), so the
     * rectangle only limits what is repainted. Without all three images the rectangle gets a solid
     * fill instead. The clip is reset to the full screen before returning.
     */
    public static void drawBackground(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        if (GameUtil.images[24] != null && GameUtil.images[18] != null && GameUtil.images[17] != null) {
            int tileH = GameUtil.images[18].getHeight();
            int tileW = GameUtil.images[18].getWidth();
            int stripH = GameUtil.images[17].getHeight();
            int stripW = GameUtil.images[17].getWidth();
            int px = 0;

            g.drawImage(GameUtil.images[24], 0, tileH, 20);

            for (; px < screenWidth; px += tileW) {
                g.drawImage(GameUtil.images[18], px, 0, 20);
            }

            for (int sx = 0; sx < screenWidth; sx += stripW) {
                g.drawImage(GameUtil.images[17], sx, screenHeight - stripH, 20);
            }
        } else {
            g.setColor(68);
            g.fillRect(x, y, w, h);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Prepares queued step nextState, whose ids match those of handleAction. It saves the current
     * soft keys when either is set, then clears them, with soft key 0 set to 21 only for step 22
     * on the game screen. Steps 0, 1, 2, 17 and 24 load a resource sequence from /seq.bin, and
     * steps 25 and 28 set up data that their handleAction calls need.
     */
    public static void prepareScreen(int nextState) {
        int sfxId = -1;
        int n = 0;
        lastKey = -1;
        if (getSoftKey(0) != -1 || getSoftKey(1) != -1) {
            savedKeyA = getSoftKey(0);
            savedKeyB = getSoftKey(1);
        }

        if (screenId == 2 && nextState == 22) {
            n = 21;
        } else {
            n = -1;
        }

        setSoftKey(n, 0);
        setSoftKey(-1, 1);
        short[] seq = null;
        int x;

        switch (nextState) {
            case 0:
                // Sequence indexes into /seq.bin; setScreen reads the same indexes 49, 51, 52 and
                // 53 to size its step counts.
                sfxId = 49;
                break;
            case 1:
                sfxId = 51;
                break;
            case 2:
                sfxId = 53;
                break;
            case 17:
                sfxId = 52;
                break;
            case 24:
                sfxId = 53;
                break;
            case 25:
                // The array is sized by setupStep, which setScreen(2) sets to 28 before pushing
                // step 25, so tile values 46..71 map to indexes 0..25. This must run before
                // handleAction(25), which reads the array.
                x = 0;
                facesPresent = new byte[setupStep];
                for (; x < TileBoard.boardWidth; ++x) {
                    for (int y = 0; y < TileBoard.boardHeight; ++y) {
                        for (int z = 0; z < TileBoard.boardDepth; ++z) {
                            if (TileBoard.board[x][y][z] >= 46 && TileBoard.board[x][y][z] <= 71) {
                                facesPresent[TileBoard.board[x][y][z] - 46] = 1;
                            }
                        }
                    }
                }
                break;
            case 28:
                // Marks the board unloaded so step 28 loads the level again, and queues a step 22
                // key wait.
                TileBoard.loaded = false;
                GameUtil.push(22, 1);
                break;
            default:
                break;
        }

        if (sfxId != -1) {
            seq = GameUtil.readShorts("/seq.bin", sfxId);
        }

        if (sfxId != -1) {
            GameUtil.loadResources(seq, false);
        }

        // On the game screen a new list is set up unless the current list length already lies
        // within 224..231.
        if (screenId == 2) {
            if (GameUtil.listLength < 224 || GameUtil.listLength > 231) {
                if (level > 7) {
                    // The mask clears the sign bit so the remainder is 0..6; at level 3 or below 8
                    // the frame is 224 + level - 1, for example 226 for level 3.
                    bannerFrame = 224 + (rng.nextInt() & 0x7fffffff) % 7;
                } else {
                    bannerFrame = 224 + level - 1;
                }

                GameUtil.init(false, 4, screenHeight >> 2, screenWidth - 8, screenHeight >> 1, bannerFrame);
            }
        }
    }

    /**
     * Called with true on hide and false on show. On show, the game screen with an empty GameUtil
     * stack (stackTop below zero) asks the board to pause; on hide, sound playback stops. Either
     * way the screen's tick and tap times restart at the current time, so the next update measures
     * from now.
     */
    private static void onVisibilityChange(boolean isLosingFocus) {
        if (screen != null) {
            if (!isLosingFocus) {
                if (screenId == 2 && gameView != null && GameUtil.stackTop < 0) {
                    gameView.requestPause();
                }
            } else if (soundPlayer != null) {
                soundPlayer.stopPlayback();
            }
        }

        if (screen != null) {
            screen.lastTick = System.currentTimeMillis();
            screen.lastTapTime = System.currentTimeMillis();
        }
    }

    /**
     * Synchronised on this canvas so two calls cannot both see a null thread; running is set
     * before start so the new thread's first loop check passes.
     */
    public final void startGameLoop() {
        synchronized (this) {
            if (gameThread == null) {
                gameThread = new Thread(this);
                running = true;
                gameThread.start();
            }
        }
    }

    /**
     * Maps the code in column 1 of langTable row idx to the id that handleAction step 3 uses to
     * pick a font file: fr gives 2, it 3, de 4, es 5, and en or any other code 1. Requires
     * langTable to hold row idx.
     */
    public static int langCodeToId(int idx) {
        String code = langTable[idx][1].toString();

        int langId;

        if (code.compareTo("en") != 0) {
            if (code.compareTo("fr") == 0) {
                langId = 2;
                return langId;
            }

            if (code.compareTo("it") == 0) {
                langId = 3;
                return langId;
            }

            if (code.compareTo("de") == 0) {
                langId = 4;
                return langId;
            }

            if (code.compareTo("es") == 0) {
                langId = 5;
                return langId;
            }
        }

        langId = 1;
        return langId;
    }

    /**
     * Called when the canvas is shown again. In the listed sequence states it raises the pause
     * overlay and, if the overlay is already waiting (waitingResume), returns without unpausing,
     * so the key check in paint decides when play continues. Otherwise it forces a full clear and
     * redraw, resets keys and unpauses. As && binds tighter than ||, sequenceState 253 counts only
     * on screen 6, while the loadedSequence values count on any screen.
     */
    public final void showNotify() {
        if (screenId == 6 && GameCore.sequenceState == 253 || GameCore.loadedSequence == 29 || GameCore.loadedSequence == 30) {
            showPauseOverlay = true;
            if (waitingResume) {
                return;
            }
        } else if (GameCore.loadedSequence == 28 || GameCore.loadedSequence == -99) {
            showPauseOverlay = true;
            if (waitingResume) {
                return;
            }
        }

        clearScreen = true;
        needsRepaint = true;
        GameCore.needsRedraw = true;
        KeyCanvas.resetKeys();
        paused = false;
        onVisibilityChange(false);
    }

    /**
     * Switches screenId and queues its loading steps with GameUtil.push(step, count); called with
     * the current id it only saves the soft keys, and only when newGame is set. Entering screen 6,
     * 1 or 2 with music on first unloads the loaded sounds.
     */
    public static void setScreen(int state) {
        if (screenId != state || newGame) {
            savedKeyA = getSoftKey(0);
            savedKeyB = getSoftKey(1);
        }

        if (screenId != state) {
            screenId = state;
            if ((screenId == 6 || screenId == 1 || screenId == 2) && musicOn) {
                if (soundPlayer != null) {
                    soundPlayer.unloadSounds();
                    menuSoundsLoaded = false;
                }
            }

            switch (screenId) {
                case 1:
                    GameUtil.push(29, 1);
                    GameUtil.push(30, 1);
                    GameUtil.push(4, 1);
                    short[] menuSeq = GameUtil.readShorts("/seq.bin", 51);
                    // The step's count equals the number of entries in sequence 51.
                    GameUtil.push(1, menuSeq.length);
                    if (screenId == 1) {
                        if (!menuSoundsLoaded) {
                            // The count 2 matches handleAction step 12, which loads sound 9 on the
                            // first call and sound 11 on the second.
                            setupStep = 2;
                            GameUtil.push(12, setupStep);
                            menuSoundsLoaded = true;
                        }
                    }
                    break;
                case 2:
                    GameUtil.push(29, 1);
                    short[] gameSeq = GameUtil.readShorts("/seq.bin", 53);
                    GameUtil.push(2, gameSeq.length);
                    // Unless a new free-play game starts, the level is loaded (step 23) and step
                    // 26 is queued as well.
                    if (!newGame || !freePlay) {
                        GameUtil.push(23, 1);
                    }

                    // 28 entries for facesPresent, enough for the 26 tile values 46..71.
                    setupStep = 28;
                    GameUtil.push(25, setupStep);
                    // A new free-play game sets resumeFromSave, clears newGame and stores 21 as
                    // the saved soft key.
                    if (newGame && freePlay) {
                        if (newGame) {
                            resumeFromSave = true;
                            newGame = false;
                            savedKeyA = 21;
                        }
                    } else {
                        GameUtil.push(26, 1);
                    }

                    GameUtil.push(22, 1);
                    menuSoundsLoaded = false;
                    // Requires soundPlayer from step 10 or 12; clearing menuSoundsLoaded lets a
                    // later setScreen(1) queue step 12 again.
                    soundPlayer.releaseSound(9);
                    soundPlayer.releaseSound(6);
                    break;
                case 4:
                    GameUtil.push(29, 1);
                    GameUtil.push(17, GameUtil.readShorts("/seq.bin", 52).length);
                    break;
                case 6:
                    // The splash image is loaded at once, outside the queue, so drawOverlay can
                    // show it before the first frame.
                    GameUtil.loadImage(25);
                    GameUtil.push(29, 1);
                    GameUtil.push(16, 1);
                    GameUtil.push(3, 1);
                    GameUtil.push(7, 1);
                    short[] titleSeq = GameUtil.readShorts("/seq.bin", 49);
                    GameUtil.push(0, titleSeq.length);
                    GameUtil.push(6, 1);
            }
        }
    }

    /**
     * Runs one call of loading step action and returns true when the step is done or false when it
     * must be called again. Keys 1 and 2 move the GameUtil list selection when a list exists.
     */
    public final boolean handleAction(int action) {
        boolean result = true;
        lastAction = 7;
        if (KeyCanvas.isKeyPressed(1) && GameUtil.listLength > 0) {
            GameUtil.moveSelection(-1);
        } else if (KeyCanvas.isKeyPressed(2) && GameUtil.listLength > 0) {
            GameUtil.moveSelection(1);
        }

        switch (action) {
            case 0:
            case 1:
            case 2:
            case 17:
                // Loads the next resource of the current sequence; preloadNext's result decides
                // whether the step is finished.
                result = GameUtil.preloadNext();
                break;
            case 3:
                // The language list is read first, so a single-entry list can set languageIndex
                // before the font file is chosen; an unknown index falls back to English and
                // resets to 0.
                loadData(10);

                switch (languageIndex) {
                    case 1:
                        font.load("/en.utf8");
                        break;
                    case 2:
                        font.load("/fr.utf8");
                        break;
                    case 3:
                        font.load("/it.utf8");
                        break;
                    case 4:
                        font.load("/de.utf8");
                        break;
                    case 5:
                        font.load("/es.utf8");
                        break;
                    default:
                        font.load("/en.utf8");
                        languageIndex = 0;
                }
                break;
            case 4:
                loadData(8);
                break;
            case 6:
                // Created only once; with the community property set, a StoryScreen is used in
                // place of GameCore and is sent command 33 with the language when one is chosen.
                if (screen == null) {
                    boolean suppressCreation = false;
                    if (communityEnabled) {
                        screen = new StoryScreen();
                        suppressCreation = true;
                        if (languageIndex != 0) {
                            screen.handleCommand(33, languageIndex, -1);
                        }
                    }

                    if (!suppressCreation) {
                        screen = new GameCore();
                    }
                }
                break;
            case 7:
                if (gameView == null) {
                    gameView = new TileBoard(false);
                }
                break;
            case 10:
            case 12:
                // The sound player is created once with room for every MIDI path. With setupStep 2
                // (from setScreen(1)) the first call loads sound 9 and returns false; later calls
                // load sound 11 and activate the player. Step 10 runs the same code.
                if (soundPlayer == null) {
                    soundPlayer = new TileBoard(false, false);
                    soundPlayer.resizeSounds(TileBoard.midiPaths.length);
                }

                if (setupStep == 2) {
                    soundPlayer.loadSound(9, 9);
                    --setupStep;
                    result = false;
                } else {
                    soundPlayer.loadSound(11, 11);
                    soundPlayer.setActive(true);
                }
                break;
            case 16:
                loadData(7);
                break;
            case 22:
                // Waits for a key, mask 131088 on the game screen and 4096 elsewhere; until it is
                // pressed, false keeps the step pending.
                if (screenId == 2 && KeyCanvas.isKeyPressed(131088) || screenId != 2 && KeyCanvas.isKeyPressed(4096)) {
                    break;
                }

                result = false;
                break;
            case 23:
                gameView.loadLevel(false);
                break;
            case 24:
                GameUtil.unloadUnused(GameUtil.resourceIds);
                break;
            case 25:
                int soundId;

                // Counts down from the length of facesPresent. The first call (step == length)
                // loads sound 1, the next (length - 1) loads 10, 11 and 17, and the rest load the
                // sound for each tile type marked as present. Returning false keeps this action
                // pending until the step drops below zero.
                if (setupStep != facesPresent.length - 1) {
                    if (setupStep != facesPresent.length) {
                        if (facesPresent[setupStep] == 1) {
                            // For example, facesPresent[9] set means tile value 55 is on the
                            // board, which loads sound 13. Values 49, 52 and 60 share sound 5, and
                            // present values not listed load nothing.
                            soundId = 46 + setupStep;

                            switch (soundId) {
                                case 47:
                                    soundPlayer.loadSound(3, 3);
                                    break;
                                case 48:
                                    soundPlayer.loadSound(15, 15);
                                    break;
                                case 49:
                                case 52:
                                case 60:
                                    soundPlayer.loadSound(5, 5);
                                    break;
                                case 50:
                                    soundPlayer.loadSound(2, 2);
                                    break;
                                case 51:
                                    soundPlayer.loadSound(14, 14);
                                    break;
                                case 55:
                                    soundPlayer.loadSound(13, 13);
                                    break;
                                case 56:
                                    soundPlayer.loadSound(16, 16);
                                    break;
                                case 58:
                                    soundPlayer.loadSound(7, 7);
                                    break;
                                case 59:
                                    soundPlayer.loadSound(8, 8);
                                    break;
                                case 62:
                                    soundPlayer.loadSound(4, 4);
                                    break;
                                case 67:
                                    soundPlayer.loadSound(0, 0);
                            }
                        }
                    } else {
                        soundPlayer.loadSound(1, 1);
                    }
                } else {
                    soundPlayer.loadSound(10, 10);
                    soundPlayer.loadSound(11, 11);
                    soundPlayer.loadSound(17, 17);
                }

                // Once the count drops below zero the flags are released and the result stays
                // true.
                --setupStep;
                if (setupStep < 0) {
                    facesPresent = null;
                } else {
                    result = false;
                }
                break;
            case 27:
                // A non-zero result from saveData counts as a failure; run then shows a message
                // once.
                if (saveData((byte) 7) != 0) {
                    saveFailed = true;
                    break;
                }

                result = true;
                break;
            case 28:
                if (!TileBoard.loaded) {
                    // The first ten calls use loadLevel(true), later calls loadLevel(false) while
                    // the board is still not loaded. The step completes only when the board is
                    // loaded and at least ten calls have run, then the counter resets for the next
                    // load.
                    if (loadPasses >= 10) {
                        gameView.loadLevel(false);
                    } else {
                        gameView.loadLevel(true);
                    }
                }

                ++loadPasses;
                if (TileBoard.loaded && loadPasses >= 10) {
                    result = true;
                } else {
                    result = false;
                }

                if (result) {
                    loadPasses = 0;
                }
                break;
            case 30:
                // Reads the free-play best values.
                loadData(9);
        }

        return result;
    }

    /**
     * Draws one frame. A pending clear fills the screen black and forces a full repaint of the
     * board and screen. When the loading queue has items, it is drawn instead of any screen. Soft
     * keys and the optional counters go on top, and needsRepaint is cleared at the end.
     */
    public final void paint(Graphics g) {
        if (clearScreen) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            clearScreen = false;
            needsRepaint = true;
        }

        // While the overlay is up, paint polls keys and draws only the overlay text. The resume
        // key (4096) clears waitingResume first so showNotify does not return early and can
        // unpause; without that key, paint returns here and nothing else is drawn.
        if ((screenId == 6 && GameCore.sequenceState == 253 || GameCore.loadedSequence == 29 || GameCore.loadedSequence == 30 || GameCore.loadedSequence == 28 || GameCore.loadedSequence == -99) && showPauseOverlay && !resumePending) {
            KeyCanvas.pollKeys();
            g.setColor(394270);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);

            try {
                font.setAlign(1);
                font.drawAligned(g, screenWidth >> 1, screenHeight >> 1, 1);
                font.restoreAlign();
            } catch (Exception ioError) {
            }

            if (KeyCanvas.isKeyPressed(4096)) {
                waitingResume = false;
                showNotify();
                showPauseOverlay = false;
                waitingResume = true;
            } else {
                waitingResume = true;
                return;
            }
        }

        if (resumePending) {
            resumePending = false;
            showPauseOverlay = false;
            waitingResume = true;
        }

        if (GameUtil.hasItems()) {
            assets.draw(g);
        } else {
            // A full repaint asks both the board and the screen to redraw everything.
            if (needsRepaint) {
                if (gameView != null) {
                    gameView.redrawRequested = true;
                }

                if (screen != null) {
                    GameCore.needsRedraw = true;
                }
            }

            // Screen ids 1, 3, 4, 5 and 6 paint screen, id 2 renders the board, and any other id
            // draws nothing here.
            switch (screenId) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                    screen.paint(g);
                    break;
                case 2:
                    gameView.render(g);
            }
        }

        if (lastAction == repaintMode || needsRepaint) {
            KeyCanvas.drawSoftKeys(g);
        }

        if (showFps) {
            // The text is rebuilt only when fps changes; a black box of its measured width is
            // drawn behind it at the top left.
            if (lastFpsShown != fps) {
                lastFpsShown = fps;
                counterText.setLength(0);
                counterText.append(fps);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            int fpsWidth = font.measureWidth(counterText);
            g.setColor(0);
            g.fillRect(0, 0, fpsWidth, font.lineHeight);
            font.drawStringAligned(g, 0, 0, counterText);
        }

        if (showMemory) {
            // Free memory is cast to int and right-aligned at the top, over a black box of its
            // width.
            int freeMemory = (int) Runtime.getRuntime().freeMemory();

            memText.setLength(0);
            memText.append(freeMemory);
            int memWidth = font.measureWidth(memText);

            g.setColor(0);
            g.fillRect(screenWidth - memWidth, 0, memWidth, font.lineHeight);
            font.drawStringAligned(g, screenWidth - memWidth, 0, memText);
        }

        needsRepaint = false;
    }

    /**
     * Builds the canvas from the MIDlet's properties and queues the title screen.
     */
    public GameCanvas(MIDlet midlet) {
        GameCanvas.midlet = midlet;
        assets = new GameUtil(this);

        try {
            // Size properties from the application descriptor come first; if missing or not
            // numeric, the canvas size is used. run replaces both with the canvas size on its
            // first screen update.
            screenWidth = Integer.parseInt(midlet.getAppProperty("screenWidth"));
            screenHeight = Integer.parseInt(midlet.getAppProperty("screenHeight"));
        } catch (Exception e) {
            screenWidth = getWidth();
            screenHeight = getHeight();
        }

        // Every level starts at 1000, kept unless freeplay.dat is loaded.
        for (int i = 0; i < 30; ++i) {
            freeplayBest[i] = 1000;
        }

        setKeyMapping(21, -1);
        setKeyMapping(22, -1);
        setKeyMapping(28, -1);
        setKeyMapping(19, -1);
        setKeyMapping(20, -1);
        setKeyMapping(25, -1);
        setKeyMapping(96, -1);
        setKeyMapping(97, -1);
        setKeyMapping(171, -1);

        try {
            vendor = midlet.getAppProperty("MIDlet-Vendor");
            gameName = midlet.getAppProperty("MIDlet-Name");
            appVersion = midlet.getAppProperty("MIDlet-Version");
            // Only whether the catalog property exists is kept.
            String custom = midlet.getAppProperty("UNITYGAMECATALOGURL");
            catalogLinked = custom != null;
        } catch (Exception e) {
        }

        try {
            String demoFlag = midlet.getAppProperty("UNITYDEMOMODE");
            // Demo mode needs the value to be exactly "Y"; a missing property makes equals throw,
            // which leaves demo mode off.
            demoMode = demoFlag.equals("Y");
        } catch (Exception e) {
            demoMode = false;
        }

        // The community flag is read only outside demo mode; in demo mode it keeps its false
        // default.
        if (!demoMode) {
            try {
                String communityTag = midlet.getAppProperty("OPERATORCOMMUNITY");
                communityEnabled = communityTag != null;
            } catch (Exception e) {
                communityEnabled = false;
            }
        }

        font = new BitmapFont(0, "/mainfont.font");
        BitmapFont.initBuffers();
        // Queues the title screen steps; hasDrawnFrame is still false, so drawOverlay shows the
        // splash image meanwhile.
        setScreen(6);
        if (communityEnabled && !demoMode) {
            PlayerNameStore.init(midlet);
        }
    }

    /**
     * Loops while gameThread is set and running is true. Each cycle handles input and one update
     * unless paused, repaints unless the previous cycle was slow, updates the fps count and sleeps
     * out the rest of 120 ms.
     */
    public final void run() {
        while (gameThread != null && running) {
            try {
                long cycleStart = System.currentTimeMillis();

                if (!paused) {
                    KeyCanvas.pollKeys();

                    if (!GameUtil.hasItems()) {
                        // Debug codes are typed as digits after the code-entry key
                        if (KeyCanvas.isKeyPressed(128)) {
                            cheatEntry = true;
                            cheatCode = 0;
                        } else if (cheatEntry && KeyCanvas.isKeyPressed(130880)) {
                            cheatCode = cheatCode * 10 + KeyCanvas.getPressedDigit();
                            // Four digits end entry and are checked once. Codes 1001 to 1030 jump
                            // the game screen to level code - 1000 unless it is already there; for
                            // example 1, 0, 1, 2 gives 1012 and level 12.
                            if (cheatCode >= 1000) {
                                cheatEntry = false;
                                if (cheatCode >= 1001 && cheatCode <= 1030) {
                                    if (screenId == 2 && gameView != null && cheatCode - 1000 != level) {
                                        gameView.applyDebugCode(cheatCode, cheatCode - 1000);
                                    }
                                } else {
                                    switch (cheatCode) {
                                        case 2005: {
                                            showFps = !showFps;
                                            break;
                                        }

                                        case 2006: {
                                            showMemory = !showMemory;
                                            break;
                                        }

                                        case 2007: {
                                            System.gc();
                                            break;
                                        }

                                        case 2008: {
                                            if (screenId == 2 && gameView != null && level != 30) {
                                                gameView.applyDebugCode(2008, level + 1);
                                            }
                                            break;
                                        }

                                        case 2009: {
                                            if (screenId == 2 && gameView != null) {
                                                gameView.applyDebugCode(2009, -1);
                                            }
                                            break;
                                        }

                                        case 2012: {
                                            if (screenId == 2 && gameView != null) {
                                                gameView.applyDebugCode(2012, 0);
                                            }
                                            break;
                                        }

                                        case 2013: {
                                            if (screenId == 2 && gameView != null) {
                                                gameView.applyDebugCode(2013, 5);
                                            }
                                            break;
                                        }

                                        case 2014: {
                                            if (screenId == 2) {
                                                // Next multiple of five above the level, capped at
                                                // 30: level 7 gives 10 and level 28 gives 30; levels
                                                // already on a multiple of five (remainder 0) and
                                                // level 30 are left alone.
                                                int targetLevel = 5 * (level / 5) + 5;
                                                int remainder = level % 5;

                                                if (targetLevel > 30) {
                                                    targetLevel = 30;
                                                }

                                                if (gameView != null && level != 30 && remainder != 0) {
                                                    gameView.applyDebugCode(2014, targetLevel);
                                                }
                                            }
                                            break;
                                        }

                                        case 2116: {
                                            if (screenId == 2 && gameView != null && level != 30) {
                                                gameView.applyDebugCode(2116, 0);
                                            }
                                            break;
                                        }

                                        case 3000: {
                                            // Empties the stored player name and writes it to
                                            // record 13.
                                            PlayerNameStore.name.setLength(0);
                                            saveData((byte) 13);
                                            break;
                                        }

                                        default:
                                            break;
                                    }
                                }
                            }
                        }

                        // Set to -1 so paint no longer draws soft keys on every frame once loading
                        // is over.
                        repaintMode = -1;
                        if (!hasDrawnFrame) {
                            hasDrawnFrame = true;
                        }

                        if (!sizeKnown) {
                            screenHeight = getHeight();
                            screenWidth = getWidth();
                            sizeKnown = true;
                        }

                        // Needs gameView on screen 2 and screen on every other screen.
                        if (screenId == 2) {
                            gameView.update();
                        } else {
                            screen.update();
                        }

                        // Shown only once; screen receives command 0 with value 40.
                        if (saveFailed && !saveFailureShown) {
                            saveFailureShown = true;
                            screen.handleCommand(0, 40, -1);
                        }
                    } else {
                        assets.update();
                    }
                }

                // Measures input and update time only, before the repaint.
                long elapsed = System.currentTimeMillis() - cycleStart;

                if (slowFrames == 0) {
                    repaint();
                    serviceRepaints();
                }

                // fps becomes the number of loop cycles counted during the last second or so.
                if (System.currentTimeMillis() - lastFpsTime > 1000L) {
                    lastFpsTime = System.currentTimeMillis();
                    fps = frameCount;
                    frameCount = 0;
                } else {
                    ++frameCount;
                }

                // Sleep fills out a 120 ms cycle measured after the repaint; for example 70 ms of
                // work gives 50 ms of sleep, and 120 ms or more gives none.
                int sleepTime = (int) (120L - (System.currentTimeMillis() - cycleStart));

                // An update over 160 ms makes the next cycle skip its repaint; since slowFrames
                // must be below 1 to rise, no more than one repaint in a row is skipped. For
                // example, elapsed 200 with slowFrames 0 raises it to 1, and the next cycle resets
                // it to 0.
                if (elapsed > 160L && slowFrames < 1) {
                    ++slowFrames;
                } else {
                    slowFrames = 0;
                }

                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Throwable e) {
                    }
                }
            } catch (Throwable e) {
                // Any throwable ends the thread; gameThread stays set.
                e.printStackTrace();
                return;
            }
        }

    }

    /**
     * Serialises one record and returns writeRecord's result; callers treat non-zero as failure.
     * Modes 4 and 5 are written only for levels 1..30 with a non-zero profileSlot or newGame set.
     * Skipped modes, unknown modes and exceptions all return 0. Each mode's byte layout must match
     * loadData's slot of the same number.
     */
    public static int saveData(byte mode) {
        if (mode != 4 && mode != 5 || level >= 1 && level <= 30 && (profileSlot != 0 || newGame)) {
            ByteArrayOutputStream bytes = null;
            DataOutputStream out = null;
            int result;

            try {
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);

                switch (mode) {
                    case 4:
                        // This field order is the order loadData(4) and loadData(11) read back.
                        out.writeByte(level);
                        out.writeByte(chapter);
                        out.writeInt(TileBoard.previousTotal);
                        out.writeInt(TileBoard.lives);
                        out.writeBoolean(expertMode);
                        out.writeBoolean(sfxOn);

                        for (int i = 0; i < 30; ++i) {
                            out.writeInt(stats[i]);
                        }

                        result = GameUtil.writeRecord("save" + profileSlot + ".dat", bytes);
                        break;
                    case 5:
                        // The move count is followed by that many shorts, then the three
                        // dimensions and the board bytes in x, y, z order, matching loadData(5).
                        out.writeInt(TileBoard.timeLeft);
                        out.writeInt(TileBoard.score);
                        out.writeInt(gameView.hintTile1);
                        out.writeInt(gameView.hintTile2);
                        out.writeInt(TileBoard.moveCount);

                        for (int i = 0; i < TileBoard.moveCount; ++i) {
                            out.writeShort(TileBoard.moveStack[i]);
                        }

                        out.writeByte(TileBoard.boardWidth);
                        out.writeByte(TileBoard.boardHeight);
                        out.writeByte(TileBoard.boardDepth);

                        for (int sx = 0; sx < TileBoard.boardWidth; ++sx) {
                            for (int sy = 0; sy < TileBoard.boardHeight; ++sy) {
                                for (int sz = 0; sz < TileBoard.boardDepth; ++sz) {
                                    out.writeByte(TileBoard.board[sx][sy][sz]);
                                }
                            }
                        }

                        result = GameUtil.writeRecord("board" + profileSlot + ".dat", bytes);
                        break;
                    case 6:
                        // All 35 scores come first, then all 35 names, in row order.
                        for (int row = 0; row < 7; ++row) {
                            for (int col = 0; col < 5; ++col) {
                                out.writeInt(scores[row][col]);
                            }
                        }

                        for (int row = 0; row < 7; ++row) {
                            for (int col = 0; col < 5; ++col) {
                                out.writeUTF(scoreNames[row][col]);
                            }
                        }

                        result = GameUtil.writeRecord("localBoard.dat", bytes);
                        break;
                    case 7:
                        int musicFlag;

                        // Music is stored as a 0 or 1 byte, followed by languageIndex.
                        if (!musicOn) {
                            musicFlag = 0;
                        } else {
                            musicFlag = 1;
                        }

                        out.writeByte(musicFlag);
                        out.writeByte(languageIndex);
                        result = GameUtil.writeRecord("options.dat", bytes);
                        break;
                    case 8:
                        for (int i = 0; i < 3; ++i) {
                            out.writeUTF(profileNames[i]);
                            // A name equal to default string 237 is stored with flag true, so
                            // loadData(8) puts back that default in whichever language is active.
                            if (!profileNames[i].equals(font.getString(237))) {
                                out.writeBoolean(false);
                            } else {
                                out.writeBoolean(true);
                            }
                        }

                        result = GameUtil.writeRecord("profiles.dat", bytes);
                        break;
                    case 9:
                        for (int i = 0; i < 30; ++i) {
                            out.writeInt(freeplayBest[i]);
                        }

                        result = GameUtil.writeRecord("freeplay.dat", bytes);
                        break;
                    case 12:
                        for (int i = 0; i < 7; ++i) {
                            out.writeInt(cachedScores[i]);
                        }

                        result = GameUtil.writeRecord("cachedscores.dat", bytes);
                        break;
                    case 13:
                        out.writeUTF(PlayerNameStore.name.toString());
                        result = GameUtil.writeRecord("pcsname.dat", bytes);
                        break;
                    default:
                        result = 0;
                }
            } catch (Exception e) {
                result = 0;
            }

            // Each stream is closed in its own try, so a failed close does not stop the other;
            // close errors are ignored.
            for (int i = 0; i < 2; ++i) {
                try {
                    switch (i) {
                        case 0:
                            if (bytes != null) {
                                bytes.close();
                                bytes = null;
                            }
                            break;
                        case 1:
                            if (out != null) {
                                out.close();
                                out = null;
                            }
                    }
                } catch (IOException e) {
                }
            }

            return result;
        }

        return 0;
    }

    /**
     * Reads record slot into the static fields; slots 1..3 only report whether that profile's save
     * exists. Returns false for an unknown slot, a missing save in slots 1..3, or a failed default
     * write in slot 9. Read errors leave fields partly filled and still return true. Slots 4 and 5
     * return true without reading for profile 0 unless newGame is set.
     */
    public static boolean loadData(int slot) {
        boolean result = true;
        DataInputStream stream = null;

        if ((slot == 4 || slot == 5) && profileSlot == 0 && !newGame) {
            return true;
        }

        ByteArrayInputStream in = null;

        switch (slot) {
            case 1:
            case 2:
            case 3:
                in = GameUtil.readRecord("save" + slot + ".dat");
                if (in != null) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            case 4:
                in = GameUtil.readRecord("save" + profileSlot + ".dat");
                break;
            case 5:
                in = GameUtil.readRecord("board" + profileSlot + ".dat");
                break;
            case 6:
                in = GameUtil.readRecord("localBoard.dat");
                break;
            case 7:
                in = GameUtil.readRecord("options.dat");
                if (in != null) {
                    optionsLoaded = true;
                }
                break;
            case 8:
                in = GameUtil.readRecord("profiles.dat");
                break;
            case 9:
                in = GameUtil.readRecord("freeplay.dat");
                break;
            case 10:
            case 11:
                break;
            case 12:
                in = GameUtil.readRecord("cachedscores.dat");
                break;
            case 13:
                in = GameUtil.readRecord("pcsname.dat");
                break;
            default:
                return false;
        }

        boolean hasData;

        if (in == null) {
            hasData = false;
        } else {
            hasData = true;
        }

        DataInputStream reader;

        try {
            switch (slot) {
                case 4:
                    if (hasData) {
                        reader = new DataInputStream(in);
                        stream = reader;
                        // Level and chapter come back as signed bytes.
                        level = reader.readByte();
                        chapter = reader.readByte();
                        TileBoard.previousTotal = reader.readInt();
                        TileBoard.lives = reader.readInt();
                        expertMode = reader.readBoolean();
                        sfxOn = reader.readBoolean();

                        for (int i = 0; i < 30; ++i) {
                            stats[i] = reader.readInt();
                        }
                    }
                    break;
                case 5:
                    if (hasData) {
                        reader = new DataInputStream(in);
                        stream = reader;
                        TileBoard.timeLeft = reader.readInt();
                        TileBoard.score = reader.readInt();
                        gameView.hintTile1 = reader.readInt();
                        gameView.hintTile2 = reader.readInt();
                        TileBoard.moveCount = reader.readInt();

                        // moveStack must hold moveCount entries.
                        for (int i = 0; i < TileBoard.moveCount; ++i) {
                            TileBoard.moveStack[i] = reader.readShort();
                        }

                        // The three bytes were written as width, height and depth, so the indexes
                        // follow the same x, y, z order that saveData used.
                        byte layers = reader.readByte();
                        byte rows = reader.readByte();
                        byte cols = reader.readByte();

                        for (int layer = 0; layer < layers; ++layer) {
                            for (int row = 0; row < rows; ++row) {
                                for (int k = 0; k < cols; ++k) {
                                    byte tile = reader.readByte();
                                    if (slot == 5) {
                                        TileBoard.board[layer][row][k] = tile;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    // Default table: row 0 holds 24000, 19500, 15000, 10500 and 6000, every other
                    // row 4000, 3250, 2500, 1750 and 1000, with names from playerNames by rank.
                    scoreNames = new String[7][5];
                    scores = new int[7][5];
                    if (hasData && !forceDefaultScores) {
                        reader = new DataInputStream(in);
                        stream = reader;

                        int row;

                        for (row = 0; row < 7; ++row) {
                            for (int col = 0; col < 5; ++col) {
                                scores[row][col] = reader.readInt();
                            }
                        }

                        for (row = 0; row < 7; ++row) {
                            for (int col = 0; col < 5; ++col) {
                                scoreNames[row][col] = reader.readUTF();
                            }
                        }
                    } else {
                        forceDefaultScores = false;

                        for (int i = 0; i < 7; ++i) {
                            for (int rank = 0; rank < 5; ++rank) {
                                if (i == 0) {
                                    scores[i][rank] = 24000 - rank * 6 * 750;
                                    scoreNames[i][rank] = playerNames[rank];
                                } else {
                                    scores[i][rank] = 4000 - rank * 750;
                                    scoreNames[i][rank] = playerNames[rank];
                                }
                            }
                        }
                    }
                    break;
                case 7:
                    if (hasData) {
                        reader = new DataInputStream(in);
                        stream = reader;
                        if (reader.readByte() == 0) {
                            musicOn = false;
                        } else {
                            musicOn = true;
                        }

                        languageIndex = reader.readByte();
                    }
                    break;
                case 8:
                    if (hasData) {
                        reader = new DataInputStream(in);
                        stream = reader;

                        for (int i = 0; i < 3; ++i) {
                            profileNames[i] = reader.readUTF();
                            // A set flag replaces the stored name with string 237 in the active
                            // language.
                            if (reader.readBoolean()) {
                                profileNames[i] = font.getString(237);
                            }
                        }
                    } else {
                        for (int i = 0; i < 3; ++i) {
                            profileNames[i] = font.getString(237);
                        }
                    }
                    break;
                case 9:
                    if (hasData) {
                        reader = new DataInputStream(in);
                        stream = reader;

                        for (int i = 0; i < 30; ++i) {
                            freeplayBest[i] = reader.readInt();
                        }
                    } else {
                        // With no file, the current values (1000 each from the constructor) are
                        // written to create it.
                        if (saveData((byte) 9) != 0) {
                            result = false;
                        }
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    if (slot == 10) {
                        InputStream langStream = midlet.getClass().getResourceAsStream("/langs.utf8");

                        if (langStream != null) {
                            StringBuffer buffer = new StringBuffer();
                            int commaCount = 0;
                            int charCode = 0;

                            try {
                                // Reads one byte at a time until end of stream, counting commas.
                                while (charCode >= 0) {
                                    charCode = langStream.read();
                                    if (charCode >= 0) {
                                        buffer.append((char) charCode);
                                        if ((char) charCode == ',') {
                                            ++commaCount;
                                        }
                                    }
                                }
                                langStream.close();

                                // The trailing comma is dropped so the count matches the pairs;
                                // for example a list of two pairs ending in a comma has 4 commas,
                                // then 3, and langCount is (3 >> 1) + 1 = 2.
                                if (buffer.charAt(buffer.length() - 1) == ',') {
                                    buffer.deleteCharAt(buffer.length() - 1);
                                    --commaCount;
                                }

                                // The file holds comma-separated name/code pairs
                                langCount = (commaCount >> 1) + 1;
                                langTable = new StringBuffer[langCount][2];

                                int charIndex;

                                // Quotes and spaces are removed; the index steps back after each
                                // deletion so the character shifted into place is checked too.
                                for (charIndex = 0; charIndex < buffer.length(); ++charIndex) {
                                    if (buffer.charAt(charIndex) == '"' || buffer.charAt(charIndex) == ' ') {
                                        buffer.deleteCharAt(charIndex);
                                        --charIndex;
                                    }
                                }

                                String value = buffer.toString();
                                charIndex = -1;

                                // Each entry takes the text up to the next comma as its name and
                                // up to the following comma, or the end, as its code; charIndex
                                // carries the last comma's position into the next entry.
                                for (int entry = 0; entry < langCount; ++entry) {
                                    int start = charIndex + 1;
                                    int commaPos = value.indexOf(",", start);
                                    int valueStart = commaPos + 1;

                                    langTable[entry][0] = new StringBuffer(value.substring(start, commaPos));
                                    charIndex = value.indexOf(",", valueStart);
                                    if (charIndex >= 0) {
                                        langTable[entry][1] = new StringBuffer(value.substring(valueStart, charIndex));
                                    } else {
                                        langTable[entry][1] = new StringBuffer(value.substring(valueStart));
                                    }
                                }

                                // With only one language it is chosen at once.
                                if (langCount == 1) {
                                    languageIndex = langCodeToId(0);
                                }
                            } catch (Exception e) {
                                // Any parse failure leaves a single language.
                                langCount = 1;
                            }
                        } else {
                            langCount = 1;
                        }
                    } else if (slot == 11) {
                        // This scans all three save slots to find the highest chapter reached,
                        // which maxChapter holds (free play compares it with freePlayChapter). The
                        // second byte is chapter, the chapter of the saved level. A set first
                        // boolean (the story was finished) raises it to 6, the last chapter, and a
                        // higher saved chapter replaces it.
                        for (int saveSlot = 1; saveSlot <= 3; ++saveSlot) {
                            ByteArrayInputStream record = GameUtil.readRecord("save" + saveSlot + ".dat");
                            boolean hasSaveData;

                            if (record != null) {
                                hasSaveData = true;
                            } else {
                                hasSaveData = false;
                            }

                            if (hasSaveData) {
                                DataInputStream saveReader = new DataInputStream(record);

                                stream = saveReader;
                                saveReader.readByte();
                                byte savedLevel = saveReader.readByte();
                                saveReader.readInt();
                                saveReader.readInt();
                                if (saveReader.readBoolean()) {
                                    maxChapter = 6;
                                }

                                if (savedLevel >= maxChapter) {
                                    maxChapter = savedLevel;
                                }
                            }

                            in = record;
                        }
                    } else if (slot == 12) {
                        // Seven zeros when no record exists.
                        cachedScores = new int[7];
                        if (hasData) {
                            reader = new DataInputStream(in);
                            stream = reader;

                            for (int i = 0; i < 7; ++i) {
                                cachedScores[i] = reader.readInt();
                            }
                        } else {
                            for (int i = 0; i < 7; ++i) {
                                cachedScores[i] = 0;
                            }
                        }
                    } else if (slot == 13) {
                        if (hasData) {
                            reader = new DataInputStream(in);
                            stream = reader;
                            PlayerNameStore.name = new StringBuffer();
                            PlayerNameStore.name.append(reader.readUTF());
                        } else {
                            // null marks that no name is stored.
                            PlayerNameStore.name = null;
                        }
                    }
            }
        } catch (Exception e) {
            // Read errors still return true, keeping whatever fields were already read.
            result = true;
        } finally {
            // Both the byte stream and the data reader are closed, each in its own try.
            for (int i2 = 0; i2 < 2; ++i2) {
                try {
                    switch (i2) {
                        case 0:
                            if (in != null) {
                                in.close();
                                in = null;
                            }
                            break;
                        case 1:
                            if (stream != null) {
                                stream.close();
                                stream = null;
                            }
                    }
                } catch (IOException e) {
                }
            }
        }

        return result;
    }
}
