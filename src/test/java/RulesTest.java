import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the jobs rest on, without the emulator. */
public class RulesTest {
    @Test
    public void medalsAtFiveTenAndTwentyThousand() {
        // Thresholds are inclusive: 4999 gives 0 and 5000 gives 1, 9999 gives 1 and 10000 gives 2,
        // 19999 gives 2 and 20000 gives 3.
        int[] scores = { 4999, 5000, 9999, 10000, 19999, 20000 };
        int[] medals = new int[scores.length];
        for (int i = 0; i < scores.length; i++) {
            medals[i] = (Integer) Phone.call(PearlLagoon2.class, "medalFor", scores[i]);
        }
        assertArrayEquals(new int[] { 0, 1, 1, 2, 2, 3 }, medals);
    }

    @Test
    public void aScoreEntersTheTopTenInOrderAndIsBestOnlyFirst() throws Exception {
        // Unsafe.allocateInstance builds a PearlLagoon2 without running its constructor, so
        // insertScore can be called without a canvas.
        java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object game = ((sun.misc.Unsafe) f.get(null)).allocateInstance(PearlLagoon2.class);
        int[] values = { 900, 800, 700, 600, 500, 400, 300, 200, 100, 50 };
        String[] labels = new String[10];
        assertFalse((Boolean) Phone.call(game, "insertScore", 50, values, labels));
        // 750 lands at index 2, between 800 and 700; the lower scores shift down one place and the
        // last falls off, and labels[3] reads rank then score right-aligned in 11 characters.
        assertFalse((Boolean) Phone.call(game, "insertScore", 750, values, labels));
        assertArrayEquals(new int[] { 900, 800, 750, 700, 600, 500, 400, 300, 200, 100 }, values);
        assertEquals("#4      700", labels[3]);
        // A score above 900 takes first place and returns true; the two calls before did not.
        assertTrue((Boolean) Phone.call(game, "insertScore", 901, values, labels));
        assertEquals(901, values[0]);
    }

    @Test
    public void aNewPearlNeverMatchesTheNeighboursItTouches() {
        Gem left = new Gem(2), right = new Gem(3), below = new Gem(4);
        for (int i = 0; i < 300; i++) {
            // 300 draws, so a type that touches a neighbour would almost surely come out at least
            // once; none of 2, 3 or 4 may appear.
            int type = new Gem(left, right, below, true).getType();
            assertTrue("type " + type, type == 5 || type == 1);
        }
        for (int i = 0; i < 300; i++) {
            assertFalse(new Gem(left, right, below, false).isSpecial());
        }
    }

    @Test
    public void timesShowMinutesSecondsAndHours() {
        // Minutes take two places, padded with a space below ten, and seconds take two digits;
        // 3725 s is 1 h 2 min 5 s, written with an h before the minutes.
        assertEquals(" 0'59\"", GameUtil.formatTime(59));
        assertEquals("10'00\"", GameUtil.formatTime(600));
        assertEquals("1h02'05\"", GameUtil.formatTime(3725));
    }

    @Test
    public void urlsJoinTheirPairsWithAmpersandsOrSlashes() {
        String[] pairs = { "a", "1", "b", "2" };
        assertEquals("/pl/Page?a=1&b=2", AppState.buildUrl("/pl/Page", pairs, false));
        // A base that already ends in ? gets no second one; with the flag true the pairs join with
        // slashes and no ? is added.
        assertEquals("/pl/Page?a=1&b=2", AppState.buildUrl("/pl/Page?", pairs, false));
        assertEquals("a=1/b=2", AppState.buildUrl("", pairs, true));
    }

    @Test
    public void headersAndOfferingsParse() throws Exception {
        CampaignClient client = new CampaignClient();
        assertTrue("no campaign: the flow stops", (Boolean) Phone.call(client, "parseHeader", "-1|"));
        // Header fields follow CampaignServer.header: campaign, client id, code flag, language,
        // key, has-campaign, start valid, offline limit; these two headers differ only in
        // has-campaign, and the client id 1000 lands in arrOffering[1].
        assertFalse("campaign only with age and gender", (Boolean) Phone.call(client, "parseHeader", "7|1000|0|en|k|0|1|3|"));
        assertTrue((Boolean) Phone.call(client, "parseHeader", "7|1000|0|en|k|1|1|3|"));
        assertEquals("1000", CampaignClient.arrOffering[1]);

        assertFalse(client.parseResponse("NoMoreOfferings", true, false));
        assertFalse(client.parseResponse("", true, false));
        assertTrue(client.parseResponse("7|1|0|4|Offer|0|2|2|0|a.png|-1|4|0|Menu|Pick|2|6Site|8No|1|pp.png|", true, false));
        assertEquals("4", CampaignClient.arrOfferings[3]);
        assertArrayEquals(new String[] { "pp.png" }, (String[]) Phone.get(CampaignClient.class, "arrMediaId"));
        assertArrayEquals(new String[] { "6Site", "8No" }, (String[]) Phone.get(CampaignClient.class, "arrOptionsId"));
    }
}
