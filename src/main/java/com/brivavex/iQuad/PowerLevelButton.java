/*
 * ImageButton subclass that adds no behaviour; its three constructors pass straight to the
 * superclass, so it can be created in code or inflated from XML with or without a style.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class PowerLevelButton  extends ImageButton {

	public static final int POWER_LEVEL_MINUS_BUTTON = 2000;
	public static final int POWER_LEVEL_PLUS_BUTTON = 2001;
	public static final int POWER_LEVEL_MINUS_BUTTON_BKG = 2002;
	public static final int POWER_LEVEL_PLUS_BUTTON_BKG = 2003;

	public PowerLevelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PowerLevelButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PowerLevelButton(Context context) {
		super(context);
	}
}
