/*
 * Checks, as one setup-wizard step, whether the device is registered with the server. Check starts
 * SetupConnectionTask, which sends an initial portal message through CommunicationService and then
 * polls the static flag YellowTimeManagerApplication.registerState for up to ten seconds. The
 * task's outcome drives updateGui: success enables Next, and failure reveals the Register button,
 * which opens DeviceRegistrationActivity. Next asks the hosting SetupActivity for the following
 * step and swaps it into R.id.listFragment. The button fields are assigned in onViewCreated, so
 * updateGui and the task callbacks only work after that.
 */
package de.belmeza.yellowtimemanager.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.activities.DeviceRegistrationActivity;
import de.belmeza.yellowtimemanager.activities.SetupActivity;
import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.logger.Logger;
import de.belmeza.yellowtimemanager.portal.PortalMessage;
import de.belmeza.yellowtimemanager.service.CommunicationService;

/**
 * Ein Fragment, das die Verbindung zu den Servern prüft
 */
public class SetupConnectionFragment extends SherlockFragment
{
	private Button btnNext;
	private Button btnBack;
	private Button btnCheck;
	private Button btnRegister;
	private TextView tvResult;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_setupconnection, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		btnNext = (Button) view.findViewById(R.id.btnSetupConnection_Next);
		btnBack = (Button) view.findViewById(R.id.btnSetupConnection_Back);
		btnCheck = (Button) view.findViewById(R.id.btnSetupConnection_Check);
		btnRegister = (Button) view.findViewById(R.id.btnSetupConnection_Register);
		tvResult = (TextView) view.findViewById(R.id.tvSetupConnection_Result);

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				if (Logger.get()
				         .isEnabled()) Logger.get()
				                             .d("SetupConnection", "onClick()");

				// The cast requires the host to be SetupActivity. A null next step leaves this
				// step on screen.
				SherlockFragment fr = ((SetupActivity) getActivity()).getNextSetup();

				if (fr != null)
				{
					// Adding the step to the back stack lets Back (onBackPressed) return to this
					// step.
					getActivity().getSupportFragmentManager()
					             .beginTransaction()
					             .replace(R.id.listFragment, fr)
					             .addToBackStack("test")
					             .commit();
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				getActivity().onBackPressed();
			}
		});

		// Verbindung zum Server herstellen
		btnCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				// A fresh task is created on every click because an AsyncTask instance can be
				// executed only once.
				new SetupConnectionTask(getActivity()).execute();
			}
		});

		// Geräteregistrierung durchführen
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(getActivity(), DeviceRegistrationActivity.class));

			}
		});

		// Initial state: Next is disabled, Register and the result are hidden, and the text is
		// empty, so the check must succeed before the user can continue.
		updateGui(false, View.GONE, View.GONE, "", getResources().getColor(android.R.color.black));
	}

	/**
	 * Die GUI setzen
	 * @param enableBtnNext Der aktiviert bzw. deaktiviert werden?
	 * @param showRegister Der eingeblendet bzw. ausgeblendet werden?
	 * @param showResult Die eingeblendet bzw. ausgeblendet werden?
	 * @param result Das Resultat
	 * @param color Die farbe der Resultats
	 */
	private void updateGui(boolean enableBtnNext, int showRegister, int showResult, String result, int color)
	{
		// showRegister and showResult take View visibility constants such as VISIBLE or GONE, not
		// booleans.
		btnNext.setEnabled(enableBtnNext);
		btnRegister.setVisibility(showRegister);
		tvResult.setVisibility(showResult);
		tvResult.setText(result);
		tvResult.setTextColor(color);
	}

	/**
	 * Prüft op ob die Einrichtung ordnungsgemäß durchgeführt wurden
	 */
	private class SetupConnectionTask extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog dialog;
		private Context context;

		public SetupConnectionTask(Context c)
		{
			context = c;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute()
		{
			// Resets the screen before each run so that a result or Register button from a
			// previous check is not shown while the new check is running.
			updateGui(false, View.GONE, View.GONE, "", getResources().getColor(android.R.color.black));

			dialog.setTitle("Einrichtungsassistent");
			dialog.setMessage("Die Verbindung wird geprüft.");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the dialog, for example with the back key, cancels the task with
					// interruption. A pending Thread.sleep then throws, and onCancelled runs
					// instead of onPostExecute.
					cancel(true);
				}
			});
			dialog.show();
		}

		@Override
		protected void onPostExecute(final Boolean result)
		{
			if (Logger.get()
			         .isEnabled()) Logger.get()
			                             .d("SetupConnectionTask", "onPostExecute() Result: " + result);

			if (dialog.isShowing()) dialog.dismiss();

			// Any false result counts as "not registered", whether the server refused, the ten
			// seconds ran out or an exception was caught.
			if (result)
			{
				updateGui(true, View.GONE, View.VISIBLE, "Die Prüfung war erfolgreich.", Color.parseColor("#629632"));
			} else
			{
				updateGui(false, View.VISIBLE, View.VISIBLE, "Dieses Gerät ist nicht registriert.", Color.parseColor("#8B0000"));
			}
		}

		@Override
		protected void onCancelled()
		{
			if (Logger.get()
			         .isEnabled()) Logger.get()
			                             .d("SetupConnectionTask", "onCancelled()");

			updateGui(false, View.GONE, View.VISIBLE, "Die Prüfung wurde abgebrochen.", getResources().getColor(android.R.color.black));
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			if (Logger.get()
			         .isEnabled()) Logger.get()
			                             .d("SetupConnectionTask", "doInBackground()");

			try
			{
				// Nachricht erzeugen
				String initString = PortalMessage.prepare((short) 0, "", false, false, null);

				// Nachricht abschicken
				CommunicationService.get()
				                    .startCommunicationWorker(initString);

				// Auf Antwort vom Server warten
				long timeout = System.currentTimeMillis() + 10000;
				// The condition is tested before each one-second sleep, so the wait can overrun
				// the deadline by up to a second. For example, a test at 9.5 s is followed by a
				// sleep to 10.5 s and then the exit. The loop ends early as soon as the flag turns
				// true.
				while (System.currentTimeMillis() < timeout && !YellowTimeManagerApplication.registerState)
				{
					Thread.sleep(1000);
				}
			} catch (Exception e)
			{
			    if (Logger.get()
				         .isEnabled()) Logger.get()
				                             .a("SetupConnectionTask", "doInBackground()", e);
			}

			// The shared flag is returned, not a loop result, so a flag already true succeeds at
			// once, and a caught exception still yields whatever the flag currently holds.
			return YellowTimeManagerApplication.registerState;
		}
	}
}
