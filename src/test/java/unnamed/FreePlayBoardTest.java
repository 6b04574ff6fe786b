/*
 * Plays free-play levels from the main menu on one shared emulator, with each test picking up the
 * screen the one before it left. The tests cover the best time a cleared level records, the label
 * and mode row of the level select, and the fresh deal and timer of a free-play level started
 * after a story board.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreePlayBoardTest {
    @Test
    public void a_aClearedLevelRecordsItsBestTime() throws Exception {
        Emu.startToMenu("supermahjongq.jad");
        Emu.choose(9);
        Emu.waitSequence(9);
        Emu.press(Emu.FIRE);
        Emu.waitBoard();
        assertTrue(GameCanvas.freePlay);
        Emu.pause(2200);
        // In free play timeLeft counts the seconds used rather than down, so about two seconds in
        // it reads between 1 and 9.
        assertTrue(TileBoard.timeLeft >= 1 && TileBoard.timeLeft < 10);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitSequence(36);
        assertEquals("37 42 12 11 40 41", Emu.texts());
        Emu.press(Emu.FIRE);
        Emu.waitBoard();

        Emu.clearBoard();
        Emu.waitSequence(37);
        int used = TileBoard.timeLeft;
        assertTrue(GameCanvas.newBest);
        // The best time for level 1 is kept in freeplayBest[0] and as the first int of
        // freeplay.dat.
        assertEquals(used, GameCanvas.freeplayBest[0]);
        assertEquals(used, Emu.record("freeplay.dat").readInt());
        Emu.press(Emu.FIRE);
        Emu.waitSequence(9);
        // The select reopens on level 1: 5 * (1 - 1) + 1.
        assertEquals(1, 5 * (GameCanvas.freePlayChapter - 1) + GameCanvas.freePlayStage);
    }

    @Test
    public void b_theLevelSelectShowsThePreviewAndOpensOnNormal() {
        Emu.waitFor(new Emu.Check() {
            public boolean holds() {
                return GameUtil.images[30] != null;
            }
        });
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);
        assertEquals(149, GameCanvas.difficultyLabel);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(0);
        Emu.choose(9);
        Emu.waitSequence(9);
        assertEquals(148, GameCanvas.difficultyLabel);
        assertFalse(GameCanvas.expertMode);
    }

    @Test
    public void c_aLevelStartedAfterAStoryBoardIsDealtFresh() {
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(0);
        Emu.storyFromMenu();
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitSequence(36);
        Emu.choose(41);
        Emu.waitSequence(0);
        Emu.choose(9);
        Emu.waitSequence(9);
        for (int i = 0; i < 4; ++i) {
            Emu.press(Emu.RIGHT);
        }
        Emu.press(Emu.FIRE);
        Emu.waitBoard();
        // Four RIGHT presses step from stage 1 to stage 5, which has an 8-row board. A time under
        // 10 shows that the free-play clock restarted and did not carry the story level's
        // countdown.
        assertEquals(5, GameCanvas.level);
        assertEquals(8, TileBoard.boardHeight);
        assertTrue(TileBoard.timeLeft < 10);
    }
}
