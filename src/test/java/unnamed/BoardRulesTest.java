/*
 * Checks the tile board's rules by calling the board's methods straight from the test thread. The
 * class setup starts a story game and stops its loop, so no game thread touches the shared static
 * board while the tests run. Before each test the level is reloaded and the whole 10 by 8 by 3
 * grid, the move count and the score are zeroed, and each test then places its own tiles. Tile
 * positions travel packed as x | y << 4, the form findPair returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The board's rules, driven directly once the game loop is stopped
public class BoardRulesTest {
    /**
     * The game's own view, assigned by reference, so select, update and undo act on the live
     * static state.
     */
    static TileBoard board;

    @BeforeClass
    public static void start() throws Exception {
        Emu.newStoryGame("supermahjongq.jad");
        GameCanvas.stopRunning();
        // Joining makes sure the loop has ended before any test writes the board, so frames and
        // tests never run at once.
        GameCanvas.gameThread.join();
        board = GameCanvas.gameView;
    }

    @Before
    public void emptyBoard() {
        GameCanvas.freePlay = false;
        GameCanvas.level = 1;
        // Loading first resets the level's own state; the loop after it wipes whatever tiles that
        // load dealt.
        board.loadLevel(false);
        for (int x = 0; x < 10; ++x) {
            for (int y = 0; y < 8; ++y) {
                for (int z = 0; z < 3; ++z) {
                    TileBoard.board[x][y][z] = 0;
                }
            }
        }
        TileBoard.moveCount = 0;
        TileBoard.score = 0;
    }

    @Test
    public void aTileIsFreeWithNothingOnItAndOneSideOpen() {
        // Depth 2 makes z = 1 part of the board for this test.
        TileBoard.boardDepth = 2;
        for (int x = 0; x < 4; ++x) {
            TileBoard.board[x][0][0] = 46;
        }
        // In the row x = 0..3 the two ends each have an open side, while x = 1 has tiles on both
        // sides; the empty cell (5,0,0) counts as not free.
        assertTrue(TileBoard.isFree(0, 0, 0));
        assertFalse(TileBoard.isFree(1, 0, 0));
        assertTrue(TileBoard.isFree(3, 0, 0));
        TileBoard.board[0][0][1] = 47;
        assertFalse(TileBoard.isFree(0, 0, 0));
        assertTrue(TileBoard.isFree(0, 0, 1));
        assertFalse(TileBoard.isFree(5, 0, 0));
    }

    @Test
    public void onlyTwoFreeTilesOfOneFaceMatchAndUndoPutsThemBack() {
        // Row y = 0 holds 46 47 46 47 46, so x = 0 is open on the left, and x = 4 stays blocked by
        // the 48 at (5,0) until that tile goes.
        byte[] faces = {46, 47, 46, 47, 46};
        for (int x = 0; x < 5; ++x) {
            TileBoard.board[x][0][0] = faces[x];
        }
        TileBoard.board[5][0][0] = 48;
        TileBoard.board[5][1][0] = 48;
        // Blocked on both sides: not selectable
        board.select(2, 0);
        // The free 46 at x = 0 and the blocked 46 at x = 2 do not form a pair, so no move is
        // counted.
        board.select(0, 0);
        board.select(2, 0);
        assertEquals(0, TileBoard.moveCount);
        // Another face replaces the selection, the same face removes the pair
        board.select(5, 0);
        board.select(5, 1);
        // Each removed pair adds two to moveCount and 10 to the score.
        assertEquals(2, TileBoard.moveCount);
        assertEquals(10, TileBoard.score);
        assertEquals(0, TileBoard.board[5][0][0]);
        // Removing (5,0) opened the right side of x = 4, so the two 46 tiles at the row's ends now
        // match.
        board.select(0, 0);
        board.select(4, 0);
        assertEquals(4, TileBoard.moveCount);
        // Undo puts back the last pair and takes off its two moves, but the score stays at 10.
        board.undo();
        assertEquals(46, TileBoard.board[0][0][0]);
        assertEquals(46, TileBoard.board[4][0][0]);
        assertEquals(2, TileBoard.moveCount);
        assertEquals(10, TileBoard.score);
    }

    @Test
    public void noFreePairLeftAsksToRestartAndAnEmptyBoardIsCleared() {
        // Faces 46 46 go to y = 0 and 47 48 47 48 to y = 1 at x = 2..5. Once the 46 pair is gone,
        // row 1's free ends are 47 and 48, so no pair is left.
        byte[] faces = {46, 46, 47, 48, 47, 48};
        for (int x = 0; x < 6; ++x) {
            TileBoard.board[x][x < 2 ? 0 : 1][0] = faces[x];
        }
        assertTrue(TileBoard.findPair() != null);
        board.select(0, 0);
        board.select(1, 0);
        assertNull(TileBoard.findPair());
        // Offset 9 is the word just after the first entry's text id at offset 8.
        assertEquals(35, board.mode);
        assertTrue(board.gameOver);
        assertEquals(39, GameCore.sequenceData[0]);
        assertEquals(44, GameCore.sequenceData[8 + 1]);

        // Called again so the second case starts from an empty board.
        emptyBoard();
        TileBoard.timeLeft = 100;
        TileBoard.board[2][2][0] = 50;
        TileBoard.board[3][2][0] = 50;
        board.select(2, 2);
        board.select(3, 2);
        // The expected 110 is the pair's 10 plus the 100 put in timeLeft. Clearing the board also
        // moves on to level 2 and records that score in stats[0].
        assertEquals(110, TileBoard.score);
        assertEquals(5, GameCanvas.screenId);
        assertEquals(37, GameCore.sequenceData[0]);
        assertEquals(2, GameCanvas.level);
        assertEquals(110, GameCanvas.stats[0]);
    }

    @Test
    public void everyLevelIsDealtSoThatItCanBeCleared() {
        GameCanvas.freePlay = true;
        // One fixed deal per level, so that the search for its clearing order stays short
        for (int level = 1; level <= 30; ++level) {
            GameCanvas.level = level;
            // Seeding with the level number gives the same deal on every run, so a failure can be
            // repeated.
            GameCanvas.rng.setSeed(level);
            board.loadLevel(false);
            int tiles = 0;
            int[] faces = new int[26];
            for (int x = 0; x < 10; ++x) {
                for (int y = 0; y < 8; ++y) {
                    for (int z = 0; z < 3; ++z) {
                        if (TileBoard.board[x][y][z] != 0) {
                            ++tiles;
                            // Faces run from 46 to 71 here, so face - 46 indexes the 26 counters;
                            // every count must be even so that each tile has a partner.
                            ++faces[TileBoard.board[x][y][z] - 46];
                        }
                    }
                }
            }
            for (int i = 0; i < 26; ++i) {
                assertEquals(0, faces[i] % 2);
            }
            assertTrue(tiles >= 24);
            // With free play on, a freshly loaded level starts with 0 in timeLeft.
            assertEquals(0, TileBoard.timeLeft);
            // clearBoard throws an AssertionError when no clearing order exists, so reaching the
            // check below shows the deal can be cleared.
            Emu.clearBoard();
            assertEquals(37, GameCore.sequenceData[0]);
        }
    }

    @Test
    public void timeRunsOutIntoALifeLostThenGameOver() {
        // One matching pair is placed so the board is neither empty nor without a move while the
        // clock runs.
        TileBoard.board[0][0][0] = 46;
        TileBoard.board[1][0][0] = 46;
        TileBoard.lives = 2;
        board.applyDebugCode(2012, 1);
        // A single update after 1.1 s must find the time spent; this first run out costs one of
        // the two lives.
        Emu.pause(1100);
        board.update();
        assertEquals(1, TileBoard.lives);
        assertTrue(board.outOfTime);
        assertEquals(33, GameCore.sequenceData[0]);

        // The reload keeps lives at 1, so this second run out takes the last life and freezes the
        // board.
        board.loadLevel(false);
        board.applyDebugCode(2012, 1);
        Emu.pause(1100);
        board.update();
        assertEquals(0, TileBoard.lives);
        assertTrue(board.frozen);
        assertEquals(35, GameCore.sequenceData[0]);

        // Free play counts the time used instead
        GameCanvas.freePlay = true;
        board.loadLevel(false);
        Emu.pause(1100);
        board.update();
        // After the same wait, free play shows 1 in timeLeft, counting up from 0.
        assertEquals(1, TileBoard.timeLeft);
    }

    @Test
    public void theBoardRecordRoundTrips() {
        // Slot 1 and level 12 pick where the save goes and which board is dealt.
        GameCanvas.profileSlot = 1;
        GameCanvas.level = 12;
        board.loadLevel(false);
        int[] pair = TileBoard.findPair();
        // findPair packs each position as x | y << 4; for example, 37 decodes to x = 5, y = 2.
        board.select(pair[0] & 15, pair[0] >> 4 & 7);
        board.select(pair[1] & 15, pair[1] >> 4 & 7);
        TileBoard.timeLeft = 321;
        byte[][][] before = new byte[10][8][3];
        for (int x = 0; x < 10; ++x) {
            for (int y = 0; y < 8; ++y) {
                // Each z row is cloned on its own, because cloning only the outer arrays would
                // share the rows that the reload overwrites.
                before[x][y] = TileBoard.board[x][y].clone();
            }
        }
        // The save of kind 5 must return 0; resumeFromSave then makes the next load restore it
        // rather than deal afresh.
        assertEquals(0, GameCanvas.saveData((byte) 5));
        GameCanvas.resumeFromSave = true;
        board.loadLevel(false);
        assertEquals(321, TileBoard.timeLeft);
        assertEquals(10, TileBoard.score);
        assertEquals(2, TileBoard.moveCount);
        // The first move stack entry holds the first selected tile's packed position, cast to
        // short.
        assertEquals((short) pair[0], TileBoard.moveStack[0]);
        for (int x = 0; x < 10; ++x) {
            for (int y = 0; y < 8; ++y) {
                for (int z = 0; z < 3; ++z) {
                    assertEquals(before[x][y][z], TileBoard.board[x][y][z]);
                }
            }
        }
    }
}
