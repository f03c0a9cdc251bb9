/*
 * Shows a diagnostics menu: a "DTC" row when the current vehicle's DTC value is "YES", followed by
 * the distinct category prefixes of the vehicle's categories. Tapping a row opens ReadDTCActivity
 * or CategoryActivity with the chosen name. The adapter and the click handler share dtcAvailable
 * and categoryNames, so a row's category index is always its position minus dtcAvailable. A Timer
 * started in onCreate redraws the list every second while the shared Bluetooth chat service is
 * connected. The back key and onDestroy both cancel that timer.
 */
package com.brivavex.iQuad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DiagnosticActivity extends Activity 
{
	private Timer diagTimer;
	/**
	 * Either 0 or 1, used both as a flag and as a row offset: getCount adds it, and getView and
	 * onListItemClick subtract it.
	 */
	public int dtcAvailable = 0;
	/**
	 * Assigned by the adapter constructor, so it stays null until onCreate builds the adapter.
	 */
	public ArrayList<String> categoryNames;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the tuning-profiles layout and hides its new-profile button, since this list
		// creates nothing.
		setContentView(R.layout.tuningprofiles);

		TextView menuTitle = (TextView)(findViewById(R.id.menu_title));
		
		menuTitle.setText("Diagnostics");
		
		Button newProfileButton = (Button)findViewById(R.id.btnNew);
		newProfileButton.setVisibility(View.GONE);
		
		// Set before the adapter is attached, so the first getCount already includes the DTC row;
		// any value other than a case-insensitive "yes" leaves 0.
		if(MainActivity.theCurrentVehicle.DTC != null)
		{
			if(MainActivity.theCurrentVehicle.DTC.compareToIgnoreCase("YES") == 0)
			{
				dtcAvailable = 1;
			}
		}
		
		ListView theList = (ListView) findViewById(R.id.listTuningProfiles);

		// The adapter keeps this list as its backing data but renders rows only from the derived
		// category names.
		ArrayList<QuadAttribute> sensors = MainActivity.theCurrentVehicle.getCategories();

		DiagnosticAttributeAdapter ourAdapter = new DiagnosticAttributeAdapter(this, sensors);
		theList.setAdapter(ourAdapter);
		theList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.d("iQuadDebug", "user picked" + position);
				onListItemClick(position);
			}
		});
		
		// The task runs on the Timer's own background thread, first after 2000 ms and then every
		// 1000 ms, so it cannot touch views directly.
		diagTimer = new Timer();
		diagTimer.schedule(new TimerTask() {
			public void run() {
				DiagnosticActivity.this.diagTimerMethod();
			}
		}, 2000, 1000);
		
	}

	@Override
	protected void onDestroy() {
		diagTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean eventResult = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			Log.d("iQuadDebug","Back from Settings!");
			// Finishes directly with RESULT_CANCELED instead of deferring to super, and returns
			// true so the key counts as consumed.
			setResult(RESULT_CANCELED);
			diagTimer.cancel();
			diagTimer.purge();
			finish();
			break;
		default:
			eventResult = super.onKeyDown(keyCode, event);
			break;
		}
		return eventResult;
	}
	
	
	/**
	 * When the service is missing or not connected, the tick is skipped rather than queued, so no
	 * redraw happens.
	 */
	private void diagTimerMethod()
	{
	    //This method is called directly by the timer
	    //and runs in the same thread as the timer.

	    //We call the method that will work with the UI
	    //through the runOnUiThread method.
	    if(MainActivity.mChatService != null)	// the chat service may not be set up yet
	    {
			if(MainActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED)
			{
				this.runOnUiThread(diagTimerTick);		
			}
	    }
	}
	
	/**
	 * Looks up the list by id on each tick and reaches the adapter through it.
	 */
	private Runnable diagTimerTick = new Runnable() 
	{
	    public void run() 
	    {
	    	ListView theList = (ListView) findViewById(R.id.listTuningProfiles);
	        DiagnosticAttributeAdapter daa = (DiagnosticAttributeAdapter) theList.getAdapter();
	        // Only redraws the rows. categoryNames is built once in the adapter constructor and is
	        // not reloaded here.
	        daa.notifyDataSetChanged();
	    }
	};

	
	/**
	 * getCount is overridden, so the row count comes from categoryNames plus the DTC row, not from
	 * the backing QuadAttribute list.
	 */
	public class DiagnosticAttributeAdapter extends ArrayAdapter<QuadAttribute>
	{
		Context context = null;
		
		public DiagnosticAttributeAdapter(Context activityContext, ArrayList<QuadAttribute> items)
		{
			super(activityContext, android.R.layout.simple_list_item_1, items);
			context=activityContext;
						
			// collect the distinct category prefixes from the QuadAttribute list
			categoryNames = new ArrayList<String>();
			
			// Example: categories "Brakes", "Engine_Temp", null, "Brakes_Front" give ["Brakes",
			// "Engine"], because null categories are skipped.
			for(int i=0;i<items.size();i++)
			{
				QuadAttribute tmp = items.get(i);
				
				if(tmp.category != null)
				{
					int sepPosition = tmp.category.indexOf("_");
					// A category such as "Engine_1" gives "Engine", and one without "_" is its own
					// name. Categories are kept in order of first appearance, without duplicates.
					String catName = sepPosition < 0 ? tmp.category : tmp.category.substring(0, sepPosition);
					if(!categoryNames.contains(catName))
					{
						categoryNames.add(catName);
					}
				}
			}
		
		}
		
		@Override
		public int getCount()
		{
			// Example: 3 category names with DTC available give 4 rows.
			return categoryNames.size()+dtcAvailable;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// A recycled row is reused as is; data_log_cell is inflated only when there is none.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.data_log_cell, null);
			}

			TextView settingNameView = (TextView) v.findViewById(R.id.setting_name);
			TextView settingValueView = (TextView) v.findViewById(R.id.setting_value);
			
			if(position==0 && dtcAvailable == 1)
			{
            	settingNameView.setText("DTC");
            	settingNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            	
            	settingValueView.setVisibility(View.GONE);
            	
            	v.setClickable(false);
			}
			else
			{
				v.setClickable(false);
				
				// Skips past the DTC row, so with DTC available row 1 maps to categoryNames[0].
				String categoryName = categoryNames.get(position-dtcAvailable);
            	settingNameView.setText(categoryName);
            	
            	settingNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            	
            	settingValueView.setVisibility(View.GONE);
			}
			return v;
		}
		
		
	}
	
	protected void onListItemClick(int position)
	{
		if(dtcAvailable == 1)
		{
			if(position == 0)
			{	
				Intent intent = new Intent(DiagnosticActivity.this, ReadDTCActivity.class);
				startActivityForResult(intent,0);
				return;
			}
			
			// Example: with DTC available, position 2 becomes 1 and opens categoryNames[1].
			position--;
		}
		
		Intent intent = new Intent(DiagnosticActivity.this, CategoryActivity.class);
		intent.putExtra("category_name", categoryNames.get(position));
				
		startActivityForResult(intent,0);

	}

    
}
