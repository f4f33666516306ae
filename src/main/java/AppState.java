import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Campaign client screens and shared state: the canvas that shows the offering banners, images and
 * the progress animation, the LCDUI screens of the campaign flow, and the values the flow shares.
 */
public final class AppState extends Canvas implements CommandListener {
    /** The midlet, the flow lock and the client running the flow. */
    public static MIDlet midlet;
    public static Object lock;
    public static CampaignClient client;

    /** Flow mode (1 start, 3 in-game, 4 game over, 5 numeric answer) and its result. */
    public static int mode;
    public static byte resultCode;

    /** Screen size and HTTP buffer size. */
    public static String screenWidth, screenHeight;
    public static int bufferSize;

    /** Client identity and report values. */
    public static String clientName, clientId = "-1", poValue = "", externalClientId = "", niValue;
    public static int peValue, scValue, leValue;

    /** Connection settings and server pages. */
    public static String firstUrl, offlineReportPage, getOfferingPage, mediaPage, updateStatusPage,
            languageFilePage, socketPort;
    public static int connectionMode = -1, retryLimit, offlineStartLimit, offlineStarts, cycleCount;

    /** Flow flags. */
    public static boolean newClient, hasStartOffering, useNextSet, connectionFailed, offline, skipNetwork,
            skipWait, startRecorded, externalRequest, disclaimerPending, bannerMode, reportPending,
            offeringPending, menuShown, firstOffering = true, codePending, codeCancelled,
            secondCodePending, secondCodeCancelled, dataReady;

    /** Texts of the language pack. */
    public static String errorText, disclaimerErrorText, offeringTitle, disclaimerTitle, disclaimerText,
            ageTitle, ageLabel, genderLabel, couponTitle, phoneLabel, smsTitle,
            answerTitle, answerLabel, answerSentText, progressText, errorTitle, languageText22,
            languageText23, languageText28, languageText31, languageText32, languageText34, retryLimitText,
            reportErrorTitle, reportErrorText, textDirection, colorScheme;
    public static String[] choiceTexts;
    public static boolean rightToLeft, invertedColors;
    public static Command cmdOk, cmdExit, cmdConfirm;

    /** Form fields read by the flow. */
    public static TextField ageField, codeField, answerField;
    public static ChoiceGroup choiceList;
    public static String couponPhone, smsPhone;

    /** Offering media. */
    public static byte[] bannerData, appendData;
    public static Image image;
    public static String mediaName;
    public static int maxImageSize;
    public static Displayable previousScreen;
    public static AppState activeState;
    public Image bannerImage;
    public byte[] imageData;

    private static AppState instance;
    private static Displayable screen, home;
    private static Timer timer;
    private static Image appendImage, shown;
    private static boolean appendShown, answered, answerRequested, flowDone, progressShown;
    private static byte kind, exitAction;
    private static String answer;
    private static int frame;

    /** Sets up the shared state and runs the start flow; 1 means the MIDlet must quit. */
    public static byte check(MIDlet m) {
        // Static state is set before runFlow because the client thread and the LCDUI callbacks
        // read these fields, not instance state.
        midlet = m;
        lock = new Object();
        instance = new AppState();
        screenWidth = String.valueOf(instance.getWidth());
        screenHeight = String.valueOf(instance.getHeight());
        // HTTP buffer size in bytes (10 KB) for the client's reads.
        bufferSize = 10240;
        clientName = m.getClass().getName();
        client = new CampaignClient();
        // Returns the start flow's result code, and 1 means the MIDlet must quit.
        return runFlow(1);
    }

    /** Runs the in-game offering flow. */
    public static void reportProgress(int pe, int sc, int le) {
        peValue = pe;
        scValue = sc;
        leValue = le;
        runFlow(3);
    }

    /** Runs the game-over offering flow. */
    public static void reportGameEnd(int pe, int sc, int le) {
        peValue = pe;
        scValue = sc;
        leValue = le;
        runFlow(4);
    }

    /** Runs the flow in a mode, then the numeric answer when the player asked for it, and goes home. */
    private static byte runFlow(int m) {
        // The screen shown before the flow is kept so goHome can return to it whatever the flow
        // displayed.
        home = Display.getDisplay(midlet).getCurrent();
        byte result = runClient(m);
        // Confirm on the offering only sets answerRequested, so the numeric answer runs as a
        // second client run after the first ends.
        if (answerRequested) {
            answerRequested = false;
            // Cleared so the answer run cannot report the first run's code as its own.
            resultCode = 0;
            runClient(5);
        }
        goHome();
        // The caller gets the first run's code, and resultCode is restored to it after the answer
        // run.
        return resultCode = result;
    }

    /** Runs the client on its own thread until it reports that the flow is done. */
    private static byte runClient(int m) {
        mode = m;
        // Both flags are reset before the thread starts, so a done or loaded signal from the last
        // run cannot end this wait.
        flowDone = false;
        dataReady = false;
        new Thread(client).start();
        synchronized (lock) {
            // Loops because notifyAll also wakes this wait for command answers and for state 1;
            // only state 2 ends it.
            while (!flowDone) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return resultCode;
    }

    /** Reports a step of the flow: 1 background data loaded, 2 flow done. */
    public static void setState(int state) {
        synchronized (lock) {
            // OR-assign keeps flowDone set once state 2 arrived, so a later state 1 in the same
            // run cannot clear it.
            flowDone |= state == 2;
            // Wakes runClient and any waitOn, which share the lock.
            lock.notifyAll();
        }
    }

    /**
     * Waits on the lock for the given time; -1 waits until a command answers or, while the progress
     * shows, until the background data is loaded.
     */
    public static void waitOn(Object o, long ms) {
        // The deadline is fixed once, so a wake-up before it only waits the rest. With ms 500 and
        // a wake-up after 200, left is about 300.
        long end = System.currentTimeMillis() + ms, left = ms;
        synchronized (o) {
            try {
                // A command answer ends any wait. For ms < 0 the wait also ends once the progress
                // is shown and the data is ready. For ms >= 0 it ends when the time runs out.
                while (!answered && (ms < 0 ? !(progressShown && dataReady) : left > 0)) {
                    // wait(0) waits with no timeout, so a negative ms depends entirely on a
                    // notify.
                    o.wait(ms < 0 ? 0 : left);
                    left = end - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
            }
            // Consumed here so one command answers only one wait.
            answered = false;
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdConfirm) {
            answerRequested = true;
        } else if (c == cmdExit) {
            if (exitAction == 1) {
                resultCode = 1;
            } else if (exitAction == 2) {
                codeCancelled = true;
            } else if (exitAction == 3) {
                secondCodeCancelled = true;
            }
        }
        // answered is set under the lock so a waiter cannot check it and then miss this notify.
        synchronized (lock) {
            answered = true;
            lock.notifyAll();
        }
    }

    /** Shows the screen that the last show… built. */
    public static void display() {
        // Clears an answer given on the old screen so it does not end the wait for this one.
        answered = false;
        // A form is not the progress canvas, so a wait with ms < 0 on it ends only on a command.
        progressShown = false;
        Display.getDisplay(midlet).setCurrent(screen);
    }

    public static void restoreScreen() {
        if (previousScreen != null) {
            Display.getDisplay(midlet).setCurrent(previousScreen);
        }
    }

    /** Leaves the offering for the screen that was shown when the flow started. */
    public static void goHome() {
        stopProgress();
        if (home != null) {
            Display.getDisplay(midlet).setCurrent(home);
        }
    }

    /** Builds a form screen with a text, OK and, when the exit action is set, Exit. */
    private static Form form(String title, String text, int exit) {
        Form f = new Form(title);
        if (text != null) {
            f.append(text);
        }
        f.addCommand(cmdOk);
        if (exit != 0) {
            f.addCommand(cmdExit);
        }
        f.setCommandListener(instance);
        // Each form replaces the exit meaning of the last one, even when it adds no Exit command
        // (0).
        exitAction = (byte) exit;
        screen = f;
        return f;
    }

    public static void showDisclaimer() {
        disclaimerPending = true;
        form(disclaimerTitle, disclaimerText, 1);
    }

    public static void showAgeForm() {
        Form f = form(ageTitle, null, 0);
        // Three digits at most, numbers only.
        f.append(ageField = new TextField(ageLabel, "", 3, TextField.NUMERIC));
        f.append(choiceList = new ChoiceGroup(genderLabel, ChoiceGroup.EXCLUSIVE, choiceTexts, null));
    }

    public static void showError(String text) {
        form(errorTitle, text, 0);
    }

    public static void showAlert(String title, String text) {
        form(title, text, 0);
    }

    public static void showInfo(String title, String text) {
        form(title, text, 0);
    }

    public static void showDescription() {
        form(offeringTitle, CampaignClient.arrOfferings[4], 0);
    }

    public static void showMenu(String title, String text, String[] options) {
        Form f = form(title, text, 0);
        f.append(choiceList = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, options, null));
    }

    /** Asks for the coupon phone (first) or the SMS phone, offering the stored one. */
    public static void showCodeInput(boolean first) {
        String phone;
        if (first) {
            CampaignClient.loadCouponPhone();
            phone = couponPhone;
        } else {
            CampaignClient.loadSmsPhone();
            phone = smsPhone;
        }
        // Exit action 2 cancels the coupon phone and 3 cancels the SMS phone.
        Form f = form(first ? couponTitle : smsTitle, null, first ? 2 : 3);
        f.append(codeField = new TextField(phoneLabel, phone, 20, TextField.PHONENUMBER));
    }

    public static void showAnswerForm() {
        Form f = form(answerTitle, null, 1);
        f.append(answerField = new TextField(answerLabel, "", 20, TextField.ANY));
    }

    public static void setAnswer(String text) {
        answer = text;
    }

    public static void showAnswerSent() {
        form(offeringTitle, answerSentText + " " + answer, 0);
    }

    /** Shows the canvas: 1 banner, 2 image, 3 progress. */
    public static void showScreen(byte k) {
        kind = k;
        // Only the progress screen lets a wait with ms < 0 end on dataReady.
        progressShown = k == 3;
        shown = k == 1 ? instance.bannerImage : k == 2 ? toImage(instance.imageData) : null;
        if (k == 3) {
            // The progress canvas takes no answer, so the offering commands are taken away.
            instance.removeCommand(cmdOk);
            instance.removeCommand(cmdConfirm);
            // Only one repaint timer runs, even if the progress is shown again. At 100 ms per
            // frame, the arc turns 30 degrees each tick.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new RepaintTask(), 0, 100);
            }
        } else {
            prepareBanner();
        }
        // A command given before this screen appeared does not count as an answer to it.
        answered = false;
        instance.repaint();
        Display.getDisplay(midlet).setCurrent(instance);
    }

    /** Gives the canvas the commands that take the player's answer to an offering. */
    public static void prepareBanner() {
        instance.addCommand(cmdOk);
        instance.addCommand(cmdConfirm);
        instance.setCommandListener(instance);
        exitAction = 0;
    }

    /** Clears the media of the last offering. */
    public static void prepareOffering() {
        instance.bannerImage = null;
        instance.imageData = null;
        appendImage = null;
        appendShown = false;
    }

    public static void setAppendImage(byte[] bytes) {
        appendImage = toImage(bytes);
    }

    public static void showAppendImage() {
        appendShown = true;
    }

    public static Image toImage(byte[] bytes) {
        try {
            // Any failure, including null bytes or undecodable data, yields null, and paint then
            // draws no image.
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static void stopProgress() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static AppState getInstance() {
        return instance;
    }

    public static Object currentCanvas() {
        return instance;
    }

    /** The campaign's media of that name, else the image of that name shipped with the game. */
    public static Image loadImage(String name, int maxSize) {
        mediaName = name;
        maxImageSize = maxSize;
        image = null;
        // The client may set image from the stored campaign media named by mediaName, within
        // maxImageSize.
        CampaignClient.refreshImages();
        if (image == null) {
            try {
                // Falls back to the JAR resource. If it is missing too, the result is null.
                image = Image.createImage("/" + name);
            } catch (IOException e) {
            }
        }
        return image;
    }

    /** Closes the client's connection and ends the progress animation. */
    public static void shutdown() {
        stopProgress();
        try {
            if (client.socket != null) {
                client.socket.close();
            }
            if (client.socketReader != null) {
                client.socketReader.close();
            }
            if (client.socketIn != null) {
                client.socketIn.close();
            }
            if (client.socketOut != null) {
                client.socketOut.close();
            }
        } catch (Exception e) {
        }
    }

    /** Joins the name=value pairs to the base, with & or with /. */
    public static String buildUrl(String base, String[] params, boolean slash) {
        StringBuffer sb = new StringBuffer(base);
        // A '?' is added only to a non-empty base that has none. ("U", {"a","1","b","2"}, false)
        // gives "U?a=1&b=2", and with slash true it gives "U?a=1/b=2".
        if (base.length() > 0 && base.indexOf('?') == -1) {
            sb.append('?');
        }
        // A trailing name with no value is dropped.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (i > 0) {
                sb.append(slash ? '/' : '&');
            }
            sb.append(params[i]).append('=').append(params[i + 1]);
        }
        return sb.toString();
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(invertedColors ? 0x000000 : 0xffffff);
        g.fillRect(0, 0, w, h);
        g.setColor(invertedColors ? 0xffffff : 0x000000);
        int y = 0;
        if (shown != null) {
            g.drawImage(shown, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += shown.getHeight();
        }
        // The append image is drawn under the main image, never on the progress screen.
        if (kind != 3 && appendShown && appendImage != null) {
            g.drawImage(appendImage, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (kind == 3) {
            g.drawString(progressText, rightToLeft ? w - 2 : 2, h / 2 - 20,
                    Graphics.TOP | (rightToLeft ? Graphics.RIGHT : Graphics.LEFT));
            // Each repaint moves the 60-degree arc on by 30 degrees, so 12 frames make a full
            // turn.
            g.fillArc(w / 2 - 10, h / 2, 20, 20, frame++ * 30 % 360, 60);
        }
    }
}
