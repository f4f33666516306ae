/*
 * Opens each information option of the main menu, pages through every box it shows with key 5, and
 * checks that the game comes back to the menu each time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuScreensTest {
    /** Pages through the boxes that an option of the menu opens, and comes back to the menu. */
    private static void pages(PearlLagoon2 game, int option, String... titles) {
        Phone.choose(game, option);
        for (String title : titles) {
            Phone.waitFor(() -> Phone.box(game).equals("- " + title + " -"));
            Phone.key('5');
        }
        // State 1 with an empty box means the menu is showing again, so the next call can choose
        // from it.
        Phone.waitFor(() -> Phone.getInt(game, "state") == 1 && Phone.box(game).isEmpty());
    }

    @Test
    public void howToPlayHighScoresStatsAndAbout() throws Exception {
        PearlLagoon2 game = Phone.startGame();
        Phone.key('5');
        Phone.unlock(game, 1);
        pages(game, 5, "How to play", "How to play", "Controls", "Controls");
        pages(game, 6, "High Scores");
        Phone.unlock(game, 12);
        // Once 12 is unlocked, High Scores gains a second page for Zen Mode scores.
        pages(game, 6, "High Scores", "Zen Mode Scores");
        pages(game, 7, "Lifetime Stats (1/6)", "Lifetime Stats (2/6)", "Lifetime Stats (3/6)", "Lifetime Stats (4/6)",
                "Lifetime Stats (5/6)", "Lifetime Stats (6/6)");
        pages(game, 8, "Pearl Lagoon");
        assertEquals(1, Phone.getInt(game, "state"));
    }
}
