/*
 * Runs the game's fixed-rate loop on its own thread and connects MIDP input to it. Each frame the
 * loop hands the latest key to the scene, has the scene paint into an off-screen image, copies
 * that image to the screen with repaint and serviceRepaints, then sleeps so a frame lasts about 58
 * ms. Key presses and releases arrive on the UI thread and are kept in pendingKey, releasePending
 * and keyLatched, so a tap shorter than a frame still reaches the scene once. Softkey commands
 * only raise public static flags. The loop ends when the scene returns false or Exit is chosen,
 * and then the MIDlet is shut down.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private Graphics bufferGraphics;
    private Image buffer;
    private static int frameTime = 0;
    /**
     * Screen-size classes are set once by the constructor; a tiny screen is also counted as small,
     * so isSmall is true for both.
     */
    private static boolean tinyScreen = false;
    private static boolean smallScreen = false;
    private static boolean largeScreen = false;
    private Command exitCommand;
    private Command backCommand;
    private Command pauseCommand;
    private Command resumeCommand;
    private Command continueCommand;
    private Command selectCommand;
    private Thread gameThread;
    private PearlLagoon2 scene;
    /**
     * Holds the last direction or FIRE as a Canvas game-action constant; 0 means no key.
     */
    private int pendingKey;
    /**
     * Set when a key is released before the loop has handed its press to the scene, so the next
     * frame delivers the press together with the release and then clears it.
     */
    private boolean releasePending;
    /**
     * True once the loop has passed the current press to the scene; keyReleased uses it to decide
     * whether to clear the key at once or one frame later.
     */
    private boolean keyLatched;
    private boolean exitRequested;
    /**
     * Set by commandAction when the matching softkey is chosen; nothing in this class clears them.
     */
    public static boolean backPressed = false;
    public static boolean pausePressed = false;
    public static boolean resumePressed = false;
    public static boolean continuePressed = false;
    public static boolean selectPressed = false;
    /**
     * True when the last frame took more than 72 ms; Gem then steps its animation timer three
     * ticks at a time.
     */
    public static boolean slowFrame = false;

    public GameCanvas(MIDlet midlet) {
        // Classify the screen size: below 128, below 160, or at least 240 on one side
        if (this.getWidth() < 128 || this.getHeight() < 128) {
            tinyScreen = true;
            smallScreen = true;
        } else if (this.getWidth() < 160 || this.getHeight() < 160) {
            smallScreen = true;
        } else if (this.getWidth() >= 240 || this.getHeight() >= 240) {
            largeScreen = true;
        }
        this.buffer = null;
        try {
            // The scene paints into this canvas-sized image and paint only copies it, so the
            // screen shows finished frames.
            this.buffer = Image.createImage(this.getWidth(), this.getHeight());
            this.bufferGraphics = this.buffer.getGraphics();
        } catch (Exception ignored) {
        }
        this.exitCommand = new Command("Exit", Command.EXIT, 2);
        this.backCommand = new Command("Back", Command.BACK, 2);
        this.pauseCommand = new Command("Pause", Command.BACK, 2);
        this.resumeCommand = new Command("Resume", Command.BACK, 2);
        this.continueCommand = new Command("Continue", Command.OK, 1);
        this.selectCommand = new Command("Select", Command.OK, 1);
        this.setCommandListener(this);
        this.scene = new PearlLagoon2(this);
        // Started last, so the loop never runs before the scene and the commands exist.
        this.gameThread = new Thread(this, "Game Thread");
        this.gameThread.start();
    }

    public final int canvasWidth() {
        return this.getWidth();
    }

    public final int canvasHeight() {
        return this.getHeight();
    }

    public static boolean isTiny() {
        return tinyScreen;
    }

    public static boolean isSmall() {
        return smallScreen;
    }

    public static boolean isLarge() {
        return largeScreen;
    }

    public final void run() {
        boolean keepGoing;
        do {
            long startTime = System.currentTimeMillis();
            // The scene sees the key together with whether it was already released; a false result
            // ends the loop.
            keepGoing = this.scene.handleKey(this.pendingKey, this.releasePending);
            this.keyLatched = true;
            // A release that came before this frame has now been delivered once, so the key is
            // dropped.
            if (this.releasePending) {
                this.pendingKey = 0;
                this.releasePending = false;
            }
            this.scene.paint(this.bufferGraphics);
            this.repaint();
            this.serviceRepaints();
            // Example: if the work took 40 ms the thread sleeps 18 ms; frames over 58 ms get no
            // sleep, and those over 72 ms set slowFrame.
            frameTime = (int) (System.currentTimeMillis() - startTime);
            if (frameTime < 58) {
                try {
                    Thread.sleep(58 - frameTime);
                } catch (Exception e) {
                }
            }
            slowFrame = frameTime > 72;
        } while (keepGoing && !this.exitRequested);
        // Reached when the scene stops the game or Exit was chosen; any failure during shutdown is
        // only printed.
        try {
            PearlLagoon.instance.destroyApp(true);
            AppState.shutdown();
            PearlLagoon.instance.notifyDestroyed();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    protected final void paint(Graphics graphics) {
        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Only records the key for the loop, so the latest press wins; clearing keyLatched ties the
     * next release to this press.
     */
    protected final void keyPressed(int key) {
        this.keyLatched = false;
        // Positive codes are characters: 2, 4, 5, 6 and 8 become up, left, fire, right and down,
        // and other positive codes are ignored. Zero, negative codes and code 5 go through
        // getGameAction.
        if (key > 0 && key != 5) {
            switch ((char) key) {
                case '2':
                    this.pendingKey = UP;
                    return;
                case '4':
                    this.pendingKey = LEFT;
                    return;
                case '5':
                    this.pendingKey = FIRE;
                    return;
                case '6':
                    this.pendingKey = RIGHT;
                    return;
                case '8':
                    this.pendingKey = DOWN;
                    return;
                default:
                    return;
            }
        }
        switch (this.getGameAction(key)) {
            case UP:
                this.pendingKey = UP;
                return;
            case LEFT:
                this.pendingKey = LEFT;
                return;
            case RIGHT:
                this.pendingKey = RIGHT;
                return;
            case DOWN:
                this.pendingKey = DOWN;
                return;
            case FIRE:
                this.pendingKey = FIRE;
                return;
            default:
                return;
        }
    }

    public final void clearKey() {
        this.pendingKey = 0;
    }

    /**
     * If the loop has already seen the press, the key is cleared now; otherwise the clearing waits
     * one frame so a quick tap is not lost.
     */
    protected final void keyReleased(int ignored) {
        if (this.keyLatched) {
            this.pendingKey = 0;
            this.keyLatched = false;
        } else {
            this.releasePending = true;
        }
    }

    public final void setExitEnabled(boolean visible) {
        if (visible) {
            this.addCommand(this.exitCommand);
        } else {
            this.removeCommand(this.exitCommand);
        }
    }

    public final void setBackEnabled(boolean visible) {
        if (visible) {
            this.addCommand(this.backCommand);
        } else {
            this.removeCommand(this.backCommand);
        }
    }

    public final void setPauseEnabled(boolean visible) {
        if (visible) {
            if (this.scene.isPaused()) {
                this.addCommand(this.pauseCommand);
            }
        } else {
            this.removeCommand(this.pauseCommand);
        }
    }

    public final void setResumeEnabled(boolean visible) {
        if (visible) {
            this.addCommand(this.resumeCommand);
        } else {
            this.removeCommand(this.resumeCommand);
        }
    }

    public final void setContinueEnabled(boolean visible) {
        if (visible) {
            this.addCommand(this.continueCommand);
        } else {
            this.removeCommand(this.continueCommand);
        }
    }

    public final void setSelectEnabled(boolean visible) {
        if (visible) {
            this.addCommand(this.selectCommand);
        } else {
            this.removeCommand(this.selectCommand);
        }
    }

    /**
     * Exit stops the loop at the end of the current frame; the other commands only set their
     * static flags.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            this.exitRequested = true;
            return;
        }
        if (command == this.backCommand) {
            backPressed = true;
            return;
        }
        if (command == this.pauseCommand) {
            pausePressed = true;
            return;
        }
        if (command == this.resumeCommand) {
            resumePressed = true;
        } else if (command == this.continueCommand) {
            continuePressed = true;
        } else if (command == this.selectCommand) {
            selectPressed = true;
        }
    }
}
