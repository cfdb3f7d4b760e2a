/*
 * Stores per-user notification counters and their message details in a local SQLite database with
 * two tables. Each head row holds a running count for one user and app pair, and each detail row
 * links to a head through its id. The nested helper creates the schema on first use, and open()
 * must run before any other method because every query goes through the handle it sets. Incoming
 * heads are merged by user and app id, adding to the stored count, while reads rebuild head
 * objects, with or without details, ordered by ascending row id.
 */
package org.brineto.enerfy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class EnerfyDbAdapter {
	public static final String TAG = "EnerfyDbAdapter";
	public static final String KEY_NOTE_HEAD_ID = "_id";
	public static final String KEY_NOTE_HEAD_USER_ID = "userid";
	public static final String KEY_NOTE_HEAD_APP_ID = "appid";
	public static final String KEY_NOTE_HEAD_COUNT = "count";
	
	public static final String KEY_NOTE_DETAIL_ID = "_id";
	public static final String KEY_NOTE_DETAIL_HEAD_ID = "headid";
	public static final String KEY_NOTE_DETAIL_APP_SPECIFIC_ID = "appspecificid";
	public static final String KEY_NOTE_DETAIL_TIMESTAMP = "timestamp";
	public static final String KEY_NOTE_DETAIL_MESSAGE_HEAD = "messagehead";
	public static final String KEY_NOTE_DETAIL_MESSAGE_BODY = "messagebody";

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "Enerfy.db";
	private static final String NOTE_HEAD_TABLE_NAME = "Note";
	private static final String NOTE_DETAIL_TABLE_NAME = "NoteDetail";

	/**
	 * Creates both tables when the database file is first made and drops and rebuilds them on a
	 * version change, so an upgrade discards all stored rows.
	 */
	private static class EnerfyDbOpenHelper extends SQLiteOpenHelper{
		public static final String NOTE_HEAD_TABLE_CREATE = "create table " +
				NOTE_HEAD_TABLE_NAME + " (" +
				KEY_NOTE_HEAD_ID + " integer primary key autoincrement, " +
				KEY_NOTE_HEAD_USER_ID + " int not null, " +
				KEY_NOTE_HEAD_APP_ID + " int not null, " +
				KEY_NOTE_HEAD_COUNT + " int not null " +
				");";
		
		/**
		 * Each detail row points at a head row through headid; the timestamp column holds epoch
		 * milliseconds taken from Date.getTime().
		 */
		public static final String NOTE_DETAIL_TABLE_CREATE = "create table " +
				NOTE_DETAIL_TABLE_NAME + " (" +
				KEY_NOTE_DETAIL_ID + " integer primary key autoincrement, " +
				KEY_NOTE_DETAIL_HEAD_ID + " int not null, " +
				KEY_NOTE_DETAIL_APP_SPECIFIC_ID + " int not null, " +
				KEY_NOTE_DETAIL_TIMESTAMP + " long not null, " +
				KEY_NOTE_DETAIL_MESSAGE_HEAD + " text not null, " +
				KEY_NOTE_DETAIL_MESSAGE_BODY + " text not null, " +
				"FOREIGN KEY ("+KEY_NOTE_DETAIL_HEAD_ID+") REFERENCES " + NOTE_HEAD_TABLE_NAME + " (" + KEY_NOTE_HEAD_ID + ")" +
				");";

		public EnerfyDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(NOTE_HEAD_TABLE_CREATE);
			db.execSQL(NOTE_DETAIL_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			
			// Both tables are dropped before onCreate runs, because the create statements have no
			// IF NOT EXISTS and would fail on existing tables.
			db.execSQL("DROP TABLE IF EXISTS " + NOTE_HEAD_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + NOTE_DETAIL_TABLE_NAME);
			onCreate(db);
		}

	}

	private EnerfyDbOpenHelper mDbHelper;
	/**
	 * Set by open() and used by every query method; it stays null until open() has been called.
	 */
	private SQLiteDatabase mDb;
	
	public EnerfyDbAdapter(Context ctx) {
		mDbHelper = new EnerfyDbOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Opens or creates the database file, running onCreate or onUpgrade as needed; failures
	 * surface as SQLiteException.
	 */
	public void open() throws SQLiteException {
		mDb = mDbHelper.getWritableDatabase();
	}
	
	public void close() {
		mDb.close();
	}
	
	/**
	 * Merges a head into the table keyed by its user id and app id. If a row exists, the stored
	 * count is added to the passed object's count, the object takes that row's id, and the sum is
	 * written back: stored 3 plus incoming 2 leaves 5 in both. The return value is then the number
	 * of rows updated, while a new row returns its row id, or -1 if the insert fails.
	 */
	public long insertNoteHead(EnerfyNoteHead noteHead) {
		// The ids are ints, so they are concatenated into the clause directly; the same clause is
		// reused for the update below.
		String where = KEY_NOTE_HEAD_USER_ID + "=" + noteHead.getUserId() + " AND " + KEY_NOTE_HEAD_APP_ID + "=" + noteHead.getAppId();
		
		Cursor cursor = mDb.query(NOTE_HEAD_TABLE_NAME, 
				new String[] {KEY_NOTE_HEAD_ID, KEY_NOTE_HEAD_USER_ID, KEY_NOTE_HEAD_APP_ID, KEY_NOTE_HEAD_COUNT}, 
				where, null, null, null, KEY_NOTE_HEAD_ID + " ASC");
		
		boolean update = false;
		try {
			// Only the first matching row, the lowest _id, supplies the id and count.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				update = true;
				int _id = cursor.getInt(cursor.getColumnIndex(KEY_NOTE_HEAD_ID));
				
				noteHead.setId(_id);
				int count = cursor.getInt(cursor.getColumnIndex(KEY_NOTE_HEAD_COUNT));
				noteHead.addCount(count);
			}
		}
		finally {
			cursor.close();
		}
		
		if (update) {
			ContentValues values = new ContentValues();
			values.put(KEY_NOTE_HEAD_COUNT, noteHead.getCount());
			// The update uses the whole where clause, so every row for this user and app pair
			// receives the new count.
			return mDb.update(NOTE_HEAD_TABLE_NAME, values, where, null);
		}
		else {
			ContentValues values = new ContentValues();
			values.put(KEY_NOTE_HEAD_USER_ID, noteHead.getUserId());
			values.put(KEY_NOTE_HEAD_APP_ID, noteHead.getAppId());
			values.put(KEY_NOTE_HEAD_COUNT, noteHead.getCount());
			long _id = mDb.insert(NOTE_HEAD_TABLE_NAME, null, values);
			noteHead.setId((int)_id);
			return _id;
		}
	}
	
	/**
	 * Adds one detail row under the given head id without checking that the head exists; the
	 * timestamp must be non-null because its time is read here. Returns the new row id, or -1 on
	 * failure.
	 */
	public long insertNoteDetail(int headId, EnerfyNoteDetail noteDetail) {
		ContentValues values = new ContentValues();
		values.put(KEY_NOTE_DETAIL_HEAD_ID, headId);
		values.put(KEY_NOTE_DETAIL_APP_SPECIFIC_ID, noteDetail.getAppSpecificId());
		values.put(KEY_NOTE_DETAIL_TIMESTAMP, noteDetail.getTimestamp().getTime());
		values.put(KEY_NOTE_DETAIL_MESSAGE_HEAD, noteDetail.getMessageHead());
		values.put(KEY_NOTE_DETAIL_MESSAGE_BODY, noteDetail.getMessageBody());
		
		return mDb.insert(NOTE_DETAIL_TABLE_NAME, null, values);
	}
	
	/**
	 * Overwrites the count rather than adding to it; if no row matches the user and app pair,
	 * nothing changes.
	 */
	public void updateNotifications(int userId, int appId, int count) {
		String where = KEY_NOTE_HEAD_USER_ID + "=" + userId + " AND " + KEY_NOTE_HEAD_APP_ID + "=" + appId;
		ContentValues values = new ContentValues();
		values.put(KEY_NOTE_HEAD_COUNT, count);
		
		mDb.update(NOTE_HEAD_TABLE_NAME, values, where, null);
	}	
	
	/**
	 * Sets the count to zero but keeps the head row and its details.
	 */
	public void clearNotifications(int userId, int appId) {
		updateNotifications(userId, appId, 0);
	}
	
	/**
	 * Deletes the head row, then its detail rows in a separate statement by head id.
	 */
	public void removeNotification(long _id) {
		String where = KEY_NOTE_HEAD_ID + "=" + _id;
		mDb.delete(NOTE_HEAD_TABLE_NAME, where, null);
		mDb.delete(NOTE_DETAIL_TABLE_NAME, KEY_NOTE_DETAIL_HEAD_ID + "=" + _id, null);
	}
	
	public void removeAll()
	{
		mDb.delete(NOTE_HEAD_TABLE_NAME, null, null);
		mDb.delete(NOTE_DETAIL_TABLE_NAME, null, null);
	}
	
	/**
	 * Builds each of the user's heads in ascending id order and fills its detail list with a
	 * second query per head, with details also in ascending id order. A user with no heads gets an
	 * empty list.
	 */
	public ArrayList<EnerfyNoteHead> getNotifications(int userId) {
		ArrayList<EnerfyNoteHead> notifications = new ArrayList<EnerfyNoteHead>();
		
		Cursor cursorHead = mDb.query(NOTE_HEAD_TABLE_NAME, 
				new String[] {KEY_NOTE_HEAD_ID, KEY_NOTE_HEAD_USER_ID, KEY_NOTE_HEAD_APP_ID, KEY_NOTE_HEAD_COUNT}, 
				KEY_NOTE_HEAD_USER_ID + "=" + userId, null, null, null, KEY_NOTE_HEAD_ID + " ASC");
		
		try {
			cursorHead.moveToFirst();
			while (!cursorHead.isAfterLast()) {			
				int _id = cursorHead.getInt(cursorHead.getColumnIndex(KEY_NOTE_HEAD_ID));
				int _userId = cursorHead.getInt(cursorHead.getColumnIndex(KEY_NOTE_HEAD_USER_ID));
				int appId = cursorHead.getInt(cursorHead.getColumnIndex(KEY_NOTE_HEAD_APP_ID));
				int count = cursorHead.getInt(cursorHead.getColumnIndex(KEY_NOTE_HEAD_COUNT));
				
				EnerfyNoteHead head = new EnerfyNoteHead(_id, _userId, appId, count);
				
				Cursor cursorDetail = mDb.query(NOTE_DETAIL_TABLE_NAME,
						new String[] {KEY_NOTE_DETAIL_ID, KEY_NOTE_DETAIL_HEAD_ID, KEY_NOTE_DETAIL_APP_SPECIFIC_ID, KEY_NOTE_DETAIL_TIMESTAMP, KEY_NOTE_DETAIL_MESSAGE_HEAD, KEY_NOTE_DETAIL_MESSAGE_BODY},
						KEY_NOTE_DETAIL_HEAD_ID + "=" + _id,
						null, null, null, KEY_NOTE_DETAIL_ID + " ASC");
				
				// The detail cursor is closed in its own finally, so it is released before the
				// next head is read and even when reading a detail throws.
				try {
					cursorDetail.moveToFirst();
					while (!cursorDetail.isAfterLast()) {
						int detailId = cursorDetail.getInt(cursorDetail.getColumnIndex(KEY_NOTE_DETAIL_ID));
						int headId = cursorDetail.getInt(cursorDetail.getColumnIndex(KEY_NOTE_DETAIL_HEAD_ID));
						int appSpecificId = cursorDetail.getInt(cursorDetail.getColumnIndex(KEY_NOTE_DETAIL_APP_SPECIFIC_ID));
						Date timestamp = new Date(cursorDetail.getLong(cursorDetail.getColumnIndex(KEY_NOTE_DETAIL_TIMESTAMP)));
						String messageHead = cursorDetail.getString(cursorDetail.getColumnIndex(KEY_NOTE_DETAIL_MESSAGE_HEAD));
						String messageBody = cursorDetail.getString(cursorDetail.getColumnIndex(KEY_NOTE_DETAIL_MESSAGE_BODY));
						
						EnerfyNoteDetail noteDetail = new EnerfyNoteDetail(detailId, headId, appSpecificId, timestamp, messageHead, messageBody);
						
						head.getDetails().add(noteDetail);
						cursorDetail.moveToNext();
					}
				}
				finally {
					cursorDetail.close();
				}
				
				notifications.add(head);
				cursorHead.moveToNext();
			}
		}
		finally {
			cursorHead.close();
		}
		
		return notifications;
	}
	
	
	/**
	 * Runs the same head query as getNotifications but skips the detail queries, so each returned
	 * head has an empty detail list.
	 */
	public ArrayList<EnerfyNoteHead> getNotificationHeads(int userId) {
		ArrayList<EnerfyNoteHead> notifications = new ArrayList<EnerfyNoteHead>();
		
		Cursor cursorHead = mDb.query(NOTE_HEAD_TABLE_NAME, 
				new String[] {KEY_NOTE_HEAD_ID, KEY_NOTE_HEAD_USER_ID, KEY_NOTE_HEAD_APP_ID, KEY_NOTE_HEAD_COUNT}, 
				KEY_NOTE_HEAD_USER_ID + "=" + userId, null, null, null, KEY_NOTE_HEAD_ID + " ASC");
		
		try {
			cursorHead.moveToFirst();
			while (!cursorHead.isAfterLast()) {			
				int _id = cursorHead.getInt(cursorHead.getColumnIndex(KEY_NOTE_HEAD_ID));
				int _userId = cursorHead.getInt(cursorHead.getColumnIndex(KEY_NOTE_HEAD_USER_ID));
				int appId = cursorHead.getInt(cursorHead.getColumnIndex(KEY_NOTE_HEAD_APP_ID));
				int count = cursorHead.getInt(cursorHead.getColumnIndex(KEY_NOTE_HEAD_COUNT));
				
				EnerfyNoteHead head = new EnerfyNoteHead(_id, _userId, appId, count);
				notifications.add(head);
				
				cursorHead.moveToNext();
			}
		}
		finally {
			cursorHead.close();
		}
		
		return notifications;
	}
	
	/**
	 * Each head goes through insertNoteHead, so counts are merged by user and app pair and ids are
	 * set on the passed objects; their detail lists are not stored.
	 */
	public void appendNotifications(ArrayList<EnerfyNoteHead> notifications) {
		for (EnerfyNoteHead head : notifications)
			insertNoteHead(head);
	}
	
	/**
	 * Sums the count column over all of the user's heads, so counts of 2 and 5 give 7, and a user
	 * with no heads gives 0.
	 */
	public int getTotalNotificationCount(int userId) {
		Cursor cursorHead = mDb.query(NOTE_HEAD_TABLE_NAME, 
				new String[] {KEY_NOTE_HEAD_ID, KEY_NOTE_HEAD_USER_ID, KEY_NOTE_HEAD_APP_ID, KEY_NOTE_HEAD_COUNT}, 
				KEY_NOTE_HEAD_USER_ID + "=" + userId, null, null, null, KEY_NOTE_HEAD_ID + " ASC");
		
		int count = 0;
		try {
			cursorHead.moveToFirst();
			while (!cursorHead.isAfterLast()) {			
				int headCount = cursorHead.getInt(cursorHead.getColumnIndex(KEY_NOTE_HEAD_COUNT));
				count += headCount;
				cursorHead.moveToNext();
			}
		}
		finally {
			cursorHead.close();
		}
		
		return count;
	}

	private void test() {
		
	}
	
}
