/*
 * Wraps SmartSMSListDataBase to keep a list of numbers for the SMS feature, each row holding a
 * type (hot, normal or other), a value, a profile type and a delete flag. creatListDB must run
 * first, because it creates the database object and its table that every other method uses, and it
 * stores the context that showToast needs. The fields are scratch state: each insert, update or
 * delete fills them and then passes them on to the database. Rows are matched by their
 * "smart_value" column, so a value is stored at most once through addSMSList.
 */
package cn.com.zenvania.cmat.activity;

import android.content.Context;
import android.widget.Toast;

import cn.com.zenvania.cmat.DataBase.SmartSMSListDataBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 短信汇列表管理方法
 */
public class SmartSMSListManager {
	private String type;        	//type:表示名单类型,即hot、normal或other
	private String old_value; 	//原有号码
	private String new_value; 	//编辑完成的新号码
	private String profile_type;	//表示名单应用或将应用的模式
	private String del;					//表示数据是否需要删除 yes为需要删除,no为不需要
	public static final String TYPE_HOT = "hot";
	public static final String TYPE_NORMAL = "normal";
	public static final String TYPE_OTHER = "other";
	public static final String DEL_YES = "yes";
	public static final String DEL_NO = "no";
	private Context context;
	SmartSMSListDataBase ssd;

	/*
	 * DB操作:创建数据库
	 */
	public void creatListDB(Context ct){
		// The context is replaced on every call, but the database is built only once; later calls
		// keep the first ssd.
		context = ct;
		if(ssd == null){
			ssd = new SmartSMSListDataBase(ct);
			if(!ssd.isTableExits()){//如果表不存在
				ssd.createTable();
			}
		}
	}
	/*
	 * DB操作:获取存储数据
	 */
	public String getType() {
		return type;
	}

	public String getOldValue() {
		return old_value;
	}

	public String getNewValue() {
		return new_value;
	}

	public String getSmartProfileType() {
		return profile_type;
	}

	public String getSmartDel() {
		return del;
	}
	/*
	 * DB操作:设置存储数据
	 */
	public void setType(String in) {
		type = in;
	}

	public void setOldValue(String in) {
		old_value = in;
	}

	public void setNewValue(String in) {
		new_value = in;
	}

	public void setSmartProfileType(String in) {
		profile_type = in;
	}

	public void setSmartDel(String in) {
		del = in;
	}
	/*
	 * DB操作:查询全部数据
	 */
	public ArrayList<HashMap<String, Object>> getAll() {
		return ssd.queryTable();
	}
	/*
	 * DB操作:插入数据
	 * 已存在则返回false
	 */
	public boolean addSMSList(String type,String value,String profile_type) {
		setType(type);
		setOldValue(value);
		setSmartProfileType(profile_type);
		setSmartDel(DEL_YES);
		if (!ssd.filterList("smart_value", value)) {
			ssd.insertTable(getType(), getOldValue(),getSmartProfileType(), getSmartDel());
			return true;
		}
		return false;
	}
	/*
	 * DB操作:原名单不存在-->插入数据
	 * 原名单存在且新名单不存在-->更新,新名单已存在-->返回false
	 */
	public boolean upDateSelectSMSList(String type,String old_value,String new_value,String profile_type) {
		setType(type);
		setOldValue(old_value);
		setNewValue(new_value);
		setSmartProfileType(profile_type);
		setSmartDel(DEL_YES);
		if (!ssd.filterList("smart_value", old_value)) {// 老数据不存在
			ssd.insertTable(getType(), getNewValue(),getSmartProfileType(), getSmartDel());
			return true;
		} else {
			if (!ssd.filterList("smart_value", new_value)) {// 新数据不存在
				ssd.updateList(getType(), getOldValue(), getNewValue(),getSmartProfileType(), getSmartDel());
				return true;
			}
			return false;
		}

	}
	/*
	 * DB操作:查询数据是否存在
	 * 存在返回真
	 */
	public boolean getDateValueState(String key,String value){
		return ssd.filterList(key, value);
	}
	/*
	 * DB操作:更新数据 ,将key为value的记录中uKey更新为uValue
	 */
	public void upDateSelectSMSDateBy(String key,String value,String uKey,String uValue){
		ssd.updateListBy(key, value, uKey, uValue);
	}
	/*
	 * DB操作:删除数据
	 */
	public boolean deleteSelectList(String value) {
		// Returns false and deletes nothing when no row has this value.
		setOldValue(value);
		if (ssd.filterList("smart_value", getOldValue())) {
			ssd.deleteBy("smart_value", getOldValue());
			return true;
		}
		return false;
	}
	/*
	 * DB操作:删除数据,所有
	 */
	public void deleteAll() {
		ssd.deleteAll();
	}
	public void showToast(CharSequence charSequence) {
		// Uses the context from the last creatListDB call.
		Toast.makeText(context, charSequence, Toast.LENGTH_SHORT).show();
	}

}
