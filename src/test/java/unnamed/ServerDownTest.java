/*
 * Starts the community JAD against a port with no listener. It checks that the failed connection
 * is reported and that the normal menu, catalog entry included, follows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class ServerDownTest {
    @Test
    public void withTheServerDownTheGameGoesOnOffline() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing it at once leaves that port
        // with no listener.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = probe.getLocalPort();
        probe.close();
        Emu.start(Emu.communityJad(port));
        Emu.waitSequence(28);
        Emu.press('5');
        Emu.waitSequence(24);
        assertEquals(69, GameCore.sequenceData[8]);
        assertEquals(0, PlayerNameStore.phase);
        Emu.press(Emu.FIRE);
        Emu.soundNoToMenu();
        assertFalse(PlayerNameStore.ready);
        assertEquals("7 8 9 101 11 12 14 15 16", Emu.texts());
    }
}
