/*
 * Collects four registration fields, checks that none is blank, and posts them with device details
 * to a remote endpoint on a background task. The send menu item calls send(), which marks every
 * empty field with an error and starts SendRegistrationTask only when all four are filled. The
 * task shows a modal progress dialog and performs a form-encoded HTTP POST in doInBackground. It
 * hands the trimmed response body to onPostExecute, which parses it as JSON and either closes the
 * activity with a success toast or shows an alert with the failure message.
 */
package de.belmeza.yellowtimemanager.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.app.HardwareInformation;
import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Screen for customer number, customer name, user and phone; the four text views are bound in
 * onCreate and read only by send().
 */
public class DeviceRegistrationActivity extends SherlockFragmentActivity {
	
	private TextView tvNumber;
	private TextView tvName;
	private TextView tvUser;
	private TextView tvPhone;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_deviceregister);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The lookups must follow setContentView, because findViewById searches the inflated
		// layout; send() dereferences these fields without null checks.
		tvNumber = (TextView)this.findViewById(R.id.tvDeviceRegister_Number);
		tvName = (TextView)this.findViewById(R.id.tvDeviceRegister_Name);
		tvUser = (TextView)this.findViewById(R.id.tvDeviceRegister_User);
		tvPhone = (TextView)this.findViewById(R.id.tvDeviceRegister_Phone);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_deviceregister,menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Home closes the screen and the send item starts validation and upload; every item still goes
	 * on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		case R.id.menuDeviceRegistration_Send:
			send();
			break;

		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void send() {
		if (Logger.get().isEnabled()) {
			Logger.get().d("DeviceRegistration","send()");
		}
		
		String number = tvNumber.getText().toString().trim();
		String name = tvName.getText().toString().trim();
		String user = tvUser.getText().toString().trim();
		String phone = tvPhone.getText().toString().trim();
		
		// Every field is checked instead of stopping at the first blank one, so all gaps are
		// marked at once; e.g. blank name and phone set errors on both and no task starts.
		boolean error = false;
		
		if (number.equals("")) {
			tvNumber.setError("Pflichtfeld");
			error = true;
		}
		
		if (name.equals("")) {
			tvName.setError("Pflichtfeld");
			error = true;
		}
		
		if (user.equals("")) {
			tvUser.setError("Pflichtfeld");
			error = true;
		}

		if (phone.equals("")) {
			tvPhone.setError("Pflichtfeld");
			error = true;
		}
		
		// A new task is created for each send because an AsyncTask instance can be executed only
		// once.
		if (!error) {
			//#### senden
			new SendRegistrationTask(this,number,name,user,phone).execute();
		}
	}

	/**
	 * Inner class so onPreExecute can read the activity title; it keeps the trimmed field values
	 * captured when send() ran.
	 */
	public class SendRegistrationTask extends AsyncTask<Void, Void, String> {
		
		private Context context;
		private ProgressDialog dialog;
		private String number;
		private String name;
		private String user;
		private String phone;
		
		/**
		 * The context must be an Activity: the progress dialog needs one, and onPostExecute casts
		 * it to Activity to finish it.
		 */
		public SendRegistrationTask(Context c, String number, String name, String user, String phone) {
			context = c;
			dialog = new ProgressDialog(context);
			this.number = number;
			this.name = name;
			this.user = user;
			this.phone = phone;
		}
		
		/**
		 * Runs on the UI thread before the request. Outside touches cannot dismiss the dialog, but
		 * cancelling it (for example with back) cancels the task with interruption.
		 */
		protected void onPreExecute() {
		     this.dialog.setTitle(DeviceRegistrationActivity.this.getTitle());
		     this.dialog.setMessage("Die Gerätekennung wird gesendet.");
		     this.dialog.setCanceledOnTouchOutside(false);
		     this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		     this.dialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			if (Logger.get().isEnabled()) {
				Logger.get().d("SendRegistrationTask", "onPostExecute() Result: "+result);
			}
			
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			try {
				// An empty result means doInBackground got no 200 response or failed, so it is
				// turned into an exception and takes the same alert path as server errors.
				if (result.length()==0) throw new Exception("keine Antwort");
				
				JSONObject jResult = new JSONObject(result);
				
				// A negative code means failure: -1100 gets a fixed message, and any other
				// negative code takes its text from errorInformations.message, e.g.
				// {"code":-5,"errorInformations":{"message":"X"}} alerts "X". Zero or positive
				// counts as success.
				int msgResultCode = jResult.getInt("code");
				if (msgResultCode < 0) {
					
					if (msgResultCode == -1100) {
						throw new Exception("Die Kunden-Id ist ungütlig.");
					}
					else {
						JSONObject jInfos = jResult.getJSONObject("errorInformations");
						String s = jInfos.getString("message");
						
						throw new Exception(s);
					}
				}
				else {
					//### Activity beenden
					((Activity) context).finish();
					// The toast uses the application context because the activity has just been
					// finished.
					Toast.makeText(YellowTimeManagerApplication.getAppContext(), "Gerätekennung erfolgreich gesendet.", Toast.LENGTH_LONG).show();
				}
				
			}
			catch(Exception e) {
				// Parse errors, missing JSON keys and server failures all end here and are shown
				// in a non-cancelable alert with the exception message.
				if (Logger.get().isEnabled()) {
					Logger.get().a("SendRegistrationTask", "onPostExecute()", e);
				}
				
				new AlertDialog.Builder(context)
				.setTitle("Senden der Gerätekennung fehlgeschlagen")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setMessage(e.getMessage())
				.setPositiveButton(android.R.string.ok, null)
				.show();
			}
		}
		
		/**
		 * Runs off the UI thread and never throws; every failure is logged, and the method returns
		 * whatever was read, usually an empty string.
		 */
		@Override
		protected String doInBackground(Void... params) {
			StringBuilder builder = new StringBuilder();
			HttpParams httpParams = new BasicHttpParams();
			HttpPost httpPost = new HttpPost("https://map.timetracking.example/mobileapps/timerecording/v1/index.php");
			HttpClient client = null;
			
			try {
				//### Verbindungstimeout und Sockettimeout setzen
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				// Five seconds to connect and six seconds between socket reads, so a dead network
				// ends as an empty result instead of holding the dialog indefinitely.
				HttpConnectionParams.setSoTimeout(httpParams, 6000);

				ArrayList<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>();
				// The fixed pair a=sdi comes first, followed by device identifier, model, app and
				// OS version and the four user fields, sent as UTF-8 form data.
				nameValuePairs.add(new BasicNameValuePair("a","sdi"));
				nameValuePairs.add(new BasicNameValuePair("deviceIdentifier", YellowTimeManagerApplication.imei));
				nameValuePairs.add(new BasicNameValuePair("deviceModel", HardwareInformation.getDeviceName()));
				nameValuePairs.add(new BasicNameValuePair("applicationVersion", HardwareInformation.getApplicationVersion()));
				nameValuePairs.add(new BasicNameValuePair("osVersion", HardwareInformation.getPlattform()));
				nameValuePairs.add(new BasicNameValuePair("customerId", this.number));
				nameValuePairs.add(new BasicNameValuePair("customerName", this.name));
				nameValuePairs.add(new BasicNameValuePair("user", this.user));
				nameValuePairs.add(new BasicNameValuePair("phone", this.phone));
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				
				client = new DefaultHttpClient(httpParams);
				HttpResponse response = client.execute(httpPost);
				
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only status 200 reads the body; lines are joined without separators, so a JSON
				// reply spread over several lines still parses.
				if (statusCode == 200) { //## HTTP OK
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while((line = reader.readLine()) != null) {
						builder.append(line);
					}
				}
				else {
					// Other status codes are only logged, which leaves the builder empty.
					if (Logger.get().isEnabled()) {
						Logger.get().e("SendRegistrationTask", "doInBackground() Response-Code: "+response.getStatusLine().getStatusCode());
					}
				}
			} catch (Exception e) {
				if (Logger.get().isEnabled()) {
					Logger.get().a("SendRegistrationTask", "doInBackground()",e);
				}
			}
			finally {
				// The connection manager is shut down after success, failure or a non-200 status
				// alike.
				if (client != null) client.getConnectionManager().shutdown();
			}
			
			return builder.toString().trim();
		}
	}
	
}
