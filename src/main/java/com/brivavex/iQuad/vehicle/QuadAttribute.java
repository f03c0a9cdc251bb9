/*
 * Turns one attribute description map from vehicle data into a typed display attribute, and can
 * write that attribute back out as JSON. loadAttributes reads each known key into a public field
 * and fills defaults for the numeric and boolean ones. It then picks a formatter object from the
 * formatter code, passing it offset, multiplyFactor and decimalDigits where that formatter takes
 * them. Unit codes are shortened through a lookup table that the constructor fills before any
 * load. toJSON emits the non-null fields, writing numbers and booleans as their string forms.
 */
package com.brivavex.iQuad.vehicle;

import android.util.Log;

import com.brivavex.iQuad.AVFormatter.AVBooleanFormatter;
import com.brivavex.iQuad.AVFormatter.AVDriveTrainInfoFormatter;
import com.brivavex.iQuad.AVFormatter.AVFormatter;
import com.brivavex.iQuad.AVFormatter.AVGearFormatter;
import com.brivavex.iQuad.AVFormatter.AVNumberFormatter;
import com.brivavex.iQuad.AVFormatter.AVPowerLevelFormatter;
import com.brivavex.iQuad.AVFormatter.AVThreeCharBooleanFormatter;
import com.brivavex.iQuad.AVFormatter.AVThreeCharTurboFormatter;
import com.brivavex.iQuad.AVFormatter.AVTimeFormatter;
import com.brivavex.iQuad.AVFormatter.AVTwoCharBooleanFormatter;
import com.brivavex.iQuad.AVFormatter.AVTwoCharGearFormatter;
import com.brivavex.iQuad.AVFormatter.AVVehicleSpeedFormatter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONStringer;

public class QuadAttribute {
   	
	/**
	 * Maps unit codes from the data to the text shown beside values; it is static, so every
	 * construction of a QuadAttribute refills and replaces the one shared table.
	 */
	private static HashMap shortUnitDescriptions;
    
	private void initialize() {
		
		this.shortUnitDescriptions = new HashMap<String, String>();
		
		this.shortUnitDescriptions.put("DEGF", "°F");
		this.shortUnitDescriptions.put("PSI", "PSI");
		this.shortUnitDescriptions.put("PERC", "%");
		this.shortUnitDescriptions.put("DEG", "°");
		this.shortUnitDescriptions.put("", "");
		this.shortUnitDescriptions.put("RPM", "RPM");
		this.shortUnitDescriptions.put("USEC", "microseconds");
		this.shortUnitDescriptions.put("SEC", "SEC");
		this.shortUnitDescriptions.put("INCHES", "INCHES");
		
	}
	
    /**
     * The table must exist before loadAttributes runs, since the unit lookup reads it.
     */
    public QuadAttribute() {
    	initialize();
    }
    
    /**
     * Codes held in formatterType; loadAttributes maps each of 0 to 10 to one formatter class, and
     * uses 0 when the map has no formatter key.
     */
    public static final int  AVFormatterTypeSimple = 0,
    AVFormatterTypeBoolean = 1,
    AVFormatterTypeGear = 2,
    AVFormatterTypePowerLevelFormatter = 3,
    AVFormatterTypeTwoCharBoolean = 4,
    AVFormatterTypeTwoCharGear = 5,
    AVFormatterTypeThreeCharBoolean = 6, 
    AVFormatterTypeThreeCharTurbo = 7, 
    AVFormatterTypeDriveTrainInfo = 8, 
    AVFormatterTypeVehicleSpeed = 9, 
    AVFormatterTypeTime = 10;
    
    /**
     * Codes for warningRule; loadAttributes stores the rule as given and uses 0 when the key is
     * absent, without checking it against this range.
     */
    public static final int
		WARNING_RULE_NONE = 0,
		WARNING_RULE_GREATER_OR_EQUAL = 1,
		WARNING_RULE_LESS_OR_EQUAL = 2,
		WARNING_RULE_GREATER = 3,
		WARNING_RULE_LESS = 4;
    

    /**
     * Fills this attribute from one entry of a vehicle parameter list. Only category is reset
     * first, so loading a second map into the same object keeps name, unit, minmax, aid,
     * additionalUnit and the option lists from the first map wherever the second lacks those keys.
     * Numeric values are parsed from their toString text, so a number or a numeric string both
     * work, while non-numeric text throws NumberFormatException.
     */
    public void loadAttributes(HashMap<Object, Object> attrMap) {

		
		if (attrMap.containsKey("name")) {
			this.name = (String)attrMap.get("name");
		}
		
		this.category = null;
		if (attrMap.containsKey("category")) {
			this.category = (String)attrMap.get("category");
		}
		
		if (attrMap.containsKey("unit")) {
			// Lookup example: "PERC" becomes "%" and "DEGF" becomes "°F"; a code not in the table
			// yields null and falls through to the next line.
			this.unit = (String)shortUnitDescriptions.get(attrMap.get("unit"));
            // Units without a short description are kept as given
            if(unit == null) unit = new String((String)attrMap.get("unit"));
		}
		
		if (attrMap.containsKey("minmax")) {
			this.minmax = (String)attrMap.get("minmax");
		}
		
		// Unlike the other numbers, aid is cast straight to String, so the map must hold it as
		// text; a stored Integer would throw ClassCastException.
		if (attrMap.containsKey("aid")) {
			this.aid = new Integer((String)attrMap.get("aid"));
		}
		
		if (attrMap.containsKey("decimalDigits")) {
			this.decimalDigits = new Integer(attrMap.get("decimalDigits").toString());
		} else {
			this.decimalDigits = new Integer(0);
		}
		
		if (attrMap.containsKey("warningValue")) {
			this.warningValue = new Integer(attrMap.get("warningValue").toString());
		} else {
			this.warningValue = new Integer(0);
		}
		
		if (attrMap.containsKey("warningRule")) {
			this.warningRule = new Integer(attrMap.get("warningRule").toString());
		} else {
			this.warningRule = new Integer(0);
		}
		
		// An absent code defaults to 0, so the simple number formatter is used.
		if (attrMap.containsKey("formatter")) {
			this.formatterType = new Integer(attrMap.get("formatter").toString());
		} else {
			this.formatterType = new Integer(0);
		}
		
		if (attrMap.containsKey("offset")) {
			this.offset = new Integer(attrMap.get("offset").toString());
		} else {
			this.offset = new Integer(0);
		}
		          						
		if (attrMap.containsKey("minValue")) {
			this.minValue = new Float(attrMap.get("minValue").toString());
		} else {
			this.minValue = new Float(0);
		}          						

		// Without explicit bounds the range is 0 to 100.
		if (attrMap.containsKey("maxValue")) {
			this.maxValue = new Float(attrMap.get("maxValue").toString());
		} else {
			this.maxValue = new Float(100);
		}          						

		if (attrMap.containsKey("additionalUnit")) {
			this.additionalUnit = (String)attrMap.get("additionalUnit");
		}

		if (attrMap.containsKey("additionalMinValue")) {
			this.additionalMinValue = new Float(attrMap.get("additionalMinValue").toString());
		} else {
			this.additionalMinValue = new Float(0);
		}
		
		if (attrMap.containsKey("additionalMaxValue")) {
			this.additionalMaxValue = new Float(attrMap.get("additionalMaxValue").toString());
		} else {
			this.additionalMaxValue = new Float(0);
		}
		
		// Defaults to 1, the neutral factor, and is handed to the number and vehicle speed
		// formatters.
		if (attrMap.containsKey("multiplyFactor")) {
			this.multiplyFactor = new Float(attrMap.get("multiplyFactor").toString());
		} else {
			this.multiplyFactor = new Float(1);
		}

		if (attrMap.containsKey("toggable")) {
			// Boolean(String) is true only for the text "true" in any letter case, so values such
			// as "1" or "yes" give false.
			this.toggable = new Boolean(attrMap.get("toggable").toString());
		} else {
			this.toggable = new Boolean(false);
		}
		
		// The option lists are the same list objects found in the map, cast without checking their
		// element types.
		if (attrMap.containsKey("options")) {
			this.options = (ArrayList)attrMap.get("options");
		}
		
		if (attrMap.containsKey("options1")) {
			this.options1 = (ArrayList)attrMap.get("options1");
		}
		
		if (attrMap.containsKey("optionValues")) {
			this.optionValues = (ArrayList)attrMap.get("optionValues");
		}
		
		if (attrMap.containsKey("optionValues1")) {
			this.optionValues1 = (ArrayList)attrMap.get("optionValues1");
		}

		// Runs last because the simple, three-char boolean and vehicle speed formatters take the
		// offset, factor and digit values parsed above. A code outside 0 to 10 matches no case and
		// leaves formatter as it was, which is null on a fresh object.
		switch (formatterType) {
		case AVFormatterTypeSimple:
			this.formatter = new AVNumberFormatter(offset, multiplyFactor, decimalDigits);
			break;
		case AVFormatterTypeBoolean:
			this.formatter = new AVBooleanFormatter();
			break;
		case AVFormatterTypeGear:
			this.formatter = new AVGearFormatter();
			break;
		case AVFormatterTypePowerLevelFormatter:
			this.formatter = new AVPowerLevelFormatter();
			break;
		case AVFormatterTypeTwoCharBoolean:
			this.formatter = new AVTwoCharBooleanFormatter();
			break;
		case AVFormatterTypeThreeCharBoolean:
			this.formatter = new AVThreeCharBooleanFormatter(decimalDigits);
			break;
		case AVFormatterTypeThreeCharTurbo:
			this.formatter = new AVThreeCharTurboFormatter();
			break;
		case AVFormatterTypeDriveTrainInfo:
			this.formatter = new AVDriveTrainInfoFormatter();
			break;
		case AVFormatterTypeTwoCharGear:
			this.formatter = new AVTwoCharGearFormatter();
			break;
		case AVFormatterTypeVehicleSpeed:
			this.formatter = new AVVehicleSpeedFormatter(offset, multiplyFactor, decimalDigits);
			break;
		case AVFormatterTypeTime:
			this.formatter = new AVTimeFormatter();
			break;
			
		}
	}
	
	public String name;
	public Integer aid;
	public String unit;
	public String additionalUnit;
	public String category;
	
	public String minmax;
	public Float minValue;
	public Float maxValue;
	public Float additionalMinValue;
	public Float additionalMaxValue;
	public Float multiplyFactor;
	public Integer offset;
	public Integer decimalDigits;
	
	public Integer warningValue;
	public Integer warningRule;
	public Integer formatterType;
	public Boolean enabled;
	
	public Boolean toggable;
	
	public ArrayList<String> options;
	public ArrayList<String> options1;
	public ArrayList<String> optionValues;
	public ArrayList<String> optionValues1;
	
	public AVFormatter formatter;

    /**
     * Builds a JSON object holding only the non-null fields, with keys matching those
     * loadAttributes reads. Integers, floats and the toggle flag are written as strings, which
     * loadAttributes parses back through toString. The formatter key holds the formatter object's
     * toString text rather than the formatterType code. If the stringer throws, the error is
     * logged and the partly built stringer is returned.
     */
    public JSONStringer toJSON() {
    	JSONStringer js = new JSONStringer();
    	try {
			js.object();
			
			if (name != null) {
				js.key("name");
				js.value(name);
			}

			if (aid != null) {
				js.key("aid");
				js.value(aid.toString());
			}
			
			if (category != null) {
				js.key("category");
				js.value(category);
			}
			
			if (unit != null) {
				js.key("unit");
				js.value(unit);
			}
			
			if (decimalDigits != null) {
				js.key("decimalDigits");
				js.value(decimalDigits.toString());
			}
			
			if (minValue != null) {
				js.key("minValue");
				js.value(minValue.toString());
			}
			
			if (maxValue != null) {
				js.key("maxValue");
				js.value(maxValue.toString());
			}
			
			if (minmax != null) {
				js.key("minmax");
				js.value(minmax.toString());
			}
			
			if (warningValue != null) {
				js.key("warningValue");
				js.value(warningValue.toString());
			}
			
			if (warningRule != null) {
				js.key("warningRule");
				js.value(warningRule.toString());
			}
			
			if (formatter != null) {
				js.key("formatter");
				js.value(formatter.toString());
			}			
			
			if (offset != null) {
				js.key("offset");
				js.value(offset.toString());
			}			
			
			if (additionalUnit != null) {
				js.key("additionalUnit");
				js.value(additionalUnit.toString());
			}			
			
			if (additionalMinValue != null) {
				js.key("additionalMinValue");
				js.value(additionalMinValue.toString());
			}			
			
			if (additionalMaxValue != null) {
				js.key("additionalMaxValue");
				js.value(additionalMaxValue.toString());
			}			
			
			if (multiplyFactor != null) {
				js.key("multiplyFactor");
				js.value(multiplyFactor.toString());
			}			
						
			if (toggable != null) {
				js.key("toggable");
				js.value(toggable.toString());
			}			
						
			// Each list becomes a JSON array of its strings in list order.
			if (options != null) {
				js.key("options");
				js.array();
				for(String tmp : options) {
					js.value(tmp); 	
				}
				js.endArray();
			}
			
			if (optionValues != null) {
				js.key("optionValues");
				js.array();
				for(String tmp : optionValues) {
					js.value(tmp); 	
				}
				js.endArray();
			}
			
			if (options1 != null) {
				js.key("options1");
				js.array();
				for(String tmp : options1) {
					js.value(tmp); 	
				}
				js.endArray();
			}
			
			if (optionValues1 != null) {
				js.key("optionValues1");
				js.array();
				for(String tmp : optionValues1) {
					js.value(tmp); 	
				}
				js.endArray();
			}
						
			js.endObject();
			
    	} catch (JSONException e) {
    		Log.e("iQuadDebug", "toJSON: Error Parsing", e);
    	}
		
		return js;
    }
}
