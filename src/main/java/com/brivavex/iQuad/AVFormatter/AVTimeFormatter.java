/*
 * Converts a four-byte duration, with hours low byte first in bytes 0 and 1, minutes in byte 2 and
 * seconds in byte 3, to text such as " 300:05:09". allocAVFromFormatterData ignores its argument
 * and encodes the hrs, mins and secs fields. It therefore writes whatever the constructor or the
 * last dataFromAV call left in them.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVTimeFormatter extends AVFormatter {
	Integer hrs = new Integer (0);
	Integer mins = new Integer (0);
	Integer secs = new Integer (0);
	
	public AVTimeFormatter() { super(); }
	public AVTimeFormatter( int hours, int minutes, int seconds) {
		super();
		hrs    = hours;
		mins   = minutes;
		secs   = seconds;
	}

    @Override
	public AVFormatterData dataFromAV( byte[] av )
    {
    	AVFormatterData formatter = new AVFormatterData();
    	
    	hrs    =  ((av[0] & 0xff) + (av[1] & 0xff)*256); // hours are stored low byte first
    	mins   = av[2] & 0xff;
    	secs   = av[3] & 0xff;
    	
    	formatter.value = String.format("%4d:%02d:%02d", hrs, mins, secs);
        return formatter;
    }
    
    @Override
	public byte[] allocAVFromFormatterData( AVFormatterData data )
    {
    	byte[] formattedAV = {
		        (byte)(hrs & 0xff) ,
    	        (byte)((hrs/256) & 0xff),
                (byte)(mins & 0xff),
                (byte)(secs & 0xff)				
		};        
        return formattedAV;
    }

   
}
