/*
 * Follows a first start from the logo and language list through the sound question and title to
 * the main menu. On the title it also hides and shows the canvas and checks the pause overlay that
 * results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtatec.supermahjongq.SupermahjongQ;

import org.junit.Test;

public class StartTest {
    @Test
    public void startRunsLogoLanguageSoundTitleAndMainMenu() {
        Emu.start("supermahjongq.jad");
        Emu.waitSequence(28);
        Emu.waitSequence(6);
        assertEquals("English", GameCanvas.langTable[0][0].toString());
        assertEquals(2, GameCore.sequenceData[5]);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(20);
        Emu.waitSequence(29);
        // Music is off at this point.
        assertFalse(GameCanvas.musicOn);

        // Hidden and shown again on the title, the game waits behind the "press 5" overlay
        SupermahjongQ.canvas.hideNotify();
        SupermahjongQ.canvas.showNotify();
        Emu.pause(300);
        assertTrue(GameCanvas.showPauseOverlay);
        Emu.press('5');
        assertFalse(GameCanvas.showPauseOverlay);
        assertFalse(GameCanvas.paused);
        // The first '5' only clears the overlay and unpauses, so the title stays current. The
        // second '5' leaves it.
        assertEquals(29, GameCore.sequenceData[0]);

        Emu.press('5');
        Emu.waitSequence(0);
        assertEquals(1, GameCanvas.screenId);
        assertEquals("7 8 9 101 11 12 14 15 16", Emu.texts());
    }
}
