/*
 * Defines the key-value table, whose rows carry a timestamp, a key and a value, with an
 * autoincrement id. It is created on a fresh database, and on the upgrade step ending at version 4
 * it is created only when missing, any error being logged and ignored.
 */
package de.belmeza.yellowtimemanager.database;

import android.database.sqlite.SQLiteDatabase;

import de.belmeza.yellowtimemanager.logger.Logger;

public class KeyValueTable
{
	public static final String TABLE 				= "keyvalue";
	public static final String COLUMN_ID 			= "_id";
	public static final String COLUMN_TIMESTAMP		= "timestamp";
	public static final String COLUMN_KEY			= "key";
	public static final String COLUMN_VALUE 		= "value";


	// Database creation SQL statement
	private static final String DATABASE_CREATE =
			"create table if not exists " 
					+ TABLE 
					+ " (" 
					+ COLUMN_ID 		+ " integer primary key autoincrement, "
					+ COLUMN_TIMESTAMP	+ " integer not null, "
					+ COLUMN_KEY		+ " text not null, "
					+ COLUMN_VALUE		+ " text not null "
					+ ");";

	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Only the step ending at 4 does anything; other steps leave the table unchanged.
		if (newVersion == 4)
		{
			try
			{
				db.execSQL(DATABASE_CREATE);
			}
			catch (Exception e) 
			{
				if (Logger.get().isEnabled())
					Logger.get().a("KeyValueTable", "onUpgrade() Version " + newVersion, e);
			}
		}
	}
}
