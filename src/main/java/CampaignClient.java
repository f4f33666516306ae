/*
 * Runs a campaign client on a MIDP device. It loads display texts, fetches a header string and an
 * offering string from a campaign server over HTTP or a raw socket, parses their '|'-separated
 * fields into static arrays, walks the parsed slots to show banners, images and menus through
 * AppState, and reports what the user did. run() chooses the path from AppState.mode: mode 1 goes
 * through runCampaignFlow, which ends in runModeAction, and modes 3 and 4 call runModeAction
 * directly. When the network is unavailable or skipped, reports are written to record stores
 * instead. The next successful flush joins them with "~" and posts them, and a reply containing
 * "offlineReportOK" deletes them. State is shared through static fields, AppState and record
 * stores whose names get a cur_ or next_ prefix from useNextSet, so parsing must run before the
 * slot and report code that reads its arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Campaign Client Class
 */
public final class CampaignClient implements Runnable {
    /**
     * counters (for offline reporting)
     */
    private static int savedPe = 0;
    /**
     * savedPe, savedSc and savedLe are filled from AppState values just before saveOffReportMax
     * writes them to the IAMaxValuesOffReport store. Nothing else in this class reads them, so
     * they only carry values into that store.
     */
    private static int savedSc = 0;
    private static int savedLe = 0;
    /**
     * These three counters are set only by loadOffReportMax and zeroed by clearOfflineRecords.
     * They appear as pe=, le= and sc= in the counter prefix of the summary reports built in
     * runCampaignFlow and runModeAction.
     */
    private static int peCount = 0;
    private static int leCount = 0;
    private static int scCount = 0;
    /**
     * Time in milliseconds that saveOffReportMax stored with the counters. loadOffReportMax reads
     * it back, and runCampaignFlow appends it as d= to its summary reports.
     */
    private static long lastDispatchTime = 0;

    /**
     * In-session dispatch counts. Each increment is followed by saveUpdateStatus, which rewrites
     * the matching record store with the new count.
     */
    private static int bannerSent = 0;
    private static int emptySent = 0;

    /**
     * These hold the counts loadUpdateStatus read back from the banner and empty stores. A value
     * above zero makes runCampaignFlow queue one summary offline report with n= set to that count
     * and then reset it to zero.
     */
    private static int pendingBanners = 0;
    private static int pendingEmpty = 0;
    /**
     * Offline flag read back by loadOffReportMax. Its negation is passed as newCon to
     * saveOfflineReport, so when the flag is true the s= segment is cut from the saved summary
     * URL.
     */
    private static boolean offlineReportFlag = false;
    /**
     * The socket, its two data streams and the reader are opened by socketPost and reused across
     * requests while reconnectNeeded stays false. runModeAction closes all four when it ends
     * without the open-ended wait.
     */
    public SocketConnection socket;
    public DataOutputStream socketOut;
    public DataInputStream socketIn;
    public InputStreamReader socketReader;
    /**
     * Set true at the start of a flow so the next socketPost opens a fresh socket and streams.
     * socketPost clears it once the input side is open, and the paths that skip the network clear
     * it as well.
     */
    private static boolean reconnectNeeded;
    /**
     * Host part of the first URL, set by setBaseUrl. hostPort is the same host with ":82"
     * appended, and it is both the socket target and the Host header in socketPost.
     */
    private String host;
    private String hostPort;
    /**
     * These three paths are derived from the first URL by setBaseUrl. Socket requests are built on
     * basePath or pathPrefix, while HTTP requests use rootUrl or the full first URL.
     */
    public static String basePath;
    private static String pathPrefix;
    public static String rootUrl;
    /**
     * Set once mode 3 has used the stored last-offering details. After that, an offline mode 3 run
     * gets empty details; mode 4 and menu options that leave the offering clear it again.
     */
    private static boolean formShown = false;
    /**
     * Start-offering string read from state slot 6 in runCampaignFlow. runModeAction reuses it as
     * the offering details when a mode 1 start cannot or need not fetch fresh ones.
     */
    private String strStartOfferingDetails = "";
    /**
     * Offering details that runModeAction passes to parseResponse. They come from the network,
     * from strStartOfferingDetails or from state slot 7, 8 or 9, depending on mode.
     */
    private String strOfferingDetails = "";
    /**
     * Last header string, from the server or the store. runCampaignFlow saves it to state slot 5
     * only when the run is online.
     */
    private String strRes = "";
    /**
     * Id of the current offering campaign, sent as ca=. It is "0" when no stored start offering
     * exists, and mode 1 compares it with "0" to decide whether stored details may be reused.
     */
    private String strCampaignId;
    /**
     * Loader started in a background thread. bDataLoaderStarted keeps the mode 3 and menu branches
     * from starting a second one, and nothing in this class sets it back to false.
     */
    private DataLoader dataLoader = null;

    public static boolean bDataLoaderStarted = false;

    /**
     * Set when readInputValue accepts a code. When the run is offline or the network is skipped,
     * it triggers an immediate attempt to post the stored offline report after the slots.
     */
    private boolean codeEntered = false;
    /**
     * Parsed slots, one Vector per slot holding a single inner Vector whose element 0 is the slot
     * type as a string. A slot type other than 1, 2 or 4 leaves its entry null.
     */
    private Vector[] arrColl;
    /**
     * Report positions. Index 0 holds the number of slots handled so far; later indexes hold slot
     * type codes, chosen option numbers and entered codes. They are joined with '-' to form the
     * ed= payload.
     */
    private String[] arrList;
    /**
     * Media ids, read by parseResponse only when bFirstRequest is true. Index i matches the i-th
     * image that saveImages stores, and refreshImages relies on that.
     */
    private static String[] arrMediaId;
    /**
     * Count of handled slots, which is copied into arrList[0] after each one.
     */
    private static int intCurPos;
    /**
     * Options of the last menu slot parsed. The first character of each is the process-type digit
     * that runModeAction acts on.
     */
    private static String[] arrOptionsId;
    private static Vector vectCollector;
    private static Vector vectTempCollector;
    /**
     * Result of the last parseHeader: true when header field 5 is not "0", or when the first field
     * is -1.
     */
    private static boolean hasCampaign;
    /**
     * Parse cursor shared by nextField and findFieldDelimiter: the start of the current field and
     * the index of the '|' that ends it. parseHeader and the non-preload path of parseResponse
     * reset it.
     */
    private static int intFieldEnd;
    private static int intFieldStart;
    /**
     * arrOffering holds the eight header fields from parseHeader, and arrOfferings holds the eight
     * offering fields from parseResponse. Both are public and static, so every later parse
     * overwrites what earlier code read.
     */
    public static String[] arrOffering = new String[8];
    public static String[] arrOfferings = new String[8];
    /**
     * Set when a slot was shown outside mode 1, so that the disconnect branch at the end of
     * runModeAction restores the previous screen.
     */
    private static boolean needsRestore = false;
    /**
     * Key stored with the previous session's header, or "-1" after a fresh online header. When the
     * new header's key differs, the language pack is requested again.
     */
    private static String strPreviousKey;
    private static String strKey;
    private static String strLanguage;
    private static String strClientId;
    /**
     * Marks where the slots came from: 0 means network or start details, 1 slot 7, 2 slot 8 and 3
     * slot 9. parseResponse reads media ids only when it is 0.
     */
    private static int intResultId;


    /**
     * App constructor. Loads the language texts from the record store; if none are stored, takes them from the
     * application properties and, when those are incomplete, from the Strings.txt file
     */
    public CampaignClient() {
        // resultCode is reset first, so a failed load still leaves 0. Any exception in the rest of
        // the constructor is swallowed, which keeps whatever texts were set up to that point.
        AppState.resultCode = 0;
        try {
            /* load language texts from the record store */
            String[] strVal;
            // loadLanguageTexts returns null when no IALanguageTexts record exists, so a first
            // launch reads the application properties instead.
            if ((strVal = loadLanguageTexts()) == null) {
                AppState.disclaimerErrorText = AppState.midlet.getAppProperty("IA-X-errorInDisclaimerNotice");
                AppState.disclaimerTitle = AppState.midlet.getAppProperty("IA-X-disclaimerTitle");
                AppState.disclaimerText = AppState.midlet.getAppProperty("IA-X-disclaimerText");

                final String str;
                // Each command label falls back to a fixed English word when its property is
                // missing. str and str2 then stay null, which forces the Strings.txt fallback
                // below.
                if ((str = AppState.midlet.getAppProperty("IA-X-cmdOK")) != null) {
                    AppState.cmdOk = new Command(str, Command.OK, 1);
                } else {
                    AppState.cmdOk = new Command("OK", Command.OK, 1);
                }

                final String str2;
                if ((str2 = AppState.midlet.getAppProperty("IA-X-cmdExit")) != null) {
                    AppState.cmdExit = new Command(str2, Command.EXIT, 1);
                } else {
                    AppState.cmdExit = new Command("EXIT", Command.EXIT, 1);
                }

                AppState.disclaimerErrorText = AppState.midlet.getAppProperty("IA-X-errorInDisclaimerNotice");

                AppState.offlineReportPage = AppState.midlet.getAppProperty("IA-X-offlineReportPageStr");
                AppState.getOfferingPage = AppState.midlet.getAppProperty("IA-X-getOfferingPageStr");
                AppState.mediaPage = AppState.midlet.getAppProperty("IA-X-mediaPageStr");
                AppState.updateStatusPage = AppState.midlet.getAppProperty("IA-X-updateStatusPageStr");
                AppState.languageFilePage = AppState.midlet.getAppProperty("IA-X-languageFilePageStr");
                AppState.socketPort = AppState.midlet.getAppProperty("IA-X-socketPort");

                // setBaseUrl runs only when the property exists, because it dereferences the URL
                // string.
                if ((AppState.firstUrl = AppState.midlet.getAppProperty("IA-X-firstURL")) != null) setBaseUrl(AppState.firstUrl);

                // One missing property is enough to discard every property value; the whole text
                // set then comes from Strings.txt through applyServerConfig, including the first
                // URL and page names.
                if ((AppState.firstUrl == null) || (AppState.disclaimerErrorText == null) || (AppState.disclaimerTitle == null) || (AppState.disclaimerText == null) || (str == null) || (str2 == null) || (AppState.disclaimerErrorText == null) || (AppState.offlineReportPage == null) || (AppState.getOfferingPage == null) || (AppState.mediaPage == null) || (AppState.updateStatusPage == null) || (AppState.languageFilePage == null) || (AppState.socketPort == null)) {
                    strVal = loadDefaultStrings();
                    applyServerConfig(strVal);
                }
                // When every property was present, strVal is still null here.
                // saveLanguageTexts(null) stores nothing, so the next start reads the properties
                // again.
                saveLanguageTexts(strVal);
            } else {
                // Stored texts are applied in the same index order in which saveLanguageTexts
                // wrote them.
                applyServerConfig(strVal);
            }

        } catch (Exception e) {
        }
    }

    /**
     * sets all the used vars to the corresponding language pack text string, dropping a trailing \r
     */
    private void applyServerConfig(final String[] strVal) {

        // The indexes are fixed, so the array must hold at least 42 entries (0 to 41); a shorter
        // one throws ArrayIndexOutOfBoundsException to the caller after the earlier entries are
        // applied. Every value passes through stripCarriageReturn, so null entries become empty
        // strings.
        AppState.errorText = stripCarriageReturn(strVal[0]);
        AppState.disclaimerErrorText = stripCarriageReturn(strVal[1]);
        AppState.offeringTitle = stripCarriageReturn(strVal[2]);
        AppState.disclaimerTitle = stripCarriageReturn(strVal[3]);
        AppState.disclaimerText = stripCarriageReturn(strVal[4]);
        AppState.ageTitle = stripCarriageReturn(strVal[5]);
        AppState.ageLabel = stripCarriageReturn(strVal[6]);
        AppState.genderLabel = stripCarriageReturn(strVal[7]);
        AppState.couponTitle = stripCarriageReturn(strVal[8]);
        AppState.phoneLabel = stripCarriageReturn(strVal[9]);
        AppState.smsTitle = stripCarriageReturn(strVal[10]);
        AppState.answerTitle = stripCarriageReturn(strVal[11]);
        AppState.answerLabel = stripCarriageReturn(strVal[12]);
        AppState.cmdOk = new Command(stripCarriageReturn(strVal[13]), Command.OK, 1);
        AppState.cmdExit = new Command(stripCarriageReturn(strVal[14]), Command.EXIT, 1);
        AppState.cmdConfirm = new Command(stripCarriageReturn(strVal[15]), Command.OK, 1);
        AppState.answerSentText = stripCarriageReturn(strVal[16]);
        stripCarriageReturn(strVal[17]);
        AppState.progressText = stripCarriageReturn(strVal[18]);
        AppState.errorTitle = stripCarriageReturn(strVal[19]);
        AppState.choiceTexts = new String[2];
        AppState.choiceTexts[0] = stripCarriageReturn(strVal[20]);
        AppState.choiceTexts[1] = stripCarriageReturn(strVal[21]);
        AppState.languageText22 = stripCarriageReturn(strVal[22]);
        AppState.languageText23 = stripCarriageReturn(strVal[23]);

        // Entry 24 is the first URL. setBaseUrl recomputes the host, paths and rootUrl from it, so
        // the entry must keep the same shape as the IA-X-firstURL property.
        setBaseUrl(stripCarriageReturn(strVal[24]));

        AppState.retryLimitText = stripCarriageReturn(strVal[25]);
        AppState.textDirection = stripCarriageReturn(strVal[26]);

        // The layout choice is a substring test: any value containing "right-to-left" turns
        // right-to-left layout on, and everything else leaves it off.
        AppState.rightToLeft = false;
        if (AppState.textDirection.indexOf("right-to-left") != -1) {
            AppState.rightToLeft = true;
        }

        // An empty entry keeps the current retryLimit, and a non-numeric one is ignored by the
        // empty catch.
        String strTimeout = stripCarriageReturn(strVal[27]);
        if (!strTimeout.equals("")) {
            try {
                AppState.retryLimit = Integer.parseInt(strTimeout);
            } catch (Exception e) {

            }
        }

        AppState.languageText28 = stripCarriageReturn(strVal[28]);
        AppState.reportErrorTitle = stripCarriageReturn(strVal[29]);
        AppState.reportErrorText = stripCarriageReturn(strVal[30]);
        AppState.languageText31 = stripCarriageReturn(strVal[31]);
        AppState.languageText32 = stripCarriageReturn(strVal[32]);

        // connectionMode is taken from entry 33 only when it is not already 0 or 1. In the request
        // code, 1 selects socketPost and other values select HTTP. A non-numeric entry sets 0, and
        // an empty one leaves the value unchanged.
        if ((AppState.connectionMode == -1) || ((AppState.connectionMode != 0) && (AppState.connectionMode != 1))) {
            strTimeout = stripCarriageReturn(strVal[33]);
            if (!strTimeout.equals("")) {
                try {
                    AppState.connectionMode = Integer.parseInt(strTimeout);
                } catch (Exception e) {
                    AppState.connectionMode = 0;
                }
            }
        }
        AppState.languageText34 = stripCarriageReturn(strVal[34]);
        AppState.colorScheme = stripCarriageReturn(strVal[35]);

        // Same substring rule as the direction: any value containing "inverted" turns inverted
        // colors on.
        AppState.invertedColors = false;
        if (AppState.colorScheme.indexOf("inverted") != -1) {
            AppState.invertedColors = true;
        }

        // server page names
        AppState.offlineReportPage = stripCarriageReturn(strVal[36]);
        // Entries 36 to 41 name the server pages and the socket port, so a language pack from the
        // server also replaces these.
        AppState.getOfferingPage = stripCarriageReturn(strVal[37]);
        AppState.mediaPage = stripCarriageReturn(strVal[38]);
        AppState.updateStatusPage = stripCarriageReturn(strVal[39]);
        AppState.languageFilePage = stripCarriageReturn(strVal[40]);
        AppState.socketPort = stripCarriageReturn(strVal[41]);

    }

    /**
     * Splits the first URL into the pieces the request code combines. For host H and path
     * /a/b/ClientStart?x=1, the query is cut, host becomes "H", hostPort "H:82", rootUrl is
     * everything before "ClientStart", pathPrefix "/a/b/ClientStart" and basePath "/a/". The URL
     * needs a '/' after the host and must contain "ClientStart", otherwise substring throws.
     */
    private void setBaseUrl(final String newUrl) {
        int queryIndex = newUrl.indexOf("?");
        AppState.firstUrl = newUrl;

        if (queryIndex >= 0) {// remove query
            AppState.firstUrl = newUrl.substring(0, queryIndex);
        }
        host = AppState.firstUrl.substring(7);
        int firstSlash = -1;

        if ((firstSlash = host.indexOf("/")) != -1) {
            host = host.substring(0, firstSlash);
            hostPort = host + ":82";
        }
        final String prefix = "ClientStart";
        final int last = AppState.firstUrl.indexOf(prefix);
        rootUrl = AppState.firstUrl.substring(0, last);

        final String urlWithoutHttp = AppState.firstUrl.substring(7);
        pathPrefix = urlWithoutHttp.substring(firstSlash);
        final String subUrl = pathPrefix.substring(1);
        // subUrl drops the leading '/', so its indexOf finds the second slash of pathPrefix one
        // position early, and adding 2 keeps that slash. With pathPrefix "/a/b/ClientStart",
        // subUrl.indexOf("/") is 1 and basePath is pathPrefix.substring(0, 3), which is "/a/".
        basePath = pathPrefix.substring(0, subUrl.indexOf("/") + 2);
    }

    /**
     * checks if a string has a \r character in (that probably means that the language string came from RMS) and splits it if is necessary
     */
    private static String stripCarriageReturn(final String strTest) {
        // Drops exactly one character, the last, whenever the string contains a '\r'. Lines split
        // on '\n' from a file with CRLF endings carry that trailing '\r'. "OK\r" becomes "OK", and
        // null and "" both become "".
        String strProvider;
        if ((strTest != null) && !strTest.equals("")) {
            if (strTest.indexOf("\r") != -1) {
                strProvider = strTest.substring(0, strTest.length() - 1);
            } else {
                strProvider = strTest;
            }
        } else {
            strProvider = "";
        }
        return strProvider;
    }

    /**
     * Campaign flow
     *
     * @return byte result code
     */
    private byte runCampaignFlow() {

        // Makes socketPost open a new socket for this flow instead of reusing one from an earlier
        // run.
        try {
            reconnectNeeded = true;

            /* flow etape 1 */
            loadSdkStatus();
            // load client ID
            if (!(AppState.clientId = loadClientId())
                    .equals("-1")) {
                // A stored id other than "-1" means a returning client. loadSdkStatus has already
                // restored cycleCount, useNextSet, offlineStarts and connectionFailed from
                // IASDKstatus at this point.
                AppState.newClient = false;

                // With cycleCount at 2 or more, each start flips between the cur_ and next_ record
                // sets and persists the choice, so the readStateString calls below read the other
                // set.
                if (AppState.cycleCount >= 2) {
                    AppState.useNextSet = !AppState.useNextSet;
                    saveSdkStatus();
                }

                // get campaign data string
                strRes = readStateString(5);
                // An empty stored header means no campaign was saved, so the client is treated as
                // new even though it has an id.
                if ((strRes != null) && !strRes.equals("")) {
                    hasCampaign = parseHeader(strRes);

                    AppState.newClient = false;

                    // remember the stored campaign key
                    strPreviousKey = arrOffering[4];
                    // Header field 7 is used as the limit of starts without the server. A
                    // non-numeric value throws into the Throwable handler at the end of this
                    // method.
                    AppState.offlineStartLimit = Integer.parseInt(arrOffering[7]);

                    // get start offering data string
                    strStartOfferingDetails = readStateString(6);
                    // Parsing the stored start offering with bFirstRequest true also restores
                    // arrMediaId. An empty string makes parseResponse return false without
                    // touching the arrays.
                    parseResponse(strStartOfferingDetails, true, false);

                    AppState.hasStartOffering = false;
                    strCampaignId = "0";
                    // arrOfferings[0] was filled by the parse above only when the stored string
                    // was non-empty; otherwise the campaign id stays "0".
                    if (!strStartOfferingDetails.equals("")) {
                        AppState.hasStartOffering = true;
                        strCampaignId = arrOfferings[0];
                    }
                } else {
                    // No stored campaign: the offline bookkeeping is cleared and persisted, so the
                    // offline-start count restarts from zero.
                    AppState.newClient = true;

                    AppState.hasStartOffering = false;
                    AppState.externalRequest = false;
                    AppState.offlineStarts = 0;
                    saveSdkStatus();
                    strCampaignId = "0";
                }

            } else {

                // No client id: the same reset is applied as for a missing campaign.
                AppState.hasStartOffering = false;
                AppState.externalRequest = false;
                AppState.offlineStarts = 0;
                saveSdkStatus();
                strCampaignId = "0";
            }

            // check parameters, if OK, then check connection, if OK, then
            // flow etape 2
            if (AppState.newClient || !AppState.hasStartOffering || AppState.connectionFailed || ((AppState.offlineStartLimit - AppState.offlineStarts - 1) <= 0)) {
                // The disclaimer is skipped only for a returning client with a stored start
                // offering, no failed connection and spare offline starts. With offlineStartLimit
                // 5 and offlineStarts 3, 5 - 3 - 1 = 1 is above zero, so it is skipped; at
                // offlineStarts 4 the result is 0 and it is shown.
                AppState.showDisclaimer();

                // wait
                AppState.display();
                AppState.waitOn(AppState.lock, -1L);

                // stop when the result code is 1
                if (AppState.resultCode == 1) {
                    // A resultCode of 1 set while the disclaimer was shown ends the flow before
                    // any network use.
                    return AppState.resultCode;
                }
            }

            // Reloads the persisted counters and pending counts, so the summary reports below
            // carry what earlier sessions stored.
            loadOffReportMax();
            loadUpdateStatus(2);
            loadUpdateStatus(1);

            // Counter prefix shared by both summary reports. After each report, its pending count
            // is zeroed and saveUpdateStatus rewrites the store with the in-session count.
            final String requestParams = "pe=" + peCount + "&" + "le" + "=" + leCount + "/" + "sc" + "=" + scCount + "/" +
                    "d" + "=" + lastDispatchTime;
            if (pendingBanners > 0) {
                // The banner summary carries "1-2" as its ed= payload, while the empty summary
                // below carries an empty payload.
                saveOfflineReport(requestParams + "/" + "s" + "=" + arrOffering[0] + "/" + "oi" + "=" + 1 + "/" + "n" +
                        "=" + pendingBanners, "1-2", false, !offlineReportFlag);
                pendingBanners = 0;
                saveUpdateStatus(2);
            }
            if (pendingEmpty > 0) {
                saveOfflineReport(requestParams + "/" + "s" + "=" + arrOffering[0] + "/" + "oi" + "=" + 1 + "/" + "n" +
                        "=" + pendingEmpty, "", false, !offlineReportFlag);
                pendingEmpty = 0;
                saveUpdateStatus(1);
            }

            // A new client, or one without a stored start offering, asks the server over HTTP with
            // the full first URL, and sends eci instead of ci.
            if (AppState.newClient || !AppState.hasStartOffering) {
                final String[] arrReq = {
                    "ca", strCampaignId, "cn", AppState.clientName, "w", AppState.screenWidth, "h", AppState.screenHeight, "v", "1896", "po", AppState.poValue, "eci", AppState.externalClientId
                };

                // httpRequestText throws IOException on a non-200 status or a failed connection,
                // which jumps to the Throwable handler at the end of this method.
                strRes = httpRequestText(AppState.buildUrl(AppState.firstUrl, arrReq, false));
                hasCampaign = parseHeader(strRes);

                AppState.offline = false;
                // Setting the previous key to "-1" makes the comparison below request the language
                // pack unless the new key is also "-1".
                strPreviousKey = "-1";
            } else {
                final String[] arrReq = {
                    "ca", strCampaignId, "cn", AppState.clientName, "w", AppState.screenWidth, "h", AppState.screenHeight, "v", "1896", "po", AppState.poValue, "ci", AppState.clientId,
                };

                try {
                    // With spare offline starts and no earlier failure, the start is recorded
                    // locally without any request. Otherwise the header is fetched over the socket
                    // or HTTP, depending on connectionMode.
                    if (!AppState.connectionFailed && ((AppState.offlineStartLimit - AppState.offlineStarts - 1) > 0)) {
                        // offline start
                        sendAndRecord(arrReq, false);
                    } else {
                        if (AppState.connectionMode == 1) {
                            final byte[] res;
                            // socketPost returns null for a non-200 reply, and strRes then keeps
                            // the stored header read earlier.
                            if ((res = socketPost(AppState.buildUrl(pathPrefix, arrReq, false), "")) != null) {
                                strRes = new String(res, "UTF-8");
                            }
                        } else {
                            strRes = httpRequestText(AppState.buildUrl(AppState.firstUrl, arrReq, false));
                        }

                        hasCampaign = parseHeader(strRes);

                        AppState.offline = false;
                        AppState.bannerMode = false;
                        AppState.showScreen((byte) 3);
                    }
                } catch (final Exception e) {
                    // no connection
                    AppState.offline = true;
                    // A first failure restarts the offline count, while consecutive failures keep
                    // counting from where they were.
                    if (!AppState.connectionFailed) {
                        AppState.offlineStarts = 0;
                    }

                    // With retryLimit 3 and offlineStarts 3 the difference is 0, so the
                    // retry-limit text is shown and the flow ends with resultCode 1. With
                    // offlineStarts 2, the start is recorded as failed and the stored header is
                    // used.
                    if ((AppState.retryLimit - AppState.offlineStarts) <= 0) {// close
                        AppState.showError(AppState.retryLimitText);
                        AppState.display();
                        AppState.stopProgress();
                        // wait
                        AppState.waitOn(AppState.lock, 4000L);
                        AppState.resultCode = 1;
                        return AppState.resultCode;
                    } else {
                        sendAndRecord(arrReq, true);
                    }
                }
            }

            // Header field 1 becomes the client id and is stored at once, before the campaign
            // checks below can return.
            AppState.clientId = arrOffering[1];
            saveClientId(AppState.clientId);

            // A header whose first field is -1 makes parseHeader return true early, and this check
            // then ends the flow with resultCode 0.
            if (hasCampaign && (Integer.parseInt(arrOffering[0]) == -1)) {
                AppState.resultCode = 0;
                return AppState.resultCode;
            }
            // get new campaign key and compare with stored key

            strLanguage = arrOffering[3];
            strKey = arrOffering[4];

            // A changed key loads a language pack from languageFilePage, placed next to
            // ClientStart in the first URL, with the la and sv parameters. A first line of
            // FileNotFound or InvalidParameters falls back to Strings.txt.
            if (!strKey
                    .equals(strPreviousKey)) {

                // new request for new campaign set
                final String[] arrRequest = {
                    "la", strLanguage, "sv", strKey,
                };
                final String prefix = "ClientStart";
                final int last = AppState.firstUrl.indexOf(prefix);
                final String first = AppState.firstUrl.substring(0, last);
                final String strLanguageUrl = first + AppState.languageFilePage + "?";
                try {
                    /* load the language pack from the campaign server */
                    final String[] arrLang;
                    // readLines consumes the whole response. applyServerConfig needs 42 lines, and
                    // a shorter pack throws into the empty catch, which leaves the texts partly
                    // updated and saves nothing.
                    if (!(arrLang = readLines(
                                              openHttpReader(
                                                             AppState.buildUrl(
                                                                        strLanguageUrl,
                                                                        arrRequest, false),
                                                             ""
                                                             ))
                          )[0].equals("FileNotFound")
                            && !arrLang[0]
                                         .equals("InvalidParameters")) {
                        try /* set the strings with the corresponding language*/
                        {
                            applyServerConfig(arrLang);
                            saveLanguageTexts(arrLang);
                        } catch (final Exception e) {/* in case of failedException ignore it to keep going */
                        }
                    } else {
                        final String[] defaultVal;
                        defaultVal = loadDefaultStrings();

                        applyServerConfig(defaultVal);
                        saveLanguageTexts(defaultVal);
                    }
                } catch (final Exception exc) {

                    // no connection
                    try {
                        /* use default language from Strings.txt */
                        final String[] defaultVal;
                        // A network error while loading the pack also falls back to Strings.txt.
                        // If even that fails, the flow ends with resultCode 1.
                        defaultVal = loadDefaultStrings();

                        applyServerConfig(defaultVal);
                        saveLanguageTexts(defaultVal);
                    } catch (final Exception e) {
                        AppState.resultCode = 1;
                        return AppState.resultCode;
                    }
                }
            }

            // No campaign for this client: age and gender come from the IA-X-age and IA-X-gender
            // properties or, when those fail validation, from the age form, and the header is
            // requested again with them.
            if (!hasCampaign) {
                int genderIndex = -1;
                String genderType = AppState.midlet.getAppProperty("IA-X-gender");
                String ageType = AppState.midlet.getAppProperty("IA-X-age");
                int age = 0;

                if ((ageType != null) || (genderType != null)) {
                    try {
                        // A non-numeric age leaves age at 0 and skips the gender check. Gender
                        // values other than "girl" and "boy" are blanked, and both cases send the
                        // user to the form below.
                        age = Integer.parseInt(ageType);
                        if (!genderType.equals("girl") && !genderType.equals("boy")) {
                            genderType = "";
                        }
                    } catch (final Exception e) {
                    }
                }

                if ((genderType == null) || (ageType == null) || genderType.equals("") || (age <= 0) || (age > 120)) {
                    ageType = "";
                    // The form repeats until it yields an age from 1 to 120 and a gender choice.
                    // ageType is blanked first so the loop runs at least once. Choice index 0 maps
                    // to "boy", and any other index maps to "girl".
                    while (ageType.equals("") || (genderIndex == -1) || (age <= 0) || (age > 120)) {
                        // wait
                        AppState.showAgeForm();
                        AppState.display();
                        AppState.waitOn(AppState.lock, -1L);
                        ageType = AppState.ageField.getString();
                        try {
                            age = Integer.parseInt(ageType);
                        } catch (final Exception e) {
                        }
                        genderIndex = AppState.choiceList.getSelectedIndex();
                    }
                    genderType = "girl";
                    if (genderIndex == 0) {
                        genderType = "boy";
                    }
                }
                // This request sends ca=0 and ni=a together with the age, the gender and the
                // current header's first field as s.
                final String[] arrReq = {
                    "ca", "0", "w", AppState.screenWidth, "h", AppState.screenHeight, "v", "1896", "cn", AppState.clientName, "ni", "a", "a", ageType, "g", genderType, "s", arrOffering[0],
                    "po", AppState.poValue, "ci", AppState.clientId,
                };
                // get campaign data string
                AppState.newClient = true;

                if (AppState.connectionMode == 1) {
                    final byte[] res;
                    if ((res = socketPost(AppState.buildUrl(pathPrefix, arrReq, false), "")) != null) {
                        strRes = new String(res, "UTF-8");
                    }
                } else {
                    strRes = httpRequestText(AppState.buildUrl(AppState.firstUrl, arrReq, false));
                }

                // The reply replaces the header; screen 3 is shown only when the new header holds
                // a campaign.
                hasCampaign = parseHeader(strRes);
                if (hasCampaign) {
                    AppState.bannerMode = false;
                    AppState.showScreen((byte) 3);
                }

                AppState.clientId = arrOffering[1];
            }

            // The second header can also carry -1 in its first field, which again ends the flow
            // with resultCode 0.
            if (hasCampaign && (Integer.parseInt(arrOffering[0]) == -1)) {
                AppState.resultCode = 0;
                return AppState.resultCode;
            }

            // Only an online run overwrites the stored header and client id, so offline runs keep
            // the last server copy.
            if (!AppState.offline) {
                saveStateString(AppState.useNextSet, strRes, 5);
                saveClientId(AppState.clientId);
            }

            /* flow etape 3 */
            AppState.resultCode = runModeAction();

        } catch (final Throwable exception) {
            // Any Throwable from the flow lands here. While the disclaimer is pending, the
            // disclaimer error is shown and the flow ends with resultCode 1; otherwise the generic
            // error is shown and the current resultCode is returned unchanged.
            if (AppState.disclaimerPending) {
                AppState.showError(AppState.disclaimerErrorText);
                AppState.display();
                AppState.stopProgress();

                // wait
                AppState.waitOn(AppState.lock, 4000L);
                AppState.resultCode = 1;
                return AppState.resultCode;
            } else {
                AppState.showError(AppState.errorText);
                AppState.display();
                AppState.stopProgress();
                AppState.waitOn(AppState.lock, 4000L);
                return AppState.resultCode;
            }
        }
        return AppState.resultCode;
    }

    /**
     * Send and record
     *
     * @param arrReq
     *            Request array to be recorded
     * @param failed
     *            whether the connection failed
     */
    private static void sendAndRecord(final String[] arrReq, final boolean failed) {
        // Marks this start as offline and persists the incremented count before the report stores
        // are touched, so the start is counted even if a later step fails.
        AppState.offline = true;
        AppState.connectionFailed = failed;
        AppState.offlineStarts++;
        AppState.startRecorded = true;
        saveSdkStatus();

        // The first offline start is kept in IAStartOffReport. Later ones add a marker through
        // saveOfflineReport with bLastRecord true, which stores only "$*sep*$&d=" plus the time
        // once IAOfflineReport has records; loadOfflineReport expands that marker with the start
        // report's prefix.
        final String startOffReport = loadStartReport();

        final String strActionUrl = AppState.buildUrl("ClientStart", arrReq, false);
        if (!startOffReport.equals("")) {
            saveOfflineReport(strActionUrl, "", true, false);
        } else {
            saveStartReport(strActionUrl);
        }
    }

    /**
     * Run mode action
     *
     * @return byte result code
     */
    private byte runModeAction() {
        String strActionUrl = "";
        String[] arrRequest;
        try {
            // Only an online mode 1 start tries to flush stored offline reports before showing the
            // offering. Every other case clears reconnectNeeded, so socketPost reuses any open
            // socket.
            if (!AppState.offline && (AppState.mode == 1)) {
                final String offlineReportData;
                // loadOfflineReport puts the start report first and then every IAOfflineReport
                // record, joined with "~". An empty result means nothing is pending.
                if (((offlineReportData = loadOfflineReport(loadStartReport())) != null) &&
                        !offlineReportData.equals("")) {
                    // The flush request carries only d (the current time) and ci; the joined
                    // reports travel as the request body.
                    arrRequest = new String[]{
                        "d", Long.toString(System.currentTimeMillis()), "ci", AppState.clientId
                    };
                    if (AppState.mode == 1) {
                        try {

                            byte[] cm;
                            if (AppState.connectionMode == 1) {
                                strActionUrl = AppState.buildUrl(basePath + AppState.offlineReportPage, arrRequest, false);
                                cm = socketPost(strActionUrl, offlineReportData);
                            } else {
                                strActionUrl = AppState.buildUrl(rootUrl + AppState.offlineReportPage, arrRequest, false);
                                cm = httpRequest(strActionUrl, offlineReportData);
                            }

                            // The server was reached. If the previous start had failed or used up
                            // the offline allowance, the counters are reset; otherwise this start
                            // counts as one more within the allowance, unless sendAndRecord
                            // already counted it.
                            if ((AppState.connectionFailed) || ((AppState.offlineStartLimit - AppState.offlineStarts - 1) <= 0)) {
                                if ((AppState.offlineStarts != 0) || AppState.connectionFailed) {
                                    AppState.offlineStarts = 0;
                                    AppState.connectionFailed = false;
                                    saveSdkStatus();
                                }
                            } else {
                                AppState.connectionFailed = false;
                                if (!AppState.startRecorded) {
                                    AppState.offlineStarts++;
                                }
                                saveSdkStatus();
                            }

                            // Only a reply containing "offlineReportOK" clears the stores; any
                            // other reply keeps them for the next attempt.
                            if ((cm != null) && (new String(cm)
                                                          .indexOf("offlineReportOK") != -1)) {
                                clearOfflineRecords();
                            }
                            AppState.skipNetwork = false;

                        } catch (final Exception e) {
                            // A failed flush sets skipNetwork for the rest of this run, so later
                            // reports are stored instead of posted, and it counts as a failed
                            // start.
                            reconnectNeeded = false;
                            AppState.skipNetwork = true;
                            if (!AppState.connectionFailed) {
                                AppState.offlineStarts = 0;
                            }
                            AppState.connectionFailed = true;
                            AppState.offlineStarts++;
                            saveSdkStatus();
                        }
                    } else {
                        byte[] cm;
                        if (AppState.connectionMode == 1) {
                            strActionUrl = AppState.buildUrl(basePath + AppState.offlineReportPage, arrRequest, false);
                            cm = socketPost(strActionUrl, offlineReportData);
                        } else {
                            strActionUrl = AppState.buildUrl(rootUrl + AppState.offlineReportPage, arrRequest, false);
                            cm = httpRequest(strActionUrl, offlineReportData);
                        }

                        AppState.skipNetwork = false;

                        if ((cm != null) && (new String(cm)
                                                      .indexOf("offlineReportOK") != -1)) {
                            clearOfflineRecords();
                        }
                    }
                }
            } else {
                reconnectNeeded = false;
            }

            /* flow */
            switch (AppState.mode) {
                // Mode 1 reuses the stored start details when offline, when the network is
                // skipped, or when a stored campaign id exists and header field 6 is not "0".
                // Otherwise it asks the get-offering page with ca=0 and oi=0.
                case 1:
                    // start
                    if (AppState.offline || AppState.skipNetwork || (!strCampaignId.equals("0") && !arrOffering[6]
                                                                                             .equals("0"))) {
                        // get data from previous session
                        strOfferingDetails = strStartOfferingDetails;
                    } else {
                        // get campaign data string
                        final String[] arrReq = {
                            "ca", "0", "oi", "0", "w", AppState.screenWidth, "h", AppState.screenHeight, "v", "1896", "cn", AppState.clientName, "s", arrOffering[0], "ci", AppState.clientId,
                        };
                        byte[] res;
                        strOfferingDetails = "";
                        if (AppState.connectionMode == 1) {
                            strActionUrl = AppState.buildUrl(basePath + AppState.getOfferingPage, arrReq, false);
                            res = socketPost(strActionUrl, "");
                        } else {
                            strActionUrl = AppState.buildUrl(rootUrl + AppState.getOfferingPage, arrReq, false);
                            res = httpRequest(strActionUrl, "");
                        }

                        // Reaching this line means the request did not throw, so the network
                        // counts as usable. A null socket reply leaves the details empty, which
                        // parseResponse rejects.
                        AppState.skipNetwork = false;

                        if (res != null) {
                            strOfferingDetails = new String(res, "UTF-8");
                        }
                    }
                    // intResultId 0 makes parseResponse read media ids, and disclaimerPending is
                    // cleared because the offering stage has been reached.
                    intResultId = 0;
                    AppState.disclaimerPending = false;
                    break;
                // Mode 3 works from stored data only: the header from slot 5 and either the
                // first-offering details (slot 7) or the last-offering details (slot 9). Once
                // formShown is set, an offline run gets empty details instead of slot 9.
                case 3:
                    AppState.skipNetwork = true;

                    // The current screen is remembered so that restoreScreen can return to it
                    // after the slots.
                    AppState.previousScreen = Display.getDisplay(AppState.midlet)
                                        .getCurrent();

                    strRes = readStateString(5);
                    hasCampaign = parseHeader(strRes);

                    if (AppState.firstOffering) {
                        strOfferingDetails = readStateString(7);
                        intResultId = 1;
                    } else {
                        if (!AppState.offline || (AppState.offline && !formShown) || (AppState.skipNetwork && !formShown)) {
                            strOfferingDetails = readStateString(9);
                            intResultId = 3;
                            formShown = true;
                        } else if ((AppState.offline || AppState.skipNetwork) && formShown) {
                            strOfferingDetails = "";
                            intResultId = 3;
                        }
                    }
                    break;
                // Mode 4 reads the details stored in slot 8 and marks them with intResultId 2,
                // which selects media store 2 later.
                case 4:
                    // get previous campaign data string
                    AppState.skipNetwork = true;
                    AppState.previousScreen = Display.getDisplay(AppState.midlet)
                                        .getCurrent();

                    strOfferingDetails = readStateString(8);
                    intResultId = 2;
                    break;
            }
            // continue
            if (parseResponse(strOfferingDetails, intResultId == 0, false)) {

                // online mode - start
                if (AppState.mode == 1) {
                    // Freshly fetched start details are saved to slot 6 of the active set, so the
                    // next start can run without the network.
                    if (!AppState.offline && !AppState.skipNetwork && (AppState.newClient || !AppState.hasStartOffering)) {
                        // saving last online offering details
                        saveStateString(AppState.useNextSet, strOfferingDetails, 6);
                    }
                }

                // get campaign ID
                strCampaignId = arrOfferings[0];

                // online mode - start
                if (AppState.mode == 1) {
                    // The loader thread starts only on an online mode 1 start with the network in
                    // use. bDataLoaderStarted then stays true for the later checks in this class.
                    if (!AppState.offline && !AppState.skipNetwork) {
                        // start data loader
                        dataLoader = new DataLoader();
                        new Thread(dataLoader).start();
                        bDataLoaderStarted = true;
                    }
                }

                /* online mode - start */
                if (AppState.mode == 1 && (arrOfferings[4] != "") && (AppState.newClient || ((AppState.offline || AppState.skipNetwork)))) {
                    // Starts that run from stored data show the offering text arrOfferings[4] in
                    // an info screen, followed by a 2500 ms wait.
                    if (AppState.offline || AppState.skipNetwork) {
                        // display the campaign description for 2.5 seconds
                        AppState.showInfo(AppState.offeringTitle, arrOfferings[4]);
                        AppState.display();
                        AppState.waitOn(AppState.lock, 2500L);
                        AppState.stopProgress();
                    }
                    // continue
                } else if (AppState.mode == 1 && (AppState.newClient || !AppState.hasStartOffering)) {
                    // display the campaign description for 2.5 seconds
                    AppState.showDescription();
                    AppState.display();
                    AppState.waitOn(AppState.lock, 2500L);
                }
                AppState.prepareOffering();

                /* online mode - start */
                if (AppState.mode == 1 && (AppState.newClient || !AppState.hasStartOffering)) /* load campaign media */ {
                    // Downloads every media id in order and saves them as one record of the active
                    // set. insertElementAt with index i keeps the vector index equal to the media
                    // index, which refreshImages depends on. A null socket reply becomes a null
                    // element, which makes saveImages return 5.
                    final Vector vMedia = new Vector();
                    for (int i = 0; i < arrMediaId.length; i++) {
                        arrRequest = new String[]{
                            "cn", AppState.clientName, "ca", arrOfferings[0], "in", arrMediaId[i], "w", AppState.screenWidth, "h", AppState.screenHeight
                        };
                        vMedia.insertElementAt((AppState.connectionMode == 1) ? socketPost(AppState.buildUrl(basePath + AppState.mediaPage, arrRequest, false), "")
                                               : httpRequest(AppState.buildUrl(rootUrl + AppState.mediaPage, arrRequest, false), ""), i);
                    }

                    /* saving start media */
                    if (arrMediaId.length != 0) {
                        saveImages(vMedia, AppState.useNextSet);
                    }
                }

                // The open-ended -1L wait happens only when skipWait is off and the run is online
                // with the network in use.
                if (!AppState.skipWait && !AppState.offline && !AppState.skipNetwork) {
                    // wait
                    AppState.waitOn(AppState.lock, -1L);
                }

                if ((AppState.mode == 1) || ((AppState.mode == 3) && (AppState.peValue >= Integer.parseInt(arrOfferings[3]))) || (AppState.mode == 4)) {
                    // create string that will contains positions for response
                    // to the campaign start details (used for offline reporting
                    // as well)
                    final int slotCount = Integer.parseInt(arrOfferings[6]);
                    // Slots are processed in modes 1 and 4, and in mode 3 only once
                    // AppState.peValue reaches offering field 3. arrList has 30 positions. In mode
                    // 4, position 1 is pre-filled with 5 and the count starts at 1, so one banner
                    // slot yields the report "2-5-1".
                    if (slotCount > 0) {
                        arrList = new String[30];
                        for (int i = 0; i < arrList.length; i++) {
                            arrList[i] = "";
                        }
                        intCurPos = 0;

                        // mode 4 reserves the first position
                        if (AppState.mode == 4) {
                            arrList[0] = String.valueOf(intCurPos + 1);
                            intCurPos++;
                            arrList[intCurPos] = String.valueOf(5);
                        }
                    }
                    int intActualSlot = 1;
                    for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                        if ((slotIndex == 0) && (AppState.mode == 4)) {
                            // increment actual slot number
                            intActualSlot++;
                        }

                        // Each slot holds one inner vector: element 0 is the type, followed by the
                        // fields parseResponse read. For banner and image slots, element 2 is the
                        // image id and element 3 the append-image id, with "-1" meaning none.
                        final Vector vOffering = (Vector) arrColl[slotIndex].elementAt(0);

                        final int intOfferingType = Integer.parseInt((String) vOffering.elementAt(0));
                        switch (intOfferingType) {
                            case 1: // banner
                                AppState.reportPending = true;

                                // get image
                                final String strImageId = (String) vOffering.elementAt(2);
                                // A banner id of "-1" skips the whole banner display and leaves
                                // its position unrecorded.
                                if (!strImageId.equals("-1")) {

                                    // A mode 1 start for a new client, or for one without a stored
                                    // start offering, downloads the banner media. Every other case
                                    // reads media saved earlier for the same slot index.
                                    if ((AppState.mode == 1) && (AppState.newClient || !AppState.hasStartOffering)) {
                                        // banner
                                        AppState.resultCode = 2;

                                        byte[] aux = null;

                                        final String[] arrReqBanner = {
                                            "cn", AppState.clientName, "ca", arrOfferings[0], "ii", (String) vOffering.elementAt(2), "w", AppState.screenWidth, "h", AppState.screenHeight
                                        };

                                        if (AppState.connectionMode == 1) {
                                            aux = socketPost(AppState.buildUrl(basePath + AppState.mediaPage, arrReqBanner, false), "");
                                        } else {
                                            aux = httpRequest(AppState.buildUrl(rootUrl + AppState.mediaPage, arrReqBanner, false), "");
                                        }

                                        // bannerData keeps the raw bytes so they can be stored for
                                        // later runs; the image is decoded only when bytes
                                        // arrived.
                                        AppState.bannerData = aux;
                                        if (aux != null) {
                                            AppState.getInstance().bannerImage = AppState.toImage(AppState.bannerData);
                                        }

                                        final String strImgAppend = (String) vOffering.elementAt(3);
                                        // An append-image id other than "-1" fetches a second
                                        // picture, and resultCode 3 marks that it was requested.
                                        if (!strImgAppend.equals("-1")) {

                                            // append image
                                            AppState.resultCode = 3;

                                            final String[] arrReqAppend = {
                                                "cn", AppState.clientName, "ca", arrOfferings[0], "ai", (String) vOffering.elementAt(3), "w", AppState.screenWidth, "h", AppState.screenHeight
                                            };

                                            AppState.setAppendImage(AppState.appendData = (AppState.connectionMode == 1) ? socketPost(AppState.buildUrl(basePath + AppState.mediaPage, arrReqAppend, false), "")
                                                                                      : httpRequest(AppState.buildUrl(rootUrl + AppState.mediaPage, arrReqAppend, false), ""));
                                        }
                                        // banner
                                        AppState.bannerMode = true;

                                        AppState.stopProgress();
                                        AppState.prepareBanner();

                                        // display offering description
                                        AppState.showInfo(AppState.offeringTitle, arrOfferings[4]);
                                        AppState.display();
                                        AppState.waitOn(AppState.lock, 2500L);

                                        // Only a decoded banner is stored and shown. vectCollector
                                        // holds the banner bytes, then the append bytes, and is
                                        // saved as start media. Slot 0 deletes the previous start
                                        // media store first; later slots append one record each.
                                        if (AppState.getInstance().bannerImage != null) {
                                            AppState.activeState = AppState.getInstance();
                                            // saving start media for offline
                                            // reporting
                                            if ((AppState.bannerData != null) || (AppState.appendData != null)) {
                                                vectCollector = new Vector();

                                                if (AppState.bannerData != null) {
                                                    vectCollector.addElement(AppState.bannerData);
                                                }
                                                if (AppState.appendData != null) {
                                                    vectCollector.addElement(AppState.appendData);
                                                }
                                                // resultCode goes back to 0 when the banner exists
                                                // and the append image either arrived or was not
                                                // requested; otherwise the 3 set above stays.
                                                if ((AppState.bannerData != null) &&
                                                        ((!((String) vOffering.elementAt(3))
                                                                    .equals("-1") &&
                                                         (AppState.appendData != null)) || ((String) vOffering.elementAt(3))
                                                                                            .equals("-1"))) {
                                                    // back
                                                    AppState.resultCode = 0;
                                                }

                                                if (slotIndex == 0) {
                                                    saveMediaList(
                                                                  AppState.useNextSet, 0, true, vectCollector);
                                                } else {
                                                    saveMediaList(
                                                                  AppState.useNextSet, 0, false,
                                                                  vectCollector);
                                                }
                                            }
                                            if (!((String) vOffering.elementAt(3)).equals("-1")) {
                                                AppState.showAppendImage();
                                            }

                                            AppState.showScreen((byte) 1);

                                        }
                                    } else {
                                        // Stored-media path: splitMedia takes the record at this
                                        // slot index and splits it back into banner and append
                                        // bytes. The source depends on mode: start media in mode
                                        // 1, first or last offering media in mode 3, and media
                                        // store 2 in mode 4.
                                        vectTempCollector = new Vector();
                                        // saved offering media for offline
                                        // reporting
                                        switch (AppState.mode) {
                                            case 1:
                                                vectTempCollector = splitMedia(
                                                                               loadMediaList(0),
                                                                               slotIndex);

                                                // banner
                                                AppState.bannerMode = true;
                                                AppState.stopProgress();
                                                AppState.prepareBanner();

                                                // display offering description
                                                AppState.showInfo(AppState.offeringTitle, arrOfferings[4]);
                                                AppState.display();
                                                AppState.waitOn(AppState.lock, 2500L);
                                                break;
                                            case 3:
                                                AppState.offeringPending = false;

                                                vectTempCollector = splitMedia(
                                                                               ((AppState.firstOffering) ? loadMediaList(1)
                                                                                             : loadMediaList(3)),
                                                                               slotIndex);

                                                if (!bDataLoaderStarted && !AppState.offline && !AppState.skipNetwork) {
                                                    // start data loader
                                                    dataLoader = new DataLoader();
                                                    new Thread(dataLoader).start();
                                                    bDataLoaderStarted = true;
                                                }
                                                break;
                                            case 4:
                                                vectTempCollector = splitMedia(
                                                                               loadMediaList(2),
                                                                               slotIndex);
                                                break;
                                        }

                                        // Element 0 is the banner and element 1, when present, the
                                        // append image, matching the order in which vectCollector
                                        // was saved.
                                        if (vectTempCollector.size() > 0) {
                                            AppState.bannerData = (byte[]) vectTempCollector.elementAt(0);
                                            if (vectTempCollector.size() > 1) {
                                                AppState.setAppendImage(AppState.appendData = (byte[]) vectTempCollector.elementAt(1));
                                            }
                                        }

                                        AppState.waitOn(AppState.lock, 3000L);

                                        if (AppState.bannerData != null) {
                                            AppState.getInstance().bannerImage = AppState.toImage(AppState.bannerData);
                                        }

                                        if (AppState.getInstance().bannerImage != null) {
                                            if (!((String) vOffering.elementAt(3)).equals("-1")) {
                                                AppState.showAppendImage();
                                            }
                                            if (AppState.resultCode != 3) {
                                                // back
                                                AppState.resultCode = 0;
                                            }

                                            AppState.activeState = AppState.getInstance();
                                            AppState.showScreen((byte) 1);
                                        }
                                    }

                                    // The media fields are cleared so that the next slot does not
                                    // reuse this slot's bytes.
                                    AppState.bannerData = null;
                                    AppState.appendData = null;

                                    // Records the slot: the count in position 0 grows by one, and
                                    // the slot's own position gets type code 1.
                                    intCurPos++;
                                    arrList[0] = String.valueOf(intCurPos);
                                    arrList[intActualSlot] = String.valueOf(1);

                                }

                                // needsRestore makes the disconnect branch at the end of the
                                // method restore the previous screen in modes other than 1.
                                if (AppState.mode != 1) {
                                    needsRestore = true;
                                }
                                break;
                            case 2: // Image
                                // Image slot. A qualifying mode 1 start downloads the image and an
                                // optional append image and saves them as this slot's start media.
                                // resultCode is 4, or 3 when an append image was requested but did
                                // not arrive; once the image is shown, any value other than 3
                                // becomes 0.
                                if ((AppState.mode == 1) && (AppState.newClient || !AppState.hasStartOffering)) /* online mode - start */ {

                                    AppState.resultCode = 4;

                                    arrRequest = new String[]{
                                        "cn", AppState.clientName, "ca", arrOfferings[0], "ii", (String) vOffering.elementAt(2), "w", AppState.screenWidth, "h", AppState.screenHeight
                                    };
                                    AppState.getInstance()
                                            .imageData = (AppState.connectionMode == 1) ? socketPost(AppState.buildUrl(basePath + AppState.mediaPage, arrRequest, false), "")
                                                                    : httpRequest(AppState.buildUrl(rootUrl + AppState.mediaPage, arrRequest, false), "");

                                    vectCollector = new Vector();

                                    if (AppState.getInstance()
                                                .imageData != null) {
                                        vectCollector.addElement(AppState.getInstance().imageData);
                                    }
                                    if (!((String) vOffering.elementAt(3)).equals("-1")) /*appending image*/ {
                                        // append image
                                        AppState.resultCode = 3;

                                        arrRequest = new String[]{
                                            "cn", AppState.clientName, "ca", arrOfferings[0], "ai", (String) vOffering.elementAt(3), "w", AppState.screenWidth, "h", AppState.screenHeight
                                        };
                                        AppState.setAppendImage(AppState.appendData = (AppState.connectionMode == 1) ? socketPost(AppState.buildUrl(basePath + AppState.mediaPage, arrRequest, false), "")
                                                                                  : httpRequest(AppState.buildUrl(rootUrl + AppState.mediaPage, arrRequest, false), ""));

                                        if (AppState.appendData != null) {
                                            vectCollector.addElement(AppState.appendData);
                                            AppState.resultCode = 4;
                                        }
                                    }
                                    // As in the banner branch, slot 0 replaces the start media
                                    // store and later slots append one record each, so splitMedia
                                    // can find a slot's media by its index.
                                    if (slotIndex == 0) {
                                        saveMediaList(
                                                      AppState.useNextSet, 0, true, vectCollector);
                                    } else {
                                        saveMediaList(
                                                      AppState.useNextSet, 0, false, vectCollector);
                                    }
                                } else {
                                    vectTempCollector = new Vector();
                                    switch (AppState.mode) {
                                        case 1:
                                            AppState.waitOn(AppState.lock, 2500L);
                                            vectTempCollector = splitMedia(
                                                                           loadMediaList(0),
                                                                           slotIndex);
                                            break;
                                        // In mode 3, an image slot copies the current AppState
                                        // values into the saved counters, writes them with
                                        // saveOffReportMax, and increments and persists
                                        // bannerSent.
                                        case 3:
                                            AppState.reportPending = false;

                                            AppState.offeringPending = false;
                                            vectTempCollector = splitMedia(
                                                                           ((AppState.firstOffering) ? loadMediaList(1)
                                                                                         : loadMediaList(3)),
                                                                           slotIndex);

                                            if (!bDataLoaderStarted && !AppState.offline && !AppState.skipNetwork) {

                                                // start data loader
                                                dataLoader = new DataLoader();
                                                new Thread(dataLoader).start();
                                                bDataLoaderStarted = true;
                                            }

                                            // saved dispatched phone or mail data
                                            savedPe = AppState.peValue;
                                            savedSc = AppState.leValue;
                                            savedLe = AppState.scValue;

                                            saveOffReportMax();
                                            bannerSent++;
                                            saveUpdateStatus(2);
                                            break;
                                        case 4:
                                            vectTempCollector = splitMedia(
                                                                           loadMediaList(2),
                                                                           slotIndex);
                                            break;
                                    }

                                    // Element 0 is the image and element 1, when present, the
                                    // append image, in the order saved by the download branch.
                                    if (vectTempCollector.size() > 0) {
                                        AppState.getInstance().imageData = (byte[]) vectTempCollector.elementAt(0);
                                        if (vectTempCollector.size() > 1) {
                                            AppState.setAppendImage(AppState.appendData = (byte[]) vectTempCollector.elementAt(1));
                                        }
                                    }
                                }

                                // check if the image was loaded
                                AppState.bannerMode = true;
                                if (AppState.getInstance()
                                            .imageData != null) {
                                    if (!((String) vOffering.elementAt(3)).equals("-1")) {
                                        AppState.showAppendImage();
                                    }

                                    AppState.showScreen((byte) 2);

                                    if (AppState.resultCode != 3) {
                                        // back to offering
                                        AppState.resultCode = 0;
                                    }
                                }
                                AppState.waitOn(AppState.lock, 5000L);

                                intCurPos++;
                                arrList[0] = String.valueOf(intCurPos);
                                arrList[intActualSlot] = String.valueOf(2);

                                if (AppState.mode != 1) {
                                    needsRestore = true;
                                }
                                break;
                            case 4: // Menu
                                AppState.menuShown = true; // a menu slot has been identified
                                AppState.reportPending = true;

                                // offering type in back-end mode
                                if ((AppState.mode == 3) && !bDataLoaderStarted && !AppState.offline && !AppState.skipNetwork) {
                                    // start data loader
                                    dataLoader = new DataLoader();
                                    new Thread(dataLoader).start();
                                    bDataLoaderStarted = true;
                                }

                                // The text after each option's first character is the menu label.
                                // If it contains "http", the label ends there and the rest is kept
                                // in arrMenuLabel; for "2Callhttp123" the menu shows "Call" and
                                // arrMenuLabel holds "http123".
                                final String[] arrMenuLabel = new String[arrOptionsId.length];
                                final String[] arrMenuOptions = new String[arrOptionsId.length];

                                for (int i = 0; i < arrOptionsId.length; i++) {
                                    // search for http in the menu options. if found store the offset
                                    final int httpPos = arrOptionsId[i].indexOf("http");

                                    if (httpPos == -1) {
                                        arrMenuOptions[i] = arrOptionsId[i].substring(1);
                                        arrMenuLabel[i] = "";
                                    } else {
                                        // store the url
                                        arrMenuOptions[i] = arrOptionsId[i].substring(1, httpPos);
                                        arrMenuLabel[i] = arrOptionsId[i].substring(httpPos);
                                    }
                                }

                                AppState.showMenu((String) vOffering.elementAt(2), (String) vOffering.elementAt(3), arrMenuOptions);
                                AppState.display();
                                AppState.waitOn(AppState.lock, -1L);
                                // The first character of the chosen option is its process type.
                                // Types 6 and 2 report and then pass a request to the platform, 1
                                // and 7 ask for a code, and 8 clears menuShown. A non-digit first
                                // character throws NumberFormatException into the outer catch.
                                final byte bProcessType = Byte.parseByte(arrOptionsId[AppState.choiceList.getSelectedIndex()]
                                                                                 .substring(0, 1));

                                // A menu adds two positions: type code 4 and the 1-based index of
                                // the chosen option. Choosing the second option of the first slot
                                // in mode 1 gives arrList "1", "4", "2".
                                intCurPos++;
                                arrList[0] = String.valueOf(intCurPos);
                                arrList[intActualSlot] = String.valueOf(4);
                                intActualSlot++;
                                arrList[intActualSlot] = String.valueOf(AppState.choiceList.getSelectedIndex() + 1);

                                if ((bProcessType == 6) || (bProcessType == 2)) {
                                    AppState.externalRequest = true;

                                    // buffer joins positions 0 through intActualSlot with '-', so
                                    // the example above becomes "1-4-2". It is the report payload
                                    // and, for type 6, also the ed= value of the platform URL.
                                    final StringBuffer buffer = new StringBuffer();
                                    buffer.append(arrList[0]);
                                    for (int i = 1; i <= intActualSlot; i++) {
                                        buffer.append('-').append(arrList[i]);
                                    }

                                    // Leaving through an external option changes firstOffering, so
                                    // the next mode 3 run reads slot 9 after mode 3 and slot 7
                                    // after mode 4.
                                    if (AppState.mode == 3) {
                                        AppState.firstOffering = false;
                                    }
                                    if (AppState.mode == 4) {
                                        AppState.firstOffering = true;
                                        formShown = false;
                                    }

                                    // display offering description
                                    AppState.showDescription();
                                    AppState.display();
                                    AppState.waitOn(AppState.lock, 1000L);

                                    final String strTime = String.valueOf(System.currentTimeMillis());
                                    // requestParams is a '/'-separated query used only for the
                                    // type 6 platform URL. s= is added only online, and ni= only
                                    // in mode 4 with a non-empty niValue, as buildParams does.
                                    String requestParams = "cn=" + AppState.clientName + "/" + "ca" + "=" + arrOfferings[0] + "/" + "oi" + "=" +
                                                           arrOfferings[1] + "/" + "v" + "=" + "1896" + "/" + "pe" + "=" + AppState.peValue + "/" + "sc" + "=" + AppState.scValue + "/" + "le" + "=" + AppState.leValue + "/" + "w" + "=" + AppState.screenWidth + "/" + "h" + "=" + AppState.screenHeight + "/" + "d" + "=" + strTime + "/" + "ci" +
                                                           "=" + AppState.clientId;
                                    if (!AppState.offline) {
                                        requestParams += "/s=" + arrOffering[0];
                                    }
                                    if ((AppState.mode == 4) && (AppState.niValue != null) &&
                                            !AppState.niValue.equals("")) {
                                        requestParams += "/ni=" + AppState.niValue;
                                    }

                                    final String[] arrRequestMenu = buildParams(strTime);

                                    // Online, the report is posted right away. With the network
                                    // skipped it is stored with newCon true, and offline with
                                    // newCon false, which cuts the s= segment. Mode 3 stores
                                    // nothing in either case.
                                    if (!AppState.offline && !AppState.skipNetwork) {
                                        if (AppState.connectionMode == 1) {
                                            socketPost(AppState.buildUrl(basePath + AppState.updateStatusPage, arrRequestMenu, true), new String(buffer));
                                        } else {
                                            httpRequest(AppState.buildUrl(rootUrl + AppState.updateStatusPage, arrRequestMenu, true), new String(buffer));
                                        }
                                    } else {
                                        if (AppState.skipNetwork) {
                                            if (AppState.mode != 3) {
                                                // save offline report
                                                saveOfflineReport(AppState.buildUrl("", arrRequestMenu, true), new String(buffer), false,
                                                                  true);
                                            }
                                        } else if (AppState.offline) {
                                            if (AppState.mode != 3) {
                                                // save offline report
                                                saveOfflineReport(AppState.buildUrl("", arrRequestMenu, true), new String(buffer), false,
                                                                  false);
                                            }
                                        }
                                    }

                                    // arrList is dropped because this branch returns; the
                                    // end-of-slots report below is not built for it.
                                    arrList = null;

                                    try {
                                        AppState.restoreScreen();

                                        boolean platformRequestStatus = true;

                                        if (!AppState.skipWait && !AppState.offline && !AppState.skipNetwork) {
                                            // wait
                                            AppState.waitOn(AppState.lock, -1L);
                                        }

                                        // Type 6 opens the update-status page in the platform with
                                        // requestParams and the report. Type 2 dials the label
                                        // text after its first four characters, so a label of
                                        // "http123" dials 123.
                                        if (bProcessType == 6) {
                                            final String url = "http://" + host + basePath + AppState.updateStatusPage + "?" + requestParams + "/" + "ed" + "=" + buffer;

                                            platformRequestStatus = AppState.midlet.platformRequest(url);
                                        }
                                        if (bProcessType == 2) {

                                            final String phone = arrMenuLabel[AppState.choiceList.getSelectedIndex()].substring(4);
                                            platformRequestStatus = AppState.midlet.platformRequest("tel:" + phone);

                                        }

                                        // platformRequest returns true when the MIDlet must exit
                                        // before the platform can handle the request, so the flow
                                        // goes home and returns resultCode; false returns 0.
                                        if (platformRequestStatus) {
                                            AppState.goHome();
                                            return AppState.resultCode;
                                        } else {
                                            return 0;
                                        }
                                    } catch (final Exception e) {
                                        return 0;
                                    }
                                } else if (bProcessType == 1) {
                                    // Types 1 and 7 ask for a code and add it as one more
                                    // position, or "0" when cancelled. The returned index becomes
                                    // the slot cursor.
                                    intActualSlot = readSecondaryInput(intActualSlot);
                                } else if (bProcessType == 7) {
                                    intActualSlot = readInputValue(intActualSlot);
                                }

                                if (bProcessType == 8) {
                                    AppState.menuShown = false;
                                }
                                if (AppState.externalRequest) {
                                    AppState.externalRequest = false;
                                }

                                if (!((bProcessType == 6) && (bProcessType == 2)) && (AppState.mode != 1)) {
                                    needsRestore = true;
                                }
                                break;
                        }

                        /* increment the position */
                        intActualSlot++;
                    }
                    // After the slots, mode 3 stops using the first-offering details once an
                    // offering was pending and a menu was shown. Mode 4 turns them back on and
                    // resets formShown.
                    if ((AppState.mode == 3) && AppState.offeringPending && AppState.menuShown) {
                        AppState.firstOffering = false;
                    }
                    if (AppState.mode == 4) {
                        AppState.firstOffering = true;
                        formShown = false;
                    }

                    // Only an online mode 4 run shows the description after the slots, with a 2500
                    // ms wait.
                    if ((AppState.mode == 4) && !AppState.offline && !AppState.skipNetwork) {
                        AppState.showDescription();
                        AppState.display();
                        AppState.waitOn(AppState.lock, 2500L);
                    }

                    /* dispatch offline report */
                    String str = "";
                    // Builds the end-of-slots report from positions 0 to intActualSlot - 1 and
                    // trims trailing '|' characters. With no slots, intActualSlot stays 1 and
                    // nothing is sent. The report goes out only when a banner or menu slot set
                    // reportPending.
                    final StringBuffer sb = new StringBuffer();
                    if ((intActualSlot - 1) > 0) {
                        sb.append(arrList[0]);

                        for (int k = 1;
                                 k < intActualSlot;
                                 k++) {
                            sb.append('-')
                              .append(arrList[k]);
                        }

                        str = new String(sb);

                        while (str.substring(str.length() - 1)
                                  .equals("|")) {
                            str = str.substring(0, str.length() - 1);
                        }

                        final String[] arrCurrentRequest;
                        arrCurrentRequest = buildParams(String.valueOf(System.currentTimeMillis()));

                        if (AppState.reportPending) {
                            // post the report, or store it when offline
                            if (AppState.offline) {
                                saveOfflineReport(AppState.buildUrl("", arrCurrentRequest, true), str, false, false);
                            } else if (AppState.skipNetwork) {
                                saveOfflineReport(AppState.buildUrl("", arrCurrentRequest, true), str, false, true);
                            } else {
                                try {
                                    if (AppState.connectionMode == 1) {
                                        socketPost(AppState.buildUrl(basePath + AppState.updateStatusPage, arrCurrentRequest, true), str);
                                    } else {
                                        httpRequest(AppState.buildUrl(rootUrl + AppState.updateStatusPage, arrCurrentRequest, true), str);
                                    }
                                } catch (final Exception e) {
                                    // if it is not posted – save the report
                                    saveOfflineReport(AppState.buildUrl("", arrCurrentRequest, true), str, false, true);
                                    // continue
                                }
                            }

                            // An accepted code while offline or with the network skipped triggers
                            // an immediate flush: the pending summary reports are queued, all
                            // stored reports are joined and posted with only d= as parameter, and
                            // a failure shows the report error alert with a 2500 ms wait.
                            if ((AppState.offline || AppState.skipNetwork) && codeEntered) {
                                // no connection; dispatch offline report
                                final String startReport = loadStartReport();
                                if (!loadOfflineReport(startReport).equals("")) {
                                    try {
                                        reconnectNeeded = true;

                                        loadOffReportMax();
                                        loadUpdateStatus(2);
                                        loadUpdateStatus(1);

                                        final String timeParams = "pe=" + peCount + "&" + "le" + "=" + leCount + "/" +
                                                                  "sc" + "=" + scCount;
                                        if (pendingBanners > 0) {
                                            saveOfflineReport(timeParams + "/" + "s" + "=" + arrOffering[0] + "/" + "oi" + "=" + 1 + "/" +
                                                              "n" + "=" + pendingBanners, "1-2", false, !offlineReportFlag);
                                        }
                                        if (pendingEmpty > 0) {
                                            saveOfflineReport(timeParams + "/" + "s" + "=" + arrOffering[0] + "/" + "oi" + "=" + 1 + "/" +
                                                              "n" + "=" + pendingEmpty, "", false, !offlineReportFlag);
                                        }

                                        final String requestData;
                                        requestData = loadOfflineReport(startReport);
                                        arrRequest = new String[]{
                                            "d", Long.toString(System.currentTimeMillis())
                                        };
                                        byte[] cm;
                                        if (AppState.connectionMode == 1) {
                                            strActionUrl = AppState.buildUrl(basePath + AppState.offlineReportPage, arrRequest, false);
                                            cm = socketPost(strActionUrl, requestData);
                                        } else {
                                            strActionUrl = AppState.buildUrl(rootUrl + AppState.offlineReportPage, arrRequest, false);
                                            cm = httpRequest(strActionUrl, requestData);
                                        }

                                        if ((cm != null) && (new String(cm)
                                                                      .indexOf("offlineReportOK") != -1)) {
                                            clearOfflineRecords();
                                        }
                                    } catch (final Exception e) {
                                        AppState.showAlert(AppState.reportErrorTitle, AppState.reportErrorText);
                                        AppState.display();
                                        AppState.waitOn(AppState.lock, 2500L);
                                    }
                                }
                            }

                            // arrList is released so that the next call starts from a fresh array.
                            arrList = null;
                        }
                    }
                } else {
                    // offline mode
                    if (AppState.mode == 3) {
                        /* dispatch start report */
                        final String[] arrCurrentReport;
                        // Reached when the slots were not processed: mode 3 below the threshold in
                        // offering field 3. An empty-payload status is posted only when the run is
                        // online, with a failed post stored. Then emptySent is incremented and
                        // persisted along with the saved counters.
                        arrCurrentReport = buildParams(String.valueOf(System.currentTimeMillis()));

                        if (!AppState.offline && !AppState.skipNetwork) {
                            try {
                                if (AppState.connectionMode == 1) {
                                    socketPost(AppState.buildUrl(basePath + AppState.updateStatusPage, arrCurrentReport, true), "");
                                } else {
                                    httpRequest(AppState.buildUrl(rootUrl + AppState.updateStatusPage, arrCurrentReport, true), "");
                                }
                            } catch (final Exception e) {
                                /* save start report */
                                saveOfflineReport(AppState.buildUrl("", arrCurrentReport, true), "", false, true);
                            }
                        }

                        // saving dispatched mail and phone data
                        savedPe = AppState.peValue;
                        savedSc = AppState.leValue;
                        savedLe = AppState.scValue;

                        saveOffReportMax();
                        emptySent++;
                        saveUpdateStatus(1);
                    } else {
                        /* dispatch start report 1-5 */
                        final String[] arrCurrentReport;
                        // Any other mode sends "1-5" as payload. It is posted online, stored with
                        // newCon false offline, and stored with newCon true when the network is
                        // skipped or the post fails.
                        arrCurrentReport = buildParams(String.valueOf(System.currentTimeMillis()));

                        if (!AppState.offline && !AppState.skipNetwork) {
                            try {
                                if (AppState.connectionMode == 1) {
                                    socketPost(AppState.buildUrl(basePath + AppState.updateStatusPage, arrCurrentReport, true), "1-5");
                                } else {
                                    httpRequest(AppState.buildUrl(rootUrl + AppState.updateStatusPage, arrCurrentReport, true), "1-5");
                                }
                            } catch (final Exception e) {
                                /* save start report 1-5 */
                                saveOfflineReport(AppState.buildUrl("", arrCurrentReport, true), "1-5", false, true);
                            }
                        } else {
                            if (AppState.offline) {
                                saveOfflineReport(AppState.buildUrl("", arrCurrentReport, true), "1-5", false, false);
                            } else {
                                saveOfflineReport(AppState.buildUrl("", arrCurrentReport, true), "1-5", false, true);
                            }
                        }
                    }
                }
            } else if (AppState.mode == 3) {
                /* dispatch start report */
                final String[] arrCurrentReport;
                // parseResponse returned false because the details were empty or held
                // NoMoreOfferings. Mode 3 then sends the same empty status report as above, and
                // mode 4 the "1-5" report.
                arrCurrentReport = buildParams(String.valueOf(System.currentTimeMillis()));

                if (!AppState.offline && !AppState.skipNetwork) {
                    try {
                        if (AppState.connectionMode == 1) {
                            socketPost(AppState.buildUrl(basePath + AppState.updateStatusPage, arrCurrentReport, true), "");
                        } else {
                            httpRequest(AppState.buildUrl(rootUrl + AppState.updateStatusPage, arrCurrentReport, true), "");
                        }
                    } catch (final Exception e) {
                        /* save start report */
                        saveOfflineReport(AppState.buildUrl("", arrCurrentReport, true), "", false, true);
                    }
                }

                // saving dispatched mail and phone data
                savedPe = AppState.peValue;
                savedSc = AppState.leValue;
                savedLe = AppState.scValue;

                saveOffReportMax();
                emptySent++;
                saveUpdateStatus(1);
            } else if (AppState.mode == 4) {
                /* dispatch start report 1-5 */
                final String[] arrCurrentReport;
                // The mode 4 fallback follows the same post-or-store rules as the "1-5" branch
                // above.
                arrCurrentReport = buildParams(String.valueOf(System.currentTimeMillis()));

                if (!AppState.offline && !AppState.skipNetwork) {
                    try {
                        if (AppState.connectionMode == 1) {
                            socketPost(AppState.buildUrl(basePath + AppState.updateStatusPage, arrCurrentReport, true), "1-5");
                        } else {
                            httpRequest(AppState.buildUrl(rootUrl + AppState.updateStatusPage, arrCurrentReport, true), "1-5");
                        }
                    } catch (final Exception e) {
                        /* save start report 1-5 */
                        saveOfflineReport(AppState.buildUrl("", arrCurrentReport, true), "1-5", false, true);
                    }
                } else {
                    if (AppState.offline) {
                        saveOfflineReport(AppState.buildUrl("", arrCurrentReport, true), "1-5", false, false);
                    } else {
                        saveOfflineReport(AppState.buildUrl("", arrCurrentReport, true), "1-5", false, true);
                    }
                }
            }

            // Online runs without skipWait wait on the lock. Every other run closes the socket and
            // its streams, sets state 3 and restores the previous screen when a slot was shown
            // outside mode 1.
            if (!AppState.skipWait && !AppState.offline && !AppState.skipNetwork) {
                AppState.waitOn(AppState.lock, -1L);
            } else /* disconnect */ {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                    if (socketReader != null) {
                        socketReader.close();
                    }
                    if (socketIn != null) {
                        socketIn.close();
                    }
                    if (socketOut != null) {
                        socketOut.close();
                    }
                } catch (final Exception e) {
                }

                AppState.setState(3);

                if (needsRestore) {
                    AppState.restoreScreen();
                }
            }
        } catch (final Exception e) {
            // Exceptions that escape the inner handlers: in mode 1, state 1 is set and the same
            // error screens as in runCampaignFlow are shown; other modes return the current
            // resultCode silently.
            if (AppState.mode == 1) {
                AppState.setState(1);

                if (AppState.disclaimerPending) {
                    AppState.showError(AppState.disclaimerErrorText);
                    AppState.display();
                    AppState.stopProgress();

                    // wait
                    AppState.waitOn(AppState.lock, 4000L);
                    AppState.resultCode = 1;
                    return AppState.resultCode;
                } else {
                    AppState.showError(AppState.errorText);
                    AppState.display();
                    AppState.stopProgress();
                    AppState.waitOn(AppState.lock, 4000L);
                    return AppState.resultCode;
                }
            } else {
                // home
                return AppState.resultCode;
            }
        }

        return AppState.resultCode;
    }

    /**
     * Read Input Value
     *
     * @param intCurrentPos
     *            Current position in filled field array
     *
     * @return int Current position in filled array
     */
    private int readInputValue(int intCurrentPos) {
        String str = "";
        long pos = -1;

        // Header field 2 must be 0 for the code to be asked. Any other number records "0" without
        // prompting, and a non-numeric field throws to the caller.
        if (Integer.parseInt(arrOffering[2]) == 0) {
            if (!str.equals("")) {
                pos = parseLongOrMinus(str);
            }
            // Prompts until parseLongOrMinus accepts the text or the user cancels; "-1" counts as
            // invalid because it is the failure value. Each accepted code is saved with state
            // action 1, the IACouponPhone store.
            while ((str.equals("") || (pos == -1)) && !AppState.codeCancelled) {
                AppState.showCodeInput(true);
                AppState.display();
                AppState.waitOn(AppState.lock, -1L);
                str = AppState.codeField.getString();
                pos = parseLongOrMinus(str);

                if (!str.equals("") && (pos != -1)) {
                    // saving the entered value
                    saveStateString(AppState.useNextSet, str, 1);
                }
            }
        } else {
            str = "0";
        }
        // A cancel records "0" and clears the flag for the next prompt. Otherwise codeEntered
        // enables the immediate flush at the end of runModeAction.
        if (AppState.codeCancelled) {
            str = "0";
            AppState.codeCancelled = false;
        } else {
            codeEntered = true;
            AppState.codePending = false;
        }

        // Stores the value in the next position and returns the new index, which the caller uses
        // as its slot cursor.
        intCurrentPos++;
        arrList[intCurrentPos] = str;
        return intCurrentPos;
    }

    /**
     * Read Secondary Input
     *
     * @param intCurrentPos
     *            Current position in filled field array
     *
     * @return int Current position in filled array
     */
    private int readSecondaryInput(int intCurrentPos) {
        String str = "";
        long pos = -1;

        // Same flow as readInputValue, but with the secondary cancel flag and state action 11, the
        // IASMSPhone store; it does not set codeEntered.
        if (Integer.parseInt(arrOffering[2]) == 0) {
            if (!str.equals("")) {
                pos = parseLongOrMinus(str);
            }

            while ((str.equals("") || (pos == -1)) && !AppState.secondCodeCancelled) {
                AppState.showCodeInput(false);
                AppState.display();
                AppState.waitOn(AppState.lock, -1L);
                str = AppState.codeField.getString();
                pos = parseLongOrMinus(str);

                if (!str.equals("") && (pos != -1)) {

                    // saving the entered value
                    saveStateString(AppState.useNextSet, str, 11);
                }
            }
        } else {
            str = "0";
        }
        if (AppState.secondCodeCancelled) {
            str = "0";
            AppState.secondCodeCancelled = false;
        } else {
            AppState.secondCodePending = false;
        }

        intCurrentPos++;
        arrList[intCurrentPos] = str;
        return intCurrentPos;
    }

    /**
     * Send numeric answer for new conditional slot
     *
     * @return byte result code
     */
    private byte sendNumericAnswer() {
        // skipNetwork is set here, so the report below is stored rather than posted: with newCon
        // false when offline and true otherwise.
        reconnectNeeded = false;
        AppState.skipNetwork = true;
        AppState.previousScreen = Display.getDisplay(AppState.midlet)
                            .getCurrent();

        // wait
        String str = "";
        long pos = -1;
        // Loops until the answer parses as a number, with a leading '+' allowed and "-1" rejected.
        // "+49" is accepted as 49, while "abc" shows the form again. resultCode 1 from the form
        // returns at once.
        while (str.equals("") || (pos == -1)) {
            AppState.showAnswerForm();
            AppState.display();
            AppState.waitOn(AppState.lock, -1L);

            if (AppState.resultCode == 1) {
                return AppState.resultCode;
            }
            str = AppState.answerField.getString();
            if (!str.equals("")) {
                try {
                    if (str.startsWith("+")) {
                        pos = Long.parseLong(str.substring(1, str.length()));
                    } else {
                        pos = Long.parseLong(str);
                    }
                } catch (final Exception e) {
                    pos = -1;
                }
            }
        }

        if (!str.equals("")) {
            try {
                AppState.setAnswer(str);

                /* save answer */
                final String answerReport = "1-6-" + str + "-";

                // The payload "1-6-<answer>-" goes with the header's s, the offering's ca and oi,
                // and the current time; unlike buildParams, it carries no ci and no counter
                // values.
                final String[] arrCurrentReport = {
                    "cn", AppState.clientName, "s", arrOffering[0], "ca", arrOfferings[0],
                    "oi", arrOfferings[1], "v", "1896", "w", AppState.screenWidth, "h", AppState.screenHeight, "d",
                    String.valueOf(System.currentTimeMillis()),
                };

                if (AppState.offline) {
                    saveOfflineReport(AppState.buildUrl("", arrCurrentReport, true), answerReport, false, false);
                } else if (AppState.skipNetwork) {
                    saveOfflineReport(AppState.buildUrl("", arrCurrentReport, true), answerReport, false, true);
                } else {
                    if (AppState.connectionMode == 1) {
                        socketPost(AppState.buildUrl(basePath + AppState.updateStatusPage, arrCurrentReport, true), answerReport);
                    } else {
                        httpRequest(AppState.buildUrl(rootUrl + AppState.updateStatusPage, arrCurrentReport, true), answerReport);
                    }
                }
            } catch (final Exception e) {
            }

            AppState.showAnswerSent();
            AppState.display();

            /* wait */
            AppState.waitOn(AppState.lock, 5000L);
        }

        // Once an answer was given, the flow goes home with resultCode 0, even when storing the
        // report failed.
        AppState.goHome();
        // home
        AppState.resultCode = 0;
        return AppState.resultCode;
    }

    /**
     * Refresh images
     */
    public static void refreshImages() {
        // Picks the stored image of the active set whose media id equals AppState.mediaName. Any
        // exception or Error, including one thrown while decoding, still restores the screen.
        try {
            AppState.previousScreen = Display.getDisplay(AppState.midlet)
                                .getCurrent();

            if ((arrMediaId != null) && (arrMediaId.length > 0)) {
                final Vector vMedia = loadImages(AppState.useNextSet);
                for (int i = 0; i < arrMediaId.length; i++) {
                    byte[] pictureBytes = null;
                    if ((AppState.mediaName)
                                  .equals(arrMediaId[i])) {
                        /* load this image to work with */
                        pictureBytes = (byte[]) vMedia.elementAt(i);
                        // Decodes only images no larger than maxImageSize bytes; a larger one
                        // leaves AppState.image as it was. The vector index must match the
                        // arrMediaId index.
                        if (pictureBytes.length <= AppState.maxImageSize) {
                            AppState.image = Image.createImage(pictureBytes, 0, pictureBytes.length);
                        }
                    }
                }
            }

            AppState.restoreScreen();
        } catch (final Exception e) {
            AppState.restoreScreen();
        } catch (final Throwable error) {
            AppState.restoreScreen();
        }
    }

    /*
     * Implementation of Runnable interface to run application using a new thread
     */
    public final void run() {
        // Dispatches on mode: 1 runs the full campaign flow and then resets the data loader, 3 and
        // 4 run only runModeAction, and 5 asks for a numeric answer. Modes 1 and 3 to 6 end by
        // setting state 2, as does any Throwable; other modes return without it.
        try {
            // flow etape 1
            switch (AppState.mode) {
                case 1:
                    runCampaignFlow();
                    if (dataLoader != null) {
                        DataLoader.reset();
                        dataLoader = null; // stop data loader
                    }
                    AppState.setState(2); // the message was processed
                    return;
                case 3:
                    runModeAction();
                    AppState.setState(2);
                    return;
                case 4:
                    AppState.resultCode = runModeAction();
                    AppState.setState(2);
                    return;
                case 5:
                    sendNumericAnswer();
                    AppState.setState(2);
                    return;
                case 6:
                    AppState.setState(2);
                    break;
                default:
                    break;
            }
        } catch (final Throwable throwable) {
            AppState.setState(2); // the message was processed
        }
    }

    /**
     * Loading the strings for the current locale, contained in the record store (if case) format: any string can be loaded - return at the end of the
     * string; <br>
     *            $*sep*$ marks the end of a string in the collector
     *
     * @return String[] string containing all texts
     */
    private static synchronized String[] loadLanguageTexts() {
        // Returns null when the store is missing: readRecord then yields null, and the resulting
        // NullPointerException is swallowed before strVal is allocated.
        String[] strVal = null;
        try {
            final ByteArrayInputStream collector = readRecord("IALanguageTexts");
            final byte[] byNewCol = new byte[collector.available()];
            collector.read(byNewCol);
            int i = 0;
            int j = 0;
            /*
             * all the texts that are saved in record store are separated by the token $*sep*$ see saveLanguageTexts() - the last string is at
             * the end of the contents of the collector so it will be saved outside the \while\ cycle
             */
            int k = 0;
            // Splits the record at each 7-byte "$*sep*$" token into at most 42 strings, and the
            // text after the last token becomes the final entry. For "A$*sep*$BC", entries 0 and 1
            // are "A" and "BC", and the rest stay null.
            strVal = new String[42];
            while ((k < 42) && (i < byNewCol.length)) {
                if (byNewCol[i] != '$') {
                    i += 1;
                } else {
                    if ((byNewCol[i + 1] != '*') || (byNewCol[i + 2] != 's') || (byNewCol[i + 3] != 'e') ||
                            (byNewCol[i + 4] != 'p') || (byNewCol[i + 5] != '*') || (byNewCol[i + 6] != '$')) {
                        i += 1;
                    } else {
                        final byte[] byRetCol = new byte[i - j];
                        System.arraycopy(byNewCol, j, byRetCol, 0, i - j);
                        // Decoding tries the "UTF-8" and "UTF8" names before falling back to the
                        // platform default encoding.
                        try {
                            strVal[k] = new String(byRetCol, "UTF-8");
                        } catch (final Exception e) {
                            try {
                                strVal[k] = new String(byRetCol, "UTF8");
                            } catch (final Exception e2) {
                                strVal[k] = new String(byRetCol);
                            }
                        }

                        i += 7;
                        j = i;
                        k++;
                    }
                }
            }
            final byte[] byLastCol = new byte[i - j];
            System.arraycopy(byNewCol, j, byLastCol, 0, i - j);

            try {
                strVal[k] = new String(byLastCol, "UTF-8");
            } catch (final Exception e2) {
                strVal[k] = new String(byLastCol, "UTF8");
            }
        } catch (final Exception e) {
        }
        return strVal;
    }

    /**
     * Load images from the record store
     *
     * @param newCon
     *            for current campaign or the new one boolean
     *
     * @return Vector with all images
     */
    private static synchronized Vector loadImages(final boolean newCon) {
        // Uses the next_ record set when newCon is true and cur_ otherwise. A missing store
        // returns an empty vector.
        final Vector vMedia = new Vector();
        String strNewCon = "cur_";
        if (newCon) {
            strNewCon = "next_";
        }

        ByteArrayInputStream collector;
        try {
            if ((collector = readRecord(strNewCon + "IAloadImages")) != null) {
                final byte[] byNewCol = new byte[collector.available()];
                collector.read(byNewCol);
                int k = 0;

                /* count the stored images */
                int iter = 0;
                // The first pass counts separators, so k + 1 pieces are expected.
                while (iter < byNewCol.length) {
                    if (byNewCol[iter] != '$') {
                        iter += 1;
                    } else {
                        if ((byNewCol[iter + 1] != '*') || (byNewCol[iter + 2] != 's') ||
                                (byNewCol[iter + 3] != 'e') || (byNewCol[iter + 4] != 'p') ||
                                (byNewCol[iter + 5] != '*') || (byNewCol[iter + 6] != '$')) {
                            iter += 1;
                        } else {
                            iter += 7;
                            k++;
                        }
                    }
                }
                k++;

                int i = 0;
                int j = 0;
                int pos = 0;
                // The second pass copies each piece that ends at a separator, and the bytes after
                // the last separator become the final image. A record stored as X, separator, Y,
                // separator, Z comes back as X, Y, Z in that order.
                while ((i < k) && (pos < byNewCol.length)) {
                    if (byNewCol[pos] != '$') {
                        pos += 1;
                    } else {
                        if ((byNewCol[pos + 1] != '*') || (byNewCol[pos + 2] != 's') ||
                                (byNewCol[pos + 3] != 'e') || (byNewCol[pos + 4] != 'p') ||
                                (byNewCol[pos + 5] != '*') || (byNewCol[pos + 6] != '$')) {
                            pos += 1;
                        } else {
                            final byte[] byRetCol = new byte[pos - j];
                            System.arraycopy(byNewCol, j, byRetCol, 0, pos - j);
                            if (newCon) {
                                vMedia.insertElementAt(byRetCol, i);
                            } else {
                                vMedia.addElement(byRetCol);
                            }

                            pos += 7;
                            j = pos;
                            i++;
                        }
                    }
                }
                final byte[] byLastCol = new byte[pos - j];
                System.arraycopy(byNewCol, j, byLastCol, 0, pos - j);
                if (newCon) {
                    vMedia.insertElementAt(byLastCol, i);
                } else {
                    vMedia.addElement(byLastCol);
                }

            }
        } catch (final Exception e2) {
        }
        return vMedia;
    }

    /**
     * Saving strings to a storage
     *
     * @param byData
     *            ByteArrayOutputStream byData
     *
     * @return byte status (0 ok, 5 error)
     */
    private static synchronized byte saveRecord(final String storageKey, final ByteArrayOutputStream byData) {
        // Replaces the whole store: it is deleted, with a missing store ignored, then recreated
        // and given a single record, so readRecord finds exactly one. A null stream returns 0
        // without writing, and any failure returns 5.
        byte i = 0;
        if (byData != null) {
            /*
             * creating storage for the collector
             */
            RecordStore rsStore = null;
            try {
                try {
                    RecordStore.deleteRecordStore(storageKey);
                } catch (final Exception e) {
                }

                rsStore = RecordStore.openRecordStore(storageKey, true);
                // write to RMS
                final byte[] temp = byData.toByteArray();
                rsStore.addRecord(temp, 0, temp.length);

            } catch (final Exception e) {
                i = 5;
            } finally {
                try {
                    if (rsStore != null) {
                        rsStore.closeRecordStore();
                    }
                } catch (final Exception exception) {
                }
            }
        }
        return i;
    }

    /**
     * Reading a record store and returning it in a ByteArrayInputStream
     *
     * @return ByteArrayInputStream collector
     */
    private static synchronized ByteArrayInputStream readRecord(final String storageKey) {
        // Returns a stream over the last record the enumeration yields, or null when the store is
        // missing or empty. The store is closed whenever it was opened.
        ByteArrayInputStream collector = null;
        RecordStore rsStore = null;
        RecordEnumeration reEnumeratorLang = null;
        try {
            // open rms
            rsStore = RecordStore.openRecordStore(storageKey, false);
            reEnumeratorLang = rsStore.enumerateRecords(null, null, false);
            // check for records
            while (reEnumeratorLang.hasNextElement()) {
                /* Reading strings from RMS */
                final byte[] byData = reEnumeratorLang.nextRecord();
                collector = new ByteArrayInputStream(byData);
            }
        } catch (final Exception e) {
        } finally {
            try {
                if (rsStore != null) {
                    rsStore.closeRecordStore();
                }
            } catch (final Exception exception2) {
            }
        }

        return collector;
    }

    /**
     * Save client Id
     *
     * @param strNLId
     *            client id
     *
     * @return byte status
     */
    private synchronized byte saveClientId(String strNLId) {
        // A null id is stored as "-1", the value loadClientId returns when no id exists. Action 0
        // has no set prefix, so the useNextSet argument does not change the key.
        if (strNLId == null) {
            strNLId = "-1";
        }
        return saveStateString(AppState.useNextSet, strNLId, 0);
    }

    /**
     * Load client Id
     *
     * @return String client Id, or "-1" if none is stored
     */
    private static synchronized String loadClientId() {
        // Also caches the raw value in strClientId. An empty or missing record yields "-1".
        try {
            if (((strClientId = readStateString(0)) == null) || strClientId.equals("")) {
                return "-1";
            }
            return strClientId;
        } catch (final Exception e) {
            return "-1";
        }
    }

    /**
     * Load coupon phone
     */
    public static synchronized void loadCouponPhone() {
        // Reads the code saved by readInputValue; readStateString gives "" when none is stored.
        AppState.couponPhone = readStateString(1);
    }

    /**
     * Load SMS phone
     */
    public static synchronized void loadSmsPhone() {
        // Reads the code saved by readSecondaryInput; "" when none is stored.
        AppState.smsPhone = readStateString(11);
    }

    /**
     * Saving strings to a storage
     *
     * @param strVal
     *            String[]
     *
     * @return byte status (0 ok, 5 error)
     */
    private synchronized byte saveLanguageTexts(final String[] strVal) {
        // Null input stores nothing and returns 0.
        byte i = 0;
        if (strVal != null) {
            // the strings for the current locale will be loaded into this collector
            final ByteArrayOutputStream byNewCol = new ByteArrayOutputStream();
            byte[] byTemp = null;
            int j = 0;
            /*
             * all the texts that are loaded into collector are separated by the token $*sep*$ see loadLanguageTexts() - the last string is at the
             * end of the contents of the collector so it will not be separated with $*sep*$
             */
            final byte[] byEnd = "$*sep*$".getBytes();
            try {
                // The first pass only measures the encoded size, so the joined array can be
                // allocated exactly; with 42 texts the separators add 41 × 7 = 287 bytes. Both
                // passes must encode each string the same way, or the copy no longer matches the
                // allocation.
                int totalLength = 0;
                for (j = 0; j < strVal.length; j++) {
                    // A null entry throws NullPointerException here, which makes the method return
                    // 5 without saving.
                    byTemp = strVal[j].getBytes();
                    // os specific encoding when possible
                    try {
                        byTemp = strVal[j].getBytes("UTF-8");
                    } catch (final UnsupportedEncodingException exx) {
                        try {
                            byTemp = strVal[j].getBytes("UTF8");
                        } catch (final UnsupportedEncodingException ex2) {
                        }
                    }
                    totalLength += byTemp.length;
                }

                final byte[] byJoinedCol = new byte[totalLength + ((strVal.length - 1) * byEnd.length)];
                int q = 0;
                for (j = 0; j < strVal.length; j++) {
                    byTemp = strVal[j].getBytes();
                    // os specific encoding when possible
                    try {
                        byTemp = strVal[j].getBytes("UTF-8");
                    } catch (final UnsupportedEncodingException exx) {
                        try {
                            byTemp = strVal[j].getBytes("UTF8");
                        } catch (final UnsupportedEncodingException ex2) {
                        }
                    }
                    int p = 0;
                    while (p < byTemp.length) {
                        byJoinedCol[q] = byTemp[p];
                        p++;
                        q++;
                    }
                    /* case when that isn't the last string */
                    if (j != (strVal.length - 1)) {
                        p = 0;
                        while (p < byEnd.length) {
                            byJoinedCol[q] = byEnd[p];
                            p++;
                            q++;
                        }
                    }
                }
                byNewCol.write(byJoinedCol);

                // Goes through saveRecord, so the previous texts are replaced rather than appended
                // to.
                i = saveRecord("IALanguageTexts", byNewCol);
            } catch (final Exception e) {
                i = 5;
            }
        }
        return i;
    }

    /**
     * Saving images to a storage
     *
     * @param vMedia
     *            Vector containing media
     * @param newCon
     *            Value indicating new campaign (boolean)
     *
     * @return byte status (0 ok, 5 error)
     */
    public final synchronized byte saveImages(final Vector vMedia, final boolean newCon) {
        // Joins the images with separators into one record of the cur_ or next_ set. An empty
        // vector gives a negative array size, and a null element a NullPointerException; both
        // return 5.
        byte i = 0;
        if (vMedia != null) {
            final ByteArrayOutputStream byNewCol = new ByteArrayOutputStream();

            byte[] byTemp = null;
            int j = 0;
            /*
             * all the images that are loaded into collector are separated by the token $*sep*$ see loadImages() - the last image is at the
             * end of the contents of the collector so it will not be separated with $*sep*$
             */
            final byte[] byEnd = "$*sep*$".getBytes();
            try {
                int totalLength = 0;
                for (j = 0; j < vMedia.size(); j++) {
                    totalLength += ((byte[]) vMedia.elementAt(j)).length;
                }

                // Two images of 100 and 50 bytes give 100 + 50 + 1 × 7 = 157 bytes.
                final byte[] byJoinedCol = new byte[totalLength + (vMedia.size() - 1) * byEnd.length];
                int q = 0;
                for (j = 0; j < vMedia.size(); j++) {
                    byTemp = (byte[]) vMedia.elementAt(j);
                    int p = 0;
                    while (p < byTemp.length) {
                        byJoinedCol[q] = byTemp[p];
                        p++;
                        q++;
                    }
                    /* case when that isn't the last image */
                    if (j != (vMedia.size() - 1)) {
                        p = 0;
                        while (p < byEnd.length) {
                            byJoinedCol[q] = byEnd[p];
                            p++;
                            q++;
                        }
                    }
                }
                byNewCol.write(byJoinedCol);

                String strNewCon = "cur_";
                if (newCon) {
                    strNewCon = "next_";
                }

                i = saveRecord(strNewCon + "IAloadImages", byNewCol);
            } catch (final Exception e) {
                i = 5;
            }
        }
        return i;
    }

    /**
     * Saving strings to a storage
     *
     * @param newCon
     *            for current campaign or the new one boolean
     * @param strVal
     *            String value
     * @param saveAction
     *            number - for saving information
     *
     * @return byte status (0 ok, 5 error, -5 unknown action)
     */
    public final synchronized byte saveStateString(final boolean newCon, final String strVal, final int saveAction) {
        // Maps an action number to a record store, with the cur_ or next_ prefix only for actions
        // 4 and 6 to 9. Unknown actions return -5 without writing. Null text is stored as "-1".
        byte i = -5;

        String saveActionStr = strVal;
        if (strVal == null) {
            saveActionStr = "-1";
        }
        // Encoded as UTF-8 when the platform accepts either spelling of the name, otherwise with
        // the default encoding.
        byte[] byStr = saveActionStr.getBytes();
        // os specific encoding when possible
        try {
            byStr = saveActionStr.getBytes("UTF-8");
        } catch (final Exception ex) {
            try {
                byStr = saveActionStr.getBytes("UTF8");
            } catch (final Exception exx) {
            }
        }

        /* creating the array that will contain the string */
        final ByteArrayOutputStream byNewCol = new ByteArrayOutputStream();
        try {
            byNewCol.write(byStr);
        } catch (final IOException ex) {
            return 5;
        }

        String strNewCon = "cur_";
        if (newCon) {
            strNewCon = "next_";
        }

        switch (saveAction) {
            case 0:
                i = saveRecord("IAClientID", byNewCol);
                break;

            case 1:
                i = saveRecord("IACouponPhone", byNewCol);
                break;

            case 4:
                i = saveRecord(strNewCon + "IANoOfConnectionCycle", byNewCol);
                break;

            case 5:
                i = saveRecord("IACampaignStartDetails", byNewCol);
                break;

            case 6:
                i = saveRecord(strNewCon + "IAStartOfferingDetails", byNewCol);
                break;
            case 7:
                i = saveRecord(strNewCon + "IAFirstOfferingDetails", byNewCol);
                break;
            case 8:
                i = saveRecord(strNewCon + "IAGameOverOfferingDetails", byNewCol);
                break;
            case 9:
                i = saveRecord(strNewCon + "IALastOfferingDetails", byNewCol);
                break;
            case 10:
                i = saveRecord("IALeftOfflineCampaigns", byNewCol);
                break;
            case 11:
                i = saveRecord("IASMSPhone", byNewCol);
                break;
            default:
                break;
        }

        return i;
    }

    /**
     * Reading a string from a storage
     *
     * @param readAction
     *            Number
     *
     * @return String read data, empty on failure
     */
    private static synchronized String readStateString(final int readAction) {
        // Readers take the prefix from AppState.useNextSet, while writers take it as an argument,
        // so callers must pass that same flag to read back what they wrote. Action 10 and other
        // unknown actions leave collector null, and the swallowed NullPointerException returns "",
        // as for a missing store.
        ByteArrayInputStream collector = null;
        String readData = "";
        try {
            String storageKey;
            String strNewCon = "cur_";
            if (AppState.useNextSet) {
                strNewCon = "next_";
            }

            switch (readAction) {
                case 0:
                    storageKey = "IAClientID";
                    collector = readRecord(storageKey);
                    break;

                case 1:
                    storageKey = "IACouponPhone";
                    collector = readRecord(storageKey);
                    break;

                case 4:
                    storageKey = strNewCon + "IANoOfConnectionCycle";
                    collector = readRecord(storageKey);
                    break;

                case 5:
                    storageKey = "IACampaignStartDetails";
                    collector = readRecord(storageKey);
                    break;

                case 6:
                    storageKey = strNewCon + "IAStartOfferingDetails";
                    collector = readRecord(storageKey);
                    break;

                case 7:
                    storageKey = strNewCon + "IAFirstOfferingDetails";
                    collector = readRecord(storageKey);
                    break;

                case 8:
                    storageKey = strNewCon + "IAGameOverOfferingDetails";
                    collector = readRecord(storageKey);
                    break;

                case 9:
                    storageKey = strNewCon + "IALastOfferingDetails";
                    collector = readRecord(storageKey);
                    break;

                case 11:
                    storageKey = "IASMSPhone";
                    collector = readRecord(storageKey);
                    break;

                default:
                    break;
            }

            final byte[] byData = new byte[collector.available()];
            collector.read(byData);
            // os specific encoding when possible
            try {
                readData = new String(byData, "UTF-8");
            } catch (final Exception ex) {
                try {
                    readData = new String(byData, "UTF8");
                } catch (final Exception exx) {
                    readData = new String(byData);
                }
            }
        } catch (final Exception ex) {
        }

        return readData;
    }

    /**
     * Loading the default strings from the Strings.txt file
     *
     * @return String[] string containing all texts
     * @throws IOException
     *             I/O exception
     */
    private synchronized String[] loadDefaultStrings() throws IOException {

        // Reads the bundled /Strings.txt in one call sized by available(), so the resource stream
        // must report its full length. A missing resource gives a null stream and a
        // NullPointerException to the caller.
        final String[] strings; // Strings to be read from file
        final InputStream is = this.getClass()
                                   .getResourceAsStream("/Strings.txt");
        final byte[] byConn = new byte[is.available()];
        is.read(byConn);
        is.close();
        final String strFile = new String(byConn, "UTF-8");

        int nextpos = 0;
        int numLines = 0;
        int count = 0;
        int lines = 0;

        // The first pass counts lines: each '\n' adds one and the final search adds one more, so
        // "a\nb" gives 2 and "a\nb\n" gives 3 with an empty last entry. Lines keep any '\r', which
        // stripCarriageReturn removes later.
        while (count != -1) {
            numLines++;
            count = strFile.indexOf('\n', nextpos);
            nextpos = count + 1;
        }

        strings = new String[numLines];
        String tempStr;
        nextpos = 0;
        count = 0;
        while (count != -1) {
            count = strFile.indexOf('\n', nextpos);

            if (count == -1) {
                tempStr = strFile.substring(nextpos);
                strings[lines] = tempStr;
            } else {
                tempStr = strFile.substring(nextpos, count);
                strings[lines] = tempStr;
                lines++;
                nextpos = count + 1;
            }
        }
        return strings;
    }

    /**
     * Read lines
     *
     * @param reader
     *            InputStreamReader containing lines to be read
     * @return String[] string containing read lines
     * @throws IOException
     *             I/O exception
     */
    private static synchronized String[] readLines(final InputStreamReader reader) throws IOException {
        // Reads the reader one character at a time to the end and closes it, then splits on '\n'
        // exactly like loadDefaultStrings. A null reader returns null.
        String[] strings = null;

        if (reader != null) {
            String ret = "";
            String data = "";
            final StringBuffer buffer = new StringBuffer();

            int ci;
            while ((ci = reader.read()) >= 0) {
                buffer.append((char) ci);
            }
            if (reader != null) {
                reader.close();
            }
            ret = buffer.toString();

            int nextpos = 0;
            int numLines = 0;
            int count = 0;
            int lines = 0;

            while (count != -1) {
                numLines++;
                count = ret.indexOf('\n', nextpos);
                nextpos = count + 1;
            }

            strings = new String[numLines];
            count = 0;
            nextpos = 0;
            while (count != -1) {
                count = ret.indexOf('\n', nextpos);

                if (count == -1) {
                    data = ret.substring(nextpos);
                    strings[lines] = data;
                } else {
                    data = ret.substring(nextpos, count);
                    strings[lines] = data;
                    lines++;
                    nextpos = count + 1;
                }
            }
        }
        return strings;
    }

    /**
     * Read next field from a vector
     *
     * @param strReadLineToParse
     *            String that the read was made from
     * @param bPreload
     *            flag for preload instance
     *
     * @return String field
     */
    private static String nextField(final String strReadLineToParse, final boolean bPreload) {
        // Returns the text between the cursor start and end, moves start past that '|' and finds
        // the next one. For "5|abc|7|", successive calls give "5", "abc" and "7". bPreload selects
        // DataLoader's cursor, so a preload parse does not disturb the main one.
        String strField;
        if (!bPreload) {
            // When no '|' remains at the cursor, the error screen is shown with a 4000 ms wait,
            // and then substring with an end of -1 throws StringIndexOutOfBoundsException to the
            // caller.
            if ((strReadLineToParse.indexOf('|', intFieldStart)) == -1) {
                AppState.showError(AppState.errorText);
                AppState.display();
                AppState.waitOn(AppState.lock, 4000L);
            }
            strField = strReadLineToParse.substring(intFieldStart, intFieldEnd);
            intFieldStart = intFieldEnd + 1;
            intFieldEnd = findFieldDelimiter(strReadLineToParse, bPreload);
        } else {
            if ((strReadLineToParse.indexOf('|', DataLoader.fieldStart)) == -1) {
                AppState.showError(AppState.errorText);
                AppState.display();
                AppState.waitOn(AppState.lock, 4000L);
            }
            strField = strReadLineToParse.substring(DataLoader.fieldStart, DataLoader.fieldEnd);
            DataLoader.fieldStart = DataLoader.fieldEnd + 1;
            DataLoader.fieldEnd = findFieldDelimiter(strReadLineToParse, bPreload);
        }
        return strField;
    }

    /**
     * Read next field from a vector - find field delimiter
     *
     * @param strReadLineToParse
     *            String that the read was made from
     * @param bPreload
     *            flag for preload instance
     *
     * @return int Field delimiter position inside the read data
     */
    private static int findFieldDelimiter(final String strReadLineToParse, final boolean bPreload) {
        // Index of the next '|' at or after the current field start of the selected cursor, or -1
        // when none remains.
        int intDelimiterPosition;
        if (!bPreload) {
            intDelimiterPosition = strReadLineToParse.indexOf('|', intFieldStart);
        } else {
            intDelimiterPosition = strReadLineToParse.indexOf('|', DataLoader.fieldStart);
        }
        return intDelimiterPosition;
    }

    /**
     * Parse response
     *
     * @param strReadLineToParse
     *            String to parse
     * @param bFirstRequest
     *            Value indicating first request (boolean)
     * @param bPreload
     *            flag for preload instance
     *
     * @return boolean Value indicating result (boolean)
     */
    public final boolean parseResponse(final String strReadLineToParse, final boolean bFirstRequest, final boolean bPreload) {
        // Expected layout, every field ending in '|': eight offering fields, where field 6 is a
        // slot count followed at once by the slots, and, when bFirstRequest is true, field 7 is a
        // media count followed by that many ids. Banner (1) and image (2) slots carry three
        // fields; a menu (4) carries three fields, an option count and the options.
        if (strReadLineToParse.indexOf("NoMoreOfferings") != -1) {
            return false;
        }
        // Both rejections happen before any state changes, so the arrays keep their previous
        // contents.
        if (strReadLineToParse.equals("")) {
            return false;
        }

        Vector vOffering = new Vector();

        if (!bPreload) {
            intFieldStart = 0;
            intFieldEnd = findFieldDelimiter(strReadLineToParse, bPreload);
            // Worked example: "9|2|a|b|c|d|1|2|p|img|-1|2|m1|m2|" gives one image slot
            // ["2","p","img","-1"], arrOfferings[7] = "2" and arrMediaId {"m1","m2"}.
            for (int i = 0; i < 8; i++) {
                /* extract the length of slots array in order to know how many campaignFields the array has */
                if (i == 6) {
                    arrOfferings[i] = nextField(strReadLineToParse, bPreload);
                    final int intArrayLength = Integer.parseInt(arrOfferings[i]);
                    arrColl = new Vector[intArrayLength];

                    for (int j = 0; j < intArrayLength; j++) {
                        /* extract the slot type */
                        final int intSlotsType = Integer.parseInt(nextField(strReadLineToParse, bPreload));
                        vOffering = new Vector();
                        // Slot types other than 1, 2 and 4 consume no further fields and leave the
                        // slot entry null, so the next field is read as the next slot type.
                        switch (intSlotsType) {
                            case 1: // banner slot
                                vOffering.addElement(Integer.toString(intSlotsType));
                                for (int k = 0; k < 3; k++) {
                                    vOffering.addElement(nextField(strReadLineToParse, bPreload));
                                }
                                arrColl[j] = new Vector();
                                arrColl[j].addElement(vOffering);
                                break;

                            case 2: // Image slot
                                vOffering.addElement(Integer.toString(intSlotsType));
                                for (int l = 0; l < 3; l++) {
                                    vOffering.addElement(nextField(strReadLineToParse, bPreload));
                                }
                                arrColl[j] = new Vector();
                                arrColl[j].addElement(vOffering);
                                break;

                            case 4: // Menu slot
                                vOffering.addElement(Integer.toString(intSlotsType));
                                int intSlotsOptions = 0;

                                for (int l = 0; l < 4; l++) {
                                    if (l == 3) {
                                        intSlotsOptions = Integer.parseInt(nextField(strReadLineToParse,
                                                                                     bPreload));
                                        vOffering.addElement(Integer.toString(intSlotsOptions));
                                    } else {
                                        vOffering.addElement(nextField(strReadLineToParse, bPreload));
                                    }
                                }
                                arrColl[j] = new Vector();
                                arrColl[j].addElement(vOffering);

                                /* read the menu options */
                                if (intSlotsOptions > 0) {
                                    // arrOptionsId is replaced by each menu slot that has options,
                                    // so only the last such menu's options survive. A menu with
                                    // zero options keeps the previous array.
                                    arrOptionsId = new String[intSlotsOptions];
                                    for (int k = 0; k < intSlotsOptions; k++) {
                                        arrOptionsId[k] = nextField(strReadLineToParse, bPreload);
                                    }
                                }
                                break;
                        }
                    }
                } else {
                    arrOfferings[i] = nextField(strReadLineToParse, bPreload);
                }
            }
            // Extract the media id's
            if (bFirstRequest) {

                // Media ids are read only for first requests; otherwise arrMediaId keeps the list
                // from an earlier parse.
                final int intArrayLength = Integer.parseInt(arrOfferings[7]);
                arrMediaId = new String[intArrayLength];
                for (int i = 0; i < intArrayLength; i++) {
                    arrMediaId[i] = nextField(strReadLineToParse, bPreload);
                }
            }
            return true;
        }
        // Preload path: the same layout is parsed into DataLoader's static arrays with
        // DataLoader's own cursor, leaving arrOfferings, arrColl and arrMediaId untouched.
        DataLoader.fieldStart = 0;
        DataLoader.fieldEnd = findFieldDelimiter(strReadLineToParse, bPreload);

        DataLoader.offerings = new String[8];

        for (int i = 0; i < 8; i++) {
            if (i == 6) {
                DataLoader.offerings[i] = nextField(strReadLineToParse, bPreload);
                final int intArrayLength = Integer.parseInt(DataLoader.offerings[i]);
                DataLoader.slots = new Vector[intArrayLength];

                for (int j = 0; j < intArrayLength; j++) {
                    final int intSlotsType = Integer.parseInt(nextField(strReadLineToParse, bPreload));
                    vOffering = new Vector();
                    switch (intSlotsType) {
                        case 1:
                            vOffering.addElement(Integer.toString(intSlotsType));
                            for (int k = 0; k < 3; k++) {
                                vOffering.addElement(nextField(strReadLineToParse, bPreload));
                            }
                            DataLoader.slots[j] = new Vector();
                            DataLoader.slots[j].addElement(vOffering);
                            break;

                        case 2:
                            vOffering.addElement(Integer.toString(intSlotsType));
                            for (int l = 0; l < 3; l++) {
                                vOffering.addElement(nextField(strReadLineToParse, bPreload));
                            }
                            DataLoader.slots[j] = new Vector();
                            DataLoader.slots[j].addElement(vOffering);
                            break;

                        case 4:
                            vOffering.addElement(Integer.toString(intSlotsType));
                            int intSlotsOptions = 0;

                            for (int l = 0; l < 4; l++) {
                                if (l == 3) {
                                    intSlotsOptions = Integer.parseInt(nextField(strReadLineToParse, bPreload));
                                    vOffering.addElement(Integer.toString(intSlotsOptions));
                                } else {
                                    vOffering.addElement(nextField(strReadLineToParse, bPreload));
                                }
                            }
                            DataLoader.slots[j] = new Vector();
                            DataLoader.slots[j].addElement(vOffering);

                            if (intSlotsOptions > 0) {
                                DataLoader.optionIds = new String[intSlotsOptions];
                                for (int k = 0; k < intSlotsOptions; k++) {
                                    DataLoader.optionIds[k] = nextField(strReadLineToParse, bPreload);
                                }
                            }
                            break;
                    }
                }
            } else {
                DataLoader.offerings[i] = nextField(strReadLineToParse, bPreload);
            }
        }

        if (bFirstRequest) {

            final int intArrayLength = Integer.parseInt(DataLoader.offerings[7]);
            DataLoader.mediaIds = new String[intArrayLength];
            for (int i = 0; i < intArrayLength; i++) {
                DataLoader.mediaIds[i] = nextField(strReadLineToParse, bPreload);
            }
        }

        return true;
    }

    /**
     * Parse header
     *
     * @param strReadLineToParse
     *            String that need to be parsed
     *
     * @return boolean true when the header holds a campaign or the first field is -1
     */
    private boolean parseHeader(String strReadLineToParse) {
        // Reads the eight header fields into arrOffering. A first field of -1 returns true at once
        // and leaves fields 1 to 7 as they were; otherwise the result is whether field 5 differs
        // from "0". "4|77|0|en|K1|1|0|3|" gives true, and the same with field 5 "0" gives false. A
        // non-numeric first field throws NumberFormatException.
        intFieldStart = 0;
        intFieldEnd = findFieldDelimiter(strReadLineToParse, false);
        for (int i = 0; i < 8; i++) {
            arrOffering[i] = nextField(strReadLineToParse, false);

            if ((i == 0) && (Integer.parseInt(arrOffering[i]) == -1)) {
                return true;
            }

        }
        return (!arrOffering[5].equals("0"));
    }

    /**
     * Send a httpRequest to the server. Set the method (POST or GET) and then sends the source to the pointed server. Returns the data sent
     * back with the response
     *
     * @param strActionUrl
     *            string containing the request URL (with or without parameters)
     * @param strPostMessage
     *            POST message string
     * @return byte[] response
     */
    public static synchronized byte[] httpRequest(final String strActionUrl, final String strPostMessage) throws IOException {
        // A non-empty message is sent as POST with a Content-Length equal to its character count,
        // and an empty one makes a GET. A null message throws NullPointerException, and any status
        // other than 200 throws IOException.
        final HttpConnection connection = (HttpConnection) Connector.open(strActionUrl, Connector.READ_WRITE);
        InputStream input = null;

        byte[] response = null;
        if (!strPostMessage.equals("")) {
            final String length = Integer.toString(strPostMessage.length());
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Length", length);
            ((OutputConnection) connection).openOutputStream()
                                           .write(strPostMessage.getBytes());
        } else {
            connection.setRequestMethod(HttpConnection.GET);
        }

        final int rc = connection.getResponseCode();
        if (rc != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP response code: " + rc);
        }

        input = ((InputConnection) connection).openInputStream();

        int pp = -1;
        boolean resize = false;

        // With a known length, the buffer has exactly that size and reading stops once it is full.
        // With a length of 0 or less, the buffer starts at bufferSize / 10 bytes and grows by the
        // same step whenever it fills, until read returns -1. With bufferSize 10000, a 2500-byte
        // body grows the buffer from 1000 to 2000 to 3000 bytes.
        final long len = ((ContentConnection) connection).getLength();

        pp = 0;
        int nextc = (int) len;
        if (nextc <= 0) {
            nextc = AppState.bufferSize / 10;
            resize = true;
        }
        response = new byte[nextc];
        int ret = 0;

        while (ret != -1) {
            ret = input.read(response, pp, response.length - pp);
            if (ret > 0) {
                pp += ret;
            }
            if (resize) {
                if (pp == response.length) {
                    final byte[] grown = new byte[response.length +
                            (AppState.bufferSize /
                                    10)];
                    System.arraycopy(response, 0, grown, 0, response.length);
                    response = grown;
                    nextc = AppState.bufferSize;
                    continue;
                }
                nextc = response.length - pp;
            } else if (pp == nextc) {
                ret = -1;
            }
        }

        if (input != null) {
            input.close();
        }
        if (connection != null) {
            connection.close();
        }

        return response;
    }

    /**
     * Make an HTTP request
     *
     * @param actionUrl
     *            String
     * @return String
     * @throws IOException
     *             I/O exception
     */
    private synchronized String httpRequestText(final String actionUrl) throws IOException {
        // Decodes the response as UTF-8; a null array yields "".
        String response = "";
        byte[] res;
        if ((res = httpRequest(actionUrl, "")) != null) {
            response = new String(res, "utf-8");
        }
        return response;
    }

    /**
     * Open HTTP reader
     *
     * @param strActionUrl
     *            String
     * @param strPostMessage
     *            POST string message. Will be null case for GET requests.
     * @return InputStreamReader
     */
    private static synchronized InputStreamReader openHttpReader(final String strActionUrl, final String strPostMessage) throws IOException {
        // Unlike httpRequest, it returns the open stream wrapped as a UTF-8 reader, so the
        // consumer closes it, as readLines does. A null or empty message makes a GET.
        final HttpConnection connection = (HttpConnection) Connector.open(strActionUrl);
        InputStream input = null;
        if ((strPostMessage == null) || strPostMessage.equals("")) {
            connection.setRequestMethod(HttpConnection.GET);
        } else {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Length", Integer.toString(strPostMessage.length()));
            ((OutputConnection) connection).openOutputStream()
                                           .write(strPostMessage.getBytes());
        }

        final int rc = connection.getResponseCode();
        if (rc != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP response code: " + rc);
        }

        input = ((InputConnection) connection).openInputStream();
        return new InputStreamReader(input, "UTF-8");
    }

    /**
     * Send message to the server
     *
     * @param strActionUrl
     *            HTTP post request URL
     * @param strPostMessage
     *            POST message
     * @return byte[] response, or null when no 200 response was read
     */
    public final synchronized byte[] socketPost(final String strActionUrl, final String strPostMessage) throws IOException {
        // Speaks HTTP/1.1 directly over one kept-alive socket to hostPort: a request line with the
        // URL path, Host and Content-Length headers, a blank line and the body. The socket and
        // output stream are opened when reconnectNeeded is set or no socket exists; the input
        // stream and reader are opened after that first request is written.
        InputStream socketInput;
        if (reconnectNeeded || (socket == null)) {
            /* open the socket connection */
            socket = (SocketConnection) Connector.open("socket://" + hostPort, Connector.READ_WRITE, true);

            socketOut = ((OutputConnection) socket).openDataOutputStream();
        }

        int i = 0;

        String strRequest;

        if ((strPostMessage == null) && strPostMessage.equals("")) {
            strRequest = "POST " + strActionUrl + " HTTP/1.1" + "\r\nHost: " + hostPort;
        } else {
            // Content-Length is the character count of the message, and the body is written with
            // the platform default encoding.
            final String postSize = "Content-Length: " + strPostMessage.length();
            strRequest = "POST " + strActionUrl + " HTTP/1.1" + "\r\nHost: " + hostPort + "\r\n" + postSize;
        }
        strRequest += "\r\n\r\n" + strPostMessage;

        socketOut.write(strRequest.getBytes());
        socketOut.flush();

        byte[] buff = null;

        if (reconnectNeeded || (socket == null)) {

            socketInput = ((InputConnection) socket).openInputStream();
            socketIn = new DataInputStream(socketInput);
            socketReader = new InputStreamReader(socketIn);

            reconnectNeeded = false;
        }

        i = 0;

        int rez = 0;
        final StringBuffer tempBuffer = new StringBuffer(150000);

        // Reads the reply one character at a time until the blank line ending the headers appears,
        // rebuilding the text after every character to test for it. If the stream ends first, the
        // -1 value is appended as a character, and the loop ends with null.
        while (rez != -1) {
            rez = socketReader.read();
            tempBuffer.append((char) rez);

            final String tempStr = tempBuffer.toString();

            if (tempStr.indexOf("\r\n\r\n") > 0) {
                // Content-Length is taken from whichever split header line contains it. Without
                // one the length stays 0, and a 200 reply returns an empty array.
                final Vector vect = splitString(tempBuffer.toString(), "\r\n");

                for (int m = 0; m < vect.size(); m++) {
                    if (vect.elementAt(m)
                            .toString()
                            .indexOf("Content-Length") >= 0) {

                        final String aux = vect.elementAt(m)
                                               .toString();
                        final String wantedPart = aux.substring(
                                                                aux.indexOf(
                                                                            "Content-Length:") + 15,
                                                                      aux.length()).trim();
                        i = Integer.parseInt(wantedPart);
                    }
                }
                // A status line containing both "HTTP" and "200" makes the body be read byte by
                // byte from socketIn; other statuses return null.
                if ((vect.elementAt(0)
                         .toString()
                         .indexOf("HTTP") != -1) &&
                        (vect.elementAt(0)
                             .toString()
                             .indexOf("200") != -1)) {
                    buff = new byte[i];
                    for (int b = 0;
                             b < i;
                             b++) {
                        buff[b] = socketIn.readByte();
                    }

                    return buff;
                }
                // another status: its body is read past, so that the kept-alive socket stays in step
                socketIn.readFully(new byte[i]);
                return null;
            }
        }

        return null;
    }

    /**
     * Split string
     *
     * @param stringToSplit
     *            String to split
     * @param stringToDelimit
     *            String to delimit
     * @return Vector containing all splitting results separated
     */
    private static Vector splitString(final String stringToSplit, final String stringToDelimit) {
        // Returns the pieces between delimiter matches, plus any text left after the last resume
        // point. A null input gives an empty vector.
        final Vector resultVect = new Vector();
        if (stringToSplit != null) {
            int currentChar = 0;
            int delPos = 0;
            while ((delPos = stringToSplit.indexOf(stringToDelimit, (currentChar))) != -1) {
                resultVect.addElement(stringToSplit.substring((currentChar), delPos));
                currentChar = delPos + 1;
            }
            if (currentChar < stringToSplit.length()) {
                resultVect.addElement(stringToSplit.substring(currentChar));
            }
        }
        return resultVect;
    }

    /**
     * Saving images (media) to a storage
     *
     * @param newCon
     *            value indicating new campaign (boolean)
     * @param saveAction
     *            Number - for saving information
     * @param deleteFlag
     *            whether the existing record store is deleted first
     * @param mediaCollector
     *            Vector
     *
     * @return byte status (0 ok, 5 error)
     */
    public final synchronized byte saveMediaList(final boolean newCon, final int saveAction, final boolean deleteFlag, final Vector mediaCollector) {
        // Joins the collector's byte arrays with "$*sep*$" into one record of the store named by
        // getMediaRecordName. With deleteFlag, the store is removed first so the record is its
        // only one; without it, one record is appended per call. A null element throws
        // NullPointerException to the caller, since only IOException is caught while joining.
        final byte i = 0;
        /*
         * creating storage for the collector
         */
        final String storageKey = getMediaRecordName(saveAction, newCon);
        RecordStore rsStore = null;
        /* the loaded media will separated by $*sep*$ */
        final ByteArrayOutputStream collector = new ByteArrayOutputStream();
        try {
            byte[] temp = null;
            for (int j = 0; j < mediaCollector.size(); j++) {
                if (j > 0) {
                    collector.write("$*sep*$".getBytes(
                                                       "UTF-8"));
                }
                temp = (byte[]) mediaCollector.elementAt(j);
                collector.write(temp);
            }
        } catch (final IOException ex) {
            return 5;
        }

        try {
            if (deleteFlag) {
                try {
                    RecordStore.deleteRecordStore(storageKey);
                } catch (final Exception e) {
                }
            }

            rsStore = RecordStore.openRecordStore(storageKey, true);
            // write to RMS
            final byte[] temp = collector.toByteArray();
            rsStore.addRecord(temp, 0, temp.length);
        } catch (final Exception e) {
            return 5;
        } finally {
            try {
                if (rsStore != null) {
                    rsStore.closeRecordStore();
                }
            } catch (final Exception ex) {
            }
        }

        return i;
    }

    /**
     * Load media list
     *
     * @param loadAction
     *            Action type indicator
     * @return Vector containing loaded media
     */
    private synchronized Vector loadMediaList(final int loadAction) {
        /* creating storage for the collector */
        final String storageKey = getMediaRecordName(loadAction, AppState.useNextSet);
        // Returns every record of the media store for the active set, each inserted at index 0, so
        // the vector order is the reverse of the enumeration order. A missing store gives an empty
        // vector.
        final Vector collector = new Vector();
        RecordStore rsStore = null;
        try {
            // open rms
            rsStore = RecordStore.openRecordStore(storageKey, false);
            final RecordEnumeration reEnumeratorLang = rsStore.enumerateRecords(null, null, false);
            // check for records
            while (reEnumeratorLang.hasNextElement()) {
                /* Reading media from RMS */
                final byte[] counter = reEnumeratorLang.nextRecord();
                collector.insertElementAt(counter, 0);
            }
        } catch (final Exception e) {
        } finally {
            try {
                if (rsStore != null) {
                    rsStore.closeRecordStore();
                }
            } catch (final Exception exception1) {
            }
        }
        return collector;
    }

    /**
     * Split media
     *
     * @param tempCollector
     *            Vector
     * @param orCollectorEntry
     *            which will contain the entry to be added in tempCollector number
     *
     * @return vector containing splitted media
     */
    private static Vector splitMedia(final Vector tempCollector, final int orCollectorEntry) {
        // Returns an empty vector when the index is past the records. A 12-byte record
        // "AAA$*sep*$BB" splits into "AAA" and "BB": the token is found at 3 and the first piece
        // ends there, and once fewer than eight bytes remain, the rest is taken as the last piece.
        final Vector vectorList = new Vector();
        if (orCollectorEntry < tempCollector.size()) {
            final byte[] tempVect = (byte[]) tempCollector.elementAt(orCollectorEntry);
            int i = 0;
            int j = 0;
            int counter = 0;
            while (i < tempVect.length) {

                if (i + 7 < tempVect.length) {
                    if ((tempVect[i] != '$') || (tempVect[i + 1] != '*') || (tempVect[i + 2] != 's') ||
                            (tempVect[i + 3] != 'e') || (tempVect[i + 4] != 'p') ||
                            (tempVect[i + 5] != '*') || (tempVect[i + 6] != '$')) {
                        i += 1;
                        continue;
                    }
                } else {
                    i = tempVect.length;
                }

                final byte[] arrTemp = new byte[i - j];
                System.arraycopy(tempVect, j, arrTemp, 0, i - j);
                j = i + 7;
                i += 7;
                vectorList.insertElementAt(arrTemp, counter);

                counter++;
            }
        }

        return vectorList;
    }

    /**
     * Get media record name
     *
     * @param saveAction
     *            number - for saving information
     * @param newCon
     *            value indicating new campaign (boolean)
     *
     * @return String media record name
     */
    private static String getMediaRecordName(final int saveAction, final boolean newCon) {
        // Maps action 0 to start media, 1 to first offering media, 2 to game-over media and 3 to
        // last offering media, each with the cur_ or next_ prefix; other actions give an empty
        // name.
        String strNewCon = "cur_";
        if (newCon) {
            strNewCon = "next_";
        }
        String storageKey = "";
        switch (saveAction) {
            case 0:
                storageKey = strNewCon + "IAStartOfferingMedia";
                break;
            case 1:
                storageKey = strNewCon + "IAFirstOfferingMedia";
                break;
            case 2:
                storageKey = strNewCon + "IAGameOverOfferingMedia";
                break;
            case 3:
                storageKey = strNewCon + "IALastOfferingMedia";
                break;
            default:
                break;
        }
        return storageKey;
    }

    /**
     * Saving SDK status
     *
     * @return byte status (0 ok, 5 error)
     */
    public static synchronized byte saveSdkStatus() {
        // Rewrites IASDKstatus as one record holding cycleCount, useNextSet, offlineStarts and
        // connectionFailed, in that order; loadSdkStatus reads them back in the same order.
        byte i = 0;
        RecordStore rsStore = null;
        try {

            try {
                RecordStore.deleteRecordStore("IASDKstatus");
            } catch (final Exception e) {
            }

            rsStore = RecordStore.openRecordStore("IASDKstatus", true);
            final ByteArrayOutputStream collector = new ByteArrayOutputStream();

            final DataOutputStream data = new DataOutputStream(collector);
            data.writeInt(AppState.cycleCount);
            data.writeBoolean(AppState.useNextSet);
            data.writeInt(AppState.offlineStarts);
            data.writeBoolean(AppState.connectionFailed);

            data.close();

            final byte[] temp = collector.toByteArray();
            rsStore.addRecord(temp, 0, temp.length);

        } catch (final Exception e) {
            i = 5;
        } finally {
            try {
                if (rsStore != null) {
                    rsStore.closeRecordStore();
                }
            } catch (final Exception ex) {
                i = 5;
            }
        }
        return i;
    }

    /**
     * Load off report maximum
     *
     * @return byte status (0 ok, 5 error)
     */
    private static synchronized byte loadOffReportMax() {
        // Reads back the IAMaxValuesOffReport record: three ints, the offline flag and the saved
        // time. A missing store returns 5 and keeps the previous counter values.
        RecordStore rsStore;
        byte i = 0;
        try {
            rsStore = RecordStore.openRecordStore("IAMaxValuesOffReport", false);

            final RecordEnumeration reEnumeratorMax = rsStore.enumerateRecords(null, null, false);
            // check for records
            while (reEnumeratorMax.hasNextElement()) {
                final byte[] counter = reEnumeratorMax.nextRecord();
                final DataInputStream dataTemp = new DataInputStream(new ByteArrayInputStream(counter));

                try {
                    peCount = dataTemp.readInt();
                    leCount = dataTemp.readInt();
                    scCount = dataTemp.readInt();
                    offlineReportFlag = dataTemp.readBoolean();
                    lastDispatchTime = dataTemp.readLong();
                } catch (final Exception e) {
                    return 5;
                }

                dataTemp.close();
            }
            rsStore.closeRecordStore();
        } catch (final Exception ex) {
            i = 5;
        }
        return i;
    }

    /**
     * Save off report maximum
     *
     * @return byte status (0 ok, 5 error)
     */
    private static synchronized byte saveOffReportMax() {
        // Rewrites the store with savedPe, savedSc, savedLe, the current offline flag and the
        // current time in milliseconds.
        byte i = 0;
        RecordStore rsStore = null;
        try {
            try {
                RecordStore.deleteRecordStore("IAMaxValuesOffReport");
            } catch (final Exception ex) {
            }
            rsStore = RecordStore.openRecordStore("IAMaxValuesOffReport", true);
            final ByteArrayOutputStream collector = new ByteArrayOutputStream();

            final DataOutputStream data = new DataOutputStream(collector);
            data.writeInt(savedPe);
            data.writeInt(savedSc);
            data.writeInt(savedLe);
            data.writeBoolean(AppState.offline);
            data.writeLong(System.currentTimeMillis());

            data.close();

            final byte[] temp = collector.toByteArray();
            rsStore.addRecord(temp, 0, temp.length);

        } catch (final Exception e) {
            i = 5;
        } finally {
            try {
                if (rsStore != null) {
                    rsStore.closeRecordStore();
                }
            } catch (final Exception ex) {
                i = 5;
            }
        }
        return i;
    }

    /**
     * Save update status
     *
     * @param updateStatus
     *            number
     *
     * @return byte status (0 ok, 5 error)
     */
    private static synchronized byte saveUpdateStatus(final int updateStatus) {
        // Status 2 selects the banner store and bannerSent, and any other value selects the empty
        // store and emptySent; the store is rewritten with that single int.
        byte i = 0;
        RecordStore rsStore = null;
        try {
            try {
                if (updateStatus == 2) {
                    RecordStore.deleteRecordStore(
                            "IABannerUpdateStatusOffRep");
                } else {
                    RecordStore.deleteRecordStore("IAEmptyUpdateStatusOffRep");
                }
            } catch (final Exception ex) {
            }

            rsStore = RecordStore.openRecordStore((updateStatus == 2) ? "IABannerUpdateStatusOffRep"
                                                  : "IAEmptyUpdateStatusOffRep",
                                                  true);

            final ByteArrayOutputStream collector = new ByteArrayOutputStream();

            final DataOutputStream data = new DataOutputStream(collector);
            data.writeInt((updateStatus == 2) ? bannerSent : emptySent);
            data.close();

            final byte[] temp = collector.toByteArray();
            rsStore.addRecord(temp, 0, temp.length);

        } catch (final Exception e) {
            i = 5;
        } finally {
            try {
                if (rsStore != null) {
                    rsStore.closeRecordStore();
                }
            } catch (final Exception ex) {
                i = 5;
            }
        }
        return i;
    }

    /**
     * Load update status
     *
     * @param updateStatus
     *            number
     *
     * @return byte status (0 ok, 5 error)
     */
    private static synchronized byte loadUpdateStatus(final int updateStatus) {
        // Mirrors saveUpdateStatus into pendingBanners or pendingEmpty. A missing store returns 5
        // and keeps the old value.
        RecordStore rsStore;
        byte i = 0;
        try {
            rsStore = RecordStore.openRecordStore((updateStatus == 2) ? "IABannerUpdateStatusOffRep" : "IAEmptyUpdateStatusOffRep",
                                                  false);

            final RecordEnumeration reEnumeratorMax = rsStore.enumerateRecords(null, null, false);
            // check for records
            while (reEnumeratorMax.hasNextElement()) {
                final byte[] counter = reEnumeratorMax.nextRecord();
                final DataInputStream dataTemp = new DataInputStream(new ByteArrayInputStream(counter));

                try {
                    if (updateStatus == 2) {
                        pendingBanners = dataTemp.readInt();
                    } else {
                        pendingEmpty = dataTemp.readInt();
                    }
                } catch (final Exception e) {
                    return 5;
                }

                dataTemp.close();
            }
            rsStore.closeRecordStore();
        } catch (final Exception ex) {
            i = 5;
        }
        return i;
    }

    /**
     * Load sdk status
     *
     * @return byte status (0 ok, 5 error)
     */
    private static synchronized byte loadSdkStatus() {
        // A missing store returns 5 and leaves the AppState values as they were; a short record
        // returns 5 after a partial read.
        RecordStore rsStore;
        byte i = 0;
        try {
            rsStore = RecordStore.openRecordStore("IASDKstatus", false);

            final RecordEnumeration reEnumeratorMax = rsStore.enumerateRecords(null, null, false);
            // check for records
            while (reEnumeratorMax.hasNextElement()) {
                final byte[] counter = reEnumeratorMax.nextRecord();
                final DataInputStream dataTemp = new DataInputStream(new ByteArrayInputStream(counter));

                try {
                    AppState.cycleCount = dataTemp.readInt();
                    AppState.useNextSet = dataTemp.readBoolean();
                    AppState.offlineStarts = dataTemp.readInt();
                    AppState.connectionFailed = dataTemp.readBoolean();
                } catch (final Exception e) {
                    return 5;
                }

                dataTemp.close();
            }
            rsStore.closeRecordStore();
        } catch (final Exception ex) {
            i = 5;
        }
        return i;
    }

    /**
     * Load offline report
     *
     * @return String the stored offline report joined with "~", empty on failure
     */
    private static synchronized String loadOfflineReport(final String strNewStartDetails) {
        // Builds the upload body: the start report first, then each IAOfflineReport record,
        // separated by "~". Markers from sendAndRecord begin with "$*sep*$" and are expanded with
        // the start report up to its first "&d". Start report "U&ed=&d=100" and marker
        // "$*sep*$&d=200" give "U&ed=&d=100~U&ed=&d=200". A missing IAOfflineReport store returns
        // "" even when a start report exists.
        RecordStore rsStore;
        String strResponse = "";

        try {
            rsStore = RecordStore.openRecordStore("IAOfflineReport", false);

            String strPreviousKey = "";
            boolean bFirstRecord = true;
            strPreviousKey = "";

            final RecordEnumeration reEnumeratorLang = rsStore.enumerateRecords(null, null, false);
            if (!strNewStartDetails.equals("")) {
                strPreviousKey = strNewStartDetails.substring(0, strNewStartDetails.indexOf("&d"));
                strResponse = strNewStartDetails + "~";
            }

            while (reEnumeratorLang.hasNextElement()) {
                final byte[] counter = reEnumeratorLang.nextRecord();

                final DataInputStream dataTemp = new DataInputStream(new ByteArrayInputStream(counter));

                String strOfflineReportCollector = "";
                try {
                    strOfflineReportCollector = dataTemp.readUTF();

                    // bFirstRecord avoids a doubled "~" after the start report's own separator.
                    // Without a start report, the body begins directly with the first record.
                    if (!bFirstRecord) {
                        strResponse += "~";
                    } else {
                        bFirstRecord = false;
                    }

                    if (strOfflineReportCollector.indexOf("$*sep*$") != -1) {
                        strResponse += (strPreviousKey + strOfflineReportCollector.substring(
                                                                                             "$*sep*$".length()));
                    } else {
                        strResponse += strOfflineReportCollector;
                    }
                } catch (final Exception ex) {
                    // An unreadable record discards the whole body, so nothing partial is
                    // uploaded.
                    strResponse = "";
                    return strResponse;
                }
                dataTemp.close();
            }
            rsStore.closeRecordStore();
        } catch (final Exception ex) {
            strResponse = "";
        }

        return strResponse;
    }

    /**
     * Save start report
     *
     * @param strActionUrl
     *            Campaign action URL
     *
     * @return byte status (0 ok, 5 error)
     */
    private static synchronized byte saveStartReport(final String strActionUrl) {
        // Appends, without deleting, the URL followed by "&ed=&d=" and the current time;
        // loadStartReport returns the last such record. writeUTF limits the encoded text to 65535
        // bytes.
        byte i = 0;
        RecordStore rsStore = null;
        try {
            rsStore = RecordStore.openRecordStore("IAStartOffReport", true);

            final ByteArrayOutputStream collector = new ByteArrayOutputStream();

            final DataOutputStream data = new DataOutputStream(collector);
            data.writeUTF(strActionUrl + "&" + "ed" + "=" + "&" + "d" + "=" + System.currentTimeMillis());
            data.close();

            final byte[] temp = collector.toByteArray();
            rsStore.addRecord(temp, 0, temp.length);

        } catch (final Exception e) {
            i = 5;
        } finally {
            try {
                if (rsStore != null) {
                    rsStore.closeRecordStore();
                }
            } catch (final Exception ex) {
                i = 5;
            }
        }
        return i;
    }

    /**
     * Load start report
     *
     * @return String the last stored start report, empty on failure
     */
    private static synchronized String loadStartReport() {
        // Keeps the last record of the enumeration. A missing or empty store ends in an exception
        // and returns "".
        String strLocalStartReport = "";
        RecordStore rsStore;
        try {
            rsStore = RecordStore.openRecordStore("IAStartOffReport", false);

            final RecordEnumeration reEnumeratorMax = rsStore.enumerateRecords(null, null, false);

            byte[] counter = null;
            while (reEnumeratorMax.hasNextElement()) {
                counter = reEnumeratorMax.nextRecord();
            }
            final DataInputStream dataTemp = new DataInputStream(new ByteArrayInputStream(counter));

            try {
                strLocalStartReport = dataTemp.readUTF();
            } catch (final Exception e) {
                strLocalStartReport = "";
                return strLocalStartReport;
            }
            dataTemp.close();

            rsStore.closeRecordStore();
        } catch (final Exception ex) {
            strLocalStartReport = "";
        }

        return strLocalStartReport;
    }

    /**
     * Save offline report
     *
     * @param strActionUrl
     *            Campaign action URL
     * @param strOfflineReportDetails
     *            Offline report containing strings
     * @param bLastRecord
     *            Flag for last record (boolean)
     * @param newCon
     *            boolean new connection
     * @return byte status (0 ok, 5 error)
     */
    private static synchronized byte saveOfflineReport(String strActionUrl, String strOfflineReportDetails, final boolean bLastRecord, final boolean newCon) {
        // Unless the record is a marker (bLastRecord) or newCon is set, the first "s=" segment up
        // to its following '/' is cut from the URL. "a=1/s=5/b=2" is stored as "a=1/b=2", and with
        // no '/' after it, everything from "s=" on is dropped.
        byte i = 0;
        RecordStore rsStore = null;
        try {

            if (!bLastRecord) {
                if (!newCon) {
                    final int offset = strActionUrl.indexOf("s=");

                    if (offset != -1) {
                        final String strToSaveFirstPart = strActionUrl.substring(0, offset);
                        final String tempStr = strActionUrl.substring(offset);

                        final int slashOffset = tempStr.indexOf("/");

                        if (slashOffset != -1) {
                            strActionUrl = strToSaveFirstPart + tempStr.substring(slashOffset + 1);
                        } else {
                            strActionUrl = strToSaveFirstPart;
                        }
                    }
                }
            }

            rsStore = RecordStore.openRecordStore("IAOfflineReport", true);

            boolean bFirstRecord = false;
            // A marker is written only when records already exist, storing just "$*sep*$&d=" plus
            // the time for loadOfflineReport to expand. Otherwise the record is the URL, "/ed="
            // and the details, for example "a=1/ed=1-4-2".
            if (rsStore.getNumRecords() <= 0) {
                bFirstRecord = true;
            }
            final ByteArrayOutputStream collector = new ByteArrayOutputStream();

            final DataOutputStream data = new DataOutputStream(collector);
            if ((!bFirstRecord) && (bLastRecord)) {
                strOfflineReportDetails = "$*sep*$&d=" + System.currentTimeMillis();
            } else {
                strOfflineReportDetails = strActionUrl + "/" + "ed" + "=" + strOfflineReportDetails;
            }

            data.writeUTF(strOfflineReportDetails);
            data.close();

            final byte[] temp = collector.toByteArray();
            rsStore.addRecord(temp, 0, temp.length);

        } catch (final Exception e) {
            i = 5;
        } finally {
            try {
                if (rsStore != null) {
                    rsStore.closeRecordStore();
                }
            } catch (final Exception ex) {
                i = 5;
            }
        }
        return i;
    }

    /**
     * Clear offline records
     */
    private static void clearOfflineRecords() {
        // Called after the server confirms an upload. Each of the five report stores is deleted in
        // its own try, so a missing one does not stop the others, and the loaded counters are
        // zeroed. bannerSent and emptySent keep their in-session values.
        try {
            RecordStore.deleteRecordStore("IAOfflineReport");
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            RecordStore.deleteRecordStore("IAStartOffReport");
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            RecordStore.deleteRecordStore("IABannerUpdateStatusOffRep");
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            RecordStore.deleteRecordStore("IAEmptyUpdateStatusOffRep");
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            RecordStore.deleteRecordStore("IAMaxValuesOffReport");
        } catch (final Exception e) {
            e.printStackTrace();
        }

        peCount = 0;
        leCount = 0;
        scCount = 0;
        pendingBanners = 0;
        pendingEmpty = 0;
    }

    /**
     * Parse long or minus
     *
     * @param str
     *            String to be parsed
     *
     * @return long the parsed value, or -1 if it is not a number
     */
    private static long parseLongOrMinus(final String str) {
        // A leading '+' is dropped before parsing: "+123" gives 123 and "12a" gives -1. An input
        // of "-1" also gives -1, so callers treat it as a failure, while other negative numbers
        // are returned as parsed.
        long value;
        try {
            if (!str.startsWith("+")) {
                value = Long.parseLong(str);
            } else {
                value = Long.parseLong(str.substring(1, str.length()));
            }
        } catch (final Exception e) {
            value = -1;
        }
        return value;
    }

    /**
     * Build params
     *
     * @param strTime
     *            String with the current time
     *
     * @return String[]
     */
    private static String[] buildParams(final String strTime) {
        // Returns alternating key and value strings for AppState.buildUrl. The ni pair appears
        // only in mode 4 with a non-empty niValue, placed before d and ci. s comes from the last
        // parseHeader and ca and oi from the last parseResponse, so both must have run.
        if ((AppState.mode == 4) && (AppState.niValue != null) && !AppState.niValue.equals("")) {
            return new String[]{
                "cn", AppState.clientName, "s", arrOffering[0], "ca", arrOfferings[0],
                "oi", arrOfferings[1], "v", "1896", "pe", Integer.toString(AppState.peValue), "sc",
                Integer.toString(AppState.scValue), "le", Integer.toString(AppState.leValue), "w", AppState.screenWidth, "h",
                AppState.screenHeight, "ni", AppState.niValue, "d", strTime, "ci", AppState.clientId,
            };
        } else {
            return new String[]{
                "cn", AppState.clientName, "s", arrOffering[0], "ca", arrOfferings[0],
                "oi", arrOfferings[1], "v", "1896", "pe", Integer.toString(AppState.peValue), "sc",
                Integer.toString(AppState.scValue), "le", Integer.toString(AppState.leValue), "w", AppState.screenWidth, "h",
                AppState.screenHeight, "d", strTime, "ci", AppState.clientId,
            };
        }
    }
}
