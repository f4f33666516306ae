import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class SaveTest {
    @Test
    public void theEndOfAGameSavesWhatTheNextStartLoads() throws Exception {
        PearlLagoon2 game = Phone.startGame();
        Phone.key('5');
        Phone.choose(game, 0);
        Phone.play(game);
        Phone.set(game, "score", 4321);
        Phone.set(game, "collectedCount", Phone.getInt(game, "goalCount"));
        Phone.waitFor(() -> Phone.box(game).equals("- Level Complete! -"));
        Phone.play(game);
        GameCanvas canvas = PearlLagoon.instance.canvas;
        canvas.commandAction((Command) Phone.get(canvas, "pauseCommand"), canvas);
        Phone.choose(game, 10);
        Phone.waitFor(() -> Phone.box(game).equals("- Game Over -"));
        Phone.key('5');
        Phone.waitFor(() -> Phone.getInt(game, "state") == 1);

        PearlLagoon2 next = new PearlLagoon2(canvas);
        assertEquals(1, Phone.getInt(next, "unlockedLevel"));
        assertEquals(4321, ((int[]) Phone.get(next, "scoreValues"))[0]);
        assertEquals(1, Phone.getInt(next, "gamesPlayed"));
        assertEquals(2, Phone.getInt(next, "levelsPlayed"));
    }
}
