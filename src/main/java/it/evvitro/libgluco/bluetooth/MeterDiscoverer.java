/*
 * Finds the meter's Bluetooth address and saves it in shared preferences. The constructor first
 * clears any saved address and swVersion. onPreExecute registers the receiver, doInBackground
 * starts discovery and busy-waits while the adapter is discovering, and onPostExecute cancels
 * discovery and unregisters the receiver. The receiver commits a matching device's address and a
 * deviceDiscovered flag, then cancels discovery, which ends the background wait. The editor is
 * shared between the constructor and the receiver.
 */
package it.evvitro.libgluco.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs a Bluetooth discovery and stores the address of a device whose name starts with "TorroVia",
 * in any case, under "BluetoothAddress".
 */
public class MeterDiscoverer extends AsyncTask<Object, Object, Object>
{
    private Context context;
    public static final int REQUEST_ENABLE_BT = 101;	//Codice utilizzato per richiedere all'utente l'abilitazione del Bluetooth
    
	public BluetoothAdapter mBtAdapter;
	private final String DISCOVERY_TAG = "DISCOVERY";
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Used only in a log line.
	 */
	private String bluetoothSerial;

    
	/**
	 * Clearing the address here means isBluetoothRegistered returns false from this point until a
	 * device is found.
	 */
	public MeterDiscoverer(Context context, String serial) {
		this.context = context;
		this.bluetoothSerial = serial; 
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		preferences = context.getSharedPreferences("Torrovia",
				Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("BluetoothAddress", "");
		editor.putString("swVersion", "");
		editor.commit();
	}

	
	/**
	 * Registering before discovery starts lets ACTION_FOUND broadcasts be received from the
	 * beginning.
	 */
	@Override
	protected void onPreExecute() {
		registerReceiver();
		super.onPreExecute();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		Log.d(DISCOVERY_TAG, "do in back................");
		discovery();
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		cancelDiscovery();
		unregisterReceiver();
	}
	
	/**
	 * Any discovery already running is cancelled first. The empty loop spins until the adapter
	 * finishes or the receiver cancels after a match.
	 */
	private void discovery(){
		cancelDiscovery();
		mBtAdapter.startDiscovery();
		Log.d(DISCOVERY_TAG, "Start discovery...");
		while(mBtAdapter.isDiscovering()){			
		}		
	}

	private void cancelDiscovery(){
		if(mBtAdapter!=null&&mBtAdapter.isDiscovering()){
			mBtAdapter.cancelDiscovery();
			Log.d(DISCOVERY_TAG, "Cancelled Discovery...con adattatore non nullo ed in discovering");
		}
		Log.d(DISCOVERY_TAG, "Cancelled Discovery...");
	}
	
	/**
	 * Registers the same receiver for three actions, and the single unregisterReceiver call in
	 * onPostExecute removes it for all of them.
	 */
	private void registerReceiver(){
		// Register for broadcasts when discovery starts
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		context.registerReceiver(mReceiver, filter);
		
				
		// Register for broadcasts when a device is discovered
		filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(mReceiver, filter);

		

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(mReceiver, filter);
		

		Log.d(DISCOVERY_TAG, "REGISTER Discovery");
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Log.d(DISCOVERY_TAG, "Start discovery...");
			}
			
			else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.d(DISCOVERY_TAG, "TorroVia"+bluetoothSerial+": found " + device.getName());
				// The name match ignores case, and devices with a null name are skipped. A later
				// match overwrites the saved address.
				if (device.getName() != null
						&& (device.getName().toLowerCase().startsWith("TorroVia"
								.toLowerCase()))) {
					Log.d(DISCOVERY_TAG, "Bluetooth MAC found: "
							+ device.getAddress());
					String address = device.getAddress();
					editor.putString("BluetoothAddress", address);
					// The constructor does not clear this flag, so it can stay true from an
					// earlier run.
					editor.putBoolean("deviceDiscovered", true);
					editor.commit();
					cancelDiscovery();
				}

			}
			
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				Log.d(DISCOVERY_TAG, "End discovery...");
				
			}
		}
	};

	private void unregisterReceiver() {

		if (mReceiver != null) {
			context.unregisterReceiver(mReceiver);
		}
		Log.d(DISCOVERY_TAG, "UNREGISTER Discovery...");
	}
}
