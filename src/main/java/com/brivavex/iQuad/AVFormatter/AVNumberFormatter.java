/*
 * Converts between a four-byte unsigned little-endian raw number and scaled display text.
 * dataFromAV computes raw * multiplyFactor + offset and prints it with decimalDigits places, and
 * allocAVFromFormatterData undoes that scaling and writes the four bytes back. Both directions use
 * the same three scaling fields set by the constructor.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVNumberFormatter extends AVFormatter {
    

    public AVNumberFormatter( Float pOffset, Float pMultiplyFactor, Integer pDecimalDigits )
    {	super();
        offset = pOffset;
        multiplyFactor = pMultiplyFactor;
        decimalDigits = pDecimalDigits;
    }
    public AVNumberFormatter( double pOffset, double pMultiplyFactor, int pDecimalDigits )
    {
        offset = (float) pOffset;
        multiplyFactor = (float) pMultiplyFactor;
        decimalDigits = pDecimalDigits;
    }
	
    @Override
	public AVFormatterData dataFromAV( byte[] av )
    {
        int i;
        long tmp;
        long mult = 1;
        double ui = 0;
        AVFormatterData formatter = new AVFormatterData();
        String strFormat = new String();
        
        // av[0] is the lowest byte, and av must hold four bytes or this throws. A raw 500 with
        // factor 0.1, offset 0 and 1 digit gives "50.0".
        for( i = 0; i<4; i++ )
        {
            tmp = av[i];
            tmp = (0xff & tmp)*mult; mult = mult << 8; // work with unsigned bytes
            ui += tmp;
        }
        ui *= multiplyFactor;
        ui += offset;
        formatter.fValue = new Float (ui);
        // %% is a literal percent, so decimalDigits 2 builds the pattern "%.2f"; the output uses
        // the default locale's decimal separator.
        strFormat = String.format("%%.%df", decimalDigits );
        formatter.value = String.format(strFormat,ui);
        
        return formatter;
    }
    
    @Override
    public byte[] allocAVFromFormatterData( AVFormatterData data )
    {
        int byteNum;
        long iTemp;
        Double fTemp;
        byte[] formattedAV = new byte[4];
    
        fTemp = new Double(data.value);
        // This inverts the display scaling and rounds to the nearest step, so 10.0 gives 500 although
        // the float factor 0.1 makes the quotient 499.99999. Text must be dot-decimal, or new Double
        // throws NumberFormatException.
        iTemp = Math.round((fTemp.doubleValue()-offset.floatValue())/multiplyFactor.floatValue());
        
        // The bytes are written least significant first, matching dataFromAV, so 500 gives 0xF4,
        // 0x01, 0, 0; any bits beyond four bytes are dropped.
        for( byteNum = 0; byteNum < 4; byteNum++ )
        {
            formattedAV[byteNum] = (byte)(iTemp%256);
            iTemp = iTemp/256;
        }
        return formattedAV;
    }
}
