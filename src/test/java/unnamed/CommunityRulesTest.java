/*
 * Checks the community client's parsing helpers and its error paths without a working server. The
 * class setup points the client at a loopback socket that is never read, cancels the start-up
 * connection and goes on to the main menu. The tests then set PlayerNameStore's static phase and
 * server directly, and reset them so that later tests start clean.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

// The client's rules; its server accepts connections and never answers
public class CommunityRulesTest {
    static ServerSocket silent;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes any free port; the backlog lets connections complete even though nothing
        // accepts or answers them.
        silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Emu.start(Emu.communityJad(silent.getLocalPort()));
        Emu.waitSequence(28);
        Emu.press('5');
        Emu.waitSequence(25);
        // Cancel while connecting goes on offline
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitSequence(24);
        assertEquals(69, GameCore.sequenceData[8]);
        Emu.press(Emu.FIRE);
        Emu.soundNoToMenu();
    }

    @Test
    public void answersAreParsed() {
        // A status answer is the phase on the first line and the current name on the second; an
        // empty second line leaves no name.
        PlayerNameStore.readStatus("2\nBOB");
        assertEquals(2, PlayerNameStore.phase);
        assertEquals("BOB", PlayerNameStore.currentName.toString());
        PlayerNameStore.readStatus("1\n");
        assertEquals(1, PlayerNameStore.phase);
        assertNull(PlayerNameStore.currentName);

        PlayerNameStore.Table table = new PlayerNameStore.Table();
        // A table answer is a text id, then a count, then one row per entry of tag, key and text,
        // where the text keeps its inner space.
        PlayerNameStore.readTable(table, "3\n2\n1 900 KIM\n2 500 AL BE");
        assertEquals(3, table.textId);
        assertEquals(2, table.count);
        assertEquals(2, table.tags[1]);
        assertEquals(500, table.keys[1]);
        assertEquals("AL BE", table.texts[1]);
        PlayerNameStore.readTable(table, "0\n0");
        assertEquals(0, table.count);

        // Asking for a line past the last one gives an empty string.
        assertEquals("", PlayerNameStore.line("a\nb", 2));
        // Commas and question marks are percent-encoded, while letters and digits stay as they
        // are.
        assertEquals("A%2CB%3F1", PlayerNameStore.encode("A,B?1"));
        PlayerNameStore.reset();
    }

    @Test
    public void aFailedOrLateRequestShowsTheErrorByPhase() throws Exception {
        // No answer within the time limit
        PlayerNameStore.phase = 1;
        GameCanvas.screen.handleCommand(8, 0, -1);
        // Once the request is waiting, its start time is moved 21 s back so that it is overdue at
        // once, without a real wait.
        Emu.waitSequence(25);
        ((StoryScreen) GameCanvas.screen).loadTask.startMillis -= 21000;
        Emu.waitSequence(24);
        assertEquals(45, GameCore.sequenceData[8]);
        assertEquals(1, GameCore.sequenceData[14]);
        Emu.press(Emu.FIRE);
        Emu.waitSequence(1);

        // A refused connection
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String server = PlayerNameStore.server;
        // The probe's port is free again once it closes below, so nothing listens at this address
        // and the request is refused.
        PlayerNameStore.server = "http://127.0.0.1:" + probe.getLocalPort() + "/";
        probe.close();
        PlayerNameStore.phase = 3;
        GameCanvas.screen.handleCommand(30, 0, -1);
        Emu.waitSequence(24);
        assertEquals(76, GameCore.sequenceData[8]);
        // The server address and phase are shared statics, so they are put back before the next
        // test.
        PlayerNameStore.server = server;
        PlayerNameStore.reset();
        Emu.press(Emu.FIRE);
        Emu.waitSequence(1);
        GameCanvas.screen.handleCommand(24, 0, 8);
        Emu.waitSequence(0);
    }

    @Test
    public void theStoredNameRoundTripsAndDebugCodeClearsIt() throws Exception {
        PlayerNameStore.name = new StringBuffer("ZED");
        GameCanvas.saveData((byte) 13);
        PlayerNameStore.name = null;
        GameCanvas.loadData(13);
        assertEquals("ZED", PlayerNameStore.name.toString());
        // '#3000' is keyed as a debug code; afterwards the stored name record holds an empty
        // string.
        Emu.type("#3000");
        assertEquals("", Emu.record("pcsname.dat").readUTF());
    }
}
