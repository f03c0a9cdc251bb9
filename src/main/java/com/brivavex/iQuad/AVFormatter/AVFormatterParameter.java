/*
 * Carries a formatter type together with a scale factor, an offset and decimal digits; it
 * overrides no conversion, so its conversion methods return null from the base.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVFormatterParameter extends AVFormatter {
	public AVFormatterType type;
	
	  public AVFormatterParameter( AVFormatterType pFormatterType, float pMultiplyFactor, float pOffset, Integer pDecimalDigits )
	    {
		super();
		this.type = pFormatterType;
	        multiplyFactor = pMultiplyFactor;
	        offset = pOffset;
	        decimalDigits = pDecimalDigits;
	    }
}
