/*
 * Runs a first start, picks the language at index 2, and checks its strings and the options
 * record. It then checks the read-back on the next load and the switch back to English through
 * Options.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void frenchIsChosenAtStartRememberedAndChangedInOptions() throws Exception {
        Emu.start("supermahjongq.jad");
        Emu.waitSequence(6);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(20);
        assertEquals(2, GameCanvas.languageIndex);
        assertEquals("Nouvelle partie", GameCanvas.font.getString(7));
        // options.dat holds the music flag byte and then the language byte, so with music still
        // off readShort gives 2.
        assertEquals(2, Emu.record("options.dat").readShort());

        // Yes to sound, then the main menu in French with its music
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitSequence(29);
        Emu.press('5');
        Emu.waitSequence(0);
        assertTrue(GameCanvas.musicOn);
        assertTrue(GameCanvas.soundPlayer.active);

        // The next start reads the language back and does not ask again
        GameCanvas.languageIndex = 0;
        GameCanvas.loadData(7);
        assertEquals(2, GameCanvas.languageIndex);

        Emu.choose(11);
        Emu.waitSequence(2);
        Emu.choose(13);
        Emu.waitSequence(6);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(2);
        assertEquals("New game", GameCanvas.font.getString(7));
        // Music is on now, so the short is 0x0101 and only its low byte is compared.
        assertEquals(1, Emu.record("options.dat").readShort() & 0xff);
    }
}
