import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/** Runs the real MIDlet in headless MicroEmulator, beside the stand-in campaign server, and plays it. */
final class Phone {
    static CampaignServer server;

    /** Starts the stand-in server (campaign changed by key=value pairs, none for no server), then the MIDlet. */
    static void start(String... campaign) throws Exception {
        if (campaign.length > 0) {
            server = new CampaignServer();
            for (String pair : campaign) {
                int eq = pair.indexOf('=');
                server.campaign.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
            }
            server.start();
        }
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "PearlLagoon" }));
        t.setDaemon(true);
        t.start();
        waitFor(() -> AppState.getInstance() != null && AppState.cmdOk != null);
    }

    /** Starts a player who gets no campaign, so that the game follows the disclaimer. */
    static PearlLagoon2 startGame() throws Exception {
        start("campaign=-1");
        waitFor(() -> title().equals(AppState.disclaimerTitle));
        command(AppState.cmdOk);
        waitFor(() -> PearlLagoon.instance.canvas != null);
        return (PearlLagoon2) get(PearlLagoon.instance.canvas, "scene");
    }

    static Displayable screen() {
        return Display.getDisplay(PearlLagoon.instance).getCurrent();
    }

    static String title() {
        Displayable d = screen();
        return d == null || d.getTitle() == null ? "" : d.getTitle();
    }

    /** The texts of the shown form, one an item. */
    static String text() {
        StringBuilder sb = new StringBuilder();
        if (screen() instanceof Form) {
            Form f = (Form) screen();
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                sb.append(item instanceof javax.microedition.lcdui.StringItem ? ((javax.microedition.lcdui.StringItem) item).getText() : item.getLabel()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Answers the shown campaign screen with a command. */
    static void command(Command c) {
        AppState.getInstance().commandAction(c, screen());
    }

    /** Presses and releases a key of the game (keypad code). */
    static void key(char code) {
        PearlLagoon.instance.canvas.keyPressed(code);
        sleep(150);
        PearlLagoon.instance.canvas.keyReleased(code);
        sleep(150);
    }

    /** Keys, then a wait for the game to take them. */
    static void keys(String codes) {
        for (char c : codes.toCharArray()) {
            key(c);
        }
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen: " + title() + " " + text() + (server == null ? "" : server.log));
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    static int getInt(Object owner, String name) throws Exception {
        return (Integer) get(owner, name);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
