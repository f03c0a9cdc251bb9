/*
 * Decodes a speed as AVNumberFormatter does, then scales it by the ratio of the current tire size
 * to the stock tire size. Both sizes are static strings shared by every instance and set through
 * the static setters. They are parsed again on each dataFromAV call. Encoding is inherited
 * unchanged, so it does not undo the tire ratio.
 */
package com.brivavex.iQuad.AVFormatter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class AVVehicleSpeedFormatter extends AVNumberFormatter {
	/**
	 * Both sizes default to "1", which gives a ratio of 1 until a setter changes them.
	 */
	public static String CURRENT_TIRE_SIZE = new String("1");
    public static String STOCK_TIRE_SIZE = new String("1");

    public static void setCurrentTireSize( String tireSize)
    {
        CURRENT_TIRE_SIZE = tireSize;
    }
    
    public static void setStockTireSize( String tireSize)
    {
    	STOCK_TIRE_SIZE = tireSize;
    }
    
    public static String getCurrentTireSize()
    {
        return CURRENT_TIRE_SIZE;
    }
    
    public static String getStockTireSize()
    {
        return STOCK_TIRE_SIZE;
    }
    

    public AVVehicleSpeedFormatter (Float pOffset, Float pMultiplyFactor, Integer pDecimalDigits ) 
    {
    	super(pOffset, pMultiplyFactor, pDecimalDigits);
        offset = pOffset;
        multiplyFactor = pMultiplyFactor;
        decimalDigits = pDecimalDigits;
    }
    public AVVehicleSpeedFormatter( double pOffset, double pMultiplyFactor, int pDecimalDigits )
    {
    	super(pOffset, pMultiplyFactor, pDecimalDigits);
        offset = (float) pOffset;
        multiplyFactor = (float) pMultiplyFactor;
        decimalDigits = pDecimalDigits;
    }
	
    @Override
	public AVFormatterData dataFromAV( byte[] av )
    {
    	AVFormatterData formatter = super.dataFromAV(av);
    	Float currentTireSize, stockTireSize;
    	Float value;
    	NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault ());
        String strFormat = new String();
        
		// Each size is tried as dot-decimal text, then with the default locale's number format,
		// and falls back to 0 when neither parses.
		try {
			currentTireSize = new Float(CURRENT_TIRE_SIZE);        	
		} catch (NumberFormatException e) {
			try {
				Number number = numberFormat.parse(CURRENT_TIRE_SIZE);
				currentTireSize = number.floatValue();
            } catch (ParseException e1) {
            	currentTireSize = (float) 0;
            }
		}
		
		try {
			stockTireSize = new Float(STOCK_TIRE_SIZE);        	
		} catch (NumberFormatException e) {
			try {
				Number number = numberFormat.parse(STOCK_TIRE_SIZE);
				stockTireSize = number.floatValue();
            } catch (ParseException e1) {
            	stockTireSize = (float) 0;
            }
		}
		
		// The speed is reparsed from the superclass text, so it is already rounded to
		// decimalDigits before the ratio applies.
		try {
			value = new Float(formatter.value);        	
		} catch (NumberFormatException e) {
			try {
				Number number = numberFormat.parse(formatter.value);
				value = number.floatValue();
            } catch (ParseException e1) {
            	value = (float) 0;
            }
		}
		// For example, "60.0" with current "33" and stock "31" gives 60 * 33 / 31 ≈ 63.87, shown
		// as "63.9" with one digit. A stock size of 0 makes the float ratio infinite, or NaN when
		// both sizes are 0.
		value = value * (currentTireSize/stockTireSize);
		formatter.fValue = new Float (value);
		strFormat = String.format("%%.%df", decimalDigits );
		formatter.value = String.format(strFormat,value);
    	
        return formatter;
    }
}
