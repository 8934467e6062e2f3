/*
 * Runs the first-time setup as a series of fragments in R.id.listFragment, starting with
 * SetupStartFragment. getNextSetup picks the next step from app-wide state, in this order:
 * connection registration, the driver key, stored booking types, then the finish step. Pressing
 * back first pops back-stack entries and leaves the activity only when none remain.
 */
package de.belmeza.yellowtimemanager.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;
import de.belmeza.yellowtimemanager.fragments.SetupBookingsFragment;
import de.belmeza.yellowtimemanager.fragments.SetupConnectionFragment;
import de.belmeza.yellowtimemanager.fragments.SetupDriverFragment;
import de.belmeza.yellowtimemanager.fragments.SetupFinishFragment;
import de.belmeza.yellowtimemanager.fragments.SetupStartFragment;
import de.belmeza.yellowtimemanager.logger.Logger;

public class SetupActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.listFragment, new SetupStartFragment()).commit();
	}

	@Override
	public void onBackPressed() {
		int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
		
		if (Logger.get().isEnabled()) Logger.get().d("Setup", "onBackPressed() " + backStackCount);
		
		// With no stacked steps, back closes the activity; otherwise it returns to the previous
		// setup step.
		if(backStackCount == 0) super.onBackPressed();  	
		else getSupportFragmentManager().popBackStack();
	}
	
	public SherlockFragment getNextSetup() {

		if (Logger.get().isEnabled()) Logger.get().d("Setup", "getNextSetup()");
		
		// The checks run in order and the first unmet one wins. For example, a registered device
		// with an empty driverKey gets SetupDriverFragment even if booking types already exist.
		if (YellowTimeManagerApplication.registerState == false) return new SetupConnectionFragment();
		
		if (YellowTimeManagerApplication.driverKey.equals("")) return new SetupDriverFragment();
		
		// Check whether booking types are already stored
		Cursor cursor = getContentResolver().query(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_BOOKINGTYPE), null, null, null, null);
		
		// Any row in the booking-type table counts as done. The cursor is closed right after
		// counting.
		boolean bookingsAvailable = cursor.getCount() > 0;
		
		cursor.close();
		
		if(bookingsAvailable == false) return new SetupBookingsFragment();
		
		return new SetupFinishFragment();
	}
}
