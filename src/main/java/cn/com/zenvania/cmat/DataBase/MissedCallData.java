/*
 * Keeps the local SQLite table of missed calls, one row per caller and time string with read,
 * filtered and type flags, on top of the connection, lock and bCreated flag inherited from
 * AbstractTable. Construction first drops any existing table while a preference flag is unset,
 * sets that flag, then creates the table if it is absent. Inserts pass a stored latest-update-time
 * gate and an exact caller-plus-time duplicate check. The other methods query, mark read or
 * filtered, or delete rows. Times are text and are compared and sorted as strings, so results are
 * only ordered correctly when every time has the same fixed layout as TIME_FORMAT.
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

/*本地表*/
public class MissedCallData extends AbstractTable {
	static final String TAG = "MissedCallData";
	public static final String TABLE_NAME = "missed_call";

	static final String ID = "_id";
	static final String CALLER_NUMBER = "caller_number";
	static final String TIME = "time";
	static final String TYPE = "type";	
	static final String IS_READ = "is_read"; 
	static final String IS_FILTER = "is_filter";
	public static final int REMOTE_MISSED_CALL_RECORD = 1; //服务器
	public static final int LOCAL_MISSED_CALL_RECORD = 2;  //本地
	private static boolean isTableExist = false; // 表是否存在
	/**
	 * Default for the stored latest-update time, and the length template that getValidTimeLength
	 * checks times against.
	 */
	public static final String TIME_FORMAT = "2000-01-01 01:00:00"; //时间的格式
	private Context mContext;
	/**
	 * 1000*60*60*24*2 = 172,800,000 ms, which still fits in an int.
	 */
	public final static int TWO_DAYS = 1000*60*60*24*2;//表中数据的保留时长(毫秒)

	public MissedCallData(Context ct) {
		super(ct);
		mContext = ct;
		// The flag lives in its own preferences file, so the drop below happens only while that
		// file has no true value under this key.
		PreferencesUtils pu = new PreferencesUtils(mContext,"delete_missed_table_name")  ;
		boolean isExits = pu.getBoolean("missedCallDataDelete", false) ;
		// Drops the old table once, then remembers it, so later instances keep the records.
		if(!isExits){
			// Checking existence first is needed because delTable issues DROP TABLE without IF
			// EXISTS, which fails on a missing table.
			if(isTableExits()){
				CLog.d(TAG, "ISTABLEEXITS");
				delTable() ;
			}
			pu.putBoolean("missedCallDataDelete", true) ;
		}
		
		// Runs after a possible drop, so a table dropped just above is recreated in the same
		// constructor.
		if (!isTableExist && !isTableExits()) {
			CLog.d(TAG, "createTable");
			createTable();
		}
	}

	@Override
	public void createTable() {
		CLog.v(TAG, ">>>createTable: " + TABLE_NAME);
		// Checked once without the lock and again inside it, so concurrent callers run the CREATE
		// only once.
		if (bCreated)
			return;
		synchronized (lock) {
			if (bCreated)
				return;

			SQLiteDatabase db = mConn.getConnection();
			// IF NOT EXISTS keeps the statement harmless when the table is already there but
			// bCreated is still false.
			String createSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
			+ ID+ " INTEGER primary key autoincrement, "
			+ CALLER_NUMBER + " TEXT, "
			+ TIME + " TEXT, "
			+ TYPE + " INTEGER, "
			+ IS_FILTER+" INTEGER, "
			+ IS_READ+" INTEGER);";

			db.execSQL(createSQL);
			bCreated = true;
		}

		CLog.v(TAG, ">>>createTable " + TABLE_NAME + " finished.");
	}

	@Override
	public boolean isTableExits() {
		return mConn.isTableExits(TABLE_NAME);
	}

	/*往本地表中插入一条新纪录*/
	public long insertNewRercord(String caller, String time, int type, String filter)
	{		
		SharedPreferences sp = mContext.getSharedPreferences("missed_call_preference", 0);
		// Falls back to TIME_FORMAT when no update time has been saved yet.
		String timeGate = sp.getString("latest_update_time", TIME_FORMAT);
		long rowId = 0;
		// String comparison, so a time equal to the gate is also rejected and 0 is returned; the
		// caller can tell this case from a duplicate (-1) or a real row id.
		if(time.compareTo(timeGate) <= 0) //文件里面保存的时间，比接收到这条未接记录的时间晚，证明是重复的，不要插入了
		{
			return rowId;
		}
		else if( queryTableBy(caller, time) > 0 ) //已经有相同的记录了，没必要插入数据库了
		{
			return -1;
		}
		
		CLog.d(TAG, "Caller="+caller+"  time="+time + "type="+type);
		
		ContentValues values = new ContentValues();
		values.put(CALLER_NUMBER, caller);
		values.put(TIME, time);
		// New rows always start with TYPE 0 and unread; updateIsCallPhone later sets TYPE to 1.
		values.put(TYPE, 0);
		values.put(IS_READ, 0);
		// The filter string goes into an INTEGER column, so SQLite's type affinity stores "1" or
		// "0" as a number and the "=?" matches with "0" in the queries still work.
		values.put(IS_FILTER, filter);

		rowId = mConn.getConnection().insert(TABLE_NAME, null, values);
		return rowId;
	}

	/**************************************
	 * Description：查询该号码未过滤的未接来电，按时间升序
	 * @retun Cursor 查询结果
	 **************************************/
	public Cursor getNoFilter(String callerNumber)
	{
		SQLiteDatabase db = mConn.getConnection(); 
		String[] columns = {ID, CALLER_NUMBER, TIME, TYPE};			
		String selection = CALLER_NUMBER + "=?" +" and "+IS_FILTER + "=?";			
		String[] selectionArgs = {callerNumber,"0"};
		// Ascending by time text; the caller owns the returned cursor and must close it.
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, TIME);
		return c;
	}

	/**
	 * Returns the newest valid time recorded for the caller, or TIME_FORMAT when the caller has no
	 * rows.
	 */
	public String getLatestRecordTime(String callerNumber) 
	{
		SQLiteDatabase db = mConn.getConnection();	

		String[] columns = {ID, TIME};			
		String selection = CALLER_NUMBER + "=?";			
		String[] selectionArgs = {callerNumber};
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, TIME + " desc");
		String time = TIME_FORMAT;
		String tempTime = null;
		// Rows come newest first, and the loop stops at the first one whose trimmed length matches
		// TIME_FORMAT.
		while(c.moveToNext())
		{
			tempTime = c.getString(c.getColumnIndex(TIME));
			if(getValidTimeLength(tempTime)) //再做一次有效性检测
			{
				break;
			}
		}
		
		c.close();
		if(tempTime!=null)
		{
			time = tempTime;
		}
		return time;
	}
	
	/**************************************
	 * Description：查询该号码未过滤的未接来电，按时间降序
	 * @retun Cursor 查询结果
	 **************************************/
	public Cursor getNoFilterDesc(String callerNumber)
	{
		SQLiteDatabase db = mConn.getConnection(); 
		String[] columns = {ID, CALLER_NUMBER, TIME, TYPE};			
		String selection = CALLER_NUMBER + "=?" +" and "+IS_FILTER + "=?";			
		String[] selectionArgs = {callerNumber,"0"};
		// Same filter as getNoFilter but newest first; the caller must close the cursor.
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, TIME + " desc");
		return c;
	}
	
	/**************************************
	 * Description：将指定记录设置为已过滤，并更新时间
	 * @retun boolean 是否更新成功
	 **************************************/
	public boolean updateFilter(String time,	String id) {
		String whereClause = ID + "=?" ;
		String[] whereArgs = {id};
		ContentValues values = new ContentValues();
		values.put(IS_FILTER, 1);
		values.put(TIME, time);
		int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause, whereArgs);
		return ret > 0;
	}
	
	
	/**************************************
	 * Description：将该号码的未接来电设置为已过滤
	 * @retun boolean 是否更新成功
	 **************************************/
	public boolean setHasFilter(String callerNumber) {
		String whereClause = CALLER_NUMBER + "=?" ;
		String[] whereArgs = {callerNumber};
		ContentValues values = new ContentValues();
		values.put(IS_FILTER, 1);
		int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause, whereArgs);
		return ret > 0;
	}
	
	/**************************************
	 * Description：查询出相同的来电的条数
	 * @retun int 条数
	 **************************************/
	public int queryTableBy(String callerNumber,String time) {	
		SQLiteDatabase db = mConn.getConnection(); 
		String[] columns = {CALLER_NUMBER, TIME, TYPE};			
		String selection = CALLER_NUMBER + "=?" +" and "+TIME + "=?";			
		String[] selectionArgs = {callerNumber,time};
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
		int n = c.getCount();
		if( c != null && n > 0){
			c.close();
			return n;
		}else{
			c.close();
			return 0;
		}
	}

	/**
	 * Deletes every row whose time text sorts before the cutoff computed from the current time and
	 * TWO_DAYS. Nothing is deleted when the current time string is null.
	 */
	public void saveTwoDaysData() {
		String systemTime=DateTimeUtil.getStringDate();
		if(systemTime!=null){
			String before_two_days_time=DateTimeUtil.getBeforeDate(systemTime,TWO_DAYS);
			// Uses the ascending cursor and deletes rows by id while walking it.
			Cursor c=getAllMissed();
			while(c.moveToNext()){
				String time=c.getString(c.getColumnIndex(TIME));
				CLog.d(TAG, "before_two_days_time="+before_two_days_time);
				CLog.d(TAG, "save="+time);
				String id=c.getString(c.getColumnIndex(ID));
				// Lexical comparison, which matches time order only when both strings share the
				// TIME_FORMAT layout.
				if(time.compareTo(before_two_days_time)<0){
					CLog.d(TAG, "time.compareTo(before_two_days_time");
					deleteRow(id);
				}
			}
			c.close();
		}

	}

	public Cursor getAllMissed() {
		SQLiteDatabase db = mConn.getConnection();
		String[] columns = {ID, TIME};
		// Only the id and time columns are returned, oldest first.
		Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, TIME);
		return c;
	}
	
	public Cursor getAllDescMissed() {
		SQLiteDatabase db = mConn.getConnection();
		String[] columns = {ID, TIME};
		Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, TIME+ " desc");
		return c;
	}

	
	public Cursor querySameNum(String callerNumber) {		
		SQLiteDatabase db = mConn.getConnection(); 
		String[] columns = {ID, CALLER_NUMBER, TIME, IS_READ, TYPE};			
		String selection = CALLER_NUMBER + "=?";			
		String[] selectionArgs = {callerNumber};		   
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, TIME+" desc");
		return c;
	}

	public void deleteRow(String id) {
		SQLiteDatabase db = mConn.getConnection();	
		String whereClause = ID +"=?" ;
		String[] whereArgs = {id};
		db.delete(TABLE_NAME, whereClause, whereArgs);		
	}

	/**
	 * Removes the rows whose TYPE equals the argument; the table itself stays.
	 */
	public void deleteTable(int type) {
		SQLiteDatabase db = mConn.getConnection();	
		String whereClause = TYPE+"=?";
		String[] whereArgs = {Integer.toString(type)};
		db.delete(TABLE_NAME, whereClause, whereArgs);	
	}

	public void deleteCallNum(String caller) {
		SQLiteDatabase db = mConn.getConnection();
		String whereClause = CALLER_NUMBER + "=?" ;
		String[] whereArgs = {caller};
		db.delete(TABLE_NAME, whereClause, whereArgs);	
	}

	public void deleteNoFilter(String caller) {
		SQLiteDatabase db = mConn.getConnection();
		String whereClause = CALLER_NUMBER + "=?" +" and "+IS_FILTER + "=?";
		String[] whereArgs = {caller,"0"};
		db.delete(TABLE_NAME, whereClause, whereArgs);	
	}
	public boolean deleteAll() {
		// True only when at least one row was deleted, so an empty table gives false.
		if (mConn != null) {
			return mConn.getConnection().delete(TABLE_NAME, null, null) > 0;
		}
		return false;
	}

	/**
	 * Counts the rows still marked unread across all callers; the sort order does not affect the
	 * count.
	 */
	public int getNotReadNum()
	{
		SQLiteDatabase db = mConn.getConnection();	
		String[] columns = {ID, IS_READ};			
		String selection = IS_READ  + "=?";			
		String[] selectionArgs = {"0"};	
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, ID+" desc");
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Newest time for the caller with no length check, or null when the caller has no rows.
	 */
	public String getCurentTime(String callerNumber) {		
		SQLiteDatabase db = mConn.getConnection(); 
		String[] columns = {ID, TIME};			
		String selection = CALLER_NUMBER + "=?";			
		String[] selectionArgs = {callerNumber};		   
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, TIME+ " desc");
		String time = null;
		
		if(c.moveToNext())
		{
			time = c.getString(c.getColumnIndex(TIME));
		}	
		c.close();
		return time;
	}

	/**
	 * No where clause, so every row in the table becomes read.
	 */
	public void setReadAllMissedCalls() {
		SQLiteDatabase db = mConn.getConnection();
		ContentValues values = new ContentValues();
		values.put(IS_READ, 1);

		db.update(TABLE_NAME, values, null, null);
	}
	
	/**************************************
	 * Description：获取本地表中最新的一条记录的时间
	 * @retun String 时间
	 **************************************/
	public String getLatestRecordDate()
	{
		CLog.v(TAG, "getLatestRecordDate");
		SQLiteDatabase db = mConn.getConnection();	
		String[] columns = {ID,  TIME};			
		Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, TIME + " desc"); //时间排序，新的放前面
		String latestTime = null;
		String tempTime = null;
		while(c.moveToNext())
		{
			tempTime = c.getString(c.getColumnIndex(TIME));
			if(getValidTimeLength(tempTime)) //再做一次有效性检测
			{
				break;
			}
		}
		c.close();
		if(tempTime!=null)
		{
			latestTime = tempTime;
		}
		return latestTime;
	}

	public boolean updateIsRead(String id) {
		String whereClause = ID + "=?" ;
		String[] whereArgs = {id};
		ContentValues values = new ContentValues();
		values.put(IS_READ, 1);

		int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause, whereArgs);
		return ret > 0;
	}
	
	public boolean updateIsCallPhone(String id) {
		String whereClause = ID + "=?" ;
		String[] whereArgs = {id};
		ContentValues values = new ContentValues();
		values.put(TYPE, 1);

		int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause, whereArgs);
		return ret > 0;
	}
	
	public boolean updateCallerRead(String callerNumber) {
		String whereClause = CALLER_NUMBER + "=?" ;
		String[] whereArgs = {callerNumber};
		ContentValues values = new ContentValues();
		values.put(IS_READ, 1);

		int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause, whereArgs);
		return ret > 0;
	}
	
	/**
	 * True only for a non-null time whose trimmed length equals TIME_FORMAT's length; the
	 * characters themselves are not checked.
	 */
	public boolean getValidTimeLength(String time)
	{
		if(time != null && time.trim().length() == TIME_FORMAT.length())
		{
			return true;
		}
		return false;
	}
	

	/**************************************
	 * Description：删除掉原先旧的表
	 **************************************/
	public void delTable() {
		String deleteTableName = "drop table " + TABLE_NAME;
		SQLiteDatabase db = mConn.getConnection();	
		db.execSQL(deleteTableName);	
	}

}
