/*
 * Presses Exit on the disclaimer of a campaign without the age question. It checks that the MIDlet
 * quits with result 1, never builds the game canvas and sends no request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DisclaimerExitTest {
    @Test
    public void exitOnTheDisclaimerQuitsTheMidlet() throws Exception {
        Phone.start("askAge=false");
        Phone.waitFor(() -> Phone.title().equals("Notice"));
        assertSame(PearlLagoon.instance, org.microemu.MIDletBridge.getMIDletContext().getMIDlet());
        // The disclaimer form sets exitAction to 1, so commandAction stores resultCode 1 for this
        // Exit.
        Phone.command(AppState.cmdExit);
        Phone.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext() == null || org.microemu.MIDletBridge.getMIDletContext().getMIDlet() != PearlLagoon.instance);
        assertEquals(1, AppState.resultCode);
        assertNull(PearlLagoon.instance.canvas);
        assertEquals("nothing registered", 0, Phone.server.log.size());
    }
}
