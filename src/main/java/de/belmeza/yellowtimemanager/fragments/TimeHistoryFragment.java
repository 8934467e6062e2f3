/*
 * Shows the booking history from the message-queue table as a list grouped by day, with day
 * headers that stay pinned while scrolling. A CursorLoader supplies the rows, and onLoadFinished
 * turns each one into a HistoryItem, inserts a header before every new day and swaps in a fresh
 * HistoryAdapter. A tap on a booking that has a position opens the map screen. A long press starts
 * a contextual action mode in which only completed bookings can be selected. The selection is a
 * row-id-keyed SparseBooleanArray that the fragment and adapter share. Delete snapshots the
 * selected rows into mUndoValues, removes them in one batch and offers an undo bar, whose callback
 * onUndo re-inserts that snapshot.
 */
package de.belmeza.yellowtimemanager.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.LatLng;
import com.hb.views.PinnedSectionListView;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.activities.MapOverviewActivity;
import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;
import de.belmeza.yellowtimemanager.database.MessagequeueTable;
import de.belmeza.yellowtimemanager.logger.Logger;
import de.belmeza.yellowtimemanager.view.UndoBarController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own long-click listener, undo listener, loader callback and action-mode
 * callback, so every list, loader and menu event comes back into the methods below.
 */
public class TimeHistoryFragment extends SherlockListFragment implements AdapterView.OnItemLongClickListener,
                                                                         UndoBarController.UndoListener,
                                                                         LoaderManager.LoaderCallbacks<Cursor>,
                                                                         ActionMode.Callback
{
	private static final String TAG = "TimeHistory";
	
	/**
	 * Created in onViewCreated around the undobar view; pressing undo calls back into onUndo.
	 */
	private UndoBarController mUndoBarController;
	/**
	 * Holds the rows removed by the most recent delete. It is cleared at the start of each delete
	 * and read by onUndo, so undo restores only the last deletion.
	 */
	private ArrayList<ContentValues> mUndoValues = new ArrayList<ContentValues>();
	
	/**
	 * Selection is keyed by the booking's row id and lives on the fragment rather than the
	 * adapter, so it outlives adapter replacement in onLoadFinished.
	 */
	private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
	/**
	 * Non-null only while the contextual mode is open. onListItemClick uses it to choose between
	 * toggling selection and opening the map, and onDestroyActionMode resets it.
	 */
	private ActionMode mActionMode;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		return inflater.inflate(R.layout.fragment_timehistory, container, false);
    }
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	if (Logger.get().isEnabled()) Logger.get().d(TAG, "onViewCreated()");
    	super.onViewCreated(view, savedInstanceState);
    	
		getListView().setOnItemLongClickListener(this);
    	mUndoBarController = new UndoBarController(view.findViewById(R.id.undobar), this);
    	// An empty adapter is installed before the loader starts, so the HistoryAdapter casts
    	// elsewhere work before the first data arrives; initLoader with id 0 then leads to
    	// onCreateLoader.
    	setListAdapter(new HistoryAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<HistoryItem>()));
    	getLoaderManager().initLoader(0, null, this);
    	
    }

	@Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
		if (Logger.get().isEnabled()) Logger.get().d(TAG, "onListItemClick() " + position);
		
		try {
			// While the action mode is open, a plain tap toggles selection instead of navigating.
			if (mActionMode != null) {
				onListItemCheck(position);
			}
			else {
				HistoryItem item = (HistoryItem)l.getItemAtPosition(position);
				
				// pos is null for section headers and for bookings whose gps flag was not "1", so
				// such taps only log.
				if (item.pos == null) {
					if (Logger.get().isEnabled()) Logger.get().d(TAG, "onListItemClick() Invalid position");
				}
				else {
					// The map screen receives the position, the row's display text (which may
					// include the appended status suffix) and its Calendar timestamp.
					Intent i = new Intent(getActivity(), MapOverviewActivity.class);
					i.putExtra("latlng", item.pos);
					i.putExtra("title", item.text1);
					i.putExtra("date", item.date);
					startActivity(i);
				}
			}
		}
		catch (Exception e) {
			if (Logger.get().isEnabled()) Logger.get().d(TAG, "onListItemClick()", e);
		}
    }
	
	@Override
    public boolean onItemLongClick(AdapterView<?> listview, View view, int position, long id)
    {
		// Returning true consumes the long press, so the list does not also deliver a normal click
		// for it.
		onListItemCheck(position);
		return true;
    }
	
	/**
	 * Toggles one row and keeps the action mode in step with the selection count. The mode starts
	 * on the first selection and is finished when the count drops to zero; otherwise its title
	 * shows the count. For example, after selecting two rows the title reads "2", and after
	 * deselecting both the mode is finished.
	 */
	private void onListItemCheck(final int position)
	{
		if (Logger.get().isEnabled()) Logger.get().d(TAG, "onListItemCheck() " + position);
		
		try {
			boolean hasCheckedItems = false;
			HistoryAdapter adapter = (HistoryAdapter)getListAdapter();
			HistoryItem item = adapter.getItem(position);
	
			// Only completed bookings can be selected
			if (item.state != MessagequeueTable.STATE_COMPLETE) {
				Toast.makeText(getActivity(), "Buchung nicht abgeschlossen.", Toast.LENGTH_SHORT).show();
			}
			else{
				adapter.toggleSelection(position);
				// Deselecting deletes the key instead of storing false, so the array size equals
				// the number of selected rows.
				hasCheckedItems = adapter.getSelectedCount() > 0;
				
				if (hasCheckedItems && mActionMode == null) {
					mActionMode = ((SherlockFragmentActivity)getActivity()).startActionMode(this);
				}
				else if (!hasCheckedItems && mActionMode != null) {
					// Finishing leads to onDestroyActionMode, which clears the selection and nulls
					// mActionMode.
					mActionMode.finish();
				}
				
				if (mActionMode != null) {
					mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
				}
			}
		}
		catch (Exception e) {
			if (Logger.get().isEnabled()) Logger.get().a(TAG, "onListItemCheck()", e);
		}
	}
	
	@Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {    	    	
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.contextual_timehistory, menu);
        return true;
    }

	@Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // False tells the mode that the menu built in onCreateActionMode needs no update.
        return false;
    }

	@Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
    {
		final HistoryAdapter adapter = (HistoryAdapter)getListAdapter();
		// This is the fragment's live selection array, not a copy.
		SparseBooleanArray selected = adapter.getSelectedIds();
    	
        switch (item.getItemId()) {
        
            case R.id.delete_item:
            	if (Logger.get().isEnabled()) Logger.get().d(TAG, "onActionItemClicked() Delete");
            	
            	try {
            		mUndoValues.clear();

            		// Remember the complete rows so the deletion can be undone
            		for (int i = 0; i < selected.size(); i++) {
                		if (selected.valueAt(i)) {
		    				Cursor c = getActivity().getContentResolver().query(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_MESSAGEQUEUE), 
	    						                                 			null, 
	    						                                 			"_id = ? AND state = ? ",
	    						                                 			new String[] { String.valueOf(selected.keyAt(i)), String.valueOf(MessagequeueTable.STATE_COMPLETE) }, 
	    						                                 			null);
		    				
	                		if (c.moveToFirst()) {
	                			ContentValues values = new ContentValues();
	                			// Every column, including _id, is copied so that the undo insert
	                			// recreates the row under its original id.
	                			values.put("_id", c.getInt(c.getColumnIndex("_id")));
	                			values.put("state", c.getInt(c.getColumnIndex("state")));
	                			values.put("createdon", c.getLong(c.getColumnIndex("createdon")));
	                			values.put("tagname", c.getString(c.getColumnIndex("tagname")));
	                			values.put("key", c.getString(c.getColumnIndex("key")));
	                			values.put("keyname", c.getString(c.getColumnIndex("keyname")));
	                			values.put("msgid", c.getInt(c.getColumnIndex("msgid")));
	                			values.put("gps", c.getString(c.getColumnIndex("gps")));
	                			values.put("content", c.getString(c.getColumnIndex("content")));
	                			values.put("trycounter", c.getInt(c.getColumnIndex("trycounter")));
	                			values.put("gpstimeout", c.getLong(c.getColumnIndex("gpstimeout")));
	                			values.put("messageident", c.getInt(c.getColumnIndex("messageident")));
	                			mUndoValues.add(values);
	                		}
	                		c.close();
                		}
                	}
            		
            		// The delete operations are built from the snapshot ids rather than from the
            		// selection, and all of them go to the provider in one applyBatch call.
            		if (mUndoValues.size() > 0) {
            			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            			
            			for (ContentValues values: mUndoValues) {
                			int key = values.getAsInteger("_id");
                			ops.add(ContentProviderOperation.newDelete(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_MESSAGEQUEUE))
                					                        .withSelection("_id = ? ", new String[] { String.valueOf(key) })
                					                        .build()
                				   );
            			}
                		getActivity().getContentResolver().applyBatch(WorktTimeContentProvider.AUTHORITY, ops);
                		
                		// The parcel is null because the data needed for undo lives in
                		// mUndoValues.
                		mUndoBarController.showUndoBar(false, mUndoValues.size() + " gelöscht.", null);
                	}
            	}
				catch (Exception e) {
					if (Logger.get().isEnabled()) Logger.get().a(TAG, "onActionItemClicked() Delete", e);
					Toast.makeText(getActivity(), "Beim Löschen der Einträge ist ein Fehler aufgetreten.", Toast.LENGTH_SHORT).show();
				}

            	// Ending the mode clears the selection.
            	mActionMode.finish();
                break;
                
            case R.id.selectall_item:
            	if (Logger.get().isEnabled()) Logger.get().d(TAG, "onActionItemClicked() Select all");
            	
            	try {
	            	// Rows that are not complete are skipped here, and selectView also ignores
	            	// section headers, so select-all marks only finished bookings.
	            	for(int i = 0; i < adapter.getCount(); i++) {
	            		HistoryItem historyItem = adapter.getItem(i);
	            		if (historyItem.state == MessagequeueTable.STATE_COMPLETE) {
	            			adapter.selectView(i, true);
	            		}
	            	}
            	}
            	catch (Exception e) {
            		if (Logger.get().isEnabled()) Logger.get().a(TAG, "onActionItemClicked() Select all", e);
            	}

                // The title shows the new total, for example "5" when the list holds five
                // completed bookings.
                mode.setTitle(String.valueOf(adapter.getSelectedCount()));
                break;
                
            default:
                break;
        }
        return false;
    }

	@Override
    public void onDestroyActionMode(ActionMode mode)
    {
		HistoryAdapter adapter = (HistoryAdapter)getListAdapter();
		// Drops all selected ids and redraws, which removes the row highlights.
		adapter.removeSelection();
		// Clearing the field lets the next long press start a fresh mode.
		mActionMode = null;
    }
	
	@Override
    public void onUndo(Parcelable parcel)
    {
		if (Logger.get().isEnabled()) Logger.get().d(TAG, "onUndo()");
		
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			// Each snapshot row is inserted back with all of its original columns in one batch.
			// mUndoValues is left intact here and is only cleared by the next delete.
			for (ContentValues values: mUndoValues) {
    			ops.add(ContentProviderOperation.newInsert(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_MESSAGEQUEUE))
                                                    .withValues(values)
                                                    .build()
                       );
			}
    		getActivity().getContentResolver().applyBatch(WorktTimeContentProvider.AUTHORITY, ops);
		}
		catch (Exception e) {
			if (Logger.get().isEnabled()) Logger.get().a(TAG, "onUndo()", e);
		}
    }

	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
		// Only rows whose messageident equals 704 are loaded, ordered by createdon with the newest
		// first. The day grouping in onLoadFinished depends on this descending order.
		return new CursorLoader(getActivity(), 
        		                               Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_MESSAGEQUEUE), 
        		                               null,
        		                               "messageident = ? ",
        		                               new String[] { String.valueOf(704) },
        		                               "createdon DESC"
        		                               );
    }
	
	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
		// list collects the bookings in cursor order; tmp receives them interleaved with day
		// headers and becomes the adapter's data.
		ArrayList<HistoryItem> list = new ArrayList<TimeHistoryFragment.HistoryItem>();
		ArrayList<HistoryItem> tmp = new ArrayList<TimeHistoryFragment.HistoryItem>();
		
		try {
			if (cursor.moveToFirst()) {
				do {
					String info = "";
					
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String tag = cursor.getString(cursor.getColumnIndex("tagname"));
					int state = cursor.getInt(cursor.getColumnIndex("state"));
					long dateTime = cursor.getLong(cursor.getColumnIndex("createdon"));
					String content = cursor.getString(cursor.getColumnIndex("content"));
					String gps = cursor.getString(cursor.getColumnIndex("gps"));
					
					// A missing gps string becomes six zero fields, so index 5 exists and its flag
					// "0" yields no position.
					if (TextUtils.isEmpty(gps)) {
						gps = "0|0|0|0|0|0";
					}
	
					// The pipe is escaped because an unescaped | means alternation in a regular
					// expression.
					String[] gpsValues = gps.split("\\|"); 
					
					try {
						// Append the special status text found in the PNA part of the content
						int offset = content.indexOf("PNA|||82|");					
						if (offset >= 0) {
							String special = content.substring(offset);
							String[] splitValues = special.split("\\|");
							
							if (splitValues.length >= 6) {
								splitValues = splitValues[5].split("-");
								if (splitValues.length == 4) {
			
									splitValues[3] = splitValues[3].replace("&#124;", "|");
									splitValues[3] = splitValues[3].replace("&#45;", "-");
									splitValues[3] = splitValues[3].replace("&#8260;", "/");
									splitValues[3] = splitValues[3].replace("&#39;", "'");
									splitValues[3] = splitValues[3].replace("&#47;", "/");
									splitValues[3] = Html.fromHtml(splitValues[3]).toString();
				
									tag += " / " + splitValues[3];
								}
							}
						}
					}
					catch (Exception e) {}

					LatLng pos = null;
					// The flag in field 5 must be "1". Field 1 is passed as latitude and field 0
					// as longitude, following LatLng's argument order.
					if (gpsValues[5].equals("1") == true) {
						pos = new LatLng(Double.valueOf(gpsValues[1]), Double.valueOf(gpsValues[0]));
					}
					
					// States outside these four leave the status text empty.
					switch (state) {
    					case MessagequeueTable.STATE_ERROR:
    						info = "Synchronisierung fehlerhaft";
    						break;
    						
    					case MessagequeueTable.STATE_COMPLETE:
    						info = "Synchronisierung abgeschlossen";
    						break;
    						
    					case MessagequeueTable.STATE_READY_TO_SEND:
    						info = "Wartet auf Versand";
    						break;
    						
    					case MessagequeueTable.STATE_WAIT_OF_GPS:
    						info = "Wartet auf GPS";
    						break;
				}
					list.add(new HistoryItem(HistoryItem.ITEM, id, state, tag, info, dateTime, pos));

				} while (cursor.moveToNext());

				// dateFrom and dateTo bound the current header's day, from its midnight to the
				// next midnight. Because items arrive newest first, an item before dateFrom starts
				// a new header. For example, bookings at 18:00 and 09:00 on one day share a
				// header, and a booking at 23:00 on the previous day falls before dateFrom and
				// opens a new one.
				Calendar dateFrom = null;
				Calendar dateTo = null;
				HistoryItem header = null;
				
				// Insert a section header for every new day
				for(HistoryItem item: list) {
					if ((header == null) || (item.date.before(dateFrom)) || (item.date.after(dateTo))) {
						dateFrom = (Calendar)item.date.clone();
						dateTo = (Calendar)item.date.clone();
						
						dateFrom.set(Calendar.HOUR_OF_DAY, 0);
						dateFrom.set(Calendar.MINUTE, 0);
						dateFrom.set(Calendar.SECOND, 0);
						dateFrom.set(Calendar.MILLISECOND, 0);
						
						dateTo.add(Calendar.DAY_OF_MONTH, 1);
						dateTo.set(Calendar.HOUR_OF_DAY, 0);
						dateTo.set(Calendar.MINUTE, 0);
						dateTo.set(Calendar.SECOND, 0);
						dateTo.set(Calendar.MILLISECOND, 0);
						
						// The header text is the German weekday name followed by dd.MM.yyyy.
						header = new HistoryItem(HistoryItem.SECTION, HistoryItem.DF.format(item.date.getTime()));
						tmp.add(header);
					}
					
					tmp.add(item);
				}
			}
		}
		catch (Exception e) {
			if (Logger.get().isEnabled()) Logger.get().a(TAG, "onLoadFinished()", e);
		}
		
		setListAdapter(new HistoryAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, tmp));
    }
	
	@Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
		// On reset, an empty adapter replaces the old one, so the list no longer shows rows from
		// the released cursor.
		setListAdapter(new HistoryAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<HistoryItem>()));
    }
	
	/**
	 * The adapter has two view types, and PinnedSectionListView pins the header type. Selection
	 * state is read from and written to the fragment's mSelectedItemsIds, not kept in the adapter.
	 */
	private class HistoryAdapter extends ArrayAdapter<HistoryItem> implements PinnedSectionListView.PinnedSectionListAdapter
	{
		public HistoryAdapter(Context context, int resource, int textViewResourceId, List<HistoryItem> objects)
        {
			super(context, resource, textViewResourceId, objects);
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
			// A header row gets the SECTION tag and no click listener; its only content is the
			// date text.
			if (getItem(position).type == HistoryItem.SECTION){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_test, parent, false);

				convertView.setOnClickListener(null);
				convertView.setTag(HistoryItem.SECTION);
				
				TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
				tv.setText(getItem(position).text1);
			}
			
			if (getItem(position).type == HistoryItem.ITEM) {

				convertView = LayoutInflater.from(getContext()).inflate(R.layout.lv_layout_item, parent, false);
				
				TextView txt1 = (TextView)convertView.findViewById(R.id.tvHistoryItem_Text1);
				TextView txt2 = (TextView)convertView.findViewById(R.id.tvHistoryItem_Text2);
				TextView txt3 = (TextView)convertView.findViewById(R.id.tvHistoryItem_Time);
				View view = convertView.findViewById(R.id.ivHistoryItem_Next);
				
				txt1.setText(getItem(position).text1);
				txt2.setText(getItem(position).text2);
				txt3.setText(HistoryItem.TF.format(getItem(position).date.getTime()));

				// The arrow is visible only when a position exists and both coordinates are
				// positive. For example, 48.1/11.5 shows it and 48.1/-0.1 hides it, although a tap
				// still opens the map whenever pos is non-null.
				if ((getItem(position).pos != null) && (getItem(position).pos.latitude > 0) && (getItem(position).pos.longitude > 0)) {
					view.setVisibility(View.VISIBLE);
				}
				else {
					view.setVisibility(View.INVISIBLE);
				}
		        // Selected bookings get the highlight colour; all other bookings have a
		        // transparent background.
		        convertView.setBackgroundColor(mSelectedItemsIds.get(getItem(position).id) ? 0x9934B5E4 : Color.TRANSPARENT);
			}
			
	        return convertView;
        }
    	
		@Override
		public int getViewTypeCount()
		{
			// The two types correspond to ITEM 0 and SECTION 1.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			int type = HistoryItem.UNKNOWN;
			// Positions past the end report UNKNOWN instead of calling getItem.
			if (position < getCount()) {
				type = getItem(position).type;
			}

			return type;
		}
		
		@Override
		public boolean isItemViewTypePinned(int viewType)
		{
			return (viewType == HistoryItem.SECTION);
		}
		
		public void toggleSelection(int position)
		{
			// An id that is not in the array reads as false, so the first toggle selects and the
			// second deselects.
			selectView(position, !mSelectedItemsIds.get(getItem(position).id));
		}
		  
		public void removeSelection()
		{
			// A new empty array replaces the old one; getSelectedIds callers holding the previous
			// array keep the old contents.
			mSelectedItemsIds = new SparseBooleanArray();
			notifyDataSetChanged();
		}
		 
		public void selectView(int position, boolean value)
		{
			// Header rows are ignored, so only bookings ever enter the selection.
			if (getItem(position).type == HistoryItem.ITEM) {
				if (value) {
					mSelectedItemsIds.put(getItem(position).id, value);
				}
				else {
					mSelectedItemsIds.delete(getItem(position).id);
				}
				notifyDataSetChanged();
			}
		}
		 
		public int getSelectedCount()
		{
			return mSelectedItemsIds.size();
		}
		 
		public SparseBooleanArray getSelectedIds()
		{
			// Returns the live array, which onActionItemClicked iterates directly.
			return mSelectedItemsIds;
		}
	}
	
	/**
	 * One immutable model serves both header rows and booking rows, and type decides which fields
	 * the adapter reads.
	 */
	private static class HistoryItem {
		public static final int UNKNOWN = -1; 
		public static final int ITEM = 0;
		public static final int SECTION = 1;
		
		/**
		 * DF formats header dates as weekday and day.month.year, and TF formats item times as
		 * hours:minutes. Both are shared static SimpleDateFormat instances with the German locale.
		 */
		public static final SimpleDateFormat DF = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.GERMANY);
		public static final SimpleDateFormat TF = new SimpleDateFormat("HH:mm", Locale.GERMANY);

		public final String text1;
		public final String text2;
		public final Calendar date;
		public final LatLng pos;
		public final int id;
		public final int state;
		public final int type;
		
		/**
		 * Header rows get the epoch as date, id 0, state 0 and no position, so a tap on a header
		 * never opens the map.
		 */
		public HistoryItem(int type, String header)
        {
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(0);
			
			this.type = type;
			this.id = 0;
	        this.state = 0;
			this.text1 = header;
			this.text2 = "";
			this.date = date;
			this.pos = null;
        }
		
		/**
		 * The millisecond timestamp is turned into a Calendar in the default time zone, which is
		 * the zone used for the day boundaries and the formatted times.
		 */
		public HistoryItem(int type, int id, int state, String msg1, String msg2, long time, LatLng pos)
        {
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(time);
			
			this.type = type;
			this.id = id;
	        this.state = state;
			this.text1 = msg1;
			this.text2 = msg2;
			this.date = date;
			this.pos = pos;
        }
		
		@Override
		public String toString()
		{
			return "[Type=" + type + "," + 
		           "Id=" + id + "," +
				   "State=" + state + "," +
				   "Text1=" + text1 + "," +
				   "Text2=" + text2 + "," +
				   "DateTime=" + DF.format(date.getTime()) + " " + TF.format(date.getTime()) +
				   "]";
		}
	}
}
