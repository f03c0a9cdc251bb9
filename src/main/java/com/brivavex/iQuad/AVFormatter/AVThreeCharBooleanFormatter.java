/*
 * Converts a three-byte record to and from AVFormatterData, and builds the same data from text.
 * The record is an enabled byte followed by a two-byte unsigned little-endian value. A nonzero
 * byte 0 maps to AVFlagEnabled and zero maps to AVFlagDisabled. decimalDigits only sets how many
 * places the value text shows, and the number itself is not scaled.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVThreeCharBooleanFormatter extends AVFormatter {

    public AVThreeCharBooleanFormatter( Integer pDecimalDigits )
    {
        decimalDigits = pDecimalDigits;
    }
    public AVThreeCharBooleanFormatter( int pDecimalDigits )
    {
        decimalDigits = pDecimalDigits;
    }
	
    @Override
	public AVFormatterData dataFromStrings2( String pValue, String pEnabled )
    {
        AVFormatterData formatter = new AVFormatterData();
    
        formatter.value = pValue;
        formatter.flags = AVFormatter.AVFlagDisabled;
        // Only the exact text "true" enables, and a null pEnabled throws NullPointerException.
        if( pEnabled.equals("true") )
        {
            formatter.flags = AVFormatter.AVFlagEnabled;
        }
        return formatter;
    }
    
    @Override
	public AVFormatterData dataFromAV( byte[] av )
    {
        int i;
        long tmp;
        long mult = 1;
        long ui = 0;
        int flag = 0; 
        AVFormatterData formatter = new AVFormatterData();
        
        // A null av yields the value 0 and the disabled flag.
        if( av != null )
        {
            flag = av[0];                   // enabled flag
            for( i = 1; i<3; i++ )  // value is packed in bytes 1 and 2
            {
                tmp = av[i];
                tmp = (0xff & tmp)*mult; mult = mult << 8; // work with unsigned bytes
                ui += tmp;
            }
        }
        String strFormat = new String();
        strFormat = String.format("%%.%df", decimalDigits );
        formatter.value = String.format( strFormat, (double) ui);
        formatter.flags = AVFormatter.AVFlagDisabled;
        if( flag != 0 )
        {
            formatter.flags = AVFormatter.AVFlagEnabled;
        }
        return formatter;
    }
    
    @Override
	public byte[] allocAVFromFormatterData( AVFormatterData data )
    {
        int byteNum;
        Integer iTemp;
        byte[] formattedAV = new byte[3];
    
        // The flags must equal AVFlagEnabled exactly, so any other value, including one with
        // further bits set, writes 0.
        formattedAV[0] = (byte)(data.flags == AVFormatter.AVFlagEnabled ? 1 : 0 );
        // data.value must be whole-number text: "300" works, but "300.0" throws
        // NumberFormatException.
        iTemp = new Integer(data.value);
        
        // The low byte comes first, so 300 gives 0x2C at byte 1 and 0x01 at byte 2, and values
        // above 65535 lose their high bits.
        for( byteNum = 0; byteNum < 2; byteNum++ )
        {
            formattedAV[byteNum + 1] = (byte)(iTemp%256);
            iTemp = iTemp/256;
        }
        return formattedAV;
    }
}
