/*
 * Sends an XML body by HTTP POST to one stored URL, logs the response body and returns the status
 * code. The URL can be replaced between calls through the setter.
 */
package it.evvitro.libgluco.server;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Classe usata per POSTare il messaggio XML al server.
 *
 */
public class ServerConnector {
	
	private String SERVER_URL =  "";
	
	public ServerConnector() {
		// Delegates with a fixed string as the URL.
		this("receiverWebAddress");
	}
	
	public ServerConnector(String server) {
		SERVER_URL = server; 
		System.out.println("Server URL:"+server);
	}
	
	/**
	 * Effettua la POST al server configurato con body come parametro. 
	 * Restituisce lo status code della risposta.
	 */
	public int doPost(String body) throws IOException{
		// A new client is created for each call. Connection and I/O failures propagate as
		// IOException.
		HttpClient httpclient = new DefaultHttpClient();

	     HttpPost httppost = new HttpPost(SERVER_URL);
		 httppost.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");  

	     StringEntity se = new StringEntity( body, "UTF-8");  
	     httppost.setEntity(se); 
	     
	    	     
 			HttpResponse response = httpclient.execute(httppost); 
 			
	     	// Reading the whole entity to a string consumes the response before it is logged under
	     	// the "SERVER-RESP" tag.
	     	String serverres= EntityUtils.toString(response.getEntity());
			
			Log.d("SERVER-RESP",serverres);
			
			return response.getStatusLine().getStatusCode();		
		}
		
	public String getServerURL() {
		return SERVER_URL;
	}
	public void setServerURL(String serverURL) {
		SERVER_URL = serverURL;
	}

}
