/*
 * Converts a three-byte turbo setting to and from AVFormatterData. Byte 0 packs an enabled bit and
 * a timer-based bit, and bytes 1 and 2 hold an unsigned value low byte first. The decoded flags
 * and the flags built from text always combine an enable flag with AVFlagTimerBased or
 * AVFlagEGTBased. allocAVFromFormatterData tests each bit by mask, so those combinations survive a
 * round trip.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVThreeCharTurboFormatter extends AVFormatter {

    @Override
	public AVFormatterData dataFromStrings3( String pValue, String pEnabled, String pOption )
    {
    
        AVFormatterData formatter = new AVFormatterData();

        formatter.value = pValue;
        formatter.flags = AVFormatter.AVFlagDisabled;
        // A null pEnabled or pOption throws NullPointerException.
        if( pEnabled.equals("true") ) 
        	formatter.flags = AVFormatter.AVFlagEnabled;
        // Option "1" selects timer based and any other text selects EGT based, so enabled with
        // option "1" gives 2 | 16 = 18.
        formatter.flags |= (pOption.equals("1") ? AVFormatter.AVFlagTimerBased : AVFormatter.AVFlagEGTBased );
        return formatter;
    }
    
    @Override
	public AVFormatterData dataFromAV( byte[] av )
    {
        int i;
        long tmp;
        long mult = 1;
        long ui = 0;
        long flags = 0;  
        boolean enabled, timerBased;
        AVFormatterData formatter = new AVFormatterData();
        
        // With a null av the flags stay 0, so the result is AVFlagDisabled | AVFlagEGTBased = 9
        // and the value "0".
        if( av != null )
        {
            flags = av[0];
            for( i = 1; i<3; i++ )  // value is packed in bytes 1 and 2
            {
                tmp = av[i];
                tmp = (0xff & tmp)*mult; mult = mult << 8; // work with unsigned bytes
                ui += tmp;
            }
        }
        
        // Only bits 0 and 1 of byte 0 count, so a byte 0 of 3 decodes as enabled and timer based.
        enabled = ((1 & flags) == 1) ? true : false;
        timerBased = ((2 & flags) == 2) ? true : false;
    
        formatter.value = String.format("%.0f", (double) ui );
        formatter.flags = (enabled ? AVFormatter.AVFlagEnabled : AVFormatter.AVFlagDisabled); 
        formatter.flags |= (timerBased ? AVFormatter.AVFlagTimerBased : AVFormatter.AVFlagEGTBased); 
        return formatter;
    }
    
    @Override
	public byte[] allocAVFromFormatterData( AVFormatterData data )
    {
        int byteNum;
        Integer iTemp;
        byte[] formattedAV = new byte[3];
    
        // byte 0 is a bit field: bit 0 = enabled, bit 1 = timer based
        formattedAV[0] = (byte)((data.flags & AVFormatter.AVFlagEnabled) == AVFormatter.AVFlagEnabled ? 1 : 0 );
        // Flags of 18 write byte 0 as 1 | 2 = 3.
        formattedAV[0] |=(byte)((data.flags & AVFormatter.AVFlagTimerBased) == AVFormatter.AVFlagTimerBased ? 2 : 0 );
        // data.value must be whole-number text, or new Integer throws NumberFormatException.
        iTemp = new Integer( data.value );
        
        for( byteNum = 0; byteNum < 2; byteNum++ )
        {
            formattedAV[byteNum + 1] = (byte)(iTemp%256);
            iTemp = iTemp/256;
        }
        return formattedAV;
    }
}
