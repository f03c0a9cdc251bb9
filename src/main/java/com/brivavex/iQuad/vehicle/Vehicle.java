/*
 * Wraps one vehicle's description map and exposes its parameter lists and single parameters as
 * QuadAttribute objects. Each getter reads the info map anew and builds fresh attributes through
 * loadAttributes. Edits to the returned objects are therefore not stored back into info.
 */
package com.brivavex.iQuad.vehicle;

import com.brivavex.iQuad.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class Vehicle {

	public Vehicle () {
		this.name = null;
		this.url = null;
		this.version = null;
		this.DTC = null;
		this.info = null;
		this.updateAvailable = new Boolean(false);
	}
	
	/**
	 * seedInfo is kept as info without copying; the list getters require it to contain a
	 * "parameters" map.
	 */
	public Vehicle ( HashMap<Object, Object> seedInfo ) {
		this.name = (String)seedInfo.get("vehicle");
		this.url = (String)seedInfo.get("url");
		this.version = (String)seedInfo.get("version");
		this.DTC = (String)seedInfo.get("DTC");			
		this.smarty = (String)seedInfo.get("smarty");
		this.info = seedInfo;
		this.updateAvailable = new Boolean(false);
	}
	
    /**
     * Orders vehicles by name; both names must be non-null.
     */
    public int compare(Vehicle v2) {
       return this.name.compareTo(v2.name);
    }
	
    /**
     * Builds attributes from the named list inside parameters. A missing list gives an empty
     * result, but a missing parameters map throws NullPointerException. "categories" reads the
     * sensor list and keeps entries that have a category, while "sensors" keeps only those without
     * one, so the two results split the sensor list between them. For example, sensors with
     * categories null, "Engine", null give two sensors and one category.
     */
    private ArrayList<QuadAttribute> getParamArray(String arrayName) {
		ArrayList<QuadAttribute> attrList = new ArrayList<QuadAttribute>();
	
		HashMap paramMap = (HashMap)info.get("parameters");
		
		// Categories come from the sensor list; only entries with a category are kept
		String tmpArrayName = arrayName;
		if (arrayName.equals("categories")) {
			tmpArrayName = "sensors";
		}
		
		ArrayList<Object> attrMapList = (ArrayList<Object>)paramMap.get(tmpArrayName);
		if (attrMapList != null) {
			for (int i = 0; i < attrMapList.size(); i++) {
				boolean addAttribute = true;
				
				HashMap<Object, Object> attrMap = (HashMap<Object, Object>)attrMapList.get(i);
				QuadAttribute qattr = new QuadAttribute();
				qattr.loadAttributes(attrMap);
				// When both the viZion and smarty flags are set, the attribute whose aid matches
				// WARM_UP_MODE_AID is dropped for vehicles with no powerLevel parameter.
				if (MainActivity.viZion) {
					if (MainActivity.smarty && qattr.aid == MainActivity.WARM_UP_MODE_AID) {
						if (getPowerLevel() == null) {
							addAttribute = false;
						}
					}
				}
				if (arrayName.equals("sensors") && qattr.category != null) {
					addAttribute = false;
				}
				if (arrayName.equals("categories") && qattr.category == null) {
					addAttribute = false;
				}
				
				if (addAttribute) {
					attrList.add(qattr);
				}
			}
		}
		return attrList;
    }
    
    public ArrayList<QuadAttribute> getSensors() {
    	return getParamArray("sensors");
    }

    public ArrayList<QuadAttribute> getCategories() {
    	return getParamArray("categories");
    }    
	
    public ArrayList<QuadAttribute> getTuning() {
    	return getParamArray("tuninig");
    }
	
    // Returns the tuning attribute with the given aid, or null if there is none
    public QuadAttribute getTuning(int aid) {
    	QuadAttribute retVal = null;
    	ArrayList<QuadAttribute> attrList = getParamArray("tuninig");
    	for (int i = 0; i < attrList.size(); i++) {
    		QuadAttribute qa = attrList.get(i);
    		if (qa.aid == aid) {
    			retVal = qa;
    			break;
    		}
    	}
    	return retVal;
    }
	
    public ArrayList<QuadAttribute> getSettings() {
    	return getParamArray("settings");
    }

    /**
     * Returns null when info has no parameters map or no entry under attrName, so callers such as
     * getPowerLevel return null for a vehicle that lacks that parameter.
     */
    private QuadAttribute getParameterMap(String attrName) {
	
    	QuadAttribute qattr = null;
    	
		HashMap paramMap = (HashMap)info.get("parameters");
		
		if (paramMap != null) {
			HashMap<Object, Object> attrMap = (HashMap<Object, Object>)paramMap.get(attrName);
			if (attrMap != null) {
				qattr = new QuadAttribute();
				qattr.loadAttributes(attrMap);
			}
		}
    	
    	return qattr;
    }
    	
    public QuadAttribute getCurrentGear() { 
    	return getParameterMap("currentGear");
	}
	
	public QuadAttribute getPowerLevel() { 
    	return getParameterMap("powerLevel");
	}			
	
	public QuadAttribute getTorqueLock() {
    	return getParameterMap("torqueLock");
	}
	
	public QuadAttribute getSootReg() {
    	return getParameterMap("sootReg");
	}
	
	public QuadAttribute getSoxReg() {
    	return getParameterMap("soxReg");
	}
	
	public String name;
	public String url;
	public String version;
	public String DTC;
	public String smarty;
	
	public Boolean updateAvailable;
	public HashMap<Object, Object> info;

}
