/*
 * Draws a translucent black rounded backdrop sized to hold three digital gauges in a row or a
 * column. Its size comes from DigitalGaugeView's static dimensions, so it reflects screen width
 * only after a DigitalGaugeView constructor has run.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class DigitalGaugeRow extends View
{
	public static final int HORIZONTAL = 1;
	public static final int SMALL_HORIZONTAL = 2;
	public static final int VERTICAL = 3;
	
	int rowConfiguration = HORIZONTAL;

	/**
	 * An orientation other than HORIZONTAL or VERTICAL is measured as SMALL_HORIZONTAL.
	 */
	public DigitalGaugeRow(Context context, int orientation)
	{
		super(context);
		
		rowConfiguration = orientation;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float scaleX = getWidth();
		float scaleY = getHeight();
		// Maps the unit rectangle onto the whole view; the y corner radius is multiplied by
		// width/height so corners stay circular, e.g. 300x100 px gives 15 px on both axes.
		canvas.scale(scaleX, scaleY);
		Paint rowPaint = new Paint();
		rowPaint.setStyle(Paint.Style.FILL);
		rowPaint.setColor(0x7F000000);
		rowPaint.setStrokeWidth(0.005f);
		rowPaint.setAntiAlias(true);
		RectF rect = new RectF(0, 0, 1, 1);
		canvas.drawRoundRect(rect, 0.05f, 0.05f*scaleX/scaleY, rowPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if(rowConfiguration == HORIZONTAL)
		{
			// Example with default statics: 3*(194+6) = 600 wide and 130 high.
			setMeasuredDimension(3*(DigitalGaugeView.DIGITAL_GAUGE_WIDTH+DigitalGaugeView.DIGITAL_GAUGE_PADDING), DigitalGaugeView.DIGITAL_GAUGE_HEIGHT);
		}
		else if(rowConfiguration == VERTICAL)
		{
			setMeasuredDimension(DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH, 3*(DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT+DigitalGaugeView.DIGITAL_GAUGE_PADDING));
		}
		else	// SMALL_HORIZONTAL
		{
			setMeasuredDimension(3*(DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH+DigitalGaugeView.DIGITAL_GAUGE_PADDING), DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT);
		}
	}
}
