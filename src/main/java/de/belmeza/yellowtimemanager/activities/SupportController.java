/*
 * Runs the support section of a preference screen. It switches a time-limited diagnostic logging
 * mode on behind a challenge code, sends the log file to a support server or deletes it, and
 * applies log-level changes. mPreferences is filled from outside with preferences keyed by name,
 * and the activate_support checkbox is looked up there. Support state lives in two places: the
 * default SharedPreferences (log_timeout, log_level, log_active) and the appenders of the shared
 * Logger. activateSupport sets both and deactivateSupport clears both. Sending runs in
 * SendLogFileTask off the UI thread, which reports failures as strings prefixed with ERROR:.
 */
package de.belmeza.yellowtimemanager.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.app.HardwareInformation;
import de.belmeza.yellowtimemanager.communication.HttpCommunication;
import de.belmeza.yellowtimemanager.logger.FileAppender;
import de.belmeza.yellowtimemanager.logger.LogCatAppender;
import de.belmeza.yellowtimemanager.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SupportController implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener 
{
	 private final static String TAG = "SupportController";
	   
	 private Context mContext;
	 
	 /**
	  * Public map from preference key to Preference, filled by the caller. Most lookups check
	  * containsKey first, so a missing activate_support entry just skips the checkbox update.
	  */
	 public Hashtable<String, Preference> mPreferences;
	 
	 public SupportController(Context context) 
	 {
		 mContext = context;
		 mPreferences = new Hashtable<String, Preference>();
	 }
	 
	 /**
	  * Expires support mode. A stored log_timeout earlier than now unchecks the box and runs
	  * deactivateSupport, which also resets the stored log settings; the default 0 used when
	  * nothing was saved counts as expired. A later timeout checks the box to match the running
	  * period.
	  */
	 public void load()
	 {
		 if (Logger.get().isEnabled()) Logger.get().d(TAG, "load()");
		 
		 try 
		 {
			 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			 
			 Long logTimeout = sp.getLong("log_timeout", 0);
			 if (logTimeout < System.currentTimeMillis())
			 {
				 if (mPreferences.containsKey("activate_support")) ((CheckBoxPreference)mPreferences.get("activate_support")).setChecked(false);
				 deactivateSupport();
			 }
			 else if (mPreferences.containsKey("activate_support")) ((CheckBoxPreference)mPreferences.get("activate_support")).setChecked(true);
		 } 
		 catch (Exception e) 
		 {
			 if (Logger.get().isEnabled()) Logger.get().a(TAG, "load()", e);
		 }	 
	 }
	 
	 /**
	  * Shows a challenge dialog with a random four-digit code. Only a correct answer turns logging
	  * on, while cancel or any failure turns support back off.
	  */
	 private void activateSupport()
	 {
		 if (Logger.get().isEnabled()) Logger.get().d(TAG, "activateSupport()");

		 final EditText input = new EditText(mContext);
		 input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		 input.setHint(R.string.pref_support_hind_support_code);
		 
		 // Declared final so the OK listener can check the answer against the same code shown in
		 // the message.
		 final int code = getRandomNumber();
		 
		 new AlertDialog.Builder(mContext)
		 .setTitle(R.string.pref_support_activate)
		 .setMessage(String.format(mContext.getString(R.string.pref_support_requestcode), code))
		 .setView(input)
		 .setCancelable(false)
		 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		 {
			 public void onClick(DialogInterface dialog, int whichButton) 
			 {
				 CheckBoxPreference pref_activate_support = null;
				 
				 try
				 {
					 if (input.getText().toString().equals("")) throw new Exception();
					 
					 // The expected answer is the code's first two digits times 14. For code 4721,
					 // identNr is 47 and the user must enter 658. Empty text, non-numeric text or
					 // any other number throws and lands in the catch below.
					 int identNr = Integer.parseInt(String.valueOf(code).substring(0, 2));
					 int password = Integer.parseInt(input.getText().toString());
					 
					 if (mPreferences.containsKey("activate_support")) pref_activate_support = ((CheckBoxPreference)mPreferences.get("activate_support"));
					 
					 if (!((identNr * 14) == password)) throw new Exception();
					 
					 pref_activate_support.setChecked(true);
					 
					 // Routes log output to LogCat and to the log file at level 2 on all targets;
					 // the stored log_level below mirrors this level.
					 Logger.get().addAppender(new LogCatAppender());
					 Logger.get().addAppender(new FileAppender());
					 Logger.get().setLogLevelAll(2);
					 
					 if (Logger.get().isEnabled()) Logger.get().v("Support", "Logging activated");
					 
					 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
					 // Support ends 43,200,000 ms after activation; load() compares this stamp
					 // with the clock.
					 editor.putLong("log_timeout", System.currentTimeMillis() + 43200000);
					 editor.putInt("log_level", 2);
					 editor.commit();
					 
					 Toast.makeText(mContext, mContext.getString(R.string.pref_support_activate), Toast.LENGTH_SHORT).show();
				 }
				 catch (Exception e)
				 {
					 Toast.makeText(mContext, mContext.getString(R.string.pref_support_dialog_message_invalid), Toast.LENGTH_SHORT).show();
					 // Resets the checkbox and stored settings so that a failed attempt leaves
					 // support off.
					 deactivateSupport();
				 }
			 }
		 })
		 .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		 {
			 public void onClick(DialogInterface dialog, int whichButton) 
			 {
				 deactivateSupport();
			 }
		 }).show();
	 }
	 
	 /**
	  * Turns support off wherever it is held. It unchecks the box, detaches all Logger appenders
	  * and stores log_active false, log_timeout 0 and log_level 100. A timeout of 0 makes load()
	  * treat support as expired.
	  */
	 private void deactivateSupport()
	 {
		 if (Logger.get().isEnabled()) Logger.get().d(TAG, "deactivateSupport()");
		 
		 try 
		 {
			 if (mPreferences.containsKey("activate_support")) ((CheckBoxPreference)mPreferences.get("activate_support")).setChecked(false);
			 
			 Logger.get().removeAllAppender();
			 
			 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			 editor.putBoolean("log_active", false);
			 editor.putLong("log_timeout", 0);
			 editor.putInt("log_level", 100);
			 editor.commit();
		 } 
		 catch (Exception e) 
		 {
			 if (Logger.get().isEnabled()) Logger.get().d(TAG, "deactivateSupport()", e);
		 }
	 }
	 
	 private int getRandomNumber() 
	 {
		 Random r = new Random();
		 // Each digit is nextInt(8)+1, so 1 to 8. The result is therefore always four digits
		 // between 1111 and 8888 with no 0 or 9, which keeps substring(0, 2) in the dialog valid.
		 return (r.nextInt(8) + 1) * 1000 + (r.nextInt(8) + 1) * 100 + (r.nextInt(8) + 1) * 10 + (r.nextInt(8) + 1);
	 }
	 
	 /**
	  * Dispatches on the preference key. Sending and deleting the log are refused while the
	  * support checkbox is checked. Every branch returns false, so the click is not reported as
	  * consumed.
	  */
	 public boolean onPreferenceClick(Preference preference) 
	 {		 
		 if ( preference.getKey().equals("logfile_send") ) 
		 {
			 if (Logger.get().isEnabled()) Logger.get().d(TAG, "sendLogFile()");

			 if ( ( mPreferences.containsKey("activate_support")) && ( ((CheckBoxPreference)mPreferences.get("activate_support")).isChecked() ) )
			 {
				 new AlertDialog.Builder(mContext)
				 .setTitle(R.string.pref_support_log_send)
				 .setMessage(R.string.pref_support_log_reset_active_log)
				 .setPositiveButton(android.R.string.ok, null).show();
			 }
			 else if (!HttpCommunication.getInstance().isGprsAvailable(mContext))
			 {
				 new AlertDialog.Builder(mContext)
				 .setTitle(R.string.pref_support_log_send)
				 .setIcon(android.R.drawable.ic_dialog_alert)
				 .setMessage(R.string.pref_settings_no_gprs)
				 .setPositiveButton(android.R.string.ok, null).show();
			 }
			 else
			 {
				 // Reached only with support off and a data connection reported by
				 // HttpCommunication. The task reads and uploads the file off the UI thread.
				 new SendLogFileTask().execute();
			 }
		 } 
		 else if ( preference.getKey().equals("logfile_delete") ) 
		 {
			 if (Logger.get().isEnabled()) Logger.get().d(TAG, "deleteLogFile()");

			 if ( ( mPreferences.containsKey("activate_support")) && ( ((CheckBoxPreference)mPreferences.get("activate_support")).isChecked() ) )
			 {
				 new AlertDialog.Builder(mContext)
				 .setTitle(R.string.pref_support_log_send)
				 .setMessage(R.string.pref_support_log_reset_active_log)
				 .setPositiveButton(android.R.string.ok, null).show();
			 }
			 else
			 {
				 new AlertDialog.Builder(mContext)
				 .setTitle(R.string.pref_support_log_reset)
				 .setMessage(R.string.pref_support_log_reset_question)
				 .setCancelable(false)
				 .setNegativeButton(android.R.string.no, null)
				 .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
				 {
						// Deletes the log file in the external storage root. msg carries an
						// exception's text into the error message and stays empty when delete()
						// simply returns false.
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							String msg = "";
							boolean result = false;
							try 
							{
								// LOCATE LOG FILE
								File root = Environment.getExternalStorageDirectory();             
								if (root != null && !root.exists() && !root.mkdirs()) root = null;              
								File logFile = new File(root, "timerecorder.log");
								// A missing file throws, so its localized message ends up inside
								// the reset-error text.
								if (!logFile.exists()) throw new Exception(mContext.getString(R.string.pref_support_log_send_no_file));
								// DELETE FILE
								result = logFile.delete();
							} 
							catch (Exception e) 
							{
								if (Logger.get().isEnabled()) Logger.get().d(TAG, "deleteLogFile()", e);
								msg = e.getMessage();
							}
							
							if (result) msg = mContext.getString(R.string.pref_support_log_reset_successfully);
							else msg = String.format(mContext.getString(R.string.pref_support_log_reset_error), msg);
							
							new AlertDialog.Builder(mContext)
							.setTitle(R.string.pref_support_log_reset)
							.setMessage(msg)
							.setPositiveButton(android.R.string.ok, null).show();
						}
				 }).show();
			 }
		 }
		 else if ( preference.getKey().equals("activate_support") )
		 {
			 if (Logger.get().isEnabled()) Logger.get().d(TAG, "activateSupportChange()");
			 
			 CheckBoxPreference pref = (CheckBoxPreference)preference;
			 // The checkbox has already toggled when this listener runs, so isChecked() gives the
			 // new state. Checking opens the challenge dialog; unchecking stops support at once.
			 if (pref.isChecked()) activateSupport(); 
			 else deactivateSupport();
		 }
		 return false;
	 }

	 /**
	  * Parses the new log level from its string form; a non-numeric value throws and is only
	  * logged. Returning false stops the preference from storing newValue itself, which leaves the
	  * int written here as the saved log_level.
	  */
	 public boolean onPreferenceChange(Preference preference, Object newValue)
	 {
		 try 
		 {
			 int logLevel = Integer.valueOf(newValue.toString());
			 
			 if (Logger.get().isEnabled()) Logger.get().d(TAG, "onPreferenceChange() " + logLevel);
				 
			 // The level reaches the Logger only while it is enabled, but it is persisted either
			 // way.
			 if (Logger.get().isEnabled()) Logger.get().setLogLevelAll(logLevel);
			 
			 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			 editor.putInt("log_level", logLevel);
			 editor.commit();
		 } 
		 catch (Exception e) 
		 {
			 if (Logger.get().isEnabled()) Logger.get().a(TAG, "onPreferenceChange()", e);
		 }	 
		 
		 return false; 
	 }

	 /**
	  * Uploads the log file in three steps. onPreExecute shows a cancelable progress dialog on the
	  * UI thread. doInBackground reads and posts the file. onPostExecute treats any result
	  * containing ERROR: as a failure and shows the rest of the text.
	  */
	 public class SendLogFileTask extends AsyncTask<Void, Void, String> 
	 {
	        /**
	         * Built when the task object is created, so the task must be constructed where
	         * mContext can create dialogs.
	         */
	        private ProgressDialog dialog = new ProgressDialog(mContext);

	        @Override
	        protected void onPreExecute() 
	        {
	            this.dialog.setTitle("");
	            this.dialog.setMessage("Sende Logeinträge...");
	            this.dialog.setCanceledOnTouchOutside(false);
	            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
	            	@Override
	            	public void onCancel(DialogInterface dialog) 
	            	{
	            		// Cancelling the dialog cancels the task. Per AsyncTask, onPostExecute
	            		// then does not run, and the dialog is already dismissed by the cancel
	            		// itself.
	            		SendLogFileTask.this.cancel(true);
	            	}
	            });
	            this.dialog.show();
	        }

	        @Override
	        protected void onPostExecute(final String result) 
	        {
	        	if (Logger.get().isEnabled()) Logger.get().d(TAG, "onPostExecute() " + result);
	        	
	            if (dialog.isShowing()) dialog.dismiss();
	            
	            // indexOf also flags a server response that contains ERROR: anywhere, not only the
	            // prefixes made in doInBackground.
	            if (result.indexOf("ERROR:") >= 0)
	            {
	            	new AlertDialog.Builder(mContext)
					 .setTitle(R.string.pref_support_log_send)
					 .setIcon(android.R.drawable.ic_dialog_alert)
					 .setMessage(mContext.getString(R.string.pref_support_log_send_error) +
							     " (" + result.replace("ERROR:", "") + ")")
					 .setPositiveButton(android.R.string.ok, null).show();
	            }
	            else Toast.makeText(mContext, mContext.getString(R.string.pref_support_log_send_ok), Toast.LENGTH_SHORT).show();
	        }

			/**
			 * Returns either the trimmed server response or ERROR: plus a reason. Every exception,
			 * from file reading to the HTTP call, is turned into that form instead of being
			 * thrown.
			 */
			@Override
			protected String doInBackground(Void... params) 
			{
				String result = "";
				
				try 
				{
					File root = Environment.getExternalStorageDirectory();             
					if (root != null && !root.exists() && !root.mkdirs()) root = null;              
					File logFile = new File(root, "timerecorder.log");
		
					if (logFile.exists())
					{
						BufferedReader br=new BufferedReader(new FileReader(logFile.getAbsolutePath()));
						String line = br.readLine();
						StringBuilder text = new StringBuilder();           
						while (line != null)
						{
						   text.append(line);
						   // Each line is joined with \n\r before upload.
						   text.append("\n\r");
						   line = br.readLine();
						}
						br.close();
						// A file holding only whitespace is reported as empty instead of being
						// sent.
						if (text.toString().trim().length() == 0) return "ERROR:" + mContext.getString(R.string.pref_support_log_send_empty_file);
						// GET IMEI
						TelephonyManager tm=(TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
						String imei = tm.getDeviceId();
						// GET APP INFOS
						PackageManager manager = mContext.getPackageManager();
						PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
						// APP VERSION
						String version = info.versionName;
						// DEVICE NAME
						String device = HardwareInformation.getDeviceName();
						// PARM
				        ArrayList<NameValuePair> parm = new ArrayList<NameValuePair>(2);
				        // The request fields are a=er, the device id, the full log text, the app's
				        // version name and the device name.
				        parm.add(new BasicNameValuePair("a", "er"));
				        parm.add(new BasicNameValuePair("i", imei));
				        parm.add(new BasicNameValuePair("msg", text.toString()));
				        parm.add(new BasicNameValuePair("ver", version));
				        parm.add(new BasicNameValuePair("dev", device));
				        // SEND
				        String url = "https://" + "support.example" + "/mobileapps/timerecording/v1/index.php";
				        result = HttpCommunication.getInstance().sendRequestAndReceiveResponse(url, parm);

				        // Trimmed so that onPostExecute sees the bare response text.
				        return result.trim();
					}
					else result = "ERROR:" + mContext.getString(R.string.pref_support_log_send_no_file);
				}
				catch (Exception e)
				{
					result = "ERROR:" + e.getMessage();
				}
				
				return result;
			}
	 }
}
