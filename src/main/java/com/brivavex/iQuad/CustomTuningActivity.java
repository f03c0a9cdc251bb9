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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.AVFormatter.AVFormatterData;
import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.vehicle.QuadAttribute;
import com.brivavex.iQuad.vehicle.TuningProfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONStringer;

/**
 * Lists the stored tuning profiles of the current vehicle. Position 0 is always the "Default
 * Profile" row, so profile i sits at position i+1 and every lookup uses position-1.
 */
public class CustomTuningActivity extends Activity {
	
	SharedPreferences appPrefs;
	SharedPreferences.Editor appPrefsEd;

	SharedPreferences tuningProfilesList;
	SharedPreferences.Editor tuningProfilesListEd;
	
	Set<String> profileNames;
	ArrayList<TuningProfile> theListOfProfiles = new ArrayList<TuningProfile>();
	
	SharedPreferences currentAidEnabled;
	SharedPreferences.Editor currentAidEnabledEd;

	SharedPreferences currentAidSettings;
	SharedPreferences.Editor currentAidSettingsEd;
	
	//Request codes for the activities we start
    public static final int REQUEST_NEW_PROFILE_NAME = 1;
    public static final int REQUEST_EDIT_PROFILE = 2;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuningprofiles);
		
		//Get some access to our preferences
        appPrefs = getSharedPreferences("iQuadPrefs", 0);
        appPrefsEd = appPrefs.edit();
		
		// Each entry maps a profile name to that profile's JSON.
		tuningProfilesList = getSharedPreferences("iQuadTuningProfiles", 0);
		tuningProfilesListEd = tuningProfilesList.edit();
		
        //Refresh our list of tunining profiles
        refreshTheListOfProfiles();


        ListView theList = (ListView) findViewById(R.id.listTuningProfiles);
        theList.setAdapter(new TuningProfileAdapter(this,theListOfProfiles));
        theList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("iQuadDebug", "user picked" + position);
				
				checkActivateProfile(position);
			}
		});
        theList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Row 0 has no profile behind it and cannot be deleted; checkDeleteProfile would
				// read index -1.
				if(position > 0)
					checkDeleteProfile(position);
				
				return true;
			}
		});
        
        Button btnNew = (Button)findViewById(R.id.btnNew);
        btnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createNewProfile();
			}
		});

	}
	
	/**
	 * Replaces theListOfProfiles with a new list. The adapter's getCount and getView read this
	 * field directly, not the list given to its constructor, so a notify after a refresh shows the
	 * new contents. Only profiles whose vehicleName equals the current vehicle's name are kept.
	 * The order follows the preference key set; nothing here sorts it.
	 */
	private void refreshTheListOfProfiles(){

		//First remove all items
		theListOfProfiles = null;
        theListOfProfiles = new ArrayList<TuningProfile>();

        //Now rebuild the list
        profileNames = tuningProfilesList.getAll().keySet();
        
        Iterator<String> iter = profileNames.iterator(); 
        while(iter.hasNext()){
        	String tmpName = iter.next();
        	String profileJSON = tuningProfilesList.getString(tmpName, null);
        	TuningProfile prof = new TuningProfile(profileJSON); 
        	if(prof.vehicleName.compareTo(MainActivity.theCurrentVehicle.name) == 0)
        		theListOfProfiles.add(prof);
        }
        
	}

	
	//Send a message to the Main Activity to process the change for us
	private void activateProfile(int position){
		
		// Position 0 clears the current-profile key. With no key, the adapter puts the checkmark
		// on the default row.
		if(position == 0){
			
			//Deleting the last value resets the default (no) profile
			appPrefsEd.remove("iQuadCurrentTuningProfile");
			
		}
		else {
			//First real item
			TuningProfile prof = theListOfProfiles.get(position-1);
			
			//Remove the old value (if any) and write the new one
			appPrefsEd.remove("iQuadCurrentTuningProfile");
			appPrefsEd.putString("iQuadCurrentTuningProfile", prof.profileName);
		}
		
		//Save prefs and refresh screen
		appPrefsEd.commit();
		
		// The preference is committed before this notify, so getView sees the new current profile.
		ListView theList = (ListView) findViewById(R.id.listTuningProfiles);
        TuningProfileAdapter tpa  = (TuningProfileAdapter)theList.getAdapter();
        tpa.notifyDataSetChanged();
		
		//Have the current Main Activity activate this profile
		MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_TUNING_CHANGE, 0, -1).sendToTarget();
	}

	/**
	 * Question the user about enabling this profile
	 * @param position
	 */
	public void checkActivateProfile(final int position){

		String msg;
		
		if(position > 0){
		
			TuningProfile prof = theListOfProfiles.get(position-1);

			//Build the confirmation message
			 msg = "Are you sure you want to activate\n" + 
			 		"the proifile: " + prof.profileName + " ?";
		}
		else {
			//Reset to defaults
			msg = "Are you sure you want to reset the device to the defaults?";
		}
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through Yes or No.
		builder.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activateProfile(position);

				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		builder.show();	
		
	}
	
	
	private void deleteProfile(int position){
		
		// Reached only for position > 0, because of the long-click guard.
		TuningProfile prof = theListOfProfiles.get(position-1);
		
		//Delete the profile
		tuningProfilesListEd.remove(prof.profileName);
		// Committed before the refresh, which reads the stored keys again.
		tuningProfilesListEd.commit();
		
        //Refresh our list of tunining profiles and our list
        refreshTheListOfProfiles();
        
		ListView theList = (ListView) findViewById(R.id.listTuningProfiles);
        TuningProfileAdapter tpa  = (TuningProfileAdapter)theList.getAdapter();
        tpa.notifyDataSetChanged();

	}

	/**
	 * Question the user about deleting this profile
	 * @param position
	 */
	private void checkDeleteProfile(final int position){
		
		Log.d("iQuadDebug", "Deleteing" + position);
		
		TuningProfile prof = theListOfProfiles.get(position-1);	
	
		//Build the confirmation message
		final String msg = "Are you sure you want to delete proifile: " + prof.profileName + " ?";
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteProfile(position);

				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		builder.show();	
		
	}
	
	


	private void createNewProfile(){
		
		//Get the user to enter a name for this profile
		Intent intent = new Intent(this, NewTuningProfileNameActivity.class);
 		startActivityForResult(intent, REQUEST_NEW_PROFILE_NAME);

	}

	/**
	 * Edit the profile
	 * @param position
	 */
	private void editProfile(int position){
		
		Intent intent = new Intent(this, EditTuningProfileActivity.class);

		TuningProfile profileToEdit = theListOfProfiles.get(position-1);
		intent.putExtra("profile", profileToEdit.toJSON().toString());
		startActivityForResult(intent, REQUEST_EDIT_PROFILE);
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// If the name already exists, nothing is created or overwritten.
		if(requestCode == REQUEST_NEW_PROFILE_NAME){
			if(resultCode == RESULT_OK){
				
				String tmp = data.getStringExtra("newProfileName");
						
				//Check if the profile exists before we get carried away making a new one
				if(!tuningProfilesList.contains(tmp)){
		
					TuningProfile newProf = new TuningProfile(tmp, MainActivity.theCurrentVehicle);
	
					//Go set the appropriate values
					ArrayList<QuadAttribute> tuningAttributes = MainActivity.theCurrentVehicle.getTuning();
					// Every tuning attribute gets an entry keyed by its aid as text. It holds the
					// live value when connected, the request succeeds and formatting gives a
					// result. Otherwise it holds the attribute's minimum.
					for(int i = 0; i < tuningAttributes.size(); i++){
						
						boolean usemin = true;
						
						QuadAttribute attr = tuningAttributes.get(i);
						
						//Don't mess with profiles unless we have a live connection
						if((MainActivity.mChatService != null) && 
							 (MainActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED)){

							//Load the correct value into this profile
							byte [] av = new byte[16];
							// Only the low 8 bits of the aid are sent, as a single request byte
							// (length 1). The rest of the 16-byte buffer stays zero.
							av[0] = (byte)(attr.aid & 0xff);

							if(MainActivity.mChatService.btsRequestAID(av, 1)){

									// The request buffer is replaced by the stored bytes for this
									// aid.
									av = MainActivity.mChatService.getAID(attr.aid);

									AVFormatterData fdata = attr.formatter.dataFromAV(av);

									if(fdata != null){

										newProf.settingsMap.put(attr.aid.toString(), fdata.value);
										usemin = false;
									}

							}

						}
						
						if(usemin){
				            //Fall back to the minimum value
							newProf.settingsMap.put(attr.aid.toString(), attr.minValue.toString());
						}
						
					}
					
					JSONStringer js = newProf.toJSON();
						
					// Committed before refreshTheListOfProfiles, which rebuilds the list from the
					// stored preferences.
					tuningProfilesListEd.putString(tmp, js.toString());
					tuningProfilesListEd.commit();
						
					//Refresh our list of tunining profiles
					refreshTheListOfProfiles();
			        
					ListView theList = (ListView) findViewById(R.id.listTuningProfiles);
			        TuningProfileAdapter tpa  = (TuningProfileAdapter)theList.getAdapter();
			        tpa.notifyDataSetChanged();

					
				}
			}
		}
		else if(requestCode == REQUEST_EDIT_PROFILE){
			if(resultCode == RESULT_OK){
				
				//The user edited a profile
				String profName = data.getStringExtra("profileName");
				String profJSON = data.getStringExtra("profile");
				
				//Update the tuning profiles list
				tuningProfilesListEd.remove(profName);
				// The profile name stays the key, so the edited JSON replaces the old entry.
				tuningProfilesListEd.putString(profName, profJSON);
				tuningProfilesListEd.commit();
				
				//Refresh the user list from the new prefs
				refreshTheListOfProfiles();

				//Did the user change the currently active profile by saving changes?
				if(appPrefs.contains("iQuadCurrentTuningProfile")){
					// If the saved profile is the active one, the main activity is sent the same
					// message again so the edited values are loaded.
					String currentName = appPrefs.getString("iQuadCurrentTuningProfile", "none");
					
					//Yes?  Go load the profile
					if(profName.equals(currentName))
						MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_TUNING_CHANGE, 0, -1).sendToTarget();					
				}

			}
		}
		
	}




	/**
	 * Its constructor also fills the activity's current-aid preference fields and their editors.
	 */
	private class TuningProfileAdapter extends ArrayAdapter<TuningProfile>	{
		 Context context = null;
		 
		 public TuningProfileAdapter(Context activityContext, ArrayList<TuningProfile> items)
		 {
			 super(activityContext, android.R.layout.simple_list_item_1, items);
			 context = activityContext;
			 
		     currentAidEnabled  = context.getSharedPreferences("iQuadCurrentAidEnabled", 0);
		     currentAidEnabledEd = currentAidEnabled.edit();

		     currentAidSettings = context.getSharedPreferences("iQuadCurrentAidSettings", 0);
		     currentAidSettingsEd = currentAidSettings.edit();
		 }
		 
		 
		@Override
		public int getCount() {
			// The extra row is the default profile at position 0.
			return 1 + theListOfProfiles.size();
		}
		 
		
		 
	     @Override
	     public View getView(int position, View convertView, final ViewGroup parent) {
		             View v = convertView;
		             if (v == null) {
		                 LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                 v = vi.inflate(R.layout.tuningprofiles_cell, null);
		             }
		             
		             TextView settingNameView = (TextView)v.findViewById(R.id.txtName);
		             Button btn = (Button)v.findViewById(R.id.btnEdit);
		             Integer positionTag = position; 
		             // The row position travels on the button's tag. The click handler reads it
		             // back, so a recycled row edits the profile it currently shows.
		             btn.setTag(positionTag);
		             
		             ImageView iv = (ImageView)v.findViewById(R.id.setting_state);
		             iv.setImageResource(R.drawable.checkmark);
		             // Reset on every bind because rows are recycled; only the current profile's
		             // row makes it visible again.
		             iv.setVisibility(View.INVISIBLE);
		             
		             if(position == 0){
		            	 settingNameView.setText("Default Profile");
		            	 // The default row has no profile to edit.
		            	 btn.setVisibility(View.INVISIBLE);
		            	 
		            	 //Is there currently a profile loaded?
		            	if(!appPrefs.contains("iQuadCurrentTuningProfile"))
		            		iv.setVisibility(View.VISIBLE);
		            	
		            	 
		             }
		             else {
		            	 btn.setVisibility(View.VISIBLE);

		     	
		            	 TuningProfile profile = theListOfProfiles.get(position-1);
		            	 
		            	 settingNameView.setText( profile.profileName);
		            	 
		            	 //Is this the current profile?
		                 if(appPrefs.contains("iQuadCurrentTuningProfile")){
		                	 // The "none" fallback is never returned here, since contains was
		                	 // checked first.
		                	 if(profile.profileName.equals(appPrefs.getString("iQuadCurrentTuningProfile", "none")))
		                		 iv.setVisibility(View.VISIBLE);
		                	 
		                 }
		             }

		           
		             settingNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
		             
			        btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Integer position = (Integer)v.getTag();
							editProfile(position);
						}
					});

	             return v;
	     }
	 }
}
