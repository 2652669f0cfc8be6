/*
 * Stores named profiles in a SQLite table, all as text. Each row holds a mode, a time value and
 * time mode, a bw_type, a ring key and value, an SMS value and mode, and a delete flag.
 * createTable builds the table once under the inherited lock and seeds two default profiles from
 * string resources. Most lookups go by profile name or by a column name the caller passes. Reads
 * return each row as a map keyed by column name, while the update helpers first query a matching
 * row's _id and then update by that id.
 */
package cn.com.zenvania.cmat.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.utils.CLog;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileListDataBase extends AbstractTable{
    private String TAG = "ProfileListDataBase";

    static final String TABLE_NAME = "profile_list_data";

    static final String ID = "_id";
    static final String PROFILE_DELETE = "delete_type";
    static final String PROFILE_TIME_VALUE = "time_value";
    public static final String PROFILE_MODE = "mode";
    static final String PROFILE_TIME_MODE = "time_mode";
    static final String PROFILE_BW_TYPE = "bw_type";
    static final String PROFILE_RING_KEY = "ring_key";
    static final String PROFILE_RING_VALUE = "ring_value";
    public static final String PROFILE_NAME = "name";
    static final String PROFILE_SMS_VALUE = "sms_value";
    static final String PROFILE_SMS_MODE = "sms_mode";

    /**
     * Kept for reading resource strings in initDefault.
     */
    Context context;

    public ProfileListDataBase(Context ct){
            super(ct);
            this.context=ct;
    }
    
    public void createTable(){
            if(bCreated){
                    return;
            }

            synchronized (lock) {
                    // The second check inside the lock stops a thread that waited on the lock from
                    // creating and seeding a second time.
                    if(bCreated){
                            return;
                    }
                    String createSQL = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ( "+ID+" integer primary key autoincrement, " 
                    +PROFILE_NAME+" text, "+PROFILE_MODE+" text, "
                    +PROFILE_TIME_VALUE+" text, "+PROFILE_TIME_MODE+" text, "
                    +PROFILE_BW_TYPE+" text, "+PROFILE_RING_KEY+" text, "
                    +PROFILE_RING_VALUE+" text, "
                    +PROFILE_SMS_VALUE+" text, "+PROFILE_SMS_MODE+" text, "
                    +PROFILE_DELETE+" text);";
                    super.createTable(createSQL);
                    
                    // The defaults are seeded after the create statement and before bCreated is
                    // set, inside the lock. A thread that waited on the lock therefore sees the
                    // flag only after both default rows are written.
                    initDefault();
                    bCreated = true;
            }
    }

    public boolean isTableExits() {
            return super.isTableExits(TABLE_NAME);
    }

    @Override
    public void close(){
            super.close();
    }
    
    /**
     * Inserts two profiles in insertTable's positional order: name, mode "off", time value, time
     * mode "single", bw_type, ring key, ring value and SMS value from resources, SMS mode "false"
     * and delete flag "no". The two profiles differ in name, time value, bw_type and their ring
     * and SMS resources.
     */
    private void initDefault(){
    	insertTable(context.getResources().getString(R.string.profile_list_name_de1), 
    			  "off", 
    			  "3:0", 
    			  "single", 
    			  "stranger_call", 
    			  "C2011061004.wav", 
    			  context.getResources().getString(R.string.profile_list_ring_de1), 
    			  context.getResources().getString(R.string.profile_list_sms_de1), 
    			  "false", 
    			  "no");

    	insertTable(context.getResources().getString(R.string.profile_list_name_de2), 
    			  "off",
    			  "10:0", 
    			  "single", 
    			  "all_call", 
    			  "C2011061004.wav", 
    			  context.getResources().getString(R.string.profile_list_ring_de2), 
    			  context.getResources().getString(R.string.profile_list_sms_de2), 
    			  "false", 
    			  "no");
    }
    
    /**
     * Inserts one row with every column given and returns the new _id, or -1 on failure. Names are
     * not checked for duplicates, even though the update helpers look rows up by name.
     */
    public long insertTable(String profile_name, String profile_mode,String time_value
                    , String time_mode, String bw_type, String ring_key, String ring_value
                    , String sms_value, String sms_mode, String profile_delete){
    	
    	CLog.v(TAG,"insertTable="+profile_name+","+profile_mode+","+time_value+","+time_mode+","+
                bw_type+","+ring_key+","+ring_value+","+sms_value+","+sms_mode+","+profile_delete);
    	
        ContentValues  values = new ContentValues();
        values.put(PROFILE_NAME, profile_name);
        values.put(PROFILE_MODE, profile_mode);
        values.put(PROFILE_TIME_VALUE, time_value);
        values.put(PROFILE_TIME_MODE, time_mode);
        values.put(PROFILE_BW_TYPE, bw_type);
        values.put(PROFILE_RING_KEY, ring_key);
        values.put(PROFILE_RING_VALUE, ring_value);
        values.put(PROFILE_SMS_MODE, sms_mode);
        values.put(PROFILE_SMS_VALUE, sms_value);
        values.put(PROFILE_DELETE, profile_delete);
        return mConn.getConnection().insert(TABLE_NAME, null, values);
    }

    //重命名档案
    public void upDateList(String old_name, String profile_name,String profile_mode,String time_value
            , String time_mode, String bw_type, String ring_key, String ring_value, String sms_mode
            , String sms_value, String profile_delete){

            String[] columns = new String[11];
            columns[0]=ID;
            columns[1]=PROFILE_NAME;
            columns[2]=PROFILE_MODE;
            columns[3]=PROFILE_TIME_VALUE;
            columns[4]=PROFILE_TIME_MODE;
            columns[5]=PROFILE_BW_TYPE;
            columns[6]=PROFILE_RING_KEY;
            columns[7]=PROFILE_RING_VALUE;
            columns[8]=PROFILE_SMS_VALUE;
            columns[9]=PROFILE_SMS_MODE;
            columns[10]=PROFILE_DELETE;

            String sqlCondition = PROFILE_NAME + "=?";
            String[] selectionArgs=new String[1];
            selectionArgs[0]=old_name;
            // Only the first row with old_name is used. Its _id selects the row to overwrite, so
            // any other rows with that name keep their values.
            SQLiteDatabase db = mConn.getConnection();
            Cursor c = db.query(TABLE_NAME,columns, sqlCondition, selectionArgs,null,null,null);
            c.moveToFirst();
            int id=c.getInt(c.getColumnIndex(ID));
            // updateList lists sms_mode before sms_value, the reverse of this method's order. As a
            // result, this method's sms_value argument is written to the sms_mode column and its
            // sms_mode argument to the sms_value column.
            updateList(id,profile_name,profile_mode,time_value,time_mode,bw_type,ring_key,ring_value,sms_value,sms_mode,profile_delete);
            c.close();
    }

    /**
     * Overwrites all ten data columns of the row with this id. Returns how many rows changed,
     * which is 0 or 1 because _id is the primary key.
     */
    private int updateList(int id, String profile_name,String profile_mode,String time_value
                    , String time_mode, String bw_type, String ring_key, String ring_value
                    , String sms_mode, String sms_value, String profile_delete){
    	CLog.v(TAG,"updateList="+id+","+profile_name+","+profile_mode+","+time_value+","+time_mode+","+
    			bw_type+","+ring_key+","+ring_value+","+sms_value+","+sms_mode+","+profile_delete);
    			
        ContentValues  values = new ContentValues();
        values.put(PROFILE_NAME, profile_name);
        values.put(PROFILE_MODE, profile_mode);
        values.put(PROFILE_TIME_VALUE, time_value);
        values.put(PROFILE_TIME_MODE, time_mode);
        values.put(PROFILE_BW_TYPE, bw_type);
        values.put(PROFILE_RING_KEY, ring_key);
        values.put(PROFILE_RING_VALUE, ring_value);
        values.put(PROFILE_SMS_MODE, sms_mode);
        values.put(PROFILE_SMS_VALUE, sms_value);
        values.put(PROFILE_DELETE, profile_delete);
        String sqlCondition = ID + "=?";
        String[] whereValue = {Integer.toString(id)};
        int ret = mConn.getConnection().update(TABLE_NAME,values, sqlCondition, whereValue);
        return ret;
    }

    /*
     * query list
    */
    public ArrayList<HashMap<String,Object>> queryTable(){
        String[] columns = new String[11];
        columns[0]=ID;
        columns[1]=PROFILE_NAME;
        columns[2]=PROFILE_MODE;
        columns[3]=PROFILE_TIME_VALUE;
        columns[4]=PROFILE_TIME_MODE;
        columns[5]=PROFILE_BW_TYPE;
        columns[6]=PROFILE_RING_KEY;
        columns[7]=PROFILE_RING_VALUE;
        columns[8]=PROFILE_SMS_VALUE;
        columns[9]=PROFILE_SMS_MODE;
        columns[10]=PROFILE_DELETE;

        SQLiteDatabase db = mConn.getConnection();
        Cursor c = db.query(TABLE_NAME,columns, null, null,null,null,null);

        int n=c.getCount();

        ArrayList<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
        if (c!=null && n>0) {
        	
        		c.moveToFirst();
			    while(!c.isAfterLast()){
			    	
					// Indexes 0 to 10 follow the columns array above, so changing that array means
					// changing these reads as well.
					int _id=c.getInt(0);
					String value0=c.getString(1);
					String value1=c.getString(2);
					String value2=c.getString(3);
					String value3=c.getString(4);
					String value4=c.getString(5);
					String value5=c.getString(6);
					String value6=c.getString(7);
					String value7=c.getString(8);
					String value8=c.getString(9);
					String value9=c.getString(10);
			                HashMap<String,Object> map = new HashMap<String,Object>();
			                map.put("_id", _id);
			                map.put("name", value0);
			                map.put("mode", value1);
			                map.put("time_value", value2);
			                map.put("time_mode", value3);
			                map.put("bw_type", value4);
			                map.put("ring_key", value5);
			                map.put("ring_value", value6);
			                map.put("sms_value", value7);
			                map.put("sms_mode", value8);
			                map.put("delete_type", value9);
			                list.add(map);
			        		c.moveToNext();
			        }
            }
        c.close();
        return list;
    }

    /*
     * query list
    */
    public ArrayList<HashMap<String,Object>> queryList(String profilename){
        String[] columns = new String[11];
        columns[0]=ID;
        columns[1]=PROFILE_NAME;
        columns[2]=PROFILE_MODE;
        columns[3]=PROFILE_TIME_VALUE;
        columns[4]=PROFILE_TIME_MODE;
        columns[5]=PROFILE_BW_TYPE;
        columns[6]=PROFILE_RING_KEY;
        columns[7]=PROFILE_RING_VALUE;
        columns[8]=PROFILE_SMS_VALUE;
        columns[9]=PROFILE_SMS_MODE;
        columns[10]=PROFILE_DELETE;
        String sqlCondition = PROFILE_NAME +"=?";
        String[] selectionArgs=new String[1];
        selectionArgs[0] = profilename;
        
        SQLiteDatabase db = mConn.getConnection();
        Cursor c = db.query(TABLE_NAME,columns, sqlCondition, selectionArgs,null,null,null);
        int n=c.getCount();
        
        ArrayList<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
        if (c!=null && n>0) {
        	
        		c.moveToFirst();
			    while(!c.isAfterLast()){
			    	
					int _id=c.getInt(0);
					String value0=c.getString(1);
					String value1=c.getString(2);
					String value2=c.getString(3);
					String value3=c.getString(4);
					String value4=c.getString(5);
					String value5=c.getString(6);
					String value6=c.getString(7);
					String value7=c.getString(8);
					String value8=c.getString(9);
					String value9=c.getString(10);
			                HashMap<String,Object> map = new HashMap<String,Object>();
			                map.put("_id", _id);
			                map.put("name", value0);
			                map.put("mode", value1);
			                map.put("time_value", value2);
			                map.put("time_mode", value3);
			                map.put("bw_type", value4);
			                map.put("ring_key", value5);
			                map.put("ring_value", value6);
			                map.put("sms_value", value7);
			                map.put("sms_mode", value8);
			                map.put("delete_type", value9);
			                list.add(map);
			        		c.moveToNext();
			        }
           }
        c.close();
        return list;
    }
    
    /**
     * True when at least one row has filterStr's column equal to condition. filterStr is written
     * into the WHERE text as a column name and only condition is bound, so filterStr has to name
     * one of this table's columns for the query to run.
     */
    public boolean filterList(String filterStr, String condition){
        String[] columns = new String[11];
        columns[0]=ID;
        columns[1]=PROFILE_NAME;
        columns[2]=PROFILE_MODE;
        columns[3]=PROFILE_TIME_VALUE;
        columns[4]=PROFILE_TIME_MODE;
        columns[5]=PROFILE_BW_TYPE;
        columns[6]=PROFILE_RING_KEY;
        columns[7]=PROFILE_RING_VALUE;
        columns[8]=PROFILE_SMS_VALUE;
        columns[9]=PROFILE_SMS_MODE;
        columns[10]=PROFILE_DELETE;
        String sqlCondition = filterStr +"=?";
        String[] selectionArgs=new String[1];
        selectionArgs[0] = condition;
        SQLiteDatabase db = mConn.getConnection();
        Cursor c = db.query(TABLE_NAME,columns, sqlCondition, selectionArgs,null,null,null);
        int n=c.getCount();
        
        if (c!=null && n>0) {
            c.close();
            CLog.v(TAG,"filter one!");
            return true;
        }
        else{
        	c.close();
            CLog.v(TAG,"filter null!");
            return false;
        }
    }

    /**
     * Finds the first row where column condition equals value, then sets the single column key to
     * updateValue on that row only, by its _id. Other rows that match the same condition are left
     * unchanged.
     */
    public void updateListBy(String condition,String value,String key, String updateValue){
        CLog.v(TAG,"updateListBy="+condition+","+value);

        String[] columns = new String[11];
        columns[0]=ID;
        columns[1]=PROFILE_NAME;
        columns[2]=PROFILE_MODE;
        columns[3]=PROFILE_TIME_VALUE;
        columns[4]=PROFILE_TIME_MODE;
        columns[5]=PROFILE_BW_TYPE;
        columns[6]=PROFILE_RING_KEY;
        columns[7]=PROFILE_RING_VALUE;
        columns[8]=PROFILE_SMS_VALUE;
        columns[9]=PROFILE_SMS_MODE;
        columns[10]=PROFILE_DELETE;
        String sqlCondition = condition +"=?";
        String[] selectionArgs=new String[1];
        selectionArgs[0] = value;
        SQLiteDatabase db = mConn.getConnection();
        Cursor c = db.query(TABLE_NAME,columns, sqlCondition, selectionArgs,null,null,null);
        c.moveToFirst();
        int id=c.getInt(c.getColumnIndex(ID));
        // The cursor is closed as soon as the id is read, before the update runs on the same
        // connection.
        c.close();
        
        ContentValues  values = new ContentValues();
        values.put(key, updateValue);
        String whereCondition = ID + "=?";
        String[] whereValue = {Integer.toString(id)};
        db.update(TABLE_NAME, values, whereCondition, whereValue);
    }

    /**
     * Deletes every row where column condition equals value, unlike updateListBy, which changes
     * only the first match. condition is a column name written into the WHERE text.
     */
    public void deleteBy(String condition,String value){
        CLog.v(TAG,"delete select!");
        SQLiteDatabase db = mConn.getConnection();

        String deleteCondition = condition + "=?";
        String[] whereValue = {value};
        db.delete(TABLE_NAME, deleteCondition, whereValue);
        // Logged whatever the number of removed rows, including none.
        CLog.v(TAG,"delete success!");
    }
}
