/*
 * Walks SetupActivity step by step: start, connection check with device registration, person key
 * check, booking types and finish, each looked up by its view ids. Steps that ask the portal get
 * their answer asynchronously, so the helpers idle the main looper after each click and poll until
 * a result view turns visible. Which step follows start depends on
 * YellowTimeManagerApplication.registerState and a stored key_number, which the second and third
 * tests set before opening the wizard.
 */
package de.belmeza.yellowtimemanager;

import static de.belmeza.yellowtimemanager.AppFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.belmeza.yellowtimemanager.activities.DeviceRegistrationActivity;
import de.belmeza.yellowtimemanager.activities.HomeActivity;
import de.belmeza.yellowtimemanager.activities.SetupActivity;
import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The setup wizard as a new user runs it, device registration included. */
@RunWith(AppTestRunner.class)
public class SetupTest {
	private Activity setup;

	/**
	 * Runs the click, then drains the main looper so the next step's views are in place.
	 */
	private void click(int id) {
		setup.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) setup.findViewById(id)).getText().toString();
	}

	/**
	 * Result views stay hidden until the portal has answered, so visibility marks the answer; the
	 * poll waits up to 20,000 ms.
	 */
	private void waitForText(final int id) throws Exception {
		AppFixture.idleUntil(() -> setup.findViewById(id).getVisibility() == View.VISIBLE, 20000);
	}

	@Test
	public void newDeviceIsRegisteredGetsItsKeyAndBookingTypes() throws Exception {
		// A fresh device id is unknown to the portal, so the connection check must fail first.
		Application app = AppFixture.start(AppFixture.newImei());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btnSetupBookings).performClick();
		// The setup button on home starts SetupActivity, and the captured intent is built into a
		// real activity.
		setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

		click(R.id.btnSetupStart_Next);
		click(R.id.btnSetupConnection_Check);
		waitForText(R.id.tvSetupConnection_Result);
		assertEquals("Dieses Gerät ist nicht registriert.", text(R.id.tvSetupConnection_Result));
		// Next stays disabled while the device is unregistered.
		assertFalse(setup.findViewById(R.id.btnSetupConnection_Next).isEnabled());

		click(R.id.btnSetupConnection_Register);
		Intent register = shadowOf(setup).getNextStartedActivity();
		DeviceRegistrationActivity registration = Robolectric.buildActivity(DeviceRegistrationActivity.class, register).setup().get();
		((TextView) registration.findViewById(R.id.tvDeviceRegister_Number)).setText("1000");
		((TextView) registration.findViewById(R.id.tvDeviceRegister_Name)).setText("Muster GmbH");
		((TextView) registration.findViewById(R.id.tvDeviceRegister_User)).setText("Max");
		((TextView) registration.findViewById(R.id.tvDeviceRegister_Phone)).setText("0711 123");
		shadowOf(registration).clickMenuItem(R.id.menuDeviceRegistration_Send);
		// Sending the registration finishes the activity once the portal has accepted it.
		AppFixture.idleUntil(registration::isFinishing, 10000);
		assertEquals("Gerätekennung erfolgreich gesendet.", ShadowToast.getTextOfLatestToast());
		// Waiting for background workers keeps late work from the registration out of the next
		// check.
		AppFixture.awaitWorkers();

		click(R.id.btnSetupConnection_Check);
		AppFixture.idleUntil(() -> text(R.id.tvSetupConnection_Result).equals("Die Prüfung war erfolgreich."), 20000);
		assertTrue(setup.findViewById(R.id.btnSetupConnection_Next).isEnabled());
		// A successful check also brings in the six booking types.
		AppFixture.idleUntil(() -> rows(60, null, null, "_id").size() == 6, 5000);

		click(R.id.btnSetupConnection_Next);
		click(R.id.btnSetupDriver_Check);
		// An empty key is refused on the device without asking the portal.
		assertEquals("Ungültiger Schlüssel", ((TextView) setup.findViewById(R.id.etSetupDriver_Key)).getError());
		((TextView) setup.findViewById(R.id.etSetupDriver_Key)).setText("9999");
		click(R.id.btnSetupDriver_Check);
		// Key 9999 is refused by the portal, and the portal's text arrives as the field's error.
		AppFixture.idleUntil(() -> "Personenschlüssel ungülitg".equals(String.valueOf(((TextView) setup.findViewById(R.id.etSetupDriver_Key)).getError())), 10000);
		((TextView) setup.findViewById(R.id.etSetupDriver_Key)).setText("4711");
		click(R.id.btnSetupDriver_Check);
		waitForText(R.id.tvSetupDriver_Result);
		assertEquals("Hallo Max Mustermann!\n\nDie Benutzerkennung ist gültig.", text(R.id.tvSetupDriver_Result));
		// A valid key is stored together with the name the portal returned.
		assertEquals("4711", PreferenceManager.getDefaultSharedPreferences(app).getString("key_number", ""));
		assertEquals("Max Mustermann", PreferenceManager.getDefaultSharedPreferences(app).getString("username", ""));

		click(R.id.btnSetupDriver_Next);
		click(R.id.btnSetupFinish_Finish);
		assertTrue(setup.isFinishing());
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// After finishing, the home list fills to eight entries once the booking types are loaded.
		AppFixture.idleUntil(() -> list.getCount() == 8, 5000);
	}

	@Test
	public void bookingTypesStepWaitsForThePortalsTypesAndBackReturns() throws Exception {
		Application app = AppFixture.start("354397067654321");
		AppFixture.register("354397067654321");
		// With the device registered and a key stored, Next on the start step leads straight to
		// the booking types step.
		YellowTimeManagerApplication.registerState = true;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_number", "0815").commit();
		setup = Robolectric.buildActivity(SetupActivity.class).setup().get();

		click(R.id.btnSetupStart_Next);
		// Next on this step stays disabled until the booking types have been checked.
		assertFalse(setup.findViewById(R.id.btnSetupBookings_Next).isEnabled());
		click(R.id.btnSetupBookings_Check);
		waitForText(R.id.tvSetupBookings_Result);
		assertEquals("Die Prüfung war erfolgreich.", text(R.id.tvSetupBookings_Result));
		assertEquals(6, rows(60, null, null, "_id").size());

		click(R.id.btnSetupBookings_Next);
		assertNotNull(setup.findViewById(R.id.btnSetupFinish_Finish));
		// Back from the finish step returns to the booking types step, and that step's Back button
		// returns to the start step.
		setup.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(setup.findViewById(R.id.btnSetupBookings_Check));
		click(R.id.btnSetupBookings_Back);
		assertNotNull(setup.findViewById(R.id.btnSetupStart_Next));
	}

	@Test
	public void keyCheckAnsweredAfterTheScreenClosedStillStoresTheKey() throws Exception {
		Application app = AppFixture.start("356712083456789");
		AppFixture.register("356712083456789");
		// With registerState true and no key stored, the start step leads to the key check.
		YellowTimeManagerApplication.registerState = true;
		ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
		setup = controller.get();
		click(R.id.btnSetupStart_Next);
		((TextView) setup.findViewById(R.id.etSetupDriver_Key)).setText("4711");
		// The click is not followed by idling, and the activity is destroyed before the answer
		// arrives.
		setup.findViewById(R.id.btnSetupDriver_Check).performClick();
		controller.pause().stop().destroy();

		// Key and name are still stored after the screen is gone.
		AppFixture.idleUntil(() -> "Max Mustermann".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("username", "")), 10000);
		assertEquals("4711", PreferenceManager.getDefaultSharedPreferences(app).getString("key_number", ""));
	}
}
