package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreePlayBoardTest {
    @Test
    public void aClearedLevelRecordsItsBestTime() throws Exception {
        Emu.startToMenu("supermahjongq.jad");
        Emu.choose(9);
        Emu.waitSequence(9);
        Emu.press(Emu.FIRE);
        Emu.waitBoard();
        assertTrue(GameCanvas.hasSave);
        Emu.pause(2200);
        assertTrue(TileBoard.timeLeft >= 1 && TileBoard.timeLeft < 10);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitSequence(36);
        assertEquals("37 42 12 11 40 41", Emu.texts());
        Emu.press(Emu.FIRE);
        Emu.waitBoard();

        Emu.clearBoard();
        Emu.waitSequence(37);
        int used = TileBoard.timeLeft;
        assertTrue(GameCanvas.pendingNotice);
        assertEquals(used, GameCanvas.freeplayBest[0]);
        assertEquals(used, Emu.record("freeplay.dat").readInt());
        Emu.press(Emu.FIRE);
        Emu.waitSequence(9);
        assertEquals(1, 5 * (GameCanvas.speed - 1) + GameCanvas.phase);
    }
}
