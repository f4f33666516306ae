/*
 * Plays twelve levels in a row and checks the box shown after each Level Complete: either the next
 * level's title or the notice of what the level unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnlockTest {
    /** Meets the goal of the level being played and goes on past Level Complete; returns the box that follows. */
    private static String complete(PearlLagoon2 game) {
        Phone.completeLevel(game);
        Phone.key('5');
        Phone.waitFor(() -> !Phone.box(game).equals("- Level Complete! -") && !Phone.box(game).isEmpty());
        // Title and lines are joined with spaces, so contains() can match text from any line of
        // the box.
        return Phone.box(game) + " " + String.join(" ", (String[]) Phone.get(Phone.get(game, "messageBox"), "lines"));
    }

    @Test
    public void levelsUnlockModesStatsAndHints() throws Exception {
        PearlLagoon2 game = Phone.startGame();
        Phone.key('5');
        Phone.choose(game, 0);
        Phone.play(game);
        assertTrue(complete(game).startsWith("- Level 2 -"));
        Phone.play(game);
        assertTrue(complete(game).contains("Zen Mode"));
        Phone.play(game);
        assertTrue(complete(game).contains("Make bigger"));
        Phone.play(game);
        assertTrue(complete(game).contains("COMBOS"));
        Phone.play(game);
        assertTrue(complete(game).contains("Challenge Mode"));
        // Matches the unlock rule level / 5 * 5 - 1: 5 gives 4 here and 10 gives 9 below.
        assertEquals(4, Phone.getInt(game, "selectorMax"));
        Phone.play(game);
        assertTrue(complete(game).contains("MOAI"));
        for (int level = 7; level < 10; level++) {
            Phone.play(game);
            assertTrue(complete(game).startsWith("- Level " + (level + 1) + " -"));
        }
        Phone.play(game);
        assertTrue(complete(game).contains("5 new challenges"));
        assertEquals(9, Phone.getInt(game, "selectorMax"));
        Phone.play(game);
        // The eleventh completion is passed without a check; the twelfth shows STATS.
        complete(game);
        Phone.play(game);
        assertTrue(complete(game).contains("STATS"));
    }
}
