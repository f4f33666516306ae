import java.io.IOException;
import java.util.Vector;

public final class DataLoader implements Runnable {

    public static int fieldStart;
    public static int fieldEnd;
    
    private byte[] dataA = null, dataB = null;

    private String topScores;
    private String recentScores;
    private String challengeScores;
    private String allScores, friendScores, globalScores;
    
    private Vector pending;
    private byte[] dataC = null;

    public final void run() {
        try {
            if( AppState.mode == 1){
                String[] pars;
                if( AppState.newClient || !AppState.hasStartOffering){
                    pars = buildParams( CampaignClient.arrOfferings[0], "-1");
                    byte[] out = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.getOfferingPage, pars, false), ""):
                        CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.getOfferingPage, pars, false), "");
                     topScores = "";
                    if( out != null) topScores = new String( out, "UTF-8");

                    if( AppState.client.parseResponse( topScores, false, true)){
                        AppState.client.saveStateString( !AppState.useNextSet ||
                            AppState.newClient || !AppState.hasStartOffering, topScores, 8);

                        handleRows( 2, !AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering);
                    }else{
                        AppState.client.saveStateString(!AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering, "", 8);
                    }

                    pars = buildParams( CampaignClient.arrOfferings[0], "0");
                    out = AppState.connectionMode ==1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.getOfferingPage, pars, false), ""):
                            CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.getOfferingPage, pars, false), "");

                    recentScores = "";
                    if (out != null) {
                         recentScores = new String(out, "UTF-8");
                    }

                    if (AppState.client.parseResponse( recentScores, false, true)) {
                        AppState.client.saveStateString( !AppState.useNextSet
                                || AppState.newClient  || !AppState.hasStartOffering, recentScores, 7
                                );

                        handleRows( 1, !AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering);
                    } else {
                        AppState.client.saveStateString( !AppState.useNextSet
                                || AppState.newClient  || !AppState.hasStartOffering, "", 7 );
                    }
                }else{
                    pars = buildParams( "0", "0");
                    byte[] out = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl( CampaignClient.basePath + AppState.getOfferingPage, pars, false),  "") :
                            CampaignClient.httpRequest( AppState.buildUrl( CampaignClient.rootUrl + AppState.getOfferingPage,  pars,  false), "");
                    allScores = "";
                    if( out != null) allScores = new String( out, "UTF-8");

                    if( AppState.client.parseResponse( allScores, true, true)){
                        AppState.client.saveStateString( !AppState.useNextSet ||
                                AppState.newClient || !AppState.hasStartOffering, allScores, 6);
                       
                        handleRows( 0, !AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering);
                    }
                    else{
                        AppState.client.saveStateString( !AppState.useNextSet ||
                                AppState.newClient || !AppState.hasStartOffering, "", 6); 
                    }
                    Vector mediaData = new Vector();
                    for( int i = 0, count = levelIds.length; i < count; ++i){
                        pars = new String[] { "cn", AppState.clientName, "ca", DataLoader.ids[0],
                                "in", DataLoader.levelIds[i], "w", AppState.screenWidth, "h",
                                AppState.screenHeight};
                        byte[] imageData = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.mediaPage, pars, false), ""):
                                CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.mediaPage, pars, false), "");

                        mediaData.insertElementAt( imageData, i);
                    }

                    if( levelIds.length != 0){
                        AppState.client.saveImages( mediaData, !AppState.useNextSet || AppState.newClient);
                    }
                    pars = buildParams( ids[0], "-1");
                    out = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.getOfferingPage, pars, false),  "") :
                            CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.getOfferingPage, pars, false), "");
                    globalScores = "";
                    if( out != null) globalScores = new String(out, "UTF-8");

                    if( AppState.client.parseResponse( globalScores, false, true))
                    {
                        AppState.client.saveStateString( !AppState.useNextSet ||
                                AppState.newClient || !AppState.hasStartOffering, globalScores,
                                8);

                        handleRows(2, !AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering);
                    }
                    else
                    {
                        AppState.client.saveStateString( !AppState.useNextSet ||
                                AppState.newClient || !AppState.hasStartOffering, "", 8);
                    }

                    pars = buildParams( ids[0], "0");
                    out = AppState.connectionMode ==1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.getOfferingPage, pars, false),  "") :
                            CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.getOfferingPage,  pars, false),  "");
                    friendScores = "";
                    if( out != null) friendScores = new String(out, "UTF-8");

                    if( AppState.client.parseResponse( friendScores, false, true)){
                        AppState.client.saveStateString( !AppState.useNextSet ||
                            AppState.newClient  || !AppState.hasStartOffering, friendScores, 7);

                        handleRows( 1, !AppState.useNextSet || AppState.newClient || !AppState.hasStartOffering);
                    }else{
                        AppState.client.saveStateString( !AppState.useNextSet ||
                                AppState.newClient || !AppState.hasStartOffering, "", 7);
                    }
                }
            }else if( AppState.mode == 3){
                String[] pars = buildParams( CampaignClient.arrOfferings[0], CampaignClient.arrOfferings[1]);
                byte[] out = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath + AppState.getOfferingPage,  pars, false), "") :
                        CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.getOfferingPage, pars, false), "");

                 challengeScores = "";
                if( out != null) challengeScores = new String(out, "UTF-8");

                if( AppState.client.parseResponse( challengeScores, false, true)){
                    AppState.client.saveStateString( AppState.useNextSet,
                            challengeScores, 9);

                    handleRows( 3, AppState.useNextSet);
                }
                else{
                    AppState.client.saveStateString( AppState.useNextSet,
                            "", 9);
                }
            }

            AppState.dataReady = true;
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

        AppState.dataReady = true;
        CampaignClient.bDataLoaderStarted = false;
        
        AppState.setState(1);
    }
    
    public static void reset(){
        DataLoader.levelIds = null;
        DataLoader.labels = null;
        DataLoader.ids = null;
        DataLoader.cachedRows = null;
    }

    private void handleRows( int listKind, boolean forced) throws IOException {
        for( int i = 0, count = Integer.parseInt( ids[6]); i < count; ++i){
            Vector rowData = new Vector();
            rowData = (Vector) cachedRows[i].elementAt( 0);
            dataC = null;
            
            switch( Integer.valueOf( (String) rowData.elementAt( 0)).intValue()){
                case 1: if( !rowData.elementAt( 2).equals( "-1")){
                        String[] pars = {"cn", AppState.clientName, "ca", DataLoader.ids[0], "ii",
                                (String) rowData.elementAt( 2), "w",
                                AppState.screenWidth, "h", AppState.screenHeight};

                        dataA = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath +
                                AppState.mediaPage, pars, false), "") : CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl +
                                AppState.mediaPage, pars, false), "");       

                    if( !rowData.elementAt( 3).equals( "-1")){
                            String[] audioPars = { "cn", AppState.clientName, "ca", DataLoader.ids[0], "ai", (String) rowData.elementAt( 3), "w",
                                 AppState.screenWidth, "h", AppState.screenHeight};

                            if( AppState.connectionMode ==1){
                                dataC = AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath +
                                        AppState.mediaPage, audioPars, false), "");
                            }else{
                                dataC = CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.mediaPage, audioPars, false), "");     
                            }    
                    }
                    

                    if( dataA == null && dataC == null) break;

                    pending = new Vector();
                         

                    if( dataA != null) pending.addElement( dataA);
                    if( dataC != null) pending.addElement( dataC);

                    if( i == 0) AppState.client.saveMediaList( forced, listKind, true, pending);
                    else AppState.client.saveMediaList( forced, listKind, false, pending);
                }
                break;

                case 2: {
                    String[] pars = {"cn", AppState.clientName, "ca", DataLoader.ids[0], "ii",
                        (String) rowData.elementAt( 2), "w",
                        AppState.screenWidth, "h", AppState.screenHeight};

                       dataB = AppState.connectionMode == 1 ? AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath +
                                AppState.mediaPage, pars, false), "") : CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl +
                                AppState.mediaPage, pars, false), "");
                     
                        if( !rowData.elementAt( 3).equals( "-1")){
                            String[] audioPars = { "cn", AppState.clientName, "ca", DataLoader.ids[0], "ai", (String) rowData.elementAt( 3), "w",
                                 AppState.screenWidth, "h", AppState.screenHeight};

                            if( AppState.connectionMode ==1){
                                dataC = AppState.client.socketPost( AppState.buildUrl(CampaignClient.basePath +
                                        AppState.mediaPage, audioPars, false), "");
                            }else{
                                dataC = CampaignClient.httpRequest( AppState.buildUrl(CampaignClient.rootUrl + AppState.mediaPage, audioPars, false), "");     
                            }     
                        }

                    if( dataB == null && dataC == null) break;
                        
                    pending = new Vector();

                    if( dataB != null) pending.addElement( dataB);
                    if( dataC != null) pending.addElement( dataC);

                    if( i == 0) AppState.client.saveMediaList( forced, listKind, true, pending);
                    else AppState.client.saveMediaList( forced, listKind, false, pending);
                }
                break;
                
            }
   
       }
    }

    public static String[] levelIds, labels, ids = new String[8];
    public static Vector[] cachedRows;
    
    private static String[] buildParams( String campaignId, String optionId)    {
        return new String[]{ "cn", AppState.clientName, "s", CampaignClient.arrOffering[0], "ca",
            campaignId, "oi", optionId, "v", "1896", "w", AppState.screenWidth, "h", AppState.screenHeight, "ci", AppState.clientId };
    }
}
