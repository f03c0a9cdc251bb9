/*
 * Draws one digital gauge in a unit coordinate space scaled to the view: a rounded rim plus the
 * attribute's name, current value text and units. setAID picks the first sensor of the current
 * vehicle whose aid matches and loads its range and units, and setCurrentValue stores the text
 * shown. When no aid is assigned, only an outline (and an optional highlight) is drawn, and only
 * while the dashboard drawer is open. Each constructor call recomputes the shared static gauge
 * sizes from screen width, and DigitalGaugeRow reads them too.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

public class DigitalGaugeView extends View
{
	private static final String TAG = DigitalGaugeView.class.getSimpleName();
	
	/**
	 * Static and mutable: every constructor call overwrites these defaults.
	 */
	public static int DIGITAL_GAUGE_WIDTH = 194;
	public static int DIGITAL_GAUGE_HEIGHT = 130;
	public static int DIGITAL_GAUGE_PADDING = 6;
	
	public static int SMALL_DIGITAL_GAUGE_WIDTH = 150;
	public static int SMALL_DIGITAL_GAUGE_HEIGHT = 100;
	
	// drawing tools
	private RectF rimRect;
	private Paint rimPaint;
	private Paint rimCirclePaint;
	private Paint rimInnerCirclePaint;
	
	private RectF scaleRect;
	private Paint scalePaint;
	private Paint valuePaint;
	private RectF faceRect;
	private Paint faceHighlightPaint;
	private Paint rimShadowPaint;

	private Paint titlePaint;

	// end drawing tools
	
	private float currentValue = 0.0f;
	/**
	 * -1 means no attribute is assigned; onDraw relies on it before reading attributes.
	 */
	public int currentAID = -1;
	/**
	 * Also used as the view id; values below 400 get the large size, 400 and above the small one.
	 */
	private int thisPosition = -1;
	private int aidIconResId = 0;
	private int aidIconGlowResId = 0;
	
	private String units;
	private String currentStringValue;
	
	private QuadAttribute attributes;
	
	private Context ourContext;

	private float minValue = 0;
	private float maxValue = 100;
	
	public boolean faceHighlight = false;
	
	private float screenDensity;
	
	public DigitalGaugeView(Context context, int position)
	{
		super(context);
		ourContext = context;
		thisPosition = position;
		screenDensity = this.getResources().getDisplayMetrics().density;
		int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		// Example: a 1080 px wide screen gives 810/3-6 = 264 wide, (int)(264*0.67) = 176 high,
		// small width 204 and small height 136.
		DIGITAL_GAUGE_WIDTH = (screenWidth*3/4)/3-DIGITAL_GAUGE_PADDING;
		DIGITAL_GAUGE_HEIGHT = (int) (DIGITAL_GAUGE_WIDTH*0.67f);
		SMALL_DIGITAL_GAUGE_WIDTH = (int) (DIGITAL_GAUGE_WIDTH*0.773f);
		SMALL_DIGITAL_GAUGE_HEIGHT = (int) (SMALL_DIGITAL_GAUGE_WIDTH*0.67f);
		
		setId(position);
		units = new String("%");
		currentStringValue = new String("0");
		
		init();
	}

	private void init()
	{
		screenDensity = this.getResources().getDisplayMetrics().density;

		initDrawingTools();
	}


	private void initDrawingTools()
	{
		// Every shape and text position below is a fraction of the view, applied after onDraw's
		// scale.
		rimRect = new RectF(0, 0, 1, 1);
		
		// the linear gradient is slightly skewed
		rimPaint = new Paint();
		rimPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		rimPaint.setShader(new LinearGradient(0.20f, 0, 0.6f, 1, 
				Color.rgb(0xf0, 0xf5, 0xf0),
				Color.rgb(0, 1, 0), 
				Shader.TileMode.CLAMP));
		
		rimCirclePaint = new Paint();
		rimCirclePaint.setAntiAlias(true);
		rimCirclePaint.setStyle(Paint.Style.STROKE);
		rimCirclePaint.setColor(Color.argb(0x7f, 0xff, 0xff, 0xff));
		rimCirclePaint.setStrokeWidth(0.01f);
		
		rimInnerCirclePaint = new Paint(rimCirclePaint);
		rimInnerCirclePaint.setStrokeWidth(0.02f);
		
		// The face spans 0.03 to 0.97, so both gradients use radius 0.47.
		float rimSize = 0.03f;
		faceRect = new RectF();
		faceRect.set(rimRect.left + rimSize, rimRect.top + rimSize, 
				rimRect.right - rimSize, rimRect.bottom - rimSize);
		
		faceHighlightPaint = new Paint();
		faceHighlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		faceHighlightPaint.setShader(new RadialGradient(.5f, .5f, faceRect.width() / 2.0f, new int[] {
				0x00000000, 0x7f000500, 0x7fffffff }, null, Shader.TileMode.MIRROR));

		rimShadowPaint = new Paint();
		rimShadowPaint.setShader(new RadialGradient(0.5f,0.5f, faceRect.width() / 2.0f, new int[] {
				0x00000000, 0x00000500, 0x50000500 }, new float[] {0.96f,0.96f,0.99f}, Shader.TileMode.MIRROR));
		rimShadowPaint.setStyle(Paint.Style.FILL);

		titlePaint = new Paint();
		titlePaint.setColor(0x7fffffff);
		titlePaint.setAntiAlias(true);
		titlePaint.setTypeface(MainActivity.lcdFont);
		titlePaint.setTextAlign(Paint.Align.LEFT);
		// 0.2 means a fifth of the view height once the canvas is scaled.
		titlePaint.setTextSize(0.2f);
		titlePaint.setTextScaleX(0.8f);
		titlePaint.setLinearText(true);
		
		// value text is derived from the title paint
		valuePaint = new Paint(titlePaint);
		valuePaint.setColor(0x9f9fffff);
		valuePaint.setTextSize(0.5f);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{	
		float scaleX = getWidth();
		float scaleY = getHeight();
		canvas.scale(scaleX, scaleY);
		
		if(currentAID != -1)
		{
			String displayName;
					
			// Names over 12 characters are cut to 10 plus "...", e.g. a 15-character name becomes
			// 13.
			if(attributes.name.length() > 12)
				displayName = attributes.name.substring(0, 10).concat("...");
			else
				displayName = attributes.name;
			
			canvas.drawRoundRect(rimRect, 0.1f, 0.1f*scaleX/scaleY, rimCirclePaint);
			canvas.drawRoundRect(faceRect, 0.1f, 0.1f*scaleX/scaleY, rimInnerCirclePaint);
			
			// On API 15 and below, text is drawn at its fractional size directly.
			if(Build.VERSION.SDK_INT <= 15)
			{
				// draw directly in the scaled, normalized coordinates
		        canvas.drawText(displayName,0.075f,0.3f,titlePaint);
		        canvas.drawText(units,0.075f,0.9f,titlePaint);
		        canvas.drawText(currentStringValue,0.05f,0.7f,valuePaint);
			}
			else
			{
				float originalTitlePaintTextSize = titlePaint.getTextSize();
				float originalValuePaintTextSize = valuePaint.getTextSize();

				if(originalTitlePaintTextSize < 1.0)
				{
					// Example: title size 0.2 gives a magnifier of 40, so text size 8 and
					// coordinates times 40 land where 0.2, 0.075 and 0.3 would on the unscaled
					// canvas; the value size 0.5 gives 16.
					float magnifier = 8.0f/originalTitlePaintTextSize;
			        canvas.save();
					canvas.scale(1.0f/magnifier, 1.0f/magnifier);

					// enlarge the text size and shrink the canvas by the same factor
					titlePaint.setTextSize(originalTitlePaintTextSize*magnifier);

					canvas.drawText(displayName,0.075f*magnifier,0.3f*magnifier,titlePaint);
			        canvas.drawText(units,0.075f*magnifier,0.9f*magnifier,titlePaint);
		
			        // The shared paint is reset so the next draw starts again from the fractional
			        // size.
			        canvas.restore();
					titlePaint.setTextSize(originalTitlePaintTextSize);
				}
				else
				{
					canvas.drawText(displayName,0.075f,0.3f,titlePaint);
			        canvas.drawText(units,0.075f,0.9f,titlePaint);
				}

				if(originalValuePaintTextSize < 1.0)
				{
					float magnifier = 8.0f/originalValuePaintTextSize;
			        canvas.save();
					canvas.scale(1.0f/magnifier, 1.0f/magnifier);

					// see above note... 
					valuePaint.setTextSize(originalValuePaintTextSize*magnifier);
			        canvas.drawText(currentStringValue,0.05f*magnifier,0.7f*magnifier,valuePaint);
			        
			        canvas.restore();
					valuePaint.setTextSize(originalValuePaintTextSize);
					
				}
				else
				{
			        canvas.drawText(currentStringValue,0.05f,0.7f,valuePaint);
				}
			}
		}
		else if(DashboardLayout.drawerIsOpen)
		{
			// Drawn only for an empty slot while the drawer is open; faceHighlight adds the radial
			// highlight over it.
			Paint outlinePaint = new Paint(rimCirclePaint);
			outlinePaint.setColor(Color.argb(0x7f, 0xff, 0xff, 0xff));
			canvas.drawRoundRect(rimRect, 0.05f, 0.05f*scaleX/scaleY,outlinePaint);

			if(faceHighlight)
			{
				canvas.drawRoundRect(rimRect, 0.05f, 0.05f*scaleX/scaleY,faceHighlightPaint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if(thisPosition < 400)
		{
			setMeasuredDimension(DIGITAL_GAUGE_WIDTH, DIGITAL_GAUGE_HEIGHT);
		}
		else
		{
			setMeasuredDimension(SMALL_DIGITAL_GAUGE_WIDTH, SMALL_DIGITAL_GAUGE_HEIGHT);
		}
	}

	/**
	 * Only newStringValue is drawn by onDraw, and no redraw is requested here.
	 */
	public void setCurrentValue(float newValue, String newStringValue)
	{
		currentValue = newValue;
		currentStringValue = newStringValue;
	}

	/**
	 * Resets to defaults first, so an aid of -1 or an unmatched aid leaves the view unassigned
	 * with range 0–100 and "%" units.
	 */
	public void setAID(int aid)
	{
		currentAID = -1;
		minValue=0f;
		maxValue=100f;

		units = "%";
		
		if(aid != -1)
		{
			ArrayList<QuadAttribute> sensors = MainActivity.theCurrentVehicle.getSensors();
			for(int i=0;i<sensors.size();i++)
			{
				QuadAttribute tmp = sensors.get(i);
				if(tmp.aid == aid )
				{
					currentAID = aid;
					attributes = tmp;

					minValue = tmp.minValue;
					maxValue = tmp.maxValue;
					
					units = tmp.unit;
					// A sensor without a unit shows a single space instead.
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
