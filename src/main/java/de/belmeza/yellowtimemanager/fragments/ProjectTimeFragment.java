/*
 * Lets the user type, scan or pick a project number for a booking and send it as a portal message.
 * The booking's tag, label, personal key and name arrive as intent extras. The list under the text
 * field is filled by a CursorLoader with key-value rows under two fixed keys, newest first.
 * Tapping a row or getting a barcode result copies a value into the text field. On send, the
 * number is inserted, or its timestamp is refreshed, and a message is queued through
 * PortalMessage.addPNA. The last activity is then saved to shared preferences and the activity
 * finishes with RESULT_OK.
 */
package de.belmeza.yellowtimemanager.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.app.Html;
import de.belmeza.yellowtimemanager.barcode.BarScannerActivity;
import de.belmeza.yellowtimemanager.barcode.BarcodeConstants;
import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;
import de.belmeza.yellowtimemanager.logger.Logger;
import de.belmeza.yellowtimemanager.portal.HistoryInfo;
import de.belmeza.yellowtimemanager.portal.PortalMessage;

public class ProjectTimeFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Log tag for every Logger call in this class.
	 */
	private final static String TAG = "ProjectNumberF";
	/**
	 * Holds the project number, set by typing, by list selection or by a barcode result, and read
	 * trimmed by send().
	 */
	private EditText mEditText;
	/**
	 * The booking label, tag, personal key and user name are read from the host activity's intent
	 * in onViewCreated, and send() requires all four to be non-empty.
	 */
	private String mBookingLabel;
	private String mBookingTag;
	private String mBookingKey;
	private String mBookingUsername;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		
		if (Logger.get().isEnabled())
			Logger.get().d(TAG, "onCreateView()");
		
		// Without this flag onCreateOptionsMenu is never called, so the send and delete items
		// would not appear.
		setHasOptionsMenu(true);
		
		return inflater.inflate(R.layout.fragment_projectnumber, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Referenzen holen
		mEditText = (EditText) view.findViewById(R.id.editTextProject);
		// The scan button uses the framework id button1 inside this layout.
		ImageButton barcode = (ImageButton) view.findViewById(android.R.id.button1);
		
		// ListenerSetzen
		barcode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				barcode();
			}
		});
		
		// Übergebene Parameter lesen
		mBookingLabel = getActivity().getIntent().getStringExtra("projectlabel");
		mBookingTag = getActivity().getIntent().getStringExtra("projecttag");
		mBookingKey = getActivity().getIntent().getStringExtra("personalkey");
		mBookingUsername = getActivity().getIntent().getStringExtra("personalname");
		
		// Anzeige Projektbezeichnung setzen
		TextView tVProjectLabel = (TextView) view
				.findViewById(R.id.textViewProjectLabel);
		tVProjectLabel.setText(mBookingLabel);
		
		// Adapter setzen
		if (Build.VERSION.SDK_INT < 11)
			setListAdapter(createAdapter());
		else
			setListAdapter(createAdapterNewApi());
		
		// The list adapter must already be set, because onLoadFinished casts getListAdapter() and
		// swaps the loaded cursor into its initially null cursor.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Menü befüllen
		inflater.inflate(R.menu.fragment_projectnumber, menu);
		
		// Ruffen
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each handled item still returns the superclass result rather than true.
		switch (item.getItemId())
		{
			case android.R.id.home :
				getActivity().finish();
				break;
			
			case R.id.menuProjectNumber_Send :
				send();
				
				break;
			
			case R.id.menu_history_delete_projectnumber :
				delete();
				
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The clicked row's cursor supplies its value column. Any failure, such as a missing column,
	 * is only logged and leaves the text unchanged.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		try
		{
			// Zeile holen
			Cursor c = (Cursor) l.getItemAtPosition(position);
			
			// Text als Projektnummer übernehmen
			mEditText.setText(c.getString(c.getColumnIndex("value")));
			
			// Cursor ans ende setzten
			mEditText.setSelection(mEditText.getText().length());
		}
		catch (Exception e)
		{
			if (Logger.get().isEnabled())
				Logger.get().a(TAG, "onListItemClick()", e);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (Logger.get().isEnabled())
			Logger.get()
					.d(TAG, "onActivityResult() " + requestCode + " - " + resultCode);
		
		// 45871 must match the request code used in barcode(). Results with other codes go
		// straight to the superclass.
		if (requestCode == 45871)
		{
			try
			{
				if (resultCode == Activity.RESULT_OK)
				{
					// Barcode Daten extrahieren
					String contents = data.getStringExtra(BarcodeConstants.SCAN_RESULT);
					
					mEditText.setText(contents);
					mEditText.setSelection(mEditText.getText().length());
				}
				else if (resultCode == Activity.RESULT_CANCELED && data != null)
				{
					// Bei einer Barcodeerkennung erhält man auch Exceptions
					// geworfen, welche sich sichtbar machen
					String error = data.getStringExtra(BarcodeConstants.ERROR_INFO);
					
					// A cancelled scan may carry an error text, which is shown as a toast. An
					// empty or missing text is treated as a plain cancel and shows nothing.
					if (!TextUtils.isEmpty(error))
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{
				if (Logger.get().isEnabled())
					Logger.get().a(TAG, "onActivityResult()", e);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Starts with a null cursor that the loader supplies later. This is the pre-API-11
	 * constructor.
	 */
	private SimpleCursorAdapter createAdapter()
	{
		return new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_list_item_1, null, new String[]{"value"},
				new int[]{android.R.id.text1});
	}
	
	/**
	 * Flags 0 turn off automatic requery and content observing, so updates come only from the
	 * loader.
	 */
	@SuppressLint("NewApi")
	private SimpleCursorAdapter createAdapterNewApi()
	{
		return new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_list_item_1, null, new String[]{"value"},
				new int[]{android.R.id.text1}, 0);
	}
	
	/**
	 * Any exception in here ends in an alert dialog and leaves the activity open. A missing intent
	 * extra is null, so equals on it throws and leads to the same dialog.
	 */
	private void send()
	{
		if (Logger.get().isEnabled())
			Logger.get().d(TAG, "send()");
		
		try
		{
			Long currentTime = System.currentTimeMillis();
			String projectNumber = mEditText.getText().toString().trim();
			
			// Any empty booking value aborts through the catch block before anything is stored or
			// sent.
			if (mBookingTag.equals("") || mBookingLabel.equals("") || mBookingKey.equals("")
					|| mBookingUsername.equals(""))
			{
				throw new Exception("No valid parameters");
			}
			
			// Nummer noch nicht in der DB?
			if (!projectNumber.equals("") && getListAdapter() != null)
			{
				// Linear scan over the loaded rows. For example, if 4711 is entered and a row
				// already holds 4711, that row's timestamp is updated instead of a duplicate row
				// being added.
				boolean exists = false;
				Cursor c = ((SimpleCursorAdapter) getListAdapter()).getCursor();
				
				// Mit allen Einträgen vergleichen
				for (int i = 0; i < getListAdapter().getCount(); i++)
				{
					c.moveToPosition(i);
					
					if (c.getString(c.getColumnIndex("value")).equals(projectNumber))
					{
						exists = true;
						break;
					}
				}
				
				// Eintrag updaten, wenn vorhanden ...
				if (exists)
					updateEntry(currentTime, projectNumber);
				// ... sonst neu anlegen
				else
					insertEntry(currentTime, mBookingTag, projectNumber);
			}
			
			// HistoryInformation mitanlegen
			HistoryInfo info = new HistoryInfo();
			info.Key = mBookingKey;
			info.Username = mBookingUsername;
			info.Description = mBookingLabel;
			
			// An empty number still sends a message, in the 81 form without a number. A non-empty
			// number uses the 82 form, with tag and key joined to the number by a '-'.
			if (projectNumber.equals(""))
			{
				// Nachricht ohne Projektnummer anlegen
				PortalMessage.addPNA("PNA|||81|1|" + mBookingTag + mBookingKey + "|*", true,
						true, info);
			}
			else
			{
				// Maskiere Zeichen, welche nicht in den XML-String passen
				projectNumber = Html.escapeHtml(projectNumber);
				// Escaping runs first so the '&' of these references is not escaped again. For
				// example, A-1/2 becomes A&#45;1&#8260;2, so it no longer contains the '|' and '-'
				// separators of the message.
				projectNumber = projectNumber.replace("|", "&#124;");
				projectNumber = projectNumber.replace("-", "&#45;");
				projectNumber = projectNumber.replace("/", "&#8260;");
				
				// Nachricht mit Projektnummer anlegen
				PortalMessage.addPNA("PNA|||82||" + mBookingTag + mBookingKey + "-"
						+ projectNumber + "|*", true, true, info);
			}
			
			// HistorieEintrag speichern
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(getActivity()).edit();
			// Records when and for whom the booking was sent. commit() writes synchronously before
			// finish().
			editor.putLong("lastactivitytime", currentTime);
			editor.putString("lastactivityname", mBookingUsername);
			editor.putString("lastactivitytag", mBookingTag);
			editor.commit();
			
			// Aktivität beenden mit positivem Rückgabewert
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
			
		}
		catch (Exception e)
		{
			if (Logger.get().isEnabled())
				Logger.get().a(TAG, "send()", e);
			
			new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage(getString(R.string.activity_projectnumber_error))
					.setPositiveButton(android.R.string.ok, null).show();
		}
		
	}
	
	/**
	 * Asks for confirmation, then deletes every key-value row under either of the two keys the
	 * loader lists. The dialog cannot be dismissed with the back key, and a failed delete shows a
	 * toast.
	 */
	private void delete()
	{
		
		if (Logger.get().isEnabled())
			Logger.get().d(TAG, "delete()");
		
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.activity_projectnumber_delete_history_title)
				.setCancelable(false)
				.setMessage(R.string.activity_projectnumber_delete_history)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							getActivity().getContentResolver().delete(
									Uri.parse(WorktTimeContentProvider.CONTENT_URI
											+ "/" + WorktTimeContentProvider.TABLE_KEYVALUE), "key in (?,?) ", new String[]{
											"ZE01-B-", "ZE01-E-"});
						}
						catch (Exception e)
						{
							if (Logger.get().isEnabled())
								Logger.get().a(TAG, "delete()", e);
							
							// Fehlermeldung anhängen
							Toast.makeText(getActivity(),
									R.string.activity_projectnumber_delete_history_error,
									Toast.LENGTH_LONG).show();
						}
					}
				}).show();
	}
	
	/**
	 * Adds a row keyed by the booking tag with the entered number as its value. Failures are only
	 * logged.
	 */
	private void insertEntry(long currentTime, String tag, String input)
	{
		
		try
		{
			// Eintrag anlegen
			ContentValues values = new ContentValues();
			values.put("timestamp", currentTime);
			values.put("key", tag);
			values.put("value", input);
			getActivity().getContentResolver().insert(
					Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_KEYVALUE), values);
			
		}
		catch (Exception e)
		{
			if (Logger.get().isEnabled())
				Logger.get().a(TAG, "insertEntry()");
		}
		
	}
	
	/**
	 * Only the timestamp changes, for every row under either listed key whose value equals the
	 * number, so that entry moves to the top of the timestamp DESC list.
	 */
	private void updateEntry(long currentTime, String label)
	{
		
		try
		{
			// Zeitstempel aktualisieren
			ContentValues values = new ContentValues();
			values.put("timestamp", currentTime);
			getActivity().getContentResolver().update(
					Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_KEYVALUE), values,
					"key in (?,?) and value = ? ",
					new String[]{"ZE01-B-", "ZE01-E-", label});
			
		}
		catch (Exception e)
		{
			if (Logger.get().isEnabled())
				Logger.get().a(TAG, "updateEntry()");
		}
		
	}
	
	/**
	 * Opens the scanner. Its result comes back to onActivityResult with the same request code.
	 */
	private void barcode()
	{
		if (Logger.get().isEnabled())
			Logger.get().d(TAG, "barcode()");
		
		try
		{
			Intent intent = new Intent(getActivity(), BarScannerActivity.class);
			
			startActivityForResult(intent, 45871);
		}
		catch (Exception e)
		{
			if (Logger.get().isEnabled())
				Logger.get().a(TAG, "barcode()", e);
		}
		
	}
	
	/**
	 * Loads id, timestamp, key and value for rows whose key is one of the two fixed keys, newest
	 * first. The value column feeds both the list and the duplicate check in send().
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
	{
		return new CursorLoader(getActivity(),
				Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_KEYVALUE), new String[]{
						BaseColumns._ID, "timestamp", "key", "value"}, "key in (?,?) ",
				new String[]{"ZE01-B-", "ZE01-E-"}, "timestamp DESC");
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// changeCursor closes the previous cursor after swapping in the new one.
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
		adapter.changeCursor(cursor);
	}
	
	/**
	 * Releases the cursor when the loader resets, so the adapter keeps no reference to it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
	}
	
}
