/*
 * Starts a new game in the first slot and edits the offered profile name with multi-tap keys. It
 * then steps through the chapter screens and the level tip to the first board, and checks that the
 * name reached profiles.dat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameNamesAProfileShowsTheChapterAndOpensTheBoard() throws Exception {
        Emu.startToMenu("supermahjongq.jad");
        Emu.choose(7);
        Emu.waitSequence(26);
        assertEquals("34 35 36", Emu.texts());
        Emu.press(Emu.FIRE);
        Emu.waitSequence(27);
        assertEquals("Kwazi", GameCore.textLines[0].toString());

        // Back deletes a letter, BackSpace too
        for (int i = 0; i < 4; ++i) {
            Emu.press(Emu.RIGHT_SOFT);
        }
        // Four RIGHT_SOFT presses remove four letters of the five-letter default name, and CLEAR
        // removes the fifth.
        Emu.press(Emu.CLEAR);
        assertEquals("", GameCore.textLines[0].toString());
        Emu.type("22");
        assertEquals("B", GameCore.textLines[0].toString());
        Emu.press(Emu.FIRE);
        // FIRE on a one-letter name opens a message instead of accepting it, and typing then goes
        // on from B: 666 gives O, 22 gives B.
        assertEquals(236, GameUtil.listLength);
        Emu.type("66622");
        assertEquals("BOB", GameCore.textLines[0].toString());
        Emu.press(Emu.FIRE);

        Emu.waitSequence(10);
        assertEquals(4, GameCanvas.screenId);
        DataInputStream profiles = Emu.record("profiles.dat");
        assertEquals("BOB", profiles.readUTF());
        // FIRE is pressed at most ten times to get past screen 4.
        for (int i = 0; i < 10 && GameCanvas.screenId == 4; ++i) {
            Emu.press(Emu.FIRE);
        }
        // The level's tip waits for OK
        Emu.waitFor(new Emu.Check() {
            public boolean holds() {
                return GameUtil.hasItems() && GameUtil.stack[GameUtil.stackTop] == 22;
            }
        });
        assertEquals(224, GameUtil.listLength);
        Emu.press(Emu.FIRE);
        Emu.waitFor(new Emu.Check() {
            public boolean holds() {
                return GameCanvas.screenId == 2 && !GameUtil.hasItems();
            }
        });
        assertEquals(1, GameCanvas.level);
        assertTrue(TileBoard.loaded);
    }
}
