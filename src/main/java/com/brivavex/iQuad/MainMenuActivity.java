/*
 * Shows the app's main menu as a list whose entries depend on the current vehicle and the
 * connection state, and sends each tap to the matching screen. createMenu builds the item list and
 * records each entry's index in the static position fields. onListItemClick compares the tapped
 * index against those fields, so the two must agree. Picking a vehicle comes back through
 * onActivityResult, which rebuilds the menu because the tuning and diagnostic entries depend on
 * the selected vehicle. The connect entry closes this screen and hands a reconnect request back to
 * its caller.
 */
package com.brivavex.iQuad;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

public class MainMenuActivity extends ListActivity {
	
    /**
     * Request code that onActivityResult checks to know the menu must be rebuilt; the other
     * screens are started with 0, which it ignores.
     */
    private static final int REQUEST_VEHICLE_SELECTION = 1;
	
	/**
	 * Row index of each entry, or -1 when the entry is absent; -1 never equals a tapped list
	 * position, so an absent entry can't be matched.
	 */
	public static int VEHICLE_SELECTION_POSITION = -1;
	public static int SETTINGS_POSITION = -1;
	public static int CUSTOM_TUNING_POSITION = -1;
	public static int DATA_LOGGING_POSITION = -1;
	public static int DTC_POSITION = -1;
	public static int CONNECT_POSITION = -1;

	ArrayList<String> mainMenuItems = new ArrayList<String>();
	
	private boolean dtcPresent = false;
	private boolean btPresent = false;
	private boolean tuningPresent = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmenu);
		
		//Set Title and version with package version:
		TextView title = (TextView) findViewById(R.id.menu_title);
		title.setText(R.string.main_menu_title);
		TextView version = (TextView) findViewById(R.id.menu_app_name);
		version.setText(MainActivity.versionName);
		
		// Build the menu entries for the list
		createMenu();
	}
	
	private void createMenu()
	{   
		int menuposition = 0;	
		
		// Clearing the list and resetting every index first lets the method run again after a
		// vehicle change without leaving old rows or indexes behind.
		mainMenuItems.clear();
		
		VEHICLE_SELECTION_POSITION = -1;
		SETTINGS_POSITION = -1;
		CUSTOM_TUNING_POSITION = -1;
		DATA_LOGGING_POSITION = -1;
		DTC_POSITION = -1;
		CONNECT_POSITION = -1;
		
		// Entries are added in display order, and each takes the next index; e.g. with no vehicle
		// and no chat service the list is vehicle 0, settings 1, data logging 2, connect 3, while
		// tuning and diagnostic stay -1.
		mainMenuItems.add( getResources().getString(R.string.main_menu_option_vehicle_selection));
		VEHICLE_SELECTION_POSITION = menuposition;
		menuposition++;
		
		mainMenuItems.add( getResources().getString(R.string.main_menu_option_settings));
		SETTINGS_POSITION = menuposition;
		menuposition++;
		
		if ( MainActivity.theCurrentVehicle != null && MainActivity.theCurrentVehicle.getTuning().size() > 0 )
		{
			mainMenuItems.add( getResources().getString(R.string.main_menu_option_custom_tuning));
			CUSTOM_TUNING_POSITION = menuposition;
			menuposition++;
		}
		
		//We always show the option to export data, even when there is no CAN info available.
		mainMenuItems.add( getResources().getString(R.string.main_menu_option_datalogging));
		DATA_LOGGING_POSITION = menuposition;
		menuposition++;
		
		//Check if DTC information is available for the underlying vehicle:
		dtcPresent = false;
		// The DTC field matches "YES" in any letter case; a null vehicle or a null field leaves
		// the flag false.
		if (MainActivity.theCurrentVehicle != null && MainActivity.theCurrentVehicle.DTC != null && MainActivity.theCurrentVehicle.DTC.compareToIgnoreCase("YES") == 0) {
			dtcPresent = true;
		}
		
		ArrayList<QuadAttribute> categories = MainActivity.theCurrentVehicle != null ? MainActivity.theCurrentVehicle.getCategories() : new ArrayList<QuadAttribute>();
		// The diagnostic entry appears if the vehicle has any categories or reports DTC support;
		// with no vehicle the list is empty and the flag is false, so the entry is left out.
		if (categories.size() > 0 || dtcPresent)
		{
			mainMenuItems.add( "Diagnostic" );
			DTC_POSITION = menuposition;
			menuposition++;
		}
		
		// Add a connection menu item, if we are NOT connected or the object has not been
		// initialized.
		if (MainActivity.mChatService == null) {
			if (MainActivity.viZion) {
				mainMenuItems.add( "Connect to viZion" );
			} else {
				mainMenuItems.add( getResources().getString(R.string.main_menu_option_connect) );
			}
			CONNECT_POSITION = menuposition;
			menuposition++;
			btPresent = true;
		}

		setListAdapter(new ArrayAdapter<String>(this, R.layout.textview, mainMenuItems));
	}	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("iQuadDebug", "Main Menu pos: "+position+" , id: "+id );
		
		if ( position == VEHICLE_SELECTION_POSITION ) {
			Intent intent = new Intent(this, VehicleSelectionActivity.class);
			startActivityForResult( intent, REQUEST_VEHICLE_SELECTION );
		} else if ( position == SETTINGS_POSITION ) {
        	Intent intent = new Intent(this, SettingsActivity.class);
	        startActivityForResult(intent, 0);
		} else if ( position == CUSTOM_TUNING_POSITION ) {
        	Intent intent = new Intent(this, CustomTuningActivity.class);
	        startActivityForResult(intent, 0);
		} else if ( position == DATA_LOGGING_POSITION ) {
        	Intent intent = new Intent(this, DataLogActivity.class);
	        startActivityForResult(intent, 0);
		} else if ( position == DTC_POSITION ) {
        	Intent intent = new Intent(this, DiagnosticActivity.class);
	        startActivityForResult(intent, 0);
		} else if ( position == CONNECT_POSITION ) {
            // Returns RESULT_OK with iQuadReconnect set, so the caller can start a connection once
            // this screen finishes.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("iQuadReconnect", true);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
		}
	}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("iQuadDebug", "onActivityResult " + resultCode);
        switch (requestCode) {
        case REQUEST_VEHICLE_SELECTION:
        		Log.d("iQuadDebug","invaludate()");
        		createMenu();
	        	break;
        }
    }	
}
