package com.brivavex.iQuad.AVFormatter;

import java.util.ArrayList;

public class AVDTCFormatter224 extends AVFormatter {
	
	public AVDTCFormatter224() {
		super();
	}
	/* (non-Javadoc)
	 * @see com.brivavex.iQuad.AVFormatter.AVFormatter#dataFromAV(byte[])
	 */
	@Override
	public AVFormatterData dataFromAV(byte[] av) {
		int i, dtcCount = 0;				// dtc count
		int tmp1, tmp2, tmp3, tmp4;
		String strDTC = null;
		String systemType = "P";					// default system type
		AVFormatterData formatterData = new AVFormatterData();
		String numberOfDTC = "0";			// Initial number of DTCs
		String numberOfDTCReported = "0";	// Initial number of DTCs in the Delayed DTC List reported
		ArrayList<Object> DTCData = new ArrayList<Object>();	// An ArrayList to store the DTC
		
    	/* The number of DTC stored is @AV[1]; the number of delayed DTC reported is @AV[2]; 
    	 * Coding for DTC: 
    	 * The first 2 bits indicate type as follows, 
    	 * 				00 - P  = system type powertrain 
    	 * 				01 - C  = system type chassis  
    	 * 				10 - B  = system type body 
    	 * 				11 - U  = system type network 
    	 * The remaining bits of DTC are the DTC code.
    	 */
		if (av != null) { 
			// Bytes are signed, so stored counts of 128..255 render as negative text.
			numberOfDTC = new Integer(av[1]).toString();
			numberOfDTCReported = new Integer(av[2]).toString(); 			// at most 5 delayed DTCs are decoded
			dtcCount = av[2]; 
			// Each code takes two bytes starting at av[3], so five codes need av to hold at least
			// 13 bytes. A negative count skips the loop.
			if (dtcCount >=  5)  dtcCount = 5; 
			
			for (i=0; i<dtcCount; i++) {
				if ((av[3+i*2] & 0xC0) == 0x00) systemType = "P";							// Determine system type	
				else if ((av[3+i*2] & 0xC0) == 0x40) systemType = "C";						// Determine system type
				else if ((av[3+i*2] & 0xC0) == 0x80) systemType = "B";						// Determine system type
				else if ((av[3+i*2] & 0xC0) == 0xC0) systemType = "U";						// Determine system type
																							// Dtc codes
				tmp1 = (av[3+i*2] & 0x30)/0x10; 
				tmp2 = av[3+i*2] & 0x0F; 
				tmp3 = (av[4+i*2] & 0xF0)/0x10; 
				tmp4 = av[4+i*2] & 0x0F;
				// Example: bytes 0x41 0x23 give letter C, then digits 0, 1, 2, 3, so "C0123".
				strDTC = String.format("%s%d%d%d%d", systemType, tmp1, tmp2, tmp3, tmp4);
				DTCData.add(i, strDTC);
			}						
		}// End if (av != null) 
		
		// A null av still returns "0" here, with an empty code list and a reported count of "0".
		formatterData.value = numberOfDTC;			// Return the number of DTC stored
		AVDTCData224 additionalData224 = new AVDTCData224();
		additionalData224.setDTCData(DTCData);
		additionalData224.numberOfDTCReported = numberOfDTCReported;
		formatterData.additionalData = additionalData224;	// Return the number of DTC in the Delayed DTC List reported 
		return formatterData;
	}
}
