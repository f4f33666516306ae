import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * A small class that is used to repaint the canvas.
 */
public final class RepaintTask extends TimerTask {
    public final void run() {
        // Exceptions are dropped because one escaping from run would stop the whole Timer.
        try {
            ((Canvas)AppState.currentCanvas()).repaint();
        } catch(Exception e){
        }
    }
}
