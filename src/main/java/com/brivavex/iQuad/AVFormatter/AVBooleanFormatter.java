/*
 * Turns a four-byte value into an on/off flag: any nonzero value sets AVFlagEnabled, zero sets
 * AVFlagDisabled, and the text value is always the fixed note "Refer to flags."
 */
package com.brivavex.iQuad.AVFormatter;

public class AVBooleanFormatter extends AVFormatter {
    @Override
	public AVFormatterData dataFromAV( byte[] av )
    {
        int i;
        long tmp;
        long mult = 1;
        long value = 0;
        AVFormatterData formatterData = new AVFormatterData();
    	
        // The bytes are summed least significant first, so av must hold at least four bytes; a
        // null or shorter array throws.
        for( i = 0; i < 4; i++ )
        {
            tmp = av[i];
            tmp = (0xff & tmp)*mult; mult = mult << 8; // work with unsigned bytes
            value += tmp;
        }
        if( value == 0 )
        {
            formatterData.flags = AVFormatter.AVFlagDisabled;
        }
        else
        {
            formatterData.flags = AVFormatter.AVFlagEnabled;
        }
        String result = "Refer to flags.";
        formatterData.value = result;
        return formatterData;
    }
}
