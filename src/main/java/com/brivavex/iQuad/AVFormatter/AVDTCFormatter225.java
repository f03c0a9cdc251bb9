package com.brivavex.iQuad.AVFormatter;

import java.util.ArrayList;

public class AVDTCFormatter225 extends AVFormatter {
	
	public AVDTCFormatter225() {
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
		ArrayList<Object> DTCData = new ArrayList<Object>();	// An ArrayList to store the DTC
		
    	/* The number of DTCs stored is (n - 1)/2; 
    	 * Coding for DTC: 
    	 * The first 2 bits indicate type as follows, 
    	 * 				00 - P  = system type powertrain 
    	 * 				01 - C  = system type chassis  
    	 * 				10 - B  = system type body 
    	 * 				11 - U  = system type network 
    	 * The remaining bits of DTC are the DTC code.
    	 */
		if (av != null) { 
        	// Codes follow av[0] in byte pairs from av[1]. For example, av[0] = 5 gives two codes
        	// and av[0] = 13 gives six, the cap.
        	dtcCount = (av[0] - 1)/2;
			if (dtcCount >=  6)  
				dtcCount = 6; 
			
			for (i = 0; i < dtcCount; i++) {  
				if ((av[1+i*2] & 0xC0) == 0x00) systemType = "P";							// Determine system type	
				else if ((av[1+i*2] & 0xC0) == 0x40) systemType = "C";						// Determine system type
				else if ((av[1+i*2] & 0xC0) == 0x80) systemType = "B";						// Determine system type
				else if ((av[1+i*2] & 0xC0) == 0xC0) systemType = "U";						// Determine system type
																							// Dtc codes
				tmp1 = (av[1+i*2] & 0x30)/0x10; 
				tmp2 = av[1+i*2] & 0x0F; 
				tmp3 = (av[2+i*2] & 0xF0)/0x10; 
				tmp4 = av[2+i*2] & 0x0F;
				// The pair decodes as in AVDTCFormatter224, so 0x41 0x23 gives "C0123".
				strDTC = String.format("%s%d%d%d%d", systemType, tmp1, tmp2, tmp3, tmp4);
				DTCData.add(i, strDTC);
			}						
		}// End if (av != null) 
		// value stays unset, and the bare code list goes straight into additionalData. A null av
		// gives an empty list.
		formatterData.additionalData = DTCData;
		return formatterData;
	}
}
