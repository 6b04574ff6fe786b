/*
 * Starts the demo build to its main menu, checks the entries it offers, begins a new game and
 * checks that neither profiles.dat nor save1.dat was written.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DemoTest {
    @Test
    public void demoHidesContinueAndSavesNoProfile() throws Exception {
        Emu.startToMenu("demo.jad");
        assertEquals("7 9 101 11 12 14 15 16", Emu.texts());
        Emu.choose(7);
        Emu.waitSequence(26);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(27);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(10);
        assertNull(Emu.record("profiles.dat"));
        assertNull(Emu.record("save1.dat"));
    }
}
