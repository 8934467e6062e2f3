/*
 * Lets the user enter a personal key during setup and validates it against a remote portal. Check
 * trims the key, hides the soft keyboard and, if the key is non-empty, runs DriverNameTask. The
 * task POSTs the device IMEI and the key as form fields and returns the response body, "error" on
 * an exception, or an empty string on a non-200 status. onPostExecute parses the body as JSON and
 * shows any failure on the key field. On success it stores the key and the returned name in the
 * default SharedPreferences and enables Next.
 */
package de.belmeza.yellowtimemanager.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.activities.SetupActivity;
import de.belmeza.yellowtimemanager.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Ein Fragment um die Personenkennung einzugeben
 */
public class SetupDriverFragment extends SherlockFragment
{
	private EditText etKey;
	private TextView tvResult;
	private Button btnNext;
	private Button btnBack;
	private Button btnCheck;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_setupdriver, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// REFERENCES
		btnBack = (Button) view.findViewById(R.id.btnSetupDriver_Back);
		btnNext = (Button) view.findViewById(R.id.btnSetupDriver_Next);
		btnCheck = (Button) view.findViewById(R.id.btnSetupDriver_Check);
		etKey = (EditText) view.findViewById(R.id.etSetupDriver_Key);
		tvResult = (TextView) view.findViewById(R.id.tvSetupDriver_Result);

		// Listener
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				getActivity().onBackPressed();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				if (Logger.get()
				         .isEnabled()) Logger.get()
				                             .d("SetupDriver", "onClick()");

				// The cast requires the host to be SetupActivity. A null next step leaves this
				// step on screen.
				SherlockFragment fr = ((SetupActivity) getActivity()).getNextSetup();

				if (fr != null)
				{
					getActivity().getSupportFragmentManager()
					             .beginTransaction()
					             .replace(R.id.listFragment, fr)
					             .addToBackStack("test")
					             .commit();
				}
			}
		});

		btnCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				String key = etKey.getText()
				                  .toString()
				                  .trim();
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before the check starts so that it does not cover the
				// result or the field error.
				if ((getActivity() != null) && inputManager != null && inputManager.isAcceptingText())
				                     inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
				                                                                       .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// The key was trimmed, so input made only of whitespace counts as empty and gets
				// an inline error without any network request.
				if (key.equals(""))
				{
					etKey.setError("Ungültiger Schlüssel");
				} else
				{
					new DriverNameTask(key, getActivity()).execute();
				}
			}
		});

		// Initial state: Next is disabled and the result is hidden, so a key must be validated
		// before the user can continue.
		updateGui(false, View.GONE, "", getResources().getColor(android.R.color.black));
	}

	/**
	 * Die GUI anpassen
	 * @param enableBtnNext Soll der Button aktiviert bzw. deaktiviert werden
	 * @param showResult Soll das Ergebnis sichtbar bzw. unsichtbar sein
	 * @param result Das Ergebnis
	 * @param color Welche Farbe hat das Ergebnis
	 */
	private void updateGui(boolean enableBtnNext, int showResult, String result, int color)
	{
		btnNext.setEnabled(enableBtnNext);
		tvResult.setVisibility(showResult);
		tvResult.setText(result);
		tvResult.setTextColor(color);
	}

	public class DriverNameTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * The trimmed key as entered. It is written to preferences only after the server accepts
		 * it.
		 */
		private String key;
		private Context context;
		private ProgressDialog dialog;

		public DriverNameTask(String driverKey, Context c)
		{
			key = driverKey;
			context = c;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute()
		{
			updateGui(false, View.GONE, "", getResources().getColor(android.R.color.black));

			dialog.setTitle("Personenschlüssel");
			dialog.setMessage("Der Schlüssel wird geprüft.");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the dialog cancels the request task, so onCancelled runs instead
					// of onPostExecute.
					cancel(true);
				}
			});
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (Logger.get()
			         .isEnabled()) Logger.get()
			                             .d("DriverNameTask", "onPostExecute() Result: " + result);

			// Progressbar ausschalten
			if (dialog.isShowing()) dialog.dismiss();

			try
			{
				// Checks the two sentinel values from doInBackground: "error" for an exception and
				// "" for a non-200 status or empty body. Every exception thrown in this block goes
				// to the catch, including JSON parse failures, a missing "Result" or "ResultCode"
				// field and a non-numeric code.
				if (result.equals("error")) throw new Exception("Fehler beim Prüfen des Schlüssels.");
				if (result.length() == 0) throw new Exception("keine Antwort");


				JSONObject object = new JSONObject(result);
				String msgResult = object.get("Result")
				                         .toString();
				// Reading the code through toString accepts it either as a JSON number or as a
				// numeric string, for example -20 or "-20".
				int msgResultCode = Integer.valueOf(object.get("ResultCode")
				                                          .toString());

				// Fehler prüfen
				if (msgResult.equals("ERROR"))
				{
					// The known negative codes map to fixed messages. Any other code uses the
					// server's "Error" text, and if that field is missing, the JSONException's
					// message is shown instead.
					switch (msgResultCode)
					{
						case -10:
							throw new Exception("Gerätekennung ungültig");
						case -20:
							throw new Exception("Gerät nicht registriert");
						case -30:
							throw new Exception("Personenschlüssel nicht angegeben");
						case -40:
							throw new Exception("Personenschlüssel ungülitg");
						case -50:
							throw new Exception("Anmeldung nur mit iButton");
						case -60:
							throw new Exception("Anmeldung nur über Infoschnittstelle");
						default:
							throw new Exception(object.get("Error")
							                          .toString());
					}
				}

				// A success response without "Message" makes getString throw, so it is treated as
				// a failure and nothing is saved.
				String name = object.getString("Message")
				                    .trim();

				// Name und Schlüssel speichern
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				// Reached only after the response passes every check. commit writes synchronously
				// on the UI thread before the welcome message is shown.
				editor.putString("key_number", key);
				editor.putString("username", name);

				// Speichern
				editor.commit();

				// Willkommensnachricht erzeugen
				String message = "Hallo " + name + "!" + "\n\n" + "Die Benutzerkennung ist gültig.";
				// Clears an error left on the field by an earlier failed attempt.
				etKey.setError(null);
				updateGui(true, View.VISIBLE, message, Color.parseColor("#629632"));
			} catch (Exception e)
			{
				if (Logger.get()
				         .isEnabled()) Logger.get()
				                             .a("DriverNameTask", "onPostExecute()", e);

				// The exception's message becomes the field error, and Next stays disabled.
				etKey.setError(e.getMessage());
				updateGui(false, View.GONE, "", context.getResources().getColor(android.R.color.black));
			}
		}

		@Override
		protected void onCancelled()
		{
			if (Logger.get()
			         .isEnabled()) Logger.get()
			                             .d("DriverNameTask", "onCancelled()");

			// Returns to the initial state but leaves any earlier field error in place.
			updateGui(false, View.GONE, "", getResources().getColor(android.R.color.black));
		}

		@Override
		protected String doInBackground(Void... params)
		{
			StringBuilder builder = new StringBuilder();

			String url = "https://portal.example/mobileapps/timerecording/v1/index.php";
			HttpParams httpParams = new BasicHttpParams();
			HttpPost httpPost = new HttpPost(url);
			HttpClient httpClient = null;

			try
			{
				// IMEI auslesen
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// getDeviceId needs the READ_PHONE_STATE permission. A SecurityException is caught
				// below and reported as "error".
				String imei = telephonyManager.getDeviceId();

				// Daten vorbereiten
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				// The connection must open within 5 s, and each read must wait no longer than 6 s
				// between data. A timeout throws and is reported as "error".
				HttpConnectionParams.setSoTimeout(httpParams, 6000);

				// Parameter sammeln
				ArrayList<NameValuePair> parameter = new ArrayList<NameValuePair>();
				// The IMEI goes in field "i" and the key in field "s". "a" and "r" carry fixed
				// values.
				parameter.add(new BasicNameValuePair("a", "cid2"));
				parameter.add(new BasicNameValuePair("i", imei));
				parameter.add(new BasicNameValuePair("s", key));
				parameter.add(new BasicNameValuePair("r", "1"));

				// Den Parameter an die einzelnen Felder anfügen; Encoding setzen
				httpPost.setEntity(new UrlEncodedFormEntity(parameter, "UTF-8"));

				// HttpClient mit den zuvor definierten HTTP-Parametern anlegen
				httpClient = new DefaultHttpClient(httpParams);
				HttpResponse response = httpClient.execute(httpPost);

				// Only a 200 response's body is returned. Lines are joined without separators,
				// which is harmless for a JSON body.
				if (response.getStatusLine()
				            .getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();

					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null)
					{
						builder.append(line);
					}

					return builder.toString()
					              .trim();
				}

				if (Logger.get()
				         .isEnabled()) Logger.get()
				                             .e("DriverNameTask", "doInBackground() Response-Code: " + response.getStatusLine()
				                                                                                                      .getStatusCode());
			} catch (Exception e)
			{
				if (Logger.get()
				         .isEnabled()) Logger.get()
				                             .a("DriverNameTask", "doInBackground()", e);
				// "error" is the sentinel that onPostExecute turns into "Fehler beim Prüfen des
				// Schlüssels.".
				return "error";
			} finally
			{
				// Runs on every path, including after the return inside the try, and releases the
				// client's connections.
				if (httpClient != null) httpClient.getConnectionManager().shutdown();
			}

			// Reached only for a non-200 status. builder is still empty, so this returns "", which
			// onPostExecute reports as "keine Antwort".
			return builder.toString()
			              .trim();
		}
	}
}
