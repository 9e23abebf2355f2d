/*
 * Holds the Bluetooth link for meter connectors. It reads a saved device address from shared
 * preferences and opens an RFCOMM socket with the standard Serial Port Profile UUID. It then
 * exposes the socket's streams as in and out for subclasses such as MendorConnector. connect must
 * succeed before these streams are used, and disconnect closes them and the socket.
 */
package it.evvitro.libgluco.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.UUID;

public class MeterConnector
{
	protected String METER_TAG="METER_CONNECTOR";
	private SharedPreferences preferences ;
	protected BluetoothSocket sock;
	protected InputStream in;
	protected OutputStream out;
	
	public MeterConnector(Context context)
	{
		// These are the same "Torrovia" preferences that MeterDiscoverer writes the found address
		// into.
		preferences = context.getSharedPreferences("Torrovia", Context.MODE_PRIVATE) ;
	}
	/**
	 * Returns false without opening anything if no address is saved. Otherwise it blocks in
	 * sock.connect, which throws IOException on failure. MeterConnected fires before in and out
	 * are assigned.
	 */
	public boolean connect() throws IOException
	{
		String address = preferences.getString("BluetoothAddress", "");
		if(!isBluetoothRegistered())return false;
		final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		
		Log.d(METER_TAG,"Starting connection...");
		
		sock = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		sock.connect();
		Log.d(METER_TAG,"Connected!");
		if(delegate!=null)delegate.MeterConnected();
		in = sock.getInputStream();
		out = sock.getOutputStream();
		return true;
	}
	public void disconnect()
	{
		// Closes in, out and then the socket, skipping any that are null because connect never
		// ran. An exception from one close skips the ones after it and is only printed.
		try
		{
			if(in!=null)in.close();
			if(out!=null)out.close(); 
			if(sock!=null)sock.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Reads the meter's first line while the timer repeats the request. Only the first line, the
	 * end of the stream or a failed read stops the requests.
	 */
	protected String _readFirstLine(BufferedReader reader, Timer timer) throws IOException
	{
		try
		{
			return reader.readLine();
		} finally
		{
			timer.cancel();
		}
	}
	/**
	 * True once any non-empty address is saved. The MeterDiscoverer constructor resets it to
	 * empty.
	 */
	public boolean isBluetoothRegistered(){
		return !preferences.getString("BluetoothAddress", "").equals("");
	}
	/**
	 * In MendorConnector these fire after connect, when a download starts, with the running record
	 * count after each record, and at the end.
	 */
	public interface MeterDelegate
	{
		void MeterConnected();
		void MeterDownload();
		void MeterDownloaded(int count);
		void MeterDownloadComplete();
	}
	/**
	 * Optional, and every call site checks it for null first.
	 */
	public MeterDelegate delegate;
}
