/*
 * Exercises the menu machinery by direct calls: the sequence stack, menu entries kept or dropped
 * by flags, the save records, paged text boxes, key decoding and clipped drawing. Several tests
 * change shared statics such as musicOn, langCount, catalogLinked and string 237, and set them
 * back, because later tests read the same fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtatec.supermahjongq.SupermahjongQ;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the menus rest on, driven directly once the game loop is stopped
public class MenuRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.startToMenu("supermahjongq.jad");
        GameCanvas.stopRunning();
        // Joining the thread ensures its last frame has finished before the tests change the
        // fields it reads.
        GameCanvas.gameThread.join();
    }

    @Test
    public void sequenceStackPushesPopsAndReplaces() {
        GameCore screen = GameCanvas.screen;
        screen.handleCommand(24, 0, 8);
        assertEquals(0, GameCore.stackTop);
        screen.handleCommand(0, 2, -1);
        screen.handleCommand(0, 2, -1);
        // Pushing sequence 2 twice leaves stackTop at 1, so a push of the sequence already on top
        // is not stacked again.
        assertEquals(1, GameCore.stackTop);
        screen.handleCommand(0, 8, -1);
        assertEquals(8, GameCore.sequenceData[0]);
        // Replacing the top with the sequence just below it drops to that one
        screen.handleCommand(24, 2, 1);
        assertEquals(1, GameCore.stackTop);
        screen.handleCommand(24, 48, 1);
        // Replacing the top with a different sequence keeps the depth and writes 48 into
        // commandStack[1].
        assertEquals(48, GameCore.commandStack[1]);
        screen.handleCommand(2, 5, -1);
        // Command 2 drops to the bottom of the stack and makes sequence 0, the main menu, current
        // again.
        assertEquals(0, GameCore.stackTop);
        assertEquals(0, GameCore.sequenceData[0]);
    }

    @Test
    public void loadSequenceDropsEntriesWhoseConditionFails() {
        GameCanvas.musicOn = true;
        GameCanvas.screen.loadSequence(2);
        assertEquals("17 13 24", Emu.texts());
        assertEquals(0, GameCore.sequenceData[8 + 3]);
        GameCanvas.musicOn = false;
        GameCanvas.langCount = 1;
        GameCanvas.screen.loadSequence(2);
        // With music off the first entry reads 18. With only one language the language entry, 13,
        // is left out.
        assertEquals("18 24", Emu.texts());
        GameCanvas.langCount = 2;
        GameCanvas.catalogLinked = false;
        GameCanvas.screen.loadSequence(0);
        // With catalogLinked false the main menu drops entry 15.
        assertEquals("7 8 9 101 11 12 14 16", Emu.texts());
        GameCanvas.catalogLinked = true;
    }

    @Test
    public void recordsRoundTrip() {
        GameCanvas.musicOn = true;
        GameCanvas.languageIndex = 2;
        // Both values are zeroed before loading, which shows they come back from record 7.
        assertEquals(0, GameCanvas.saveData((byte) 7));
        GameCanvas.musicOn = false;
        GameCanvas.languageIndex = 0;
        GameCanvas.loadData(7);
        assertTrue(GameCanvas.musicOn);
        assertEquals(2, GameCanvas.languageIndex);

        // A profile still named by default follows the language; a typed name is kept
        GameCanvas.profileNames = new String[] {"Ann", GameCanvas.font.getString(237), "Zed"};
        GameCanvas.saveData((byte) 8);
        GameCanvas.font.strings[237] = "Vide";
        // Only string 237 changes between save and load, and slot 1 comes back as its current
        // text, not the text it had when saved.
        GameCanvas.loadData(8);
        assertEquals("Ann Vide Zed", GameCanvas.profileNames[0] + " " + GameCanvas.profileNames[1] + " " + GameCanvas.profileNames[2]);
        // Restored so that the tests after this one see the English text.
        GameCanvas.font.strings[237] = "Empty";

        GameCanvas.loadData(6);
        GameCanvas.scores[3][2] = 777;
        GameCanvas.scoreNames[3][2] = "Kim";
        GameCanvas.saveData((byte) 6);
        GameCanvas.loadData(6);
        assertEquals(777, GameCanvas.scores[3][2]);
        assertEquals("Kim", GameCanvas.scoreNames[3][2]);
        GameCanvas.forceDefaultScores = true;
        // forceDefaultScores makes loadData(6) ignore the stored 777 and give the default of 2500
        // at table 3, place 2.
        GameCanvas.loadData(6);
        assertEquals(2500, GameCanvas.scores[3][2]);
        assertEquals("Robin", GameCanvas.scoreNames[3][2]);

        GameCanvas.freeplayBest[29] = 123;
        GameCanvas.saveData((byte) 9);
        GameCanvas.freeplayBest[29] = 1000;
        GameCanvas.loadData(9);
        // Best times round-trip through record 9 up to index 29, level 30.
        assertEquals(123, GameCanvas.freeplayBest[29]);

        // Boards and saves are kept only for a chosen profile slot
        GameCanvas.profileSlot = 0;
        GameCanvas.newGame = false;
        assertEquals(0, GameCanvas.saveData((byte) 4));
        assertFalse(GameCanvas.loadData(2));
    }

    @Test
    public void textBoxPagesUpAndDown() {
        GameUtil.init(false, 4, 32, GameCanvas.screenWidth - 8, 80, 44);
        assertEquals(0, GameUtil.atEnd);
        GameUtil.moveSelection(-1);
        assertEquals(0, GameUtil.atEnd);
        int pages = 1;
        // Pages are counted until atEnd turns 1. The cap of 20 ends the loop if it never does.
        while (GameUtil.atEnd == 0 && pages < 20) {
            GameUtil.moveSelection(1);
            ++pages;
        }
        assertTrue(pages > 2 && pages < 20);
        GameUtil.moveSelection(-1);
        assertEquals(0, GameUtil.atEnd);
        GameUtil.init(false, 4, 32, GameCanvas.screenWidth - 8, 80, 21);
        // Built with 21 as the last argument, the box already has atEnd at 1.
        assertEquals(1, GameUtil.atEnd);
    }

    @Test
    public void keysAreDecodedOncePerPress() {
        SupermahjongQ.canvas.keyPressed('5');
        SupermahjongQ.canvas.keyPressed(35);
        KeyCanvas.pollKeys();
        // Presses show only after pollKeys. The '5' and key 35 appear as bits 4096 and 128, and
        // the digit reads 5.
        assertTrue(KeyCanvas.isKeyPressed(4096));
        assertTrue(KeyCanvas.isKeyPressed(128));
        assertFalse(KeyCanvas.isKeyPressed(64));
        assertEquals(5, KeyCanvas.getPressedDigit());
        // A second poll with no new presses clears the bits, and the digit reads -1.
        KeyCanvas.pollKeys();
        assertFalse(KeyCanvas.isKeyPressed(4096 | 128));
        assertEquals(-1, KeyCanvas.getPressedDigit());

        SupermahjongQ.canvas.keyPressed('0');
        SupermahjongQ.canvas.keyPressed(-6);
        SupermahjongQ.canvas.keyPressed(-8);
        KeyCanvas.pollKeys();
        // A '0' gives digit 0, distinct from the -1 of no digit. Codes -6 and -8 appear as bits
        // 131072 and 0x400000.
        assertEquals(0, KeyCanvas.getPressedDigit());
        assertTrue(KeyCanvas.isKeyPressed(131072));
        assertTrue(KeyCanvas.isKeyPressed(0x400000));

        // Arrows and select come through the game actions
        SupermahjongQ.canvas.keyPressed(Emu.FIRE);
        SupermahjongQ.canvas.keyPressed(Emu.LEFT);
        KeyCanvas.pollKeys();
        assertTrue(KeyCanvas.isKeyPressed(16));
        assertTrue(KeyCanvas.isKeyPressed(4));
        assertFalse(KeyCanvas.isKeyPressed(1 | 2 | 8));
        SupermahjongQ.canvas.keyPressed(Emu.UP);
        // resetKeys discards the UP queued before the poll, so bit 1 stays clear.
        KeyCanvas.resetKeys();
        KeyCanvas.pollKeys();
        assertFalse(KeyCanvas.isKeyPressed(1));
    }

    @Test
    public void anImageWiderAndTallerThanTheClipIsCutOnAllFourSides() {
        int[] red = new int[100];
        Arrays.fill(red, 0xFFFF0000);
        Image target = Image.createImage(20, 20);
        Graphics g = target.getGraphics();
        g.setClip(0, 0, 4, 4);
        // The 10 x 10 image at (-2, -2) overhangs the 4 x 4 clip on every side. drawClipped
        // returns true and leaves the clip width at 4.
        assertTrue(GameUtil.drawClipped(g, Image.createRGBImage(red, 10, 10, false), -2, -2, 10, 10, 0, 0));
        assertEquals(4, g.getClipWidth());
        int[] pixel = new int[1];
        target.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        // Inside the clip the pixel is red. (6, 1) and (1, 6), past the right and bottom edges,
        // keep the white of a new mutable image.
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        target.getRGB(pixel, 0, 1, 6, 1, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        target.getRGB(pixel, 0, 1, 1, 6, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }
}
