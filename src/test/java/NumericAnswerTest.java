/*
 * Presses the answer command on the start offering and tries several inputs on the answer form
 * until a numeric one is accepted. It then checks the sent-answer notice, the return to the game
 * canvas and the answer stored in the offline report.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class NumericAnswerTest {
    @Test
    public void answerOnTheOfferingAsksANumberSendsItAndGoesToTheGame() throws Exception {
        Phone.start("askAge=false");
        Phone.answer(-1, () -> Phone.screen() == AppState.getInstance() && AppState.getInstance().bannerImage != null);
        // cmdConfirm sets answerRequested, so runFlow runs the client again in mode 5 after the
        // offering ends.
        Phone.command(AppState.cmdConfirm);

        // an empty or non-numeric answer asks again; a leading + is allowed
        for (String answer : new String[] { "", "12a", "+123" }) {
            Phone.waitFor(() -> Phone.title().equals("Your answer"));
            TextField field = AppState.answerField;
            field.setString(answer);
            Phone.command(AppState.cmdOk);
            // The loop moves on once the form is rebuilt with a new field or another screen shows.
            // The empty answer and 12a are both rejected.
            Phone.waitFor(() -> AppState.answerField != field || !Phone.title().equals("Your answer"));
        }
        Phone.waitFor(() -> Phone.text().contains("Your answer was sent: +123"));
        Phone.waitFor(() -> PearlLagoon.instance.canvas != null && Phone.screen() == PearlLagoon.instance.canvas);
        String saved = (String) Phone.call(CampaignClient.class, "loadOfflineReport", "");
        // The stored report carries the accepted answer +123, leading plus kept, in its ed value.
        assertTrue(saved, saved.contains("/ed=1-6-+123-"));
    }
}
