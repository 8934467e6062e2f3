/*
 * Sends form-encoded POST requests and returns the response body as text, keeping the server's PHP
 * session alive across calls. The single shared instance holds the last PHPSESSID cookie. Each
 * request builds a new client with its own cookie store seeded with that cookie, and a successful
 * response replaces the stored cookie with any session cookie the server set. isGprsAvailable lets
 * callers check for a network before sending.
 */
package de.belmeza.yellowtimemanager.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.belmeza.yellowtimemanager.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpCommunication {
	public final static String STATEURL 	= "https://map.timetracking.example/mobileapps/timerecording/v1/index.php";
	/**
	 * Values are in milliseconds: 3 s to connect and 4 s of waiting for data before the request
	 * fails.
	 */
	private final static int CONNECTION_TIMEOUT = 3000;
    private final static int SO_TIMEOUT = 4000;
		
	private static HttpCommunication instance = null;
	
	/**
	 * The session cookie carried from one request to the next; null until a 200 response sets a
	 * PHPSESSID cookie.
	 */
	private Cookie cookie  =null;
	
	public static synchronized HttpCommunication getInstance() {
        if(instance == null) {
            instance = new HttpCommunication();
        }
		return instance;
	}

	/**
	 * Sends the same request but discards the response body; failures still propagate to the
	 * caller.
	 */
	public void sendRequest(String p_Url, List<NameValuePair> p_Params) throws Exception {
		sendRequestAndReceiveResponse(p_Url, p_Params);
	}
	
	public String sendRequestAndReceiveResponse(String p_Url,List<NameValuePair> p_Params) throws Exception{
		BufferedReader inbuffer = null;
		HttpClient httpclient = null;
		
		try{
			CookieStore cookieStore = new BasicCookieStore();
            HttpParams params = new BasicHttpParams();
            HttpContext localContext = new BasicHttpContext();
            
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
    		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
    		
            HttpPost httppost = new HttpPost(p_Url);
            
            // A null parameter list sends the POST with no body.
            if(p_Params!= null) 
            	httppost.setEntity(new UrlEncodedFormEntity(p_Params, HTTP.UTF_8));
            
            if(cookie != null){
            	if(Logger.get().isEnabled())			
        			Logger.get().d("HttpCommunication", "sendRequestAndReceiveResponse() Set Session " + cookie.toString());
            	
            	cookieStore.addCookie(cookie);
            }
				
	        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	        httpclient = new DefaultHttpClient(params);
	        HttpResponse response = httpclient.execute(httppost,localContext);
	        
	        // Cookies are read only on status 200; any other code throws with that code in the
	        // message and leaves the stored session unchanged.
	        if (response.getStatusLine().getStatusCode() == 200){
	        	List<Cookie> cookies =   cookieStore.getCookies();
	        	
	        	// If several cookie names contain PHPSESSID, the last one in the list wins.
	        	for(int i=0;i<cookies.size();i++){
	        		if(cookies.get(i).getName().contains("PHPSESSID")) {
	        			cookie = cookies.get(i);
	        			
	        			if(Logger.get().isEnabled())			
		        			Logger.get().d("HttpCommunication", "sendRequestAndReceiveResponse() Read Session "
		        					+ cookie.toString());
	        		}
	        	}
	        }
	        else
	        	throw new Exception("HTTP Response-Code: " + response.getStatusLine().getStatusCode());
                
			inbuffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer stringbuffer = new StringBuffer("");
			String line = "";
			String LineSeparator = System.getProperty("line.separator");
			// readLine strips line breaks, so the platform separator is appended after every line,
			// including the last; a body of "a" and "b" on two lines returns "a", separator, "b",
			// separator.
			while ((line = inbuffer.readLine()) != null) {
				stringbuffer.append(line + LineSeparator);
			}
			
			return stringbuffer.toString();
		}catch(Exception e) {
			throw e;
		} finally {
			// Runs on both success and failure, and shuts down the connection manager because each
			// call creates its own client.
			if (inbuffer != null) {
				inbuffer.close();
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
		
	/**
	 * True for any active network that is connected or connecting, of any type, not only mobile
	 * data.
	 */
	public boolean isGprsAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}
}
