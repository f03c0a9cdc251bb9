/*
 * Full-screen dashboard that links over Bluetooth to a vehicle device and shows its attribute
 * values (AIDs) on gauges. onStart creates a BluetoothChatService and opens DeviceListActivity,
 * and the chosen address comes back through onActivityResult to be connected. The service reports
 * its state through mHandler. INITIALIZING starts a background task that writes the vehicle's
 * settings, applies the stored tuning profile and then starts a 250 ms timer whose TimerMethod
 * copies cached AID values into DashboardLayout. LOST tears the link down and schedules reconnects
 * to the last saved address. Static fields such as mChatService, theCurrentVehicle and the mode
 * flags are shared with the other activities.
 */
package com.brivavex.iQuad;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brivavex.iQuad.AVFormatter.AVBooleanFormatter;
import com.brivavex.iQuad.AVFormatter.AVFormatter;
import com.brivavex.iQuad.AVFormatter.AVFormatterData;
import com.brivavex.iQuad.AVFormatter.AVPowerLevelFormatter;
import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.bluetooth.DeviceListActivity;
import com.brivavex.iQuad.vehicle.QuadAttribute;
import com.brivavex.iQuad.vehicle.TuningProfile;
import com.brivavex.iQuad.vehicle.Vehicle;
import com.brivavex.iQuad.vehicle.VehicleDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    // Debugging
    public static final String DEBUG_TAG = "iQuadDebug";
    

    // Keys used in messages from the BluetoothChatService
    public static final String DEVICE_NAME = "device_name";
    /**
     * Key under which a MESSAGE_TOAST bundle carries the text the handler shows.
     */
    public static final String TOAST = "toast";

    private static final boolean D = true;
    private static final String TAG = "iQuad";

    // Message types handled by the main Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * For MESSAGE_AID_CHANGE and MESSAGE_POWERLEVEL_CHANGE the handler reads the AID or the power
     * step from arg1.
     */
    public static final int MESSAGE_AID_CHANGE = 6;
    public static final int MESSAGE_TUNING_CHANGE = 7;
    public static final int MESSAGE_POWERLEVEL_CHANGE = 8;
    /**
     * A MESSAGE_CLEAR_MINMAX message must carry a DataLogActivity.DataLogAttributeAdapter in obj,
     * because the handler casts it and notifies it.
     */
    public static final int MESSAGE_CLEAR_MINMAX = 9;
    public static final int MESSAGE_CLEAR_DTC = 9;
    public static final int MESSAGE_VEHICLE_CHANGE = 10;
    public static final int MESSAGE_EXPORT_VALUES = 11;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    
    /**
     * Request code for MainMenuActivity, kept apart from the connect and enable codes so
     * onActivityResult can route each result.
     */
    public static final int MAIN_MENU = 69;
    
    /**
     * Names of SharedPreferences files: APP_PREFS_ALT holds the last device address, and
     * TUNING_PROFILES_LIST maps profile names to JSON strings.
     */
    public static final String APP_PREFS = "iQuadPrefs";
    public static final String APP_PREFS_ALT = "iQuadPrefsAlt";
    public static final String STORED_VEHICLES = "iQuadStoredVehicles";
    public static final String CURRENT_AID_SETTINGS = "iQuadCurrentAidSettings";
    public static final String CURRENT_AID_ENABLED = "iQuadCurrentAidEnabled";
    public static final String TUNING_PROFILES_LIST = "iQuadTuningProfiles";
    /**
     * A key inside APP_PREFS rather than a file name; it holds the name of the active profile
     * within TUNING_PROFILES_LIST.
     */
    public static final String CURRENT_TUNING_PROFILE = "iQuadCurrentTuningProfile";
            
    public static final int CURRENT_VEHICLE_CHANGED = 60;
    public static final int CURRENT_VEHICLE_TUNING_CHANGED = 61;
    public static final int CURRENT_VEHICLE_SETTINGS_CHANGED = 62;
    
    /**
     * Attribute ids, used both to read values from the service cache and to address writes and
     * requests to the device.
     */
    public static final int TURBO_TIMER_AID = 152;
    public static final int TORQUE_LOCK_AID = 39;
    public static final int SOOT_AID = 53;
    public static final int SOX_AID = 54;
    public static final int WARM_UP_MODE_AID = 154;
    public static final int POWER_LEVEL_AID = 9;
    public static final int CURRENT_GEAR_AID = 32;
    public static final int MAX_POWER_LEVELS_AID = 15;
    public static final int DRIVE_TRAIN_INFO_AID = 226; 
    
    /**
     * Boolean extra that MainMenuActivity can return to ask for a fresh device pick.
     */
    public static final String RECONNECT_TO_DEVICE = "iQuadReconnect";
    
    /**
     * Set in onCreate, so getOurResources returns null before the activity is created.
     */
    public static Resources res = null;

    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    public static BluetoothChatService mChatService = null;
    
    public static ArrayList<Vehicle> theVehicles = null;
    
    /**
     * Loaded in onCreate; its sensor, setting and tuning lists decide which AIDs are polled,
     * written and sent.
     */
    public static Vehicle theCurrentVehicle = null;
    
    DashboardLayout theLayout = null;
    
    /**
     * Running background tasks; each clears its own field in onPostExecute, and shutdownBluetooth
     * cancels whichever is still set.
     */
    initializeSettingsTask initTask = null;
    activateTuningProfileTask actTask = null;
    
    /**
     * myTimer drives TimerMethod every 250 ms once settings are sent; myAutoReconnectTimer exists
     * only while reconnects are scheduled.
     */
    private Timer myTimer;
    private Timer myAutoReconnectTimer;
    /**
     * Set while a TimerMethod pass runs, so the back-key handler on the UI thread can wait for
     * that pass to end.
     */
    private volatile boolean inTimer = false;
    
    /**
     * Starts true, so the first display tick also applies the turbo timer on/off state.
     */
    public static boolean mainMenuJustClosed = true;
    /**
     * Set on a vehicle change; TimerMethod skips its passes until the MAIN_MENU result rebuilds
     * the layout and clears it.
     */
    public static boolean newVehicle = false;
    /**
     * True only in a viZion build whose current vehicle has smarty "YES"; power level steps are
     * then multiplied by five.
     */
    public static boolean smarty = false;
    public static boolean viZion = false;
    /**
     * Cleared by shutdownBluetooth so onStart stops reopening the device picker.
     */
    public static boolean tryBluetoothConnect = true;
    /**
     * Exposes mHandler statically, but only after onResume has started the service.
     */
    static public Handler mainHandler = null;
    
    public static String versionName = null;
    
    public static Typeface  lcdFont = null;
    

    public static Resources getOurResources() {
	return (res);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getResources().getString(R.string.app_name);
        
        try {
	    // Any package name other than this one marks a viZion build, which changes the version
	    // prefix and allows smarty mode.
	    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);  
	    if (!pInfo.packageName.equals("com.brivavex.iQuad")) {
		viZion = true;
		versionName = String.format("viZion %s", pInfo.versionName);  
	    }
	    else {
		viZion = false;
		versionName = String.format("iQuad %s", pInfo.versionName);  
	    }
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}
        
        // The database is created before any vehicle is read; failure becomes an Error that ends
        // startup.
        DataBaseHelper myDbHelper = new DataBaseHelper(this); 
        try { 
              myDbHelper.createDataBase(); 
        } catch (IOException e) { 
              throw new Error("Unable to create database"); 
        }
        
        // Android requires window features to be requested before setContentView, which
        // setupContentView calls below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        res = getResources();
        
        VehicleDataSource vds = new VehicleDataSource();
        
        // Must be loaded before setupContentView, since DashboardLayout is built from this vehicle
        // and the smarty check reads it.
        theCurrentVehicle = vds.getCurrentVehicle(this);
        
        smarty = false;
        if (theCurrentVehicle.smarty != null && viZion && theCurrentVehicle.smarty.equals("YES"))
        	smarty = true;
        
        // Shared through a static field so other classes can use the font without reloading the
        // asset.
        lcdFont = Typeface.createFromAsset(getAssets(), "LcdD.ttf");
        
        setupContentView();
        
        // Re-arms the connection attempt that onStart makes.
        tryBluetoothConnect = true;
        
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // With no adapter onStart returns early, so no connection is ever tried.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(D) Log.e(TAG, "++ ON START ++");
        
        // onStart also runs again when the picker closes, and the non-null mChatService keeps the
        // picker from reopening in a loop.
        if (mBluetoothAdapter == null || tryBluetoothConnect == false || mChatService!=null)
        	return;
        
        // The service exists before the picker opens so the REQUEST_CONNECT_DEVICE result can call
        // connect on it.
        mChatService = new BluetoothChatService(this, mHandler);
        
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if(D) Log.e(TAG, "+ ON RESUME +");

        // start is called only from STATE_NONE, so repeated resumes do not restart a running
        // service.
        if (mChatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
              // Start the Bluetooth chat services
              mChatService.start();
              mainHandler = mHandler;
            }
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if(D) Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if(D) Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also cancels any scheduled reconnect, so no timer outlives the activity.
        shutdownBluetooth(true);
        if(D) Log.e(TAG, "--- ON DESTROY ---");
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // Opening the menu key launches MainMenuActivity instead of a menu, with the same request
        // code as the gear button.
        Intent menuIntent = new Intent(MainActivity.this, MainMenuActivity.class);  
        
        startActivityForResult(menuIntent , MAIN_MENU );
        
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        
        // Back cancels polling and spins until a running TimerMethod pass clears inTimer, then
        // stops Bluetooth and finishes; the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e(DEBUG_TAG, "EXIT!");
            
            if (myTimer!=null) {
        	  myTimer.cancel();
              myTimer.purge();
              // Wait for a running timer pass to finish
              while (inTimer) {
        	
              }
              myTimer = null;
            }
            
            shutdownBluetooth(true);
            
            finish();
        }
        else
        	return super.onKeyDown(keyCode, event);
        
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
	    // Without a chosen device, shutdownBluetooth(false) clears tryBluetoothConnect, so onStart
	    // will not reopen the picker; a reconnect timer, if one is running, is left alone.
	    case REQUEST_CONNECT_DEVICE:
	        // When DeviceListActivity returns with a device to connect
	        if (resultCode == Activity.RESULT_OK) {
	            // Get the device MAC address
	            String address = data.getExtras()
	                                 .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	            Log.e("MAC", address);
	            // Get the BLuetoothDevice object
	            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	            // Attempt to connect to the device
	            mChatService.connect(device);
	        }
	        else {
	        	shutdownBluetooth(false);
	        }
	        break;
	    case REQUEST_ENABLE_BT:
	        // When the request to enable Bluetooth returns
	        if (resultCode != Activity.RESULT_OK) {
	            // User did not enable Bluetooth or an error occurred
	            Log.d(TAG, "BT not enabled");
	            Toast.makeText(this, "Bluetooth Not Enabled", Toast.LENGTH_SHORT).show();
	            finish();
	        }
	        break;
	    case MAIN_MENU:
		Log.d(DEBUG_TAG, "Main Menu result");
		// The next timer tick refreshes the turbo timer graphics from the current settings
		mainMenuJustClosed = true;
		
		if (data!=null) {
    		// shutdownAutoReconnect(true) stops Bluetooth only when a reconnect timer existed, so
    		// a new service and picker appear only when no service remains afterwards.
    		boolean reconnect = data.getBooleanExtra(RECONNECT_TO_DEVICE, false);
			if (reconnect) {
				shutdownAutoReconnect(true);
				if (mBluetoothAdapter != null && mChatService == null) {
					mChatService = new BluetoothChatService(this, mHandler);
			        
			        Intent serverIntent = new Intent(this, DeviceListActivity.class);
			        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		        }
			}
    	}
    	
		// Rebuilds the dashboard for the changed vehicle, and clearing the flag lets TimerMethod
		// resume its passes.
		if (newVehicle == true) {
		    setupContentView();
		    newVehicle = false;
		}

		break;
        }
    }
    
    /**
     * While reconnects are scheduled the saved address is kept, so a failed reconnect attempt does
     * not erase the device being retried.
     */
    private void clearLastBluetoothDeviceAddress() {

		if (!isAutoReconnectRunning()) {
			// Clear the last saved MAC address so auto reconnect does't start
			SharedPreferences pref = getSharedPreferences(APP_PREFS_ALT, MODE_PRIVATE);
			SharedPreferences.Editor prefEd = pref.edit();
			prefEd.remove(DeviceListActivity.LAST_DEVICE_ADDRESS);
			prefEd.apply();
		}
	}
    
    /**
     * Steps run in order: optional reconnect timer, then both tasks, then the service, which is
     * stopped and nulled so TimerMethod and the timers see it as gone.
     */
    private void shutdownBluetooth(boolean andAutoReconnect) {
    	
    	if (andAutoReconnect)
    		shutdownAutoReconnect(false);
    	
    	if (actTask != null)
            actTask.cancel(true);  
        
        if (initTask != null)
            initTask.cancel(true);  
    	
        if (mChatService != null) {
            mChatService.stop();
            mChatService = null;
        }
        
        tryBluetoothConnect = false;
    }
    
    /**
     * The andBluetooth path calls shutdownBluetooth(false), and the false argument keeps the two
     * methods from calling each other again.
     */
    private void shutdownAutoReconnect(boolean andBluetooth) {

		if (myAutoReconnectTimer != null) {
			myAutoReconnectTimer.cancel();
			myAutoReconnectTimer.purge();
			myAutoReconnectTimer = null;
			
			if (andBluetooth) 
				shutdownBluetooth(false);

		}
	}
    
    private boolean isAutoReconnectRunning() {
		return (myAutoReconnectTimer != null);
	}
    
    /**
     * Does nothing if a timer already exists or no address is saved; otherwise it tries first
     * after 30 s and then every 30 s.
     */
    private void startAutoReconnect() {

		// If there is a valid MAC address save in preferences then start an
		// auto reconnect Timer
		if (myAutoReconnectTimer == null) {
			// Get the MAC address last successfully connected to
			SharedPreferences pref = getSharedPreferences(APP_PREFS_ALT, MODE_PRIVATE);
			final String lastDeviceAddress = pref.getString(DeviceListActivity.LAST_DEVICE_ADDRESS, null);

			if (!TextUtils.isEmpty(lastDeviceAddress)) {
				myAutoReconnectTimer = new Timer();
				myAutoReconnectTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// A tick acts only when no service exists. After a failure the handler
						// nulls the service so the next tick retries, and on success
						// STATE_CONNECTED cancels this timer.
						if (mBluetoothAdapter != null && mChatService == null) {
							mChatService = new BluetoothChatService(MainActivity.this, mHandler);

							BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(lastDeviceAddress);
							if (device != null) {
								// Attempt to connect to the device
								mChatService.connect(device);
							}
						}
					}
				}, 30000, 30000);
			}
		}
	}
    
    /**
     * Adds plc to the cached power byte, clamps to 0..255, stores and sends it. Example: level 10
     * with step -5 gives 5; level 3 with -5 gives -2, clamped to 0; level 0 with a negative step
     * sends nothing.
     */
    private void changePowerLevel(int plc) {
	
		QuadAttribute pwrAttribute = theCurrentVehicle.getPowerLevel();
		
		// Falls back to the standard power level AID when the vehicle defines no power attribute.
		int aid  = pwrAttribute != null ? pwrAttribute.aid.intValue() : POWER_LEVEL_AID;
		
		byte[] power = mChatService.getAID(aid);
		
		int currentPwrLevel = power[0];
		
		// Do not go below power level zero
		if (plc >= 0 || currentPwrLevel != 0)
		{
		    currentPwrLevel += plc;
		    
		    if (currentPwrLevel > 255)
			currentPwrLevel = 255;
		    if (currentPwrLevel < 0)
			currentPwrLevel = 0;
		    
		    // The same array is reused: after setAID, byte 0 is overwritten with the AID and
		    // btsSend gets a length of one.
		    power[0] = (byte)(currentPwrLevel & 0xFF);
		    
		    mChatService.setAID(aid, power);
		    
		    power[0] = (byte)(aid & 0xFF);
		    mChatService.btsSend(power, 1);
		}
    }
    
    /**
     * Up to five back-to-back attempts to request the max power level AID; a failed request, a
     * missing tuning attribute or a zero value each use up one attempt, and after five nothing is
     * shown.
     */
    private void updateMaxPowerLevel() {
	
		byte[] tmpAV = new byte[4];
		int retries = 5;
		while (retries > 0) {
		    retries--;
		    
		    // Reset on every pass because a previous pass may have replaced tmpAV with the array
		    // from getAID.
		    tmpAV[0] = (byte)MAX_POWER_LEVELS_AID;
		    
		    if (mChatService != null && mChatService.btsRequestAID(tmpAV, 1)) {
	
		        QuadAttribute qa = theCurrentVehicle.getTuning(MAX_POWER_LEVELS_AID);
		        if (qa != null)
		        {
					tmpAV = mChatService.getAID(MAX_POWER_LEVELS_AID);
					
					final AVFormatterData fdata = qa.formatter.dataFromAV(tmpAV);
					
					if (fdata.fValue != 0.0f) {
						
					    // This runs on an AsyncTask thread, so the gauge update is posted to the
					    // UI thread.
					    runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
							    
							    theLayout.updateAID(MAX_POWER_LEVELS_AID, fdata);
							}
					    });
					    
					    return;
					}
		        }
		    }
		}
    }
    
    /**
     * With a profile named, each tuning attribute whose AID string is a key in the profile is
     * converted by its formatter, cached and sent; with none, one fixed stock value is sent. Both
     * paths end by refreshing the max power level.
     */
    private void activateTuningProfile() {
	
		SharedPreferences prefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		SharedPreferences profiles = getSharedPreferences(TUNING_PROFILES_LIST, MODE_PRIVATE);
		
		byte[] tmpAV = new byte[4];
		
		String currentProfileName = prefs.getString(CURRENT_TUNING_PROFILE, null);
		
		if (currentProfileName != null) {
		    String profileJSON = profiles.getString(currentProfileName, null);
		    
		    TuningProfile prof = new TuningProfile(profileJSON);
		    
		    ArrayList<QuadAttribute> attrList = theCurrentVehicle.getTuning();
		    
		    // Only attributes found in the profile test the connection, and the first of them
		    // found while disconnected ends the loop.
		    for (int i=0; i < attrList.size(); i++) {
		        QuadAttribute qa = attrList.get(i);
		        
		        if (prof.settingsMap.containsKey(qa.aid.toString())) {
		            AVFormatterData dv = new AVFormatterData();
		            dv.value = (String)prof.settingsMap.get(qa.aid.toString());
		            byte[] av = qa.formatter.allocAVFromFormatterData(dv);
		            
		            if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) 
		            {
						// A null array means the formatter could not convert the stored string, so
						// that attribute is skipped.
						if (av != null) {
						    mChatService.setAID(qa.aid, av);
						    av[0] = (byte)(qa.aid & 0xFF);
						    mChatService.btsSend(av, 1);
						}
		            }
		            else
		            	break;
		        }
		    }
		}
		else if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
		    // Set a stock tuning
		    tmpAV[0] = (byte)0x55;
		    mChatService.setAID(24, tmpAV);
		    tmpAV[0] = (byte)24;
		    mChatService.btsSend(tmpAV, 1);
		}
		
		updateMaxPowerLevel();
    }
    
    /**
     * Runs on initTask's thread. It writes every vehicle setting while connected, applies the
     * tuning profile, requests the current gear and starts the poll timer. If the link drops
     * during setup, the first timer pass sees it and cancels the timer.
     */
    private void initSettings() {
	
		if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
			
		    byte[] tmp = new byte[16];
		    
		    ArrayList<QuadAttribute> attrs = theCurrentVehicle.getSettings();
		    
		    for (int i=0; i < attrs.size(); i++)
		    {
		        QuadAttribute qa = attrs.get(i);
		        
		        if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) 
	            {
					mChatService.writeSettingAIDtoDevice(qa.aid);
	            }
	            else
	            	break;
		    }
		    
		    activateTuningProfile();
		    
		    if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) 
	        {
				tmp[0] = CURRENT_GEAR_AID;
				mChatService.btsRequestAID(tmp, 1);
	        }
		    
		    // Uses fixed-delay scheduling, so a slow pass delays the next one rather than queuing
		    // a burst.
		    myTimer = new Timer();
		    myTimer.schedule(new TimerTask() {
		              @Override
		              public void run() {
		        	      TimerMethod();
		            }
		    }, 250, 250);
		}
    }
    
    /**
     * Builds a new DashboardLayout for the current vehicle on each call and overlays a 50 px gear
     * button at 25,25 that opens the main menu.
     */
    private void setupContentView() {
	
	android.widget.FrameLayout.LayoutParams rlp = new android.widget.FrameLayout.LayoutParams(
		android.widget.FrameLayout.LayoutParams.MATCH_PARENT, 
		android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
	
	theLayout = new DashboardLayout(this, theCurrentVehicle);
	theLayout.setBackgroundResource(R.drawable.bg_base);
	setContentView(theLayout, rlp);
	
	int size = 50;
	
	android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
		size, 
		size);
	lp.setMargins(25, 25, 0, 0);
	ImageButton menuButton = new ImageButton(this);
    menuButton.setBackgroundResource(R.drawable.btn_gear);
    theLayout.addView(menuButton, lp);
        
        menuButton.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View arg0) {
		
		Intent menuIntent = new Intent(MainActivity.this, MainMenuActivity.class);  
		
		startActivityForResult(menuIntent , MAIN_MENU );
	    }
	});
    }
    
    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread that built the activity, so layout and activity calls here need
            // no runOnUiThread.
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                case BluetoothChatService.STATE_CONNECTED:
                    if (D) Log.e(TAG, "STATE_CONNECTED");
                    
                    // The working link needs no more reconnect ticks; the service itself is kept.
                    shutdownAutoReconnect(false);
                    break;
                case BluetoothChatService.STATE_CONNECTING:
                    break;
                case BluetoothChatService.STATE_LISTEN:
                case BluetoothChatService.STATE_NONE:
                    if (D) Log.e(TAG, "STATE_NONE");
                    break;
                // Settings are sent in the background so their writes and max-power retries stay
                // off the UI thread.
                case BluetoothChatService.STATE_INITIALIZING:
		    // Init settings
		    initTask = new initializeSettingsTask();  
		    initTask.execute();  
                    break;
                case BluetoothChatService.STATE_LOST:
                    if (D) Log.e(TAG, "STATE_LOST");

					// Drops the dead service, then schedules reconnects to the saved address.
					shutdownBluetooth(false);
					
					startAutoReconnect();
					
                    break;
                case BluetoothChatService.STATE_FAILED:
                    // Unable to connect to device
                    if (D) Log.e(TAG, "STATE_FAILED");
                    shutdownBluetooth(false);
                    
                    // Keeps a failed manual pick from being retried automatically later.
                    clearLastBluetoothDeviceAddress();
                    break;
                }
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_AID_CHANGE:
                // Writes setting arg1 only while connected; when disconnected the change is not
                // sent.
                if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) 
                {
                	mChatService.writeSettingAIDtoDevice(msg.arg1);
                }
            	break;
            case MESSAGE_CLEAR_MINMAX:
            	theLayout.clearMinMax();
            	
            	DataLogActivity.DataLogAttributeAdapter adapter = (DataLogActivity.DataLogAttributeAdapter)msg.obj;
                adapter.notifyDataSetChanged();
            	break;
            case MESSAGE_TUNING_CHANGE:
                // A new task replaces the actTask reference, so only the latest one can be
                // cancelled by shutdownBluetooth.
                if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) 
                {
            	    // Activate the tuning profile in the background
              	    actTask = new activateTuningProfileTask();  
              	    actTask.execute();  
                }
                break;
            case MESSAGE_POWERLEVEL_CHANGE:
            	if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) 
                {
            		// Example: arg1 of -1 becomes -5 in smarty mode.
            		int pd = msg.arg1;
            		if (smarty==true)
            			pd = 5*pd;
            	    changePowerLevel(pd);
                }
            	break;
            case MESSAGE_VEHICLE_CHANGE:
        	// Pauses TimerMethod and closes the gauges; the layout itself is rebuilt later, when
        	// the main menu result arrives.
        	newVehicle = true;
        	theLayout.closeAllGauges(theCurrentVehicle);
        	smarty = false;
		if (theCurrentVehicle.smarty != null && viZion && theCurrentVehicle.smarty.equals("YES"))
        	    smarty = true;
        	
        	break;
            case MESSAGE_EXPORT_VALUES:
        	theLayout.exportValues();
        	break;
            }
        }
    };
    
    // Should run on UI Thread
    private Runnable Zero_Gauges = new Runnable(){
        @Override
        public void run(){
            // Zeroes values and redraws, used whenever polling finds no live connection.
            theLayout.zeroAllGauges();
            theLayout.updateDisplay();
        }
    };
    
    private Runnable Timer_Tick = new Runnable() {
        @Override
        public void run() {

        	// Posted once per TimerMethod pass. Right after the menu closes it rereads the turbo
        	// timer flag, stored under the AID's decimal string; a missing entry counts as off.
        	theLayout.updateDisplay();
        	
        	if (mainMenuJustClosed) {
        	    mainMenuJustClosed = false;
        	    
        	    SharedPreferences prefs = getSharedPreferences(CURRENT_AID_ENABLED, 0);
        	    
        	    String enabledVal = prefs.getString(new Integer(TURBO_TIMER_AID).toString(), "false");
        	    
        	    if (enabledVal.equals("true"))
        	    	theLayout.turboOn();
        	    else
        	    	theLayout.turboOff();
        	}

        }
    };
    
    /**
     * onPostExecute clears initTask, so the field is non-null only while initialization is
     * pending.
     */
    private class initializeSettingsTask extends AsyncTask<Void, Void, Void> {  
      
        @Override  
        protected void onPreExecute() {  
        }  
      
        @Override  
        protected Void doInBackground(Void... arg0) {  
      
            
        	initSettings();
        	
            return null;  
        }  
     
        @Override  
        protected void onPostExecute(Void result) {  
        	initTask = null;
        }  
      
    }  
    
    private class activateTuningProfileTask extends AsyncTask<Void, Void, Void> {  
        
        @Override  
        protected void onPreExecute() {  
            
        }  
      
        @Override  
        protected Void doInBackground(Void... arg0) {  
      
            activateTuningProfile();
        	
            return null;  
        }  
     
        @Override  
        protected void onPostExecute(Void result) {
            actTask = null;
        }  
        
    }
    
    /**
     * Runs on the poll timer's thread. It decodes each cached sensor value into its gauge and
     * counts warnings, then reads the fixed status AIDs and finally posts a redraw. Without a
     * connected service it posts a gauge reset and cancels its own timer, after which the current
     * pass still finishes.
     */
    private void TimerMethod()
    {
    	// Returns before inTimer is set, so a skipped pass never makes the back key wait.
    	if (newVehicle == true)
        	return;
    	
    	inTimer = true;
    	
    	// Number of sensors currently in a warning state
    	int numWarnings = 0;
    	
    	ArrayList<QuadAttribute> sensors = theCurrentVehicle.getSensors();
    	
    	// Counts down once per 250 ms tick; a value of 8 reaches zero after 2 s.
    	if (theLayout.minmaxDelay > 0)
    		theLayout.minmaxDelay--;
    	
    	for (int i=0; i<sensors.size(); i++) {
	    
	    QuadAttribute tmpAttr = sensors.get(i);
	    
	    int aid = tmpAttr.aid;
	    
	    byte[] aidBytes = null;
	    if (mChatService != null) {
			if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED)
			{
			    aidBytes = mChatService.getAID(aid);
			    if (aidBytes!=null) {
					AVFormatterData dv = tmpAttr.formatter.dataFromAV(aidBytes);
					if (dv!=null) {
					   theLayout.updateAID(aid, dv);
					   
					   if (theLayout.checkWarning(dv.fValue, tmpAttr) == true)
						   numWarnings++;
					}
			    }
			}
			else
	    	{
				// Reset All Gauges to zero
				runOnUiThread(Zero_Gauges);
				
				// Cancelling from inside its own task is allowed by Timer; no later passes run.
				if (myTimer != null) {
				    myTimer.cancel();
				    myTimer = null;
				}
	    	}
		}
	    else
	    {
	    	// Reset All Gauges to zero
	    	runOnUiThread(Zero_Gauges);
	    	
	    	if (myTimer != null) {
			    myTimer.cancel();
			    myTimer = null;
			}
	    }
    	}
    	
    	// One warning sensor is enough to turn the warning indicator on.
    	if (numWarnings > 0)
    	    theLayout.turnWarningOn();
    	else
    	    theLayout.turnWarningOff();
    	
    	if (mChatService != null) {
			if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED)
			{
				// Get Torque Lock Status
				byte[] aidBytes = mChatService.getAID(TORQUE_LOCK_AID);
				if (aidBytes!=null) {
				    // Unlike the AIDs below, torque lock has no fallback formatter here.
				    QuadAttribute tmpAttr = theCurrentVehicle.getTorqueLock();
				    AVFormatterData dv = tmpAttr.formatter.dataFromAV(aidBytes);
				    if (dv!=null)
				    	theLayout.updateAID(TORQUE_LOCK_AID, dv);
				}
				
				// Get Soot Regeneration Status
				aidBytes = mChatService.getAID(SOOT_AID);
				if (aidBytes!=null) {
				    QuadAttribute tmpAttr = theCurrentVehicle.getSootReg();
				    // Vehicles without this attribute get a default formatter, boolean here and
				    // for SOX and gear, and a power-level one for power.
				    AVFormatter formatter = tmpAttr != null ? tmpAttr.formatter : new AVBooleanFormatter();
				    AVFormatterData dv = formatter.dataFromAV(aidBytes);
				    if (dv!=null)
				    	theLayout.updateAID(SOOT_AID, dv);
				}
				
				// Get SOX Regeneration Status
				aidBytes = mChatService.getAID(SOX_AID);
				if (aidBytes!=null) {
				    QuadAttribute tmpAttr = theCurrentVehicle.getSoxReg();
				    AVFormatter formatter = tmpAttr != null ? tmpAttr.formatter : new AVBooleanFormatter();
				    AVFormatterData dv = formatter.dataFromAV(aidBytes);
				    if (dv!=null)
				    	theLayout.updateAID(SOX_AID, dv);
				}
				
				// Get Power Level
				aidBytes = mChatService.getAID(POWER_LEVEL_AID);
				if (aidBytes!=null) {
				    QuadAttribute tmpAttr = theCurrentVehicle.getPowerLevel();
				    AVFormatter formatter = tmpAttr != null ? tmpAttr.formatter : new AVPowerLevelFormatter();
				    AVFormatterData dv = formatter.dataFromAV(aidBytes);
				    if (dv!=null)
				    	theLayout.updateAID(POWER_LEVEL_AID, dv);
				}
				
				// Get Current Gear Status
				aidBytes = mChatService.getAID(CURRENT_GEAR_AID);
				if (aidBytes!=null) {
				    QuadAttribute tmpAttr = theCurrentVehicle.getCurrentGear();
				    AVFormatter formatter = tmpAttr != null ? tmpAttr.formatter : new AVBooleanFormatter();
				    AVFormatterData dv = formatter.dataFromAV(aidBytes);
				    if (dv!=null)
				    	theLayout.updateAID(CURRENT_GEAR_AID, dv);
				}
			}
			else
	    	{
				// Reset All Gauges to zero
				runOnUiThread(Zero_Gauges);
			
				if (myTimer != null) {
				    myTimer.cancel();
				    myTimer = null;
				}
	    	}
		}
	    else
	    {
	    	// Reset All Gauges to zero
	    	runOnUiThread(Zero_Gauges);
	    	
	    	if (myTimer != null) {
			    myTimer.cancel();
			    myTimer = null;
			}
	    }
            // Refresh the display on the UI thread
            runOnUiThread(Timer_Tick);
            
            // Cleared last so the back key waits for the whole pass, including the redraw post.
            inTimer = false;
    }
}
