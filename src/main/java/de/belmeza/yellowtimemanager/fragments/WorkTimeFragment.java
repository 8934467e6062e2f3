/*
 * Shows the booking types from the app's content provider as a single-choice list and sends the
 * chosen booking to the portal. A CursorLoader reads the booking-type table, and onLoadFinished
 * turns its rows into BookingType entries, with one header before the project rows, then installs
 * a fresh WorktimeAdapter. The Send menu item runs send(), which checks the choice and the
 * personal data in the default shared preferences. It then either opens ProjectNumberActivity for
 * project types or queues a PNA message and stores the last activity in those preferences.
 * showLastActivity reads them back to fill the status text and mark the active row, and with
 * close-after-booking set a shared handler finishes the activity 1.5 seconds after a booking.
 */
package de.belmeza.yellowtimemanager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.activities.ProjectNumberActivity;
import de.belmeza.yellowtimemanager.activities.SettingsActivity;
import de.belmeza.yellowtimemanager.activities.SetupActivity;
import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;
import de.belmeza.yellowtimemanager.logger.Logger;
import de.belmeza.yellowtimemanager.portal.HistoryInfo;
import de.belmeza.yellowtimemanager.portal.PortalMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WorkTimeFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "WorkTime";
	
	//======================================
	// Variablen für die Einträge im Booking-type
	private class BookingType {
		/**
		 * Row kinds for the list: a header is a plain caption with an empty key, an item is a
		 * bookable entry whose mIsProject decides whether send() asks for a project number first.
		 */
		public static final byte TYPE_HEADER = 1;
		public static final byte TYPE_ITEM = 2;	
		
		public byte mType;
		public String mTitle;
		public String mKey;
		public boolean mIsProject;
		
		public BookingType(byte type, String title, String key, boolean isProject) {
			mType =type;
			mTitle = title;
			mKey = key;
			mIsProject = isProject;
		}		
	}

	//======================================
	// Adapter für den Listview	
	private class WorktimeAdapter extends ArrayAdapter<BookingType> {
    	/**
    	 * Tags stored on recycled row views so getView can tell which layout a convertView holds;
    	 * the check compares against these same field objects, so a header view is never reused
    	 * for an item row or the other way round.
    	 */
    	private final Byte LIST_HEADER = 0;
    	private final Byte LIST_ITEM = 1;

    	/**
    	 * Key of the last booked type; the item row with an equal key gets the " (Aktiv)" suffix.
    	 */
    	private String mLastKey = "";
    	
		public WorktimeAdapter(Context context, String lastKey, int resource, int textViewResourceId, List<BookingType> objects) {
	        super(context, resource, textViewResourceId, objects);	        
	        mLastKey = lastKey;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			
			BookingType item = getItem(position);

	        // Test for Headline
	        if(item.mType==BookingType.TYPE_HEADER) {
	        	if(convertView==null || convertView.getTag()!=LIST_HEADER) {
	        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_test, parent, false); 
	        		// Setting a click listener, even null, makes the header view clickable itself,
	        		// so a tap on it is consumed by the view instead of checking the list row.
	        		convertView.setOnClickListener(null);
	        		convertView.setTag(LIST_HEADER);
	        	}
	        	
	        	TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
	        	// The header caption is upper-cased with German rules, so "Projektzeit" is shown
	        	// as "PROJEKTZEIT".
	        	tv.setText(item.mTitle.toUpperCase(Locale.GERMANY));
	        	view = convertView;
	        }
	        // Test for item in list
	        else if (item.mType==BookingType.TYPE_ITEM) { 	 	         
	        	if(convertView==null || convertView.getTag()!=LIST_ITEM) {
	        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_single_choice_left, parent, false);        		
	        		convertView.setTag(LIST_ITEM);
	        	}
            
            	String suffix = "";
            
            	// Example: with mLastKey "A1", the item keyed "A1" shows as its title plus "
            	// (Aktiv)"; every other item shows just its title, and an empty mLastKey marks no
            	// item unless an item key is also empty.
            	if(item.mKey.equals(mLastKey))
            		suffix = " (Aktiv)"; 
                        	        
            	TextView tv = (TextView)convertView.findViewById(android.R.id.text1);	            
            	tv.setText(item.mTitle+suffix);
	            
            	view = convertView;
	        }
	        // Use the default view
	        else {
	        	view = super.getView(position, convertView, parent);
	        }

	        return view;
		}
		
		public void setLastKey(String key) {
			mLastKey = key;
			
			// Redraws the visible rows so the suffix moves at once to the row with the new key.
			notifyDataSetChanged();
		}		
	}
	
	//======================================
	// Handler um das Activity nach Buchung zu schliessen
	private static Handler mCloseHandler = new Handler() {
		// Runs on the thread whose looper was current when this static handler was created and
		// finishes the Activity passed in the message; any exception, such as a null or
		// non-Activity obj, is swallowed so a late close cannot crash.
		@Override
		public void handleMessage(Message msg) {
			try {
				Activity activity = (Activity)msg.obj;
				activity.finish();
			} catch(Exception e) {
			}
		}
	};
	
	/**
	 * Default shared preferences, assigned in onActivityCreated; showLastActivity, send and
	 * onLoadFinished all read them, so none may run before that.
	 */
	private SharedPreferences mPreferences;

	//==============================
	// Create fragment view	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create options menu of fragment
		setHasOptionsMenu(true);
		
		// Enabling the options menu here makes the fragment's onCreateOptionsMenu run, which adds
		// the Send item.
		return inflater.inflate(R.layout.fragment_worktime, container, false);		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Call base functions
		super.onViewCreated(view, savedInstanceState);
		
		if(Logger.get().isEnabled())
			Logger.get().d(TAG, "onViewCreated()");
		
		// Inflate footer
		View footer = getLayoutInflater(savedInstanceState).inflate(R.layout.footer, null);
		// As with header rows, this makes the footer consume taps so it never acts as a selectable
		// row.
		footer.setOnClickListener(null);
		
		// Add footer
		getListView().addFooterView(footer);
		
		// The button lives in the list's empty view and only there does it appear; it opens setup
		// when no booking types are loaded.
		Button btnStartSetup = (Button)getListView().getEmptyView().findViewById(R.id.btnSetupBookings);
		if(btnStartSetup != null)
			btnStartSetup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), SetupActivity.class));
				}        				
	        });		
	}
	
	//=====================================
	// Aktivität wurde erstellt		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters: preferences first, then an empty adapter, then showLastActivity, which
		// casts getListAdapter to WorktimeAdapter and reads the preferences.
		super.onActivityCreated(savedInstanceState);
		
		if(Logger.get().isEnabled())
			Logger.get().d(TAG, "onActivityCreated()");
		
		// Einstellungen holen
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Adapter mit leerer Liste anlegen
		setListAdapter(new WorktimeAdapter(	getActivity(),
											"",
											R.layout.list_item_single_choice_left, android.R.id.text1,
											new ArrayList<BookingType>()));		
						
		showLastActivity();
		
		// Starts or reattaches loader 0; its results arrive in onLoadFinished and replace the
		// empty adapter.
		getLoaderManager().initLoader(0, null, this);		
	}
	
	//==============================
	// Create options menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_worktime, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    // Senden
	    case R.id.menuWorktime_Send:
	    	send();
	        break;
	    // Default
	    default:
	        break;
	    }

	    // Send is handled above but the result still comes from the superclass, so the return
	    // value does not signal that the item was consumed.
	    return super.onOptionsItemSelected(item);		
	}
	
	//==============================
	// Get result from activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 4109 is the request code passed to ProjectNumberActivity in send(); an OK result there
		// means that booking was made, so this repeats the post-booking steps of the direct path.
		if(requestCode == 4109 && resultCode == Activity.RESULT_OK) {
	    	getListView().clearChoices();
	    	getListView().requestLayout();
	    	
	    	// Letztes Aktivity zeigen
	    	showLastActivity();

	    	if(mPreferences.getBoolean("close_after_booking", false)) {	    							
				// Dropping any pending close message keeps at most one delayed finish queued, so a
				// second booking restarts the 1500 ms wait instead of adding another finish.
				mCloseHandler.removeCallbacksAndMessages(null);
				
				Message msg = new Message();
				msg.obj = getActivity();
				mCloseHandler.sendMessageDelayed(msg, 1500);
	    	}		
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	//==============================
	// Send event
	private void send() {
		if(Logger.get().isEnabled())
			Logger.get().d(TAG, "send()");
				
		try {
			// Auswahl ermitteln
			int position = getListView().getCheckedItemPosition();
			// -1 means no row is checked, so nothing is sent and no dialog is shown.
			if(position == -1) {
				if(Logger.get().isEnabled())
					Logger.get().i(TAG, "send() Invalid position");
				
				return;
			}
			
			// Eigenschaften ermitteln
			BookingType item = (BookingType)getListView().getItemAtPosition(position);
			if(item.mType == BookingType.TYPE_HEADER)
				return;
			
			// Schlüssel überprüfen
			if(item.mKey.equals("") || item.mTitle.equals("")) {
				if(Logger.get().isEnabled())
					Logger.get().e(TAG, "send() No valid tag");
				
				new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage("Buchungsdatensatz ungültig. Bitte senden Sie eine neue Konfiguration aus dem Portal.")
					.setPositiveButton(android.R.string.ok, null)
				.show();
					    	
				return;
			}
			
			// Benötigte Daten ermitteln
			String personalKey = mPreferences.getString("key_number", "").trim();
			String personalName = mPreferences.getString("username", "").trim();
			
			// Personaldaten überprüfen 
			if(personalKey.equals("") || personalName.equals(""))
			{			
				if(Logger.get().isEnabled())
					Logger.get().e(TAG, "send() No valid personal key");
				
				// Frage ob Daten geändert werden sollen
				new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(android.R.string.dialog_alert_title)
						.setCancelable(false)
						.setMessage(R.string.activity_home_invalid_personal_key)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								startActivity(new Intent(getActivity(), SettingsActivity.class));
							}
						}).show();		
				
				return;
			}		
				
			// Dialog zum Eingabe der Projektnummer anzeigen
			if(item.mIsProject) {
				Intent intent = new Intent(getActivity(), ProjectNumberActivity.class);
				intent.putExtra("projectlabel", item.mTitle);
				intent.putExtra("projecttag", item.mKey);
				intent.putExtra("personalkey", personalKey);
				intent.putExtra("personalname", personalName);
				
				this.startActivityForResult(intent, 4109);
			}
			// Buchen
			else {
				// Information über Buchung speichern
				HistoryInfo historyInfo = new HistoryInfo();
				historyInfo.Key = personalKey;
				historyInfo.Username = personalName;
				historyInfo.Description = item.mTitle;
				
				// PNA erzeugen an Server senden
				PortalMessage.addPNA("PNA|||81|1|" + item.mKey + personalKey + "|*", true, true, historyInfo);
								
				// letzte Aktivität in den Settings speichern
				SharedPreferences.Editor prefsEditor = mPreferences.edit();
	    		// Time, name and tag are stored together, and showLastActivity shows the status
	    		// only when all three are set, with a nonzero time and nonempty strings.
	    		prefsEditor.putLong("lastactivitytime", System.currentTimeMillis());
	    		prefsEditor.putString("lastactivityname", personalName);
	    		prefsEditor.putString("lastactivitytag", item.mKey);
	    		// commit writes synchronously, so the showLastActivity call below already reads
	    		// the new values.
	    		prefsEditor.commit();
								
				// Auswahl zurücksetzen
				getListView().clearChoices();
				getListView().requestLayout();

				// Letztes Aktivity zeigen
		    	showLastActivity();
								
				if(mPreferences.getBoolean("close_after_booking", false)) {								
					mCloseHandler.removeCallbacksAndMessages(null);
					
					Message msg = new Message();
					msg.obj = getActivity();
					mCloseHandler.sendMessageDelayed(msg, 1500);
				}
			}
		} catch(Exception e) {
			// Any exception in the steps above, including a failing addPNA, ends here with a
			// generic error dialog; preferences written before the failure stay written.
			if(Logger.get().isEnabled())
				Logger.get().a(TAG, "send()", e);
			
			new AlertDialog.Builder(getActivity())
    		.setTitle(getActivity().getTitle())
    		.setMessage("Fehler beim Senden der Buchung.")
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setCancelable(false)
    		.setPositiveButton(android.R.string.ok, null)
    		.show();
		}
	}
			
	//==============================
	// Zeige letzte Aktivität
	private void showLastActivity() {
		if(Logger.get().isEnabled())
			Logger.get().d(TAG, "showLastActivity()");
		
		try {
			// The status text is looked up inside the list view's hierarchy; if it is not there,
			// tv is null, the exception is caught, and the adapter's active key is not updated
			// either.
			TextView tv = (TextView)getListView().findViewById(R.id.tvLastState);
			
			long time = mPreferences.getLong("lastactivitytime", 0);
			String name = mPreferences.getString("lastactivityname", "");
			String tag = mPreferences.getString("lastactivitytag", "");
			
			if(time==0 || name.equals("") || tag.equals("")) {
				tv.setText("");
				tv.setVisibility(View.GONE);				
			} else {
				// The time is shown as two-digit day and month, four-digit year and 24-hour time
				// with seconds, followed by the user name, through the format string resource.
				tv.setText(String.format(
					getString(R.string.activity_home_last_activity), 
					new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time),
					name));
				tv.setVisibility(View.VISIBLE);
			}
			
			WorktimeAdapter adapter = (WorktimeAdapter)getListAdapter();
			// Passing an empty tag clears the active mark.
			adapter.setLastKey(tag);
		} catch(Exception e) {
			if(Logger.get().isEnabled())
				Logger.get().a(TAG, "showLastActivity()", e);
		}
	}

	// ======================================================
	// LoaderManager
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	// Rows are sorted by type and then _id, so all rows of type "1" come out together and the
    	// single project header inserted in onLoadFinished stands before that whole group.
    	return new CursorLoader(	getActivity(), 
    													Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_BOOKINGTYPE), 
    													new String[] { "_id", "key", "type", "title" },
    													null, 
    													null, 
    													"type, _id");
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(Logger.get().isEnabled())
			Logger.get().d(TAG, "onLoadFinished()");	 

		// Neue Liste bauen
		ArrayList<BookingType> items = new ArrayList<BookingType>();
		
    	if(data!=null) {
    		try {
    			// Leeres Ergebnis: Liste unverändert lassen
    			if(!data.moveToFirst())
    				return;

    			boolean projectHeaderExists = false;
    								
    			do {
    				String title = data.getString(data.getColumnIndex("title"));
    				String key = data.getString(data.getColumnIndex("key"));
	                
    				boolean isProject = false;                				
    				// Type "1" marks a project; every other value, including types sorted before
    				// or after it, is a plain booking.
    				if(data.getString(data.getColumnIndex("type")).equals("1"))
    					isProject = true;

    				// Ist ein Projekt und Header noch nicht vorhanden
    				if(isProject && !projectHeaderExists) {
    					// The flag makes the header appear once, before the first project row
    					// only.
    					projectHeaderExists = true;
    					
    					items.add(new BookingType(BookingType.TYPE_HEADER, "Projektzeit", "", false));
    				}
    					                
    				items.add( new BookingType(BookingType.TYPE_ITEM, title, key, isProject) );
    			} while(data.moveToNext());
    		} catch(Exception e) {
    			// If reading a row fails, for example a null type, the loop stops, and the rows
    			// collected so far are still shown by the adapter built below.
    			if(Logger.get().isEnabled())
    				Logger.get().a(TAG, "onLoadFinished()", e);	  
    		}

    		try {
				// A new adapter per load clears any checked row and starts with the last booked
				// tag from preferences so the active mark survives reloads.
				setListAdapter(new WorktimeAdapter(	getActivity(),
													mPreferences.getString("lastactivitytag", ""),
													R.layout.list_item_single_choice_left, android.R.id.text1,
													items));
			} catch (Exception e) {
				if(Logger.get().isEnabled())
					Logger.get().a(TAG, "onLoaderReset()", e);
			}
    	}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		try {
			// Swaps in an empty adapter with no active key when the loader's data goes away; the
			// items are copied strings, so nothing from the old cursor is held.
			setListAdapter(new WorktimeAdapter(	getActivity(),
												"",
												R.layout.list_item_single_choice_left, android.R.id.text1,
												new ArrayList<BookingType>()));
		} catch (Exception e) {
			if(Logger.get().isEnabled())
				Logger.get().a(TAG, "onLoaderReset()", e);
		}
	}
}
