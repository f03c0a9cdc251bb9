/*
 * Edits three drive-train settings of the current vehicle: transmission ID, rear end ratio and
 * tire size. The list adapter finds the attribute whose aid is DRIVE_TRAIN_INFO_AID and renders
 * one row per setting from the "iQuadCurrentAidSettings" store. Tire size is kept there under the
 * aid string, and the two option indexes under aid + ".1" and aid + ".2". Tapping the tire size
 * row opens EditAttributeActivity, whose result onActivityResult writes back; the other two rows
 * pop a single-choice dialog. After each change the list is refreshed, and MESSAGE_AID_CHANGE goes
 * to MainActivity's handler on an option choice and on the back key.
 */
package com.brivavex.iQuad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

/**
 * Drive Train Information activity
 * Allows user to edit drive train information and
 * work of current AID send/receive
 * 
 */

public class DriveTrainInfoActivity extends Activity {

    /* start activity return codes */
    public static final int REQUEST_UPDATE_ATRIBUTE = 1;

    /* position information */
    public static final int TRANSMISSION_ID_POSITION = 0;
    /**
     * Row 0 (transmission) and row 1 (rear end ratio) use option dialogs; row 2 (tire size) uses
     * the value editor.
     */
    public static final int REAR_END_RATIO_POSITION = 1;
    public static final int TIRE_SIZE_POSITION = 2;

    /* local shared preferences for the current AID settings and enabled states */
    SharedPreferences currentAidSettings;
    /**
     * Writes go through this single editor and are committed right after each change.
     */
    SharedPreferences.Editor currentAidSettingsEd;

    SharedPreferences currentAidEnabled;
    SharedPreferences.Editor currentAidEnabledEd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	// The layout must provide menu_title and listAttributes, both looked up by id below.
	setContentView(R.layout.settingmenu);

	/* preference variables */
	currentAidSettings = getSharedPreferences("iQuadCurrentAidSettings", 0);
	currentAidSettingsEd = currentAidSettings.edit();

	currentAidEnabled = getSharedPreferences("iQuadCurrentAidEnabled", 0);
	currentAidEnabledEd = currentAidEnabled.edit();

	/*
	 * setup title
	 */
	TextView title = (TextView) findViewById(R.id.menu_title);
	title.setText("Drive Train Info");

	/*
	 * Display list of settings
	 */
	ArrayList<QuadAttribute> settings = MainActivity.theCurrentVehicle.getSettings();
	// The adapter receives the whole settings list but shows only three rows built from the
	// drive-train attribute.
	ListView theList = (ListView) findViewById(R.id.listAttributes);

	DriveTrainInfoAdapter qaa = new DriveTrainInfoAdapter(this, settings);
	theList.setAdapter(qaa);

	/*
	 * setup on-click handler
	 */
	theList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Log.d("iQuadDebug", "user picked" + position);
		// The clicked row position goes straight to editSetting, which branches on the position
		// constants.
		editSetting(position);
	    }
	});

    }

    /**
     * hard button event handler
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

	boolean rc = false;

	if (keyCode == KeyEvent.KEYCODE_BACK) {

	    // Back posts MESSAGE_AID_CHANGE with DRIVE_TRAIN_INFO_AID and -1 before finishing;
	    // returning true keeps the default back handling from also running.
	    Log.d("iQuadDebug", "Back from Settings!");

	    /* send the drive train info attribute */
	    MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_AID_CHANGE, MainActivity.DRIVE_TRAIN_INFO_AID, -1).sendToTarget();

	    finish();
	    rc = true;
	} else {
	    // Other keys keep the platform's default behaviour.
	    rc = super.onKeyDown(keyCode, event);
	}

	return (rc);
    }

    /**
     * edit seettings
     * 
     * @param position
     */
    public void editSetting(int position) {

	ArrayList<QuadAttribute> settings = MainActivity.theCurrentVehicle.getSettings();

	/* find the settings item */
	int i;
	// Linear search for the drive-train attribute; if it is absent, i ends at settings.size() and
	// the get below throws IndexOutOfBoundsException.
	for (i = 0; i < settings.size(); i++) {
	    QuadAttribute tmpAttr = settings.get(i);
	    if (tmpAttr.aid == MainActivity.DRIVE_TRAIN_INFO_AID) {
		break;
	    }
	}
	QuadAttribute attr = settings.get(i);

	// Tire size is a free value, so its limits, unit, decimal digits and stored string (default
	// "0") go to the editor, which replies through onActivityResult.
	if (position == TIRE_SIZE_POSITION) {

	    /* edit attribute */

	    Intent intent = new Intent(this, EditAttributeActivity.class);

	    intent.putExtra("attributeName", attr.name);
	    intent.putExtra("attributeMin", attr.minValue);
	    intent.putExtra("attributeMax", attr.maxValue);
	    intent.putExtra("attributeUnit", attr.unit);
	    intent.putExtra("attributeAid", attr.aid.toString());
	    intent.putExtra("attributeDecimalDigits", attr.decimalDigits);
	    intent.putExtra("attributeCurrent", currentAidSettings.getString(attr.aid.toString(), "0"));

	    startActivityForResult(intent, REQUEST_UPDATE_ATRIBUTE);

	} else {

	    /* edit var option */

	    Integer tmp = position + 1;
	    // Option rows store an index string under aid + "." + (position + 1): row 0 reads ".1" and
	    // row 1 reads ".2". A missing key gives index 0, and a non-numeric value throws
	    // NumberFormatException.
	    Integer optionIndex = new Integer(currentAidSettings.getString(attr.aid.toString() + "." + tmp.toString(), "0"));
	    optionButtonClicked(position, optionIndex);
	}
    }

    public void optionButtonClicked(int position, Integer index) {

	/* create strings from option list */
	CharSequence[] items;

	ArrayList<QuadAttribute> settings = MainActivity.theCurrentVehicle.getSettings();

	/* find the settings item */
	int i;
	// Same lookup as editSetting, with the same requirement that the drive-train attribute is in
	// the list.
	for (i = 0; i < settings.size(); i++) {
	    QuadAttribute tmpAttr = settings.get(i);
	    if (tmpAttr.aid == MainActivity.DRIVE_TRAIN_INFO_AID) {
		break;
	    }
	}
	final QuadAttribute thisAttr = settings.get(i);

	/* exercise transmission options */
	if (position == TRANSMISSION_ID_POSITION) {
	    // Row 0 lists options and row 1 lists options1; any other position leaves items null.
	    items = thisAttr.options.toArray(new CharSequence[thisAttr.options.size()]);
	} else if (position == REAR_END_RATIO_POSITION) {
	    items = thisAttr.options1.toArray(new CharSequence[thisAttr.options1.size()]);
	} else {
	    items = null;
	}

	/* popup a window to select from the list of options */

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle("Select an option:");
	// The stored index preselects the current choice; picking an item saves it but does not
	// dismiss the dialog.
	builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {

	    public void onClick(DialogInterface dialog, int item) {
		// items[item] is the picked option's text, shown as a short toast.
		Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();

		Integer optionIndex = item;
		/* store value locally */
		if (position == TRANSMISSION_ID_POSITION) {
		    // These keys match the ones editSetting and getView read, so the saved index shows on
		    // the next redraw.
		    currentAidSettingsEd.putString(thisAttr.aid.toString() + ".1", optionIndex.toString());
		} else if (position == REAR_END_RATIO_POSITION) {
		    currentAidSettingsEd.putString(thisAttr.aid.toString() + ".2", optionIndex.toString());
		}

		currentAidSettingsEd.commit();

		ListView theList = (ListView) findViewById(R.id.listAttributes);
		DriveTrainInfoAdapter qaa = (DriveTrainInfoAdapter) theList.getAdapter();
		// Re-runs getView so the row shows the newly chosen option.
		qaa.notifyDataSetChanged();
		// After saving, MESSAGE_AID_CHANGE is sent with this attribute's aid.
		MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_AID_CHANGE, thisAttr.aid, -1).sendToTarget();
	    }
	});
	builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	/* window returns with name/value pair */

	if (requestCode == REQUEST_UPDATE_ATRIBUTE && resultCode == RESULT_OK) {

	    String tmp = data.getStringExtra("newAttributeValue");
	    // The key comes back from the editor as newAttributeAid, and the value is stored as the
	    // string the editor returned.
	    currentAidSettingsEd.putString(data.getStringExtra("newAttributeAid"), tmp);
	    currentAidSettingsEd.commit();

	    ListView theList = (ListView) findViewById(R.id.listAttributes);
	    DriveTrainInfoAdapter qaa = (DriveTrainInfoAdapter) theList.getAdapter();
	    // Refreshes the list so the tire size row shows the stored value.
	    qaa.notifyDataSetChanged();
	}
    }

    /**
     * Renders exactly three rows from the drive-train attribute, whatever the order and length of
     * the list it is given, and reads the same preference files as the activity.
     */
    private class DriveTrainInfoAdapter extends ArrayAdapter<QuadAttribute> {

	Context context = null;

	ArrayList<QuadAttribute> attrList = null;

	ArrayList<View> toggleButtonView = null;
	ArrayList<View> optionButtonView = null;

	/**
	 * Set by the constructor's search; getView needs it non-null, so the list must contain the
	 * drive-train attribute.
	 */
	QuadAttribute thisAttr = null;

	/* preference variables */
	SharedPreferences currentAidEnabled;
	SharedPreferences.Editor currentAidEnabledEd;

	SharedPreferences currentAidSettings;
	SharedPreferences.Editor currentAidSettingsEd;

	public DriveTrainInfoAdapter(Context activityContext, ArrayList<QuadAttribute> items) {

	    super(activityContext, android.R.layout.simple_list_item_1, items);
	    context = activityContext;

	    toggleButtonView = new ArrayList<View>();
	    optionButtonView = new ArrayList<View>();

	    currentAidEnabled = context.getSharedPreferences("iQuadCurrentAidEnabled", 0);
	    currentAidEnabledEd = currentAidEnabled.edit();

	    currentAidSettings = context.getSharedPreferences("iQuadCurrentAidSettings", 0);
	    currentAidSettingsEd = currentAidSettings.edit();

	    /* find the settings item */
	    for (int i = 0; i < items.size(); i++) {
		QuadAttribute tmpAttr = items.get(i);
		if (tmpAttr.aid == MainActivity.DRIVE_TRAIN_INFO_AID) {
		    thisAttr = tmpAttr;
		    break;
		}
	    }
	}

	@Override
	public int getCount() {

	    // Always three rows, one per position constant, regardless of the list size.
	    return (3);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

	    View v = convertView;
	    // Inflates setting_cell only when no recycled row is offered; recycled rows are refilled
	    // below.
	    if (v == null) {

		LayoutInflater vi = (LayoutInflater) context.getSystemService("layout_inflater");
		v = vi.inflate(R.layout.setting_cell, null);
	    }

	    /* get a reference to each field in the layout */

	    TextView settingNameView = (TextView) v.findViewById(R.id.setting_name);
	    TextView settingValueView = (TextView) v.findViewById(R.id.setting_value);
	    ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.setting_state);
	    Button optionsButton = (Button) v.findViewById(R.id.setting_options);

	    // The cell's toggle and option buttons are hidden on every bind, so each row shows only a
	    // name and a value.
	    toggleButton.setVisibility(View.GONE);
	    optionsButton.setVisibility(View.GONE);

	    String strSettingName = new String();
	    // Builds a format from the attribute's decimal digits: 2 digits gives "%.2f", so 20 prints
	    // as "20.00".
	    String strFormat = String.format("%%.%df", thisAttr.decimalDigits);

	    switch (position) {
	    case TRANSMISSION_ID_POSITION:

		strSettingName = "Transmission ID";

		// The stored index picks the text from options; a missing key shows the first option, and
		// an index past the list's end throws IndexOutOfBoundsException.
		Integer optionIndex = new Integer(currentAidSettings.getString(thisAttr.aid.toString() + ".1", "0"));
		String currentValue = thisAttr.options.get(optionIndex);
		settingValueView.setText(currentValue);

		break;
	    case REAR_END_RATIO_POSITION:

		strSettingName = "Rear End Ratio";

		// Same scheme, using the ".2" key and options1.
		optionIndex = new Integer(currentAidSettings.getString(thisAttr.aid.toString() + ".2", "0"));
		currentValue = thisAttr.options1.get(optionIndex);
		settingValueView.setText(currentValue);

		break;
	    default:

		strSettingName = "Tire Size";
		/* get the setting from it's store */
		currentValue = currentAidSettings.getString(thisAttr.aid.toString(), String.format(strFormat, thisAttr.minValue));
		String strTmp = String.format("%s %s", currentValue, thisAttr.unit);
		settingValueView.setText(strTmp);

		break;
	    }

	    settingNameView.setText(strSettingName);
	    // The name text is set to 24 scaled pixels on every bind.
	    settingNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

	    return v;
	}
    }
}
