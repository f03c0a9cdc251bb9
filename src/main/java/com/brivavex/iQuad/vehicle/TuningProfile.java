/*
 * Holds a named set of tuning settings for a vehicle and converts it to and from JSON. The string
 * constructor parses JSON into a temporary map through VehicleDataSource and copies out the three
 * keyed values. toJSON writes them back under the same keys.
 */
package com.brivavex.iQuad.vehicle;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class TuningProfile {
	public static final String KEY_PROFILE_NAME = "profileName";
	public static final String KEY_VEHICLE_NAME = "vehicleName";
	public static final String KEY_SETTING_MAP = "settingsMap";

	public TuningProfile() {
		this.settingsMap = new HashMap<Object, Object>();
	}
		
	/**
	 * If the JSON is invalid, the error is logged and every field stays null, including
	 * settingsMap, unlike the other constructors.
	 */
	public TuningProfile( String json ) {
    	try {
       		
    		JSONObject jsonObj = new JSONObject(json);
	
    		HashMap tmpMap = new HashMap<Object, Object>();
    		VehicleDataSource.parseJSONObject(jsonObj, tmpMap);
    		
			if (tmpMap.containsKey(KEY_PROFILE_NAME)) {
				this.profileName = (String)tmpMap.get(KEY_PROFILE_NAME);
			}
			if (tmpMap.containsKey(KEY_VEHICLE_NAME)) {
				this.vehicleName = (String)tmpMap.get(KEY_VEHICLE_NAME);
			}
			if (tmpMap.containsKey(KEY_SETTING_MAP)) {
				// The settings map is taken as produced by the parser, not copied.
				this.settingsMap = (HashMap<Object, Object>)tmpMap.get(KEY_SETTING_MAP);
			} else {
				this.settingsMap = new HashMap<Object, Object>();
			}
			
    	} catch (JSONException e) {
    		Log.e("iQuadDebug", "toJSON: Error Parsing", e);
    	}
	}

	
	public TuningProfile(String name,  Vehicle thisVehicle ) {
		this.profileName = name;
		this.vehicleName = thisVehicle.name;
		
		this.settingsMap = new HashMap<Object, Object>();
	}
	
	public String profileName = null;
	public String vehicleName = null;
	public HashMap<Object, Object> settingsMap = null;	
    public JSONStringer toJSON() {
    	JSONStringer js = new JSONStringer();
    	try {
			js.object();

			js.key(KEY_PROFILE_NAME);
			js.value(profileName);

			js.key(KEY_VEHICLE_NAME);
			js.value(vehicleName);

			// A null or empty settings map leaves the settingsMap key out; the string constructor
			// then restores an empty map.
			if (settingsMap != null  && settingsMap.size() > 0 ) {
				js.key(KEY_SETTING_MAP);
				VehicleDataSource.toJSON(js, settingsMap);
			}

			js.endObject();
    	} catch (JSONException e) {
    		Log.e("iQuadDebug", "toJSON: Error Parsing", e);
    	}
		return js;
    }
}
