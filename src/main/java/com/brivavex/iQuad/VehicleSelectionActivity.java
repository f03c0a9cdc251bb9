/*
 * Lets the user pick the current vehicle from the shared MainActivity.theVehicles list. onCreate
 * loads the list on a background thread behind a progress dialog, then posts back through handler
 * to show it. A row click shows a warning, then checkUpdateVehicle may first download an update on
 * another thread, and the chosen vehicle ends up in changeVehicle. changeVehicle saves the
 * vehicle, clears the per-aid preferences, redraws the list and sends a message to
 * MainActivity.mainHandler. The dialog field is shared by the loading, updating and changing
 * steps.
 */
package com.brivavex.iQuad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.vehicle.Vehicle;
import com.brivavex.iQuad.vehicle.VehicleDataSource;

import java.util.ArrayList;

public class VehicleSelectionActivity extends ListActivity {

	ProgressDialog dialog;

	/**
	 * Builds a new adapter over the current MainActivity.theVehicles. Each caller runs it from a
	 * runnable posted to handler, so it touches the list on the UI thread.
	 */
	private void UpdateList() {
		ArrayList<String> vehicleNames = new ArrayList<String>();

		for (int i = 0; i < MainActivity.theVehicles.size(); i++) {
			Vehicle tmp = MainActivity.theVehicles.get(i);
			vehicleNames.add(tmp.name);
		}
		setListAdapter(new VehicleSelectionAdapter(this,
				MainActivity.theVehicles));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back always returns RESULT_OK with an empty intent, even when no vehicle was picked.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // Back key pressed
			Log.d("iQuadDebug", "Back!");

			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);

			finish();
			handled = true;
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Created when the activity is constructed, so runnables posted from the worker threads run on
	 * the UI thread.
	 */
	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Make sure we using the menu layout
		setContentView(R.layout.mainmenu);
		TextView title = ((TextView) findViewById(R.id.menu_title));
		title.setText(R.string.main_menu_option_vehicle_selection);

		TextView appname = ((TextView) findViewById(R.id.menu_app_name));
		appname.setText("");

		dialog = ProgressDialog.show(VehicleSelectionActivity.this, "",
				"Loading. Please wait...", true);
		final Activity activity = this;

		// getVehicles runs off the UI thread. The list is shown only in the posted runnable, after
		// the static field has been replaced.
		Thread thread = new Thread() {
			@Override
			public void run() {
				VehicleDataSource dataSource = new VehicleDataSource();
				MainActivity.theVehicles = dataSource.getVehicles(activity);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The field is set to null after dismiss so that the null check in
						// changeVehicle does not act on this loading dialog.
						dialog.dismiss();
						dialog = null;
						UpdateList();
					}
				});
			}
		};
		thread.start();
	}

	protected void onListItemClick(ListView l, View v, final int position,
			long id) {
		Log.d("iQuadDebug", "pos: " + position + " , id: " + id);
		String msg;

		msg = "Choosing a new vehicle profile will clear the sensors you have chosen.";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Warning");
		// It is not cancelable, so only the buttons close it, and only Ok moves on to
		// checkUpdateVehicle.
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						checkUpdateVehicle(l, position);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		builder.show();
	}

	private void checkUpdateVehicle(final ListView l, final int pos) {
		final Activity activity = this;

		// pos is the clicked row, which is the same as an index into theVehicles because the
		// adapter is built over that list.
		final Vehicle newCurrentVehicle = MainActivity.theVehicles.get(pos);
		// Without an update the vehicle changes at once. Choosing No also changes to the vehicle
		// as it is, without downloading.
		if (newCurrentVehicle.updateAvailable) {
			String msg = "An update for this vehicle is available.  Updating may clear some of your selected sensors. Do you want to download the update?";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface updateDialog,
										int id) {

									// The field stays set while the update runs. changeVehicle
									// closes it at the end.
									dialog = ProgressDialog
											.show(activity, "",
													"Updating. Please wait...",
													true);

									Thread thread = new Thread() {
										@Override
										public void run() {
											VehicleDataSource dataSource = new VehicleDataSource();
											// updateStoredVehicle replaces the whole static list.
											// The posted runnable then rebuilds the list and reads
											// the vehicle at the same pos, so the refreshed object
											// becomes current.
											MainActivity.theVehicles = dataSource
													.updateStoredVehicle(
															activity,
															newCurrentVehicle);
											handler.post(new Runnable() {
												@Override
												public void run() {
													UpdateList();
													Vehicle newVehicle = MainActivity.theVehicles
															.get(pos);
													changeVehicle(l, newVehicle);

												}
											});

										}
									};
									thread.start();

								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									changeVehicle(l, newCurrentVehicle);
								}
							});

			builder.show();
		} else {
			changeVehicle(l, newCurrentVehicle);
		}
	}

	/**
	 * The current vehicle is persisted first. Both per-aid preference files are cleared so aid
	 * keys of the old vehicle never apply to the new one. The list is then redrawn and MESSAGE_VEHICLE_CHANGE
	 * is sent.
	 */
	private void changeVehicle(ListView l, Vehicle newCurrentVehicle) {

		// change the current vehicle
		MainActivity.theCurrentVehicle = newCurrentVehicle;

		// persist the changes
		String pref_string = VehicleDataSource.toJSON(null,
				MainActivity.theCurrentVehicle.info).toString();
	                         
		// The JSON of the vehicle info is saved under current_vehicle in iQuadPrefs.
		Editor prefEd = getSharedPreferences("iQuadPrefs", MODE_PRIVATE).edit();
		prefEd.putString("current_vehicle", pref_string);
		prefEd.commit();

		// wipe out the settings
		SharedPreferences currentAidSettings = getSharedPreferences(
				"iQuadCurrentAidSettings", MODE_PRIVATE);
		Editor currentAidSettingsEd = currentAidSettings.edit();
		currentAidSettingsEd.clear();
		// commit writes synchronously, so the cleared files are saved before
		// MESSAGE_VEHICLE_CHANGE is posted below.
		currentAidSettingsEd.commit();

		// wipe out any enabled settings
		SharedPreferences currentAidEnabled = getSharedPreferences(
				"iQuadCurrentAidEnabled", MODE_PRIVATE);
		Editor currentAidEnabledEd = currentAidEnabled.edit();
		currentAidEnabledEd.clear();
		currentAidEnabledEd.commit();

		// force an update of the list
		ArrayAdapter<Vehicle> myAdapter = (ArrayAdapter<Vehicle>) l
				.getAdapter();
		// Redraws the rows so the checkmark moves, because getView compares each row's name with
		// theCurrentVehicle.name.
		myAdapter.notifyDataSetChanged();

		// update the service with the new config
		MainActivity.mainHandler
				.obtainMessage(MainActivity.MESSAGE_VEHICLE_CHANGE, 0, -1)
				.sendToTarget();

		// In this class only the Yes update path leaves dialog set when it gets here. The loading
		// path has already set it to null.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Shows one row for each vehicle, with its name, a version line and a state icon marking the
	 * current vehicle or an available update.
	 */
	private class VehicleSelectionAdapter extends ArrayAdapter<Vehicle> {

		Context context = null;
		ArrayList<Vehicle> vehicles = null;

		public VehicleSelectionAdapter(Context activityContext,
				ArrayList<Vehicle> items) {

			super(activityContext, android.R.layout.simple_list_item_1, items);
			vehicles = items;
			context = activityContext;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is ignored, so each call inflates a new row.
			View v = inflater.inflate(R.layout.selection_cell, null);

			TextView settingNameView = (TextView) v
					.findViewById(R.id.setting_name);
			TextView settingValueView = (TextView) v
					.findViewById(R.id.setting_value);

			settingNameView.setText(vehicles.get(position).name);

			settingNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

			// For example, version 3 is shown as "Version 3".
			String versionText = String.format("Version %s",
					vehicles.get(position).version);
			settingValueView.setText(versionText);
			settingValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

			final ImageView stateIcon = (ImageView) v
					.findViewById(R.id.setting_state);

			// The checkmark is the default, and only non-current rows change it.
			stateIcon.setImageResource(R.drawable.checkmark);

			// The current vehicle is matched by name and always shows the checkmark, even when it
			// has an update. Any other vehicle shows the update icon if updateAvailable is set.
			// Otherwise its icon is INVISIBLE, which keeps the row layout the same.
			if (!vehicles.get(position).name
					.equals(MainActivity.theCurrentVehicle.name)) {
				if (vehicles.get(position).updateAvailable) {
					stateIcon.setImageResource(R.drawable.update_available);
					stateIcon.setVisibility(View.VISIBLE);

				} else {
					// if we are not currently selected we must be hidden
					stateIcon.setVisibility(View.INVISIBLE);
				}
			} else {
				// if we are the current selected vehicle then make sure we are
				// visible
				stateIcon.setVisibility(View.VISIBLE);
			}

			return v;

		}
	}
}
