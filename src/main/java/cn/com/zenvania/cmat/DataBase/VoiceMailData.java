/*
 * Stores voice mail records in an SQLite table: caller, time, message text and name, network and
 * local URLs, and download and read flags. The constructor creates the table when it is missing.
 * Incoming mail goes through insertNewRecord, which drops records at or before a stored time gate
 * and records already present for the same caller and time, then calls insertTable. Times are kept
 * as text and compared as strings, both against the gate and in the time-ordered queries. Methods
 * that return a Cursor leave closing it to the caller.
 */
package cn.com.zenvania.cmat.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;

public class VoiceMailData extends AbstractTable {
	
	
	private static boolean isTableExist = false;
	
	// VoiceMail Table
	static final String TABLE_NAME = "voice_mail";
	// table column
	static final String ID = "_id";
	static final String MESSAGE = "message";
	static final String IS_READ = "is_read";
	static final String IS_DOWNLOAD = "is_download";
	static final String CALLER_NUMBER = "caller_number";
	static final String TIME = "time";
	static final String TYPE = "type";
	static final String LOCAL_URL = "local_url";
	static final String NET_URL = "net_url";
	
	static final String MESSAGE_NAME = "msg_name";
	
	static final String TAG = "VoiceMailData";
	
	/**
	 * Needed to read the time gate from shared preferences.
	 */
	private Context mContext = null;
    
    public VoiceMailData(Context ct) {
        super(ct);
        mContext = ct;
        
        if(!isTableExist && !isTableExits()){
        	createTable();
        }
        
    }
    
    public void createTable() {
    	CLog.v("VoiceMailData", ">>>createTable: "+ TABLE_NAME);
    	if(!bCreated)
    	{
    		synchronized(lock) {
    			if(bCreated) return;
    			
    			SQLiteDatabase db = mConn.getConnection();
	            String createSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
	            + " ( "
	            + ID + " INTEGER primary key autoincrement, "
	            + CALLER_NUMBER + " TEXT, "
	            + TIME + " TEXT, "
	            + MESSAGE + " TEXT, "
	            + MESSAGE_NAME + " TEXT, "
	            + NET_URL + " TEXT, "
	            + LOCAL_URL + " TEXT, "
	            + IS_DOWNLOAD + " INTEGER, "
	            + IS_READ + " INTEGER, "
	            + TYPE+ " INTEGER );"
	            ;
	            db.execSQL(createSQL);
	            
	            bCreated = true;
    		}//synchronized
    		CLog.v("VoiceMailData", ">>>createTable "+ TABLE_NAME+" finished.");

    	}
    }
    
    public boolean isTableExits()
    {
    	// Asks the connection directly rather than going through the AbstractTable helper.
    	return mConn.isTableExits(TABLE_NAME);
    }
    
    
    // insert one voice mail
    public long insertNewRecord(String callerNumber, 
    		String time, String msgName, String msgUrl
    		)
    {
    	// get latest records from those has been deleted.
    	SharedPreferences settings = mContext.getSharedPreferences("voice_mail_preference", 0);
    	// Mode 0 is MODE_PRIVATE; when the key has never been written, the built-in default gate
    	// is used.
    	String timeGate = settings.getString("latest_update_time", "2000-01-01 01:00:00");

    	// is a new record?
    	if(time.compareTo(timeGate)<=0) // no
    	{
    		// 0 means "not inserted". Autoincrement ids start at 1, so 0 is never a real row id,
    		// while a failed insert returns -1.
    		return 0;
    	}
    	
    	boolean bExists = hasVoiceMailRecord(callerNumber, time);
    	
        if( !bExists )
        {
        	// A record from the network starts with an empty local URL and message, and with both
        	// flags at 0.
        	return insertTable(callerNumber, time, msgName, msgUrl, "", "", 0, 0);
        }
        
        return 0;
    }
    
    
    public long insertTable(String callerNumber, 
    		String time, String msgName, String msgUrl, String localUrl, String message, int download_flag, int read_flag) {
    	
    	// The shared unread counter is increased on every call, before the insert, whatever
    	// read_flag is and whether the insert succeeds; the type column is never written.
    	Globe.VOICE_NO_READ++;
    	
        ContentValues values = new ContentValues();
        values.put(CALLER_NUMBER, callerNumber);
        values.put(MESSAGE, message); // message content
        values.put(MESSAGE_NAME, msgName);    // message name
        values.put(NET_URL, msgUrl);              // net url
        values.put(LOCAL_URL, localUrl);    // local url
        values.put(TIME, time); 
        values.put(IS_DOWNLOAD, download_flag); // is download local?
        values.put(IS_READ, read_flag);     // is read?
        long rowId = mConn.getConnection().insert(TABLE_NAME, null, values);
        
        return rowId;
    }
    

    public Cursor getVoiceMessageByName(String messageName)
    {
    	String[] columns = new String[] {ID, CALLER_NUMBER, MESSAGE, MESSAGE_NAME, NET_URL, 
        		LOCAL_URL, TIME, IS_DOWNLOAD, IS_READ};
        String selection = MESSAGE_NAME + "=?";
        String[] selectionArgs = { messageName };

        SQLiteDatabase db = mConn.getConnection();
        // This is a DISTINCT query; the caller closes the cursor.
        Cursor mCursor = db.query(true, TABLE_NAME, columns, selection, selectionArgs,
                null, null, null, null);
        
        return mCursor;
    }
    
    // mark one voice mail as downloaded by id
    public boolean setVoiceDownloaded(int rowId) {
        String whereClause = ID + "=?";
        String[] whereArgs = { Integer.toString(rowId) };
        
        ContentValues values = new ContentValues();
        values.put(IS_DOWNLOAD, 1);
        
        int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause,
                whereArgs);
        
        return ret > 0;
    }
    
    // get one voice mail by id
    public Cursor getVoiceMessage(int rowId) {
    	SQLiteDatabase db = mConn.getConnection();
        String[] columns = new String[] {ID, CALLER_NUMBER, MESSAGE, MESSAGE_NAME, NET_URL, 
        		LOCAL_URL, TIME, IS_DOWNLOAD, IS_READ};
        String selection = ID + "=?";
        String[] selectionArgs = { Integer.toString(rowId) };

        Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs,
                null, null, null);
        
        return c;
    }
    
    // get all voice mail
    public Cursor getAllVoiceMessage() {
    	SQLiteDatabase db = mConn.getConnection();
        String[] columns = new String[] {ID, CALLER_NUMBER, MESSAGE, MESSAGE_NAME, 
        		NET_URL, LOCAL_URL, TIME, IS_DOWNLOAD, IS_READ};
        // Text sort, newest first when all times share the fixed-width layout.
        String orderBy = "time  desc";
        
        Cursor c = db.query(TABLE_NAME, columns, null, null,
                null, null, orderBy);
        
        return c;
    }
    
    
    // get numbers of messages which is not read before 
    public int getNotReadNum() {
    	SQLiteDatabase db = mConn.getConnection();
        String[] columns = new String[] { ID, IS_READ };
        String selection = IS_READ + "=?";
        // Unread means is_read 0; only the count is used and the cursor is closed before
        // returning.
        String[] selectionArgs = { "0" };

        Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, ID + " desc");

        int rows = c.getCount();
        
        c.close();
        return rows;
    }
    
    // delete one record
    public void delVoiceMessage(int id) {
    	SQLiteDatabase db = mConn.getConnection();
    	
        String whereClause = ID + "=?";
        String[] whereArgs = { Integer.toString(id) };
    	
        db.delete(TABLE_NAME, whereClause, whereArgs);
    }
    
    // delete all records
    public void delAllVoiceMessage() {
        // A null where clause deletes every row.
        mConn.getConnection().delete(TABLE_NAME, null, null);
    }    
    
    // 更新downloaded
    public boolean updateVoiceDownload(String messageName) {
        // Marks every row with this message name; the result is true when at least one row
        // changed.
        String whereClause = MESSAGE_NAME + "=?";
        String[] whereArgs = { messageName };
        
        ContentValues values = new ContentValues();
        
        values.put(IS_DOWNLOAD, 1);
        
        int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause,
                whereArgs);
        
        return ret > 0;
    }    
    
    // whether a record with the same caller and time exists
    public boolean hasVoiceMailRecord(String callerNumber, String time)
    {
    	SQLiteDatabase db = mConn.getConnection();
        String[] columns = new String[] { ID};
        String selection = CALLER_NUMBER + "=? "
        		+ " AND " + TIME + "=?"
        		;
        String[] selectionArgs = { callerNumber, time};

        Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs,
                null, null, null);

        int rows = c.getCount();

        c.close();
        
        // True when at least one row has the same caller and time.
        if(rows > 0) return true;
        
        return false;
    }
    
    public void setReadAllVocieMails()
    {
    	SQLiteDatabase db = mConn.getConnection();
        ContentValues values = new ContentValues();
        values.put(IS_READ, 1);
        // A null where clause marks every row as read.
        db.update(TABLE_NAME, values, null, null);
    }
    
    
    
    public String getLatestRecordDate()
    {
    	SQLiteDatabase db = mConn.getConnection();
        String[] columns = new String[] { ID, TIME};

        // In descending time order, the first row is the newest.
        Cursor c = db.query(TABLE_NAME, columns, null, null,
                null, null, TIME + " desc");

        String latestTime = "2000-01-01 01:00:00";
        String tempTime = null;
        if(c.moveToNext())
        {
        	tempTime = c.getString(c.getColumnIndex(TIME));
        }
        c.close();
        
        // An empty table returns the default, which equals the default gate used in
        // insertNewRecord.
        if(tempTime!=null) latestTime = tempTime;
        
        return latestTime;
    }
}
