/*
 * Plays one level to its end with a set score, ends the next level, then builds a new
 * PearlLagoon2, whose constructor loads what the game over saved.
 */
import static org.junit.Assert.assertEquals;


import org.junit.Test;

public class SaveTest {
    @Test
    public void theEndOfAGameSavesWhatTheNextStartLoads() throws Exception {
        PearlLagoon2 game = Phone.startGame();
        Phone.key('5');
        Phone.choose(game, 0);
        Phone.play(game);
        Phone.set(game, "score", 4321);
        Phone.completeLevel(game);
        Phone.play(game);
        Phone.endGame(game);
        Phone.key('5');
        Phone.waitFor(() -> Phone.getInt(game, "state") == 1);

        PearlLagoon2 next = new PearlLagoon2(PearlLagoon.instance.canvas);
        assertEquals(1, Phone.getInt(next, "unlockedLevel"));
        assertEquals(4321, ((int[]) Phone.get(next, "scoreValues"))[0]);
        assertEquals(1, Phone.getInt(next, "gamesPlayed"));
        // One completed level plus the level ended from the pause menu count as 2 levels played in
        // 1 game.
        assertEquals(2, Phone.getInt(next, "levelsPlayed"));
    }
}
