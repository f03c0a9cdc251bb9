package com.brivavex.iQuad;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base FrameLayout whose gauge, drawer, drag, turbo and warning hooks do nothing here. Subclasses
 * override the ones they use.
 */
public class QuadzillaLayout extends FrameLayout {
	
	public QuadzillaLayout(Context context) {
		super(context);
	}
		
	private void closeGauge(View v) {
	}
	

	public void drawerOpened() {
		//Overridden per derived class
	}	
	
	public void drawerClosed() {
		//Overridden per derived class
	}

	public void dragIconMotion(MotionEvent event) {
		//Overridden per derived class
	}	
	
	public void dragIconStop(int dragAID) {
		//Overridden per derived class
	}
		
	public void updateDisplay() {
		//Overridden per derived class
	}

	public void setCurrentValue(int aid, float newValue, String newStringValue) {
		//Overridden per derived class
	}
	
	/**
	 * The base layout reports no aid as active.
	 */
	public boolean aidIsActive(int aid) {
		//Overridden per derived class
		return false;
	}

	public void closeAllGauges() {
		//Overridden per derived class
	}

	public void zeroAllGauges() {
		//Overridden per derived class
	}		
	
	public void turboOn() {
		//Overridden per derived class
	}
	
	public void turboOff() {
		//Overridden per derived class
	}
	
	public void turnWarningOn() {
		//Overridden per derived class
	}
	
	public void turnWarningOff() {
		//Overridden per derived class
	}
}
