/*
 * Walks the community features end to end against a local server process that is started once for
 * the class. The methods run in name order, a_ to e_, and each one relies on what the earlier ones
 * left behind: the names registered, the current name, the scores submitted and the screen
 * reached, which is sequence 0 at the end of most steps. Requests made by the test itself go to
 * the same server through Emu.ask.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The community run against the stand-in server, its steps in order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start(Emu.startServer());
    }

    @Test
    public void a_startUpCheckShowsTheWelcomeAndRegistersAName() throws Exception {
        // Registering KIM first means the client's later attempt at that name is refused.
        Emu.ask("register?name=KIM&pass=x");
        Emu.waitSequence(28);
        Emu.press('5');
        Emu.waitSequence(19);
        assertEquals(1, PlayerNameStore.phase);
        assertNull(PlayerNameStore.currentName);
        assertEquals(91, GameCore.sequenceData[2]);
        assertEquals("50 114", Emu.texts());

        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(23);
        // A name the server holds is refused and the input comes back
        Emu.type("554446");
        Emu.press(Emu.FIRE);
        Emu.waitSequence(24);
        assertEquals(83, GameCore.sequenceData[8]);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(23);
        assertEquals("KIM", GameCore.textLines[0].toString());
        // Three clears remove KIM's three letters before the new name is keyed.
        for (int i = 0; i < 3; ++i) {
            Emu.press(Emu.CLEAR);
        }
        // 666 gives O and 22 gives B, so the name keyed is OB; DOWN, the 7 and UP touch another
        // field and come back before sending.
        Emu.type("66622");
        Emu.press(Emu.DOWN);
        Emu.type("7");
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(24);
        assertEquals(121, GameCore.sequenceData[8]);
        assertEquals("OB", PlayerNameStore.currentName.toString());
        // The server answers in the same status format the client parses, with phase 2 for the new
        // name.
        assertEquals("2\nOB", Emu.ask("status?name=OB"));
        assertEquals("OB", Emu.record("pcsname.dat").readUTF());

        // On to the sound question and the main menu, which now offers the community
        Emu.press(Emu.FIRE);
        Emu.soundNoToMenu();
        // With a name known, the menu ends with entries 112 and 16.
        assertTrue(Emu.texts().endsWith("112 16"));
    }

    @Test
    public void b_withoutANameTheCommunityMenuRegistersAndBackLeavesIt() throws Exception {
        // The server's status answer for a player who went on without a name
        PlayerNameStore.readStatus("1\n");
        Emu.choose(112);
        Emu.waitSequence(1);
        assertEquals(48, GameCore.sequenceData[2]);
        // Text 48 begins with text 67, the text seen at offset 2 once a name is set, as checked
        // below.
        assertTrue(GameCanvas.font.getString(48).startsWith(GameCanvas.font.getString(67)));
        assertEquals("113 114 116", Emu.texts());
        Emu.choose(114);
        Emu.waitSequence(23);
        Emu.press(Emu.CLEAR);
        Emu.press(Emu.CLEAR);
        // 2 and 3 are different keys, so they give A and D with no pause between them.
        Emu.type("23");
        Emu.press(Emu.FIRE);
        Emu.waitSequence(24);
        assertEquals(121, GameCore.sequenceData[8]);
        assertEquals("AD", PlayerNameStore.currentName.toString());
        Emu.press(Emu.FIRE);
        Emu.waitSequence(1);
        assertEquals(67, GameCore.sequenceData[2]);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(0);
    }

    @Test
    public void c_statusAndTheLobbyLink() {
        Emu.choose(112);
        Emu.waitSequence(1);
        assertEquals(67, GameCore.sequenceData[2]);
        // With a name set, entry 114 is gone and 115 and 135 are offered.
        assertEquals("113 115 135 116", Emu.texts());
        Emu.choose(115);
        Emu.waitSequence(24);
        assertEquals(132, GameCore.sequenceData[8]);
        assertEquals(51, GameCore.sequenceData[2]);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(1);

        // A choice is sent, confirmed, and Back returns to the choices
        Emu.choose(135);
        Emu.waitSequence(5);
        assertEquals(52, GameCore.sequenceData[2]);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(24);
        assertEquals(19, GameCore.sequenceData[8]);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(5);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(1);

        // stdout is captured while 116 runs and restored in finally, so a failed choice still puts
        // output back. The printed text must contain the lobby address followed by the game's
        // suffix.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Emu.choose(116);
            Emu.waitSequence(0);
        } finally {
            System.setOut(out);
        }
        String lobby = GameCanvas.midlet.getAppProperty("PCS-Game-Lobby-URI") + "supermahjongq";
        assertTrue(printed.toString(), printed.toString().contains(lobby));
    }

    @Test
    public void d_leaderboardsLoadEachChapterFromTheServer() throws Exception {
        // KIM 900 and AD 500 go on the ALL table and KIM 300 on CHAPTER1, so table 0 lists KIM
        // above AD.
        Emu.ask("submit?name=KIM&board=ALL&score=900");
        Emu.ask("submit?name=AD&board=ALL&score=500");
        Emu.ask("submit?name=KIM&board=CHAPTER1&score=300");
        Emu.choose(101);
        Emu.waitSequence(14);
        assertEquals(2, PlayerNameStore.records[0].count);
        assertEquals("KIM", PlayerNameStore.records[0].texts[0]);
        assertEquals(500, PlayerNameStore.records[0].keys[1]);
        assertEquals(2, PlayerNameStore.records[0].textId);
        Emu.press(Emu.RIGHT);
        // The wait needs both the second table loaded and the list shown again, because the press
        // only starts the load.
        Emu.waitFor(new Emu.Check() {
            public boolean holds() {
                return StoryScreen.tableLoaded[1] && GameCore.sequenceData[0] == 14;
            }
        });
        assertEquals(1, GameCore.selectedIndex);
        assertEquals(1, PlayerNameStore.records[1].count);
        assertEquals(0, PlayerNameStore.records[1].textId);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(0);
    }

    @Test
    public void e_finishingAChapterSendsItsTotal() throws Exception {
        Emu.storyFromMenu();
        Emu.type("#2014");
        assertEquals(5, GameCanvas.level);
        for (int i = 0; i < 4; ++i) {
            GameCanvas.stats[i] = 100;
        }
        Emu.clearBoard();
        Emu.waitSequence(37);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(38);
        // Four finished levels at 100 each add 400 to the current board's score.
        int total = 400 + TileBoard.score;
        Emu.press(Emu.FIRE);
        Emu.waitSequence(24);
        assertEquals(122, GameCore.sequenceData[8]);
        assertEquals(59, GameCore.sequenceData[13]);
        // Any total is at least 400, which is above KIM's 300 from d_, so AD's row is ranked 1.
        assertTrue(Emu.ask("scores?name=AD&board=CHAPTER1").contains("\n1 " + total + " AD"));
        Emu.press(Emu.FIRE);
        Emu.waitSequence(10);
    }
}
