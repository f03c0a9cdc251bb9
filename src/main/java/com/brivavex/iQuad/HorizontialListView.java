package com.brivavex.iQuad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gauge drawer's horizontal row of sensor icons. The framework's horizontal adapter view
 * already scrolls, observes its adapter and reports item long presses with the adapter's item id.
 */
@SuppressWarnings("deprecation")
public class HorizontialListView extends Gallery {

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
