/*
 * Converts a six-byte drive-train record to and from AVFormatterData. The tire size becomes the
 * text value in tenths, while transmission ID, rear-end ratio and vehicle selection travel in an
 * AVDriveTrainInfoData held in additionalData. allocAVFromFormatterData writes the byte positions
 * that dataFromAV reads.
 */
package com.brivavex.iQuad.AVFormatter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class AVDriveTrainInfoFormatter extends AVFormatter {

	@Override
	public AVFormatterData dataFromAV(byte[] av) {
		AVFormatterData formatter = new AVFormatterData();
		long t;
		long mult = 1;
		long tireSize = 0;
		int numberOfCharacters = 0;
		int transmissionID = 0;
		int rearEndRatio = 0;
		int vehicleSelection = 0;
	
		if( av != null ) {
			// Bytes 0, 1, 2 and 5 are read as signed, so values above 127 come out negative; a
			// null av leaves every field 0 and the value "0.0".
			numberOfCharacters = av[0];
			transmissionID = av[1];
			rearEndRatio = av[2];
			vehicleSelection = av[5];
			// Bytes 3 and 4 hold the tire size low byte first, so 59 and 1 give 59 + 256 = 315,
			// shown as "31.5".
			for( int i = 0; i<2; i++ ) {  // I'm building the tireSize from the AV
				t = av[i + 3];
				t = (0xff & t)*mult; mult = mult << 8; // work with unsigned bytes
				tireSize += t;
			}
		}
		AVDriveTrainInfoData pData = new AVDriveTrainInfoData();
		
		pData.numberOfCharacters = numberOfCharacters;
		pData.transmissionID = transmissionID;
		pData.rearEndRatio = rearEndRatio;
		pData.vehicleSelection = vehicleSelection;
		formatter.additionalData = pData;
		formatter.value = String.format("%.1f", ((float)tireSize)/10.0);
		return formatter;
	}
	
	@Override
	public byte[] allocAVFromFormatterData(AVFormatterData data) {
		// data.additionalData must be an AVDriveTrainInfoData, or the cast throws
		// ClassCastException.
		AVDriveTrainInfoData pData = (AVDriveTrainInfoData) data.additionalData;
		int byteNum; 
	    int iTemp;
		byte[] formattedAV = new byte[6];
		Float fTemp;
		NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
		

		// String.format uses the default locale, so the value text may carry a decimal comma that
		// new Float rejects; the locale parse handles it, and unparsable text encodes as 0.
		try {
			fTemp = new Float(data.value);        	
		} catch (NumberFormatException e) {
			try {
				Number number = numberFormat.parse(data.value);
				fTemp = number.floatValue();
            } catch (ParseException e1) {
            	fTemp = (float) 0;
            }
		}
    	// "31.5" rounds to 315, written as 59 at byte 3 and 1 at byte 4.
    	iTemp = (int) Math.round(fTemp * 10.0);
    	
    	
        for( byteNum = 0; byteNum < 2; byteNum++ ) 
        {
            formattedAV[byteNum + 3] = (byte)(iTemp%256);
            iTemp = iTemp/256;
        }
        // Byte 0 is written as 6, not taken from numberOfCharacters.
        formattedAV[0] = 6;
        formattedAV[1] = (byte)(pData.transmissionID & 0xff); 
        formattedAV[2] = (byte)(pData.rearEndRatio & 0xff); 
        formattedAV[5] = (byte)(pData.vehicleSelection & 0xff); 
        
		return formattedAV;
	}
}
