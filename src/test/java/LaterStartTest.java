import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LaterStartTest {
    @Test
    public void laterStartsUseTheStoredCampaignRecordOfflineAndPostTheReportsOnceTheServerIsBack() throws Exception {
        Phone.start("askAge=false");
        Phone.answer(-1, () -> PearlLagoon.instance.canvas != null);
        int requests = Phone.server.log.size();

        // the next start shows the stored campaign and start offering, and records the start offline
        assertNotEquals(1, Phone.relaunch(-1));
        // No new request was made, so the start ran offline from the stored record.
        assertEquals(requests, Phone.server.log.size());
        assertTrue(AppState.offline);
        assertTrue(AppState.getInstance().imageData != null);
        assertEquals(1, AppState.offlineStarts);

        // no server: starts go on offline until the retry limit, then the retry-limit text and the MIDlet quits
        Phone.server.stop();
        byte result;
        int starts = 0;
        do {
            result = Phone.relaunch(-1);
            starts++;
        } while (result != 1 && starts < 10);
        assertEquals(1, result);
        assertEquals("Error: " + AppState.retryLimitText, Phone.seen.get(Phone.seen.size() - 1).trim());
        // The offline starts stay stored for the next online start.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("IAOfflineReport"));

        // the server is back: the stored offline reports are posted, and cleared once it answers offlineReportOK
        Phone.server = new CampaignServer();
        Phone.server.campaign.setProperty("askAge", "false");
        Phone.server.start();
        assertNotEquals(1, Phone.relaunch(-1));
        assertTrue(Phone.server.log.toString(), Phone.server.log.toString().contains("OfflineReport?d="));
        assertTrue(!Arrays.asList(RecordStore.listRecordStores()).contains("IAOfflineReport"));
    }
}
