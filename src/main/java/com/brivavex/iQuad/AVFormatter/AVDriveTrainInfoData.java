package com.brivavex.iQuad.AVFormatter;

/**
 * The drive train fields AVDriveTrainInfoFormatter reads from and writes to the AV bytes; the tire
 * size travels as the formatter data's value.
 */
public class AVDriveTrainInfoData {
	public int numberOfCharacters;
	public int transmissionID;
	public int rearEndRatio;
	public int vehicleSelection;
}
