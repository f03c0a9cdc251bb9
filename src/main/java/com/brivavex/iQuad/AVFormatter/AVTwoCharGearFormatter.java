/*
 * Converts a two-byte record, an option byte and a one-byte threshold, to and from AVFormatterData
 * with three states: 1 is AVFlagEnabled, 2 is AVFlagHalfEnabled and 0 is AVFlagDisabled.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVTwoCharGearFormatter extends AVFormatter {

    @Override
	public AVFormatterData dataFromStrings2( String pValue, String pEnabled )
    {	
        AVFormatterData formatter = new AVFormatterData();
        Integer enabled;
    
        formatter.value = pValue;
        // pEnabled must be integer text: "1" and "2" map as above, any other number disables, and
        // non-numeric text throws NumberFormatException.
        enabled = new Integer(pEnabled);
        switch( enabled )
        {
            case 1:
                formatter.flags = AVFormatter.AVFlagEnabled;
                break;
            case 2:
                formatter.flags = AVFormatter.AVFlagHalfEnabled;
                break;
            default:
                formatter.flags = AVFormatter.AVFlagDisabled;
                break;
        }
        return formatter;
    }
    
    @Override
	public AVFormatterData dataFromAV( byte[] av )
    {
        AVFormatterData formatter = new AVFormatterData();
        long option = 0;
        long threshold = 0;
        
        if( av != null )
        {
            option = av[0];
            // The threshold byte is signed, so it lies in the range -128 to 127.
            threshold = av[1];
        }
        formatter.value = String.format("%.0f", (double) threshold );
        formatter.flags = AVFormatter.AVFlagDisabled;
        // Any nonzero option other than 1 decodes as half enabled, so a byte of 3 is written back
        // as 2.
        if( option != 0 )
        {
            formatter.flags = option == 1 ? AVFormatter.AVFlagEnabled : AVFormatter.AVFlagHalfEnabled;
        }
        return formatter;
    }
    
    @Override
	public byte[] allocAVFromFormatterData( AVFormatterData data )
    {
        byte[] formattedAV = new byte[2];
        Integer iTemp;
    
        formattedAV[0] = (byte)(data.flags == AVFormatter.AVFlagEnabled ? 1 : (data.flags == AVFormatter.AVFlagHalfEnabled ? 2 : 0 ));
        iTemp = new Integer(data.value);
        // Only the low eight bits of the value are kept.
        formattedAV[1] = (byte)(iTemp & 0xff);
        return formattedAV;
    }
}
