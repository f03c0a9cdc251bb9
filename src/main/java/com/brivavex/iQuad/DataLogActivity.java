/*
 * Builds a list from the current vehicle's sensors, keeping those whose minmax flag asks for a
 * recorded extreme. Each row shows the value held in DashboardLayout's static min and max maps,
 * looked up by the sensor's aid. The adapter keeps its own filtered list, and getCount and getView
 * work on that list rather than on the full list passed to the superclass. This class never
 * refreshes the rows itself; the handler receives the adapter with each Export or Clear message.
 */
package com.brivavex.iQuad;

import android.app.Activity;
import android.content.Context;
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

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

/**
 * Shows the recorded minimum and/or maximum of each sensor whose minmax flag is neither "none" nor
 * "off". Export and Clear hand the adapter itself to the main handler, as MESSAGE_EXPORT_VALUES and
 * MESSAGE_CLEAR_MINMAX.
 */
public class DataLogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tuningprofiles);

        TextView title = (TextView)this.findViewById(R.id.menu_title);
        title.setText(R.string.main_menu_option_datalogging);

        ArrayList<QuadAttribute> sensors =  MainActivity.theCurrentVehicle.getSensors();

        ListView theList = (ListView) findViewById(R.id.listTuningProfiles);

        // Declared final so both click listeners below can capture it, and both messages carry
        // this same adapter instance.
        final DataLogAttributeAdapter ourAdapter  = new DataLogAttributeAdapter(this, sensors);
        theList.setAdapter(ourAdapter );

        Button btnNew = (Button)this.findViewById(R.id.btnNew);
        btnNew.setText("Export");
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Export the data
                MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_EXPORT_VALUES, ourAdapter).sendToTarget();
            }
        });

        Button btnExtra = (Button)this.findViewById(R.id.btnExtra);
        btnExtra.setText("Clear");
        btnExtra.setVisibility(View.VISIBLE);
        btnExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Clear the data
                MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_CLEAR_MINMAX, ourAdapter).sendToTarget();
            }
        });

    }

    /**
     * If the back button was pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Log.d("iQuadDebug", "Leave Data Logging!");
            // Returning true consumes the key so the default back handling does not also run;
            // unlike some other screens, no result is set.
            finish();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public class DataLogAttributeAdapter extends ArrayAdapter<QuadAttribute> {
        Context context = null;
        ArrayList<QuadAttribute> attrList = new ArrayList<QuadAttribute>();

        public DataLogAttributeAdapter(Context activityContext, ArrayList<QuadAttribute> items)
        {
            super(activityContext, android.R.layout.simple_list_item_1, items);
            context = activityContext;

            //Only add attributes that have the min max flag turned on to make out list

            for(int i = 0; i < items.size(); i++){

                QuadAttribute tmp = items.get(i);

                // A flag of "none" or "off" drops the sensor, and any other value keeps it. The
                // flag must be non-null, since equals is called on it.
                if(!tmp.minmax.equals("none") &&
                    !tmp.minmax.equals("off"))
                    attrList.add(tmp);
            }
        }

        @Override
        public int getCount(){
            // Counts the filtered list, so list positions index into attrList and not the items
            // given to super.
            return attrList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            QuadAttribute thisAttr = attrList.get(position);

            View v = convertView;
            if (v == null) {
                LayoutInflater vi =
                        (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.data_log_cell, null);
            }

            TextView settingNameView = (TextView)v.findViewById(R.id.setting_name);
            TextView settingValueView = (TextView)v.findViewById(R.id.setting_value);
            settingNameView.setText(thisAttr.name);
            settingNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
            settingValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);

			Float minValue = DashboardLayout.currentAidMinValues.get(thisAttr.aid);
			Float maxValue = DashboardLayout.currentAidMaxValues.get(thisAttr.aid);

			// A sensor with no entry in a map shows 0 for that side.
			if(minValue == null)
				minValue = new Float(0);
			if(maxValue == null)
				maxValue = new Float(0);

			//Format the value

			String resultFormat = String.format("%%.%df", thisAttr.decimalDigits);
			// The pattern is built first. With decimalDigits 2, "%%.%df" becomes "%.2f", so a max
			// of 3.14159 shows as "3.14".
			String maxResult = String.format(resultFormat, maxValue);
			String minResult = String.format(resultFormat, minValue);

			// "high" shows only the max, "low" only the min, and "both" shows both. Any other kept
			// flag leaves the value text as the reused row last showed it.
			if(thisAttr.minmax.equals("high")){
				settingValueView.setText(String.format("Max:%s%s", maxResult, thisAttr.unit));
			}
			else if(thisAttr.minmax.equals("low")){
				settingValueView.setText(String.format("Min:%s%s", minResult, thisAttr.unit));
			}
			else if(thisAttr.minmax.equals("both")){
				// The unit follows the number with no space. With unit "V", this gives "Min:11.90V
				// Max:14.20V".
				settingValueView.setText(String.format("Min:%s%s  Max:%s%s",
						minResult, thisAttr.unit, maxResult, thisAttr.unit));
			}
            return v;
        }
    }
}
