/*
 * Starts a new player with no campaign server. After OK on the disclaimer, the disclaimer error
 * text shows and the MIDlet quits with result 1 without building the game canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NoServerTest {
    @Test
    public void aNewPlayerWithNoServerGetsTheErrorTextAndTheMidletQuits() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.title().equals("Notice"));
        assertSame(PearlLagoon.instance, org.microemu.MIDletBridge.getMIDletContext().getMIDlet());
        Phone.command(AppState.cmdOk);
        Phone.waitFor(() -> Phone.text().contains(AppState.disclaimerErrorText));
        // A null context or a different MIDlet both mean the emulator has left this MIDlet.
        Phone.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext() == null || org.microemu.MIDletBridge.getMIDletContext().getMIDlet() != PearlLagoon.instance);
        assertEquals(1, AppState.resultCode);
        assertNull(PearlLagoon.instance.canvas);
    }
}
