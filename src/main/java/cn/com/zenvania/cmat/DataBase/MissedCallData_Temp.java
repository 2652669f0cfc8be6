/*
 * Holds missed-call records that come from the server in a second table and reconciles them into
 * the local MissedCallData table, one caller at a time. Each instance builds its own
 * MissedCallData, which runs that table's one-time drop and creation. filterMissed shifts every
 * server time for the caller by TIME_MINUS_VALUE. Then, depending on how the server and local
 * times and counts compare, it copies server rows into the local table as filtered rows or matches
 * them to unfiltered local rows within 10 seconds. It adds the new count to Globe.MISSED_NO_READ
 * and finally deletes that caller's server rows. Inserts use the same latest-update-time gate as
 * the local table.
 */
package cn.com.zenvania.cmat.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.DateTimeUtil;

/*服务器表*/
public class MissedCallData_Temp extends AbstractTable {
	static final String TAG = "MissedCallData_Temp";
	public static final String TABLE_NAME = "missed_call_temp";
	/**
	 * Offset passed to DateTimeUtil.getMinusDate for every server time in filterMissed; as an
	 * uninitialised static long it is 0 until assigned.
	 */
	public  static long TIME_MINUS_VALUE; 
	/**
	 * Tolerance in milliseconds (10 seconds) for treating a server and a local time as the same
	 * call.
	 */
	static final int TIME_VALUE_FLAG = 10000;

	static final String ID = "_id";
	static final String CALLER_NUMBER = "caller_number";
	static final String TIME = "time";
	static final String TYPE = "type";
	static final String IS_READ = "is_read";

	public static final int REMOTE_MISSED_CALL_RECORD = 1; //服务器
	public static final int LOCAL_MISSED_CALL_RECORD = 2;  //本地

	private static boolean isTableExist = false; // 表是否存在
	private MissedCallData missedCallData;
	private Context mContext;
	
	public MissedCallData_Temp(Context ct) {
		super(ct);
		mContext = ct;
		// Built here so filterMissed can write to the local table; this also triggers that table's
		// constructor logic.
		missedCallData = new MissedCallData(ct);
		if (!isTableExist && !isTableExits()) {
			createTable();
		}
	}

	@Override
	public void createTable() {
		CLog.v(TAG, ">>>createTable: " + TABLE_NAME);
		if (bCreated)
			return;
		synchronized (lock) {
			if (bCreated)
				return;

			SQLiteDatabase db = mConn.getConnection();
			String createSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
				+ ID+ " INTEGER primary key autoincrement, "
				+ CALLER_NUMBER + " TEXT, "
				+ TIME + " TEXT, "
				+ TYPE + " INTEGER, "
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
	
	/*往服务器临时表中插入一条新纪录*/
	public long insertNewRercord(String caller, String time, int type)
	{
		SharedPreferences sp = mContext.getSharedPreferences("missed_call_preference", 0);
		String timeGate = sp.getString("latest_update_time", MissedCallData.TIME_FORMAT);
		long rowId = 0;
		// Same gate as MissedCallData.insertNewRercord: a time at or before the stored update time
		// is skipped and 0 is returned.
		if(time.compareTo(timeGate) <= 0) //文件里面保存的时间，比接收到这条未接记录的时间晚，证明是重复的，不要插入了
		{
			return rowId;
		}
		//已经有相同的记录了，没必要插入数据库了
		else if(queryTableBy(caller, time, ""+type) > 0) 
		{
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put(CALLER_NUMBER, caller);
		values.put(TIME, time);
		values.put(TYPE, type);
		values.put(IS_READ, 0);
		rowId = mConn.getConnection().insert(TABLE_NAME, null, values);
		return rowId;
	}

	/**************************************
	 * Description：查询出相同的来电的条数
	 * @retun int 条数
	 **************************************/
	public int queryTableBy(String callerNumber,String time,String type) {	
		SQLiteDatabase db = mConn.getConnection(); 
		String[] columns = {CALLER_NUMBER, TIME, TYPE};			
		String selection = CALLER_NUMBER + "=?" +" and "+TIME + "=?"+" and "+TYPE + "=?";			
		String[] selectionArgs = {callerNumber,time, type};	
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
	 * Always returns 0; the effect is the changes to both tables and to Globe.MISSED_NO_READ.
	 */
	public int filterMissed(String callerNumber) {
		int insert_num_sum=0;
		Cursor fu_wu_qi = querySameNum(callerNumber);
		Cursor ben_di = missedCallData.getNoFilter(callerNumber);

		// Counts are taken before the time shift and are reused for the unread totals and to
		// choose the branch.
		int fu_wu_qi_num = fu_wu_qi.getCount();
		int ben_di_num = ben_di.getCount();
		CLog.d(TAG, "fu_wu_qi size="+fu_wu_qi.getCount());
		CLog.d(TAG, "ben_di size="+ben_di.getCount());
		
		while(fu_wu_qi.moveToNext()){
			String time = fu_wu_qi.getString(fu_wu_qi.getColumnIndex(TIME));
			String id = fu_wu_qi.getString(fu_wu_qi.getColumnIndex(ID));		
			// Rewrites each server row's time in place by the configured offset.
			String currentTime = DateTimeUtil.getMinusDate(time, TIME_MINUS_VALUE);
			updateTime(id,currentTime);
			CLog.d(TAG, "gengXinQian time="+time);
			CLog.d(TAG, "gengXinHou time="+currentTime);
		}
		fu_wu_qi.close();
		// Queried again because the old cursor still held the times from before the shift.
		fu_wu_qi = querySameNum(callerNumber);
		
		// The overload reads the ascending query, so this is the caller's earliest shifted server
		// time.
		String serverTime = getLatestRecordDate(callerNumber);
		CLog.d(TAG, "LatestRecordDate server=" + serverTime);
		String clientTime = missedCallData.getLatestRecordTime(callerNumber);
		CLog.d(TAG, "LatestRecordDate client=" + clientTime);
		long serverMilliseconds = DateTimeUtil.changeMilliseconds(serverTime);
		long localMilliseconds = DateTimeUtil.changeMilliseconds(clientTime);
		
		// Example: earliest server 12:00:30 and newest local 12:00:15 give 15000 > 10000, so every
		// server row is newer than anything stored locally.
		if(serverMilliseconds - localMilliseconds > TIME_VALUE_FLAG)  //服务器时间比本地最新时间晚10秒以上，证明本地表丢失，被清空了
		{
			CLog.d(TAG, "state1111111111111111");
			
			//fu_wu_qi 按时间先后升序 查询出当前联系人所产生的未接来电	 
			while(fu_wu_qi.moveToNext())
			{	
				String time = fu_wu_qi.getString(fu_wu_qi.getColumnIndex(TIME));
				CLog.d(TAG, "state11 time="+time);
				// Still subject to the update-time gate and the duplicate check, so a row may not
				// be stored.
				missedCallData.insertNewRercord(callerNumber, time, 0, "1");
				
				// Runs on each pass and marks all of this caller's local rows filtered, including
				// older unfiltered ones.
				missedCallData.setHasFilter(callerNumber);
			}
			// Adds the full server count, whether or not each insert succeeded.
			Globe.MISSED_NO_READ += fu_wu_qi_num;
		}
		else if(fu_wu_qi_num > 0 && ben_di_num ==0) //服务器有记录，但本地为0条，证明从来都没有存过记录
		{
			//fu_wu_qi 按时间先后升序 查询出当前联系人所产生的未接来电	 
			while(fu_wu_qi.moveToNext())
			{	
				String time = fu_wu_qi.getString(fu_wu_qi.getColumnIndex(TIME));
				CLog.d(TAG, "state22222222222 time="+time);
				missedCallData.insertNewRercord(callerNumber, time, 0, "1");
			}
			Globe.MISSED_NO_READ += fu_wu_qi_num;
		}
		else if(fu_wu_qi_num != 0 && ben_di_num != 0 ) //本地服务器都有未接来电记录
		{
			// For each server row, the unfiltered local rows are queried again, so a local row
			// matched earlier (now filtered) cannot match a second server row.
			while(fu_wu_qi.moveToNext()){
				String server=fu_wu_qi.getString(fu_wu_qi.getColumnIndex(TIME));
				CLog.d(TAG, "state333333333 server="+server);
				long serverMillisecond=DateTimeUtil.changeMilliseconds(server);
				boolean insertFlag=false;
				if(!ben_di.isClosed()){
					ben_di.close();
				}
				ben_di = missedCallData.getNoFilter(callerNumber);
				while(ben_di.moveToNext()){
					String client=ben_di.getString(ben_di.getColumnIndex(TIME));
					long clientMillisconds =DateTimeUtil.changeMilliseconds(client);
					CLog.d(TAG, "serverMilliseconds="+serverMillisecond);
					CLog.d(TAG, "localMilliseconds="+clientMillisconds);
					CLog.d(TAG, "local-server="+(clientMillisconds - serverMillisecond));
					
					// Example: server 12:00:05 and local 12:00:00 differ by 5000 < 10000, so the
					// local row takes the server time and becomes filtered.
					if(Math.abs(serverMillisecond-clientMillisconds)<TIME_VALUE_FLAG){
						CLog.d(TAG, "state333333333 client="+client);
						CLog.d(TAG, "same caller");						
						String id=ben_di.getString(ben_di.getColumnIndex(ID));
						missedCallData.updateFilter(server,id);
						insertFlag=true;
						break;
					}				
				}
				CLog.d(TAG, "state333333333 insertFlag="+insertFlag);
				if(!insertFlag){
					CLog.d(TAG, "state333333333 insert client="+server);
					// An unmatched server row is stored as a new filtered local row and counted,
					// whether or not the gate lets it through.
					missedCallData.insertNewRercord(callerNumber, server, 0, "1");
					insert_num_sum++;
				}
			}
			Globe.MISSED_NO_READ += insert_num_sum;
		}
		fu_wu_qi.close();
		ben_di.close();
		// Runs after every branch, so each server batch for a caller is reconciled only once.
		deleteCallNum(callerNumber); 
		return 0;

	}

	public Cursor getAllMissed() {
		SQLiteDatabase db = mConn.getConnection();
		String[] columns = {ID, TIME};
		Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, TIME);
		return c;
	}
	
	public Cursor getAllDescMissed() {
		SQLiteDatabase db = mConn.getConnection();
		String[] columns = {ID, TIME};
		Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, TIME+" desc");
		return c;
	}
	/**
	 * Changes only the time of one row; true when a row with that id existed.
	 */
	public boolean updateTime(String id,String time) {
		String whereClause = ID + "=?" ;
		String[] whereArgs = {id};
		ContentValues values = new ContentValues();
		values.put(TIME, time);
		int ret = mConn.getConnection().update(TABLE_NAME, values, whereClause, whereArgs);
		return ret > 0;
	}
	
	public Cursor querySameNum(String callerNumber) {		
		SQLiteDatabase db = mConn.getConnection(); 
		String[] columns = {ID, CALLER_NUMBER, TIME, TYPE};			
		String selection = CALLER_NUMBER + "=?";			
		String[] selectionArgs = {callerNumber};		   
		// Ascending by time text; filterMissed depends on this order when it copies rows.
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, TIME);
		return c;
	}
	
	public Cursor querySameNumDesc(String callerNumber) {		
		SQLiteDatabase db = mConn.getConnection(); 
		String[] columns = {ID, CALLER_NUMBER, TIME, TYPE};			
		String selection = CALLER_NUMBER + "=?";			
		String[] selectionArgs = {callerNumber};		   
		// Same rows as querySameNum, newest first; the caller must close the cursor.
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, TIME+" desc");
		return c;
	}

	public void deleteCallNum(String caller) {
		SQLiteDatabase db = mConn.getConnection();
		String whereClause = CALLER_NUMBER + "=?" ;
		String[] whereArgs = {caller};
		db.delete(TABLE_NAME, whereClause, whereArgs);	
	}
	public boolean deleteAll() {
		if (mConn != null) {
			return mConn.getConnection().delete(TABLE_NAME, null, null) > 0;
		}
		return false;
	}
	
	/**************************************
	 * Description：获取服务器临时表中最新的一条记录的时间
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
		if(c.moveToNext())
		{
			tempTime = c.getString(c.getColumnIndex(TIME));
		}
		
		c.close();
		if(tempTime!=null)
		{
			latestTime = tempTime;
		}
		return latestTime;
	}
	//根据号码按时间升序查询，取第一条记录的时间
	public String getLatestRecordDate(String callerPhone)
	{
		CLog.v(TAG, "getLatestRecordDate");
		SQLiteDatabase db = mConn.getConnection();	
		String[] columns = {ID,  TIME};	
		String selection = CALLER_NUMBER + "=?";			
		String[] selectionArgs = {callerPhone};		   
		Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, TIME);
		String latestTime = null;
		String tempTime = null;
		if(c.moveToNext())
		{
			tempTime = c.getString(c.getColumnIndex(TIME));
		}
		
		c.close();
		if(tempTime!=null)
		{
			latestTime = tempTime;
		}
		return latestTime;
	}

	/**
	 * Counts the server rows still marked unread; inserts set IS_READ to 0.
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
}
