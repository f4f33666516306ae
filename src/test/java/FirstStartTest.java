/*
 * Runs a first start from end to end: disclaimer, then the age and gender form until a valid age
 * is given, then the registration request carrying that age. Next come the campaign's language
 * pack, the image, the partner menu and the banner with its append image. Finally the game starts
 * with the client id from the server, the status report is sent, and the campaign's stored pp.png
 * replaces the image shipped with the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class FirstStartTest {
    @Test
    public void registersAsksAgeShowsTheStartOfferingThenStartsTheGame() throws Exception {
        Phone.start("askAge=true");
        Phone.waitFor(() -> Phone.title().equals("Notice"));
        Phone.command(AppState.cmdOk);

        // the server has no campaign for a player without age and gender: an empty or out-of-range age asks again
        for (String age : new String[] { "", "121", "30" }) {
            Phone.waitFor(() -> Phone.title().equals("About you"));
            TextField field = AppState.ageField;
            field.setString(age);
            // Index 1 of the gender choices is sent as g=girl in the registration request checked
            // below.
            AppState.choiceList.setSelectedIndex(1, true);
            Phone.command(AppState.cmdOk);
            // The loop moves on once a new field replaces this one, meaning the form was rebuilt
            // and asks again, or once another screen shows. The empty age and 121 are both
            // rejected, and only 30 is sent.
            Phone.waitFor(() -> AppState.ageField != field || !Phone.title().equals("About you"));
        }
        assertTrue(Phone.server.log.toString(), Phone.server.log.toString().contains("ni=a&a=30&g=girl"));
        assertEquals("the language pack of the campaign", "Partner offer", AppState.offeringTitle);

        // image, menu, then the banner with its append image
        Phone.waitFor(() -> Phone.screen() == AppState.getInstance() && AppState.getInstance().imageData != null);
        Phone.command(AppState.cmdOk);
        Phone.waitFor(() -> Phone.title().equals("Partner menu"));
        // Index 4 picks the fifth option of the partner menu, which leads on to the banner screen.
        AppState.choiceList.setSelectedIndex(4, true);
        Phone.command(AppState.cmdOk);
        Phone.waitFor(() -> Phone.screen() == AppState.getInstance() && AppState.getInstance().bannerImage != null);
        assertNotNull(Phone.get(AppState.class, "appendImage"));
        Phone.command(AppState.cmdOk);

        Phone.waitFor(() -> PearlLagoon.instance.canvas != null);
        assertEquals("1000", AppState.clientId);
        String log = Phone.server.log.toString();
        // The status page joins its name=value pairs with slashes, as buildUrl does when slash is
        // true.
        assertTrue(log, log.contains("UpdateStatus?cn=PearlLagoon/s=7/ca=7/oi=1"));
        // the campaign's own pp.png (stored in RMS) is the overlay the game draws
        Image overlay = AppState.loadImage("pp.png", 2000);
        int[] pixel = new int[1];
        overlay.getRGB(pixel, 0, 1, 0, 5, 1, 1);
        // The pixel at (0, 5) is read alone, and the mask drops the alpha byte so that only the
        // RGB colour is compared.
        assertEquals(0x20c0ff, pixel[0] & 0xffffff);
    }
}
