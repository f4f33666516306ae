/*
 * Builds a board on level 7 by hand with two Moai, written here as Shell cells, and one matching
 * group of three. One slide then makes a Moai steal the black pearl beside it, while the group
 * formed above the other Moai knocks that Moai off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoaiTest {
    @Test
    public void aMoaiStealsTheBlackPearlBesideItAndAGroupAboveKnocksOneOff() throws Exception {
        PearlLagoon2 game = Phone.startGame();
        Phone.key('5');
        Phone.unlock(game, 6);
        Phone.choose(game, 1);
        Phone.waitFor(() -> Phone.box(game).equals("- Level 7 -"));
        Phone.play(game);

        Gem[][] grid = Phone.fillBoard();
        Shell.onCleared(6);
        grid[9][1] = new Shell(1, 9);
        grid[9][2] = new Gem(1);
        grid[4][5] = new Gem(8);
        grid[6][5] = new Gem(8);
        grid[5][6] = new Gem(8);
        grid[7][5] = new Shell(5, 7);
        // Pushing nudgeDue to the largest long keeps the game's timed nudge from firing during the
        // test.
        Phone.set(game, "nudgeDue", Long.MAX_VALUE);

        Phone.key('4'); // slides the middle row: three pearls of a colour meet just above the second Moai
        Phone.waitFor(() -> Phone.getInt(game, "moaiDefeated") == 1);
        assertEquals("stolen", 1, Phone.getInt(game, "stolenTotal"));
        // The cell that held the black pearl beside the first Moai now holds a Shell.
        assertTrue("the black pearl became a Moai", grid[9][2] instanceof Shell);
        // The Moai below the cleared group stops being a Shell once it is knocked off.
        Phone.waitFor(() -> !(grid[7][5] instanceof Shell));
    }
}
