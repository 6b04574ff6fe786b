/*
 * Runs the menu and screen flow of a MIDP game on top of GameCanvas, TileBoard, GameUtil,
 * KeyCanvas and BitmapFont, and shares most of its state with them through static fields. Each
 * screen is a sequence of shorts read from /seq.bin by loadSequence, which drops entries whose
 * condition fails in evaluateCondition, resets the selection and soft keys from the header, and
 * lets applyState finish the layout. Each frame, update reads keys or timers, takes a command and
 * argument from the chosen entry, and passes them to handleCommand. handleCommand changes game
 * flags, saves records, and moves the commandStack history, usually ending in another
 * loadSequence. paint then draws the current sequence through paintScreen and paintItem while
 * needsRedraw is set. The constructor has to run before anything else, because it loads the first
 * sequence and creates the text buffers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds the per-screen timers and scratch buffers, while navigation state is static
 * and shared, so the constructor's setup affects every later call.
 */
public class GameCore {
   /**
    * Shared scratch buffer. paintItem uses it for truncated high-score names, and draws it as the
    * entry text on type 1 and 2 screens when the text id is negative.
    */
   public static final StringBuffer scratchText = new StringBuffer();
   public static final StringBuffer textBuffer = new StringBuffer();
   /**
    * Set by loadSequence and consumed once by update, which then restarts lastTapTime and zeroes
    * the countdown, so every newly loaded sequence is timed from its first frame.
    */
   private static boolean firstFrame;
   /**
    * Navigation history of sequence ids, with stackTop indexing the top. The constructor fills
    * every slot with -2, and command 37 stores -1 beneath a menu opened from gameplay so that
    * command 2 can tell, when it pops onto that slot, that it must return to the game.
    */
   public static int[] commandStack = new int[8];
   /**
    * Current screen record. It holds eight header shorts (id, screen type, title or image id, left
    * and right soft keys, entry count, default selection, timeout in milliseconds) followed by
    * four shorts per entry (text id, command, argument, condition). loadSequence replaces it
    * whole, and applyState and update edit it in place.
    */
   public static short[] sequenceData;
   /**
    * Four editable text buffers created by the constructor. Text-input screens edit row
    * selectedIndex >> 1, and command 38 takes the profile name from row 0.
    */
   public static StringBuffer[] textLines = new StringBuffer[4];
   /**
    * Set whenever something visible changes. paint draws only while it is set and clears it after
    * a full pass.
    */
   public static boolean needsRedraw;
   /**
    * Set by loadSequence so that the next paint starts from a full redraw with the partial-draw
    * flags cleared.
    */
   public static boolean resetPending;
   /**
    * When set, paint skips the background and redraws only the rows at selectedIndex and
    * previousIndex, each over its own clipped background.
    */
   public static boolean hideCursor;
   /**
    * On text-input screens, this suppresses the background and the label rows in paint.
    */
   public static boolean pendingInput;
   /**
    * Makes applyState pass true and list id -1 to GameUtil.init on type 2 and 3 screens.
    * loadSequence clears it for every sequence except 24.
    */
   public static boolean needsReload = false;
   /**
    * Height of image 28, read on first use. Menu rows for screenId other than 6 are fitted inside
    * it.
    */
   public static int cachedHeight = -1;
   public static int selectedIndex;
   /**
    * Row to repaint next to the new selection during a partial redraw.
    */
   public static int previousIndex;
   /**
    * Id of the last sequence given to loadSequence. It is -99 until the first load.
    */
   public static int loadedSequence = -99;
   /**
    * Index of the first entry shown in the scrolled list window.
    */
   public static int firstVisible;
   public static int sequenceState;
   /**
    * -1 means the stack is empty. Command 0 moves it to 0 on the first push.
    */
   public static int stackTop = -1;
   /**
    * Number of rows that fit in the list window. applyState computes it from image and font
    * heights.
    */
   public static int visibleRows = 1;
   /**
    * Follow-up code stored by command 58 and dispatched by command 59.
    */
   public static int followUp = -1;
   /**
    * Inverse of applyState's last result. While it is set, paint draws nothing and update calls
    * applyState again.
    */
   private boolean dirty;
   /**
    * True when the header timeout is positive. update then fires the selected entry once that many
    * milliseconds have passed.
    */
   private boolean timed;
   /**
    * Time of the current sequence's first update frame, used as the base for the header timeout.
    */
   public long lastTapTime;
   /**
    * Per-instance scratch buffer for score values and composed lines drawn in paint and paintItem.
    */
   public StringBuffer inputText = new StringBuffer();
   /**
    * Countdown in milliseconds for sequence 20. 0 means the countdown has not started, so a value
    * that reaches exactly 0 is moved to -1.
    */
   public long timerRemaining;
   /**
    * Whether update has asked GameUtil to load the current level preview on the type 50 screen.
    */
   public boolean previewRequested = false;
   public long lastTick;
   public long currentTime;

   /**
    * Returns false in every case, so update always proceeds.
    */
   public boolean isBlocked() {
      return false;
   }

   /**
    * Turns the condition code stored in a sequence entry into yes or no from GameCanvas flags;
    * codes with no case return false. Codes 21 to 32 call GameCanvas.loadData for profile slots 1
    * to 3 on every evaluation, so filtering a sequence does that loading work. Codes 24 to 32
    * further split a slot that loads by resumeFromSave and freePlay.
    */
   public boolean evaluateCondition(int cond) {
      switch(cond) {
      // These codes are unconditional, so entries carrying them always pass the filter in
      // loadSequence. Code 6 is also used elsewhere in this class as a test, and that test is
      // therefore always true.
      case 0:
      case 6:
      case 18:
      case 36:
      case 39:
         return true;
      case 1:
         return GameCanvas.optionsLoaded;
      case 2:
         if (GameCanvas.langCount > 1) {
            return true;
         }
         break;
      case 9:
         return GameCanvas.musicOn;
      case 10:
         if (!GameCanvas.musicOn) {
            return true;
         }
         break;
      case 15:
         if (!GameCanvas.optionsLoaded) {
            return true;
         }
         break;
      case 20:
         return GameCanvas.resumeFromSave;
      // True when loadData(1) returns false; codes 22 and 23 do the same for slots 2 and 3.
      case 21:
         if (!GameCanvas.loadData(1)) {
            return true;
         }
         break;
      case 22:
         if (!GameCanvas.loadData(2)) {
            return true;
         }
         break;
      case 23:
         if (!GameCanvas.loadData(3)) {
            return true;
         }
         break;
      case 24:
         if (GameCanvas.loadData(1) && !GameCanvas.resumeFromSave) {
            return true;
         }
         break;
      case 25:
         if (GameCanvas.loadData(2) && !GameCanvas.resumeFromSave) {
            return true;
         }
         break;
      case 26:
         if (GameCanvas.loadData(3) && !GameCanvas.resumeFromSave) {
            return true;
         }
         break;
      case 27:
         if (GameCanvas.loadData(1) && GameCanvas.resumeFromSave && !GameCanvas.freePlay) {
            return true;
         }
         break;
      case 28:
         if (GameCanvas.loadData(2) && GameCanvas.resumeFromSave && !GameCanvas.freePlay) {
            return true;
         }
         break;
      case 29:
         if (GameCanvas.loadData(3) && GameCanvas.resumeFromSave && !GameCanvas.freePlay) {
            return true;
         }
         break;
      // This reduces to loadData(1) && !resumeFromSave && freePlay, which is the same shape as
      // codes 31 and 32.
      case 30:
         if (GameCanvas.loadData(1) && !GameCanvas.resumeFromSave) {
            if (!GameCanvas.freePlay) {
               return false;
            }

            return true;
         }
         break;
      case 31:
         if (GameCanvas.loadData(2) && !GameCanvas.resumeFromSave && GameCanvas.freePlay) {
            return true;
         }
         break;
      case 32:
         if (GameCanvas.loadData(3) && !GameCanvas.resumeFromSave && GameCanvas.freePlay) {
            return true;
         }
         break;
      case 33:
         return GameCanvas.freePlay;
      case 34:
         if (!GameCanvas.freePlay) {
            return true;
         }
         break;
      case 37:
         return GameCanvas.catalogLinked;
      // Codes 43 and 44 give the same answer: true outside demo mode.
      case 43:
         if (!GameCanvas.demoMode) {
            return true;
         }
         break;
      case 44:
         if (!GameCanvas.demoMode) {
            return true;
         }
         break;
      // Negation of code 46, evaluated recursively.
      case 45:
         if (!this.evaluateCondition(46)) {
            return true;
         }
         break;
      // If the property lookup yields null, calling equals throws, and the catch turns that, like
      // any other exception here, into false.
      case 46:
         try {
            return GameCanvas.midlet.getAppProperty("LANGUAGE").equals("EN");
         } catch (Exception e) {
            return false;
         }
      }

      return false;
   }

   /**
    * Dispatches a numbered command taken from a sequence entry or issued by another command. arg1
    * is usually a sequence id or an option, and arg2 a count of stack entries to drop. Commands
    * call each other recursively, and most end by moving the navigation stack and loading a
    * sequence, so the order of stack changes and GameCanvas.setScreen calls inside a case matters.
    * Commands without a case do nothing.
    */
   public void handleCommand(int command, int arg1, int arg2) {
      switch(command) {
      case 0:
         // Command 0 pushes arg1. If the top already holds arg1 the slot is reused, so opening the
         // same screen twice does not grow the stack: [28] plus 28 stays [28], while [28] plus 9
         // becomes [28, 9] with stackTop 1.
         if (stackTop >= 0) {
            if (stackTop >= 0 && commandStack[stackTop] != arg1) {
               stackTop++;
            }
         } else {
            stackTop = 0;
         }

         commandStack[stackTop] = arg1;
         this.loadSequence(commandStack[stackTop]);
         return;
      case 1:
         // Playback is stopped before exit, and soundPlayer may not exist yet.
         if (GameCanvas.soundPlayer != null) {
            GameCanvas.soundPlayer.stopPlayback();
         }

         GameCanvas.exitApp();
         return;
      case 2:
         // Command 2 pops |arg1| entries, clamped at the bottom slot. Landing on a -1 marker means
         // the menu was opened from gameplay: stackTop steps below the marker, that sequence is
         // reloaded and the game screen resumes. For example, [9, -1, 34] with stackTop 2 and arg1
         // 1 lands on -1, drops to index 0, loads 9 and calls setScreen(2).
         stackTop -= Math.abs(arg1);
         if (stackTop < 0) {
            stackTop = 0;
         }

         if (commandStack[stackTop] == -1) {
            --stackTop;
            this.loadSequence(commandStack[stackTop]);
            GameCanvas.resumeFromSave = true;
            // Outside free play, the profile slot is reloaded through loadData(4) before the game
            // screen returns.
            if (!GameCanvas.freePlay) {
               GameCanvas.loadData(4);
            }

            GameCanvas.setScreen(2);
            return;
         }

         this.loadSequence(commandStack[stackTop]);
         return;
      case 3:
      // Commands 3 and 4 both leave free play: 3 starts at level 1 in normal mode, and 4 keeps the
      // level and sets resumeFromSave. Both clear the running totals when the game view exists,
      // put the three profile names into BitmapFont text slots 0 to 2, and push sequence 26.
      case 4:
         GameCanvas.freePlay = false;
         if (command == 3) {
            GameCanvas.level = 1;
            GameCanvas.expertMode = false;
         } else {
            GameCanvas.resumeFromSave = true;
         }

         if (GameCanvas.gameView != null) {
            TileBoard.previousTotal = 0;
            TileBoard.score = 0;
         }

         BitmapFont.setText(0, GameCanvas.profileNames[0]);
         BitmapFont.setText(1, GameCanvas.profileNames[1]);
         BitmapFont.setText(2, GameCanvas.profileNames[2]);
         this.handleCommand(0, 26, 0);
         return;
      case 5:
         // A chapter beyond maxChapter cannot be played, so sequence 32 is shown with
         // freePlayChapter - 1 in number slot 0 instead.
         if (GameCanvas.maxChapter < GameCanvas.freePlayChapter) {
            BitmapFont.setNumber(0, GameCanvas.freePlayChapter - 1);
            this.handleCommand(0, 32, 0);
            return;
         }

         // Free play starts on the chosen level with five lives and a zero score. It switches
         // straight to screen 2 without touching the navigation stack.
         GameCanvas.freePlay = true;
         GameCanvas.resumeFromSave = false;
         GameCanvas.newGame = false;
         GameCanvas.sfxOn = false;
         if (GameCanvas.gameView != null) {
            TileBoard.previousTotal = 0;
            TileBoard.score = 0;
            TileBoard.lives = 5;
         }

         // The level number comes from the chapter and stage picked on the selection screen. For
         // example, chapter 2, stage 3 gives level 8.
         GameCanvas.level = (GameCanvas.freePlayChapter - 1) * 5 + GameCanvas.freePlayStage;
         GameCanvas.chapter = GameCanvas.freePlayChapter;
         GameCanvas.setScreen(2);
         return;
      case 6: {
         // The link is built from application properties: arg1 49 joins two properties, and any
         // other value uses a single one. GameCanvas.screen pops one screen first, and a result of
         // 2 from KeyInput.open exits the app.
         StringBuffer url = new StringBuffer();
         if (arg1 == 49) {
            url.append(GameCanvas.midlet.getAppProperty("PCS-Game-Lobby-URI"));
            url.append(GameCanvas.midlet.getAppProperty("PCS-Game-Main"));
         } else {
            url.append(GameCanvas.midlet.getAppProperty("UNITYGAMECATALOGURL"));
         }

         GameCanvas.screen.handleCommand(2, 1, -1);
         if (KeyInput.open(url.toString()) == 2) {
            GameCanvas.exitApp();
            return;
         }
         break;
      }
      case 9: {
         // Toggling music changes which entries conditions 9 and 10 keep, so the current sequence
         // is reloaded. The saved selection is put back because loadSequence resets selectedIndex
         // to the header default. On screen 1 the music loop starts, and elsewhere sound 11 plays
         // once. A failed save only sets saveFailed.
         int savedIndex = selectedIndex;
         if (!GameCanvas.musicOn) {
            GameCanvas.musicOn = true;
            if (GameCanvas.screenId != 1) {
               GameCanvas.soundPlayer.playOnce(11);
            } else {
               GameCanvas.soundPlayer.playLoop(9);
            }
         } else {
            GameCanvas.musicOn = false;
            GameCanvas.soundPlayer.stopPlayback();
         }

         if (GameCanvas.saveData((byte) 7) != 0) {
            GameCanvas.saveFailed = true;
         }

         this.loadSequence(sequenceData[0]);
         selectedIndex = savedIndex;
         return;
      }
      case 12:
         // Command 12 comes from the language entries built in applyState, whose argument is the
         // language id. After pushing resource ids to GameUtil, it returns to the previous screen
         // when one exists below the top; otherwise it continues the startup flow with command 32.
         GameCanvas.languageIndex = arg1;
         GameUtil.push(29, 1);
         GameUtil.push(3, 1);
         GameUtil.push(4, 1);
         if (GameCanvas.communityEnabled) {
            this.handleCommand(33, GameCanvas.languageIndex, -1);
         }

         if (stackTop >= 1) {
            this.handleCommand(2, 1, -1);
         } else {
            this.handleCommand(32, -1, -1);
         }

         if (!GameCanvas.demoMode && GameCanvas.saveData((byte) 7) != 0) {
            GameCanvas.saveFailed = true;
         }
         break;
      case 13:
         // Resets the free play picker to chapter 1, stage 1 and difficulty label 148, restarts
         // the menu music if it is on but silent, then pushes sequence 9.
         GameCanvas.loadData(11);
         GameCanvas.freePlayStage = 1;
         GameCanvas.freePlayChapter = 1;
         selectedIndex = 0;
         GameCanvas.expertMode = false;
         GameCanvas.difficultyLabel = 148;
         if (GameCanvas.musicOn && !GameCanvas.soundPlayer.active) {
            GameCanvas.soundPlayer.playLoop(9);
         }

         this.handleCommand(0, 9, -1);
         return;
      case 14:
         // Acts only when a left soft key is assigned. update removes that soft key while a row
         // other than the level picker is selected on the type 50 screen.
         if (KeyCanvas.getSoftKey(0) != -1) {
            this.handleCommand(5, -1, -1);
            return;
         }
         break;
      case 15:
         // Chapter progression. Once the chapter has been shown and is past 7, a new round starts
         // with command 47. A chapter not shown yet is recorded and announced by switching to
         // screen 4 and replacing the top with sequence 10. Otherwise play continues through
         // command 16.
         if (GameCanvas.shownChapter == GameCanvas.chapter && GameCanvas.shownChapter > 7) {
            this.handleCommand(47, -1, -1);
            return;
         }

         if (GameCanvas.shownChapter < GameCanvas.chapter) {
            GameCanvas.shownChapter = GameCanvas.chapter;
            GameCanvas.setScreen(4);
            this.handleCommand(24, 10, 1);
            return;
         }

         this.handleCommand(16, -1, -1);
         return;
      case 16:
         // Levels 1 to 30 are played on screen 2; above that, sequence 15 replaces the top
         // instead.
         if (GameCanvas.level <= 30) {
            if (GameCanvas.musicOn) {
               GameCanvas.soundPlayer.stopPlayback();
            }

            GameCanvas.setScreen(2);
            return;
         }

         this.handleCommand(24, 15, 1);
         return;
      case 17:
         if (GameCanvas.level > 30) {
            this.handleCommand(24, 15, 1);
            return;
         }
         break;
      case 19:
         // TileBoard.state 73 becomes -2 and every other state becomes 0 before play resumes over
         // the popped menu.
         GameCanvas.gameView.redrawRequested = true;
         GameCanvas.gameView.gameOver = false;
         if (TileBoard.state == 73) {
            TileBoard.state = -2;
         } else {
            TileBoard.state = 0;
         }

         this.handleCommand(2, 1, -1);
         GameCanvas.setScreen(2);
         return;
      case 21:
         GameCanvas.setScreen(2);
         GameCanvas.gameView.redrawRequested = true;
         GameCanvas.gameView.gameOver = false;
         GameCanvas.savedKeyA = 25;
         // savedKeyB gets 96 only when moves have been made, the game view is not running and its
         // mode is not 35; otherwise it is -1. Command 21 then falls into command 49's single pop.
         GameCanvas.savedKeyB = TileBoard.moveCount > 0 && !GameCanvas.gameView.running && GameCanvas.gameView.mode != 35 ? 96 : -1;
         // fall through
      case 49:
         this.handleCommand(2, 1, -1);
         return;
      case 23:
         // Pushes sequence 14.
         this.handleCommand(0, 14, -1);
         return;
      case 24:
         // Command 24 replaces rather than pushes. It drops |arg2| - 1 entries and writes arg1 at
         // the new top, or steps down when the entry just below already holds arg1. With stackTop
         // 3 and arg2 1 the top slot is overwritten. With arg2 8, stackTop becomes 3 - 8 + 1 = -4,
         // clamped to 0, leaving arg1 alone at the bottom. [9, 14] with arg1 9 and arg2 1 drops
         // back to index 0 instead of storing 9 twice.
         stackTop = stackTop - Math.abs(arg2) + 1;
         if (stackTop < 0) {
            stackTop = 0;
         }

         if (stackTop > 0 && commandStack[stackTop - 1] == arg1) {
            --stackTop;
         } else {
            commandStack[stackTop] = arg1;
         }

         this.loadSequence(arg1);
         return;
      case 27:
         // Startup music choice: arg1 1 turns music on and any other value turns it off. The top
         // becomes sequence 29 before the GameUtil pushes and the move to screen 1.
         GameCanvas.musicOn = arg1 == 1;
         this.handleCommand(24, 29, 1);
         GameUtil.push(29, 1);
         GameUtil.push(27, 1);
         GameCanvas.setScreen(1);
         return;
      case 32: {
         // Startup flow. Sequence 28 is popped first when it is current. With several languages
         // and none chosen, language menu 6 replaces the top. Otherwise, with community features
         // on, command 31 or sequence 19 runs depending on Settings.skipStartupCheck. Failing
         // both, sequence 20 is shown.
         boolean handled = false;
         if (sequenceData[0] == 28) {
            this.handleCommand(2, 1, 0);
         }

         if (GameCanvas.languageIndex == 0 && this.evaluateCondition(7)) {
            GameCanvas.languageIndex = 1;
            if (!GameCanvas.demoMode && GameCanvas.saveData((byte) 7) != 0) {
               GameCanvas.saveFailed = true;
            }
         }

         if (this.evaluateCondition(2) && GameCanvas.languageIndex == 0) {
            handled = true;
            this.handleCommand(24, 6, 1);
         } else if (GameCanvas.communityEnabled) {
            handled = true;
            if (!Settings.skipStartupCheck) {
               this.handleCommand(31, -1, -1);
            } else {
               this.handleCommand(24, 19, 1);
            }
         }

         if (!handled) {
            this.handleCommand(24, 20, 1);
            return;
         }
         break;
      }
      case 37:
         // Command 37 with arg1 0 leaves gameplay for the main menu, stopping a running timed game
         // first. From sequences 35 or 33 the level is reset to full time and saved as records 4
         // and 5; because of ||, record 5 is written only when record 4 returns 0. The final
         // command 24 with arg2 8 leaves a single stack entry and shows sequence 0.
         if (arg1 == 0) {
            if (TileBoard.timeLeft > 0 && GameCanvas.gameView.running) {
               GameCanvas.gameView.setMode(1);
               GameCanvas.gameView.running = false;
            }

            if (sequenceData[0] == 35 || sequenceData[0] == 33) {
               if (sequenceData[0] == 35) {
                  GameCanvas.gameView.loadLevel(false);
               }

               TileBoard.timeLeft = 570;
               if (!GameCanvas.demoMode && (GameCanvas.saveData((byte) 4) != 0 || GameCanvas.saveData((byte) 5) != 0)) {
                  GameCanvas.saveFailed = true;
               }
            }

            GameCanvas.freePlay = false;
            GameCanvas.gameView.frozen = false;
            TileBoard.paused = false;
            GameCanvas.gameView.outOfTime = false;
            GameCanvas.gameView.gameOver = false;
            this.handleCommand(24, arg1, 8);
         } else {
            // Any other arg1 opens menu arg1 over the game. Progress is saved when the game view
            // is idle, a running story game is stopped, and a -1 marker is pushed above the
            // current top. Because -1 is then on top, command 0 stores arg1 one slot higher, so
            // command 2 can later land on the marker and resume play.
            GameCanvas.newGame = true;
            if (!GameCanvas.gameView.running) {
               if (!GameCanvas.demoMode && !GameCanvas.freePlay && (GameCanvas.saveData((byte) 4) != 0 || GameCanvas.saveData((byte) 5) != 0)) {
                  GameCanvas.saveFailed = true;
               }
            } else if (!GameCanvas.freePlay) {
               GameCanvas.gameView.running = false;
            }

            ++stackTop;
            if (stackTop < 0) {
               stackTop = 0;
            }

            commandStack[stackTop] = -1;
            this.handleCommand(0, arg1, 1);
         }

         GameCanvas.setScreen(1);
         return;
      case 38:
         // Stores the name typed into row 0 as the current profile's name and clears the buffer.
         // It then resets the run to fresh totals and saves records 8 and 4 outside demo mode.
         // Finally it pops five screens and continues to the free play menu or into the story
         // through command 15.
         GameCanvas.profileNames[GameCanvas.profileSlot - 1] = textLines[0].toString();
         textLines[0].setLength(0);
         if (GameCanvas.gameView != null) {
            TileBoard.previousTotal = 0;
            TileBoard.score = 0;
            TileBoard.timeLeft = 570;
            TileBoard.lives = 5;
         }

         GameCanvas.sfxOn = false;
         if (!GameCanvas.demoMode && GameCanvas.saveData((byte) 8) != 0) {
            GameCanvas.saveFailed = true;
         }

         if (!GameCanvas.demoMode && GameCanvas.saveData((byte) 4) != 0) {
            GameCanvas.saveFailed = true;
         }

         this.handleCommand(2, 5, -1);
         if (GameCanvas.freePlay) {
            this.handleCommand(0, 9, -1);
            return;
         }

         this.handleCommand(15, -1, -1);
         return;
      case 39:
         // Leaving free play and expert mode applies to every arg1 range below.
         GameCanvas.freePlay = false;
         GameCanvas.expertMode = false;
         // arg1 1–3 starts a new profile in slot arg1 with a default name. arg1 4–6 edits slot
         // arg1 - 3. Any other value (7–9) resumes slot arg1 - 6 from its save.
         if (arg1 > 0 && arg1 <= 6) {
            GameCanvas.shownChapter = -1;
            GameCanvas.level = 1;
            GameCanvas.chapter = 1;
            GameCanvas.resumeFromSave = false;
            GameCanvas.sfxOn = false;
            TileBoard.lives = 5;

            // A new or edited profile restarts at level 1 with all 30 per-level scores cleared.
            for(int i = 0; i < 30; ++i) {
               GameCanvas.stats[i] = 0;
            }

            textLines[0].setLength(0);
            if (arg1 > 0 && arg1 <= 3) {
               GameCanvas.profileSlot = arg1;
               textLines[0].append("Kwazi");
               this.handleCommand(0, 27, -1);
               return;
            }

            GameCanvas.profileSlot = arg1 - 3;
            // append returns the same buffer, so row 0 holds the profile's current name for
            // editing on sequence 31.
            textLines[0] = textLines[0].append(GameCanvas.profileNames[GameCanvas.profileSlot - 1]);
            this.handleCommand(0, 31, -1);
            return;
         }

         // Resuming reads the slot back through loadData(4) and marks its chapter as shown, so
         // command 15 does not announce it again. It then pops eight screens, clamped to the
         // bottom, and enters the game.
         GameCanvas.resumeFromSave = true;
         GameCanvas.profileSlot = arg1 - 6;
         GameCanvas.loadData(4);
         GameCanvas.shownChapter = GameCanvas.chapter;
         this.handleCommand(2, 8, -1);
         GameCanvas.setScreen(2);
         return;
      case 40:
         GameCanvas.freePlay = false;
         // Ends the current game, moves to screen 1 and has GameCanvas.screen replace the top with
         // sequence 9, with arg2 2 lowering stackTop by one first.
         GameCanvas.gameView.gameOver = false;
         GameCanvas.gameView.running = false;
         GameCanvas.setScreen(1);
         GameCanvas.screen.handleCommand(24, 9, 2);
         return;
      case 41:
         GameCanvas.sfxOn = false;
         // Puts lives into number slot 0 for sequence 33, which replaces the top.
         BitmapFont.setNumber(0, TileBoard.lives);
         this.handleCommand(24, 33, 1);
         return;
      case 42:
         GameCanvas.gameView.frozen = false;
         // Restarts the current level. soundReady is false only when the menu was sequence 34. The
         // score, time and move count are reset, the menu is popped and the level is reloaded.
         GameCanvas.soundReady = sequenceData[0] != 34;
         TileBoard.score = 0;
         GameCanvas.gameView.outOfTime = false;
         TileBoard.paused = false;
         GameCanvas.sfxOn = false;
         TileBoard.timeLeft = 570;
         TileBoard.moveCount = 0;
         this.handleCommand(2, 1, -1);
         GameCanvas.gameView.loadLevel(false);
         return;
      case 43:
         // Resumes after a pause menu: it pops the menu, unpauses, sets game view mode 23 and
         // marks the view playing on screen 2.
         this.handleCommand(2, 1, -1);
         TileBoard.paused = false;
         GameCanvas.gameView.gameOver = false;
         GameCanvas.gameView.setMode(23);
         GameCanvas.gameView.redrawRequested = true;
         GameCanvas.setScreen(2);
         GameCanvas.gameView.playing = true;
         return;
      case 44:
         // Pauses the board and pushes sequence 34 with lives in number slot 0.
         BitmapFont.setNumber(0, TileBoard.lives);
         TileBoard.paused = true;
         this.handleCommand(0, 34, 0);
         return;
      case 45:
         GameCanvas.gameView.frozen = true;
         this.handleCommand(24, 35, 1);
         break;
      case 46:
         // Runs after a level result. Command 54 has already advanced GameCanvas.level, so (level
         // - 1) % 5 == 0 means a five-level chapter was just finished: finishing level 5 gives
         // level 6, and 5 % 5 == 0. Any other level continues through command 15.
         if (!GameCanvas.freePlay) {
            // From result sequence 37, the level score is added to the running total.
            if (sequenceData[0] == 37) {
               TileBoard.previousTotal += TileBoard.score;
            }

            if ((GameCanvas.level - 1) % 5 != 0) {
               this.handleCommand(15, -1, -1);
               return;
            }

            // From sequence 37 at a chapter end, summary sequence 38 replaces the top; the
            // high-score step below runs only when the current sequence is not 37.
            if (sequenceData[0] == 37) {
               this.handleCommand(24, 38, 1);
               return;
            }

            // Chapter total of the five levels just played. With level 6 it sums stats[4] down to
            // stats[0], the scores command 54 stored for levels 1 to 5.
            int total = 0;

            for(int s = 0; s < 5; ++s) {
               total += GameCanvas.stats[GameCanvas.level - 1 - s - 1];
            }

            // Condition 6 is always true, so this block runs exactly when demo mode is off.
            if (!this.evaluateCondition(6) || this.evaluateCondition(43)) {
               GameCanvas.loadData(6);

               for(int s = 0; s < 5; ++s) {
                  // Inserts the total into this chapter's five-rank table, which is sorted high to
                  // low. The first rank whose score is not above the total takes it, lower ranks
                  // shift down and the last drops off: [50, 40, 30, 20, 10] with 35 becomes [50,
                  // 40, 35, 30, 20]. A tie ranks above the existing equal score, and a total below
                  // all five is not stored.
                  if (total < GameCanvas.scores[GameCanvas.chapter - 1][s]) {
                     continue;
                  }

                  for(int j = 4; j > s; --j) {
                     GameCanvas.scoreNames[GameCanvas.chapter - 1][j] = GameCanvas.scoreNames[GameCanvas.chapter - 1][j - 1];
                     GameCanvas.scores[GameCanvas.chapter - 1][j] = GameCanvas.scores[GameCanvas.chapter - 1][j - 1];
                  }

                  GameCanvas.scoreNames[GameCanvas.chapter - 1][s] = GameCanvas.profileNames[GameCanvas.profileSlot - 1];
                  GameCanvas.scores[GameCanvas.chapter - 1][s] = total;
                  break;
               }

               if (!GameCanvas.demoMode && GameCanvas.saveData((byte) 6) != 0) {
                  GameCanvas.saveFailed = true;
               }

               // The tables are released after saving; applyState reloads them through loadData(6)
               // when the score view needs them.
               GameCanvas.scoreNames = null;
               GameCanvas.scores = null;
            }

            // Follow-up 0 lets command 59 choose between continuing the story and the demo ending.
            this.handleCommand(58, 0, 0);
            return;
         }

         // Free play returns to the level picker on screen 1.
         this.handleCommand(24, 9, -1);
         GameCanvas.setScreen(1);
         return;
      case 47: {
         // Toggles expert mode and restarts at level 1, chapter 1. Leaving expert mode also resets
         // lives, totals, time and moves, returns to screen 1 and leaves main menu 0 as the only
         // stack entry. Entering expert mode goes straight to play through command 16.
         boolean wasHintsOn = GameCanvas.expertMode;
         GameCanvas.gameView.frozen = false;
         GameCanvas.gameView.outOfTime = false;
         TileBoard.paused = false;
         GameCanvas.level = 1;
         GameCanvas.chapter = 1;
         GameCanvas.expertMode = !GameCanvas.expertMode;
         GameCanvas.gameView.playing = true;
         GameCanvas.sfxOn = false;
         if (wasHintsOn) {
            TileBoard.lives = 5;
            TileBoard.previousTotal = 0;
            TileBoard.score = 0;
            TileBoard.timeLeft = 570;
            TileBoard.moveCount = 0;
         }

         if (!GameCanvas.freePlay && !GameCanvas.demoMode && GameCanvas.saveData((byte) 4) != 0) {
            GameCanvas.saveFailed = true;
         }

         this.handleCommand(2, 1, -1);
         if (wasHintsOn) {
            GameCanvas.setScreen(1);
            this.handleCommand(24, 0, 8);
            return;
         }

         this.handleCommand(16, -1, -1);
         return;
      }
      case 50:
         GameCanvas.gameView.gameOver = false;
         GameCanvas.sfxOn = false;
         TileBoard.score = 0;
         TileBoard.timeLeft = 570;
         TileBoard.moveCount = 0;
         GameCanvas.gameView.playing = true;
         this.handleCommand(2, 1, -1);
         // Restarts the level with fresh score, time and moves after popping the menu, then hands
         // resource ids to GameUtil.
         GameUtil.push(29, 1);
         GameUtil.push(28, 10);
         GameUtil.push(26, 1);
         return;
      case 51:
         // Fills text slots 4 to 6 with the app version, game name and vendor before pushing
         // sequence arg1.
         BitmapFont.setText(4, GameCanvas.appVersion);
         BitmapFont.setText(5, GameCanvas.gameName);
         BitmapFont.setText(6, GameCanvas.vendor);
         this.handleCommand(0, arg1, 1);
         return;
      case 53:
         // On the game screen the menu is popped and soft key 25 restored; elsewhere it is a plain
         // pop of one entry.
         if (GameCanvas.screenId == 2) {
            GameCanvas.gameView.redrawRequested = true;
            GameCanvas.gameView.gameOver = false;
            this.handleCommand(2, 1, -1);
            KeyCanvas.setSoftKey(25, 0);
            return;
         }

         this.handleCommand(2, 1, 1);
         return;
      case 54:
         GameCanvas.sfxOn = false;
         // Level complete in story mode. The level advances and the chapter follows at five levels
         // per chapter: level 7 gives (7 - 1) / 5 + 1 = 2. The finished level's score goes to
         // stats[level - 2], the slot for the level just completed.
         if (!GameCanvas.freePlay) {
            ++GameCanvas.level;
            GameCanvas.chapter = (GameCanvas.level - 1) / 5 + 1;
            GameCanvas.stats[GameCanvas.level - 1 - 1] = TileBoard.score;
            boolean savedHints = GameCanvas.expertMode;
            boolean wrapped = false;
            // After level 30 outside demo mode, the save is written as level 1 in expert mode, so
            // a resumed profile starts the next round. The in-memory values are restored after
            // saving.
            if (!GameCanvas.freePlay && !GameCanvas.demoMode && GameCanvas.level > 30) {
               wrapped = true;
               GameCanvas.level = 1;
               GameCanvas.expertMode = true;
               GameCanvas.chapter = (GameCanvas.level - 1) / 5 + 1;
            }

            // the saved progress includes the score of the level just finished
            TileBoard.previousTotal += TileBoard.score;
            if (!GameCanvas.freePlay && !GameCanvas.demoMode && GameCanvas.saveData((byte) 4) != 0) {
               GameCanvas.saveFailed = true;
            }

            TileBoard.previousTotal -= TileBoard.score;
            if (wrapped) {
               // Restoring level 31 makes chapter (31 - 1) / 5 + 1 = 7. Command 55 checks
               // for exactly that.
               GameCanvas.level = 31;
               GameCanvas.chapter = (GameCanvas.level - 1) / 5 + 1;
               GameCanvas.expertMode = savedHints;
            }
         } else {
            // Here a smaller timeLeft counts as the better result. The previous best is kept in
            // previousBest so the result screen can show it next to the new one. 1000 means no time
            // is recorded.
            if (TileBoard.timeLeft < GameCanvas.freeplayBest[GameCanvas.level - 1]) {
               GameCanvas.newBest = true;
               GameCanvas.previousBest = GameCanvas.freeplayBest[GameCanvas.level - 1];
               GameCanvas.freeplayBest[GameCanvas.level - 1] = TileBoard.timeLeft;
            } else {
               GameCanvas.newBest = false;
            }

            // Free play saves the best times as record 9 and then advances the level too, so the
            // result screen reads them at level - 2.
            if (!GameCanvas.demoMode && GameCanvas.saveData((byte) 9) != 0) {
               GameCanvas.saveFailed = true;
            }

            ++GameCanvas.level;
         }

         // Both modes show the result on screen 5 by pushing sequence 37.
         GameCanvas.setScreen(5);
         this.handleCommand(0, 37, -1);
         return;
      case 55:
         // Only chapter 7, reached after level 30, moves on. The chapter becomes 8, and command
         // 15, finding it not yet shown, announces it with sequence 10. A later command 15 sees
         // shownChapter == chapter == 8 and starts the next round through command 47. Any other
         // chapter goes to play through command 16.
         if (GameCanvas.chapter - 1 != 6) {
            this.handleCommand(16, -1, -1);
            return;
         }

         ++GameCanvas.chapter;
         this.handleCommand(15, -1, -1);
         return;
      case 56:
         // End-of-run high score. It works like command 46 but ranks the whole run's previousTotal
         // in table row 0, and it runs whenever demo mode is off. Follow-up 1 then starts the next
         // round.
         if (!this.evaluateCondition(6) || this.evaluateCondition(43)) {
            GameCanvas.loadData(6);

            for(int rank = 0; rank < 5; ++rank) {
               if (TileBoard.previousTotal < GameCanvas.scores[0][rank]) {
                  continue;
               }

               for(int j = 4; j > rank; --j) {
                  GameCanvas.scoreNames[0][j] = GameCanvas.scoreNames[0][j - 1];
                  GameCanvas.scores[0][j] = GameCanvas.scores[0][j - 1];
               }

               GameCanvas.scoreNames[0][rank] = GameCanvas.profileNames[GameCanvas.profileSlot - 1];
               GameCanvas.scores[0][rank] = TileBoard.previousTotal;
               break;
            }

            if (GameCanvas.saveData((byte) 6) != 0) {
               GameCanvas.saveFailed = true;
            }

            GameCanvas.scoreNames = null;
            GameCanvas.scores = null;
         }

         this.handleCommand(58, 1, 0);
         return;
      case 57:
         // Resets the records. It sets forceDefaultScores before loadData(6), then saves and
         // releases the tables, and marks every free play best as 1000, the no-time value.
         if (this.evaluateCondition(6)) {
            GameCanvas.forceDefaultScores = true;
            GameCanvas.loadData(6);
            if (GameCanvas.saveData((byte) 6) != 0) {
               GameCanvas.saveFailed = true;
            }

            GameCanvas.scoreNames = null;
            GameCanvas.scores = null;
         }

         for(int i = 0; i < 30; ++i) {
            GameCanvas.freeplayBest[i] = 1000;
         }

         if (GameCanvas.saveData((byte) 9) != 0) {
            GameCanvas.saveFailed = true;
         }

         this.handleCommand(2, 1, -1);
         return;
      case 58:
         // Command 58 stores arg1 and dispatches it at once through command 59.
         followUp = arg1;
         this.handleCommand(59, -1, -1);
         return;
      case 59:
         switch(followUp) {
         // Follow-up 0: a demo past chapter 1 pushes sequence 47 and moves to screen 1; otherwise
         // the story continues with command 15.
         case 0:
            if (GameCanvas.demoMode && GameCanvas.chapter > 1) {
               this.handleCommand(0, 47, 0);
               GameCanvas.setScreen(1);
               return;
            }

            this.handleCommand(15, -1, -1);
            return;
         case 1:
            this.handleCommand(47, -1, -1);
            return;
         case 2:
            // Follow-up 2 resets the run and leaves main menu 0 as the only stack entry. freePlay
            // is set false just before the save test, so that test depends only on demo mode.
            TileBoard.lives = 5;
            TileBoard.previousTotal = 0;
            TileBoard.score = 0;
            TileBoard.timeLeft = 570;
            GameCanvas.gameView.frozen = false;
            GameCanvas.gameView.outOfTime = false;
            TileBoard.paused = false;
            GameCanvas.freePlay = false;
            GameCanvas.sfxOn = false;
            if (!GameCanvas.freePlay && !GameCanvas.demoMode && GameCanvas.saveData((byte) 4) != 0) {
               GameCanvas.saveFailed = true;
            }

            GameCanvas.setScreen(1);
            this.handleCommand(24, 0, 8);
            return;
         case 3:
            // Follow-up 3 clears the totals and all 30 level scores, then restarts the level
            // through command 42.
            TileBoard.previousTotal = 0;
            TileBoard.score = 0;
            GameCanvas.sfxOn = false;

            for(int i = 0; i < 30; ++i) {
               GameCanvas.stats[i] = 0;
            }

            this.handleCommand(42, -1, -1);
            return;
         default:
            return;
         }
      default:
         break;
      }

   }

   /**
    * Stack slots start at -2, which differs from the -1 return marker, and each text row is given
    * room for 32 characters.
    */
   public GameCore() {
      for(int i = 0; i < commandStack.length; ++i) {
         commandStack[i] = -2;
      }

      for(int i = 0; i < 4; ++i) {
         textLines[i] = new StringBuffer(32);
      }

      // Record 7 is loaded before command 0 shows sequence 28 on the empty stack, where stackTop
      // -1 becomes 0.
      GameCanvas.loadData(7);
      this.handleCommand(0, 28, -1);
      GameUtil.loadImage(14);
      // frameWidth is one third of image 14's width; for example, 96 pixels give 32.
      GameCanvas.frameWidth = GameUtil.images[14].getWidth() / 3;
   }

   /**
    * Formats seconds as m:ss and also stores minutes and seconds in number slots 0 and 1. 125
    * seconds gives "2:05", with seconds under 10 getting a leading zero.
    */
   private static void appendTime(StringBuffer buffer, int seconds) {
      int minutes = seconds / 60;
      BitmapFont.setNumber(0, minutes);
      int secs = seconds % 60;
      BitmapFont.setNumber(1, secs);
      buffer.append(minutes);
      buffer.append(":");
      if (secs < 10) {
         buffer.append("0");
      }

      buffer.append(secs);
   }

   /**
    * Steps current by delta on the inclusive range 0..count, wrapping both ways: with count 5, 5 +
    * 1 gives 0 and 0 - 1 gives 5. count is the last valid value, not a size, so a range of n
    * values needs count n - 1.
    */
   private static int wrapIndex(int current, int delta, int count) {
      int val = current + delta;
      return val >= 0 ? (val > count ? 0 : val) : count;
   }

   /**
    * Adjusts the freshly loaded sequence for its screen type and sets up GameUtil's list area.
    * ctxState is the sequence id and ctxCount the header title value, as passed by loadSequence
    * and update. It returns true on every path, which keeps dirty false.
    */
   public boolean applyState(int screenType, int ctxState, int ctxCount) {
      // Every screen type except 5 sizes its list window, and type 5 does so for sequence 30. With
      // image 28 at 120 pixels, image 1 at 10 pixels and a 16-pixel line, (120 - 2 * 10) / 16 = 6
      // rows. On screenId 6 the window is measured from the full screen height instead.
      if (screenType != 5 || screenType == 5 && ctxState == 30) {
         if (GameCanvas.screenId != 6) {
            if (cachedHeight == -1) {
               cachedHeight = GameUtil.images[28].getHeight();
            }

            visibleRows = (cachedHeight - (GameUtil.images[1].getHeight() << 1)) / GameCanvas.font.lineHeight;
         } else {
            visibleRows = (GameCanvas.screenHeight - (GameUtil.images[18].getHeight() << 1) - (GameUtil.images[1].getHeight() << 1)) / GameCanvas.font.lineHeight;
         }
      }

      switch(screenType) {
      case 0:
         // A header title of 13 marks the language menu. Its entries are rebuilt from the language
         // table, one per language, each with command 12 and the language id as argument, leaving
         // text id and condition at 0. Header slot 5 is updated to the new count, and loadData(10)
         // fills the table first when it is empty.
         if (ctxCount == 13) {
            if (GameCanvas.langCount <= 0) {
               GameCanvas.loadData(10);
            }

            short[] newSequenceData = new short[8 + GameCanvas.langCount * 4];
            System.arraycopy(sequenceData, 0, newSequenceData, 0, 8);
            sequenceData = null;

            for(int langId = 0; langId < GameCanvas.langCount; ++langId) {
               int offset = 8 + langId * 4;
               newSequenceData[offset + 1] = 12;
               newSequenceData[offset + 2] = (short)GameCanvas.langCodeToId(langId);
            }

            sequenceData = newSequenceData;
            sequenceData[5] = (short)GameCanvas.langCount;
         }

         // Sequence 1 picks its title from conditions 4 and 3. sequenceState still holds the old
         // value, but paint reads header slot 2 directly, so the new title is the one drawn.
         if (ctxState == 1) {
            if (!this.evaluateCondition(4)) {
               if (!this.evaluateCondition(3)) {
                  sequenceData[2] = 'C';
               } else {
                  sequenceData[2] = '0';
               }
            } else {
               sequenceData[2] = 'I';
            }
         }

         // On sequence 0, score tables still loaded are released.
         if (ctxState == 0 && GameCanvas.scores != null) {
            GameCanvas.scoreNames = null;
            GameCanvas.scores = null;
            return true;
         }
         break;
      case 1:
         // The score view on sequence 14 loads the tables on demand and switches its title.
         if (ctxState == 14) {
            if (this.evaluateCondition(6) && GameCanvas.scores == null) {
               GameCanvas.loadData(6);
            }

            if (this.evaluateCondition(6)) {
               sequenceData[2] = 'e';
            }
         }
         break;
      case 2:
      case 3: {
         // Sequence 20 shows a countdown. Number slot 0 gets the timeout in whole seconds, so 5000
         // becomes 5, and the list text and default selection follow the music setting.
         if (ctxState == 20) {
            sequenceData[2] = 253;
            GameCanvas.loadData(7);
            BitmapFont.setNumber(0, sequenceData[7] / 1000);
            if (!GameCanvas.musicOn) {
               sequenceData[8] = 5;
               selectedIndex = 2;
            } else {
               sequenceData[8] = 6;
               selectedIndex = 1;
            }
         } else if (ctxState == 15) {
            sequenceData[2] = 254;
            if (GameCanvas.expertMode) {
               sequenceData[8] = 233;
            }
         } else if (ctxState == 48 && !this.evaluateCondition(6)) {
            sequenceData[8] = 261;
         }

         // The list area starts two title heights down, with 4-pixel side margins, and ends one
         // line above the bottom.
         int libH = GameUtil.images[18].getHeight();
         if (!needsReload) {
            GameUtil.init(false, 4, libH << 1, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - (libH << 1) - GameCanvas.font.lineHeight, sequenceData[8]);
            return true;
         }

         GameUtil.init(true, 4, libH << 1, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - (libH << 1) - GameCanvas.font.lineHeight, -1);
         return true;
      }
      case 4: {
         // A text box for the current chapter with side margins of half a line and text id 139 +
         // chapter - 1, so chapter 1 uses 139.
         int boxX = GameCanvas.font.lineHeight >> 1;
         int libH = GameUtil.images[18].getHeight();
         int boxH = GameCanvas.screenHeight - GameCanvas.font.lineHeight - libH;
         GameUtil.init(false, boxX, libH, GameCanvas.screenWidth - (boxX << 1), boxH, 139 + (GameCanvas.chapter - 1));
         return true;
      }
      case 52: {
         // The entry whose text id is 239 gets TileBoard.state as both command and argument. Since
         // panelHeight equals the screen height, the panel begins at y 8 and is 12 pixels shorter
         // than the screen.
         int panelHeight = GameCanvas.screenHeight;
         int statusId = GameCanvas.gameView.getStatusCode();
         if (statusId == 239) {
            for(int i = 0; i < sequenceData[5]; ++i) {
               int entry = 8 + i * 4;
               if (239 == sequenceData[entry]) {
                  sequenceData[entry + 1] = (short)TileBoard.state;
                  sequenceData[entry + 2] = (short)TileBoard.state;
                  break;
               }
            }
         }

         GameUtil.init(false, 4, (GameCanvas.screenHeight - panelHeight >> 1) + 4 + 4, GameCanvas.screenWidth - 8, panelHeight - 8 - 4, statusId);
         return true;
      }
      default:
         break;
      }

      return true;
   }

   /**
    * Moves selectedIndex by -1 or 1 with wrap-around and keeps it inside the window of visibleRows
    * entries that starts at firstVisible. Direction 0 only scrolls the window to show the current
    * selection. Every call marks the screen for redraw.
    */
   public static void moveSelection(int direction) {
      short total = sequenceData[5];
      switch(direction) {
      case -1:
         --selectedIndex;
         if (selectedIndex < 0) {
            // Wrapping from the first entry to the last scrolls the window to the end: with 10
            // entries and 4 visible rows, selection 9 gives firstVisible 6.
            selectedIndex = total - 1;
            if (selectedIndex >= visibleRows) {
               firstVisible = selectedIndex - (visibleRows - 1);
            }
         } else if (selectedIndex < firstVisible) {
            --firstVisible;
         }
         break;
      case 0:
         if (selectedIndex >= firstVisible + visibleRows) {
            firstVisible = selectedIndex - visibleRows + 1;
         }
         break;
      case 1:
         ++selectedIndex;
         // Wrapping past the last entry returns the selection and the window to the top.
         if (selectedIndex >= total) {
            selectedIndex = 0;
            firstVisible = selectedIndex;
         }

         if (selectedIndex >= firstVisible + visibleRows) {
            ++firstVisible;
         }
      }

      needsRedraw = true;
      GameCanvas.needsRepaint = true;
   }

   /**
    * Loads sequence sequenceId from /seq.bin and drops entries whose condition fails. It resets
    * selection, scrolling and soft keys from the header, then lets applyState finish the layout.
    * Navigation commands call it, and so does command 9 to re-filter the current screen.
    */
   public final void loadSequence(int sequenceId) {
      previousIndex = sequenceId;
      loadedSequence = sequenceId;
      firstFrame = true;
      resetPending = true;
      // Outside screen 2, GameUtil's list state is reset so the new screen starts without a list.
      if (GameCanvas.screenId != 2) {
         GameUtil.useFixedList = false;
         GameUtil.listLength = -1;
      }

      short[] loaded = GameUtil.readShorts("/seq.bin", sequenceId);
      short total = loaded[5];
      int kept = total;
      int i = 0;
      int offset = 8;
      // entries whose condition fails are dropped, the others get their condition cleared
      while (i < total) {
         // Condition 0 always keeps an entry. Passing conditions are overwritten with 0 so that
         // the copy loop below can pick survivors by that single test. For example, with
         // conditions 0, 9 and 10 and music on, the first two stay, the third fails, and kept goes
         // from 3 to 2.
         short condition = loaded[offset + 3];
         if (condition != 0) {
            if (this.evaluateCondition(condition)) {
               loaded[offset + 3] = 0;
            } else {
               kept--;
            }
         }

         i++;
         offset += 4;
      }

      short[] filtered;
      // Survivors keep their order, and the header is copied with its count corrected. When
      // nothing was dropped, the loaded array is used as it is.
      if (kept != total) {
         filtered = new short[8 + kept * 4];
         System.arraycopy(loaded, 0, filtered, 0, 8);
         filtered[5] = (short)kept;
         int source = 8;
         int target = 8;

         for(int j = 0; j < total; ++j) {
            if (loaded[source + 3] == 0) {
               System.arraycopy(loaded, source, filtered, target, 4);
               target += 4;
            }

            source += 4;
         }
      } else {
         filtered = loaded;
      }

      sequenceData = filtered;
      // previousIndex briefly held sequenceId above and now takes the selection from the previous
      // screen, before the header's default selection replaces it.
      previousIndex = selectedIndex;
      selectedIndex = sequenceData[6];
      firstVisible = 0;
      sequenceState = sequenceData[2];
      this.timed = sequenceData[7] > 0;
      short screenType = sequenceData[1];
      if (sequenceId != 24) {
         needsReload = false;
      }

      // Header slots 3 and 4 give the left and right soft keys; update matches them against entry
      // text ids when a key is pressed.
      KeyCanvas.setSoftKey(sequenceData[3], 0);
      KeyCanvas.setSoftKey(sequenceData[4], 1);
      needsRedraw = true;
      hideCursor = false;
      // Loading sequence 0 restarts the menu music loop when music is on and nothing is playing.
      if (GameCanvas.soundPlayer != null && GameCanvas.musicOn && !GameCanvas.soundPlayer.active && sequenceId == 0) {
         GameCanvas.soundPlayer.playLoop(9);
      }

      // applyState runs last because it reads and rewrites the header and the selection set above.
      this.dirty = !this.applyState(screenType, sequenceData[0], sequenceState);
   }

   /**
    * Runs each frame. It enables the next paint, runs the special logic of screen types 50 and
    * above or the countdown of sequence 20, and retries the layout if it is dirty. It then feeds
    * text input and handles one key from its chain, or an expired timeout, dispatching through
    * handleCommand.
    */
   public void update() {
      // paint draws only when lastAction is 1, so this call enables the next redraw.
      GameCanvas.lastAction = 1;
      if (!this.isBlocked()) {
         if (sequenceData != null && sequenceData[1] >= 50) {
            int delta;
            switch(sequenceData[1]) {
            case 50:
               // Level picker. levelId runs from 1 to 30 from chapter and stage, and its preview
               // is image 30 + levelId - 1.
               int levelId = 5 * (GameCanvas.freePlayChapter - 1) + GameCanvas.freePlayStage;
               // If a preview load was already requested and the image is still missing, unused
               // images are freed and the request cleared, so a following frame tries the load
               // again.
               if (this.previewRequested && GameUtil.images[30 + levelId - 1] == null) {
                  GameUtil.unloadUnused(GameUtil.resourceIds);
                  this.previewRequested = false;
                  needsRedraw = true;
               } else if (GameUtil.images[30 + levelId - 1] == null) {
                  GameUtil.loadImage(30 + levelId - 1);
                  this.previewRequested = true;
                  needsRedraw = true;
               }

               // Rows other than the first hide the left soft key, and the first row restores soft
               // key 21.
               if (selectedIndex != 0) {
                  if (KeyCanvas.getSoftKey(0) != -1) {
                     needsRedraw = true;
                     KeyCanvas.setSoftKey(-1, 0);
                  }

                  // On the row whose entry text id is 98, key 12 steps freePlayChapter, backwards
                  // when key 4 is also reported. On any other row it toggles the difficulty label
                  // between 148 and 149, and expertMode follows the label.
                  boolean speedRow = 98 == sequenceData[8 + selectedIndex * 4];
                  if (KeyCanvas.isKeyPressed(12)) {
                     needsRedraw = true;
                     delta = KeyCanvas.isKeyPressed(4) ? -1 : 1;
                     if (!speedRow) {
                        GameCanvas.difficultyLabel = GameCanvas.difficultyLabel == 148 ? 149 : 148;
                        GameCanvas.expertMode = GameCanvas.difficultyLabel == 149;
                     } else {
                        // Because wrapIndex includes count, freePlayChapter cycles through 1..6.
                        GameCanvas.freePlayChapter = wrapIndex(GameCanvas.freePlayChapter - 1, delta, 5) + 1;
                     }
                  } else if (KeyCanvas.isKeyPressed(3)) {
                     needsRedraw = true;
                     delta = KeyCanvas.isKeyPressed(1) ? -1 : 1;
                     moveSelection(delta);
                  }
               } else {
                  if (KeyCanvas.getSoftKey(0) == -1) {
                     needsRedraw = true;
                     KeyCanvas.setSoftKey(21, 0);
                  }

                  if (KeyCanvas.isKeyPressed(12)) {
                     delta = KeyCanvas.isKeyPressed(4) ? -1 : 1;
                     // freePlayStage runs 1..5. Stepping past either end carries into
                     // freePlayChapter, so the pair moves through levels 1..30 in order. For
                     // example, stage 5, chapter 2 plus one becomes stage 1, chapter 3.
                     if (GameCanvas.freePlayStage == 1 && delta == -1) {
                        GameCanvas.freePlayStage = 5;
                        GameCanvas.freePlayChapter = wrapIndex(GameCanvas.freePlayChapter - 1, -1, 5) + 1;
                     } else if (GameCanvas.freePlayStage == 5 && delta == 1) {
                        GameCanvas.freePlayStage = 1;
                        GameCanvas.freePlayChapter = wrapIndex(GameCanvas.freePlayChapter - 1, 1, 5) + 1;
                     } else {
                        // The stage-1-down and stage-5-up cases were handled above, so this branch
                        // only moves within 1..5 without wrapping.
                        GameCanvas.freePlayStage = wrapIndex(GameCanvas.freePlayStage - 1, delta, 4) + 1;
                     }

                     needsRedraw = true;
                  } else if (KeyCanvas.isKeyPressed(3)) {
                     delta = KeyCanvas.isKeyPressed(1) ? -1 : 1;
                     moveSelection(delta);
                     needsRedraw = true;
                  }
               }
               break;
            case 52:
               if (KeyCanvas.isKeyPressed(3)) {
                  delta = KeyCanvas.isKeyPressed(1) ? -1 : 1;
                  GameUtil.moveSelection(delta);
                  needsRedraw = true;
               }
               break;
            case 55:
            case 56:
               needsRedraw = true;
               break;
            default:
               break;
            }
         } else if (sequenceData[0] == 20) {
            needsRedraw = true;
            this.currentTime = System.currentTimeMillis();
            // Countdown for sequence 20. timerRemaining starts at the header slot 7 milliseconds
            // and loses the real time elapsed since the last frame. Exactly 0 becomes -1 so that
            // the next frame does not treat the countdown as unstarted.
            if (this.timerRemaining == 0L) {
               this.timerRemaining = sequenceData[7];
               this.lastTick = this.currentTime;
            }

            this.timerRemaining -= this.currentTime - this.lastTick;
            if (this.timerRemaining == 0L) {
               this.timerRemaining = -1L;
            }

            this.lastTick = this.currentTime;
            // Number slot 0 shows the whole seconds left. At one second left the list text
            // switches to 4 or 3 by music setting; otherwise it is 5 with music off and 6 with
            // music on.
            long secondsLeft = this.timerRemaining / 1000L;
            BitmapFont.setLongNumber(0, secondsLeft);
            if (GameCanvas.musicOn && secondsLeft == 1L) {
               sequenceData[8] = 4;
            } else if (!GameCanvas.musicOn) {
               if (!GameCanvas.musicOn && secondsLeft == 1L) {
                  sequenceData[8] = 3;
               } else if (!GameCanvas.musicOn) {
                  sequenceData[8] = 5;
               }
            } else {
               sequenceData[8] = 6;
            }

            // With no list yet, GameUtil builds one for that text; otherwise only the list's text
            // id is replaced.
            if (GameUtil.listLength <= 0) {
               int titleH = GameUtil.images[18].getHeight();
               GameUtil.init(false, 4, titleH << 1, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - (titleH << 1), sequenceData[8]);
            } else {
               GameUtil.listLength = sequenceData[8];
            }
         }

         short screenType = sequenceData[1];
         short sequenceId = sequenceData[0];
         // A layout that failed at load time is retried here with a full redraw.
         if (this.dirty) {
            this.dirty = !this.applyState(screenType, sequenceId, sequenceData[2]);
            needsRedraw = true;
            hideCursor = false;
         }

         // Text-input screens pair each label with the field entry after it. The field's text id
         // and command therefore come from entry selectedIndex + 1, and its buffer is row
         // selectedIndex >> 1, so selecting entry 2 edits textLines[1] using entry 3.
         if (screenType == 6) {
            if (GameUtil.handleTextInput(textLines[selectedIndex >> 1], sequenceData[8 + (selectedIndex + 1) * 4], sequenceData[8 + (selectedIndex + 1) * 4 + 1])) {
               // pendingInput stays clear only while GameUtil shows list 236, the message raised
               // for a too-short name.
               pendingInput = GameUtil.listLength != 236 ? true : false;
               GameUtil.listLength = -1;
               needsRedraw = true;
               return;
            }

            needsRedraw = true;
            pendingInput = true;
            // Soft key 23 is offered once the field holds text, and 22 while it is empty.
            if (textLines[selectedIndex >> 1].length() > 0) {
               KeyCanvas.setSoftKey(23, 1);
               pendingInput = false;
            } else {
               KeyCanvas.setSoftKey(22, 1);
               pendingInput = false;
            }
         }

         if (firstFrame) {
            firstFrame = false;
            this.lastTapTime = System.currentTimeMillis();
            this.timerRemaining = 0L;
         }

         // Keys 4 and 8 move the selection only on type 1 screens; other types fall through to no
         // action for them.
         if (KeyCanvas.isKeyPressed(4)) {
            if (screenType == 1) {
               moveSelection(-1);
               return;
            }
         } else if (KeyCanvas.isKeyPressed(8)) {
            if (screenType == 1) {
               moveSelection(1);
               return;
            }
         } else if (KeyCanvas.isKeyPressed(1)) {
            switch(screenType) {
            case 0:
            case 53: {
               // If the window did not scroll, only the old and new rows need repainting.
               // hideCursor asks paint to redraw just those two rows, and previousIndex records the
               // old one.
               int previousFirst = firstVisible;
               previousIndex = selectedIndex;
               moveSelection(-1);
               if (previousFirst == firstVisible) {
                  hideCursor = true;
                  return;
               }
               break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
               needsRedraw = true;
               GameUtil.moveSelection(-1);
               return;
            case 6:
               // Moving twice skips the field entry, so the selection stays on labels.
               moveSelection(-1);
               moveSelection(-1);
               pendingInput = false;
               return;
            default:
               break;
            }
         } else if (KeyCanvas.isKeyPressed(2)) {
            switch(screenType) {
            case 0:
            case 53: {
               // Same partial-repaint handling as the up key above.
               int previousFirst = firstVisible;
               previousIndex = selectedIndex;
               moveSelection(1);
               if (previousFirst == firstVisible) {
                  hideCursor = true;
                  return;
               }
               break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
               needsRedraw = true;
               GameUtil.moveSelection(1);
               return;
            case 6:
               moveSelection(1);
               moveSelection(1);
               pendingInput = false;
               return;
            default:
               break;
            }
         } else if (KeyCanvas.isKeyPressed(131088) && screenType != 5 || KeyCanvas.isKeyPressed(4096) && screenType == 5) {
            short command = -1;
            short argument = -1;
            switch(screenType) {
            case 4:
               // Long text scrolls a page per press until GameUtil reports the end; after that,
               // confirm proceeds like the other types.
               if (GameUtil.atEnd != 1) {
                  needsRedraw = true;
                  GameUtil.moveSelection(1);
                  break;
               }
               // fall through
            case 6:
               pendingInput = false;
               // Sequence 27 needs a name of at least three characters, and a shorter one shows
               // message 236 instead of confirming.
               if (sequenceId == 27 && textLines[0].length() < 3) {
                  GameUtil.init(false, 3, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth - 6, GameCanvas.screenHeight - (GameCanvas.font.lineHeight << 1), 236);
                  needsRedraw = true;
                  break;
               }
               // fall through
            case 0:
            case 1:
            case 2:
            case 5:
            case 53:
               // A type 5 screen ignores the press when key 131072 is also reported.
               if (KeyCanvas.isKeyPressed(131072) && screenType == 5) {
                  break;
               }
               // fall through
            default:
               // When the left soft key is 21 or 19, or on type 5, the selected entry supplies the
               // command; on type 2 it is the entry whose text id equals the soft key. Soft key 22
               // or 20 means a plain pop of one entry.
               if (sequenceData[3] != 21 && sequenceData[3] != 19 && screenType != 5) {
                  if (sequenceData[3] == 22 || sequenceData[3] == 20) {
                     command = 2;
                     argument = 1;
                  }
               } else {
                  int entry = 8 + selectedIndex * 4;
                  if (screenType == 2) {
                     for(int i = 0; i < sequenceData[5]; ++i) {
                        if (sequenceData[3] == sequenceData[8 + i * 4]) {
                           entry = 8 + i * 4;
                           break;
                        }
                     }
                  }

                  command = sequenceData[entry + 1];
                  argument = sequenceData[entry + 2];
               }
               break;
            case 3: {
               // On sequences 7 and 8, key 16 does nothing. Otherwise the entry whose text id
               // matches the left soft key is used. Entries begin at offset 8, so an offset of 0
               // means no match.
               if (KeyCanvas.isKeyPressed(16) && (sequenceId == 7 || sequenceId == 8)) {
                  break;
               }

               int entry = 0;

               for(int i = 0; i < sequenceData[5]; ++i) {
                  if (sequenceData[3] == sequenceData[8 + i * 4]) {
                     entry = 8 + i * 4;
                     break;
                  }
               }

               if (entry > 0) {
                  command = sequenceData[entry + 1];
                  argument = sequenceData[entry + 2];
               }
               break;
            }
            }

            // The command runs with arg2 -1, which commands 2 and 24 treat as 1 through Math.abs.
            if (command >= 0) {
               needsRedraw = true;
               this.handleCommand(command, argument, -1);
               return;
            }
         } else if (KeyCanvas.isKeyPressed(262144)) {
            // Back key. Types 2 and 3, and type 6 on sequences other than 27 and 23, look for the
            // entry bound to the right soft key. Type 5 ignores the key. On sequences 27 and 23,
            // type 6 deletes the last character, or pops the screen when the text is empty. Other
            // types go straight to the soft-key rule below, which mirrors the confirm key's rule
            // but uses the right soft key.
            short command = -1;
            short argument = -1;
            resolved: {
               useDefault: {
                  switch(screenType) {
                  case 2:
                  case 3:
                     break;
                  case 5:
                     break resolved;
                  case 6:
                     if (sequenceId != 27 && sequenceId != 23) {
                        break;
                     }

                     pendingInput = false;
                     if (textLines[selectedIndex >> 1].length() > 0) {
                        textLines[selectedIndex >> 1].setLength(textLines[selectedIndex >> 1].length() - 1);
                        GameUtil.listLength = -1;
                        needsRedraw = true;
                        break resolved;
                     }

                     this.handleCommand(2, 1, -1);
                     break resolved;
                  default:
                     break useDefault;
                  }

                  // look for the entry bound to the back key
                  int entry = 0;

                  for(int i = 0; i < sequenceData[5]; ++i) {
                     if (sequenceData[4] == sequenceData[8 + i * 4]) {
                        entry = 8 + i * 4;
                        break;
                     }
                  }

                  if (entry > 0) {
                     command = sequenceData[entry + 1];
                     argument = sequenceData[entry + 2];
                     break resolved;
                  }

                  // On type 3 with no bound entry the key does nothing, while types 2 and 6 fall
                  // back to the soft-key rule.
                  if (screenType == 3) {
                     break resolved;
                  }
               }

               if (sequenceData[4] != 21 && sequenceData[4] != 19) {
                  if (sequenceData[4] == 22 || sequenceData[4] == 20) {
                     command = 2;
                     argument = 1;
                  }
               } else {
                  int entry = 8 + selectedIndex * 4;
                  command = sequenceData[entry + 1];
                  argument = sequenceData[entry + 2];
               }
            }

            if (command >= 0) {
               needsRedraw = true;
               this.handleCommand(command, argument, -1);
            }
         } else if (this.timed && System.currentTimeMillis() - this.lastTapTime > sequenceData[7] && sequenceData[0] != 20 || (int)(this.timerRemaining / 1000L) + 1 <= 0 && sequenceData[0] == 20) {
            needsRedraw = true;
            if (screenType == 5) {
               selectedIndex = 0;
            }

            int entry = 8 + selectedIndex * 4;
            this.handleCommand(sequenceData[entry + 1], sequenceData[entry + 2], -1);
            return;
         }

      }
   }

   /**
    * Draws a screen's background and title. ctxState is the sequence id and ctxCount the header
    * title value. x, y, w and h clip the background, which lets paintItem repaint the area under a
    * single row. (screenWidth - width) >> 1 centres an item because subtraction binds tighter than
    * the shift, and anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   public final void paintScreen(Graphics g, int screenType, int ctxState, int ctxCount, int x, int y, int w, int h) {
      int libH = GameUtil.images[18].getHeight();
      switch(screenType) {
      case 0:
         g.setClip(x, y, w, h);
         // On screenId 1 two images are centred, with image 28 in the lower half; elsewhere the
         // shared background fills the clip.
         if (GameCanvas.screenId == 1) {
            g.drawImage(GameUtil.images[27], GameCanvas.screenWidth - GameUtil.images[27].getWidth() >> 1, GameCanvas.screenHeight - GameUtil.images[27].getHeight() >> 1, 20);
            g.drawImage(GameUtil.images[28], GameCanvas.screenWidth - GameUtil.images[28].getWidth() >> 1, (GameCanvas.screenHeight >> 1) + ((GameCanvas.screenHeight >> 1) - GameUtil.images[28].getHeight() >> 1), 20);
         } else {
            GameCanvas.drawBackground(g, x, y, w, h);
         }

         // A title value of -1 means no title.
         if (ctxCount == -1) {
            return;
         }

         // On screenId 1 the title sits in a one-line strip just above image 28. The strip is
         // refilled by drawing image 28 one line higher under a clip, and the full-screen clip is
         // restored before the text.
         if (GameCanvas.screenId == 1) {
            g.setClip(0, (GameCanvas.screenHeight >> 1) + ((GameCanvas.screenHeight >> 1) - GameUtil.images[28].getHeight() >> 1) - GameCanvas.font.lineHeight, GameCanvas.screenWidth, GameCanvas.font.lineHeight);
            g.drawImage(GameUtil.images[28], GameCanvas.screenWidth - GameUtil.images[28].getWidth() >> 1, (GameCanvas.screenHeight >> 1) + ((GameCanvas.screenHeight >> 1) - GameUtil.images[28].getHeight() >> 1) - GameCanvas.font.lineHeight, 20);
            g.setColor(0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.font.drawAligned(g, GameCanvas.screenWidth - GameCanvas.font.getStringWidth(ctxCount) >> 1, (GameCanvas.screenHeight >> 1) + ((GameCanvas.screenHeight >> 1) - GameUtil.images[28].getHeight() >> 1) - GameCanvas.font.lineHeight, ctxCount);
         } else {
            GameCanvas.font.drawAligned(g, GameCanvas.screenWidth - GameCanvas.font.getStringWidth(ctxCount) >> 1, libH, ctxCount);
         }
         break;
      case 1:
      case 2:
      case 3:
      case 6:
      case 50:
         GameCanvas.drawBackground(g, x, y, w, h);
         if (screenType == 6) {
            GameCanvas.font.drawAligned(g, GameCanvas.screenWidth - GameCanvas.font.getStringWidth(ctxCount) >> 1, libH, ctxCount);
         }

         // Type 1 screens with a title draw it. Sequence 14 then moves down a line and a half and
         // draws two quarter-size pieces of image 3 at the left and right edges. Condition 6 is
         // always true, so both condition tests pass.
         if (screenType == 1 && ctxCount > 0) {
            libH = GameUtil.images[18].getHeight();
            if (this.evaluateCondition(6)) {
               GameCanvas.font.drawAligned(g, GameCanvas.screenWidth - GameCanvas.font.getStringWidth(ctxCount) >> 1, libH, ctxCount);
            }

            if (ctxState == 14) {
               if (this.evaluateCondition(6)) {
                  libH += (GameCanvas.font.lineHeight >> 1) + GameCanvas.font.lineHeight;
               }

               int w1 = GameUtil.images[3].getWidth() >> 1;
               int h2 = GameUtil.images[3].getHeight() >> 1;
               GameUtil.drawClipped(g, GameUtil.images[3], w1, libH + (GameCanvas.font.lineHeight - h2 >> 1), w1, h2, w1, 0);
               GameUtil.drawClipped(g, GameUtil.images[3], GameCanvas.screenWidth - (w1 << 1), libH + (GameCanvas.font.lineHeight - h2 >> 1), w1, h2, 0, 0);
               return;
            }
         }
         break;
      case 5:
         // Splash screen. It fills the screen, centres image number ctxCount, and for every
         // sequence except 28 shows text 1 near the bottom, using alignment 1 when the text is
         // wider than the screen.
         g.setColor(16777215);
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.drawImage(GameUtil.images[ctxCount], GameCanvas.screenWidth - GameUtil.images[ctxCount].getWidth() >> 1, GameCanvas.screenHeight - GameUtil.images[ctxCount].getHeight() >> 1, 20);
         if (ctxState != 28) {
            if (GameCanvas.font.getStringWidth(1) > GameCanvas.screenWidth) {
               GameCanvas.font.setAlign(1);
               GameCanvas.font.drawAligned(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (GameCanvas.font.lineHeight << 1) - GameCanvas.font.lineHeight, 1);
               GameCanvas.font.restoreAlign();
               return;
            }

            GameCanvas.font.drawAligned(g, (GameCanvas.screenWidth >> 1) - (GameCanvas.font.getStringWidth(1) >> 1), GameCanvas.screenHeight - (GameCanvas.font.lineHeight << 1), 1);
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws one list entry: offset is its text id, depth its row within the window, item its index
    * in the sequence and count the number of entries.
    */
   public void paintItem(Graphics g, int screenType, int ctxState, int ctxCount, int offset, boolean isSelected, int depth, int item, int count) {
      int libH = GameUtil.images[18].getHeight();
      switch(screenType) {
      case 0: {
         int lineHeight = GameCanvas.font.lineHeight;
         int listHeight;
         // The visible list is at most visibleRows tall and is centred vertically, within the
         // lower half on screenId 1. With a 320-pixel screen and three 32-pixel rows on screenId
         // 1, row 0 starts at 160 + (160 - 96) / 2 = 192.
         if (visibleRows >= count) {
            listHeight = count * lineHeight;
         } else {
            listHeight = visibleRows * lineHeight;
         }

         int idx = GameCanvas.font.getStringWidth(offset);
         if (ctxCount == 13) {
            idx = GameCanvas.font.measureWidth(GameCanvas.langTable[item][0]);
         }

         int x = GameCanvas.screenWidth - idx >> 1;
         int y;
         if (GameCanvas.screenId == 1) {
            y = (GameCanvas.screenHeight >> 1) + ((GameCanvas.screenHeight >> 1) - listHeight >> 1) + depth * lineHeight;
         } else {
            y = (GameCanvas.screenHeight - listHeight >> 1) + depth * lineHeight;
         }

         // Image 2 above the first row shows that entries are scrolled off the top, and image 1
         // below the last row shows that more follow.
         if (depth == 0 && item != 0 && GameUtil.images[2] != null) {
            g.drawImage(GameUtil.images[2], GameCanvas.screenWidth - GameUtil.images[2].getWidth() >> 1, y - GameUtil.images[2].getHeight(), 20);
         }

         if (depth == visibleRows - 1 && item != count - 1 && GameUtil.images[1] != null) {
            g.drawImage(GameUtil.images[1], GameCanvas.screenWidth - GameUtil.images[1].getWidth() >> 1, y + lineHeight, 20);
         }

         // During a partial redraw, the background under this row is repainted first, clipped to
         // the row's rectangle.
         if (hideCursor) {
            this.paintScreen(g, screenType, ctxState, ctxCount, x, y, idx, GameCanvas.font.lineHeight);
         }

         // On the language menu the text comes from langTable row item instead of a string id, and
         // the highlight is sized to that text.
         if (isSelected && ctxCount != 13) {
            g.setColor(8912896);
            g.fillRect(x, y, idx, GameCanvas.font.lineHeight);
         }

         if (ctxCount != 13) {
            GameCanvas.font.drawAligned(g, x, y, offset);
            return;
         }

         int x2 = GameCanvas.screenWidth - GameCanvas.font.measureWidth(GameCanvas.langTable[item][0]) >> 1;
         if (isSelected) {
            g.setColor(8912896);
            g.fillRect(x2, y, GameCanvas.font.measureWidth(GameCanvas.langTable[item][0]), GameCanvas.font.lineHeight);
         }

         GameCanvas.font.drawStringAligned(g, x2, y, GameCanvas.langTable[item][0]);
         return;
      }
      case 1:
      case 2: {
         int w1 = GameCanvas.screenWidth >> 1;
         int listY = GameUtil.images[18].getHeight();
         if (screenType == 1) {
            listY += GameCanvas.font.lineHeight + (GameCanvas.font.lineHeight >> 1);
         }

         // Number slot 0 holds selectedIndex for the entry text; a negative text id draws
         // scratchText instead.
         if (offset >= 0) {
            BitmapFont.setNumber(0, selectedIndex);
            GameCanvas.font.drawAligned(g, w1 - (GameCanvas.font.getStringWidth(offset) >> 1), listY, offset);
         } else {
            GameCanvas.font.drawStringAligned(g, 20, listY, scratchText);
         }

         // Score view with five ranks of table selectedIndex, showing the name on the left and the
         // score right-aligned. Names are cut to fit beside the score, measured in widths of 'W':
         // with a 176-pixel screen, a 30-pixel score and a 10-pixel 'W', (176 - 40 - 30 - 10) / 10
         // = 9 characters, then "...".
         if (14 == ctxState && selectedIndex >= 0) {
            int rank = 0;
            while (rank < 5) {
               this.inputText.setLength(0);
               this.inputText.append(GameCanvas.scores[selectedIndex][rank]);
               listY += GameCanvas.font.lineHeight;
               scratchText.setLength(0);
               scratchText.append(GameCanvas.scoreNames[selectedIndex][rank]);
               int maxCharsAvailable = (GameCanvas.screenWidth - 40 - GameCanvas.font.measureWidth(this.inputText) - GameCanvas.font.charAdvance('W')) / GameCanvas.font.charAdvance('W');
               if (scratchText.length() > maxCharsAvailable) {
                  scratchText.setLength(maxCharsAvailable);
                  scratchText.append("...");
               }

               rank++;
               GameCanvas.font.drawText(g, 20, listY, GameCanvas.screenWidth, scratchText, 0);
               GameCanvas.font.drawStringAligned(g, GameCanvas.screenWidth - 4 - GameCanvas.font.measureWidth(this.inputText), listY, this.inputText);
            }
         }
         break;
      }
      case 3:
         GameCanvas.font.drawAligned(g, GameCanvas.screenWidth - GameCanvas.font.getStringWidth(offset) >> 1, libH, offset);
         return;
      case 4:
         // Full-screen text view: it fills the screen, draws the background and adds GameUtil's
         // arrows.
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         GameCanvas.drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         GameUtil.drawArrows(g);
         break;
      case 6: {
         // Rows are placed by depth below two title heights. Odd items are input fields, so item 3
         // edits textLines[(3 - 1) >> 1] = textLines[1]. Even items are labels, hidden while
         // pendingInput is set.
         int idx = (libH << 1) + GameCanvas.font.lineHeight * depth;
         if ((item & 1) != 0) {
            g.setColor(16777215);
            int row = item - 1 >> 1;
            g.drawRect(5, idx, GameCanvas.screenWidth - 10, GameCanvas.font.lineHeight + 4);
            if (isSelected) {
               g.setColor(0);
               g.fillRect(6, idx + 1, GameCanvas.screenWidth - 12, GameCanvas.font.lineHeight - 2 + 4);
               // The blinking cursor covers the last character while GameUtil.lastKey is not -1;
               // otherwise it is a 1-pixel bar after the text. In an empty field the width is 0,
               // so the cursor sits at the left edge.
               if (GameUtil.blinkOn) {
                  g.setColor(16777215);
                  int width = GameCanvas.font.measureWidth(textLines[row]);
                  int charWidth = 0;
                  if (width > 0) {
                     charWidth = GameCanvas.font.charAdvance(textLines[row].charAt(textLines[row].length() - 1));
                  }

                  if (GameUtil.lastKey != -1) {
                     width -= charWidth;
                  }

                  if (GameUtil.lastKey == -1) {
                     charWidth = 1;
                  }

                  g.fillRect(10 + width, idx + 1, charWidth, GameCanvas.font.lineHeight - 2 + 4);
               }
            }

            GameCanvas.font.drawStringAligned(g, 10, idx + 3, textLines[row]);
            return;
         }

         if (offset > 0 && !pendingInput) {
            GameCanvas.font.drawAligned(g, 5, idx, offset);
            return;
         }
         break;
      }
      // Pause menu rows start a quarter of the screen down, slightly higher in free play. Above
      // them come the level name, which is text 194 + level - 1 and is shown for levels 1 to 30
      // only, and in the story also the lives line with lives in number slot 0.
      case 53: {
         int lineHeight = GameCanvas.font.lineHeight;
         int itemWidth = GameCanvas.font.getStringWidth(offset);
         int itemX = GameCanvas.screenWidth - itemWidth >> 1;
         int itemY;
         if (GameCanvas.freePlay) {
            itemY = (GameCanvas.screenHeight >> 2) + (depth + 1) * lineHeight - 10;
         } else {
            itemY = (GameCanvas.screenHeight >> 2) + (depth + 1) * lineHeight - 2;
         }

         int level = GameCanvas.level;
         if (hideCursor) {
            this.paintScreen(g, screenType, ctxState, ctxCount, itemX, itemY, itemWidth, GameCanvas.font.lineHeight);
         }

         if (isSelected) {
            g.setColor(8912896);
            g.fillRect(itemX, itemY, itemWidth, GameCanvas.font.lineHeight);
         }

         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         GameCanvas.font.drawAligned(g, itemX, itemY, offset);
         int nameY = (GameCanvas.screenHeight >> 4) + (GameCanvas.font.lineHeight >> 2);
         int stringId = 194 + (level - 1);
         if (stringId >= 194 && stringId < 224) {
            int nameX = GameCanvas.screenWidth - GameCanvas.font.getStringWidth(stringId) >> 1;
            GameCanvas.font.drawAligned(g, nameX, nameY, stringId);
         }

         if (!GameCanvas.freePlay) {
            int livesY = nameY + GameCanvas.font.lineHeight;
            this.inputText.setLength(0);
            BitmapFont.setNumber(0, TileBoard.lives);
            this.inputText.append(GameCanvas.font.getString(163));
            int livesX = GameCanvas.screenWidth - GameCanvas.font.measureWidth(this.inputText) >> 1;
            GameCanvas.font.drawStringAligned(g, livesX, livesY, this.inputText);
            return;
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Draws the current sequence when update has enabled drawing, the layout is done and
    * needsRedraw is set. paintScreen draws the background and title, then paintItem or inline code
    * draws the entries for the screen type. When lastAction is not 1, it is set to -1 and nothing
    * is drawn.
    */
   public final void paint(Graphics g) {
      if (resetPending) {
         resetPending = false;
         needsRedraw = true;
         hideCursor = false;
         pendingInput = false;
      }

      if (GameCanvas.lastAction == 1 && sequenceData != null && !this.dirty && needsRedraw) {
         GameCanvas.repaintMode = 1;
         short sequenceId = sequenceData[0];
         short screenType = sequenceData[1];
         short initialState = sequenceData[2];
         short itemCount = sequenceData[5];
         // The background is skipped for a partial row redraw and while text input is pending.
         if (!hideCursor && !pendingInput) {
            this.paintScreen(g, screenType, sequenceId, initialState, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }

         int row = 0;
         switch(screenType) {
         case 0: {
            int i = firstVisible;
            while (i < itemCount && i < firstVisible + visibleRows) {
               // In a partial redraw, only the new and old selected rows are repainted.
               if (!hideCursor || i == selectedIndex || i == previousIndex) {
                  short textId = sequenceData[8 + i * 4];
                  boolean isSelected = i == selectedIndex;
                  this.paintItem(g, screenType, sequenceId, initialState, textId, isSelected, row, i, itemCount);
               }

               ++i;
               ++row;
            }
            break;
         }
         case 1:
         case 4:
            // Single-entry screens pass the selected entry's command as ctxCount and its text id
            // as offset.
            this.paintItem(g, screenType, sequenceId, sequenceData[8 + selectedIndex * 4 + 1], sequenceData[8 + selectedIndex * 4], true, 0, selectedIndex, itemCount);
            break;
         case 2:
         case 3: {
            int titleH = GameUtil.images[18].getHeight();
            if (initialState >= 0) {
               GameCanvas.font.drawAligned(g, GameCanvas.screenWidth - GameCanvas.font.getStringWidth(initialState) >> 1, titleH, initialState);
            }

            GameUtil.drawArrows(g);
            break;
         }
         case 6:
            for(int i = firstVisible; i < itemCount && i < firstVisible + visibleRows; ++i) {
               short textId = sequenceData[8 + i * 4];
               // A field is drawn as selected when it follows the selected label. The entry index
               // is used as depth, so rows keep fixed positions.
               boolean isSelected = i == selectedIndex + 1;
               this.paintItem(g, screenType, sequenceId, initialState, textId, isSelected, i, i, sequenceData[5]);
            }

            GameUtil.drawArrows(g);
            break;
         case 50: {
            // Level picker laid out in quarters of the screen height. levelId picks the best time,
            // shown as "-- : --" when it is 1000, and the preview, with text 0 in place of a
            // missing one. Image 29 appears when the chapter is beyond maxChapter. The level name
            // and the difficulty toggle between arrows follow.
            int quarterHeight = GameCanvas.screenHeight >> 2;
            int gap = (quarterHeight - 3 * GameCanvas.font.lineHeight) / 3;
            int arrowH = GameUtil.images[3].getHeight() >> 1;
            int arrowW = GameUtil.images[3].getWidth() >> 1;
            int halfWidth = GameCanvas.screenWidth >> 1;
            int top = GameCanvas.screenHeight >> 2;
            StringBuffer timeText = new StringBuffer();
            // Same chapter and stage mapping as in update, so levelId is 1..30.
            int levelId = (GameCanvas.freePlayChapter - 1) * 5 + GameCanvas.freePlayStage;
            timeText.setLength(0);
            int step = quarterHeight >> 2;
            if (GameCanvas.freeplayBest[levelId - 1] != 1000) {
               appendTime(timeText, GameCanvas.freeplayBest[levelId - 1]);
            } else {
               timeText.append("-- : --");
            }

            if (GameUtil.images[30 + levelId - 1] != null) {
               Image img = GameUtil.images[30 + (levelId - 1)];
               g.drawImage(img, (halfWidth >> 1) - (img.getWidth() >> 1), top - (img.getHeight() >> 2), 20);
               if (selectedIndex == 0) {
                  g.setColor(11579392);
                  g.drawRect((halfWidth >> 1) - (img.getWidth() >> 1) - 2, top - (img.getHeight() >> 2) - 1, img.getWidth() + 4, img.getHeight() + 2);
               }
            } else {
               GameCanvas.font.drawAligned(g, (halfWidth - GameCanvas.font.getStringWidth(0) >> 1) + arrowW, top, 0);
            }

            if (GameCanvas.freePlayChapter > GameCanvas.maxChapter) {
               g.drawImage(GameUtil.images[29], (halfWidth >> 2) - 15, (top >> 1) - 2, 20);
            }

            // Centred within the right half: half the free width plus a quarter of the screen
            // width.
            int labelX = (GameCanvas.screenWidth - GameCanvas.font.getStringWidth(104) >> 1) + (GameCanvas.screenWidth >> 2);
            GameCanvas.font.drawAligned(g, labelX, top + (gap << 1), 104);
            int timeX = (GameCanvas.screenWidth - GameCanvas.font.measureWidth(timeText) >> 1) + (GameCanvas.screenWidth >> 2);
            GameCanvas.font.drawStringAligned(g, timeX, top + 3 * gap + GameCanvas.font.lineHeight, timeText);
            StringBuffer speedText = new StringBuffer();
            speedText.append((new StringBuffer()).append(GameCanvas.font.getString(98)).append(" ").append(GameCanvas.freePlayChapter).toString());
            int speedX = (GameCanvas.screenWidth - (GameCanvas.font.measureWidth(speedText) + (arrowW << 2)) >> 1) + (arrowW << 1);
            int speedY = (quarterHeight << 1) + 3 * step + gap - arrowH;
            GameCanvas.font.drawStringAligned(g, speedX, speedY, speedText);
            GameCanvas.font.measureWidth(speedText);
            int nameId = 194 + (levelId - 1);
            int nameY = speedY + (gap + GameCanvas.font.lineHeight);
            if (nameId >= 194 && nameId < 224) {
               int nameX = GameCanvas.screenWidth - GameCanvas.font.getStringWidth(nameId) >> 1;
               GameCanvas.font.drawAligned(g, nameX, nameY, nameId);
            }

            // Source y arrowH in image 3 is used when row 1 is not selected, and source y 0 when
            // it is; row 0's arrows below follow the same rule.
            int toggleFrame;
            if (selectedIndex != 1) {
               toggleFrame = arrowH;
            } else {
               toggleFrame = 0;
            }

            int toggleX = GameCanvas.screenWidth - (GameCanvas.font.getStringWidth(GameCanvas.difficultyLabel) + (arrowW << 2)) >> 1;
            int toggleY = nameY + (gap + GameCanvas.font.lineHeight);
            GameUtil.drawClipped(g, GameUtil.images[3], toggleX, toggleY + (GameCanvas.font.lineHeight - arrowH >> 1), arrowW, arrowH, arrowW, toggleFrame);
            if (selectedIndex == 1) {
               g.setColor(11579392);
               g.drawRect(toggleX - 2, toggleY - 1, GameCanvas.font.getStringWidth(GameCanvas.difficultyLabel) + (arrowW << 1) + arrowW + arrowW + 2, GameCanvas.font.lineHeight + 2);
            }

            BitmapFont font = GameCanvas.font;
            int textX = toggleX + (arrowW << 1);
            font.drawAligned(g, textX, toggleY, GameCanvas.difficultyLabel);
            int rightArrowX = textX + (GameCanvas.font.getStringWidth(GameCanvas.difficultyLabel) + arrowW);
            GameUtil.drawClipped(g, GameUtil.images[3], rightArrowX, toggleY + (GameCanvas.font.lineHeight - arrowH >> 1), arrowW, arrowH, 0, toggleFrame);
            int levelFrame;
            if (selectedIndex != 0) {
               levelFrame = arrowH;
            } else {
               levelFrame = 0;
            }

            int leftY = GameCanvas.screenHeight >> 2;
            GameUtil.drawClipped(g, GameUtil.images[3], 0, leftY + (GameCanvas.font.lineHeight - arrowH >> 1), arrowW, arrowH, arrowW, levelFrame);
            int rightX = GameCanvas.screenWidth - arrowW;
            int rightY = GameCanvas.screenHeight >> 2;
            GameUtil.drawClipped(g, GameUtil.images[3], rightX, rightY + (GameCanvas.font.lineHeight - arrowH >> 1), arrowW, arrowH, 0, levelFrame);
            break;
         }
         case 52:
            GameCanvas.drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameUtil.drawArrows(g);
            break;
         case 53: {
            int titleH = GameUtil.images[18].getHeight();
            // The pause menu draws image 24 and the game HUD first. firstVisible is reset to 0,
            // and up to visibleRows + 2 rows are drawn because the loop bound is inclusive.
            g.drawImage(GameUtil.images[24], 0, titleH, 20);
            GameCanvas.gameView.dirty = true;
            GameCanvas.gameView.drawHud(g);
            firstVisible = 0;

            for(int i = firstVisible; i < itemCount && i <= firstVisible + visibleRows + 1; ++i) {
               short textId = sequenceData[8 + i * 4];
               boolean isSelected = i == selectedIndex;
               this.paintItem(g, screenType, sequenceId, initialState, textId, isSelected, row, i, itemCount);
               ++row;
            }
            break;
         }
         case 55: {
            GameCanvas.drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Result box. Command 54 has already advanced the level, so the name and the free play
            // best use level - 2: after finishing level 3, level is 4 and the name is text 194 +
            // 2.
            int boxW = GameCanvas.screenWidth - 30;
            int boxH = GameCanvas.screenWidth >> 1;
            int boxX = GameCanvas.screenWidth - boxW >> 1;
            int boxY = (GameCanvas.screenHeight - boxH >> 1) + 2;
            this.inputText.setLength(0);
            this.inputText.append((new StringBuffer()).append(GameCanvas.font.getString(126)).append(GameCanvas.font.getString(194 + (GameCanvas.level - 1) - 1)).toString());
            GameCanvas.font.drawStringAligned(g, boxX + 2, boxY, this.inputText);
            if (GameCanvas.freePlay) {
               this.inputText.setLength(0);
               if (GameCanvas.newBest) {
                  this.inputText.append((new StringBuffer()).append(GameCanvas.font.getString(250)).append(" ").toString());
                  GameCanvas.font.drawAligned(g, GameCanvas.screenWidth - GameCanvas.font.getStringWidth(252) >> 1, boxY + (GameCanvas.font.lineHeight << 2) - (GameCanvas.font.lineHeight >> 1), 252);
               } else {
                  this.inputText.append((new StringBuffer()).append(GameCanvas.font.getString(249)).append(" ").toString());
               }

               // With a new best, the previous best (kept in previousBest) is shown. 1000 in either
               // place prints "-- : --".
               if (GameCanvas.freeplayBest[GameCanvas.level - 1 - 1] != 1000 && (!GameCanvas.newBest || GameCanvas.previousBest != 1000)) {
                  if (!GameCanvas.newBest) {
                     appendTime(this.inputText, GameCanvas.freeplayBest[GameCanvas.level - 1 - 1]);
                  } else {
                     appendTime(this.inputText, GameCanvas.previousBest);
                  }
               } else {
                  this.inputText.append("-- : --");
               }

               GameCanvas.font.drawStringAligned(g, boxX + 2, boxY + GameCanvas.font.lineHeight * 1, this.inputText);
               this.inputText.setLength(0);
               this.inputText.append((new StringBuffer()).append(GameCanvas.font.getString(251)).append(" ").toString());
               appendTime(this.inputText, TileBoard.timeLeft);
               GameCanvas.font.drawStringAligned(g, boxX + 2, boxY + (GameCanvas.font.lineHeight << 1), this.inputText);
            } else {
               // Story result: the earlier total, this level's score and their sum, with labels
               // 153 to 155.
               int[] labels = new int[3];
               int[] values = new int[3];
               labels[0] = 153;
               labels[1] = 154;
               labels[2] = 155;
               values[0] = TileBoard.previousTotal;
               values[1] = TileBoard.score;
               values[2] = TileBoard.previousTotal + TileBoard.score;

               for(int i = 0; i < 3; ++i) {
                  this.inputText.setLength(0);
                  this.inputText.append((new StringBuffer()).append(GameCanvas.font.getString(labels[i])).append(values[i]).toString());
                  GameCanvas.font.drawStringAligned(g, boxX + 2, boxY + GameCanvas.font.lineHeight * (i + 1), this.inputText);
               }
            }

            GameCanvas.font.drawAligned(g, (GameCanvas.screenWidth >> 1) - (GameCanvas.font.getStringWidth(1) >> 1), boxY + GameCanvas.font.lineHeight * 5, 1);
            break;
         }
         case 56: {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int boxW = GameCanvas.screenWidth - 30;
            int boxH = GameCanvas.screenWidth >> 1;
            int boxX = GameCanvas.screenWidth - boxW >> 1;
            int boxY = GameCanvas.screenHeight - boxH >> 1;
            // Chapter summary. level - 1 is the last level finished, so after level 10 the rows
            // cover levels 6 to 10: the first four from stats[5] to stats[8] and the fifth from
            // the current score. Row i sits at line i - 1, so the first row is one line above boxY
            // + 5.
            int lastLevelIndex = GameCanvas.level - 1;
            this.inputText.setLength(0);
            this.inputText.append(GameCanvas.font.getString(133));
            int firstLevel = lastLevelIndex - 5 + 1;
            GameCanvas.font.drawStringAligned(g, (GameCanvas.screenWidth >> 1) - (GameCanvas.font.measureWidth(this.inputText) >> 1), boxY + 5 - GameCanvas.font.lineHeight * 2, this.inputText);
            int secondLevel = firstLevel + 1;
            int thirdLevel = secondLevel + 1;
            int fourthLevel = thirdLevel + 1;

            for(int i = 0; i < 5; ++i) {
               this.inputText.setLength(0);
               this.inputText.append(GameCanvas.font.getString(127 + i));
               BitmapFont.setNumber(0, firstLevel + i);
               StringBuffer line = this.inputText;
               int levelScore;
               if (i + 1 != 5) {
                  levelScore = GameCanvas.stats[firstLevel + i - 1];
               } else {
                  levelScore = TileBoard.score;
               }

               line.append(levelScore);
               GameCanvas.font.drawStringAligned(g, boxX + 5, boxY + 5 + GameCanvas.font.lineHeight * (i - 1), this.inputText);
            }

            int total = GameCanvas.stats[firstLevel - 1] + GameCanvas.stats[secondLevel - 1] + GameCanvas.stats[thirdLevel - 1] + GameCanvas.stats[fourthLevel - 1] + TileBoard.score;
            this.inputText.setLength(0);
            BitmapFont.setNumber(0, lastLevelIndex);
            this.inputText.append((new StringBuffer()).append(GameCanvas.font.getString(156)).append(total).toString());
            GameCanvas.font.drawStringAligned(g, boxX + 5, boxY + 5 + GameCanvas.font.lineHeight * 4, this.inputText);
            // Text 166 follows in normal mode up to chapter 6, drawn with alignment 1 when it is
            // wider than the screen.
            if (!GameCanvas.expertMode && GameCanvas.chapter <= 6) {
               this.inputText.setLength(0);
               this.inputText.append(GameCanvas.font.getString(166));
               if (GameCanvas.font.getStringWidth(166) > GameCanvas.screenWidth) {
                  GameCanvas.font.setAlign(1);
                  GameCanvas.font.drawStringAligned(g, GameCanvas.screenWidth >> 1, boxY + 5 + GameCanvas.font.lineHeight * 5, this.inputText);
                  GameCanvas.font.restoreAlign();
                  break;
               }

               GameCanvas.font.drawStringAligned(g, (GameCanvas.screenWidth >> 1) - (GameCanvas.font.measureWidth(this.inputText) >> 1), boxY + 5 + GameCanvas.font.lineHeight * 5, this.inputText);
            }
            break;
         }
         default:
            break;
         }

         // After a full pass, the next frame draws only if something sets needsRedraw again.
         needsRedraw = false;
         hideCursor = false;
      } else if (GameCanvas.lastAction != 1) {
         GameCanvas.lastAction = -1;
      }

   }

}
