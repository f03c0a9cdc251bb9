package com.brivavex.iQuad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivavex.iQuad.AVFormatter.AVFormatter;
import com.brivavex.iQuad.AVFormatter.AVFormatterData;

public class GaugeLayout extends QuadzillaLayout {

	public final static int TORQUE_LOCK_INDICATOR=80;
	public final static int SOOT_INDICATOR=81;
	public final static int SOX_INDICATOR=82;
	public final static int TURBO_INDICATOR=83;
	public final static int WARNING_INDICATOR=84;

	public final int GAUGE_CLOSE_LEFT = 70;
	public final int GAUGE_CLOSE_TOP_LEFT = 71;
	public final int GAUGE_CLOSE_RIGHT = 72;
	public final int GAUGE_CLOSE_TOP_RIGHT = 73;

	private Context ourContext=null;
	private boolean warningOn = false;
	
	private float screenDensity;
	
	/**
	 * The cast truncates toward zero, e.g. 10.3 dips at density 1.5 is 15.45, giving 15 px.
	 */
	private int dipsToPx(float dipValue) {
		return (int) (dipValue * screenDensity);
	} 

	public GaugeLayout(Context context) {
		super(context);
		screenDensity = getResources().getDisplayMetrics().density;

		ourContext=context;
		// One shared centered LayoutParams for every child; onLayout relies on all of them
		// starting at the center.
		FrameLayout.LayoutParams centeredLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		
		ImageView pwrDownBkgView = new ImageView(context);
		pwrDownBkgView.setBackgroundColor(Color.TRANSPARENT);
		pwrDownBkgView.setId(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON_BKG);
		pwrDownBkgView.setImageResource(R.drawable.pwr_down_bkg);
		pwrDownBkgView.setLayoutParams(centeredLayout);

		ImageView pwrUpBkgView = new ImageView(context);
		pwrUpBkgView.setBackgroundColor(Color.TRANSPARENT);
		pwrUpBkgView.setId(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON_BKG);
		pwrUpBkgView.setImageResource(R.drawable.pwr_up_bkg);
		pwrUpBkgView.setLayoutParams(centeredLayout);

		PowerLevelButton powerLevelMinusButton = new PowerLevelButton(context);
		powerLevelMinusButton.setBackgroundColor(Color.TRANSPARENT);
		powerLevelMinusButton.setImageResource(R.drawable.bmp_power_btn_minus);
		powerLevelMinusButton.setLayoutParams(centeredLayout);
		powerLevelMinusButton.setId(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON);
		powerLevelMinusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The minus button sends MESSAGE_POWERLEVEL_CHANGE with arg1 -1; the plus
				// button sends the same message with arg1 1.
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_POWERLEVEL_CHANGE, -1, -1).sendToTarget();
			}
		});
		// The power buttons and their backgrounds are added only when viZion is false, or when
		// viZion and smarty are both true; otherwise ids 2000 to 2003 have no child and their
		// layout cases never run.
		if (MainActivity.viZion) {
			if (MainActivity.smarty) {
				addView(pwrDownBkgView);
				addView(powerLevelMinusButton);
			}
		} else {
			addView(pwrDownBkgView);
			addView(powerLevelMinusButton);
		}
		
		PowerLevelButton powerLevelPlusButton = new PowerLevelButton(context);
		powerLevelPlusButton.setBackgroundColor(Color.TRANSPARENT);
		powerLevelPlusButton.setImageResource(R.drawable.bmp_power_btn_plus);
		powerLevelPlusButton.setLayoutParams(centeredLayout);
		powerLevelPlusButton.setId(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON);
		powerLevelPlusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_POWERLEVEL_CHANGE, 1, -1).sendToTarget();
			}
		});
		if (MainActivity.viZion) {
			if (MainActivity.smarty) {
				addView(pwrUpBkgView);
				addView(powerLevelPlusButton);
			}
		} else {
			addView(pwrUpBkgView);
			addView(powerLevelPlusButton);
		}
		
		SharedPreferences appPrefs = context.getSharedPreferences("iQuadPrefs", 0);

		// Initially setup the child gauges by calling the constructor 
		Integer gid = Integer.valueOf(92);
		GaugeView g1 = new GaugeView(context,gid);
		g1.setLayoutParams(centeredLayout);
		g1.setAID(appPrefs.getInt(gid.toString(), -1));
		addView(g1);

		gid = Integer.valueOf(91);
		GaugeView g2 = new GaugeView(context,gid);
		g2.setLayoutParams(centeredLayout);
		g2.setAID(appPrefs.getInt(gid.toString(), -1));    	
		addView(g2);

		gid = Integer.valueOf(94);
		GaugeView g3 = new GaugeView(context,gid);
		g3.setLayoutParams(centeredLayout);
		g3.setAID(appPrefs.getInt(gid.toString(), -1));    	
		addView(g3);

		gid = Integer.valueOf(93);
		GaugeView g4 = new GaugeView(context,gid);
		g4.setLayoutParams(centeredLayout);
		g4.setAID(appPrefs.getInt(gid.toString(), -1));    	
		addView(g4);

		gid = Integer.valueOf(GaugeView.MAIN_GAUGE_POSITION);
		GaugeView m1 = new GaugeView(context,gid);
		m1.setLayoutParams(centeredLayout);
		m1.setAID(appPrefs.getInt(gid.toString(), 8));  // Set main defaults to power 
		addView(m1);

		ImageView imgButtonLock = new ImageView(context);
		imgButtonLock.setBackgroundColor(Color.TRANSPARENT);
		imgButtonLock.setId(TORQUE_LOCK_INDICATOR);
		imgButtonLock.setImageResource(R.drawable.bmp_difflock_off);
		imgButtonLock.setLayoutParams(centeredLayout);
		addView(imgButtonLock);

		ImageView imgButtonSoot = new ImageView(context);
		imgButtonSoot.setBackgroundColor(Color.TRANSPARENT);
		imgButtonSoot.setId(SOOT_INDICATOR);
		imgButtonSoot.setImageResource(R.drawable.bmp53_side_glow);
		imgButtonSoot.setLayoutParams(centeredLayout);
		imgButtonSoot.setVisibility(View.INVISIBLE);
		addView(imgButtonSoot);

		ImageView imgButtonSox = new ImageView(context);
		imgButtonSox.setBackgroundColor(Color.TRANSPARENT);
		imgButtonSox.setId(SOX_INDICATOR);
		imgButtonSox.setImageResource(R.drawable.bmp54_side_glow);
		imgButtonSox.setLayoutParams(centeredLayout);
		imgButtonSox.setVisibility(View.INVISIBLE);
		addView(imgButtonSox);
		
		ImageView imgButtonTurbo = new ImageView(context);
		imgButtonTurbo.setBackgroundColor(Color.TRANSPARENT);
		imgButtonTurbo.setId(TURBO_INDICATOR);
		imgButtonTurbo.setImageResource(R.drawable.bmp1_side_glow);
		imgButtonTurbo.setLayoutParams(centeredLayout);
		imgButtonTurbo.setVisibility(View.INVISIBLE);
		addView(imgButtonTurbo);

		// Set a listener to detect if there are any clicks. 
		View.OnClickListener closeListener = new View.OnClickListener() {
			public void onClick(View v) {
				//TODO: Improve the Toast mechanism so that it doens't block new messages
				Integer gid = v.getId();
				// The toast shows the close button's numeric id.
				Toast.makeText(ourContext, gid.toString(), Toast.LENGTH_SHORT).show();
				closeGauge(v);
			}
		};
		
		ImageButton closeButton1 = new ImageButton(context);
		closeButton1.setId(GAUGE_CLOSE_LEFT);
		closeButton1.setLayoutParams(centeredLayout);
		closeButton1.setImageResource(R.drawable.close);
		closeButton1.setBackgroundColor(Color.TRANSPARENT);
		// Starts GONE while the others start INVISIBLE; either way all four stay hidden until
		// drawerOpened.
		closeButton1.setVisibility(View.GONE);
		closeButton1.setOnClickListener(closeListener);
		addView(closeButton1);
		
		ImageButton closeButton2 = new ImageButton(context);
		closeButton2.setId(GAUGE_CLOSE_TOP_LEFT);
		closeButton2.setLayoutParams(centeredLayout);
		closeButton2.setImageResource(R.drawable.close);
		closeButton2.setBackgroundColor(Color.TRANSPARENT);
		closeButton2.setVisibility(View.INVISIBLE);
		closeButton2.setOnClickListener(closeListener);
		addView(closeButton2);
		
		ImageButton closeButton3 = new ImageButton(context);
		closeButton3.setId(GAUGE_CLOSE_RIGHT);
		closeButton3.setLayoutParams(centeredLayout);
		closeButton3.setImageResource(R.drawable.close);
		closeButton3.setBackgroundColor(Color.TRANSPARENT);
		closeButton3.setVisibility(View.INVISIBLE);
		closeButton3.setOnClickListener(closeListener);
		addView(closeButton3);
		
		ImageButton closeButton4 = new ImageButton(context);
		closeButton4.setId(GAUGE_CLOSE_TOP_RIGHT);
		closeButton4.setLayoutParams(centeredLayout);
		closeButton4.setImageResource(R.drawable.close);
		closeButton4.setBackgroundColor(Color.TRANSPARENT);
		closeButton4.setVisibility(View.INVISIBLE);
		closeButton4.setOnClickListener(closeListener);
		addView(closeButton4);

		ImageView imgButtonWarning = new ImageView(context);
		imgButtonWarning.setBackgroundColor(Color.TRANSPARENT);
		imgButtonWarning.setId(WARNING_INDICATOR);
		imgButtonWarning.setImageResource(R.drawable.bmp_alert);
		imgButtonWarning.setLayoutParams(centeredLayout);
		imgButtonWarning.setVisibility(View.INVISIBLE);
		addView(imgButtonWarning);


	}

	@Override
	protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
		// super.onLayout runs first so every child starts back at the centered spot its shared
		// LayoutParams gives it; the offsets below are applied to that spot, so repeated layout
		// passes never add up.
		super.onLayout(isChanged, left, top, right, bottom);

		// Now offset all of the children
		int newleft=left;
		int newright=right;
		int newtop=top;
		int newbottom=bottom;

		// Screen height in dips; all offsets are scaled from it
		float cgwdips = (int) ((getResources().getDisplayMetrics().heightPixels) / this.getResources().getDisplayMetrics().density) ;
		 
		 for (int i=0; i < getChildCount(); i++){
				final View gv =  getChildAt(i);
				int gvID=gv.getId();

				// Get the current margins from the child
				int cl=gv.getLeft();
				int cr=gv.getRight();
				int ct=gv.getTop();
				int cb=gv.getBottom();

				switch(gvID){
				case(90):
					// Main Indicator.
					newleft=cl;      
					newright=cr;
					newtop=ct+dipsToPx(cgwdips / 10.0f);
					newbottom=cb+dipsToPx(cgwdips / 10.0f);
					break;
				case(91):
					// Gauge 1 Left
					newleft = cl-dipsToPx(cgwdips / 2.0f+10);
					newright = cr-dipsToPx(cgwdips / 2.0f+10);  
					newtop = ct+dipsToPx(cgwdips / 10.0f);
					newbottom = cb+dipsToPx(cgwdips / 10.0f);
					break;
				case(92):
					// Gauge 2 Top Left
					newleft=cl-dipsToPx(cgwdips / 2.5f);
					newright=cr-dipsToPx(cgwdips / 2.5f);
					newtop=ct-dipsToPx(cgwdips / 4.0f);
					newbottom=cb-dipsToPx(cgwdips / 4.0f);
					break;
				case(93):
					// Gauge 3 Right
					newleft = cl+dipsToPx(cgwdips / 2.0f+10);
					newright = cr+dipsToPx(cgwdips / 2.0f+10);  
					newtop = ct+dipsToPx(cgwdips / 10.0f);
					newbottom = cb+dipsToPx(cgwdips / 10.0f);
					break;
				case(94):
					// Gauge 4 Top Right Indicator
					newleft=cl+dipsToPx(cgwdips / 2.5f);
					newright=cr+dipsToPx(cgwdips / 2.5f);
					newtop=ct-dipsToPx(cgwdips / 4.0f);
					newbottom=cb-dipsToPx(cgwdips / 4.0f);
					break;
				case(TORQUE_LOCK_INDICATOR):
					// TORQUE LOCK   
					newleft=cl+dipsToPx(cgwdips / 4.0f);      
					// Indicators keep their own size: only the origin moves, and right and bottom
					// follow from width and height.
					newright=newleft+gv.getWidth();    
					newtop=ct+dipsToPx(cgwdips / 2.8f);
					newbottom=newtop+gv.getHeight();
					break;
				case(SOOT_INDICATOR):
					// soot indicator   
					newleft=cl+dipsToPx(cgwdips / 8.0f);      
					newright=newleft+gv.getWidth();    
					newtop=ct+dipsToPx(cgwdips / 2.8f);
					newbottom=newtop+gv.getHeight();
					break;
				case(SOX_INDICATOR):
					// sox indicator   
					newleft=cl+dipsToPx(cgwdips / 30.0f);      
					newright=newleft+gv.getWidth();    
					newtop=ct+dipsToPx(cgwdips / 2.8f);
					newbottom=newtop+gv.getHeight();
					break;
				case(TURBO_INDICATOR):
					// turbo indicator   
					newleft=cl;      
					newright=newleft+gv.getWidth();    
					newtop=ct+dipsToPx(cgwdips / 4.8f);
					newbottom=newtop+gv.getHeight();
					break;
				case(WARNING_INDICATOR):
					// Warning indicator   
					newleft = cl;
					newright = newleft + gv.getWidth();  
					// Unlike the other offsets, this one is a fixed 10 dips rather than a fraction
					// of the screen height.
					newtop = ct + dipsToPx(10.0f);
					newbottom = newtop + gv.getHeight();
					break;
				case(GAUGE_CLOSE_LEFT):
					// Gauge Close (offset to left of gauge view)
					newleft=cl-dipsToPx(cgwdips / 1.40f);
					newright=cr-dipsToPx(cgwdips / 1.40f);
					newtop=ct-dipsToPx(cgwdips / 10.5f);
					newbottom=cb-dipsToPx(cgwdips / 10.5f);
					break;
				case(GAUGE_CLOSE_TOP_LEFT):
					// Gauge Close (offset to top left of gauge view)
					newleft=cl-dipsToPx(cgwdips / 1.6f);
					newright=cr-dipsToPx(cgwdips / 1.6f);
					newtop=ct-dipsToPx(cgwdips / 2.5f);
					newbottom=cb-dipsToPx(cgwdips / 2.5f);
					break;
				case(GAUGE_CLOSE_RIGHT):
					// Gauge Close (offset to right of gauge view)
					newleft=cl+dipsToPx(cgwdips / 1.40f);
					newright=cr+dipsToPx(cgwdips / 1.40f);
					newtop=ct-dipsToPx(cgwdips / 10.5f);
					newbottom=cb-dipsToPx(cgwdips / 10.5f);
					break;
				case(GAUGE_CLOSE_TOP_RIGHT):
					// Gauge Close (offset to top right of gauge view)
					newleft=cl+dipsToPx(cgwdips / 1.60f);
					newright=cr+dipsToPx(cgwdips / 1.60f);
					newtop=ct-dipsToPx(cgwdips / 2.5f);
					newbottom=cb-dipsToPx(cgwdips / 2.5f);
					break;
				case(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON): // Power Button
					newleft=cl-dipsToPx(cgwdips / 2.00f);  
					newright=newleft+gv.getWidth();     
					newtop=ct+dipsToPx(cgwdips / 2.7f);
					newbottom=newtop+gv.getHeight();
					break;	
				case(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON): // Power Button
					newleft=cl+dipsToPx(cgwdips / 2.00f);  
					newright=newleft+gv.getWidth();    
					newtop=ct+dipsToPx(cgwdips / 2.7f);
					newbottom=newtop+gv.getHeight();
					break;	
				case(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON_BKG): // power bkg button
					newleft=cl - dipsToPx(cgwdips / 2.15f);  
					newright=newleft+gv.getWidth();     
					newtop=ct+dipsToPx(cgwdips / 2.6f);
					newbottom=newtop+gv.getHeight();
					break;	
				case(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON_BKG): // power bkg button
					newleft=cl+dipsToPx(cgwdips / 2.00f);  
					newright=newleft+gv.getWidth();      
					newtop=ct+dipsToPx(cgwdips / 2.6f);
					newbottom=newtop+gv.getHeight();
					break;	
				default:
					// Do nothing if this is any other view
					break;
				} // End Switch

				gv.layout(newleft, newtop, newright, newbottom);    	
		 }
	}	

	/**
	 * A throwaway view carries each close id through closeGauge; hiding it does not touch the real
	 * close buttons. Each slot gets its own commit and drawer refresh.
	 */
	public void closeAllGauges() {
		View tmpview = new View(ourContext);
		tmpview.setId(GAUGE_CLOSE_LEFT);
		closeGauge(tmpview);
		tmpview.setId(GAUGE_CLOSE_TOP_LEFT);
		closeGauge(tmpview);
		tmpview.setId(GAUGE_CLOSE_RIGHT);
		closeGauge(tmpview);
		tmpview.setId(GAUGE_CLOSE_TOP_RIGHT);
		closeGauge(tmpview);
		
	}

	/**
	 * Only the four close-button ids map to a gauge; any other id leaves gv null and nothing
	 * happens.
	 */
	private void closeGauge(View v) {   // TODO: Change the (X) close function to not half to use a view
		GaugeView gv=null;
		switch (v.getId()) {
		case GAUGE_CLOSE_LEFT:
			gv=(GaugeView) this.findViewById(91);
			break;
		case GAUGE_CLOSE_TOP_LEFT:
			gv=(GaugeView) this.findViewById(92);
			break;
		case GAUGE_CLOSE_RIGHT:
			gv=(GaugeView) this.findViewById(93);
			break;
		case GAUGE_CLOSE_TOP_RIGHT:
			gv=(GaugeView) this.findViewById(94);
			break;
		default:
			break;
		}
		
		// If the click is valid proceed with the close
		if (gv != null) {
			gv.setAID(-1);					// -1 clears the gauge
			v.setVisibility(View.GONE); 	

			// Now update the preferences of the item
			SharedPreferences appPrefs = ourContext.getSharedPreferences("iQuadPrefs", 0);
			SharedPreferences.Editor appPrefsEd = appPrefs.edit();
			Integer gid = gv.getId();
			// Removing the key means the next constructor run loads the -1 default for this slot.
			appPrefsEd.remove(gid.toString());
			appPrefsEd.commit();

			// This layout must sit exactly two levels below a DashboardLayout, or the cast throws.
			DashboardLayout dl = (DashboardLayout) this.getParent().getParent();
			dl.refreshGaugeSelectionDrawer();
		}
	}
	
	public void zeroAllGauges() {
		// Loop through all of the gauges and set the value to the default
		for (int i=0; i < getChildCount(); i++){
			if( getChildAt(i) instanceof GaugeView )
			{         
				GaugeView child = (GaugeView) getChildAt(i); 

				// Call the setCurrentValue to set this to the default value
				child.setCurrentValue(0, "0");

				// Only the main gauge has a power level to reset.
				if (child.getId() == GaugeView.MAIN_GAUGE_POSITION) {
					child.updatePowerLevel(0); 
				}
			}	
		}	
	}

	public void turboOn() {
		// Set the turbo image to visible
		ImageView v = (ImageView) findViewById(TURBO_INDICATOR);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
			v.invalidate();
			
		}
	}
	
	public void turboOff() {
		// Hide the turbo image
		ImageView v =   (ImageView) findViewById(TURBO_INDICATOR);
		if (v != null) {
			v.setVisibility(View.INVISIBLE);
			v.invalidate();
			
		}
	}
	public void drawerOpened() {
		// Display the close buttons
		GaugeView gv = (GaugeView) this.findViewById(91);
		// Assumes gauges 91 to 94 exist; a close button is shown only for a slot with an assigned
		// AID. This method never hides buttons; drawerClosed does.
		if (gv.currentAID != -1) {
			this.findViewById(GAUGE_CLOSE_LEFT).setVisibility(View.VISIBLE);
		}
		gv = (GaugeView) this.findViewById(93);
		if (gv.currentAID != -1) {
			this.findViewById(GAUGE_CLOSE_RIGHT).setVisibility(View.VISIBLE);
		}
		gv = (GaugeView) this.findViewById(92);
		if (gv.currentAID != -1) {
			this.findViewById(GAUGE_CLOSE_TOP_LEFT).setVisibility(View.VISIBLE);
		}
		gv = (GaugeView) this.findViewById(94);
		if (gv.currentAID != -1) {
			this.findViewById(GAUGE_CLOSE_TOP_RIGHT).setVisibility(View.VISIBLE);
		}

	}
	public void drawerClosed() {
		// Hide the close buttons
		this.findViewById(GAUGE_CLOSE_LEFT).setVisibility(View.GONE);
		this.findViewById(GAUGE_CLOSE_RIGHT).setVisibility(View.GONE);
		this.findViewById(GAUGE_CLOSE_TOP_LEFT).setVisibility(View.GONE);
		this.findViewById(GAUGE_CLOSE_TOP_RIGHT).setVisibility(View.GONE);

		this.invalidate();  // Force a repaint
	}

	
	
	public void dragIconMotion(MotionEvent event) {
		// Highlight the face of the gauge that is currently being hovered over

		Rect viewRect = new Rect();
		// Clear every highlight first so at most one gauge is highlighted after this call.
		for (int i=0; i < getChildCount(); i++){
			if( getChildAt(i) instanceof GaugeView )
			{         
				GaugeView child = (GaugeView) getChildAt(i); 
				child.faceHighlight=false;	
			}	
		}

		for (int i=0; i < getChildCount(); i++){
			if( getChildAt(i) instanceof GaugeView )
			{         
				GaugeView child = (GaugeView) getChildAt(i); 

				// Get the current margins from the child
				int cl=child.getLeft();
				int cr=child.getRight();
				int ct=child.getTop();
				int cb=child.getBottom();
				if (child.getId()==GaugeView.MAIN_GAUGE_POSITION) {
					// The main gauge's hit area drops its bottom quarter, e.g. a 400 px high gauge
					// only responds in its top 300 px.
					cb = cb - (child.getHeight()/4);
				}
				viewRect.set(cl, ct, cr, cb);

				if (viewRect.contains((int) event.getX(), (int) event.getY())){
					child.faceHighlight = true;				    
					// First match in child order wins; gauges were added as 92, 91, 94, 93, 90, so
					// an earlier one takes an overlapping point.
					break;
				}
			}
		}
	}

	/**
	 * Assigns the dropped AID to the highlighted gauge and saves it under that gauge's id; with no
	 * highlight nothing is assigned, but every gauge is still cleared and redrawn.
	 */
	public void dragIconStop(int dragAID) {
		//TODO: Show a highlight during the 'dragged' state

		for (int i=0; i < getChildCount(); i++){
			if( getChildAt(i) instanceof GaugeView )
			{         
				GaugeView child = (GaugeView) getChildAt(i); 
				if (child.faceHighlight == true) {
					child.setAID(dragAID);
					// Save set properties of this gauge to the phone
					SharedPreferences appPrefs = ourContext.getSharedPreferences("iQuadPrefs", 0);
					SharedPreferences.Editor appPrefsEd = appPrefs.edit();
					Integer gid = child.getId();
					appPrefsEd.putInt(gid.toString(), dragAID);
					appPrefsEd.commit();
					
					// Shows the close button for the slot that was just filled.
					drawerOpened();  // Set the close button visibility
					
				}
				child.faceHighlight=false;	// Remove the highlight	
				child.invalidate();
			}	
		}

	}

	/**
	 * True as soon as any gauge slot holds aid; passing -1 returns true whenever a slot is empty.
	 */
	public boolean aidIsActive(int aid){
		boolean rc=false;

		// Loop through all of the gauges to see if this value is set.
		// This routine will cause an exit as soon as a single matches.

		for (int i=0; i < getChildCount(); i++){
			if( getChildAt(i) instanceof GaugeView )
			{         
				GaugeView child = (GaugeView) getChildAt(i); 

				if (child.currentAID == aid) {
					rc=true;
					break;
				}
			}	
		}
		return(rc);
	}

	@Override
	public void setCurrentValue(int aid,float newValue,String newStringValue) {
		// The three AIDs below only ever update the main gauge (id 90) and are never passed to the
		// gauge loop below, whatever AIDs the gauges hold.
		if (aid == MainActivity.POWER_LEVEL_AID) {
			GaugeView gv = (GaugeView) this.findViewById(GaugeView.MAIN_GAUGE_POSITION);
			if (gv != null) {
				gv.updatePowerLevel((int) newValue);    
			}
		} else if (aid == MainActivity.CURRENT_GEAR_AID) {
			GaugeView gv = (GaugeView) this.findViewById(GaugeView.MAIN_GAUGE_POSITION);
			if (gv != null) {
				gv.updateCurrentGear(newStringValue);    
			}	
		} else if (aid == MainActivity.MAX_POWER_LEVELS_AID) {
			GaugeView gv = (GaugeView) this.findViewById(GaugeView.MAIN_GAUGE_POSITION);
			if (gv != null) {
				// A negative value leaves the maximum unchanged; otherwise it is stored one lower,
				// e.g. 6 becomes 5.
				if (newValue >= 0) {                                       
					gv.powerLevelMax = ((int) newValue) -1;
				}
			}
		} else {
			for (int i=0; i < getChildCount(); i++){        	
				// The id range limits the cast to gauge slots, since only ids 90 to 94 are
				// GaugeView children.
				if ((getChildAt(i).getId()>=90) && (getChildAt(i).getId()<=94)) {	
					GaugeView child = (GaugeView) getChildAt(i); 
					// Compare the value we are looking for with the AID in the stream of bytes
					if (child.currentAID == aid) {
						child.setCurrentValue(newValue,newStringValue);
					}
				}	
			}
		}	
	}

	public void updateDisplay() {

		// Redraw each of the gauges, ids 90 to 94
		for (int i=0; i < getChildCount(); i++){
			View gv =  getChildAt(i);
			if ((gv.getId()>=90) && (gv.getId()<=94)) {
				// Invalidating the view forces a redraw
				gv.invalidate();
			}
		}


		ImageView v = (ImageView) findViewById(TORQUE_LOCK_INDICATOR);
		if (v != null) {
			// Get the current torque lock value
			AVFormatterData newvalue  = DashboardLayout.currentAidValues.get(MainActivity.TORQUE_LOCK_AID); // the value for torque lock status
			if (newvalue != null) {
				// Only the enabled flag means on; any other value means off. With no entry for the
				// AID the image is left as it was.
				if (newvalue.flags == AVFormatter.AVFlagEnabled) {
					v.setImageResource(R.drawable.bmp_difflock_on);
				} else {
					v.setImageResource(R.drawable.bmp_difflock_off);
				}
				v.invalidate();
			}
		}

		v = (ImageView) findViewById(SOOT_INDICATOR);
		if (v != null) {

			// Get the current soot value
			AVFormatterData newvalue  = DashboardLayout.currentAidValues.get(MainActivity.SOOT_AID); // the value for soot status
			if (newvalue != null) {
				if (newvalue.flags == AVFormatter.AVFlagEnabled) {
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.INVISIBLE);
				}
				v.invalidate();
			}
		}
		
		v = (ImageView) findViewById(SOX_INDICATOR);
		if (v != null) {

			// Get the current sox value
			AVFormatterData newvalue  = DashboardLayout.currentAidValues.get(MainActivity.SOX_AID); // the value for sox status
			if (newvalue != null) {
				if (newvalue.flags == AVFormatter.AVFlagEnabled) {
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.INVISIBLE);
				}
				v.invalidate();
			}
		}

		v = (ImageView) findViewById(WARNING_INDICATOR);
		if (v != null) {
			// Visibility follows the static DashboardLayout.warningOn.
			if (DashboardLayout.warningOn) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.INVISIBLE);
			}
		}
		v.invalidate();
	}

}
