/*
 * Fills a settings list with one row per QuadAttribute, showing the attribute's name, its stored
 * value and unit, and a toggle for its enabled state. Values come from the iQuadCurrentAidSettings
 * preferences and the enabled state from iQuadCurrentAidEnabled, both keyed by the attribute's aid
 * as a string. Toggle taps are passed to SettingsActivity.attributeToggled with the row's
 * position, so the adapter must be given that activity as its context.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

public class QuadAttributeAdapter extends ArrayAdapter<QuadAttribute> {

	Context context = null;
	ArrayList<QuadAttribute> attrList = null;
	ArrayList<View> rowButtonView = null;
	SharedPreferences currentAidEnabled;
	SharedPreferences.Editor currentAidEnabledEd;
	SharedPreferences currentAidSettings;
	SharedPreferences.Editor currentAidSettingsEd;

	public QuadAttributeAdapter(Context activityContext,
			ArrayList<QuadAttribute> items) {
		super(activityContext, android.R.layout.simple_list_item_1, items);

		this.attrList = items;
		this.context = activityContext;
		rowButtonView = new ArrayList<View>();
		currentAidEnabled = context.getSharedPreferences("iQuadCurrentAidEnabled", 0);
		currentAidEnabledEd = currentAidEnabled.edit();
		currentAidSettings = context.getSharedPreferences("iQuadCurrentAidSettings", 0);
		currentAidSettingsEd = currentAidSettings.edit();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QuadAttribute thisAttr = attrList.get(position);
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, so convertView is never reused.
		View v = vi.inflate(R.layout.setting_cell, null);
		TextView settingNameView = (TextView) v.findViewById(R.id.setting_name);
		settingNameView.setText(thisAttr.name);
		settingNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);

		TextView settingValueView = (TextView) v.findViewById(R.id.setting_value);
		// The stored value is followed by the unit, e.g. a stored "12" with unit "psi" reads "12
		// psi"; a missing value shows as "0".
		String strTmp = String.format("%s %s", currentAidSettings.getString(thisAttr.aid.toString(), "0"), thisAttr.unit);

		settingValueView.setText(strTmp);

		// Replaces the row's earlier toggle, so a row laid out again keeps the others' positions
		while (rowButtonView.size() <= position)
			rowButtonView.add(null);
		rowButtonView.set(position, v.findViewById(R.id.setting_state));
		ToggleButton button = (ToggleButton) v.findViewById(R.id.setting_state);
		// Only the presence of the key counts; the value stored under it is not read.
		if ( currentAidEnabled.contains(thisAttr.aid.toString()) )
			button.setChecked(true);
		else
			button.setChecked(false);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row position is found by looking up the clicked toggle in rowButtonView,
				// which getView keeps in step with the rows.
				int position = rowButtonView.indexOf(v);
				ToggleButton tmpTB = (ToggleButton) v;
				SettingsActivity sa = (SettingsActivity) context;
				sa.attributeToggled(position, tmpTB.isChecked());
			}
		});
		// The toggle is shown only when toggable is true; null and false both hide it.
		if (thisAttr.toggable == null) {
			v.findViewById(R.id.setting_state).setVisibility(View.GONE);
		} else if (thisAttr.toggable == false) {
			v.findViewById(R.id.setting_state).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.setting_state).setVisibility(View.VISIBLE);
		}
		return v;
	}
}
