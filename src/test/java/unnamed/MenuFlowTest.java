/*
 * Checks the main-menu entries on one shared emulator: the free-play level select, help and About,
 * the high-score tables and their reset, the catalog request, the debug codes, sound in Options,
 * and exit. State carries over between tests. A test that fails midway can leave a screen on which
 * the next test's choose calls no longer apply.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtatec.supermahjongq.SupermahjongQ;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One start for the menu flows; each test begins and ends in the main menu (exit runs last)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowTest {
    @BeforeClass
    public static void start() {
        Emu.startToMenu("supermahjongq.jad");
    }

    @Test
    public void freePlayStepsThroughLevelsAndLocksLaterChapters() {
        Emu.choose(9);
        Emu.waitSequence(9);
        Emu.press(Emu.RIGHT);
        assertEquals(2, GameCanvas.freePlayStage);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.LEFT);
        assertEquals(5, GameCanvas.freePlayStage);
        // RIGHT from stage 1 gives stage 2. Two LEFT presses then step back past stage 1 and wrap
        // to the last level, chapter 6 stage 5.
        assertEquals(6, GameCanvas.freePlayChapter);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);
        assertEquals(149, GameCanvas.difficultyLabel);
        assertTrue(GameCanvas.expertMode);
        // On the mode row the level cannot be started
        Emu.press(Emu.FIRE);
        // The sequence is still 9, so FIRE on the mode row did nothing.
        assertEquals(9, GameCore.sequenceData[0]);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(32);
        // Stripping the non-digits from string 47 leaves 5, the chosen stage.
        assertEquals("5", GameCanvas.font.getString(47).replaceAll("\\D", ""));
        Emu.press(Emu.FIRE);
        Emu.waitSequence(9);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(0);
    }

    @Test
    public void helpPagesAndAboutShowsTheJadProperties() {
        Emu.choose(12);
        Emu.waitSequence(48);
        assertEquals(0, GameUtil.atEnd);
        // DOWN pages through the help text at most 8 times, until atEnd turns 1. One UP then
        // clears it again.
        for (int i = 0; i < 8 && GameUtil.atEnd == 0; ++i) {
            Emu.press(Emu.DOWN);
        }
        assertEquals(1, GameUtil.atEnd);
        Emu.press(Emu.UP);
        assertEquals(0, GameUtil.atEnd);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(0);
        Emu.choose(14);
        Emu.waitSequence(4);
        // String 46 joins the JAD's name, version and vendor on separate lines.
        assertEquals("Super Mahjong Q\nVersion 1.0.0\nIxtatec", GameCanvas.font.getString(46));
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(0);
    }

    @Test
    public void highScoresShowDefaultsAndResetRestoresThem() throws Exception {
        Emu.choose(101);
        Emu.waitSequence(14);
        assertEquals("Alex", GameCanvas.scoreNames[0][0]);
        assertEquals(24000, GameCanvas.scores[0][0]);
        Emu.press(Emu.RIGHT);
        assertEquals(1, GameCore.selectedIndex);
        assertEquals(4000, GameCanvas.scores[1][0]);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.LEFT);
        // RIGHT moves to table 1, and two LEFT presses from there wrap to table 6, so the tables
        // run from 0 to 6.
        assertEquals(6, GameCore.selectedIndex);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(0);
        // Leaving the tables releases them, so scores stays null until loadData(6) reads them
        // again.
        assertNull(GameCanvas.scores);

        GameCanvas.loadData(6);
        GameCanvas.scores[0][0] = 99999;
        // Values that differ from the defaults go into both records, so the reset can be seen
        // overwriting them.
        GameCanvas.saveData((byte) 6);
        GameCanvas.freeplayBest[3] = 42;
        GameCanvas.saveData((byte) 9);
        Emu.choose(11);
        Emu.waitSequence(2);
        Emu.choose(24);
        Emu.waitSequence(8);
        // FIRE does not answer this question: only the Yes soft key does
        Emu.press(Emu.FIRE);
        assertEquals(8, GameCore.sequenceData[0]);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitSequence(2);
        DataInputStream table = Emu.record("localBoard.dat");
        // After the reset the first table again starts at 24000, and each of the first four best
        // times is back at 1000.
        assertEquals(24000, table.readInt());
        DataInputStream times = Emu.record("freeplay.dat");
        for (int i = 0; i < 4; ++i) {
            assertEquals(1000, times.readInt());
        }
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(0);
    }

    @Test
    public void moreGamesAsksThePlatformToOpenTheCatalog() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The request to open the catalog shows up on System.out, so output is captured here and
        // restored in finally even if choose fails.
        System.setOut(new PrintStream(printed, true));
        try {
            Emu.choose(15);
            Emu.waitSequence(0);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("http://127.0.0.1/games"));
    }

    @Test
    public void debugCodesShowFrameRateAndMemory() {
        Emu.type("#2005");
        assertTrue(GameCanvas.showFps);
        Emu.type("#2006");
        assertTrue(GameCanvas.showMemory);
        // Each code toggles its own flag, so typing both again turns both off.
        Emu.type("#2005#2006");
        assertFalse(GameCanvas.showFps);
        assertFalse(GameCanvas.showMemory);
    }

    @Test
    public void soundIsSwitchedInOptionsAndRemembered() throws Exception {
        Emu.choose(11);
        Emu.waitSequence(2);
        // The first options entry reads 18 while sound is off and 17 once it is on. FIRE on it
        // flips musicOn, starts or stops the player, and writes the flag as the first byte of
        // options.dat.
        assertEquals("18 13 24", Emu.texts());
        Emu.press(Emu.FIRE);
        assertTrue(GameCanvas.musicOn);
        assertEquals("17 13 24", Emu.texts());
        assertTrue(GameCanvas.soundPlayer.active);
        assertEquals(1, Emu.record("options.dat").readByte());
        Emu.press(Emu.FIRE);
        assertFalse(GameCanvas.musicOn);
        assertFalse(GameCanvas.soundPlayer.active);
        assertEquals(0, Emu.record("options.dat").readByte());
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(0);
    }

    @Test
    public void zExitAsksThenEndsTheMidlet() {
        Emu.choose(16);
        Emu.waitSequence(7);
        // RIGHT_SOFT on the exit question returns to the menu. Only LEFT_SOFT ends the MIDlet: the
        // canvas is dropped and the loop stops, while the midlet reference stays set.
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(0);
        Emu.choose(16);
        Emu.waitSequence(7);
        Emu.press(Emu.LEFT_SOFT);
        assertNull(SupermahjongQ.canvas);
        assertFalse(GameCanvas.running);
        assertNotNull(GameCanvas.midlet);
    }
}
