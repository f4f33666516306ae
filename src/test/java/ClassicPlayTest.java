import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ClassicPlayTest {
    @Test
    public void playsALevelToCompletionThenToGameOver() throws Exception {
        PearlLagoon2 game = Phone.startGame();
        Phone.keys("5");
        // How To Play shows only before the very first game.
        Phone.keys("5"); // New Game: on the very first game, the four How To Play pages first
        for (String page : new String[] { "How to play", "How to play", "Controls", "Controls" }) {
            Phone.waitFor(() -> Phone.box(game).equals("- " + page + " -"));
            Phone.keys("5");
        }
        Phone.waitFor(() -> Phone.box(game).equals("- Level 1 -"));
        Phone.keys("5");
        Phone.waitFor(() -> Phone.getInt(game, "state") == 10);

        Gem[][] grid = Phone.fillBoard();
        Gem black = new Gem(1);
        // Colour 1 is placed above, below and right of cell (5,5), so sliding row 5 left brings
        // the right one between the other two.
        grid[4][5] = black;
        grid[6][5] = new Gem(1);
        grid[5][6] = new Gem(1);
        Phone.set(game, "goalCount", 3);
        // Pushing the nudge time out keeps it from firing during the test.
        Phone.set(game, "nudgeDue", Long.MAX_VALUE);

        // Up to the top row: a slide that makes no group slides back
        Phone.keys("22222");
        assertEquals(0, Phone.getInt(game, "selectedRow"));
        Gem[] top = grid[0].clone();
        Phone.keys("4");
        Phone.waitFor(() -> Phone.getInt(game, "state") == 10);
        // The row is back in its old order, and no points were scored.
        assertArrayEquals(top, grid[0]);
        assertEquals(0, Phone.getInt(game, "score"));

        // Down to the middle row: sliding it left groups three black pearls
        Phone.keys("88888");
        Phone.keys("4");
        Phone.waitFor(() -> ((Vector) Phone.get(game, "popups")).size() > 0);
        Object popup = ((Vector) Phone.get(game, "popups")).elementAt(0);
        Phone.waitFor(() -> Phone.box(game).equals("- Level Complete! -"));
        assertTrue(Phone.getInt(game, "collectedCount") >= 3);
        assertTrue(Phone.getInt(game, "score") >= 200);

        Phone.keys("5");
        Phone.waitFor(() -> Phone.box(game).equals("- Level 2 -"));
        // unlockedLevel counts from 0, so 1 is level 2.
        assertEquals(1, Phone.getInt(game, "unlockedLevel"));
        Phone.keys("5");
        Phone.waitFor(() -> Phone.getInt(game, "state") == 10);

        // the pearls have dropped and no slide can make a group: Game Over, and the score enters the top ten
        Phone.fillBoard();
        // The zeroed fill counts and state 17 bring the board to the no-move Game Over.
        Phone.set(game, "fillCount", new int[11]);
        Phone.set(game, "state", 17);
        Phone.waitFor(() -> Phone.box(game).equals("- Game Over -"));
        int score = Phone.getInt(game, "score");
        // The score must be the top entry of the table.
        assertEquals(score, ((int[]) Phone.get(game, "scoreValues"))[0]);
        Phone.keys("5");
        Phone.waitFor(() -> ((MainMenu) Phone.get(game, "menuBox")).isActive());
    }
}
