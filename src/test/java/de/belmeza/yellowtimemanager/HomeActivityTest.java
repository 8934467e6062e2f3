/*
 * Starts the app for one device number and checks what HomeActivity offers: the launcher entry,
 * two action bar tabs, and the button and menu items that each start another activity. The second
 * test recreates the activity while the history tab is selected. It uses shownFragment to require
 * that exactly one tab fragment's view sits in the content frame, both after recreation and after
 * switching tabs again.
 */
package de.belmeza.yellowtimemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;

import de.belmeza.yellowtimemanager.activities.HomeActivity;
import de.belmeza.yellowtimemanager.activities.InformationActivity;
import de.belmeza.yellowtimemanager.activities.SettingsActivity;
import de.belmeza.yellowtimemanager.activities.SetupActivity;
import de.belmeza.yellowtimemanager.activities.SupportActivitiy;
import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.fragments.TimeHistoryFragment;
import de.belmeza.yellowtimemanager.fragments.WorkTimeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The app starts and its home screen leads to setup, settings, information and support. */
@RunWith(AppTestRunner.class)
public class HomeActivityTest {

	@Test
	public void launcherOpensHomeWithTabsSetupAndMenu() throws Exception {
		Application app = AppFixture.start("490154203237518");
		// After start, the static fields hold the device number, its encrypted form and the app
		// version.
		assertEquals("490154203237518", YellowTimeManagerApplication.imei);
		assertEquals("2FBRFtBLq", YellowTimeManagerApplication.cryptedImei);
		assertEquals("1.0", YellowTimeManagerApplication.version);

		// The manifest's launch intent must point at HomeActivity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
		ActionBar bar = home.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Arbeitszeit", bar.getTabAt(0).getText());
		assertEquals("Historie", bar.getTabAt(1).getText());
		// The work time tab is selected at first.
		assertEquals(0, bar.getSelectedNavigationIndex());

		ShadowActivity shadow = shadowOf(home);
		// getNextStartedActivity consumes the intent it returns, so each check sees only the start
		// caused by the click just before it.
		home.findViewById(R.id.btnSetupBookings).performClick();
		assertEquals(SetupActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.menuHome_Settings);
		assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.menuHome_Information);
		assertEquals(InformationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.menuHome_Support);
		assertEquals(SupportActivitiy.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recreatedOnHistoryShowsOnlyTheSelectedTabsList() throws Exception {
		AppFixture.start("490154203237526");
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		controller.get().getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TimeHistoryFragment.class, shownFragment(controller.get()).getClass());

		// Recreation comes back on the work time tab, and the history fragment's view must not
		// stay in the frame beside it.
		HomeActivity home = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WorkTimeFragment.class, shownFragment(home).getClass());
		home.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TimeHistoryFragment.class, shownFragment(home).getClass());
	}

	/** The one tab fragment whose view is in the content frame (fails when both are). */
	private static Fragment shownFragment(HomeActivity home) {
		ViewGroup content = (ViewGroup) home.findViewById(android.R.id.content);
		// A second child would mean both tab fragments had put their views in the frame.
		assertEquals(1, content.getChildCount());
		for (Class<?> tab : new Class<?>[] { WorkTimeFragment.class, TimeHistoryFragment.class }) {
			Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tab.getName());
			// Fragments are looked up by their class name as tag. A detached one, or one whose
			// view is not the frame's child, does not count.
			if (fragment != null && !fragment.isDetached() && fragment.getView() == content.getChildAt(0)) return fragment;
		}
		throw new AssertionError("no tab fragment shown");
	}
}
