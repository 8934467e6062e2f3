package de.belmeza.yellowtimemanager.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME	= "yellowtimemanager.db";
	/**
	 * Raising this runs onUpgrade on existing databases, passing the stored version and this one.
	 */
	private static final int DATABASE_VERSION	= 4;

	public DatabaseHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) 
	{
		// A fresh install builds all three tables here at the current schema, so the per-table
		// upgrade steps never run for it.
		MessagequeueTable.onCreate(database);
		KeyValueTable.onCreate(database);
		BookingTypeTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// SQLite calls this once for the whole range, so it is walked one version step at a time.
		// Each table decides from the version pair what to do. They run in this fixed order.
		for (int version = oldVersion; version < newVersion; version++)
		{
			MessagequeueTable.onUpgrade(db, version, version + 1);
			KeyValueTable.onUpgrade(db, version, version + 1);
			BookingTypeTable.onUpgrade(db, version, version + 1);
		}
	}
}
