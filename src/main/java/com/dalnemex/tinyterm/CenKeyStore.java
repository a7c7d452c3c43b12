package com.dalnemex.tinyterm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

/**
 * Keeps secret values, such as passwords, in the app's private database. A configuration stores
 * only the hash a value was saved under. Changes are made inside begin() and commit().
 */
public class CenKeyStore {

	public static class CenNotInTransaction extends CenCustomException {
		private static final long serialVersionUID = 1L;

		CenNotInTransaction() {
			super("The key store is not in a transaction.");
		}
	}

	public static class CenIllegalOperationInTransaction extends CenCustomException {
		private static final long serialVersionUID = 1L;

		CenIllegalOperationInTransaction() {
			super("The key store is already in a transaction.");
		}
	}

	private SQLiteDatabase db;

	public CenKeyStore(Context context) {
		db = context.openOrCreateDatabase("keystore.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS keystore (hash TEXT PRIMARY KEY, value TEXT NOT NULL)");
	}

	public void begin() throws CenIllegalOperationInTransaction {
		if (db.inTransaction())
			throw new CenIllegalOperationInTransaction();
		db.beginTransaction();
	}

	public void commit() throws CenNotInTransaction {
		checkInTransaction();
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Returns the new hash the value is stored under.
	 */
	public String setValue(String value) throws CenNotInTransaction {
		checkInTransaction();
		String hash = UUID.randomUUID().toString();
		ContentValues row = new ContentValues();
		row.put("hash", hash);
		row.put("value", value);
		db.insert("keystore", null, row);
		return hash;
	}

	public String getValue(String hash) throws CenCustomException {
		Cursor cursor = db.query("keystore", new String[] { "value" }, "hash = ?", new String[] { hash }, null, null, null);
		try {
			if (!cursor.moveToFirst())
				throw new CenCustomException("No value is stored under that hash.");
			return cursor.getString(0);
		}
		finally {
			cursor.close();
		}
	}

	public void delValue(String hash) throws CenNotInTransaction {
		checkInTransaction();
		db.delete("keystore", "hash = ?", new String[] { hash });
	}

	private void checkInTransaction() throws CenNotInTransaction {
		if (!db.inTransaction())
			throw new CenNotInTransaction();
	}
}
