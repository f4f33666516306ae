/*
 * Fire on the title opens the menu, one press of 2 selects Exit, and Fire then stops the game
 * thread within five seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void fireOpensTheMainMenuAndExitQuits() throws Exception {
        PearlLagoon2 game = Phone.startGame();
        MainMenu menu = (MainMenu) Phone.get(game, "menuBox");
        // State 0 holds until the first Fire.
        assertEquals(0, Phone.getInt(game, "state"));
        Phone.key('5');
        Phone.waitFor(menu::isActive);
        Phone.keys("2");
        Phone.key('5');
        Thread loop = (Thread) Phone.get(PearlLagoon.instance.canvas, "gameThread");
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
