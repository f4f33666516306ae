import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.util.Properties;

import org.junit.Test;

public class SocketTransportTest {
    @Test
    public void withConnectionModeOneTheRequestsGoThroughOneSocketClosedAtExit() throws Exception {
        // The start offering's banner is missing on the server: a 404 on the kept-alive socket skips it
        Properties campaign = new Properties();
        campaign.load(new FileReader("stubs/campaign.properties"));
        Phone.start("askAge=false", "language.33=1", "offering.start=" + campaign.getProperty("offering.start").replace("1|0|banner.png", "1|0|missing.png"));
        Phone.answer(-1, () -> PearlLagoon.instance.canvas != null);
        Phone.waitFor(() -> PearlLagoon.instance.canvas != null);
        assertEquals(1, AppState.connectionMode);
        String log = String.join("\n", Phone.server.log);
        assertTrue(log, log.contains("socket POST /pl/GetOffering?ca=0&oi=0"));
        assertTrue(log, log.contains("socket POST /pl/Media?cn=PearlLagoon&ca=7&in=pp.png"));
        // (?s) lets .* cross log lines, while [^\n]* keeps the missing image and its 404 on one
        // line.
        assertTrue(log, log.matches("(?s).*socket POST /pl/Media[^\\n]*ii=missing.png[^\\n]* -> 404.*"));
        // Status pairs are joined by slashes.
        assertTrue(log, log.contains("socket POST /pl/UpdateStatus?cn=PearlLagoon/s=7/ca=7/oi=1/"));
        assertTrue("one connection", !log.contains("socket closed"));

        // Exit from the game's menu
        PearlLagoon2 game = (PearlLagoon2) Phone.get(PearlLagoon.instance.canvas, "scene");
        Phone.key('5');
        Phone.choose(game, 9);
        Phone.waitFor(() -> Phone.server.log.contains("socket closed"));
    }
}
