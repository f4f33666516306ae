/*
 * Starts the game once with a campaign whose offline limit is 1, declining every choice screen,
 * then runs the start flow three more times and records after each launch whether the next set is
 * in use. The tests share this state: the record stores and media saved by the first start, the
 * four flags, and the game scene. The later tests drive that scene through a level-four completion
 * and a game over, and check which offering screen appears; the game-over test still works if it
 * runs before the in-game one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Three starts, online each (offline limit 1): the background prefetch of each feeds the sets that later ones use. */
public class OfferingSessionsTest {
    /**
     * One flag per launch: index 0 for the first start, 1 to 3 for the relaunches.
     */
    static boolean[] sets = new boolean[4];
    static List<String> firstStores;
    static byte[] firstMedia;
    static PearlLagoon2 game;

    @BeforeClass
    public static void threeStarts() throws Exception {
        Phone.start("askAge=false", "offlineLimit=1");
        Phone.answer(-1, () -> PearlLagoon.instance.canvas != null);
        // The stores are listed only once the data is ready, so that the prefetch has had its
        // chance to write them.
        Phone.waitFor(() -> AppState.dataReady);
        firstStores = Arrays.asList(RecordStore.listRecordStores());
        // Opened with create set to false, so a store that is not there throws here instead of
        // coming back empty; record 1 is the first ID that MIDP gives a record.
        RecordStore media = RecordStore.openRecordStore("next_IAFirstOfferingMedia", false);
        firstMedia = media.getRecord(1);
        media.closeRecordStore();
        sets[0] = AppState.useNextSet;
        for (int start = 1; start < 4; start++) {
            Phone.relaunch(-1);
            sets[start] = AppState.useNextSet;
        }
        game = (PearlLagoon2) Phone.get(PearlLagoon.instance.canvas, "scene");
    }

    @Test
    public void theBackgroundPrefetchSavesTheNextSetAndTheSetsAlternate() {
        assertTrue(firstStores.toString(), firstStores.containsAll(Arrays.asList("next_IAFirstOfferingDetails",
                "next_IAGameOverOfferingDetails", "next_IAFirstOfferingMedia", "next_IAGameOverOfferingMedia")));
        // The first offering's one slot has no append image: only its image is stored, none of the game-over offering's
        assertEquals(-1, new String(firstMedia, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("$*sep*$"));
        // Only the third launch, index 2, uses the next set.
        assertArrayEquals(new boolean[] { false, false, true, false }, sets);
        assertTrue(Phone.server.log.toString().contains("GetOffering?cn=PearlLagoon&s=7&ca=0&oi=0"));
    }

    @Test
    public void everyFourLevelsTheInGameOfferingShowsAndTheGameGoesOn() {
        Phone.key('5');
        Phone.unlock(game, 3);
        Phone.set(PearlLagoon2.class, "highestLevel", 0);
        Phone.choose(game, 1);
        Phone.play(game);
        Phone.completeLevel(game);
        Phone.key('5');
        Phone.waitFor(() -> Phone.box(game).equals("- Hint -"));
        PearlLagoon.instance.canvas.keyPressed('5');
        PearlLagoon.instance.canvas.keyReleased('5');
        Phone.waitFor(() -> Phone.screen() == AppState.getInstance());
        assertEquals(3, AppState.mode);
        assertTrue(AppState.getInstance().imageData != null);
        Phone.waitFor(() -> Phone.screen() == PearlLagoon.instance.canvas);
        Phone.waitFor(() -> Phone.box(game).equals("- Level 5 -"));
        Phone.play(game);
        Phone.endGame(game);
    }

    @Test
    public void atGameOverTheGameOverOfferingShowsThenTheMenu() {
        // Either the in-game test has left the Game Over box, or the game is at the menu, and a
        // new game is started and ended here.
        Phone.waitFor(() -> ((MainMenu) Phone.get(game, "menuBox")).isActive() || Phone.box(game).equals("- Game Over -"));
        if (!Phone.box(game).equals("- Game Over -")) {
            Phone.choose(game, 0);
            Phone.play(game);
            Phone.endGame(game);
        }
        PearlLagoon.instance.canvas.keyPressed('5');
        PearlLagoon.instance.canvas.keyReleased('5');
        Phone.waitFor(() -> Phone.screen() == AppState.getInstance());
        assertEquals(4, AppState.mode);
        assertTrue(Phone.get(AppState.class, "appendImage") != null);
        Phone.waitFor(() -> Phone.screen() == PearlLagoon.instance.canvas);
        Phone.waitFor(() -> ((MainMenu) Phone.get(game, "menuBox")).isActive());
    }
}
