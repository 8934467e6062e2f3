/*
 * Handles the personal key on the legacy settings screen. It shows the stored login in the
 * key_number summary, lets the user type a new key in a dialog, checks it with a remote service,
 * and stores the outcome. Control runs from onPreferenceClick to the dialog's OK button, then to
 * DriverCheckTask: the network call happens in doInBackground, the reply is parsed in
 * onPostExecute, and setDriver writes key_number and username to the default shared preferences.
 * That write triggers onSharedPreferenceChanged, which refreshes the summary, but only between
 * registerListener and unregisterListener. The owning activity must fill mPreferences before
 * calling load().
 */
package de.belmeza.yellowtimemanager.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Toast;

import de.belmeza.yellowtimemanager.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class SettingsController implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
		
	/**
	 * Filled by the owning activity with the preferences this controller manages, keyed by
	 * preference key. Only key_number is read here.
	 */
	public Hashtable<String, Preference> mPreferences;
	
	private Context 					mContext;
	private SharedPreferences 			mSharedPreferences;
	private static final String 		TAG = "SettingsController";

	public SettingsController(Context context) {
		mContext = context;
		mPreferences = new Hashtable<String, Preference>();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context); 
	}
	
	public void load() {
		if (Logger.get().isEnabled()) Logger.get().d(TAG, "load()");
		
		setPersonalInformation();
	}
	
	public void registerListener() {
		if (Logger.get().isEnabled()) Logger.get().d(TAG, "registerListener()");
		
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	public void unregisterListener() {
		if (Logger.get().isEnabled()) Logger.get().d(TAG, "unregisterListener()");

		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	private void setPersonalInformation() {
		if (Logger.get().isEnabled()) Logger.get().d(TAG,"setPersonalInformation()");
		
		try {
			// Both stored values are trimmed and default to empty. The logged-in summary appears
			// only when both the key and the name are non-empty; for example, a key stored without
			// a name still shows as no user.
			String number = mSharedPreferences.getString("key_number", "").trim();
			String user = mSharedPreferences.getString("username", "").trim();
		
			String summary = (number.equals("") == false && user.equals("") == false) ? "Angemeldet als " + user : "Kein Benutzer angemeldet";

			// If load() runs before the activity has added this entry, the summary is left
			// unchanged without any error.
			if (mPreferences.containsKey("key_number")) mPreferences.get("key_number").setSummary(summary);
		}
		catch (Exception e) {
			if (Logger.get().isEnabled()) Logger.get().a("TAG", "setPersonalInformation()", e);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		if (preference.getKey().equals("key_number") == true) {
			if (Logger.get().isEnabled()) Logger.get().d(TAG,"onPreferenceClick()");
			
	        // Pre-fills the dialog with the currently stored key and places the cursor at its end.
	        String key = preference.getSharedPreferences().getString(preference.getKey(), "");
	        final EditText editText = new EditText(mContext);
	        
	        editText.setSingleLine();
	        editText.setText(key);
	        editText.setSelection(key.length());
	        editText.setHint("Personenschlüssel eingeben");
	         
	        new AlertDialog.Builder(mContext)
	        .setTitle("Personenschlüssel")
	        .setView(editText)
	        .setCancelable(false)
	        .setNegativeButton(android.R.string.cancel, null)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        	
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	            
	        		// The trimmed text is sent for checking, even when empty. Nothing is stored
	        		// until the task finishes.
	        		new DriverCheckTask(editText.getText().toString().trim()).execute();
	            }

	        }).show();
		}

		// Returning false lets the preference's default click handling run as well.
		return false;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Only key_number triggers a refresh. setDriver commits both values together, so the
		// summary also sees the new name.
		if (key.equals("key_number")) setPersonalInformation();
	}
	
	/**
	 * Runs one key check. It shows a progress dialog, posts to the service off the main thread,
	 * and then interprets the JSON reply back on the main thread.
	 */
	public class DriverCheckTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog 		dialog;
		private String 				key;
		
		public DriverCheckTask(String key){
			this.key = key;
			this.dialog = new ProgressDialog(mContext);
		}

		@Override
		protected void onPreExecute() {
			dialog.setTitle("Personenschlüssel");
			dialog.setMessage("Der Schlüssel wird geprüft.");
			dialog.setCanceledOnTouchOutside(false);
			// Cancelling the dialog cancels the task, so onCancelled runs instead of onPostExecute
			// and the stored login is cleared.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
        	dialog.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (Logger.get().isEnabled()) Logger.get().d(TAG, "onPostExecute() Result: " + result);
			
			if (dialog.isShowing() == true) dialog.dismiss();
			
			try {
				
				// Keine Antwort erhalten...
				if (result.length() == 0) throw new Exception("keine Antwort");
				
				JSONObject jObject = new JSONObject(result);
				
				String status = jObject.get("Result").toString();
				// The reply must contain Result and ResultCode. A missing field or a non-numeric
				// code throws and ends in the error dialog.
				int responseCode = Integer.valueOf(jObject.get("ResultCode").toString());

				// Server im Fehlerstatus
				if (status.equals("ERROR")) {
					
                    // Codes -40 to -10 clear the stored key and name before failing. Codes -60,
                    // -50 and unknown codes keep the previous login, and unknown codes show the
                    // server's Error text. For example, ResultCode -30 erases both values and
                    // shows its fixed message.
                    switch(responseCode) {
	                	case -60: throw new Exception("Anmeldung nur über Infoschnittstelle"); 
	                	case -50: throw new Exception("Anmeldung nur mit iButton");
	                	case -40: setDriver("", ""); throw new Exception("Personenschlüssel ungülitg");
	                	case -30: setDriver("", ""); throw new Exception("Personenschlüssel nicht angegeben");
	                	case -20: setDriver("", ""); throw new Exception("Gerät nicht registriert");
	                	case -10: setDriver("", ""); throw new Exception("Gerätekennung ungültig");
	                	default: throw new Exception(jObject.get("Error").toString());
                	}
				}
				
				// Keine Fehlermeldung vom Server empfangen
				String name = jObject.getString("Message").trim();
				
				// On success, stores the key that was sent together with the name from Message.
				// Through the change listener, this also updates the summary.
				setDriver(key, name);
                	
	            Toast.makeText(mContext, "Hallo " + name, Toast.LENGTH_SHORT).show();
				
			} 
			catch (Exception e) {
				// Every failure ends here, including the exceptions thrown on purpose above. The
				// exception message becomes the dialog text.
				if (Logger.get().isEnabled()) Logger.get().d(TAG, "onPostExecute()", e);
				
				new AlertDialog.Builder(mContext)
					.setTitle("Überprüfung fehlgeschlagen")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setMessage(e.getMessage())
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		}
		
	    @Override
	    protected void onCancelled() {    	
			if (Logger.get().isEnabled()) Logger.get().d("DriverNameTask", "onCancelled()");
	        
	        // A cancelled check wipes the stored key and name instead of keeping the old login.
	        setDriver("", "");
	    }
		
	    @Override
	    protected String doInBackground(Void... params) {
	
	    	StringBuilder result = new StringBuilder();
	        HttpParams lHttpParameters = new BasicHttpParams();
	        HttpPost post = new HttpPost("https://map.timetracking.example/mobileapps/timerecording/v1/index.php");
	        DefaultHttpClient client = null;
				
	        try {
	        	
	        	TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				// Sent as parameter i together with the key.
				String imei = telephonyManager.getDeviceId();

	            // Timeouts are in milliseconds: 5 s to connect and 6 s of socket inactivity while
	            // reading.
	            int timeOutSocket   = 6000;
	            int timeOutConnect  = 5000;
	            
	            HttpConnectionParams.setConnectionTimeout(lHttpParameters, timeOutConnect);
	            HttpConnectionParams.setSoTimeout(lHttpParameters, timeOutSocket);        

	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            nameValuePairs.add(new BasicNameValuePair("a", "cid2"));
	            nameValuePairs.add(new BasicNameValuePair("i", imei));
	            nameValuePairs.add(new BasicNameValuePair("s", key));
	            nameValuePairs.add(new BasicNameValuePair("r", "1"));
	
	            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
	            post.setEntity(entity);

	            client = new DefaultHttpClient(lHttpParameters);

				HttpResponse response = client.execute(post);
				
				// Only a 200 response body is read. Its lines are joined without their line
				// breaks.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity responseEntity = response.getEntity();
					InputStream inputStream = responseEntity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					String line = "";
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}					
				}
				else {
					if (Logger.get().isEnabled()) Logger.get().e("DriverNameTask", "doInBackground() Response-Code: " + response.getStatusLine().getStatusCode());
				}
	        }
	        catch (Exception e) {
				// The failure is logged and swallowed, so the caller receives whatever was read so
				// far, usually an empty string.
				if (Logger.get().isEnabled()) Logger.get().a(TAG, "doInBackground()", e);
			}
	        finally {
	        	// Shutting down the connection manager releases the connection whether the request
	        	// succeeded or not.
	        	if (client != null) client.getConnectionManager().shutdown();
	        }
					
	        return result.toString().trim();
	    }
	    
	    /**
	     * Commits synchronously. Passing empty strings is how this code clears a login.
	     */
	    private void setDriver(String key, String name) {
	    	SharedPreferences.Editor editor = mSharedPreferences.edit();
	    	
	    	editor.putString("key_number", key);
        	editor.putString("username", name);
        	editor.commit();
	    }
	}
}
