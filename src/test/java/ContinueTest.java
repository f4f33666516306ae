/*
 * Checks that Continue both names and starts the highest unlocked level, shown one above its
 * zero-based index: unlocking 7 gives the label lev.8 and a currentLevel of 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueStartsAtTheHighestUnlockedLevel() throws Exception {
        PearlLagoon2 game = Phone.startGame();
        Phone.key('5');
        Phone.unlock(game, 7);
        assertEquals("Continue (lev.8)", ((String[]) Phone.get(Phone.get(game, "menuBox"), "labels"))[1]);
        Phone.choose(game, 1);
        Phone.waitFor(() -> Phone.box(game).equals("- Level 8 -"));
        assertEquals(7, Phone.getInt(game, "currentLevel"));
    }
}
