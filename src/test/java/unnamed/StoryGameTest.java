/*
 * Plays one story game from level 1 to the end of level 30, each test starting where the one
 * before stopped. The steps are matching, hints and undo, clearing to level 2, the pause menu,
 * losing time and lives, continuing from a save, debug jumps, the chapter result and the end of
 * the game. Tiles are named by a packed index whose low four bits give the column and the next
 * three bits the row: 35 is column 3, row 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.supermahjongq.SupermahjongQ;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One story game (profile Kwazi), played through its steps in order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryGameTest {
    @BeforeClass
    public static void start() {
        Emu.newStoryGame("supermahjongq.jad");
    }

    @Test
    public void a_keysMatchPairsUndoAndHint() {
        assertEquals(1, GameCanvas.level);
        assertEquals(194, GameUtil.listLength - 30);
        int before = TileBoard.timeLeft;
        Emu.pause(2200);
        // In a story level timeLeft counts down.
        assertTrue(TileBoard.timeLeft < before);

        // The cursor starts at column 3, row 2 of the 6 x 4 board: column 2 is not free there
        int[] rowFaces = new int[6];
        for (int x = 0; x < 6; ++x) {
            rowFaces[x] = TileBoard.board[x][2][0];
        }
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        // Nothing was selected, so moveCount stays 0.
        assertEquals(0, TileBoard.moveCount);
        // Both ends of row 2 are free: a pair when their faces match, else the second replaces the first
        Emu.press(Emu.LEFT);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        for (int i = 0; i < 5; ++i) {
            Emu.press(Emu.RIGHT);
        }
        Emu.press(Emu.FIRE);
        // Each matched pair counts as two moves.
        assertEquals(rowFaces[0] == rowFaces[5] ? 2 : 0, TileBoard.moveCount);

        Emu.press('0');
        // '0' asks for a hint, and hintTile1 takes the packed index of its first tile.
        int hint = GameCanvas.gameView.hintTile1;
        assertTrue(hint >= 0);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitSequence(36);
        Emu.press(Emu.FIRE);
        Emu.waitBoard();
        GameCanvas.gameView.select(hint & 15, hint >> 4 & 7);
        int hint2 = GameCanvas.gameView.hintTile2;
        GameCanvas.gameView.select(hint2 & 15, hint2 >> 4 & 7);
        int moves = TileBoard.moveCount;
        int score = TileBoard.score;
        assertTrue(moves >= 2 && score > 0);
        assertEquals(0, TileBoard.board[hint & 15][hint >> 4 & 7][0]);
        Emu.press(Emu.RIGHT_SOFT);
        // Undo takes back the last pair, worth two moves and 10 points, and the first hint tile
        // returns to the board.
        assertEquals(moves - 2, TileBoard.moveCount);
        assertEquals(score - 10, TileBoard.score);
        assertTrue(TileBoard.board[hint & 15][hint >> 4 & 7][0] != 0);
    }

    @Test
    public void b_clearingShowsTheResultAndGoesOnToLevelTwo() {
        // A fresh board of the level: every deal can be cleared
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitSequence(36);
        // Entry 42 of the pause menu restarts the level.
        Emu.choose(42);
        Emu.waitBoard();
        Emu.clearBoard();
        Emu.waitSequence(37);
        assertEquals(5, GameCanvas.screenId);
        int levelScore = TileBoard.score;
        assertTrue(levelScore > 120);
        // Screen 5 shows the result, and the level score is kept in stats[0] toward the chapter
        // total.
        assertEquals(levelScore, GameCanvas.stats[0]);
        Emu.press(Emu.FIRE);
        Emu.waitBoard();
        assertEquals(2, GameCanvas.level);
        assertEquals(levelScore, TileBoard.previousTotal);
        assertEquals(0, TileBoard.score);
        // Level two starts at 570 seconds. The delta of 3 allows for ticks before the check.
        assertEquals(570, TileBoard.timeLeft, 3);
    }

    @Test
    public void c_pauseMenuResumesRestartsAndOpensHelpAndOptions() {
        // One pair is matched first, so a moveCount of 2 after the loop shows that none of the
        // detours reset the board.
        int[] pair = TileBoard.findPair();
        GameCanvas.gameView.select(pair[0] & 15, pair[0] >> 4 & 7);
        GameCanvas.gameView.select(pair[1] & 15, pair[1] >> 4 & 7);
        // Help and Options open over the pause menu and Back returns to it, as often as the player likes
        for (int i = 0; i < 5; ++i) {
            Emu.press(Emu.LEFT_SOFT);
            Emu.waitSequence(36);
            assertEquals("37 42 12 11 41", Emu.texts());
            Emu.choose(12);
            Emu.waitSequence(48);
            Emu.press(Emu.RIGHT_SOFT);
            Emu.waitSequence(36);
            Emu.choose(11);
            Emu.waitSequence(2);
            Emu.press(Emu.RIGHT_SOFT);
            Emu.waitSequence(36);
            // Entry 37 resumes play.
            Emu.choose(37);
            Emu.waitBoard();
        }
        assertEquals(2, TileBoard.moveCount);

        // Hidden and shown again during play, the game opens the pause menu
        SupermahjongQ.canvas.hideNotify();
        SupermahjongQ.canvas.showNotify();
        Emu.waitSequence(36);
        Emu.press(Emu.FIRE);
        Emu.waitBoard();

        Emu.press(Emu.LEFT_SOFT);
        Emu.waitSequence(36);
        Emu.choose(42);
        Emu.waitBoard();
        // The restart clears the moves but stays on level 2.
        assertEquals(0, TileBoard.moveCount);
        assertEquals(2, GameCanvas.level);
    }

    @Test
    public void d_losingTimeLivesAndNoMoves() {
        Emu.type("#2012");
        // Code 2012 runs the timer out, and sequence 33 follows with one of the five lives gone.
        Emu.waitSequence(33);
        assertEquals(4, TileBoard.lives);
        Emu.press(Emu.FIRE);
        Emu.waitFor(new Emu.Check() {
            public boolean holds() {
                return TileBoard.timeLeft > 500 && !GameCanvas.gameView.gameOver;
            }
        });

        // A board whose last four tiles hold no free pair after the first one goes
        for (int x = 0; x < 6; ++x) {
            for (int y = 0; y < 5; ++y) {
                TileBoard.board[x][y][0] = 0;
            }
        }
        byte[] faces = {46, 46, 47, 48, 47, 48};
        for (int x = 0; x < 6; ++x) {
            // Faces 46 and 46 go to row 0 at columns 0 and 1, and 47, 48, 47, 48 to row 1 at
            // columns 2 to 5. Once the 46 pair is matched, row 1's free ends hold 47 and 48, which
            // differ, so sequence 39 follows.
            TileBoard.board[x][x < 2 ? 0 : 1][0] = faces[x];
        }
        GameCanvas.gameView.select(0, 0);
        GameCanvas.gameView.select(1, 0);
        Emu.waitSequence(39);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(34);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(new Emu.Check() {
            public boolean holds() {
                // RIGHT_SOFT on sequence 34 brings back play in mode 23 without ending the game.
                return !GameCanvas.gameView.gameOver && GameCanvas.gameView.mode == 23;
            }
        });
        int lives = TileBoard.lives;
        Emu.type("#2009");
        // Code 2009 takes one life.
        assertEquals(lives - 1, TileBoard.lives);
        TileBoard.lives = 1;
        Emu.type("#2012");
        // With one life left, running out of time ends the game at sequence 35. Back at the menu
        // the lives are reset to 5.
        Emu.waitSequence(35);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(0);
        assertEquals(5, TileBoard.lives);
    }

    @Test
    public void e_continueBringsBackTheSameBoardScoreAndTime() throws Exception {
        Emu.choose(8);
        Emu.waitSequence(26);
        // Slot 1 continues (argument 7); the empty slots 2 and 3 offer a new game
        assertEquals("34 35 36", Emu.texts());
        assertEquals(7, GameCore.sequenceData[8 + 2]);
        Emu.press(Emu.FIRE);
        Emu.waitBoard();
        int[] pair = TileBoard.findPair();
        GameCanvas.gameView.select(pair[0] & 15, pair[0] >> 4 & 7);
        GameCanvas.gameView.select(pair[1] & 15, pair[1] >> 4 & 7);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitSequence(36);
        Emu.choose(41);
        Emu.waitSequence(0);
        byte[][][] saved = new byte[6][5][1];
        for (int x = 0; x < 6; ++x) {
            for (int y = 0; y < 5; ++y) {
                saved[x][y][0] = TileBoard.board[x][y][0];
                // The live board, score and moves are cleared, so the continue has to read them
                // from the save, whose first byte holds level 2.
                TileBoard.board[x][y][0] = 0;
            }
        }
        int time = TileBoard.timeLeft;
        TileBoard.score = 0;
        TileBoard.moveCount = 0;
        DataInputStream save = Emu.record("save1.dat");
        assertEquals(2, save.readByte());

        Emu.choose(8);
        Emu.waitSequence(26);
        Emu.press(Emu.FIRE);
        Emu.waitBoard();
        assertEquals(2, GameCanvas.level);
        // The restored state is one pair in: 10 points, two moves, the same time within 3 and the
        // same tiles.
        assertEquals(10, TileBoard.score);
        assertEquals(2, TileBoard.moveCount);
        assertEquals(time, TileBoard.timeLeft, 3);
        for (int x = 0; x < 6; ++x) {
            for (int y = 0; y < 5; ++y) {
                assertEquals(saved[x][y][0], TileBoard.board[x][y][0]);
            }
        }
    }

    @Test
    public void f_debugCodesJumpLevels() {
        Emu.type("#1005");
        // Code 1005 jumps to level 5 with its 8-row board, and 2008 steps on one level. The jump
        // back to 5 leaves the last level of chapter 1 for the next test.
        assertEquals(5, GameCanvas.level);
        assertEquals(8, TileBoard.boardHeight);
        Emu.type("#2008");
        assertEquals(6, GameCanvas.level);
        Emu.type("#1005");
    }

    @Test
    public void g_chapterResultAndItsHighScore() {
        for (int i = 0; i < 4; ++i) {
            // The four earlier level scores are set to 1000 each, so the chapter total is 4000
            // plus level 5's score.
            GameCanvas.stats[i] = 1000;
        }
        Emu.clearBoard();
        Emu.waitSequence(37);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(38);
        int total = 4000 + TileBoard.score;
        Emu.press(Emu.FIRE);
        Emu.waitSequence(10);
        assertEquals(2, GameCanvas.chapter);
        GameCanvas.loadData(6);
        assertEquals(total, GameCanvas.scores[1][0]);
        // The total becomes the top entry of table 1, under this game's profile name.
        assertEquals("Kwazi", GameCanvas.scoreNames[1][0]);
        for (int i = 0; i < 10 && GameCanvas.screenId == 4; ++i) {
            Emu.press(Emu.FIRE);
        }
        Emu.waitBoard();
        assertEquals(6, GameCanvas.level);
    }

    @Test
    public void h_gameCompleteAfterLevelThirtyAndTheOverallTable() throws Exception {
        Emu.type("#1030");
        assertEquals(30, GameCanvas.level);
        // previousTotal is raised, so the overall total has to exceed 50000.
        TileBoard.previousTotal = 50000;
        // The code 2116 is refused on level 30; its clearing is called as the code would
        GameCanvas.gameView.applyDebugCode(2116, 0);
        Emu.waitSequence(37);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(38);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(10);
        // The end-of-game text has length 145. FIRE is then pressed, at most ten times, until
        // sequence 10 is left.
        assertEquals(145, GameUtil.listLength);
        for (int i = 0; i < 10 && GameCore.sequenceData[0] == 10; ++i) {
            Emu.press(Emu.FIRE);
        }
        Emu.waitSequence(15);
        Emu.press(Emu.FIRE);
        // The overall table takes the total, and the game goes on in Expert mode from level 1
        Emu.waitBoard();
        assertEquals(1, GameCanvas.level);
        assertTrue(GameCanvas.expertMode);
        GameCanvas.loadData(6);
        assertTrue(GameCanvas.scores[0][0] > 50000);
        // The save is back at level 1 for the Expert run.
        assertEquals(1, Emu.record("save1.dat").readByte());
    }
}
