import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/** Timer used to display game elements during startup. */
final class StartupTask extends TimerTask
{
	/** Our midlet class. */
	private PearlLagoon midlet;

	/** Creates a timer. */
	StartupTask( PearlLagoon midlet ) {
		this.midlet = midlet;
	}

	/** Executes the timer task. */
	public final void run() {
		try {
			byte errorType = AppState.check( PearlLagoon.instance );
			// Error type 1 ends the midlet before any canvas is built.
			if ( errorType == 1 ) {
				this.midlet.destroyApp( true );
				midlet.notifyDestroyed();
				return;
			}

			// show the game canvas
			this.midlet.display = Display.getDisplay( PearlLagoon.instance );
			this.midlet.canvas = new GameCanvas( PearlLagoon.instance );
			this.midlet.display.setCurrent( this.midlet.canvas );
		} catch ( Throwable t ) {
			// show what stopped the start, instead of a blank screen
			Display.getDisplay( PearlLagoon.instance ).setCurrent( new Alert( "Error", t.toString(), null, AlertType.ERROR ) );
		}

		return;
	}
}
