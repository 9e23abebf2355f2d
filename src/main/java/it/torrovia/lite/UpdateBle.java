/*
 * Scans for Bluetooth LE devices, lists them, and runs an over-the-air firmware update on the
 * device the user taps, through the OtaUpdateManager singleton with this activity as its
 * IOtaMessageListener. A scan callback parses each advertising record, drops repeat addresses and
 * adds a row to a static list that the list adapter shows. A tap stops the scan and connects.
 * Manager callbacks then drive the update in order: transfer-control status 1 reads versions and
 * starts OTA; a version above 4 starts CS block reads; each block is stored and the next one
 * requested. After the encryption root, the CS values are merged into the image and sending
 * starts. The CS build id, Bluetooth address, crystal trim and root fields carry state between
 * these callbacks.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.csr.uenergy.ota.model.CsKeyXmlParser;
import com.csr.uenergy.ota.model.CskeyItem;
import com.csr.uenergy.ota.model.IOtaMessageListener;
import com.csr.uenergy.ota.model.OtaUpdateManager;
import com.csr.uenergy.ota.model.State;
import com.csr.uenergy.ota.model.UserKeyConfiguration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

public class UpdateBle extends Activity implements IOtaMessageListener {

    /**
     * Scan length in milliseconds (20000 ms is 20 seconds); scanLeDevice posts scanTimeout with
     * this delay.
     */
    protected long mScanPeriodMillis = 20000;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_SCAN_DEVICES = 2;
    private static final int REQUEST_CHOOSE_IMAGE_FILE = 3;
    /**
     * Set from the tapped list row; startOta connects only when this is non-null.
     */
    private BluetoothDevice mBleDevice = null;
    /**
     * startOta and startDownloading both return early while this is null; onCreate gives it a
     * non-null value.
     */
    private String mFilePath = null;
    ListView mScanListView = null;
    /**
     * Static, so every instance shares these collections; the adapter holds this same list object,
     * and mScanAddreses stops an address from being listed twice.
     */
    private static ArrayList<ScanInfo> mScanResults = new ArrayList<ScanInfo>();
    private static HashSet<String> mScanAddreses = new HashSet<String>();
    private static ScanResultsAdapter mScanResultsAdapter;
    /**
     * Runs scanTimeout; scanLeDevice(false) removes the pending timeout from it.
     */
    private static Handler mHandler = new Handler();
    /**
     * Compared against the advertised service UUIDs to set ScanInfo.isMeshDevice.
     */
    private static final String mMeshDeviceUuid = "0000fef1-0000-1000-8000-00805f9b34fb";
    /**
     * -1 means not yet read; startDownloading waits until a trim value replaces it.
     */
    private int mCrystalTrim = -1;
    private BluetoothAdapter mBtAdapter = null;
    private Button mScanButton = null;
    /**
     * Set in onPause so the next onResume asks again to enable Bluetooth; onActivityResult clears
     * it so returning from that request does not prompt a second time.
     */
    private boolean mCheckBt = false;

    private UserKeyConfiguration mUserConfig;
    private static final int DEFAULT_CS_VERSION = 0;
    private static final int MESSAGE_UNKNOWN = -1;
    // default csver is 0
    private int mCSVersion = DEFAULT_CS_VERSION; 
    /**
     * Exclusive upper bound for the CS build id; LoadCskeysFromXmlFileTask accepts only 1 to 99.
     */
    private static final int MAX_CS_KEY_NUMBER=100;
    

    /**
     * These four values come from CS block reads or from the update callbacks, and are passed to
     * setImageData when the image is merged.
     */
    private String mBtAddress;
    private String mIdentityRoot;
    private String mEncryptionRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; it enables the title-bar spinner that scanLeDevice and
        // scanTimeout show and hide.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_update_ble);

        // Initialize the list view
        mScanListView = (ListView) findViewById(R.id.scanListView);
        // The adapter wraps the static result list, so clearScanResults and the scan callback only
        // need notifyDataSetChanged to refresh the view.
        mScanResultsAdapter = new ScanResultsAdapter(this, mScanResults);
        mScanListView.setAdapter(mScanResultsAdapter);
        mScanListView.setOnItemClickListener(mDeviceClickListener);


        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = btManager.getAdapter();

        mScanButton = (Button) findViewById(R.id.buttonScan);
        mScanButton.setOnClickListener(mScanButtonListener);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        mFilePath = "ggg";
        
        // Initialized before any getInstance call in onResume or the listener callbacks.
        OtaUpdateManager.initialize(getApplicationContext());
        checkEnableBt();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts with an empty list, so devices that stopped advertising disappear.
        clearScanResults();
        if (mCheckBt)
            checkEnableBt();
        // Scans only with Bluetooth on; otherwise the enable request or the scan button starts
        // scanning later.
        if (mBtAdapter.isEnabled())
            scanLeDevice(true);
        
        // Reloaded on every resume; a configuration file on storage takes priority over the
        // bundled raw resource.
        mUserConfig= new UserKeyConfiguration();

        if (new File(OtaUpdateManager.USER_KEYS_CONFIGURATION).exists()) {
            mUserConfig.load(OtaUpdateManager.USER_KEYS_CONFIGURATION);
        } else {
            mUserConfig.load(getResources().openRawResource(R.raw.userkey));
        }
        // Must follow the load above, because it reads the loaded confirmation method.
        loadUserKeyConfiguration();


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan, removes the pending timeout and re-enables the scan button.
        scanLeDevice(false);
        mCheckBt = true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);

    }

    /**
     * Opens the system request to turn Bluetooth on; the answer arrives in onActivityResult under
     * REQUEST_ENABLE_BT.
     */
    private void checkEnableBt() {
        if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared here because onActivityResult runs before onResume; otherwise onResume would ask
        // again right away.
        mCheckBt = false;
        switch (requestCode) {
        case REQUEST_ENABLE_BT:
            // On refusal scanning is blocked; the STATE_ON broadcast re-enables the button if
            // Bluetooth is turned on later.
            if (resultCode != Activity.RESULT_OK) {
                mScanButton.setEnabled(false);
                Toast.makeText(this, "Bluetooth not enabled.", Toast.LENGTH_LONG).show();
            }
            break;
        }
    }

    /**
     * true posts the timeout, clears results, shows the spinner, starts the scan and disables the
     * button; false undoes each step. The timeout is posted first, so a started scan ends after
     * mScanPeriodMillis unless stopped sooner.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(scanTimeout, mScanPeriodMillis);
            clearScanResults();
            setProgressBarIndeterminateVisibility(true);
            mBtAdapter.startLeScan(mLeScanCallback);
            mScanButton.setEnabled(false);
        } else {
            mHandler.removeCallbacks(scanTimeout);
            setProgressBarIndeterminateVisibility(false);
            mBtAdapter.stopLeScan(mLeScanCallback);
            mScanButton.setEnabled(true);
        }
    }

    /**
     * The list and the address set are cleared together, so a device seen before can be listed
     * again.
     */
    private void clearScanResults() {
        mScanResults.clear();
        mScanAddreses.clear();
        mScanResultsAdapter.notifyDataSetChanged();
    }

    /**
     * Binds each ScanInfo to a list_item_update row showing name, address and signal strength.
     */
    private class ScanResultsAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Activity activity;
        private ArrayList<ScanInfo> data;

        public ScanResultsAdapter(Activity a, ArrayList<ScanInfo> d) {
            this.activity = a;
            this.data = d;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the list supplies one; an rssi of -67 is shown as "-67dBm".
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null)
                v = inflater.inflate(R.layout.list_item_update, null);

            TextView name = (TextView) v.findViewById(R.id.name);
            TextView address = (TextView) v.findViewById(R.id.address);
            TextView rssi = (TextView) v.findViewById(R.id.rssi);

            ScanInfo device = data.get(position);
            name.setText(device.name);
            address.setText(device.address);
            rssi.setText(String.valueOf(device.rssi) + "dBm");
            return v;
        }

    }

    /**
     * Does the same work as scanLeDevice(false) but does not remove a callback, because this
     * runnable is the one that just fired.
     */
    private Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            mBtAdapter.stopLeScan(mLeScanCallback);
            setProgressBarIndeterminateVisibility(false);
            mScanButton.setEnabled(true);


        }
    };

    /**
     * Does nothing while Bluetooth is off.
     */
    View.OnClickListener mScanButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mBtAdapter.isEnabled())
                scanLeDevice(true);
        }
    };

    /**
     * Watches adapter state: turning off stops the scan and closes the activity; turning on
     * re-enables the scan button and fetches the adapter again.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    Toast.makeText(context, "Bluetooth disabled.", Toast.LENGTH_SHORT).show();
                    // The scan stop and finish are posted to the main looper, so they run on the
                    // UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            scanLeDevice(false);
                            finish();
                        }
                    });
                } else if (state == BluetoothAdapter.STATE_ON) {
                    Toast.makeText(context, "Bluetooth enabled.", Toast.LENGTH_SHORT).show();
                    mScanButton.setEnabled(true);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                        }
                    });
                }
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // All list work is moved to the UI thread, so the static list, address set and adapter
            // are changed from one thread only.
            runOnUiThread(new Runnable() {
                public void run() {

                    UUID[] filteredUuids = uuidFilter();
                    List<UUID> uuids = uuidsFromAdvert(scanRecord);
                    boolean filterMatch = false;

                    // A null or empty filter accepts every device; uuidFilter returns null here,
                    // so every advertised record passes.
                    if ((filteredUuids == null) || (filteredUuids.length == 0))
                        filterMatch = true;
                    else {
                        for (UUID uuid : filteredUuids) {
                            if (uuids.contains(uuid)) {
                                filterMatch = true;
                                break;
                            }
                        }
                    }

                    // Devices with no name are skipped, and the address set blocks a second row
                    // for the same device.
                    if (filterMatch && !mScanAddreses.contains(device.getAddress()) && device.getName() != null) {

                        UUID meshUUID = UUID.fromString(mMeshDeviceUuid);
                        // isMeshDevice is true when the advertised UUID list contains the mesh
                        // UUID above.
                        ScanInfo info = new ScanInfo(device.getName(), device.getAddress(), rssi, uuids != null
                                && uuids.contains(meshUUID));

                        mScanAddreses.add(device.getAddress());
                        mScanResults.add(info);
                        mScanResultsAdapter.notifyDataSetChanged();
                    }
                }
            });

        }
    };

    protected UUID[] uuidFilter() {

        return null;
    }

    /**
     * Walks the advertising record as a chain of structures, each a length byte followed by that
     * many bytes: a type byte and its data. Service UUIDs from 16-bit and 128-bit list types are
     * collected. A zero length or the end of the array stops the walk; a length that runs past the
     * array empties the list and returns it.
     */
    private List<UUID> uuidsFromAdvert(byte[] advData) {
        List<UUID> uuids = new ArrayList<UUID>();

        int ii = 0;
        while (ii < (advData.length - 1)) {
            int length = advData[ii + 0] & 0xff;
            // A zero length marks the padding after the last structure.
            if (length == 0)
                break;
            // Example: a 31-byte record with a structure at index 29 and length 5 needs bytes up
            // to index 34, but only one byte follows, so the record is rejected.
            if (length > (advData.length - ii - 1)) { // invalid
                uuids.clear();
                return uuids;
            }

            // These are the standard AD types: 0x02 and 0x03 are incomplete and complete 16-bit
            // UUID lists, and 0x06 and 0x07 are 128-bit UUID lists; other types are skipped.
            switch (advData[ii + 1]) {
            case 0x02:
            case 0x03: {
                // 16-bit uuids
                for (int jj = ii + 2; jj + 1 <= ii + length; jj += 2) {
                    int data0 = advData[jj] & 0xff;
                    int data1 = advData[jj + 1] & 0xff;
                    UUID uuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", (data1 << 8) | data0));
                    uuids.add(uuid);
                }
                break;
            }

            case 0x06:
            case 0x07: {
                // 128-bit uuids
                for (int jj = ii + 2; jj + 15 <= ii + length; jj += 16) {
                    int data0 = advData[jj] & 0xff;
                    int data1 = advData[jj + 1] & 0xff;
                    int data2 = advData[jj + 2] & 0xff;
                    int data3 = advData[jj + 3] & 0xff;
                    int data4 = advData[jj + 4] & 0xff;
                    int data5 = advData[jj + 5] & 0xff;
                    int data6 = advData[jj + 6] & 0xff;
                    int data7 = advData[jj + 7] & 0xff;
                    long msb = (((long) data0) << 56) | (((long) data1) << 48) | (((long) data2) << 40)
                            | (((long) data3) << 32) | (((long) data4) << 24) | (((long) data5) << 16)
                            | (((long) data6) << 8) | (((long) data7) << 0);

                    int data8 = advData[jj + 8] & 0xff;
                    int data9 = advData[jj + 9] & 0xff;
                    int data10 = advData[jj + 10] & 0xff;
                    int data11 = advData[jj + 11] & 0xff;
                    int data12 = advData[jj + 12] & 0xff;
                    int data13 = advData[jj + 13] & 0xff;
                    int data14 = advData[jj + 14] & 0xff;
                    int data15 = advData[jj + 15] & 0xff;
                    long lsb = (((long) data8) << 56) | (((long) data9) << 48) | (((long) data10) << 40)
                            | (((long) data11) << 32) | (((long) data12) << 24) | (((long) data13) << 16)
                            | (((long) data14) << 8) | (((long) data15) << 0);

                    uuids.add(new UUID(msb, lsb));
                }
                break;
            }
            }
            // Skips the length byte and the length bytes it covers, landing on the next
            // structure's length byte.
            ii += length + 1;
        }
        return uuids;
    }

    /**
     * One scan result row; built on the UI thread in the scan callback.
     */
    private class ScanInfo {
        public String name;
        public String address;
        public int rssi;
        boolean isMeshDevice;

        public ScanInfo(String name, String address, int rssi, boolean isMesh) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
            this.isMeshDevice = isMesh;
        }
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Stops the scan and timeout first, so no new rows arrive while the update connects.
            scanLeDevice(false);
            ScanInfo info = (ScanInfo) mScanResultsAdapter.getItem(position);
            // The device is looked up again by address from the row, then startOta connects to it.
            mBleDevice = mBtAdapter.getRemoteDevice(info.address);
            mBtAdapter.stopLeScan(mLeScanCallback);
            startOta();
            
                
        }

    };

    @Override
    public void onCsBlockData(byte[] value) {
        if(value==null||value.length==0||value.length==1){
            return;
        }
        State.ReadCsBlockState readCsBlockState = State.getReadCsBlockState();

        if (readCsBlockState == null)return;

        /* read cs key block and compare cs version */
        if (readCsBlockState == State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
            // Example: bytes 0x05 0x00 give build id 5. It is accepted when no id is stored yet or
            // when the stored id is at least this value; otherwise the reply is ignored and no
            // next block is requested.
            int version = value[0] | (value[1] << 8);
            if (((mCSVersion >= version) || (mCSVersion == DEFAULT_CS_VERSION))) {     
                
            } else {
                return;
            }
        }
        
        switch (readCsBlockState) {
        
        case READ_CS_BLOCK_BUILD_ID:
            // read Cs version
            mCSVersion = (value[0] | (value[1] << 8));
            // load Cs -key value from Xml
            new LoadCskeysFromXmlFileTask().execute(mCSVersion);
            // Returns here so the next block is requested by
            // LoadCskeysFromXmlFileTask.onPostExecute, after the key list is loaded.
            return;
        
        case READ_CS_BLOCK_BT_ADDRESS:
            // read bt address
            String btAddress = "";
            // Bytes are taken in reverse as two uppercase hex digits plus a colon: 0x11 0x22 0x33
            // 0x44 0x55 0x66 gives "66:55:44:33:22:11:".
            for (int ii = value.length - 1; ii >= 0; ii--) {
                btAddress += String.format("%02X:", value[ii]);

            }
            // Drops the trailing colon; the length check at the top keeps the string from being
            // empty here.
            mBtAddress = btAddress.substring(0, btAddress.length() - 1);
            setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), value);
            break;

        case READ_CS_BLOCK_XLST:
            // read crytal trim value
            mCrystalTrim = ((value[0] & 0xff) | ((value[1] & 0xff) << 8));
            setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), value);
            break;

        case READ_CS_BLOCK_IDENTITY_ROOT:
            String identityRoot = "";
            // Lowercase hex in array order, two digits per byte: 0x0A 0xFF gives "0aff".
            for (byte d : value) {
                identityRoot += String.format("%02x", d);
            }
            mIdentityRoot = identityRoot;
            setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), value);
            break;

        case READ_CS_BLOCK_ENCRYPTION_ROOT:
            String encryprionRoot = "";
            for (byte d : value) {
                encryprionRoot += String.format("%02x", d);
            }
            mEncryptionRoot = encryprionRoot;
            setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), value);
            // The encryption root is the last block handled here; startDownloading still waits
            // until the address and trim are set.
            startDownloading();
            break;
        default:
        }

        // Moving to the next read state and issuing the read run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OtaUpdateManager.getInstance().setNextReadCsBlockState();
                OtaUpdateManager.getInstance().readNextCsBlock();

            }
        });

      
    }

    /**
     * Needs both a file path and a chosen device; connect registers this activity for the
     * manager's callbacks.
     */
    public void startOta() {
        if (mFilePath == null) {
            return;
        }


        if (mBleDevice != null) {
            
            OtaUpdateManager.getInstance().connect(mBleDevice, this);
        }
    }

    public void cancelOta(View view) {
        // The cancel request is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OtaUpdateManager.getInstance().cancelDownload();

            }
        });

    }

    /**
     * Upgrade behaviour 1 or 4 sets application id 1 on the chip; any other value changes nothing.
     */
    private void setApplicaitonId() {
        if (mUserConfig.getUpgradeBehaviour() == 1) {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        } else if (mUserConfig.getUpgradeBehaviour() == 4) {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        }
    }

    /**
     * Runs only after the Bluetooth address and crystal trim are known; the merge then runs off
     * the UI thread.
     */
    private void startDownloading() {
        if (mFilePath == null) {
            return;
        }

        if ((mBtAddress == null || mCrystalTrim == -1)) {
            return;
        } else {
            new MergeCsKeysToImage().execute(mFilePath);

        }

    }

    /**
     * In the background, reads the bundled frmble raw resource into a byte array and hands it,
     * with the address, trim and root values, to setImageData; the result tells onPostExecute
     * whether to start sending.
     */
    private class MergeCsKeysToImage extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... filePath) {
            InputStream in = getApplicationContext().getResources().openRawResource(R.raw.frmble);
            int available = 0;
            try {
                available = in.available();
            } catch (Exception e) {
            }
            // If available() throws, the array has length 0.
            byte[] image = new byte[available];
            try {
                BufferedInputStream buf = new BufferedInputStream(in);
                buf.read(image, 0, image.length);
                // The stored CS values are read here on the background thread, so they must be set
                // before the task starts.
                boolean result = OtaUpdateManager.getInstance().setImageData(image, mBtAddress, mCrystalTrim, mIdentityRoot,
                        mEncryptionRoot);
                buf.close();
                return result;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d("ota", "onPostExecute  " + result);
            if (result) {
                showOtaProgressbar();
                OtaUpdateManager.getInstance().sendNextImageChunk();
            } else {
              hideOtaProgressbar();
            }
        }
    }

    @Override
    public void onBtAddressUpdate(String btAddress) {
        mBtAddress = btAddress;
    }

    @Override
    public void onCrystalTrimUpdate(int crystalTrim) {
        mCrystalTrim = crystalTrim; 
    }

    @Override
    public void onIdentityRootUpdate(String identityRoot) {
        mIdentityRoot = identityRoot;
    }

    @Override
    public void onEncryptionRootUpdate(String encryprionRoot) {
        mEncryptionRoot = encryprionRoot;
    }

    @Override
    public void onApplicationVersionUpdate(String appVersion) {
      
    }

    @Override
    public void onBondStateUpdate(int state) {
       
    }

    @Override
    public void onBootloaderVersionUpdate(String bootloaderVersion) {
        Log.d("ota", "Versioneeeeeee booot "+bootloaderVersion);
        
    }

    /**
     * A numeric version above 4 starts the CS block reads on the UI thread, so "5" reads and "4"
     * does not; a non-numeric value is logged and ignored.
     */
    @Override
    public void onCsrOtaVersionUpdate(String otaVersion) {
    	Log.d("ota", "Versioneeeeeee "+otaVersion);
        try {
            if (Integer.parseInt(otaVersion) > 4) {
                 runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       OtaUpdateManager.getInstance().readNextCsBlock();
                   }
               });
            }
       }catch (NumberFormatException e) {
           e.printStackTrace();

 
       }
    }

    @Override
    public void onSoftwareVersionUpdate(String softwareVersion) {
        Log.d("ota", "Versioneeeeeee  soft   "+softwareVersion);
    }

    @Override
    public void onOtauEnabled(boolean result) {
        // STATE Machine -- Enable OTA MODE
        OtaUpdateManager.getInstance().enableOTAMode();
    }

    /**
     * Sets the application id and marks transfer control as in progress, both on the UI thread;
     * reached from transfer-control status 1.
     */
    public void onOtauStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setApplicaitonId();
                OtaUpdateManager.getInstance().setTransferControlInProgress();
    
   
            }
        });

    }

    /**
     * Maps known message codes to error tags and logs them; unknown codes log nothing.
     */
    @Override
    public void onOtaMessageUpdate(int message) {
        String errorString=null;
        switch(message){
        case 10:
            errorString ="error_message_id_null_service";
            break;

        case 1:
        	errorString=("rror_message_id_readcskey_btaddress");
            
            break;

        case 2:
        	errorString=("error_message_id_readcskey_xlst");
            
            break;

        case 3:
        	errorString=("error_message_id_readcskey_idroot");
            
            break;

        case 4:
        	errorString=("error_message_id_readcskey_encroot");
            
            break;

        case 12:
        	errorString=("error_message_id_set_application_id");
            
            break;

        case 5:
        	errorString=("error_message_id_challenge_response");
            
            break;

        case 8:
        	errorString=("error_message_id_bl_transfercontrol_notification");
            
            break;

        case 7:
        	errorString=("error_message_id_write_to_target");
            break;

        case 6:
        	errorString=("error_message_id_enable_ota");
            
            break;

        default:
            break;
        }
        if(errorString!=null){
        	Log.d("Ota", errorString);
        }
        
    }

    @Override
    public void onOtaProgressUpdate(int percentage, int transferedBytes, int imageSize) {
    	Log.d("OTA", " prog "+percentage);
    }

    @Override
    public void onOtaStateUpdate(State.OtaState otaState) {
        switch (otaState) {
            default:
        }
    }

    @Override
    public void onConnectionStateUpdate(int connectionState) {
        // States 2, 3 and -1 reset the stored build id, so the next connection's build id check
        // accepts any value.
        switch (connectionState) {
        case 2:
            mCSVersion = DEFAULT_CS_VERSION;
            break;
        case 3:
            mCSVersion = DEFAULT_CS_VERSION;
            break;
        case -1:
            mCSVersion = DEFAULT_CS_VERSION;
            break;

        default:
        }

    }

    @Override
    public void onOtaTransferControlStatus(short status) {
        switch (status) {
        case 15:
        	Log.d("ota", " inprogress");
            break;
        case 3:
        	Log.d("ota", "paused");
            
            break;
        case 5:
        	Log.d("ota", " failed");

            break;
        case 6:
        	Log.d("ota", "abort");

            break;
        case 4:
        	Log.d("ota", "completed");
        
            break;

        default:
        	Log.d("ota", "");
            break;

        case 0:
            final OtaUpdateManager otaUpdateManager = OtaUpdateManager.getInstance();
            if (otaUpdateManager.getBootloaderSoftwareVersionSupported()) {
                otaUpdateManager.readDataTransferCharacteristic();
            }
            break;

        case 1:
            final OtaUpdateManager updateManager = OtaUpdateManager.getInstance();
            // Register to TransferControl Notification
            if (updateManager.getBootloaderSoftwareVersionSupported()) {
                updateManager.registerBootloaderTransferControlNotifiocation();
                updateManager.readBootloadVersion();
                updateManager.readBootloaderSoftwareVersion();
                updateManager.readCsrOtaVersion();
               
                if (updateManager.getReadCskeyFromBootloader()) {
                    updateManager.readCSKeysFromBootloaderService(21, 1);
                    updateManager.readDataTransferCharacteristic();
                    updateManager.readCSKeysFromBootloaderService(22, 2);
                    updateManager.readDataTransferCharacteristic();
                    updateManager.readCSKeysFromBootloaderService(23, 17);
                    updateManager.readDataTransferCharacteristic();
                    updateManager.readCSKeysFromBootloaderService(24, 18);
                    updateManager.readDataTransferCharacteristic();
                }
              
                onOtauStarted();
            }

            break;
        }

    }

    /**
     * Confirmation method 2 or 4 turns host validation on; any other value turns it off.
     */
    private void loadUserKeyConfiguration() {
        if ((mUserConfig.getConfirmationMethod() == 2)
                || (mUserConfig.getConfirmationMethod() == 4)) {
            OtaUpdateManager.getInstance().setHostValidation(true);
        } else {
            OtaUpdateManager.getInstance().setHostValidation(false);
        }
    }
    
    private void hideOtaProgressbar() {
       
    }
    private void showOtaProgressbar() {
       
    }


    /**
     * Finds the first key in the loaded list whose id matches, copies value into a new item with
     * that key's name, id, offset and length, and adds it to the merged list. Returns with nothing
     * added if the list is not loaded or no id matches. System.arraycopy throws if value is longer
     * than the item's buffer; that is caught and only logged.
     */
    private void setMergedCskeyValue(int id, byte[] value) {
        ArrayList<CskeyItem> cskeyList = OtaUpdateManager.getInstance().getCskeyList();
        if (cskeyList == null) {
            return;
        }

        try {
            Iterator<CskeyItem> i = cskeyList.iterator();
            CskeyItem currentData = null;
            while (i.hasNext()) {
                currentData = i.next();
                if (currentData.id == id) {

                    CskeyItem csItem = new CskeyItem(currentData.name, currentData.id, currentData.offset,
                            currentData.length);
                    System.arraycopy(value, 0, csItem.value, 0, value.length);

                    OtaUpdateManager.getInstance().addMergedCskeyItem(csItem);

                    return;
                }
            }
        } catch (Exception e) {
            Log.w("OtaUpdateActivity", "Reading CS Block throw exception!");
        }
    }


    /**
     * Loads the CS key definitions for a build id in the background and stores them in the
     * manager; on success onPostExecute requests the next CS block.
     */
    private class LoadCskeysFromXmlFileTask extends AsyncTask<Integer, Integer, Boolean> {
        private String mXmlFilepath;

        @Override
        protected Boolean doInBackground(Integer... cskeyBuildId) {

            Log.w("OTAUpdateActivity", "Cskey build id is:" + cskeyBuildId[0]);
            // A build id of 0 or 100 or more is rejected before any file is opened.
            if (cskeyBuildId[0] <= 0 || cskeyBuildId[0] >= MAX_CS_KEY_NUMBER) {
                Log.e("OTAUpdateActivity", "Cskey build id is not right," + cskeyBuildId[0]);
                return false;
            }

            InputStream inputStream = null;
            File csXmlFile = new File(CsKeyXmlParser.CSKEY_XML_FILE);
            try {
                ArrayList<CskeyItem> cskeyList;
                CsKeyXmlParser xmlParser = new CsKeyXmlParser();
                mXmlFilepath = "";
                // A key file on storage takes priority and is parsed for this build id; the
                // bundled cskey_db resource is parsed with 0 instead.
                if (csXmlFile.exists()) {
                    inputStream = new FileInputStream(csXmlFile);
                    cskeyList = (ArrayList<CskeyItem>) xmlParser.parse(inputStream, cskeyBuildId[0]);
                    mXmlFilepath = csXmlFile.getPath();
                } else {
                    inputStream = getResources().openRawResource(R.raw.cskey_db);
                    cskeyList = (ArrayList<CskeyItem>) xmlParser.parse(inputStream, 0);
                }
                inputStream.close();
                // An empty or missing list returns false, so no next block is requested and the CS
                // reads stop.
                if ((cskeyList == null) || (cskeyList.size() <= 0)) {
                    return false;
                }

                OtaUpdateManager.getInstance().setCskeyList(cskeyList);
                return true;
            } catch (FileNotFoundException e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        return false;
                    }
                }
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }
                e.printStackTrace();
            } catch (IOException e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }
                e.printStackTrace();
            }

            return false;
        }



        @Override
        protected void onPostExecute(Boolean result) {

            // Only a loaded key list advances the read state; on false the sequence waits.
            if (result) {
                OtaUpdateManager.getInstance().setNextReadCsBlockState();
                OtaUpdateManager.getInstance().readNextCsBlock();
            }
        }
    }
}
