/*
 * Fills the registration form's four fields, sends it through the menu and checks the result.
 * Empty input gives field errors, a customer number the portal does not know gives an alert, and a
 * missing device id gives another. Each alert is read and then cleared with
 * ShadowAlertDialog.reset, so the next check sees only its own dialog.
 */
package de.belmeza.yellowtimemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import de.belmeza.yellowtimemanager.activities.DeviceRegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The registration form's checks and the portal's refusals (its success is in SetupTest). */
@RunWith(AppTestRunner.class)
public class DeviceRegistrationTest {
	private DeviceRegistrationActivity registration;

	/**
	 * Fills all four fields and triggers the send menu item, in the order the form lays them out.
	 */
	private void send(String number, String name, String user, String phone) {
		((TextView) registration.findViewById(R.id.tvDeviceRegister_Number)).setText(number);
		((TextView) registration.findViewById(R.id.tvDeviceRegister_Name)).setText(name);
		((TextView) registration.findViewById(R.id.tvDeviceRegister_User)).setText(user);
		((TextView) registration.findViewById(R.id.tvDeviceRegister_Phone)).setText(phone);
		shadowOf(registration).clickMenuItem(R.id.menuDeviceRegistration_Send);
	}

	private String alert() throws Exception {
		String message = AppFixture.alertMessage();
		ShadowAlertDialog.reset();
		return message;
	}

	@Test
	public void emptyFieldsUnknownCustomerAndServerErrorsAreShown() throws Exception {
		String imei = AppFixture.newImei();
		AppFixture.start(imei);
		registration = Robolectric.buildActivity(DeviceRegistrationActivity.class).setup().get();

		// Blank and whitespace-only fields get the Pflichtfeld error. The user field is filled and
		// gets none, and no dialog opens.
		send(" ", "", "Max", "");
		assertEquals("Pflichtfeld", ((TextView) registration.findViewById(R.id.tvDeviceRegister_Number)).getError());
		assertEquals("Pflichtfeld", ((TextView) registration.findViewById(R.id.tvDeviceRegister_Name)).getError());
		assertNull(((TextView) registration.findViewById(R.id.tvDeviceRegister_User)).getError());
		assertEquals("Pflichtfeld", ((TextView) registration.findViewById(R.id.tvDeviceRegister_Phone)).getError());
		assertNull(ShadowAlertDialog.getLatestDialog());

		send("4242", "Muster GmbH", "Max", "0711");
		assertEquals("Die Kunden-Id ist ungütlig.", alert());
		// The refusal keeps the form open so the entries can be corrected.
		assertFalse(registration.isFinishing());
		// Asks the portal directly for the same customer check and pulls ResultCode out of its
		// reply, which must be -20.
		assertEquals("-20", AppFixture.post("a=cid2&s=4711&i=" + imei).replaceAll(".*\"ResultCode\":(-?\\d+).*", "$1"));

		// Restarting with an empty device number makes the portal report the missing
		// deviceIdentifier.
		AppFixture.start("");
		send("1000", "Muster GmbH", "Max", "0711");
		assertEquals("Pflichtangaben fehlen: deviceIdentifier", alert());
	}
}
