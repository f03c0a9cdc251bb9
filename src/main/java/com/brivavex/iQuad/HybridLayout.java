/*
 * Builds and positions a dashboard screen that pairs one large tach gauge (id 690) with nine small
 * digital gauge slots in three rows, plus power-level buttons and status indicator images. The
 * constructor creates every child once, and onLayout then moves each child relative to the tach's
 * final bounds, so the tach is always placed first. Slot ids come from one formula repeated in
 * several methods, and each slot's close button id is the slot id plus DIGITAL_ROW_3. These ids
 * are also the keys under which gauge AIDs are saved in the "iQuadPrefs" preferences. The drag
 * methods highlight the slot under the finger and store the dropped AID, while setCurrentValue and
 * updateDisplay push live values into the gauges and indicators.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brivavex.iQuad.AVFormatter.AVFormatter;
import com.brivavex.iQuad.AVFormatter.AVFormatterData;

public class HybridLayout extends QuadzillaLayout {
	
	/**
	 * Base ids for the three slot rows: slot k (0 to 2) of a row gets base plus k, so row 1 holds
	 * ids 400 to 402, row 2 holds 500 to 502 and row 3 holds 600 to 602. DIGITAL_ROW_3 is also the
	 * offset from a slot id to its close button id, e.g. 501 becomes 1101, and one tenth of each
	 * base is the id of the row container view.
	 */
	public static final int DIGITAL_ROW_1 = 400;
	public static final int DIGITAL_ROW_2 = 500;
	public static final int DIGITAL_ROW_3 = 600;
	
	/**
	 * Every loop divides this by 3 to get three slots per row, so it must stay a multiple of 3 for
	 * the id formula to fill whole rows.
	 */
	public static final int MAX_GAUGES = 9;
	
	/**
	 * Kept for preference access in closeGauge and dragIconStop and for the temporary view in
	 * closeAllGauges.
	 */
	private Context ourContext = null;
	private float screenDensity;
	
	/**
	 * onLayout positions the slots from these containers' bounds; row 1 runs horizontally above
	 * the tach, rows 2 and 3 vertically beside it.
	 */
	DigitalGaugeRow row1;
	DigitalGaugeRow row2;
	DigitalGaugeRow row3;
	
	/**
	 * Builds all children in a fixed order, which is also their drawing order: button backgrounds,
	 * power buttons, tach, row containers, slots, close buttons, then indicator images.
	 */
	public HybridLayout(Context context) {
		super(context);

		ourContext = context;
		
		
		screenDensity = getResources().getDisplayMetrics().density;
		// Mode 0 is Context.MODE_PRIVATE. Keys are view ids as decimal strings, such as "690" for
		// the tach or "501" for a slot, and each value is an AID.
		SharedPreferences appPrefs = context.getSharedPreferences("iQuadPrefs", 0); 
		
    	// One params object is shared by every child, so FrameLayout first centers each child;
    	// onLayout then moves most of them, while some keep the horizontal position from that
    	// centering.
    	FrameLayout.LayoutParams centeredLayoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    	
        // The backgrounds are always added but start invisible, and become visible only in the
        // cases below where their button is added too, so onLayout can always find them.
        ImageView pwrDownBkgView = new ImageView(context);
        pwrDownBkgView.setBackgroundColor(0x00000000);
        pwrDownBkgView.setId(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON_BKG);
        pwrDownBkgView.setImageResource(R.drawable.pwr_down_bkg);
        pwrDownBkgView.setLayoutParams(centeredLayoutParams);
        pwrDownBkgView.setVisibility(View.INVISIBLE);
        this.addView(pwrDownBkgView);

        ImageView pwrUpBkgView = new ImageView(context);
        pwrUpBkgView.setBackgroundColor(0x00000000);
        pwrUpBkgView.setId(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON_BKG);
        pwrUpBkgView.setImageResource(R.drawable.pwr_up_bkg);
        pwrUpBkgView.setLayoutParams(centeredLayoutParams);
        pwrUpBkgView.setVisibility(View.INVISIBLE);
        this.addView(pwrUpBkgView);
        
        final PowerLevelButton  powerLevelMinusButton = new PowerLevelButton(context);
        powerLevelMinusButton.setBackgroundColor(0x00000000);
        powerLevelMinusButton.setImageResource(R.drawable.bmp_power_btn_minus);
        powerLevelMinusButton.setLayoutParams(centeredLayoutParams);
        powerLevelMinusButton.setId(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON);
        powerLevelMinusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// MESSAGE_POWERLEVEL_CHANGE with arg1 -1 lowers the power level; the plus button sends +1.
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_POWERLEVEL_CHANGE,
											-1,
											-1).sendToTarget();
			}
        });
        // Add the button on non-viZion devices. Add the button on smarty-size viZion devices.
        // Otherwise, do not add the button
        if(MainActivity.viZion) {
	        if(MainActivity.smarty) {
		        pwrDownBkgView.setVisibility(View.VISIBLE);
		        this.addView(powerLevelMinusButton);
	        }
        } else {
	        //Normal size
	        pwrDownBkgView.setVisibility(View.VISIBLE);
	        this.addView(powerLevelMinusButton);
        }
        
        final PowerLevelButton  powerLevelPlusButton = new PowerLevelButton(context);
        powerLevelPlusButton.setBackgroundColor(0x00000000);
        powerLevelPlusButton.setImageResource(R.drawable.bmp_power_btn_plus);
        powerLevelPlusButton.setLayoutParams(centeredLayoutParams);
        powerLevelPlusButton.setId(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON);
        powerLevelPlusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_POWERLEVEL_CHANGE,
											1,
											-1).sendToTarget();
				
			}
        	
        });

        if(MainActivity.viZion) {
	        if(MainActivity.smarty) {
		        pwrUpBkgView.setVisibility(View.VISIBLE);
		        this.addView(powerLevelPlusButton);
	        }
        } else {
	        //Normal size
	        pwrUpBkgView.setVisibility(View.VISIBLE);
	        this.addView(powerLevelPlusButton);
        }
        
        
        
        // The tach uses the fixed id 690, which every lookup in this class repeats; with nothing
        // stored under "690" it shows AID 8.
        Integer gaugeId = 690;
		GaugeView gv = new GaugeView(context, GaugeView.MAIN_GAUGE_POSITION);
		gv.setLayoutParams(centeredLayoutParams);
		gv.setId(gaugeId);
		gv.setAID(appPrefs.getInt(gaugeId.toString(), 
								  8));
		this.addView(gv);
		
		// Create the digital gauge rows
		
		row1 = new DigitalGaugeRow(context, DigitalGaugeRow.SMALL_HORIZONTAL);
		row1.setLayoutParams(centeredLayoutParams);
		// Row container ids are the bases divided by ten (40, 50, 60), kept apart from the slot
		// ids 400 to 602.
		row1.setId(DIGITAL_ROW_1 / 10);
		this.addView(row1);
		
		row2 = new DigitalGaugeRow(context, DigitalGaugeRow.VERTICAL);
		row2.setLayoutParams(centeredLayoutParams);
		row2.setId(DIGITAL_ROW_2 / 10);
		this.addView(row2);
		
		row3 = new DigitalGaugeRow(context, DigitalGaugeRow.VERTICAL);
		row3.setLayoutParams(centeredLayoutParams);
		row3.setId(DIGITAL_ROW_3 / 10);
		this.addView(row3);
		
		// Create the digital gauges 
		
		for(int i = 0; i < HybridLayout.MAX_GAUGES; i++) {		
			// Maps the index to a slot id: the row, i / 3, adds 100 per row and the column, i % 3,
			// is added last; for i = 4 this gives 1*100 + 400 + 1 = 501. The same formula appears
			// in onLayout, the drawer methods and setCurrentValue, so they must change together.
			int position = i/(HybridLayout.MAX_GAUGES/3)*100 
					+ DIGITAL_ROW_1
					+ i%(HybridLayout.MAX_GAUGES/3);
			DigitalGaugeView dgv = new DigitalGaugeView(context, position);
			dgv.setLayoutParams(centeredLayoutParams);
			// read the AID we are supposed to display
			dgv.setAID(appPrefs.getInt(new Integer(position).toString(), -1));
			// A missing preference yields -1, the value drawerOpened treats as an empty slot and
			// closeGauge writes back when a slot is cleared.
			addView(dgv);
		}
    	 
        //Add the close gauge buttons
        
        OnClickListener closeGaugeListener =  new OnClickListener() {

			@Override
			public void onClick(View v) {
				// One listener serves all nine close buttons; closeGauge tells them apart only by
				// the clicked view's id.
				closeGauge(v);
			}
            
        };
        
        for(int i = 0; i < HybridLayout.MAX_GAUGES; i++) {		
			int position = i/(HybridLayout.MAX_GAUGES/3)*100 
							+ DIGITAL_ROW_1
							+ i%(HybridLayout.MAX_GAUGES/3);
			ImageButton closeButton = new ImageButton(context);
			// Close button id is slot id plus 600, e.g. 402 becomes 1002; closeGauge subtracts the
			// same offset to find the slot. Added after the slots, so it draws on top of them.
			closeButton.setId(position + DIGITAL_ROW_3);
			closeButton.setLayoutParams(centeredLayoutParams);
			closeButton.setImageResource(R.drawable.close);
			closeButton.setBackgroundColor(0x00000000);
			// Starts hidden; drawerOpened shows it only while its slot holds an AID.
			closeButton.setVisibility(View.INVISIBLE);
			closeButton.setOnClickListener(closeGaugeListener);
			addView(closeButton);
		}
         
        
        // Indicator images are added after the tach so they draw over it; the torque lock starts
        // visible with its off image, the others start invisible.
        ImageView torqueLockView = new ImageView(context);
        torqueLockView.setBackgroundColor(0x00000000);
        torqueLockView.setId(GaugeLayout.TORQUE_LOCK_INDICATOR);
        torqueLockView.setImageResource(R.drawable.bmp_difflock_off);
        torqueLockView.setLayoutParams(centeredLayoutParams);
        this.addView(torqueLockView);
        
        
        ImageView sootIndicatorView = new ImageView(context);
        sootIndicatorView.setBackgroundColor(0x00000000);
        sootIndicatorView.setId(GaugeLayout.SOOT_INDICATOR);
        sootIndicatorView.setImageResource(R.drawable.bmp53_side_glow);
        sootIndicatorView.setLayoutParams(centeredLayoutParams);
        sootIndicatorView.setVisibility(View.INVISIBLE);
        this.addView(sootIndicatorView);
        
        ImageView soxIndicatorView = new ImageView(context);
        soxIndicatorView.setBackgroundColor(0x00000000);
        soxIndicatorView.setId(GaugeLayout.SOX_INDICATOR);
        soxIndicatorView.setImageResource(R.drawable.bmp54_side_glow);
        soxIndicatorView.setLayoutParams(centeredLayoutParams);
        soxIndicatorView.setVisibility(View.INVISIBLE);
        this.addView(soxIndicatorView);
        
        ImageView turboIndicatorView = new ImageView(context);
        turboIndicatorView.setBackgroundColor(0x00000000);
        turboIndicatorView.setId(GaugeLayout.TURBO_INDICATOR);
        turboIndicatorView.setImageResource(R.drawable.bmp1_side_glow);
        turboIndicatorView.setLayoutParams(centeredLayoutParams);
        turboIndicatorView.setVisibility(View.INVISIBLE);
        this.addView(turboIndicatorView);
        
        ImageView warningIndicatorView = new ImageView(context);
        warningIndicatorView.setBackgroundColor(0x00000000);
        warningIndicatorView.setId(GaugeLayout.WARNING_INDICATOR);
        warningIndicatorView.setImageResource(R.drawable.bmp_alert);
        warningIndicatorView.setLayoutParams(centeredLayoutParams);
        warningIndicatorView.setVisibility(View.INVISIBLE);
        this.addView(warningIndicatorView);
	}

	/**
	 * Positions children in dependency order: tach, power backgrounds, power buttons, rows, slots
	 * with their close buttons, then the indicator images.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The superclass pass centers every child first; the steps below overwrite most of those
		// positions, so they must run after it.
		super.onLayout(changed, left, top, right, bottom);
		int newleft;
		int newright;
		int newtop;
		int newbottom;
		
		// Figure out the placement of everything.
        
        // The Tach keeps its horizontal position; its top is placed a
        // quarter of its height below the top of this layout.
        
        View gv = findViewById(690);
        
    	// The tach keeps its centered left and right. Example: a height of 400 puts its top at 100
    	// and its bottom at 500. Every later step reads the tach's bounds.
    	if(gv != null) {
    		newleft = gv.getLeft();
    		newright = gv.getRight();
    		newtop = gv.getHeight()/4;
    		newbottom = newtop + gv.getHeight();
    		gv.layout(newleft, newtop, newright, newbottom);
    	}
    	
    	View pwrDownBkg = findViewById(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON_BKG);
    	// Defaulting to the layout's own top and bottom gives the plus background vertical bounds
    	// to copy even when the minus background is absent.
    	int downbottom = bottom;
    	int downtop = top;
    	int downleft;
    	int downright;
    	if(pwrDownBkg != null) {
    		
    	   //Horizontal: 1/9 mark
    	   int marker = (int) ((float)gv.getWidth()/9);
    	   // Example: a 450-wide tach gives a marker of 50, so the background's right edge sits 50
    	   // px in from the tach's left edge; a 400-tall tach lifts its bottom 80 px above the
    	   // tach's bottom.
    	   downright = gv.getLeft() + marker;
	       downleft = downright - pwrDownBkg.getWidth();
	       //Vertical: 1/5 up from the bottom of the gauge
	       marker = (int) ((float)gv.getHeight()/5);
	       downbottom = gv.getBottom() - marker;
	       downtop = downbottom - pwrDownBkg.getHeight();
	       pwrDownBkg.layout(downleft, downtop, downright, downbottom);
	   }
	   
	   int upbottom;
	   int uptop;
	   int upleft;
	   int upright;
	   View pwrUpBkg = findViewById(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON_BKG);
	   if(pwrUpBkg != null) {
		   //Horizontal: 9/10 mark
		   int marker = (int) ((float)gv.getWidth()/10);
		   // A 450-wide tach gives a marker of 45, so this background starts 45 px inside the
		   // tach's right edge. It copies the minus background's top and bottom, so both sit on
		   // one line.
		   upleft = gv.getRight() - marker;
		   upright = upleft + pwrUpBkg.getWidth();
		   uptop = downtop;
		   upbottom = downbottom;
		   pwrUpBkg.layout(upleft, uptop, upright, upbottom);
	   }
	   
	   View pwrDownBtn = findViewById(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON);
	   if(pwrDownBtn != null) {
		    // The minus button is pinned to its background's top-left corner, so the background
		    // must already be laid out.
		    newleft = pwrDownBkg.getLeft();
		    newright = newleft + pwrDownBtn.getWidth();
		    newtop = pwrDownBkg.getTop();
		    newbottom = newtop + pwrDownBtn.getHeight();
		    pwrDownBtn.layout(newleft, newtop, newright, newbottom);
	   }
	   
	   View pwrUpBtn = findViewById(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON);
	   if(pwrDownBtn != null) {
		   //Horizontal: 1/20 of the gauge width right of the background
		   int marker = (int) ((float)gv.getWidth()/20);
		   // Sits one twentieth of the tach width right of its background's left edge, e.g. 22 px
		   // for a 450-wide tach after the int cast.
		   newleft = pwrUpBkg.getLeft() + marker;
		   newright = newleft + pwrUpBtn.getWidth();
		   newtop = pwrUpBkg.getTop();
		   newbottom = newtop + pwrUpBtn.getHeight();
		   pwrUpBtn.layout(newleft, newtop, newright, newbottom);
	   }
    	
	   //Row 1 - on top of gauge
	   newleft = row1.getLeft();
	   newright = row1.getRight();
	   // Row 1 keeps its centered horizontal position, and its bottom touches the tach's top.
	   int row1bottom = gv.getTop();
	   int row1top = row1bottom - row1.getHeight();

	   //Row 2 - left of gauge, bottom-justified
	   int row2right = gv.getLeft() - 10;
	   int row2left = row2right - row2.getWidth();
	   // Rows 2 and 3 sit 10 px outside the tach's sides, with their bottoms lined up on the plus
	   // background's top, so that background must already be placed.
	   int row2bottom = pwrUpBkg.getTop();
	   int row2top = row2bottom - row2.getHeight();
	   
	   //Row 3 - right of gauge, bottom justified
	   int row3left = gv.getRight() + 10;
	   int row3right = row3left + row2.getWidth();
	   int row3top = row2top;
	   int row3bottom = row2bottom;
	   
	   row1.layout(newleft, row1top, newright, row1bottom);
	   row2.layout(row2left, row2top, row2right, row2bottom);
	   row3.layout(row3left, row3top, row3right, row3bottom);

	   //Layout each of the digital gauges in each row
	   	for(int i=0; i < HybridLayout.MAX_GAUGES; i++) {
	    	int position = i/(HybridLayout.MAX_GAUGES/3)*100 
	    			+ DIGITAL_ROW_1 
	    			+ i%(HybridLayout.MAX_GAUGES/3);
	   		View v = findViewById(position);
	   		// Ids below 500 fall in row 1, ids below 600 in row 2, the rest in row 3. Row 1 slots
	   		// step right by gauge width plus padding per column, while rows 2 and 3 step down from
	   		// row2top by gauge height plus padding, so both side rows share the same heights.
	   		if(position < HybridLayout.DIGITAL_ROW_2) {
	   			newleft = row1.getLeft() 
	   						+ (i%(HybridLayout.MAX_GAUGES/3))
	   								*(DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH
	   								+ DigitalGaugeView.DIGITAL_GAUGE_PADDING);
	    		newright = newleft + DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH;
	    		newtop = row1top;
	    		newbottom = row1bottom;
	    		
	   		} else if(position < HybridLayout.DIGITAL_ROW_3) {
	   			newleft = row2left;
	    		newright = newleft + DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH;
	    		newtop = row2top 
						+ (i%(HybridLayout.MAX_GAUGES/3))
								*(DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT
								+ DigitalGaugeView.DIGITAL_GAUGE_PADDING);
	    		newbottom = newtop + DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT;
	   		} else {
	   			newleft = row3left;
	    		newright = newleft + DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH;
	    		newtop = row2top 
						+ (i%(HybridLayout.MAX_GAUGES/3))
								*(DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT
								+ DigitalGaugeView.DIGITAL_GAUGE_PADDING);
	    		newbottom = newtop + DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT;
	    	}
	   		v.layout(newleft, newtop, newright, newbottom);
	   		
	   		//layout the close image button in the top left corner
	   		int closeID = position + DIGITAL_ROW_3;
	   		v = findViewById(closeID);
		   	// The close button's top-left corner sits 10 px up and left of its slot's top-left
		   	// corner, which newleft and newtop still hold from the slot layout just above.
		   	newleft -= 10;
		   	newright = newleft + v.getWidth();
		   	newtop -= 10;
		   	newbottom = newtop + v.getHeight();
		   	v.layout(newleft, newtop, newright, newbottom);
	   		   		
	   	}
	   		    
	    
	    // Torque Lock is inside the right part of the tach, above its bottom.
        
		View torqueLockView = findViewById(GaugeLayout.TORQUE_LOCK_INDICATOR);
		if(torqueLockView != null) {
		   //Horizontal: 4.5 mark
		   int marker = (int) ((float)gv.getWidth()/4.5);
		   // Example: a 450-wide tach gives 450/4.5 = 100, so the image's right edge is 100 px
		   // inside the tach's right edge; a 400-tall tach gives 400/3.5, cast to 114, as the lift
		   // of its bottom.
		   newright = gv.getRight() - marker;
		   newleft = newright - torqueLockView.getWidth();
		   //Vertical: 3.5 mark
		   marker = (int)((float)gv.getHeight()/3.5);
		   newbottom = gv.getBottom() - marker;
		   newtop = newbottom - torqueLockView.getHeight();
		   torqueLockView.layout(newleft, newtop, newright, newbottom);
		}
		
		//Sooting Indicator: left of and next to the torque lock image
		left = 0;
		// The onLayout parameters are reused as scratch values here; super.onLayout has already
		// used them.
		right = 0;
		top = 0;
		bottom = 0;
		// Gap in pixels between the torque lock, soot and SOx images, which line up right to left
		// on the torque lock's bottom edge.
		int padding = 4;
		
		View sootView = findViewById(GaugeLayout.SOOT_INDICATOR);
		if(sootView != null) {
		   //Horizontal: just left of the torque lock
		   right = torqueLockView.getLeft() - padding;
		   left = right - sootView.getWidth();
		   //Vertical: Button right next to the torque lock
		   bottom = torqueLockView.getBottom();
		   top = bottom - sootView.getHeight();
		   sootView.layout(left, top, right, bottom);
		}
		
		//SOx Indicator: left of and next to the soot image
		right = 0;
		left = 0;
		
		View soxView = findViewById(GaugeLayout.SOX_INDICATOR);
		if(soxView != null) {
		   //Horizontal: Button next to the sooting image
		   right = sootView.getLeft() - padding;
		   left = right - soxView.getWidth();
		   //Vertical: bottom aligned with the torque lock
		   bottom = torqueLockView.getBottom();
		   top = bottom - soxView.getHeight();
		   soxView.layout(left, top, right, bottom);
		}
		
		// Turbo Indicator: On vertical center line, about 2/5 down the tach.
		left = 0;
		right = 0;
		top = 0;
		bottom = 0;
		
		View turboView = findViewById(GaugeLayout.TURBO_INDICATOR);
		if(turboView != null) {
		   //Horizontal: vertical center line
		   right = turboView.getRight();
		   left = turboView.getLeft();
		   //Vertical: top at 1/2.6 of the tach height
		   top = gv.getTop() + (int) ((float)gv.getHeight()/2.6);
		   bottom = top + turboView.getHeight();
		   turboView.layout(left, top, right, bottom);
		}
		
		// Warning: On vertical center line, just past half height.
		left = 0;
		right = 0;
		top = 0;
		bottom = 0;
		
		View warningView = findViewById(GaugeLayout.WARNING_INDICATOR);
		if(warningView != null) {
		   //Horizontal: vertical center line
		   right = warningView.getRight();
		   left = warningView.getLeft();
		   //Vertical: just past the 1/2 mark, a bit further down than turbo
		   top = gv.getTop() + (int) ((float)gv.getHeight()/1.9);
		   bottom = top + warningView.getHeight();
		   warningView.layout(left, top, right, bottom);
		}
		
	}
	
	@Override
	public void closeAllGauges() {
		// closeGauge reads only the id of the view it is given, so one detached view is reused and
		// only its id changes between the nine calls.
		View v = new View(ourContext);
		
		for(int i = 0; i < HybridLayout.MAX_GAUGES; i++) {
			int position = i/(HybridLayout.MAX_GAUGES/3)*100 
							+ 1000
							+ i%(HybridLayout.MAX_GAUGES/3);
			v.setId(position);
			closeGauge(v);
		}
    }
	
	@Override
	public void zeroAllGauges() {
		// Resets every tach and digital child to zero whatever AID it shows; only the tach (id
		// 690) also has its power level reset.
		for(int i = 0; i < this.getChildCount(); i++) {
			if(this.getChildAt(i) instanceof GaugeView) {
				GaugeView child = (GaugeView) this.getChildAt(i);
				child.setCurrentValue(0, "0");
				if(child.getId() == 690) {
					child.updatePowerLevel(0);
				}
					
			} else if(this.getChildAt(i) instanceof DigitalGaugeView) {
				DigitalGaugeView child = (DigitalGaugeView) this.getChildAt(i);
				child.setCurrentValue(0, "0");			
			}
	  	}
	}

	private void closeGauge(View v) {
		// locate the correct digital gauge view and remove it from the layout
		DigitalGaugeView gv = (DigitalGaugeView) findViewById(v.getId() - DIGITAL_ROW_3);
		if(gv != null) {
			// -1 marks the slot empty, so drawerOpened will not show its close button again until
			// a new AID is dropped on it.
			gv.setAID(-1);
			v.setVisibility(View.GONE);
			
			// clear the gauge from the SharedPreferences
	    	SharedPreferences appPrefs = ourContext.getSharedPreferences("iQuadPrefs", 0); 
	        Editor appPrefsEd = appPrefs.edit();
	        Integer gaugeId = gv.getId();
	        // Removing the key, rather than storing -1, makes the constructor fall back to its -1
	        // default on the next start.
	        appPrefsEd.remove(gaugeId.toString());
	        appPrefsEd.commit();
	        
	        // This layout must sit two levels below a DashboardLayout for the cast to succeed.
	        DashboardLayout dl = (DashboardLayout)this.getParent().getParent();
	    	dl.refreshGaugeSelectionDrawer();
	        
		}
	}
	
	@Override
	public void turboOn() {
		View v = findViewById(GaugeLayout.TURBO_INDICATOR);
		if(v != null) {
			// Only visibility changes here; the image's position comes from onLayout.
			v.setVisibility(View.VISIBLE);
			v.invalidate();
		}
	}
	
	@Override
	public void turboOff() {
		View v = findViewById(GaugeLayout.TURBO_INDICATOR);
		if(v != null) {
			v.setVisibility(View.INVISIBLE);
			v.invalidate();
		}
	}
	
	@Override
	public void drawerOpened() {
		for(int i=0; i < HybridLayout.MAX_GAUGES; i++) {
	    	int position = i/(HybridLayout.MAX_GAUGES/3)*100 
	    			+ DIGITAL_ROW_1
	    			+ i%(HybridLayout.MAX_GAUGES/3);
	    	DigitalGaugeView gv = (DigitalGaugeView) findViewById(position);
	    	// Only slots holding an AID other than -1 get a visible close button; empty slots keep
	    	// whatever visibility they had, hidden after construction, closeGauge or drawerClosed.
	    	if(gv != null && gv.currentAID != -1) {
	    		View v = findViewById(position + DIGITAL_ROW_3);    			
	    		v.setVisibility(View.VISIBLE);
	    	}
		}
	}
	
	@Override 
	public void drawerClosed() {
		for(int i = 0; i < HybridLayout.MAX_GAUGES; i++) {		
			int position = i/(HybridLayout.MAX_GAUGES/3)*100 
							+ DIGITAL_ROW_1
							+ i%(HybridLayout.MAX_GAUGES/3);
			View v = findViewById(position + DIGITAL_ROW_3);
			// All nine close buttons are hidden, occupied or not.
			v.setVisibility(View.GONE);
		}
		
		this.invalidate();
	}
	
	@Override 
	public void dragIconMotion(MotionEvent event) {
		// One Rect is reused for every hit test.
		Rect viewRect = new Rect();
		int left;
		int right;
		int top;
		int bottom;
		
		// Set all gauges to not highlighted
		for(int i = 0; i < this.getChildCount(); i++) {
			if(this.getChildAt(i) instanceof DigitalGaugeView) {
				DigitalGaugeView child = (DigitalGaugeView) this.getChildAt(i);
				child.faceHighlight = false;
			}
		}
		GaugeView gv = (GaugeView) findViewById(690);
		gv.faceHighlight = false;
		
		for(int i = 0; i < this.getChildCount(); i++) {
			if(this.getChildAt(i) instanceof DigitalGaugeView) {
				DigitalGaugeView child = (DigitalGaugeView) this.getChildAt(i);
				left = child.getLeft();
				right = child.getRight();
				top = child.getTop();
				bottom = child.getBottom();
				viewRect.set(left, top, right, bottom);
				
				// The event's coordinates are compared with child bounds in this layout's space,
				// so the event must be relative to this layout. Children are searched in the order
				// they were added, so the tach, added before the slots, is tested first.
				if(viewRect.contains((int)event.getX(), (int)event.getY())) {
					child.faceHighlight = true;
					break;
				}
				
			} else if(this.getChildAt(i) instanceof GaugeView) {
				GaugeView child = (GaugeView) this.getChildAt(i);
				left = child.getLeft();
				right = child.getRight();
				top = child.getTop();
				// The bottom quarter of the tach is excluded from the drop target; for a 400-tall
				// tach only the top 300 px count.
				bottom = child.getBottom() - (child.getHeight())/4;
				viewRect.set(left, top, right, bottom);
				
				if(viewRect.contains((int)event.getX(), (int)event.getY())) {
					child.faceHighlight = true;
					break;
				}
			}
	  	}

	}

	@Override 
	public void dragIconStop(int dragAID) {
		// Whichever child dragIconMotion left highlighted receives the AID; if none is highlighted
		// nothing is assigned, but every gauge is still unhighlighted and redrawn.
		for(int i = 0; i < this.getChildCount(); i++) {
			if(this.getChildAt(i) instanceof DigitalGaugeView) {
				DigitalGaugeView child = (DigitalGaugeView) this.getChildAt(i);
				if(child.faceHighlight) {
					// selected drawable has been dropped on this view
					child.setAID(dragAID);
					
					SharedPreferences appPrefs = ourContext.getSharedPreferences("iQuadPrefs", 0); 
			        Editor appPrefsEd = appPrefs.edit();
			        Integer gaugeId = child.getId();
			        // Stored under the slot's id, the same key the constructor reads, so the
			        // choice survives a restart.
			        appPrefsEd.putInt(gaugeId.toString(), dragAID);
			        appPrefsEd.commit();
			        
			        // Re-shows close buttons so the slot just filled gets one.
			        drawerOpened();
				}
				child.faceHighlight = false;
				child.invalidate();
			} else if(this.getChildAt(i) instanceof GaugeView) {
				GaugeView child = (GaugeView) this.getChildAt(i);
				if(child.faceHighlight) {
					// selected drawable has been dropped on this view
					child.setAID(dragAID);
					
					SharedPreferences appPrefs = ourContext.getSharedPreferences("iQuadPrefs", 0); 
			        Editor appPrefsEd = appPrefs.edit();
			        Integer gaugeId = child.getId();
			        // For the tach the key is "690", the one its constructor lookup reads.
			        appPrefsEd.putInt(gaugeId.toString(), dragAID);
			        appPrefsEd.commit();
			        
			        drawerOpened();
				}
				child.faceHighlight = false;
				child.invalidate();
			}
	  	}
	}
	
	@Override
	public boolean aidIsActive(int aid) {
		// Checks every digital slot, then the tach; any gauge already showing the AID makes the
		// result true. Empty slots hold -1, so asking about -1 returns true whenever a slot is
		// empty.
		boolean rc = false;
		/*****************************************************
		 * Check to see if the supplied aid already is 
		 * associated with one of the currently active gauges
		 *****************************************************/
		
		for(int i = 0; i < this.getChildCount(); i++) {
			if(this.getChildAt(i) instanceof DigitalGaugeView) {
				DigitalGaugeView child = (DigitalGaugeView) this.getChildAt(i);
				if(child.currentAID == aid) {
					rc = true;
					break;
				}
			}
		}
		
		if(!rc) {
			GaugeView gv = (GaugeView) findViewById(690);
			if(gv != null && gv.currentAID == aid) {
				rc = true;
			}
		}
		
		return rc;
	}

	@Override 
	public void setCurrentValue(int aid, float newValue, String newStringValue) {
		// The three AIDs below drive the tach's power level, gear and power level limit. They never
		// reach the digital slots.
		if(aid == MainActivity.POWER_LEVEL_AID) {
			GaugeView gv = (GaugeView) findViewById(690);
			if(gv != null) {
				gv.updatePowerLevel((int) newValue);
			}
		} else if(aid == MainActivity.CURRENT_GEAR_AID) {
			GaugeView gv = (GaugeView) findViewById(690);
			if(gv != null) {
				gv.updateCurrentGear(newStringValue);
			}
		} else if(aid == MainActivity.MAX_POWER_LEVELS_AID) {
			GaugeView gv = (GaugeView) findViewById(690);
			if(gv != null) {
				if(newValue >= 0) {
					// A value of 5 sets powerLevelMax to 4; negative values are ignored and leave
					// the old maximum.
					gv.powerLevelMax = ((int) newValue) - 1;
				}
			}
		} else {
			// Every slot showing this AID is updated, so the same AID placed in two slots shows in
			// both; the tach is checked as well.
			for(int i = 0; i < HybridLayout.MAX_GAUGES; i++) {
		    	int position = i/(HybridLayout.MAX_GAUGES/3)*100 
		    			+ DIGITAL_ROW_1 
		    			+ i%(HybridLayout.MAX_GAUGES/3);
		   		DigitalGaugeView child = (DigitalGaugeView) findViewById(position);
		    	if(child != null && child.currentAID == aid) {
		    		child.setCurrentValue(newValue, newStringValue);
		    	}
	    	}
	    	
	    	GaugeView gv = (GaugeView) findViewById(690);
	    	if(gv != null && gv.currentAID == aid) {
	    		gv.setCurrentValue(newValue, newStringValue);
	    	}
		}
  	}

	@Override
	public void updateDisplay() {
		// Indicator states are read from the shared DashboardLayout.currentAidValues map and its
		// flags, not from values passed to setCurrentValue.
		AVFormatterData newvalue;
		
		ImageView v = (ImageView) findViewById(GaugeLayout.TORQUE_LOCK_INDICATOR);
		if(v != null) {
			newvalue = DashboardLayout.currentAidValues.get(MainActivity.TORQUE_LOCK_AID); 
			// With no current value for the AID, the image is left as it was. Only the enabled flag
			// switches it on.
			if(newvalue != null) {
				if(newvalue.flags == AVFormatter.AVFlagEnabled) {
					v.setImageResource(R.drawable.bmp_difflock_on);
				} else {
					v.setImageResource(R.drawable.bmp_difflock_off);
				}
			}
		}
		
		// As with the torque lock, a missing value leaves visibility unchanged; otherwise only the
		// enabled flag shows the image.
		v = (ImageView) findViewById(GaugeLayout.SOOT_INDICATOR);
		if(v != null) {
			newvalue = DashboardLayout.currentAidValues.get(MainActivity.SOOT_AID); 
			if(newvalue != null) {
				if(newvalue.flags == AVFormatter.AVFlagEnabled) {
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		v = (ImageView) findViewById(GaugeLayout.SOX_INDICATOR);
		if(v != null) {
			newvalue = DashboardLayout.currentAidValues.get(MainActivity.SOX_AID); 
			if(newvalue != null) {
				if(newvalue.flags == AVFormatter.AVFlagEnabled) {
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		// The warning image follows the static DashboardLayout.warningOn flag on each call, with
		// no AID lookup.
		if(DashboardLayout.warningOn) {
			findViewById(GaugeLayout.WARNING_INDICATOR).setVisibility(View.VISIBLE);
	    } else {
	    	findViewById(GaugeLayout.WARNING_INDICATOR).setVisibility(View.INVISIBLE);
	    }
    	
		this.invalidate();
	}
}
