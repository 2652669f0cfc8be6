/*
 * Keeps a per-caller summary of missed calls in its own SQLite table, with one row per caller
 * number. Each row holds the latest call time, a count, and read and expanded flags. The
 * constructor drops any earlier copy of the table once, guarded by a preference flag, then creates
 * it; every other method reaches the database through the inherited connection. New calls enter
 * through insertNewRercord, which ignores times at or before a stored cutoff and then either
 * inserts a row or refreshes the existing one through updateCallSize. Times are stored as text and
 * sorted and compared as strings, so they must all share one fixed-width date-time format for
 * string order to match time order.
 */
package cn.com.zenvania.cmat.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.DateTimeUtil;
import cn.com.zenvania.cmat.utils.PreferencesUtils;

public class MissedCallData_preview extends AbstractTable {

    public static final String TABLE_NAME = "missed_call_preview";
    
    /**
     * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, which still fits in an int (the limit is about 2.1
     * billion).
     */
    public final static int TWO_DAYS = 2 * 24 * 60 * 60 * 1000;// 2 days
    
    private static boolean isTableExist = false;
    static final String ID="_id"; 
    static final String CALLER_NUMBER="caller_number";
    static final String TIME="time";
    static final String SIZE="size";
    static final String IS_READ="is_read";
    static final String IS_EXPANDED = "is_expanded";

    private Context mContext;
    /**
     * A separate table, used only by querySize to count matching rows.
     */
    private MissedCallData dbMissedCall;
    static final String TAG ="MissedCallData_preview";

    public MissedCallData_preview(Context ct){
		super(ct);
		this.mContext = ct;

        // drop the old table once, then remember it in the preferences
        PreferencesUtils pu = new PreferencesUtils(mContext,"delete_missed_table_name");
        // The flag defaults to false, so the first construction with this preference store drops
        // the table if it is present. Once the flag is stored as true, later constructions skip
        // the drop.
        boolean isExits = pu.getBoolean("missedCallDataPrviewDelete", false);
        if(!isExits){
            if(isTableExits()){
                CLog.d(TAG,"ISTABLEEXITS");
                delTable();
            }
            pu.putBoolean("missedCallDataPrviewDelete", true);
        }

        // Creation follows the drop, so the table exists with the current columns before any query
        // runs.
        if (!isTableExist && !isTableExits()) {
        	CLog.d(TAG,"createTable");
            createTable();
        }
        // Built after the table work so that querySize can use it.
        dbMissedCall = new MissedCallData(mContext);
	}
    
    public void createTable(){
    	CLog.v(TAG,">>>createTable: "+TABLE_NAME);
        if(bCreated){
        	return;
        }
        // Double-checked: the unlocked test of the inherited bCreated flag avoids taking the lock
        // on the common path. The second test inside the lock stops two threads that both passed
        // the first test from both running the statement.
        synchronized (lock) {
        	if(bCreated){
        		return;
        	}
			SQLiteDatabase db = mConn.getConnection();
			// IS_READ and IS_EXPANDED hold 0 or 1 as integers; queryIsExpanded reads them back as
			// the text "1".
			String createSQL = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ( "+ ID+" INTEGER primary key autoincrement, "
			+ CALLER_NUMBER+" TEXT, "+TIME+" TEXT, "+ SIZE+" INTEGER, "+IS_EXPANDED+" INTEGER, "+IS_READ+" INTEGER);";
			db.execSQL(createSQL);
			// Set only after execSQL returns, so a statement that throws leaves the next call free
			// to try again.
			bCreated = true;
		}
        CLog.v(TAG,">>>createTable "+TABLE_NAME+" finished.");
    }
    
    public boolean isTableExits() {
        return mConn.isTableExits(TABLE_NAME);
    }
    
    //insert the table
    public long insertTable(String callerNum, String time, int size){
        ContentValues  values = new ContentValues();
        values.put(CALLER_NUMBER, callerNum);
        values.put(TIME, time);
        values.put(SIZE, ""+size);
        values.put(IS_READ, 0);
        values.put(IS_EXPANDED, 0);
        
        long rowId = mConn.getConnection().insert(TABLE_NAME, null, values);
    	return rowId;
    }

    // insert record to the table if is the latest one
    public long insertNewRercord(String callerNum, String time)
    {
    	SharedPreferences settings= mContext.getSharedPreferences("missed_call_preference", Context.MODE_PRIVATE);
	    // The fallback gate applies when no update time has been saved yet.
	    String timeGate = settings.getString("latest_update_time", "2000-01-01 01:00:00");
	    
    	// The comparison is lexicographic: a call time equal to or older than the gate is dropped
    	// and 0 is returned. With the fallback gate, a time equal to it returns 0, while a time
    	// one second later goes on.
    	if(time.compareTo(timeGate)<=0)
    	{
    		return 0l;
    	}
    	
    	// Zero matching rows means a new caller, which is inserted with count 1. Otherwise the
    	// existing row is refreshed by updateCallSize, which checks the same gate again.
    	if (queryCallerNum(callerNum) <= 0) {
    		CLog.d(TAG,"insertTable="+callerNum);
    		insertTable(callerNum, time, 1);
    	}else{
    		CLog.d(TAG,"insertTable="+callerNum);
        	updateCallSize(callerNum, time);
    	}
    	// Returns -1 whenever the call passed the gate, whether it was inserted or updated, and
    	// never the new row id.
    	return -1;
    }

    /*
     * query if there are same CallerNum in the table
    */
    public int queryCallerNum(String callerNum) {
    	SQLiteDatabase db = mConn.getConnection();
    	
        String[] columns = new String[1];
        
        columns[0]=CALLER_NUMBER;
         
        String sqlCondition = CALLER_NUMBER + "=?";
    	String[] selectionArgs=new String[1];
    	selectionArgs[0] = callerNum;

    	Cursor c = db.query(TABLE_NAME,columns, sqlCondition, selectionArgs,null,null,null);
    	int n=c.getCount();
    	
    	if (c!=null && n>0) {
    		c.close();
    		return n;
    	}
    	
        c.close();
    	return 0;
    }

    /**
     * Rows come sorted by TIME ascending and the loop keeps overwriting flag, so the result is the
     * flag of the row with the greatest time for this caller. The integer 1 reads back as the
     * string "1"; any other value, or no row at all, gives false.
     */
    public boolean queryIsExpanded(String callerNum) {
    	SQLiteDatabase db = mConn.getConnection();
    	
        String[] columns = new String[1];
        
        columns[0]=IS_EXPANDED;

        String sqlCondition = CALLER_NUMBER + "=?";
    	String[] selectionArgs=new String[1];
    	selectionArgs[0] = callerNum;

    	Cursor c = db.query(TABLE_NAME,columns, sqlCondition, selectionArgs, null, null, TIME);
    	int n=c.getCount();
    	String flag = null;
    	
    	if (c!=null && n>0) {
    		while(c.moveToNext()) {
    			flag = c.getString(c.getColumnIndex(IS_EXPANDED));
    	    }
    	}
    	c.close();

    	if ((flag != null) && flag.equals("1")) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Clears the expanded flag on every row, because a null where clause matches all rows.
     */
    public void setDisableExpanded() {
    	SQLiteDatabase db = mConn.getConnection();
    	ContentValues  values = new ContentValues();
    	values.put(IS_EXPANDED, 0);
    	
    	db.update(TABLE_NAME, values, null, null);
    }

    /**
     * Counts the rows of the cursor that MissedCallData.querySameNum returns for this number, not
     * this table's SIZE column. The cursor is closed here.
     */
    public int querySize(String callerNum) {
    	Cursor c = dbMissedCall.querySameNum(callerNum);
    	int size = c.getCount();
    	c.close();
    	return size;
    }
    
    //query the all the table
    public Cursor queryTable(){
        SQLiteDatabase db = mConn.getConnection();
        
        String[] columns = new String[6];
        columns[0]=ID;
        columns[1]=CALLER_NUMBER;
        columns[2]=TIME;
        columns[3]=SIZE;
        columns[4]=IS_READ;
        columns[5]=IS_EXPANDED;
                
    	Cursor c = db.query(TABLE_NAME,columns, null, null, null, null,TIME+" desc");
    	c.getCount();
    	return c;
    }

    /**
     * Deletes every row with this number; the count of removed rows is discarded.
     */
    public void deleteRow(String callerNum) {
        SQLiteDatabase db = mConn.getConnection();
        String sqlCondition = CALLER_NUMBER + "=?";
        String[] whereValue = {callerNum};
        db.delete(TABLE_NAME, sqlCondition, whereValue);
	}
    
    /**
     * True only when at least one row was removed, so an empty table gives false, as does a null
     * connection.
     */
    public boolean deleteAll() {
        if(mConn!=null){
        	return mConn.getConnection().delete(TABLE_NAME, null, null)>0;
        }else 
        	return false;
    }
    
    // get num that isread is 0
    public int getNotReadNum(){
    	SQLiteDatabase db = mConn.getConnection();
    	
        String[] columns = new String[2];
        columns[0]=ID;
        columns[1]=IS_READ;
         
        String sqlCondition = IS_READ + "=?";
    	String[] selectionArgs=new String[1];
    	selectionArgs[0] = "0";
    	
    	Cursor c = db.query(TABLE_NAME,columns, sqlCondition, selectionArgs, null,null, ID+" desc");
    	int n=c.getCount();
    	c.close();
    	return n;
    }
    
    //update isread to 1 according to the row id
    public boolean updateIsRead(String id){
        String sqlCondition = ID + "=?";
        String[] whereValue = {id};

    	ContentValues  values = new ContentValues();
    	values.put(IS_READ, 1);

    	int ret = mConn.getConnection().update(TABLE_NAME,values, sqlCondition, whereValue);

    	return ret > 0;
    }

    /**
     * Same as updateIsRead but matched by caller number, so every row with that number is marked.
     */
    public boolean updateRead(String callerNum){
        String sqlCondition = CALLER_NUMBER + "=?";
        String[] whereValue = {callerNum};

    	ContentValues  values = new ContentValues();
    	values.put(IS_READ, 1);

    	int ret = mConn.getConnection().update(TABLE_NAME,values, sqlCondition, whereValue);

    	return ret > 0;
    }

    /**
     * The flag is stored as given; queryIsExpanded treats only 1 as expanded.
     */
    public boolean updateIsExpanded(String callerNum, int flag){
        String sqlCondition = CALLER_NUMBER + "=?";
        String[] whereValue = {callerNum};

    	ContentValues  values = new ContentValues();
    	values.put(IS_EXPANDED, flag);

    	int ret = mConn.getConnection().update(TABLE_NAME,values, sqlCondition, whereValue);

    	return ret > 0;
    }

    //update size according to the caller number
    public boolean updateSize(String callerNum, String Size){
        String sqlCondition = CALLER_NUMBER + "=?";
        String[] whereValue = {callerNum};

    	ContentValues  values = new ContentValues();
    	values.put(SIZE, Size);

    	int ret = mConn.getConnection().update(TABLE_NAME,values, sqlCondition, whereValue);

    	return ret > 0;
    }
    
    /**
     * Removes callers whose stored time is older than the cutoff that DateTimeUtil.getBeforeDate
     * derives from the current time and TWO_DAYS. The scan walks rows oldest first and deletes by
     * caller number, so each such caller loses all of its rows. Nothing happens when the current
     * time string is null.
     */
    public void saveTwoDaysData(){
        String systemTime=DateTimeUtil.getStringDate();
        String before_two_days_time=null;
        if(systemTime!=null){
        	before_two_days_time=DateTimeUtil.getBeforeDate(systemTime,TWO_DAYS);
	        CLog.d(TAG, "saveTwoDaysData  before="+before_two_days_time);
	        
	        Cursor c = getAllMissed();
	        while (c.moveToNext()) {
	        	String time = c.getString(c.getColumnIndex(TIME));
	        	String caller = c.getString(c.getColumnIndex(CALLER_NUMBER));
	        	CLog.d(TAG, "save="+time);
	        	// This is a string comparison: strictly earlier times are deleted, and a time
	        	// equal to the cutoff is kept.
	        	if(time.compareTo(before_two_days_time)<0){
	        		CLog.d(TAG, "saveTwoDaysData delete="+caller);
	        		deleteRow(caller);
	        	}
	        }
	        c.close();
        }
    	
    }
    
    /**
     * Overwrites TIME for every row of this caller with no ordering check. Unlike updateCallSize,
     * it leaves IS_READ untouched.
     */
    public void updateCurrentTime(String callerNum,String nowTime){
    	SQLiteDatabase db = mConn.getConnection();

    	ContentValues values = new ContentValues();
    	values.put(TIME, nowTime);

    	String sqlCondition = CALLER_NUMBER + "=?";
    	String[] whereValue={callerNum};

    	db.update(TABLE_NAME, values, sqlCondition, whereValue);
    }
    
    //get the latest missedcalls date
    public String getLatestRecordDate(){
    	CLog.v(TAG,"getLatestRecordDate");
    	SQLiteDatabase db = mConn.getConnection();
        
        String[] columns = new String[2];
        columns[0]=ID;
        columns[1]=TIME;
                 
    	Cursor c = db.query(TABLE_NAME,columns, null, null, null, null,TIME+" desc");
    	String tempTime=null;
        String latestTime=null;
        
    	CLog.d(TAG,"cursor size="+c.getCount());
    	// Rows are sorted newest first, so the loop reads only the first row and breaks. An empty
    	// table leaves tempTime null, and null is returned.
    	while(c.moveToNext()){
    		tempTime=c.getString(c.getColumnIndex(TIME));
    		CLog.d(TAG,"latestTime="+tempTime);
    		break;
    	}
        c.close();

    	if(tempTime != null){
    		latestTime = tempTime;
    	}
    	return latestTime;
    }
    
    /**
     * Returns an open cursor of id, time and number, sorted oldest first. The caller must close
     * it, as saveTwoDaysData does.
     */
    public Cursor getAllMissed(){
    	SQLiteDatabase db = mConn.getConnection();
        
        String[] columns = new String[3];
        columns[0]=ID;
        columns[1]=TIME;
        columns[2]=CALLER_NUMBER;
                 
    	Cursor c = db.query(TABLE_NAME,columns, null, null, null, null,TIME);
    	
    	return c;
    }
    
    // update time and unread flag of a caller if the new time is newer
    public void updateCallSize(String num, String time){
    	SharedPreferences settings=mContext.getSharedPreferences("missed_call_preference", Context.MODE_PRIVATE);
	    String timeGate = settings.getString("latest_update_time", "2000-01-01 01:00:00");

    	// Checks the gate again so that direct callers get the same cutoff as insertNewRercord.
    	if(time.compareTo(timeGate)<=0)
    		return;
    	
    	SQLiteDatabase db = mConn.getConnection();
        
        String[] columns = new String[2];
        columns[0]=ID;
        columns[1]=TIME;
        
        String sqlCondition = CALLER_NUMBER + "=?";
    	String[] selectionArgs=new String[1];
    	selectionArgs[0]=num;
                 
    	// The newest stored time for this caller comes first, and only that row is read.
    	Cursor c = db.query(TABLE_NAME,columns, sqlCondition, selectionArgs, null,null, TIME+" desc");
    	String currentTime=null;
        while(c.moveToNext()){
        	currentTime=c.getString(c.getColumnIndex(TIME));
        	break;
        }
        c.close();
        
        // Equal times still update, so repeating a call time resets IS_READ to 0. The SIZE column
        // is not changed here.
        if(time.compareTo(currentTime)>=0){
        	ContentValues  values = new ContentValues();
        	values.put(CALLER_NUMBER, num);
        	values.put(TIME, time);
        	values.put(IS_READ, 0);
           
        	String where = CALLER_NUMBER+"=?";
        	String[] selectionArgsWhere=new String[1];
        	selectionArgsWhere[0]=num;
        	db.update(TABLE_NAME, values, where, selectionArgsWhere);

        }
    }

    
    /**
	 * 删除missed call preview表
	 */
	public void delTable(){
		// A plain DROP TABLE fails when the table is absent, which is why the constructor checks
		// that the table exists before calling this.
		String deleteTableName = "drop table " + TABLE_NAME;
		
		SQLiteDatabase db = mConn.getConnection();
		
		db.execSQL(deleteTableName);
	}
}
