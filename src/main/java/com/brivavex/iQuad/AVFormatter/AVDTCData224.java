/*
 * Holds the decoded delayed-DTC code strings together with the reported count as text, as
 * AVDTCFormatter224 fills them in.
 */
package com.brivavex.iQuad.AVFormatter;

import java.util.ArrayList;

public class AVDTCData224 {
	public ArrayList<Object> DTCData;
	public String numberOfDTCReported;
	
	public AVDTCData224() {
		super();
		
		this.DTCData = new ArrayList<Object>();
	}

	public ArrayList<Object> getDTCData() {
		return DTCData;
	}

	public void setDTCData(ArrayList<Object> newDTCData) {
		this.DTCData = newDTCData;
	}	
}
