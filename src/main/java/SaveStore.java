/*
 * Keeps a fixed 985-byte buffer that is saved to and loaded from record 1 of the "pearlago" record
 * store, with accessors for single bytes and big-endian ints at byte offsets. open must run first:
 * it creates the store if needed and returns false when the store has no records. In that case
 * save adds a first record instead of replacing record 1. load succeeds only when record 1 is
 * exactly the buffer's size.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {

    private RecordStore store;

    private int recordCount;

    private byte[] buffer;

    public SaveStore(){
        buffer = new byte[985];
        store = null;
        recordCount = 0;
    }
    public final boolean open(){
        try{
            store = RecordStore.openRecordStore("pearlago", true);
            if( store == null) return false;
            
            recordCount = store.getNumRecords();
            if( recordCount <= 0) return false;

            return true;
        }
        catch( RecordStoreException e){
            return false;
        }
    }
    public final byte getByte( int index)
    {
        return buffer[index];
    }

    public final void setByte( int index, byte value)
    {
        buffer[index] = value;
    }

    public final int getInt( int index)
    {
        // Most significant byte first, read from index through index+3; masking with 0xff stops
        // sign extension. Example: bytes 0, 0, 1, 0xff give 511.
        return (buffer[index] & 0xff)   << 24 |
                (buffer[index + 1] & 0xff) << 16 |
                (buffer[index + 2] & 0xff) << 8 |
                (buffer[index + 3] & 0xff);
    }

    public final void setInt( int index, int value)
    {
        buffer[index  ] = (byte)(value >>> 24);
        buffer[index + 1] = (byte)(value >> 16);
        buffer[index + 2] = (byte)(value >> 8);
        buffer[index + 3] = (byte)(value);
    }

    public final boolean load(){
        try{
            if( (store == null) || recordCount == 0) return false;
            
            int bytesLoaded;

            // If the record size doesn't match, don't load.
            if( store.getRecordSize( 1) != buffer.length) return false;

            bytesLoaded = store.getRecord( 1, buffer, 0);

            if( bytesLoaded != buffer.length) return false;
            return true;
        }
        catch( RecordStoreException e){
            // There was a problem loading data, so don't bother continuing
            return false;
        }
    }
    public final boolean save()
	{
        if( store == null) return false;

        try
        {
            // recordCount holds the count read in open; zero means record 1 did not exist at that
            // time.
            if( recordCount == 0) store.addRecord( buffer, 0, buffer.length);
            else store.setRecord( 1, buffer, 0, buffer.length);

            return true;
        }
        catch( RecordStoreException e)
        {
            return false;
        }
    }
    public final void close(){
        try
        {
            if (store == null) return; 
			store.closeRecordStore();
        }
        catch( RecordStoreException e){}
    }

}
