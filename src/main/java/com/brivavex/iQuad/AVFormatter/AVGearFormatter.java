/*
 * Maps a four-byte gear code, read as an unsigned little-endian number, to display text; only
 * value is set and no flags are set.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVGearFormatter extends AVFormatter {

    @Override
	public AVFormatterData dataFromAV( byte[] av )
    {
        int i;
        long tmp;
        long mult = 1;
        AVFormatterData formatterData = new AVFormatterData();
        long gear = 0;
        String result;
    
        // av must hold four bytes, because a null or shorter array throws.
        for( i = 0; i < 4; i++ )
        {
            tmp = av[i];
            tmp = (0xff & tmp)*mult; mult = mult << 8; // work with unsigned bytes
            gear += tmp;
        }
        // Codes 4 and 5 both show as gear 4.
        if( gear == 4 || gear == 5  )
        {
            result = "4";
        }
        else {
            // Codes 6 to 10 shift down by one, so 6 shows "5" and 10 shows "9".
            if( gear >= 6 && gear <= 10 )
            {
                result = String.format("%d", gear - 1 );
            }
            else {
                if( gear == 16 )
                {
                    result = "R";
                }
                else {
                    // Codes 240, 241 and 242 are the letter positions P, N and L, and code 16
                    // above is reverse.
                    if( gear == 240 )
                    {
                        result = "P";
                    }
                    else {
                        if( gear == 241 )
                        {
                            result = "N";
                        }
                        else {
                            if( gear == 242 )
                            {
                                result = "L";
                            }
                            else
                            {
                                // Any other code, such as 3 or 11, shows as its own number.
                                result =  String.format("%d", gear );
                            }
                        }
                    }
                }
            }
        }
        formatterData.value = result;
        return formatterData;
    }
}
