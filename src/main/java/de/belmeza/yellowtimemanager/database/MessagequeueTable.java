/*
 * Holds the schema, state codes and row fields for the outgoing message queue, plus its upgrade
 * steps. The step ending at version 3 adds the messageident column and gives every existing row
 * the same value in it; the step ending at version 4 only creates the table if it is missing.
 * Upgrade errors are logged and swallowed. toString prints a row with its two time columns shown
 * as dates.
 */
package de.belmeza.yellowtimemanager.database;

import android.database.sqlite.SQLiteDatabase;

import de.belmeza.yellowtimemanager.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessagequeueTable
{
	public static final int STATE_ERROR 			= -1;
	public static final int STATE_COMPLETE 			= 100;
	/**
	 * The provider's "next" query raises the try counter only for rows in this state.
	 */
	public static final int STATE_READY_TO_SEND 	= 50;
	public static final int STATE_WAIT_OF_GPS 		= 25;

	public static final String TABLE 				= "messagequeue";
	public static final String COLUMN_ID 			= "_id";
	public static final String COLUMN_STATE 		= "state";
	public static final String COLUMN_CREATEDON		= "createdon";
	public static final String COLUMN_TAGNAME 		= "tagname";
	public static final String COLUMN_KEY			= "key";
	public static final String COLUMN_KEYNAME		= "keyname";
	public static final String COLUMN_MSGID			= "msgid";
	public static final String COLUMN_GPS 			= "gps";
	public static final String COLUMN_CONTENT 		= "content";
	/**
	 * Declared not null, so inserts must supply it; the provider's "next" query increments it.
	 */
	public static final String COLUMN_TRYCOUNTER	= "trycounter";
	public static final String COLUMN_GPSTIMEOUT 	= "gpstimeout";
	public static final String COLUMN_MESSAGEIDENT 	= "messageident";


	// Database creation SQL statement
	  private static final String DATABASE_CREATE =
			  "create table if not exists " 
					  + TABLE 
					  + " (" 
					  + COLUMN_ID 			+ " integer primary key autoincrement, "
					  + COLUMN_STATE		+ " integer not null, "
					  + COLUMN_CREATEDON 	+ " integer not null, "
					  + COLUMN_TAGNAME 		+ " text not null, "
					  + COLUMN_KEY			+ " text not null, "
					  + COLUMN_KEYNAME		+ " text not null, "
					  + COLUMN_MSGID		+ " integer, "
					  + COLUMN_GPS 			+ " text, "
					  + COLUMN_CONTENT 		+ " text not null, "
					  + COLUMN_TRYCOUNTER	+ " integer not null, "
					  + COLUMN_GPSTIMEOUT 	+ " integer not null,"
					  + COLUMN_MESSAGEIDENT
					  + " integer"
					  + ");";
	  
	/**
	 * Mirror the table columns one for one; Createdon and GpsTimeout hold epoch milliseconds as
	 * printed by toString.
	 */
	public int		Id;
	public int		State;
	public long		Createdon;
	public String	Tagname;
	public String	Key;
	public String	Keyname;
	public int		MessageId;
	public String	Gps;
	public String	Content;
	public int		TryCounter;
	public long		GpsTimeout;
	public int		MessageIdent;
	  
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		// Runs on the step from 2 to 3 given DatabaseHelper's one-step loop.
		if (newVersion == 3)
		{
			try
			{
				database.execSQL(DATABASE_CREATE);
				// If the table was just created above it already has this column, so ALTER throws,
				// the catch logs it, and the UPDATE below does not run.
				database.execSQL(" ALTER TABLE " + TABLE + " ADD " + COLUMN_MESSAGEIDENT + " integer; ");
				// No WHERE clause, so every existing row gets the same fixed value.
				database.execSQL(" UPDATE " + TABLE + " SET " + COLUMN_MESSAGEIDENT + " = " + 705 + ";");
			}
			catch (Exception e) 
			{
				if (Logger.get().isEnabled())
					Logger.get().a("MessagequeueTable", "onUpgrade()", e);
			}
		}
		else
		{
			// The step ending at 4 only ensures the table exists, leaving existing rows and
			// columns untouched.
			if (newVersion == 4)
			{
				try
				{
					database.execSQL(DATABASE_CREATE);
				}
				catch (Exception e) 
				{
					if (Logger.get().isEnabled())
						Logger.get().a("MessagequeueTable", "onUpgrade() Version " + newVersion, e);
				}
			}
			
		}
	}

	@Override
	public String toString() 
	{
		// A new German-locale formatter is built for each timestamp, which shows the milliseconds
		// in the device's default time zone.
		return "["
				+ "Id=" + Id
				+ ",State=" + State
				+ ",Createdon=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(Createdon)
				+ ",Tagname=" + Tagname
				+ ",Key=" + Key
				+ ",Keyname=" + Keyname
				+ ",MessageId=" + MessageId
				+ ",Gps=" + Gps
				+ ",Content=" + Content
				+ ",TryCounter=" + TryCounter
				+ ",GpsTimeout=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(GpsTimeout)
				+ ",MessageIdent=" + MessageIdent
				+ "]";
	}
}
