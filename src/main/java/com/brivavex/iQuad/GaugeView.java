package com.brivavex.iQuad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

/**
 * Round dial for one sensor: a scale from the sensor's min to max with a needle at the value, and
 * its name, value and units. The main dial (position 90) also shows the power level and the gear.
 * All drawing is in normalized 0..1 coordinates, as in DigitalGaugeView.
 */
public class GaugeView extends View
{
	public static final int MAIN_GAUGE_POSITION = 90;

	// drawing tools
	private RectF rimRect;
	private RectF faceRect;
	private Paint rimCirclePaint;
	private Paint scalePaint;
	private Paint needlePaint;
	private Paint faceHighlightPaint;
	private Paint titlePaint;
	private Paint valuePaint;
	// end drawing tools

	private float currentValue = 0.0f;
	public int currentAID = -1;
	private int thisPosition = -1;

	private String units;
	private String currentStringValue;
	private String currentGear = "";
	private int powerLevel = 0;
	public int powerLevelMax = 0;

	private QuadAttribute attributes;

	private float minValue = 0;
	private float maxValue = 100;

	public boolean faceHighlight = false;

	public GaugeView(Context context, int position)
	{
		super(context);
		thisPosition = position;

		// The view id equals the slot position.
		setId(position);
		units = new String("%");
		currentStringValue = new String("0");

		initDrawingTools();
	}

	private void initDrawingTools()
	{
		rimRect = new RectF(0.02f, 0.02f, 0.98f, 0.98f);
		faceRect = new RectF(0.1f, 0.1f, 0.9f, 0.9f);

		rimCirclePaint = new Paint();
		rimCirclePaint.setAntiAlias(true);
		rimCirclePaint.setStyle(Paint.Style.STROKE);
		rimCirclePaint.setColor(Color.argb(0x7f, 0xff, 0xff, 0xff));
		rimCirclePaint.setStrokeWidth(0.02f);

		scalePaint = new Paint(rimCirclePaint);
		scalePaint.setColor(0x9f9fffff);
		scalePaint.setStrokeWidth(0.05f);

		needlePaint = new Paint();
		needlePaint.setAntiAlias(true);
		needlePaint.setColor(Color.rgb(0xff, 0x40, 0x20));
		needlePaint.setStrokeWidth(0.03f);
		needlePaint.setStrokeCap(Paint.Cap.ROUND);

		faceHighlightPaint = new Paint();
		faceHighlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		faceHighlightPaint.setShader(new RadialGradient(.5f, .5f, 0.48f, new int[] {
				0x00000000, 0x7f000500, 0x7fffffff }, null, Shader.TileMode.MIRROR));

		titlePaint = new Paint();
		titlePaint.setColor(0x7fffffff);
		titlePaint.setAntiAlias(true);
		titlePaint.setTypeface(MainActivity.lcdFont);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTextSize(0.09f);

		// value text is derived from the title paint
		valuePaint = new Paint(titlePaint);
		valuePaint.setColor(0x9f9fffff);
		valuePaint.setTextSize(0.2f);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.scale(getWidth(), getHeight());

		if(currentAID != -1)
		{
			canvas.drawOval(rimRect, rimCirclePaint);
			// The scale runs clockwise over 270 degrees, starting bottom left.
			canvas.drawArc(faceRect, 135, 270, false, scalePaint);

			float fraction = (currentValue - minValue) / (maxValue - minValue);
			fraction = Math.max(0.0f, Math.min(1.0f, fraction));
			double angle = Math.toRadians(135 + 270 * fraction);
			canvas.drawLine(0.5f, 0.5f, 0.5f + 0.38f * (float)Math.cos(angle),
					0.5f + 0.38f * (float)Math.sin(angle), needlePaint);

			drawText(canvas, attributes.name, 0.5f, 0.3f, titlePaint);
			drawText(canvas, currentStringValue, 0.5f, 0.72f, valuePaint);
			drawText(canvas, units, 0.5f, 0.82f, titlePaint);

			if(thisPosition == MAIN_GAUGE_POSITION)
			{
				drawText(canvas, String.format("PL %d/%d  %s", powerLevel, powerLevelMax, currentGear),
						0.5f, 0.96f, titlePaint);
			}
		}
		else if(DashboardLayout.drawerIsOpen)
		{
			canvas.drawOval(rimRect, rimCirclePaint);
		}

		if(DashboardLayout.drawerIsOpen && faceHighlight)
		{
			canvas.drawOval(rimRect, faceHighlightPaint);
		}
	}

	/**
	 * Text is drawn at a magnified size on a shrunk canvas, since fonts do not render at sizes
	 * below 1 (see DigitalGaugeView).
	 */
	private void drawText(Canvas canvas, String text, float x, float y, Paint paint)
	{
		float originalTextSize = paint.getTextSize();
		float magnifier = 8.0f/originalTextSize;
		canvas.save();
		canvas.scale(1.0f/magnifier, 1.0f/magnifier);
		paint.setTextSize(originalTextSize*magnifier);
		canvas.drawText(text, x*magnifier, y*magnifier, paint);
		canvas.restore();
		paint.setTextSize(originalTextSize);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The main dial takes 3/5 of the screen height, the others 3/8.
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int size = (thisPosition == MAIN_GAUGE_POSITION) ? screenHeight*3/5 : screenHeight*3/8;
		setMeasuredDimension(size, size);
	}

	/**
	 * Only stores the values. It does not trigger a redraw itself.
	 */
	public void setCurrentValue(float newValue, String newStringValue)
	{
		currentValue = newValue;
		currentStringValue = newStringValue;
	}

	public void updatePowerLevel(int newPowerLevel)
	{
		powerLevel = newPowerLevel;
	}

	public void updateCurrentGear(String newGear)
	{
		currentGear = newGear;
	}

	/**
	 * Resets to the empty defaults first, so -1 or an aid not among the sensors leaves the slot
	 * empty.
	 */
	public void setAID(int aid)
	{
		currentAID = -1;
		minValue = 0f;
		maxValue = 100f;
		units = "%";

		if(aid != -1)
		{
			ArrayList<QuadAttribute> sensors = MainActivity.theCurrentVehicle.getSensors();
			for(int i=0;i<sensors.size();i++)
			{
				QuadAttribute tmp = sensors.get(i);
				if(tmp.aid == aid)
				{
					currentAID = aid;
					attributes = tmp;
					minValue = tmp.minValue;
					maxValue = tmp.maxValue;
					units = tmp.unit;
					if(units == null)
					{
						units = " ";
					}
					return;
				}
			}
		}
	}
}
