package com.brivavex.iQuad.AVFormatter;

/**
 * The formatter kinds, in the order of the type codes QuadAttribute reads from "formatter".
 */
public enum AVFormatterType {
	AVFormatterTypeSimple,
	AVFormatterTypeBoolean,
	AVFormatterTypeGear,
	AVFormatterTypePowerLevelFormatter,
	AVFormatterTypeTwoCharBoolean,
	AVFormatterTypeTwoCharGear,
	AVFormatterTypeThreeCharBoolean,
	AVFormatterTypeThreeCharTurbo,
	AVFormatterTypeDriveTrainInfo,
	AVFormatterTypeVehicleSpeed,
	AVFormatterTypeTime
}
