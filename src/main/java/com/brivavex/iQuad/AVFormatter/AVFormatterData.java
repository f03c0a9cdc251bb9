package com.brivavex.iQuad.AVFormatter;

/**
 * One value passed between the AV bytes and the screens: the text shown, the AVFormatter flags,
 * the number behind the text and any formatter-specific extra.
 */
public class AVFormatterData {
	public String value;
	public int flags;
	// Starts at 0, since callers unbox it before a formatter has set it.
	public Float fValue = new Float(0);
	public Object additionalData;
}
