/*
 * Application entry point: the constructor stores this instance in the static instance field, and
 * startApp schedules a StartupTask for this MIDlet on a new Timer, 500 ms later.
 */
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class PearlLagoon extends MIDlet implements CommandListener {
    static PearlLagoon instance;
    
    GameCanvas canvas;
    Display display;
    
    public PearlLagoon() {
        instance = this;
    }
    
    protected void startApp() {
        Timer timer = new Timer();
        timer.schedule(new StartupTask(this), 500L);
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public void commandAction(Command c, Displayable s) {
        
    }
    
    protected void pauseApp() 
    {
    }
}
