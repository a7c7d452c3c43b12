/*
 * Stores text values in a keystore table of the app-private keystore.db, each under a random UUID
 * string returned to the caller. Writes and deletes need an open transaction: begin opens the
 * database and starts one, and commit marks it successful, ends it and closes the database. A
 * non-null db field is what marks the store as in a transaction. Reads work either way, using the
 * transaction's connection when there is one and a short-lived connection otherwise.
 */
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

	/**
	 * Thrown by setValue, delValue and commit when begin has not been called.
	 */
	public static class CenNotInTransaction extends CenCustomException {
		private static final long serialVersionUID = 1L;

		CenNotInTransaction() {
			super("The key store is not in a transaction.");
		}
	}

	/**
	 * Thrown by begin when a transaction is already open, since transactions do not nest.
	 */
	public static class CenIllegalOperationInTransaction extends CenCustomException {
		private static final long serialVersionUID = 1L;

		CenIllegalOperationInTransaction() {
			super("The key store is already in a transaction.");
		}
	}

	private Context mContext;
	/** Open only inside a transaction. */
	private SQLiteDatabase db = null;

	public CenKeyStore(Context context) {
		mContext = context;
	}

	public void begin() throws CenIllegalOperationInTransaction {
		if (db != null)
			throw new CenIllegalOperationInTransaction();
		// open creates the table if needed, so the first begin on a new install works.
		db = open();
		db.beginTransaction();
	}

	public void commit() throws CenNotInTransaction {
		checkInTransaction();
		// Without setTransactionSuccessful, endTransaction would roll back every insert and delete
		// made since begin.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		// Resetting db ends the transaction state, so a later begin is allowed and writes throw
		// again until then.
		db = null;
	}

	/**
	 * Returns the new hash the value is stored under.
	 */
	public String setValue(String value) throws CenNotInTransaction {
		checkInTransaction();
		// A new random UUID each time, so the same value saved twice gets two rows under two
		// hashes.
		String hash = UUID.randomUUID().toString();
		ContentValues row = new ContentValues();
		row.put("hash", hash);
		row.put("value", value);
		db.insert("keystore", null, row);
		return hash;
	}

	public String getValue(String hash) throws CenCustomException {
		// Inside a transaction the open connection is reused, so values set but not yet committed
		// can be read.
		SQLiteDatabase database = db != null ? db : open();
		Cursor cursor = database.query("keystore", new String[] { "value" }, "hash = ?", new String[] { hash }, null, null, null);
		try {
			// An unknown hash, including one deleted earlier, throws rather than returning null.
			if (!cursor.moveToFirst())
				throw new CenCustomException("No value is stored under that hash.");
			return cursor.getString(0);
		}
		finally {
			cursor.close();
			// Only a connection opened here is closed; the transaction's connection stays open for
			// commit.
			if (database != db)
				database.close();
		}
	}

	public void delValue(String hash) throws CenNotInTransaction {
		checkInTransaction();
		// Deleting an unknown hash removes nothing and does not throw.
		db.delete("keystore", "hash = ?", new String[] { hash });
	}

	private void checkInTransaction() throws CenNotInTransaction {
		if (db == null)
			throw new CenNotInTransaction();
	}

	private SQLiteDatabase open() {
		SQLiteDatabase database = mContext.openOrCreateDatabase("keystore.db", Context.MODE_PRIVATE, null);
		database.execSQL("CREATE TABLE IF NOT EXISTS keystore (hash TEXT PRIMARY KEY, value TEXT NOT NULL)");
		return database;
	}
}
