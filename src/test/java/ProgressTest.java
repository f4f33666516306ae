/*
 * Answers the start screens until the progress screen shows, checks that a timer repaints it so
 * that two paints differ, then checks that the timer is cleared once the game canvas appears.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ProgressTest {
    /** The progress screen as the canvas paints it. */
    private static int[] paint() {
        Image image = Image.createImage(176, 176);
        // The kind field is set to 3 before each paint, and the pixels are read back row by row,
        // 176 to a row.
        Phone.set(AppState.class, "kind", (byte) 3);
        AppState.getInstance().paint(image.getGraphics());
        int[] pixels = new int[176 * 176];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 176);
        return pixels;
    }

    @Test
    public void theProgressAnimatesOnATimerUntilStopped() throws Exception {
        Phone.start("askAge=true");
        Phone.answer(-1, () -> (Boolean) Phone.get(AppState.class, "progressShown"));
        assertTrue("a timer runs RepaintTask", Phone.get(AppState.class, "timer") != null);
        assertFalse("each repaint turns the wheel", Arrays.equals(paint(), paint()));

        Phone.answer(-1, () -> PearlLagoon.instance.canvas != null);
        assertNull(Phone.get(AppState.class, "timer"));
    }
}
