/*
 * Defines the booking-type table schema, a row holder used while migrating, and this table's
 * upgrade steps. On the step from version 1 to 2 it reads up to six booking-type titles from the
 * default shared preferences and rewrites the table with one row per non-empty title. On any step
 * ending at version 4 it only creates the table if it is missing. Errors in either step are logged
 * and swallowed, so the remaining tables still upgrade.
 */
package de.belmeza.yellowtimemanager.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.logger.Logger;

import java.util.ArrayList;

public class BookingTypeTable 
{
	public static final String TABLE 			= "bookingtypes";
	public static final String COLUMN_ID 		= "_id";
	public static final String COLUMN_KEY 		= "key";
	public static final String COLUMN_TYPE 		= "type";
	public static final String COLUMN_TITLE 	= "title";
	
	// Database creation SQL statement
	  private static final String DATABASE_CREATE =
			  "create table if not exists " 
					  + TABLE 
					  + " (" 
					  + COLUMN_ID 		+ " integer primary key, "
					  + COLUMN_KEY 		+ " text not null, "
					  + COLUMN_TYPE 	+ " integer not null, "
					  + COLUMN_TITLE 	+ " text not null "
					  + ");";
	
	/**
	 * Filled only by the migration below; _id is an integer primary key without autoincrement, so
	 * ids are assigned explicitly.
	 */
	public int		Id;
	public String	Key;
	public int		Type;
	public String	Title;
	
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// DatabaseHelper calls this once per version step, so this branch runs only on the 1 to 2
		// step.
		if (oldVersion == 1 && newVersion == 2)
		{
			try
			{
				db.execSQL(DATABASE_CREATE);
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(YellowTimeManagerApplication.getAppContext()); 
				
				String 									title 		= null;
				// Only non-empty titles consume an id, e.g. if only the second and fifth
				// preferences are set they get ids 1 and 2.
				int 									id	 		= 0;
				ArrayList<BookingTypeTable> 			bookingTyps = new ArrayList<BookingTypeTable>();
				BookingTypeTable 						bookingTyp 	= null;

				// The "" default plus trim makes a missing or whitespace-only preference count as
				// empty and be skipped.
				title = pref.getString("bookingtype1", "").trim();
				if (title.length() > 0)
				{
					++id;
					bookingTyp = new BookingTypeTable();
					bookingTyp.Id 		= id;
					bookingTyp.Key 		= "ZE01-K-";
					// The first four preferences get type 0; the fifth and sixth get type 1.
					bookingTyp.Type 	= 0;
					bookingTyp.Title 	= title;
					
					bookingTyps.add(bookingTyp);
				}

				title = pref.getString("bookingtype2", "").trim();
				if (title.length() > 0)
				{
					++id;
					bookingTyp = new BookingTypeTable();
					bookingTyp.Id 		= id;
					bookingTyp.Key 		= "ZE01-G-";
					bookingTyp.Type 	= 0;
					bookingTyp.Title 	= title;
					
					bookingTyps.add(bookingTyp);
				}

				title = pref.getString("bookingtype3", "").trim();
				if (title.length() > 0)
				{
					++id;
					bookingTyp = new BookingTypeTable();
					bookingTyp.Id 		= id;
					bookingTyp.Key 		= "ZE01-X-";
					bookingTyp.Type 	= 0;
					bookingTyp.Title 	= title;
					
					bookingTyps.add(bookingTyp);
				}

				title = pref.getString("bookingtype4", "").trim();
				if (title.length() > 0)
				{
					++id;
					bookingTyp = new BookingTypeTable();
					bookingTyp.Id 		= id;
					bookingTyp.Key 		= "ZE01-Y-";
					bookingTyp.Type 	= 0;
					bookingTyp.Title 	= title;
					
					bookingTyps.add(bookingTyp);
				}

				title = pref.getString("bookingtype5", "").trim();
				if (title.length() > 0)
				{
					++id;
					bookingTyp = new BookingTypeTable();
					bookingTyp.Id 		= id;
					bookingTyp.Key 		= "ZE01-B-";
					bookingTyp.Type 	= 1;
					bookingTyp.Title 	= title;
					
					bookingTyps.add(bookingTyp);
				}

				title = pref.getString("bookingtype6", "").trim();
				if (title.length() > 0)
				{
					++id;
					bookingTyp = new BookingTypeTable();
					bookingTyp.Id 		= id;
					bookingTyp.Key 		= "ZE01-E-";
					bookingTyp.Type 	= 1;
					bookingTyp.Title 	= title;

					bookingTyps.add(bookingTyp);
				}

				// Clears the table first so the migrated rows replace any existing ones instead of
				// adding duplicate ids.
				db.delete(TABLE, null, null);

				ContentValues values = new ContentValues();

				for (BookingTypeTable item : bookingTyps)
				{
					// The single ContentValues is reused, so clearing drops the previous row's
					// values before the next put.
					values.clear();
					values.put(COLUMN_ID, item.Id);
					values.put(COLUMN_KEY, item.Key);
					values.put(COLUMN_TYPE, item.Type);
					values.put(COLUMN_TITLE, item.Title);

					db.insert(TABLE, null, values);
				}
			}
			catch (Exception e) 
			{
				if (Logger.get().isEnabled())
					Logger.get().a("BookingTypeTable", "onUpgrade()", e);
			}
		}
		else
		{
			// Reached on the step ending at version 4; it creates the table only when it does not
			// yet exist, leaving existing rows alone.
			if (newVersion == 4)
			{
				try
				{
					db.execSQL(DATABASE_CREATE);
				}
				catch (Exception e) 
				{
					if (Logger.get().isEnabled())
						Logger.get().a("BookingTypeTable", "onUpgrade() Version " + newVersion, e);
				}
			}
		}
	}

	@Override
	public String toString() 
	{
		return "[Id=" + Id + ",Key=" + Key + ",Type=" + Type + ",Title=" + Title + "]";
	}

}
