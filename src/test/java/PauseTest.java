/*
 * Plays a game, moves the cursor, pauses to the menu and resumes, then checks that play goes on
 * with the selected row unchanged before ending the game.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseResumesWhereTheGameWasOrEndsIt() throws Exception {
        PearlLagoon2 game = Phone.startGame();
        Phone.key('5');
        Phone.unlock(game, 1);
        Phone.choose(game, 0);
        Phone.play(game);
        GameCanvas canvas = PearlLagoon.instance.canvas;
        Command pause = (Command) Phone.get(canvas, "pauseCommand");
        Phone.keys("2");
        int row = Phone.getInt(game, "selectedRow");

        canvas.commandAction(pause, canvas);
        MainMenu menu = (MainMenu) Phone.get(game, "menuBox");
        Phone.waitFor(menu::isActive);
        canvas.commandAction((Command) Phone.get(canvas, "resumeCommand"), canvas);
        // State 10 is the playing state that Phone.play waits for.
        Phone.waitFor(() -> Phone.getInt(game, "state") == 10);
        assertEquals(row, Phone.getInt(game, "selectedRow"));

        Phone.endGame(game);
    }
}
