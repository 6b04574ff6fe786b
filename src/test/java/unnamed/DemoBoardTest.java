/*
 * Plays the demo build from its first board through the end of chapter one, then checks that none
 * of the records save1.dat, board1.dat and localBoard.dat exists.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DemoBoardTest {
    @Test
    public void demoEndsAfterChapterOneAndSavesNothing() throws Exception {
        Emu.newStoryGame("demo.jad");
        Emu.type("#1005");
        Emu.clearBoard();
        Emu.waitSequence(37);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(38);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(47);
        assertNull(Emu.record("save1.dat"));
        assertNull(Emu.record("board1.dat"));
        assertNull(Emu.record("localBoard.dat"));
    }
}
