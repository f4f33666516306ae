/*
 * Plays one challenge twice. The first run meets the goal with time left and checks the time bonus
 * line, the best score, the new medal and the stored best row. The second run is pushed past its
 * time limit, which ends in Game Over and returns to the level list. The bests from the first run
 * must stay unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeModeTest {
    @Test
    public void aChallengeEarnsTimeBonusMedalAndBestsThenTimesOut() throws Exception {
        PearlLagoon2 game = Phone.startGame();
        Phone.key('5');
        Phone.unlock(game, 5);
        Phone.choose(game, 4);
        LevelMenu list = (LevelMenu) Phone.get(game, "levelSelector");
        Phone.waitFor(list::isVisible);
        Phone.key('8');
        Phone.key('2');
        Phone.key('5');
        // The challenge box lists its medal thresholds in challengeLines, and the silver line is
        // checked there before play starts.
        Phone.waitFor(() -> Phone.box(game).equals("- Challenge 1 -"));
        assertTrue(String.join(" ", (String[]) Phone.get(game, "challengeLines")).contains("SILVER Medal at 10000"));
        Phone.play(game);
        Phone.waitFor(() -> Phone.getInt(game, "timeLeft") < 60);

        // goal met with 9000 points: the time left is a bonus of 100 a second, and the total earns silver
        Phone.set(game, "score", 9000);
        // Setting the collected count equal to the goal count meets the goal at once, so the
        // success box follows on the next update.
        Phone.set(game, "collectedCount", Phone.getInt(game, "goalCount"));
        Phone.waitFor(() -> Phone.box(game).equals("- Challenge Successful! -"));
        int timeLeft = Phone.getInt(game, "timeLeft");
        String[] lines = (String[]) Phone.get(game, "resultLines");
        assertEquals(timeLeft + " x 100", lines[2]);
        assertEquals("New Best Score!", lines[4]);
        assertEquals("New medal awarded!", lines[10]);
        // Worked example: with 42 seconds left, the best row is 9000 + 42 × 100 = 13200 points,
        // then 42 seconds, then 2. Row 0 of bestScores is the row this challenge fills.
        int[] best = { 9000 + timeLeft * 100, timeLeft, 2 };
        assertArrayEquals(best, ((int[][]) Phone.get(game, "bestScores"))[0]);
        Phone.key('5');
        Phone.waitFor(list::isVisible);

        // the same challenge again: time out is Game Over, back to the list, and the bests are kept
        Phone.key('5');
        Phone.play(game);
        // Back-dating phaseStart by 61 seconds puts the elapsed time past the timer that was
        // counting down below 60, so the run ends by time rather than by goal.
        Phone.set(game, "phaseStart", System.currentTimeMillis() - 61000);
        Phone.waitFor(() -> Phone.box(game).equals("- Game Over -"));
        assertEquals("Time elapsed", ((String[]) Phone.get(game, "gameOverLines"))[0]);
        Phone.key('5');
        Phone.waitFor(list::isVisible);
        // Checking the same array again shows that a failed run leaves the stored bests alone.
        assertArrayEquals(best, ((int[][]) Phone.get(game, "bestScores"))[0]);
    }
}
