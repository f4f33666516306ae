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
    /**
     * Stays null when start() got no pairs; waitFor's timeout message checks for that.
     */
    static CampaignServer server;
    /** The campaign screens that answer() saw, title and text. */
    static final java.util.List<String> seen = new java.util.ArrayList<>();

    /** Starts the stand-in server (campaign changed by key=value pairs, none for no server), then the MIDlet. */
    static void start(String... campaign) throws Exception {
        // With no pairs, no server is started.
        if (campaign.length > 0) {
            server = new CampaignServer();
            for (String pair : campaign) {
                // Splits at the first '=', so a value may itself hold '='. A pair without '='
                // makes indexOf give -1, and substring then throws.
                int eq = pair.indexOf('=');
                server.campaign.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
            }
            server.start();
        }
        // Runs on a daemon thread, so it cannot keep the JVM running after the tests.
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "PearlLagoon" }));
        t.setDaemon(true);
        t.start();
        // cmdOk must be set before command() can send it.
        waitFor(() -> AppState.getInstance() != null && AppState.cmdOk != null);
    }

    /** Starts a player who gets no campaign, so that the game follows the disclaimer. */
    static PearlLagoon2 startGame() throws Exception {
        // With campaign -1 the header starts with "-1|", which RulesTest shows makes the flow
        // stop.
        start("campaign=-1");
        waitFor(() -> title().equals(AppState.disclaimerTitle));
        command(AppState.cmdOk);
        waitFor(() -> PearlLagoon.instance.canvas != null);
        return (PearlLagoon2) get(PearlLagoon.instance.canvas, "scene");
    }

    /** Fills the board so that no slide can make a group: rows cycle through 3 colours, odd and even rows apart. */
    static Gem[][] fillBoard() {
        Gem[][] grid = (Gem[][]) get(PearlLagoon2.class, "boardGrid");
        for (int r = 0; r < 11; r++) {
            for (int c = 0; c < 11; c++) {
                // Even rows use types 2 to 4 and odd rows types 5 to 7. Along a row a type comes
                // back only every third column; for example, row 1 runs 5,6,7,5,6,7.
                grid[r][c] = new Gem(2 + r % 2 * 3 + c % 3);
            }
        }
        return grid;
    }

    /** Chooses an option of the game's menu (MainMenu's numbers: 0 New Game, 1 Continue, 3 Zen ...) with Down and Fire. */
    static void choose(PearlLagoon2 game, int option) {
        MainMenu menu = (MainMenu) get(game, "menuBox");
        waitFor(menu::isActive);
        // The option must be one of the menu's items; otherwise Down is pressed forever, since no
        // timeout applies here.
        while (((int[]) get(menu, "items"))[getInt(menu, "selected")] != option) {
            key('8');
        }
        key('5');
    }

    /** Goes on past the game's message boxes, with Fire, until the game plays. */
    static void play(PearlLagoon2 game) {
        while (getInt(game, "state") != 10) {
            // Either a box waits for Fire, or play starts on its own.
            waitFor(() -> ((MessageBox) get(game, "messageBox")).isVisible() || getInt(game, "state") == 10);
            if (getInt(game, "state") != 10) {
                key('5');
            }
        }
    }

    /** Gives the player as many levels as if they had been played, as the game does at the end of one. */
    static void unlock(PearlLagoon2 game, int level) {
        set(game, "unlockedLevel", level);
        set(game, "zenUnlocked", level >= 2);
        set(game, "selectorMax", level >= 5 ? level / 5 * 5 - 1 : 0);
        set(game, "levelsPlayed", level);
        ((MainMenu) get(game, "menuBox")).setLevel(level);
    }

    /** Meets the goal of the level being played, up to the Level Complete box. */
    static void completeLevel(PearlLagoon2 game) {
        set(game, "collectedCount", getInt(game, "goalCount"));
        // Only the count is set; the game itself notices that the goal is met and shows the box.
        waitFor(() -> box(game).equals("- Level Complete! -"));
    }

    /** Pause, then End Game from the pause menu, up to the Game Over box. */
    static void endGame(PearlLagoon2 game) {
        GameCanvas canvas = PearlLagoon.instance.canvas;
        canvas.commandAction((Command) get(canvas, "pauseCommand"), canvas);
        // 10 is the End Game option that the pause menu shows in the same MainMenu box.
        choose(game, 10);
        waitFor(() -> box(game).equals("- Game Over -"));
    }

    /** The title of the game's message box. */
    static String box(PearlLagoon2 game) {
        MessageBox box = (MessageBox) get(game, "messageBox");
        // Gives an empty string when no box is shown, so callers can compare without a null check.
        return box.isVisible() ? (String) get(box, "title") : "";
    }

    /**
     * Answers the campaign screens as a player who goes on with OK, gives the age 30 and picks a menu option
     * (the last, "No thanks", when -1), until done.
     */
    static void answer(int option, BooleanSupplier done) {
        // Gives up silently after 60 s, unlike waitFor, which throws; relaunch waits again
        // afterwards.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Displayable d = screen();
            // Records each screen once and skips repeats while the same title and text stay shown.
            if (d instanceof Form && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(title() + ": " + text()))) {
                seen.add(title() + ": " + text());
            }
            if (d instanceof Form && ((Form) d).size() > 0) {
                Form f = (Form) d;
                Item last = f.get(f.size() - 1);
                // The age field is found as the first item; choice lists and code or answer fields
                // are found as the last item.
                if (f.get(0) == AppState.ageField) {
                    AppState.ageField.setString("30");
                } else if (last == AppState.choiceList) {
                    AppState.choiceList.setSelectedIndex(option < 0 ? AppState.choiceList.size() - 1 : option, true);
                } else if (last == AppState.codeField || last == AppState.answerField) {
                    // This player does not fill code or answer fields, so answering stops here.
                    return;
                }
            }
            // OK is not sent while the progress screen shows, nor to the game canvas. It follows
            // any filling done above in the same pass.
            if (d != null && d != PearlLagoon.instance.canvas && !(boolean) get(AppState.class, "progressShown")) {
                command(AppState.cmdOk);
            }
            sleep(300);
        }
    }

    /**
     * Written by the flow thread. It is read only after isAlive() turns false, which makes the
     * write visible.
     */
    static byte result;

    /** The next launch of the MIDlet's start flow, on a thread of its own; result is what it returns (1: the MIDlet quits). */
    static Thread launch() {
        Thread flow = new Thread(() -> result = AppState.check(PearlLagoon.instance));
        flow.start();
        return flow;
    }

    /** The next launch, answered as by answer(). */
    static byte relaunch(int option) {
        Thread flow = launch();
        // answer() may give up after 60 s, so the end of the flow is waited for again with a
        // timeout that throws.
        answer(option, () -> !flow.isAlive());
        waitFor(() -> !flow.isAlive());
        return result;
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
                // A StringItem gives its text; any other item gives its label.
                sb.append(item instanceof javax.microedition.lcdui.StringItem ? ((javax.microedition.lcdui.StringItem) item).getText() : item.getLabel()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Answers the shown campaign screen with a command. */
    static void command(Command c) {
        // Calls AppState's listener directly, with the current screen as the source.
        AppState.getInstance().commandAction(c, screen());
    }

    /** Presses and releases a key of the game (keypad code). */
    static void key(char code) {
        PearlLagoon.instance.canvas.keyPressed(code);
        // Each key takes 300 ms in all: 150 ms held, then 150 ms after release.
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
        // Fails after 30 s with the screen's title, its text and, if there is one, the server log.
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
            // An interrupt only cuts the sleep short; it is swallowed.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** A private field of an object, or a static one of a class. */
    static Object get(Object owner, String name) {
        try {
            // A Class owner means a static field, read with null. getDeclaredField does not search
            // superclasses, so only fields of the exact class are found.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object owner, String name) {
        // Unboxes the result, so a null field throws NullPointerException and a non-int field
        // throws ClassCastException.
        return (Integer) get(owner, name);
    }

    /** Calls a private method of an object, or a static one of a class. */
    static Object call(Object owner, String name, Object... args) {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // Methods are matched by name and argument count only, so the first such overload is
            // called, whatever its parameter types.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    // Exceptions thrown inside the method arrive as InvocationTargetException and
                    // are rethrown wrapped in an AssertionError.
                    return m.invoke(owner instanceof Class ? null : owner, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
