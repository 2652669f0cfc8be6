/*
 * Serves phone records from an in-memory SQLite database that the add methods seed directly. query
 * picks a base SELECT from the URI's authority, or failing that its path, then wraps it with the
 * caller's projection, selection and sort. Writes made through the provider interface change
 * nothing.
 */
package cn.com.zenvania.cmat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The host part's phone records: the contacts, SMS, call-log and SIM providers that a phone holds,
 * in one SQLite database, with the column names the platform's providers have (the call log keeps the
 * number right after its _id, as the platform's does; the SIM's adn table at index 1, the SMS inbox at
 * index 2, where the app reads them).
 */
public class PhoneProviders extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// create(null) makes an in-memory database, so the rows last only as long as this provider
		// instance.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number TEXT)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, display_name TEXT)");
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER, body TEXT)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
				+ " type INTEGER, new INTEGER, name TEXT)");
		db.execSQL("CREATE TABLE adn (name TEXT, number TEXT, _id INTEGER PRIMARY KEY)");
		return true;
	}

	public void addContact(String name, String number) {
		ContentValues c = new ContentValues();
		c.put("display_name", name);
		c.put("has_phone_number", "1");
		// The new contact's row id links its phone row through contact_id, and has_phone_number is
		// stored as the string "1".
		long id = db.insert("contacts", null, c);
		ContentValues p = new ContentValues();
		p.put("contact_id", id);
		p.put("data1", number);
		p.put("display_name", name);
		db.insert("phones", null, p);
	}

	public void addSms(String address, String body) {
		ContentValues v = new ContentValues();
		// Every SMS goes into thread 1 and is dated at the moment of insertion.
		v.put("thread_id", 1);
		v.put("address", address);
		v.put("date", System.currentTimeMillis());
		v.put("body", body);
		db.insert("sms", null, v);
	}

	public void addCall(String number) {
		ContentValues v = new ContentValues();
		v.put("date", System.currentTimeMillis());
		v.put("duration", 0);
		// 3 is the platform's missed-call type; with new set to 1 and duration 0, each row reads
		// as an unseen missed call.
		v.put("type", 3);
		v.put("new", 1);
		v.put("number", number);
		db.insert("calls", null, v);
	}

	public void addSimContact(String name, String number) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("number", number);
		db.insert("adn", null, v);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String authority = uri.getAuthority();
		String path = uri.getPath();
		String sql;
		// Authorities are compared exactly and checked before paths, so the phone_lookup and
		// data/phones branches are reached only for other authorities.
		if ("icc".equals(authority)) {
			sql = "SELECT name, number, _id FROM adn";
		} else if ("sms".equals(authority)) {
			sql = "SELECT * FROM sms";
		} else if ("call_log".equals(authority)) {
			sql = "SELECT * FROM calls";
		} else if ("contacts".equals(authority)) {
			// The old Contacts.People table: one row a number.
			sql = "SELECT _id, display_name AS name, data1 AS number FROM phones";
		} else if (path.startsWith("/phone_lookup/")) {
			// The number comes from the URI's last segment, and any selection and args the caller
			// passed are replaced.
			selection = "number = ?";
			args = new String[] { uri.getLastPathSegment() };
			sql = "SELECT contact_id AS _id, display_name, data1 AS number FROM phones";
		} else if (path.startsWith("/data/phones")) {
			sql = "SELECT * FROM phones";
		} else {
			sql = "SELECT * FROM contacts";
		}
		if (projection != null) {
			// The base query becomes a subquery so its aliases can be projected; for example,
			// projection {"number"} on call_log gives SELECT number FROM (SELECT * FROM calls).
			sql = "SELECT " + String.join(", ", projection) + " FROM (" + sql + ")";
		}
		if (selection != null) {
			// Selection and sort are appended as given, and rawQuery binds args to the ?
			// placeholders.
			sql += " WHERE " + selection;
		}
		if (sort != null) {
			sql += " ORDER BY " + sort;
		}
		return db.rawQuery(sql, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is inserted, deleted or updated this way; rows come only from the add methods.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
