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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.vehicle.QuadAttribute;
import com.brivavex.iQuad.vehicle.TuningProfile;

import java.util.ArrayList;

/**
 * Lists the current vehicle's tuning attributes and edits the profile's settingsMap, keyed by
 * attribute id string. Save returns the profile as JSON; Back discards the edits.
 */
public class EditTuningProfileActivity extends Activity {
	
	TuningProfile profileToEdit=null;
	public final static int REQUEST_UPDATE_ATRIBUTE = 1;

	// this activity displays a list of tunings for editing or saving as a profile
	// the profile passed into this intent holds the current settings
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuningprofiles);
		
		// the profile the user selected to edit
		String profileJSON = getIntent().getStringExtra("profile");
		profileToEdit = new TuningProfile(profileJSON);
		// get the list of tuning attributes of the current vehicle
		ArrayList<QuadAttribute> settings = MainActivity.theCurrentVehicle.getTuning();
		TextView title = (TextView) findViewById(R.id.menu_title);
		title.setText(profileToEdit.profileName);
		Button newButton = (Button) findViewById(R.id.btnNew);
		newButton.setText("Save");
		newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveTuningProfile();
			}
		});
		ListView theList = (ListView) findViewById(R.id.listTuningProfiles);
		theList.setAdapter(new TuningAttributeAdapter(this,settings));
		theList.setOnItemClickListener(new OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            	Log.d("iQuadDebug", "user picked"  + position);
               	// transition to the Edit Attribute View
            	editTuning(position);
            }});
			
		
	}
	

	/**
	 * Only an OK result for this request changes the map. A cancelled edit leaves it untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Update a Settings variable
		if (requestCode == REQUEST_UPDATE_ATRIBUTE) {
			if (resultCode == RESULT_OK) {
    			String newValue = data.getStringExtra(EditAttributeActivity.NEW_ATTRIBUTE_VALUE);
    			String newAid = data.getStringExtra(EditAttributeActivity.NEW_ATTRIBUTE_AID);
    			// clear the old value and put in the new one
    			profileToEdit.settingsMap.remove(newAid);
    			profileToEdit.settingsMap.put(newAid, newValue);
    			ListView theList = (ListView) findViewById(R.id.listTuningProfiles);
    			TuningAttributeAdapter adapter = (TuningAttributeAdapter) theList.getAdapter();
    			// Redraws the rows so getView reads the updated map.
    			adapter.notifyDataSetChanged();
			}

        }
	}
	/**
	 * No setResult call, so the caller gets the default RESULT_CANCELED with no data.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRes;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("iQuadDebug", "Back from Custom Tuning!");
            finish();
            bRes=true;
        } else {
            bRes = super.onKeyDown(keyCode, event);
        }
        return bRes;
    }
	
	public void editTuning(int position){
		// manually edit an attribute
		/* 		
		 *  The protocol for the Edit Attribute activity is as follows:
		 *  pass it:
		 *  	formatted Name 
		 *  	Unit as String
		 *  	min value as float
		 *  	max value as float
		 *  	string containing the AttributeID, passed back to the parent
		 *  	number of decimal digits
		 *  	current value, if the profile has one
		 * 
		 * 	receive result
		 * 		string containing the new attribute value
		 *  	AttributeID
		 */
		Intent i = new Intent(EditTuningProfileActivity.this, EditAttributeActivity.class);
		// The position refers to the same list the adapter was built from.
		QuadAttribute attr = MainActivity.theCurrentVehicle.getTuning().get(position);
		i.putExtra("attributeName", attr.name);
		i.putExtra("attributeMin",attr.minValue);
		i.putExtra("attributeMax", attr.maxValue);
		i.putExtra("attributeUnit", attr.unit);
		// The id is passed as a string. It is both the settingsMap key and the value returned as
		// NEW_ATTRIBUTE_AID.
		i.putExtra("attributeAid", attr.aid.toString());
		i.putExtra("attributeDecimalDigits", attr.decimalDigits);
		// currentValue is sent only when the profile holds a value. Otherwise
		// EditAttributeActivity falls back to its shared preferences.
		if(profileToEdit.settingsMap.containsKey(attr.aid.toString())) {
        	i.putExtra("currentValue", (String)profileToEdit.settingsMap.get(attr.aid.toString()));
        }		
        // No attributeAidOption is passed, so the editor checks against the standard min and max.
        this.startActivityForResult(i,REQUEST_UPDATE_ATRIBUTE);
	

        
	}
	
	/**
	 * The whole profile, including every edited entry, is serialized; the name is also returned on
	 * its own.
	 */
	public void saveTuningProfile(){
		String profJSON=profileToEdit.toJSON().toString();
		Intent returnIntent = new Intent();
    	returnIntent.putExtra("profileName",profileToEdit.profileName);
    	returnIntent.putExtra("profile",profJSON);
    	setResult(RESULT_OK, returnIntent);
    	finish();
	}
	

	private class TuningAttributeAdapter  extends ArrayAdapter<QuadAttribute> {
		Context context=null;
		ArrayList<QuadAttribute> attrList=null;
		public TuningAttributeAdapter(Context activityContext,ArrayList<QuadAttribute> items) {
			// The layout given here is never used, because getView inflates setting_cell for every
			// row.
			super(activityContext,android.R.layout.simple_list_item_1, items);
			attrList=items;
			context = activityContext;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			QuadAttribute thisAttr=attrList.get(position);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cell = inflater.inflate(R.layout.setting_cell, null);
			
			TextView settingNameView = (TextView) cell.findViewById(R.id.setting_name);
			settingNameView.setText(thisAttr.name);
			settingNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			
			TextView settingValueView = (TextView) cell.findViewById(R.id.setting_value);
			String aidValue;
			// Builds the format from the digit count; for example, 2 gives "%.2f".
			String strFormat = String.format("%%.%df",thisAttr.decimalDigits);
			// A stored value is shown as its stored text. Without one, the minimum is shown,
			// formatted to the attribute's digits.
			if(profileToEdit.settingsMap.containsKey(thisAttr.aid.toString())) {
	        	aidValue = (String)profileToEdit.settingsMap.get(thisAttr.aid.toString());
	        } else {
	        	aidValue = String.format(strFormat,thisAttr.minValue);
	        }
			String strTmp = String.format("%s %s",aidValue, thisAttr.unit);
			settingValueView.setText(strTmp);
			
			View otherView = cell.findViewById(R.id.setting_options);
			// GONE removes the options view from the layout, while INVISIBLE keeps the state
			// view's space.
			otherView.setVisibility(View.GONE);
			otherView = cell.findViewById(R.id.setting_state);
			otherView.setVisibility(View.INVISIBLE);

			return cell;
		}
 }
	 
}
