/*
 * Serves as the base for converters between raw AV byte arrays and AVFormatterData. Every
 * conversion here returns null, so a subclass overrides the ones it supports and callers get null
 * from the rest.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVFormatter {
	/**
	 * The scaling defaults are neutral: offset 0, factor 1 and no decimal places.
	 */
	public Float offset = new Float(0);
    public Float multiplyFactor = new Float(1);
    public Integer decimalDigits = new Integer(0);
    /**
     * Each flag is a distinct bit, so flags can be combined with |, as the turbo formatter does
     * with an enable flag and a mode flag.
     */
    public static final int AVFlagEnabled = 1 << 1;
    public static final int AVFlagHalfEnabled = 1 << 2;
    public static final int AVFlagEGTBased = 1 << 3;
    public static final int AVFlagTimerBased = 1 << 4;
    public static final int AVFlagDisabled = 1 << 0;
	
    public AVFormatterData dataFromStrings2( String pValue, String pEnabled )
    {
        return null;
    }
    public AVFormatterData dataFromStrings3( String pValue, String pEnabled, String pType )
    {
        return null;
    }
    public byte[] allocAVFromFormatterData( AVFormatterData data )
    {
        return null;
    }
    public AVFormatterData dataFromAV( byte[] av )
    {
        return null;
    }
}
