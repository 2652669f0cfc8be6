/*
 * Keeps a list of ring tones in an SQLite table, each row with a name, URL, description, type, a
 * download flag (0 or 1) and a set time. The constructor creates the table when the checks find it
 * missing, so callers can use the other methods right after construction. Rows are found either by
 * _id, passed as a string, or by ring name. Methods keyed by name change every row with that name,
 * except updateList, which rewrites only the first. Methods that return a Cursor leave closing it
 * to the caller.
 */
package cn.com.zenvania.cmat.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.zenvania.cmat.utils.CLog;

public class SpecificToneListDataBase extends AbstractTable {

    
    static final String TAG = "SpecificToneListDataBase";

    static final String TABLE_NAME = "specific_tone";
    
    public static final String RING_NAME = "ring_name";
    public static final String RING_URL = "ring_url";
    public static final String RING_DESC = "ring_desc";
    public static final String RING_TYPE = "ring_type";
    public static final String TAB_TYPE = "tab_type";
    public static final String IS_DOWNLOAD = "is_download"; // 0:not downloaded, 1:downloaded
    public static final String SET_TIME = "set_time";
    static final String ID = "_id";
    
    
    String latestTime = "2000-01-01 01:00:00";
    private static boolean  isTableExist = false;
    
    public SpecificToneListDataBase(Context ct) {

        super(ct);
        // The table is created only when the static flag is false and the existence check also
        // reports it missing.
        if(!isTableExist && !isTableExits()){
        	createTable();
        }
    }

    public void createTable() {
    	CLog.v("Specific", ">>>createTable111: "+ TABLE_NAME);
        // Same double-checked pattern as the other tables: the re-check inside the lock stops a
        // second thread from running the CREATE again.
        if (!bCreated) {
            synchronized (lock) {
                if (bCreated)
                    return;
                
                SQLiteDatabase db = mConn.getConnection();

                String createSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
                        + ID + " INTEGER primary key autoincrement, "
                        + TAB_TYPE + " INTEGER , "
                        + RING_NAME + " TEXT , "
                        + RING_URL + " TEXT, "
                        + RING_DESC + " TEXT, "
                        + RING_TYPE + " INTEGER, "
                        + SET_TIME + " TEXT, "
                        + IS_DOWNLOAD + " INTEGER )";
                 // CREATE TABLE IF NOT EXISTS makes a repeated call harmless when the table is
                 // already there.
                 db.execSQL(createSQL);                 
                                  
                bCreated = true;
            }
        }
    }
    
    
    public long insertTable( String ringName, String ringUrl, String ringDesc, String ringType) {
    	CLog.v("Specific", ">>>insert: url="+ringUrl + "  desc ="+ ringDesc+"  type="+ringType+ "name = "+ ringName);
        ContentValues values = new ContentValues();
        values.put(RING_NAME, ringName);
        values.put(RING_URL, ringUrl);
        values.put(RING_DESC, ringDesc);
        values.put(RING_TYPE, ringType); 
        // New rows start as not downloaded, and set_time gets a blank placeholder instead of null;
        // tab_type is not set here and stays null.
        values.put(IS_DOWNLOAD, 0);
        values.put(SET_TIME, " \t");
        
        long toneId = mConn.getConnection().insert(TABLE_NAME, null, values);

        return toneId;
    }
    
    public Cursor getAllSpecificTone() {
       
    	 SQLiteDatabase db = mConn.getConnection();
    	
    	 String[] columns = new String[] {ID, RING_NAME, RING_URL,RING_DESC, RING_TYPE, TAB_TYPE, IS_DOWNLOAD, SET_TIME};
         
         // set_time is text, so the ordering is by string comparison. The placeholder starts with
         // a space, which sorts below digits, so in descending order rows never set come after any
         // set time that starts with a digit.
         Cursor cursor =  db.query(TABLE_NAME, columns, null, null,null, null,SET_TIME +" desc");
         
         return cursor;
    }
    
    //根据id查询铃声记录
    public Cursor getSpecficToneById(String rowId) {
    	
    	 SQLiteDatabase db = mConn.getConnection();
    	
    	 // This projection leaves out tab_type, unlike getAllSpecificTone; the caller closes the
    	 // cursor.
    	 String[] columns = new String[] {ID, RING_NAME, RING_URL,RING_DESC, RING_TYPE,IS_DOWNLOAD, SET_TIME};
         
    	 String selection = ID + "=?";
         String[] selectionArgs = { rowId };


         Cursor c =  db.query(TABLE_NAME, columns, selection, selectionArgs,
                 null, null, null);
         
         return c;
    }
    
    
    public boolean insertList(String key, String condition) {

        // query item exits
        String[] columns = new String[] { ID, RING_NAME, RING_URL,RING_DESC, RING_TYPE,IS_DOWNLOAD, SET_TIME};
        // Only checks whether a row whose column key equals condition exists; nothing is inserted.
        // key is spliced into the SQL as a column name.
        String selection = key + "=?";
        String[] selectionArgs = { condition };

        boolean bExist = false;		
		SQLiteDatabase db = mConn.getConnection();
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null,
				null, null);
		int rows = c.getCount();

		if (c != null && rows > 0) {
			// 已保存该铃声链接了，不需要再保存了
			// Needn't insert it
			bExist = true;
			c.close();
		} else {

			c.close();

		}

		return bExist;
	}
    
    
    public boolean updateSpecficToneDownload(String messageName) {
    	String whereClause = RING_NAME + "=?";
        String[] whereArgs = { messageName };    	
        
    	ContentValues values = new ContentValues();
        
        // Marks every row with this ring name; the result is true when at least one row changed.
        values.put(IS_DOWNLOAD, 1); // 1:downloaded 
        
        int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause,
                whereArgs);
        
        return ret > 0;
    }
    
    
    
    public void updateList(String ringName, String ringUrl, String ringDesc, String ringType) {
    	CLog.v("SpecificToneListDataBase", "updateList="+ ","+ringName+","+ringUrl+","+ringDesc+","+ringType);
    	String[] columns = new String[] { ID, RING_NAME, RING_URL,RING_DESC, RING_TYPE,IS_DOWNLOAD, SET_TIME};
 
		// 根据铃声名称查询记录
		String selection = RING_NAME + "=?";
		String[] selectionArgs = { ringName };
		SQLiteDatabase db = mConn.getConnection();
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs,
				null, null, null);
		c.moveToFirst();
		// Uses the first row with this name, which is expected to exist; the name, download flag
		// and set time stay unchanged.
		int id = c.getInt(c.getColumnIndex(ID));
		c.close();
		ContentValues values = new ContentValues();
		values.put(RING_URL, ringUrl);
		values.put(RING_DESC, ringDesc);
		// ringType is a string going into an INTEGER column; SQLite's type affinity stores numeric
		// text such as "2" as the integer 2.
		values.put(RING_TYPE, ringType);
		String whereClause = ID + "=?";
		String[] whereArgs = { Integer.toString(id) };
		db.update(TABLE_NAME, values, whereClause, whereArgs);

	}
    
    public boolean setToneNoDownload(String rowId) {
    	String whereClause = ID + "=?";
        String[] whereArgs = { rowId };
            	
    	ContentValues values = new ContentValues();
                
        // Matched by _id; the result is false when no row has that id.
        values.put(IS_DOWNLOAD, 0); // 1:downloaded, 0: not downloaded
        
        int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause,
                whereArgs);
        
        return ret > 0;
    }
    
    
    public boolean setToneDownloaded(String rowId) {
    	String whereClause = ID + "=?";
        String[] whereArgs = { rowId };
            	
    	ContentValues values = new ContentValues();
                
        values.put(IS_DOWNLOAD, 1); // 1:downloaded, 0: not downloaded
        
        int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause,
                whereArgs);
        
        return ret > 0;
    }
    
    public boolean setTone(String ringName, String setTime) {
    	String whereClause = RING_NAME + "=?";
        String[] whereArgs = { ringName };
            	
    	ContentValues values = new ContentValues();
                
        // Every row with this name gets setTime, which sets its position in getAllSpecificTone's
        // ordering.
        values.put(SET_TIME, setTime);
        
        int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause,
                whereArgs);
        
        return ret > 0;
    }
    
  
    public boolean isTableExits() {
        return super.isTableExits(TABLE_NAME);
    }

    public void close() {
        super.close();
    }

}
