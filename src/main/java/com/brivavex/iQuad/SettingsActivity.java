package com.brivavex.iQuad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

/**
 * Lists the current vehicle's settings and stores them in two preference files.
 * "iQuadCurrentAidSettings" keys a value by the aid string and the chosen option index by aid +
 * ".1". In "iQuadCurrentAidEnabled", the presence of the aid key alone means enabled.
 */
public class SettingsActivity extends Activity {

	public static final int REQUEST_UPDATE_ATRIBUTE = 1;
	
	SharedPreferences 	currentAidSettings, currentAidEnabled; 
	/**
	 * The adapter constructor reassigns these two editors, since the adapter declares no editor
	 * fields of its own.
	 */
	Editor 				currentAidSettingsEd, currentAidEnabledEd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingmenu);
		
		currentAidSettings = getSharedPreferences("iQuadCurrentAidSettings", MODE_PRIVATE);
		currentAidSettingsEd = currentAidSettings.edit();
		currentAidEnabled = getSharedPreferences("iQuadCurrentAidEnabled", MODE_PRIVATE);
		currentAidEnabledEd = currentAidEnabled.edit();
		
		TextView title = ((TextView)findViewById(R.id.menu_title));
		title.setText(R.string.main_menu_option_settings);
			
		ArrayList<QuadAttribute> settings = MainActivity.theCurrentVehicle.getSettings();
		ListView theList = ((ListView)findViewById(R.id.listAttributes));
		
		theList.setAdapter(new SettingsAttributeAdapter(this,settings));
			
		theList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("iQuadDebug", "user picked"+position);
				editSetting(position);
			}
		});
		
	
	}

	/**
	 * The position indexes getSettings(), the same list the adapter shows, so list rows and
	 * attributes line up. Any stored value or option index that is missing is sent as "0".
	 */
	public void editSetting( int position ) {
	
		// aid 226 opens the drive train info screen, every other
		// attribute opens the attribute editor
		QuadAttribute attr = MainActivity.theCurrentVehicle.getSettings().get(position);
		if (attr.aid != MainActivity.DRIVE_TRAIN_INFO_AID) { 
		
			Intent intent = new Intent(this, EditAttributeActivity.class);

			intent.putExtra("attributeName",attr.name);

			intent.putExtra("attributeMin", attr.minValue);
			intent.putExtra("attributeMax", attr.maxValue);
			intent.putExtra("attributeUnit", attr.unit);
			
			intent.putExtra("attributeAdditionalMin", attr.additionalMinValue);
			intent.putExtra("attributeAdditionalMax", attr.additionalMaxValue);
			intent.putExtra("attributeAdditionalUnit", attr.additionalUnit);
			
			intent.putExtra("attributeAid", attr.aid.toString());
			intent.putExtra("attributeAidOption", currentAidSettings.getString(attr.aid.toString()+".1","0"));
			
			intent.putExtra("attributeDecimalDigits", attr.decimalDigits);
			
			intent.putExtra("attributeCurrent",currentAidSettings.getString(
					attr.aid.toString(),"0"));
			
			// Both branches use the same request code, so onActivityResult treats a RESULT_OK from
			// either screen alike.
			startActivityForResult(intent, REQUEST_UPDATE_ATRIBUTE);
		
		} else { // setup the drive train info intent
			Intent intent = new Intent(this, DriveTrainInfoActivity.class);
			startActivityForResult(intent, REQUEST_UPDATE_ATRIBUTE);
		}
			
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_UPDATE_ATRIBUTE) {
			if (resultCode == Activity.RESULT_OK) {
			
				// pull the values out of the returned intent
				String attributeValue = data.getStringExtra("newAttributeValue");
				// A RESULT_OK result must carry newAttributeAid as a decimal integer string, or
				// new Integer below throws NumberFormatException.
				String aidString = data.getStringExtra("newAttributeAid");
				
				// write the new value into the settings
				currentAidSettingsEd.putString(aidString,attributeValue);
				// commit() writes synchronously, so the redraw below already reads the new value.
				currentAidSettingsEd.commit();
				
				// force an update on the settings list
				ListView theList = ((ListView)findViewById(R.id.listAttributes));
				SettingsAttributeAdapter adapter = (SettingsAttributeAdapter)theList.getAdapter();
				adapter.notifyDataSetChanged();
				
				// notify the main handler of the changed setting
				Integer aid = new Integer(aidString);
				// MESSAGE_AID_CHANGE carries the changed aid in arg1. attributeToggled and
				// optionButtonClicked send the same message.
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_AID_CHANGE, aid.intValue(), -1).sendToTarget();
			
			}
		}
	}
	
	/**
	 * Enabled state is stored only as the presence of the aid key. Unchecking removes the key
	 * rather than writing "false", because getView tests contains().
	 */
	public void attributeToggled( int position, boolean isChecked ) {
		
		QuadAttribute attr = MainActivity.theCurrentVehicle.getSettings().get(position);
		
		if (isChecked == true) {
			attr.enabled = true;
			currentAidEnabledEd.putString(attr.aid.toString(), "true");
		} else {
			attr.enabled = false;
			currentAidEnabledEd.remove(attr.aid.toString());
		}
		
		currentAidEnabledEd.commit();

		// notify the main handler of the changed setting
		MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_AID_CHANGE, attr.aid.intValue(), -1).sendToTarget();
		
	}

	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean handled = false;
	        if (keyCode == KeyEvent.KEYCODE_BACK) {         //Back key pressed
	        	Log.d("iQuadDebug","Back from Settings!");
	            finish();
	            handled = true;
	        } 
	        if (!handled) {
	            handled = super.onKeyDown(keyCode, event);
	        }
	        return handled;
	    }

	/**
	 * index is the option index read when the row was drawn, and it preselects the dialog item.
	 * Each tap is applied and persisted at once.
	 */
	public void optionButtonClicked( int position, final Integer index ) {

		final ArrayList<QuadAttribute> settings = MainActivity.theCurrentVehicle.getSettings();
		final QuadAttribute thisAttr = settings.get(position);
		
		final CharSequence[] items = thisAttr.options.toArray(new CharSequence[thisAttr.options.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick "+thisAttr.name);

		
		builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				
				// pick the selected option
				Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
				final Integer optionIndex = item;
				
				// persist the selected option index
				currentAidSettingsEd.putString(thisAttr.aid.toString()+".1", optionIndex.toString());
				currentAidSettingsEd.commit();
				
				// special case for aid 152: reset the stored value to the minimum
				// of the range that belongs to the newly selected option
				if (thisAttr.aid == MainActivity.TURBO_TIMER_AID) {
					// With decimalDigits 2 this builds "%.2f", so a minimum of 5 is stored as
					// "5.00". The old value belonged to the other option's range.
					String strFormat = String.format("%%.%df", thisAttr.decimalDigits);
					
					// option 1 uses the additional range
					if (optionIndex == 1) {
						
						currentAidSettingsEd.putString(thisAttr.aid.toString(), String.format(strFormat,thisAttr.additionalMinValue));
					} else {
						currentAidSettingsEd.putString(thisAttr.aid.toString(), String.format(strFormat,thisAttr.minValue));
					}
					currentAidSettingsEd.commit();
				}
			
				// force an update on the settings list
				ListView theList = ((ListView)findViewById(R.id.listAttributes));
				SettingsAttributeAdapter adapter = (SettingsAttributeAdapter)theList.getAdapter();
				adapter.notifyDataSetChanged();
				
				// notify the main handler of the changed setting
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_AID_CHANGE, thisAttr.aid.intValue(), -1).sendToTarget();
				
			}
		     
		   });
	
		builder.show();
	
	}
	
	/**
	 * Builds each row from the stored preferences, so notifyDataSetChanged() is enough to show new
	 * values.
	 */
	private class SettingsAttributeAdapter extends ArrayAdapter<QuadAttribute> {

		Context context = null;
		ArrayList<QuadAttribute> attrList = null;
		
		SharedPreferences currentAidSettings, currentAidEnabled;
		
		public SettingsAttributeAdapter(Context activityContext, ArrayList<QuadAttribute> items) {
			super(activityContext, android.R.layout.simple_list_item_1, items);
			attrList = items;
			context = activityContext;
		
			currentAidEnabled = context.getSharedPreferences("iQuadCurrentAidEnabled", MODE_PRIVATE);
			currentAidEnabledEd = currentAidEnabled.edit();
			currentAidSettings = context.getSharedPreferences("iQuadCurrentAidSettings", MODE_PRIVATE);
			currentAidSettingsEd = currentAidSettings.edit();
	
			
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {		
		
			final QuadAttribute thisAttr = attrList.get(position);
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Views are recycled. Each branch below must set the visibility of the value,
				// toggle and options views, or a stale state carries over.
				v = inflater.inflate(R.layout.setting_cell, null);
			}
			
			TextView settingNameView = (TextView)v.findViewById(R.id.setting_name);
			TextView settingValueView = (TextView)v.findViewById(R.id.setting_value);
			
			ToggleButton toggleButton = (ToggleButton)v.findViewById(R.id.setting_state); 
			Button optionsButton = (Button)v.findViewById(R.id.setting_options);

			// The position goes into the tag so the click listeners look up the row on a recycled
			// view at click time.
			Integer positionTag = position;
			optionsButton.setTag(positionTag );
			toggleButton.setTag(positionTag);
			
			settingNameView.setText(thisAttr.name);
			settingNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			
			String currentValue = new String();
			String prefString = new String();
			String strFormat = String.format("%%.%df", thisAttr.decimalDigits);
			
			// the view could be an action so check the Aid of this attribute to figure out if we need to show the
			// current value and if we are showing the value in the regular or the additional unit
			if (thisAttr.aid != MainActivity.DRIVE_TRAIN_INFO_AID) {
			
				// With nothing stored, the minimum is shown in the attribute's decimal format.
				currentValue = currentAidSettings.getString(thisAttr.aid.toString(),String.format(strFormat,thisAttr.minValue));
				String displayValue = String.format("%s %s",currentValue,thisAttr.unit);
			
				// if we have options then check to see which option we have set.
				if (thisAttr.options.isEmpty() != true) {
					// if our item has options then retrieve them from the saved state
					prefString = thisAttr.aid.toString()+".1";
					// The stored index must parse as an integer and be a valid index into options,
					// or parsing or options.get() throws.
					final Integer aidOptionIndex = new Integer(currentAidSettings.getString(prefString, "0"));
				
					// set up the options button
					optionsButton.setText(thisAttr.options.get(aidOptionIndex));
					optionsButton.setVisibility(View.VISIBLE);
				
					// attach the listener
					optionsButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
						
							Integer position = (Integer)v.getTag();
							// This listener keeps the index from this draw. After a pick, the list
							// redraws and attaches a fresh one.
							optionButtonClicked( position,aidOptionIndex);
						}
					});
				
					// if an additional option is selected display that value
					if (aidOptionIndex == 1) {
						displayValue = String.format("%s %s",currentValue,thisAttr.additionalUnit);
					}
					
				} //if no options exist then hide the option button
				else {
				
					optionsButton.setVisibility(View.GONE);
				}
			
				// populate the setting value view
				settingValueView.setText(displayValue);
				settingValueView.setVisibility(View.VISIBLE);
			
				// now check to see if this is enabled
				if (currentAidEnabled.contains(thisAttr.aid.toString()) == true) {
					toggleButton.setChecked(true);
				} else {
					toggleButton.setChecked(false);
				}
			
				// attach the listener
				toggleButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Integer position = (Integer)v.getTag();
						ToggleButton toggleView = (ToggleButton)v;
						// The adapter must be built with a SettingsActivity as its context, or
						// this cast fails.
						SettingsActivity activity = (SettingsActivity)context;
						activity.attributeToggled( position, toggleView.isChecked());
					}
				});
			
				// only toggable attributes show the toggle button
				if (thisAttr.toggable == null) {
				
					v.findViewById(R.id.setting_state).setVisibility(View.GONE);
				} else if (thisAttr.toggable == false) {
					v.findViewById(R.id.setting_state).setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.setting_state).setVisibility(View.VISIBLE);
				}
			
			} else { // make sure we hide the current value of this since it is not being used here for display purposes
				settingValueView.setVisibility(View.GONE);
				toggleButton.setVisibility(View.GONE);
				optionsButton.setVisibility(View.GONE);
			}
			
			return v;
		
		}
		
	}

}
