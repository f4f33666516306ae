/*
 * Starts Zen Mode, fills the board so that no move is left, and checks that the game flashes No
 * more move, refills and keeps playing; ending it puts the score in the Zen table only.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.Test;

public class ZenModeTest {
    @Test
    public void aBoardWithNoMoveRefillsAndTheScoreGoesToTheZenTopTen() throws Exception {
        PearlLagoon2 game = Phone.startGame();
        Phone.key('5');
        Phone.unlock(game, 2);
        Phone.choose(game, 3);
        Phone.waitFor(() -> Phone.box(game).equals("- Zen Mode -"));
        Phone.play(game);

        Phone.fillBoard();
        Phone.set(game, "fillCount", new int[11]);
        Phone.set(game, "score", 1234);
        // fillCount is zeroed and state 17 set, and the game is expected to answer with the No
        // more move flash.
        Phone.set(game, "state", 17);
        Phone.waitFor(() -> "No more move".equals(Phone.get(game, "flashText")));
        Phone.waitFor(() -> Phone.getInt(game, "state") == 10);
        assertFalse((Boolean) Phone.get(game, "failed"));
        Phone.sleep(3000);
        assertEquals("no time limit, no game over", 10, Phone.getInt(game, "state"));

        // End Game from the pause menu
        Phone.endGame(game);
        assertEquals(1234, ((int[]) Phone.get(game, "zenValues"))[0]);
        assertEquals(0, ((int[]) Phone.get(game, "scoreValues"))[0]);
        Phone.key('5');
        Phone.choose(game, 6);
        Phone.waitFor(() -> Phone.box(game).equals("- High Scores -"));
        Phone.key('5');
        Phone.waitFor(() -> Phone.box(game).equals("- Zen Mode Scores -"));
        // The label is rank then score right-aligned, 11 characters in all.
        assertEquals("#1     1234", ((String[]) Phone.get(game, "zenLabels"))[0]);
    }
}
