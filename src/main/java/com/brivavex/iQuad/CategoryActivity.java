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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.AVFormatter.AVFormatterData;
import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the attributes of one category, named by the CATEGORY_NAME extra. While the link is
 * connected, it redraws them every second.
 */
public class CategoryActivity extends Activity {

    String catName;

	private Timer diagTimer;

    public static final String CATEGORY_NAME = "category_name";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuningprofiles);
		
		Intent intent = getIntent();
		// This must be set before the adapter is built, because the adapter's constructor compares
		// each attribute's category prefix with this field.
		catName = intent.getStringExtra(CATEGORY_NAME);
		TextView title = (TextView)this.findViewById(R.id.menu_title);
		title.setText(catName);

        //We don't need to let the user create additional profiles
        Button btnNew = (Button)this.findViewById(R.id.btnNew);
        btnNew.setVisibility(View.GONE);


        ListView theList = (ListView) findViewById(R.id.listTuningProfiles);
        
        ArrayList<QuadAttribute> sensors =  MainActivity.theCurrentVehicle.getCategories();

        CategoryAttributeAdapter ourAdapter  = new CategoryAttributeAdapter(this, sensors);
        theList.setAdapter(ourAdapter );

		// Initialize the timer for displaying the diagnostic information
		diagTimer = new Timer();
		// The first tick comes after 2000 ms, then one every 1000 ms, on the timer's own thread.
		// The back key handler and onDestroy cancel it.
		diagTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				diagTimerMethod();
			}
		}, 2000, 1000);



	}
	

	@Override
	protected void onDestroy() {
		diagTimer.cancel();
		super.onDestroy();
	}

    /**
     * If the back button was pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Log.d("iQuadDebug", "Back from Settings!");
            this.setResult(0);
			// cancel stops further ticks, and purge drops the cancelled task from the timer's
			// queue.
			diagTimer.cancel();
			diagTimer.purge();

            finish();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }
    



	 // This method is called whenever the timer runs out at the determined interval
	 private void diagTimerMethod() {
        // This method is called directly by the timer
        // and runs in the same thread as the timer.
   	 
   	 	// Repaint only while connected
		if((MainActivity.mChatService != null)  &&
			(MainActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED)){

			// Views may only be touched on the UI thread, so the redraw is posted there.
			this.runOnUiThread(diagTimerTick);
         
		}

	 }

	 // This runs on the UI thread to repaint the screen
	 private Runnable diagTimerTick = new Runnable(){
		 public void run(){
			 ListView theList = (ListView)findViewById(R.id.listTuningProfiles);
			 CategoryAttributeAdapter daa = (CategoryAttributeAdapter)theList.getAdapter();
			 // This only redraws; getView reads each attribute's latest value from the chat
			 // service again.
			 daa.notifyDataSetChanged();
		 }
	 };

	 
	 /**
	  * Shows only the attributes whose category prefix equals catName. getCount and getView use
	  * attrList, but the base class still holds the full list passed to super, so its own item
	  * lookups do not follow this filter.
	  */
	 public class CategoryAttributeAdapter extends ArrayAdapter<QuadAttribute> {
		 Context context = null;
		 ArrayList<QuadAttribute> attrList = new ArrayList<QuadAttribute>();

		 public CategoryAttributeAdapter(Context activityContext, ArrayList<QuadAttribute> items)
		 {
			 super(activityContext, android.R.layout.simple_list_item_1, items);
			 context = activityContext;



             //Search filter the list
             for(int i = 0; i < items.size(); i++){
                 QuadAttribute tmp = items.get(i);

                 if(tmp.category != null){

                     // category looks like "name_number"; one without "_" is a whole name at
                     // position 1. A suffix that is not an integer makes the Integer parse throw.
                     int sepPosition = tmp.category.indexOf("_");
                     String attrCatName = sepPosition < 0 ? tmp.category : tmp.category.substring(0, sepPosition);
                     String strCatPosition = sepPosition < 0 ? "1" : tmp.category.substring(sepPosition + 1);
                     Integer catPosition = new Integer(strCatPosition) - 1;

                     if(attrCatName.equals(catName)){

                         attrList.add(tmp);
                     }
                 }

             }
		 }
		 
		 @Override
		 public int getCount(){
			 return attrList.size();
		 }
		 
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 View v = convertView;
			 if (v == null) {
				 LayoutInflater vi = 
						 (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 v = vi.inflate(R.layout.data_log_cell, null);
			 }
			 
			 TextView settingNameView = (TextView)v.findViewById(R.id.setting_name);
			 TextView settingValueView = (TextView)v.findViewById(R.id.setting_value);
			 
			 
			 //Make the cell clickable
			 v.setClickable(true);
			 
			 // The shown value defaults to "0". It is replaced only when connected and both
			 // the stored bytes and their formatted result are non-null.
			 QuadAttribute thisAttr = attrList.get(position);
			 settingNameView.setText(thisAttr.name);
			 settingNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
			 settingValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
			 settingValueView.setVisibility(View.VISIBLE);

			 //If we are connected use the last value received from the device, otherwise show 0
			 AVFormatterData dv = new AVFormatterData();
			 dv.value = "0";

			 if((MainActivity.mChatService != null)
                     && (MainActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED)){

				 byte [] aidBytes = MainActivity.mChatService.getAID(thisAttr.aid);
				 if(aidBytes != null){
					 AVFormatterData tmpdv = thisAttr.formatter.dataFromAV(aidBytes);
					 if(tmpdv != null)
						 dv = tmpdv;
				 }
			 }

			// The time formatter shows the formatted value as is, without the unit.
			if(thisAttr.formatterType == QuadAttribute.AVFormatterTypeTime){

				settingValueView.setText(dv.value);
			}
			//For everything which is a number we used a standard formater, we're going to leave other
			// formater types for specfic tunning parameters, notes, etc
			else {
				Log.e("iQuadDebug", "UNITS ===> " + thisAttr.unit);
				// unit must be non-null here. For tSEC and tMIN the value must be integer text or
				// the parse throws. Example: 3725 seconds is 1 h, 2 min and 5 s, shown as
				// "   1:02:05".
				if(thisAttr.unit.equals("tSEC")){
					int totalsecs = new Integer(dv.value);
					int hrs = totalsecs / 3600;
					int mins = (totalsecs - (hrs * 3600)) / 60;

					int secs = totalsecs - (hrs * 3600) - (mins * 60);
					settingValueView.setText(String.format("%4d:%02d:%02d", hrs, mins, secs));

				}
				else if(thisAttr.unit.equals("tMIN")){
					// Example: 125 minutes shows as "   2:05". Hours are padded to width 4.
					int totalmins = new Integer(dv.value);
					int hrs = totalmins / 60;
					int mins = totalmins - (hrs * 60);

					settingValueView.setText(String.format("%4d:%02d", hrs, mins));

				}
				else {
					//Anything else just spit the value and unit out
					settingValueView.setText(String.format("%s %s",dv.value, thisAttr.unit));

				}
			}
			 
			return v;
		}		 
	 }
}
