/*
 * Launches the home screen as the launcher would, waits for its list to fill, and prints what a
 * user sees. That covers the title, the tabs with the selected one marked, the empty-state text
 * and button when the list holds only footers, each visible text row, and the option menu titles.
 * The IMEI comes from the "imei" system property, with a fixed default. It must be set on the
 * telephony service before setImei reads it.
 */
package de.belmeza.yellowtimemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import de.belmeza.yellowtimemanager.activities.HomeActivity;
import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The start: HomeActivity launched in its host (Robolectric) as the launcher does on a phone with
 * an IMEI, then what the screen shows. Not part of the test run; the README names its command.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(System.getProperty("imei", "490154203237518"));
		YellowTimeManagerApplication.setImei(context);

		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// The list counts as empty while its only entries are footers. The loop allows up to 50
		// rounds of idling the main looper plus a 20 ms sleep, then continues either way.
		for (int i = 0; i < 50 && list.getAdapter().getCount() == list.getFooterViewsCount(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		ActionBar bar = home.getSupportActionBar();
		System.out.println("Title: " + home.getTitle());
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println("Tab: " + bar.getTabAt(i).getText() + (bar.getSelectedTab() == bar.getTabAt(i) ? " (gewählt)" : ""));
		}
		View empty = list.getEmptyView();
		if (list.getAdapter().getCount() == list.getFooterViewsCount() && empty != null) {
			// The empty view is expected to be a ViewGroup whose first child is the message
			// TextView and which contains btnSetupBookings; any other layout throws here.
			System.out.println("Leer: " + ((TextView) ((android.view.ViewGroup) empty).getChildAt(0)).getText()
					+ " [" + ((Button) empty.findViewById(R.id.btnSetupBookings)).getText() + "]");
		}
		for (int i = 0; i < list.getCount(); i++) {
			// getView with a null convertView builds a fresh row. Rows that are not a TextView, or
			// are not visible, are skipped.
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof TextView && row.getVisibility() == View.VISIBLE) System.out.println("Zeile: " + ((TextView) row).getText());
		}
		Menu menu = new RoboMenu(home);
		// RoboMenu is an android.view.Menu, while HomeActivity's onCreateOptionsMenu takes the
		// Sherlock Menu type. The framework panel callback is therefore used to fill the menu.
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; menu != null && i < menu.size(); i++) {
			System.out.println("Menü: " + menu.getItem(i).getTitle());
		}
	}
}
