/*
 * Holds a list of decoded DTC code strings.
 */
package com.brivavex.iQuad.AVFormatter;

import java.util.ArrayList;

public class AVDTCData225 {
	public ArrayList<Object> DTCData;
	
	public AVDTCData225() {
		super();
		this.DTCData = new ArrayList<Object>();
	}

	public ArrayList<Object> getDTCData() {
		return DTCData;
	}

	public void setDTCData(ArrayList<Object> data225) {
		// This inserts rather than replaces: indices 0 to 5 of data225 must exist or get throws,
		// and entries already held shift right.
		for (int i = 0; i < 6; i++) {
			this.DTCData.add(i, data225.get(i));
		}	
	} //  0....5	
}
