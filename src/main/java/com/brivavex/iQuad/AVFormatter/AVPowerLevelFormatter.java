/*
 * Decodes a four-byte unsigned little-endian number and shows it whole in both value and fValue,
 * setting AVFlagEnabled when its lowest bit is 1 and AVFlagDisabled otherwise.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVPowerLevelFormatter extends AVFormatter {

    @Override
	public AVFormatterData dataFromAV( byte[] av )
    {
        int i;
        long tmp;
        long mult = 1;
        long value = 0;
        AVFormatterData formatterData = new AVFormatterData();
        String result;

    
        for( i = 0; i < 4; i++ )
        {
            tmp = av[i];
            tmp = (0xff & tmp)*mult; mult = mult << 8; // work with unsigned bytes
            value += tmp;
        }
        
        // Odd values enable, so 3 is enabled and 4 is disabled.
        if(( value & 1) == 1 )
        {
            formatterData.flags = AVFormatter.AVFlagEnabled;
        }
        else
        {
            formatterData.flags = AVFormatter.AVFlagDisabled;
        }
        result = String.format("%d", value );
        formatterData.value = result;
        formatterData.fValue = new Float( value );
        return formatterData;
    }
}
