/*
 * Exposes three SQLite tables (message queue, booking types, key-value) under one content
 * authority, choosing the table from a numeric code that forms the last path segment. Each of
 * query, insert, update and delete matches the URI and forwards to a per-table helper. Every
 * helper opens the writable database from the shared DatabaseHelper and, on writes, notifies
 * observers. Message-queue URIs have two extra variants: a "next" query that raises the try
 * counter of the rows it returns, and an update that sends no change notifications. applyBatch
 * runs a list of operations inside one database transaction.
 */
package de.belmeza.yellowtimemanager.contentprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.belmeza.yellowtimemanager.database.BookingTypeTable;
import de.belmeza.yellowtimemanager.database.DatabaseHelper;
import de.belmeza.yellowtimemanager.database.KeyValueTable;
import de.belmeza.yellowtimemanager.database.MessagequeueTable;

import java.util.ArrayList;

public class WorktTimeContentProvider extends ContentProvider
{
	/**
	 * Created in onCreate and used by every helper method through getWritableDatabase.
	 */
	private DatabaseHelper database;

	// used for the UriMatcher
	public static final int TABLE_MESSAGEQUEUE				=  10;
	/**
	 * Each code doubles as a path segment, so the "next" variant is addressed as .../workttime/40
	 * and the silent update as .../workttime/50.
	 */
	public static final int ACTION_MESSAGEQUEUE_NEXT		=  40;
	public static final int ACTION_MESSAGEQUEUE_NO_NOTIFY	=  50;
	public static final int TABLE_BOOKINGTYPE 				=  60;
	public static final int TABLE_KEYVALUE 					=  70;

	public static final String AUTHORITY = "de.belmeza.yellowtimemanager.contentprovider";

	public static final String BASE_PATH = "workttime";
	/**
	 * Message-queue writes append "/10" to this URI to notify observers of the plain table path,
	 * whichever variant was written through.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	/**
	 * Unregistered paths match as NO_MATCH, fall through every switch below, and get the default
	 * null or 0 result.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static 
	{
		// The path is the base path plus the decimal code, e.g. "workttime/10" maps to
		// TABLE_MESSAGEQUEUE.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + TABLE_MESSAGEQUEUE, TABLE_MESSAGEQUEUE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + ACTION_MESSAGEQUEUE_NEXT, ACTION_MESSAGEQUEUE_NEXT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + ACTION_MESSAGEQUEUE_NO_NOTIFY, ACTION_MESSAGEQUEUE_NO_NOTIFY);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + TABLE_BOOKINGTYPE, TABLE_BOOKINGTYPE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + TABLE_KEYVALUE, TABLE_KEYVALUE);
	}

	@Override
	public boolean onCreate() 
	{
		// Only builds the helper; SQLiteOpenHelper opens the file and runs onCreate or onUpgrade
		// on the first getWritableDatabase call.
		database = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public String getType(Uri uri) 
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		int uriType = sURIMatcher.match(uri);

		switch (uriType) 
		{
			// The no-notify code is not listed here, so an insert through .../50 writes nothing
			// and returns null.
			case TABLE_MESSAGEQUEUE:
			case ACTION_MESSAGEQUEUE_NEXT:
				return insertMessagequeue(uri, values);

			case TABLE_BOOKINGTYPE:
				return insertBookingType(uri, values);
				
			case TABLE_KEYVALUE:
				return insertKeyValue(uri, values);
		}

		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		int uriType = sURIMatcher.match(uri);

		switch (uriType) 
		{
			// The "next" code goes to the same helper, which checks the URI again to decide
			// whether to bump try counters.
			case TABLE_MESSAGEQUEUE:
			case ACTION_MESSAGEQUEUE_NEXT:
				return queryMessagequeue(uri, projection, selection, selectionArgs, sortOrder);

			case TABLE_BOOKINGTYPE:
				return queryBookingType(uri, projection, selection, selectionArgs, sortOrder);

			case TABLE_KEYVALUE:
				return queryKeyValue(uri, projection, selection, selectionArgs, sortOrder);
		}

		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		int uriType = sURIMatcher.match(uri);

		switch (uriType) 
		{
			case TABLE_MESSAGEQUEUE:
			case ACTION_MESSAGEQUEUE_NEXT:
			// Update is the only operation that accepts the no-notify path.
			case ACTION_MESSAGEQUEUE_NO_NOTIFY:
				return updateMessagequeue(uri, values, selection, selectionArgs);

			case TABLE_BOOKINGTYPE:
				return updateBookingType(uri, values, selection, selectionArgs);

			case TABLE_KEYVALUE:
				return updateKeyValue(uri, values, selection, selectionArgs);
		}

		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		int uriType = sURIMatcher.match(uri);

		switch (uriType) 
		{
			// A delete through the no-notify path is not matched and returns 0 without touching
			// the table.
			case TABLE_MESSAGEQUEUE:
			case ACTION_MESSAGEQUEUE_NEXT:
				return deleteMessagequeue(uri, selection, selectionArgs);

			case TABLE_BOOKINGTYPE:
				return deleteBookingType(uri, selection, selectionArgs);

			case TABLE_KEYVALUE:
				return deleteKeyValue(uri, selection, selectionArgs);
		}

		return 0;
	}

	/******************************************************************************************************************************************
	 *																																		  *
	 * 	BOOKINGTYPE																															  *
	 *																																		  *
	 *																																		  *
	 ******************************************************************************************************************************************/
	public Uri insertBookingType(Uri uri, ContentValues values) 
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be stored, and
		// that -1 is then placed in the returned path.
		long id = sqlDB.insert(BookingTypeTable.TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// The result is a relative path without scheme or authority, e.g. id 7 gives
		// "workttime/7".
		return Uri.parse(BASE_PATH + "/" + id);
	}

	public Cursor queryBookingType(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		Cursor cursor = sqlDB.query(BookingTypeTable.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		// Lets the cursor's observers reload when notifyChange is later sent for this same URI by
		// an update, insert or delete.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	public int updateBookingType(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// A null selection updates every row; the return value is the number of rows changed.
		int rowsUpdated = sqlDB.update(BookingTypeTable.TABLE, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	public int deleteBookingType(Uri uri, String selection, String[] selectionArgs) 
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// A null selection deletes every row; the returned count is what callers see.
		int rowsDeleted = sqlDB.delete(BookingTypeTable.TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	/******************************************************************************************************************************************
	 *																																		  *
	 * 	MESSAGEQUEUE																														  *
	 *																																		  *
	 *																																		  *
	 ******************************************************************************************************************************************/
	public Uri insertMessagequeue(Uri uri, ContentValues values) 
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// insertOrThrow throws a SQLException rather than returning -1, e.g. when a not-null
		// column such as content is absent from values.
		long id = sqlDB.insertOrThrow(MessagequeueTable.TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// Observers registered on the table path also hear inserts made through the "next" path.
		getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/" + TABLE_MESSAGEQUEUE), null);
		return Uri.parse(BASE_PATH + "/" + id);
	}

	public Cursor queryMessagequeue(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		Cursor cursor = null;

		// The "next" branch sets no notification URI on its cursor.
		if (sURIMatcher.match(uri) == ACTION_MESSAGEQUEUE_NEXT)
		{
			cursor = sqlDB.query(MessagequeueTable.TABLE, projection, selection, selectionArgs, null, null, sortOrder);

			// Builds a comma list of every returned _id, e.g. rows 3, 5 and 9 give "3,5,9," whose
			// trailing comma is cut below. After this loop the cursor sits past its last row, so
			// readers must move it back before reading.
			String _ids = "";
			if (cursor.moveToFirst())
				do { _ids += cursor.getString(cursor.getColumnIndex(MessagequeueTable.COLUMN_ID)) + ","; } while(cursor.moveToNext());

			// An empty result skips the UPDATE, which would otherwise have an empty IN list.
			if (!_ids.equals(""))
			{
				_ids = _ids.substring(0, _ids.length() - 1);

				// one placeholder per id, so every returned row gets its try counter raised
				String[] ids = _ids.split(",");
				// The ready-to-send state goes first, then the ids; for ids 3, 5, 9 bindArgs is
				// ["50","3","5","9"] and placeholders becomes "?, ?, ?".
				String[] bindArgs = new String[ids.length + 1];
				bindArgs[0] = String.valueOf(MessagequeueTable.STATE_READY_TO_SEND);
				System.arraycopy(ids, 0, bindArgs, 1, ids.length);
				String placeholders = "?";
				for (int i = 1; i < ids.length; i++)
					placeholders += ", ?";

				// Only returned rows still in the ready-to-send state are bumped, whatever the
				// caller's selection matched; COALESCE turns a null counter into 0, so it becomes
				// 1.
				sqlDB.execSQL(" UPDATE " + MessagequeueTable.TABLE + " SET " + MessagequeueTable.COLUMN_TRYCOUNTER + " = COALESCE(" + MessagequeueTable.COLUMN_TRYCOUNTER + ", 0) + 1 WHERE " + MessagequeueTable.COLUMN_STATE + " = ? AND " + MessagequeueTable.COLUMN_ID + " in ( " + placeholders + " ) ", 
						bindArgs);
			}
		}
		else
		{
			cursor = sqlDB.query(MessagequeueTable.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	public int updateMessagequeue(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsUpdated = 0;

		// Same update as below, but observers are not told, so cursors watching the queue do not
		// reload.
		if (sURIMatcher.match(uri) == ACTION_MESSAGEQUEUE_NO_NOTIFY)
			rowsUpdated = sqlDB.update(MessagequeueTable.TABLE, values, selection, selectionArgs);
		else
		{
			rowsUpdated = sqlDB.update(MessagequeueTable.TABLE, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			// Notifies the table path too, so observers of .../10 hear updates made through
			// .../40.
			getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/" + TABLE_MESSAGEQUEUE), null);
		}
		return rowsUpdated;
	}

	public int deleteMessagequeue(Uri uri, String selection, String[] selectionArgs) 
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// Notifies both the given URI and the table path, like insert and update.
		int rowsDeleted = sqlDB.delete(MessagequeueTable.TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/" + TABLE_MESSAGEQUEUE), null);
		return rowsDeleted;
	}

	/******************************************************************************************************************************************
	 *																																		  *
	 * 	KEYVALUE																															  *
	 *																																		  *
	 *																																		  *
	 ******************************************************************************************************************************************/
	public Uri insertKeyValue(Uri uri, ContentValues values) 
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// As with booking types, a failed insert yields -1 in the returned path rather than an
		// exception.
		long id = sqlDB.insert(KeyValueTable.TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.parse(BASE_PATH + "/" + id);
	}

	public Cursor queryKeyValue(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		Cursor cursor = sqlDB.query(KeyValueTable.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		// Cursor observers reload when a key-value write notifies this same URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	public int updateKeyValue(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsUpdated = sqlDB.update(KeyValueTable.TABLE, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	public int deleteKeyValue(Uri uri, String selection, String[] selectionArgs) 
	{
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsDeleted = sqlDB.delete(KeyValueTable.TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException 
	{
		SQLiteDatabase db = database.getWritableDatabase();
		// Each operation calls back into this provider's insert, update or delete, which use the
		// same helper, so their writes join this transaction.
		db.beginTransaction();

		try 
		{
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];

			// Each operation receives the earlier results so it can use back-references to ids
			// produced by previous operations in the batch.
			for (int i = 0; i < numOperations; i++) 
				results[i] = operations.get(i).apply(this, results, i);

			// If any apply throws, this is skipped and endTransaction rolls back every write in
			// the batch; the exception then reaches the caller.
			db.setTransactionSuccessful();

			return results;
		} 
		finally 
		{
			db.endTransaction();
		}
	}
}
