package de.belmeza.yellowtimemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

import de.belmeza.yellowtimemanager.activities.HomeActivity;
import de.belmeza.yellowtimemanager.activities.InformationActivity;
import de.belmeza.yellowtimemanager.activities.SettingsActivity;
import de.belmeza.yellowtimemanager.activities.SetupActivity;
import de.belmeza.yellowtimemanager.activities.SupportActivitiy;
import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** J1: the app starts and its home screen leads to setup, settings, information and support. */
@RunWith(AppTestRunner.class)
public class HomeActivityTest {

	@Test
	public void launcherOpensHomeWithTabsSetupAndMenu() throws Exception {
		Application app = AppFixture.start("490154203237518");
		assertEquals("490154203237518", YellowTimeManagerApplication.imei);
		assertEquals("2FBRFtBLq", YellowTimeManagerApplication.cryptedImei);
		assertEquals("1.0", YellowTimeManagerApplication.version);

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
		ActionBar bar = home.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Arbeitszeit", bar.getTabAt(0).getText());
		assertEquals("Historie", bar.getTabAt(1).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());

		ShadowActivity shadow = shadowOf(home);
		home.findViewById(R.id.btnSetupBookings).performClick();
		assertEquals(SetupActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.menuHome_Settings);
		assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.menuHome_Information);
		assertEquals(InformationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.menuHome_Support);
		assertEquals(SupportActivitiy.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
