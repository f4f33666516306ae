/*
 * Checks each kind of partner menu option and how it is reported. A No thanks choice is reported;
 * the coupon and SMS options ask for a phone number, keep the coupon number and report either the
 * number given or 0 when cancelled. Options on later starts open a request the emulator shows as a
 * message, and with the server down the choice is saved in the offline report instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MenuOfferingTest {
    /** A start where the player picks a menu option that asks for a phone number, and gives it (null: cancels). */
    private static String startWithPhone(int option, String phone) {
        Thread flow = Phone.launch();
        // The option is answered on the offering menu, and the wait lasts until a form whose first
        // item is the phone field shows.
        Phone.answer(option, () -> Phone.screen() instanceof javax.microedition.lcdui.Form
                && ((javax.microedition.lcdui.Form) Phone.screen()).get(0) == AppState.codeField);
        // The text is read before it is edited, so the caller sees the number stored from an
        // earlier start.
        String offered = AppState.codeField.getString();
        Object form = Phone.screen();
        if (phone == null) {
            // Exit here sets codeCancelled on the coupon form, whose exitAction is 2, or
            // secondCodeCancelled on the SMS form, whose exitAction is 3.
            Phone.command(AppState.cmdExit);
        } else {
            AppState.codeField.setString(phone);
            Phone.command(AppState.cmdOk);
        }
        Phone.waitFor(() -> Phone.screen() != form);
        // The remaining screens are passed with -1 until the flow thread ends, so the next call
        // starts a fresh launch.
        Phone.answer(-1, () -> !flow.isAlive());
        return offered;
    }

    @Test
    public void eachKindOfMenuOptionDoesItsJobAndItsChoiceIsReported() throws Exception {
        List<String> requests = new ArrayList<>();
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> requests.add(text));
        Phone.start("askAge=false", "offlineLimit=1");
        Phone.answer(-1, () -> PearlLagoon.instance.canvas != null);
        String log = Phone.server.log.toString();
        assertTrue(log, log.contains("[3-2-4-5-1]")); // No thanks: the choice (5th option) is reported

        // The first coupon request offers an empty field, since no phone number has been stored
        // yet.
        assertEquals("", startWithPhone(2, "5551234"));
        assertTrue(Phone.server.log.toString().contains("[3-2-4-3-5551234-1]"));
        assertEquals("the coupon phone is kept and offered again", "5551234", startWithPhone(2, null));
        // Cancelling reports 0 where the phone number would be.
        assertTrue(Phone.server.log.toString().contains("[3-2-4-3-0-1]"));
        startWithPhone(3, "5559876");
        assertTrue(Phone.server.log.toString().contains("[3-2-4-4-5559876-1]"));
        // The SMS number given through option 3 does not replace the stored coupon number.
        assertEquals("5551234", startWithPhone(2, null));

        Phone.relaunch(0);
        // The emulator's message listener collects the text of each request an option opens, so
        // the count tells when the next one arrived.
        Phone.waitFor(() -> requests.size() == 1);
        assertTrue(requests.get(0), requests.get(0).contains("http://localhost/pl/UpdateStatus?cn=PearlLagoon/ca=7/oi=1/"));
        assertTrue(requests.get(0).endsWith("/ed=2-2-4-1"));
        assertTrue(Phone.server.log.toString().contains("[2-2-4-1]"));
        Phone.relaunch(1);
        Phone.waitFor(() -> requests.size() == 2);
        assertTrue(requests.get(1), requests.get(1).endsWith("tel:5550100"));

        // no connection: the choice is saved offline
        Phone.server.stop();
        Phone.relaunch(1);
        Phone.waitFor(() -> requests.size() == 3);
        String saved = (String) Phone.call(CampaignClient.class, "loadOfflineReport", "");
        // The saved report differs from the online one only in its last field.
        assertTrue(saved, saved.contains("ed=2-2-4-2"));
    }
}
