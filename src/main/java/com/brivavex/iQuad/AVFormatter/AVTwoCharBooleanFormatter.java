/*
 * Converts a two-byte record, an enabled byte and a one-byte value, to and from AVFormatterData,
 * and builds the same data from text where only "true" enables.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVTwoCharBooleanFormatter extends AVFormatter {

    @Override
	public AVFormatterData dataFromStrings2( String pValue, String pEnabled )
    {
    
        AVFormatterData formatter = new AVFormatterData();
        
        formatter.value = pValue;
        formatter.flags = AVFormatter.AVFlagDisabled;
        if( pEnabled.equals("true") )
        	formatter.flags = AVFormatter.AVFlagEnabled;
        return formatter;
    }
    
    @Override
	public AVFormatterData dataFromAV( byte[] av )
    {
    
        AVFormatterData formatter = new AVFormatterData();
        long ui = 0;
        int flag = 0;
        
        if( av != null )
        {
            flag = av[0];
            // The value byte is read as signed, so decoded values lie in the range -128 to 127.
            ui = av[1];
        }
        formatter.value = String.format("%.0f", (double) ui );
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
        byte[] formattedAV = new byte[2];
        Integer iTemp;
    
        // Only flags equal to AVFlagEnabled write 1, and everything else writes 0.
        formattedAV[0] = (byte)(data.flags == AVFormatter.AVFlagEnabled ? 1 : 0 );
        iTemp = new Integer(data.value);
        // Only the low eight bits are kept, so 300 is written as 44; data.value must be
        // whole-number text.
        formattedAV[1] = (byte)(iTemp & 0xff);
        return formattedAV;
    }
}
