/*
 * Fetches offering descriptions and their media on a background thread and passes each result to
 * the shared client for storage. run branches on AppState.mode. In mode 1 it requests the
 * game-over (option "-1") and first (option "0") offerings, and when the client is neither new nor
 * missing its start offering it first requests the start offering and downloads every id in
 * mediaIds. In mode 3 it requests one offering built from CampaignClient.arrOfferings. Each parsed
 * response is saved under a numbered key (6 to 9), and loadSlotMedia then downloads that
 * offering's slot images using the static offerings and slots arrays, which reset clears. Whether
 * the requests succeed or throw an Exception, run ends by marking data ready, clearing
 * bDataLoaderStarted and calling AppState.setState(1).
 */
import java.io.IOException;
import java.util.Vector;

public final class DataLoader implements Runnable {

    public static int fieldStart;
    public static int fieldEnd;
    
    /**
     * Bytes of the latest image download for a type 1 or type 2 slot; loadSlotMedia writes them
     * and reads them back within the same slot iteration.
     */
    private byte[] bannerData = null, imageData = null;

    /**
     * Raw UTF-8 text of the game-over offering response. Each of these four strings is reset to ""
     * before decoding, so a null response reaches parseResponse as an empty string.
     */
    private String gameOverOfferingDetails;
    private String firstOfferingDetails;
    private String lastOfferingDetails;
    private String startOfferingDetails;
    
    /**
     * Holds the one or two byte arrays (image, then append) of a single slot, rebuilt for each
     * slot before saveMediaList.
     */
    private Vector mediaCollector;
    /**
     * Cleared at the start of every slot iteration, so a slot with no append id does not carry the
     * previous slot's append bytes.
     */
    private byte[] appendData = null;

    public final void run() {
        try {
            // Any mode other than 1 or 3 makes no requests but still reaches the ready and
            // state-change steps below.
            if( AppState.mode == 1){
                String[] pars;
                // A new client, or one without a stored start offering, skips the start-offering
                // request and the media list and only refreshes the game-over and first offerings.
                if( AppState.newClient || !AppState.hasStartOffering){
                    // Option "-1" selects the game-over offering and key 8 stores it; option "0"
                    // below is the first offering with key 7.
                    pars = buildParams( CampaignClient.arrOfferings[0], "-1");
                    // connectionMode 1 posts through the client's socket to basePath; any other
                    // mode uses httpRequest against rootUrl, with the same URL parameters and an
                    // empty body.
                    byte[] out = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.getOfferingPage, pars, false), ""):
                        CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.getOfferingPage, pars, false), "");
                     gameOverOfferingDetails = "";
                    if( out != null) gameOverOfferingDetails = new String( out, "UTF-8");

                    if( AppState.client.parseResponse( gameOverOfferingDetails, false, true)){
                        // Inside this branch newClient || !hasStartOffering is true, so the flag
                        // passed to saveStateString and loadSlotMedia always evaluates to true
                        // here.
                        AppState.client.saveStateString( !AppState.useNextSet ||
                            AppState.newClient || !AppState.hasStartOffering, gameOverOfferingDetails, 8);

                        loadSlotMedia( 2, !AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering);
                    }else{
                        // When parsing fails, an empty string is stored under the same key and no
                        // slot media are fetched.
                        AppState.client.saveStateString(!AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering, "", 8);
                    }

                    pars = buildParams( CampaignClient.arrOfferings[0], "0");
                    out = AppState.connectionMode ==1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.getOfferingPage, pars, false), ""):
                            CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.getOfferingPage, pars, false), "");

                    firstOfferingDetails = "";
                    if (out != null) {
                         firstOfferingDetails = new String(out, "UTF-8");
                    }

                    if (AppState.client.parseResponse( firstOfferingDetails, false, true)) {
                        AppState.client.saveStateString( !AppState.useNextSet
                                || AppState.newClient  || !AppState.hasStartOffering, firstOfferingDetails, 7
                                );

                        loadSlotMedia( 1, !AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering);
                    } else {
                        AppState.client.saveStateString( !AppState.useNextSet
                                || AppState.newClient  || !AppState.hasStartOffering, "", 7 );
                    }
                }else{
                    // The start offering is requested with campaign "0" and option "0", and it is
                    // the only request that passes true as parseResponse's second argument.
                    pars = buildParams( "0", "0");
                    byte[] out = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl( CampaignClient.basePath + AppState.getOfferingPage, pars, false),  "") :
                            CampaignClient.httpRequest( AppState.buildUrl( CampaignClient.rootUrl + AppState.getOfferingPage,  pars,  false), "");
                    startOfferingDetails = "";
                    if( out != null) startOfferingDetails = new String( out, "UTF-8");

                    if( AppState.client.parseResponse( startOfferingDetails, true, true)){
                        AppState.client.saveStateString( !AppState.useNextSet ||
                                AppState.newClient || !AppState.hasStartOffering, startOfferingDetails, 6);
                       
                        loadSlotMedia( 0, !AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering);
                    }
                    else{
                        AppState.client.saveStateString( !AppState.useNextSet ||
                                AppState.newClient || !AppState.hasStartOffering, "", 6); 
                    }
                    // mediaData keeps the order of mediaIds: inserting at index i on a Vector of
                    // size i appends, so a null download still takes its position.
                    Vector mediaData = new Vector();
                    for( int i = 0, count = mediaIds.length; i < count; ++i){
                        pars = new String[] { "cn", AppState.clientName, "ca", DataLoader.offerings[0],
                                "in", DataLoader.mediaIds[i], "w", AppState.screenWidth, "h",
                                AppState.screenHeight};
                        byte[] imageData = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.mediaPage, pars, false), ""):
                                CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.mediaPage, pars, false), "");

                        mediaData.insertElementAt( imageData, i);
                    }

                    // The image flag here leaves out hasStartOffering, unlike the offering saves,
                    // and an empty mediaIds list saves nothing.
                    if( mediaIds.length != 0){
                        AppState.client.saveImages( mediaData, !AppState.useNextSet || AppState.newClient);
                    }
                    // In this branch the campaign id for the game-over and first requests comes
                    // from DataLoader.offerings[0], not from CampaignClient.arrOfferings[0].
                    pars = buildParams( offerings[0], "-1");
                    out = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.getOfferingPage, pars, false),  "") :
                            CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.getOfferingPage, pars, false), "");
                    gameOverOfferingDetails = "";
                    if( out != null) gameOverOfferingDetails = new String(out, "UTF-8");

                    if( AppState.client.parseResponse( gameOverOfferingDetails, false, true))
                    {
                        AppState.client.saveStateString( !AppState.useNextSet ||
                                AppState.newClient || !AppState.hasStartOffering, gameOverOfferingDetails,
                                8);

                        loadSlotMedia(2, !AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering);
                    }
                    else
                    {
                        AppState.client.saveStateString( !AppState.useNextSet ||
                                AppState.newClient || !AppState.hasStartOffering, "", 8);
                    }

                    pars = buildParams( offerings[0], "0");
                    out = AppState.connectionMode ==1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.getOfferingPage, pars, false),  "") :
                            CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.getOfferingPage,  pars, false),  "");
                    firstOfferingDetails = "";
                    if( out != null) firstOfferingDetails = new String(out, "UTF-8");

                    if( AppState.client.parseResponse( firstOfferingDetails, false, true)){
                        AppState.client.saveStateString( !AppState.useNextSet ||
                            AppState.newClient  || !AppState.hasStartOffering, firstOfferingDetails, 7);

                        loadSlotMedia( 1, !AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering);
                    }else{
                        AppState.client.saveStateString( !AppState.useNextSet ||
                                AppState.newClient || !AppState.hasStartOffering, "", 7);
                    }
                }
            }else if( AppState.mode == 3){
                // Mode 3 uses arrOfferings[0] as the campaign and arrOfferings[1] as the option.
                // The result is stored under key 9 with media list kind 3, and useNextSet is
                // passed directly as the flag.
                String[] pars = buildParams( CampaignClient.arrOfferings[0], CampaignClient.arrOfferings[1]);
                byte[] out = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.getOfferingPage,  pars, false), "") :
                        CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.getOfferingPage, pars, false), "");

                 lastOfferingDetails = "";
                if( out != null) lastOfferingDetails = new String(out, "UTF-8");

                if( AppState.client.parseResponse( lastOfferingDetails, false, true)){
                    AppState.client.saveStateString( AppState.useNextSet,
                            lastOfferingDetails, 9);

                    loadSlotMedia( 3, AppState.useNextSet);
                }
                else{
                    AppState.client.saveStateString( AppState.useNextSet,
                            "", 9);
                }
            }

            AppState.dataReady = true;
            // Only mode-1 runs while cycleCount is 0 or 1 increment it and save the status, so
            // saveSdkStatus runs at most twice; from 2 on this block is skipped.
            if( AppState.mode == 1 && AppState.cycleCount < 2){
                ++AppState.cycleCount;
                CampaignClient.saveSdkStatus();
            }
            /*  OK to start a background thread again.  */
            CampaignClient.bDataLoaderStarted = false;

            AppState.setState(1);
            return;
        }
        catch( Exception e){
        }

        // Reached only after an Exception. It repeats the success path's final steps, so callers
        // see dataReady and state 1 even when some requests or saves did not complete.
        AppState.dataReady = true;
        CampaignClient.bDataLoaderStarted = false;
        
        AppState.setState(1);
    }
    
    /**
     * reset leaves offerings null rather than the initial 8-entry array, so offerings must be
     * assigned again before loadSlotMedia reads offerings[6].
     */
    public static void reset(){
        DataLoader.mediaIds = null;
        DataLoader.optionIds = null;
        DataLoader.offerings = null;
        DataLoader.slots = null;
    }

    /**
     * listKind matches the offering being handled: 0 start, 1 first, 2 game-over, 3 last (keys 6
     * to 9). The slot count is parsed from offerings[6]. Each slots[i] holds at index 0 a Vector
     * of strings: [0] slot type, [2] image id, [3] append id, with "-1" meaning none. A
     * non-numeric count or type throws and ends the load through run's catch.
     */
    private void loadSlotMedia( int listKind, boolean newCon) throws IOException {
        for( int i = 0, count = Integer.parseInt( offerings[6]); i < count; ++i){
            Vector slot = (Vector) slots[i].elementAt( 0);
            appendData = null;
            
            // Only types 1 and 2 fetch anything; any other type leaves the slot without saved
            // media.
            switch( Integer.valueOf( (String) slot.elementAt( 0)).intValue()){
                // A type 1 slot whose image id is "-1" is skipped entirely, including its append
                // media. A type 2 slot always requests its image.
                case 1: if( !slot.elementAt( 2).equals( "-1")){
                        String[] pars = {"cn", AppState.clientName, "ca", DataLoader.offerings[0], "ii",
                                (String) slot.elementAt( 2), "w",
                                AppState.screenWidth, "h", AppState.screenHeight};

                        bannerData = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath +
                                AppState.mediaPage, pars, false), "") : CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl +
                                AppState.mediaPage, pars, false), "");       

                    if( !slot.elementAt( 3).equals( "-1")){
                            String[] appendPars = { "cn", AppState.clientName, "ca", DataLoader.offerings[0], "ai", (String) slot.elementAt( 3), "w",
                                 AppState.screenWidth, "h", AppState.screenHeight};

                            if( AppState.connectionMode ==1){
                                appendData = AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath +
                                        AppState.mediaPage, appendPars, false), "");
                            }else{
                                appendData = CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.mediaPage, appendPars, false), "");     
                            }    
                    }
                    

                    // break leaves the switch, not the loop, so a slot with nothing downloaded is
                    // skipped and the loop moves to the next slot.
                    if( bannerData == null && appendData == null) break;

                    mediaCollector = new Vector();
                         

                    if( bannerData != null) mediaCollector.addElement( bannerData);
                    if( appendData != null) mediaCollector.addElement( appendData);

                    // The third argument is true only for slot index 0. If slot 0 saves nothing,
                    // no call for this offering receives true.
                    if( i == 0) AppState.client.saveMediaList( newCon, listKind, true, mediaCollector);
                    else AppState.client.saveMediaList( newCon, listKind, false, mediaCollector);
                }
                break;

                case 2: {
                    String[] pars = {"cn", AppState.clientName, "ca", DataLoader.offerings[0], "ii",
                        (String) slot.elementAt( 2), "w",
                        AppState.screenWidth, "h", AppState.screenHeight};

                       imageData = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath +
                                AppState.mediaPage, pars, false), "") : CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl +
                                AppState.mediaPage, pars, false), "");
                     
                        if( !slot.elementAt( 3).equals( "-1")){
                            String[] appendPars = { "cn", AppState.clientName, "ca", DataLoader.offerings[0], "ai", (String) slot.elementAt( 3), "w",
                                 AppState.screenWidth, "h", AppState.screenHeight};

                            if( AppState.connectionMode ==1){
                                appendData = AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath +
                                        AppState.mediaPage, appendPars, false), "");
                            }else{
                                appendData = CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.mediaPage, appendPars, false), "");     
                            }     
                        }

                    if( imageData == null && appendData == null) break;
                        
                    mediaCollector = new Vector();

                    if( imageData != null) mediaCollector.addElement( imageData);
                    if( appendData != null) mediaCollector.addElement( appendData);

                    if( i == 0) AppState.client.saveMediaList( newCon, listKind, true, mediaCollector);
                    else AppState.client.saveMediaList( newCon, listKind, false, mediaCollector);
                }
                break;
                
            }
   
       }
    }

    /**
     * offerings starts with 8 entries. Index 0 is sent as the "ca" campaign parameter for media
     * requests and index 6 holds the slot count.
     */
    public static String[] mediaIds, optionIds, offerings = new String[8];
    public static Vector[] slots;
    
    /**
     * Builds alternating key/value pairs (16 strings) for buildUrl. Only the campaign and option
     * values change between requests; the rest comes from AppState and
     * CampaignClient.arrOffering[0].
     */
    private static String[] buildParams( String campaignId, String optionId)    {
        return new String[]{ "cn", AppState.clientName, "s", CampaignClient.arrOffering[0], "ca",
            campaignId, "oi", optionId, "v", "1896", "w", AppState.screenWidth, "h", AppState.screenHeight, "ci", AppState.clientId };
    }
}
