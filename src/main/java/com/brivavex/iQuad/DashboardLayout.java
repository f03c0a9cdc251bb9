/*
 * Hosts three switchable dashboard layouts in a ViewFlipper, with a sliding drawer along the
 * bottom that lists the current vehicle's sensors. Sensor readings arrive through updateAID, which
 * keeps the latest value, a running min and max, and a history capped at 1000 samples in static
 * maps that every instance shares, then pushes the value to the displayed layout. Long-pressing a
 * drawer cell starts a drag: an icon view follows the finger through dispatchTouchEvent and is
 * handed to the current layout on release. Horizontal flings switch layouts. exportValues turns
 * the history into CSV and offers it through a share chooser.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brivavex.iQuad.AVFormatter.AVFormatterData;
import com.brivavex.iQuad.vehicle.QuadAttribute;
import com.brivavex.iQuad.vehicle.Vehicle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DashboardLayout extends FrameLayout 
{
	/**
	 * Static, so every DashboardLayout and any other class reading it sees the same drawer state.
	 * It is set only by the drawer open and close callbacks.
	 */
	static public boolean drawerIsOpen=false;
	/**
	 * Read by updateDisplay to choose the alert or normal background for the drawer handle, so
	 * setting it has no visible effect until the next updateDisplay call.
	 */
	static public boolean warningOn=false;
	/**
	 * Latest formatted reading per AID. It is pre-filled with empty AVFormatterData for each
	 * sensor so the drawer adapter's get() lookups find an entry before any reading arrives.
	 */
	static public HashMap<Integer,AVFormatterData> currentAidValues = new HashMap<Integer,AVFormatterData>();
	static public HashMap<Integer,Float> currentAidMaxValues = new HashMap<Integer,Float>();
	static public HashMap<Integer,Float> currentAidMinValues = new HashMap<Integer,Float>();
	/**
	 * Per-AID sample history, oldest first, capped at 1000 entries by updateAID and read by
	 * exportValues.
	 */
	static public HashMap<Integer,ArrayList<AIDValue>> previousAidValues = new HashMap<Integer,ArrayList<AIDValue>>();
	
	private Context ourContext = null;

	/**
	 * One recorded sample: the float value and the time updateAID stored it.
	 */
	public class AIDValue
	{
		private float value;
		private Date timestamp;
		
		public AIDValue(float value, Date timestamp)
		{
			this.value = value;
			this.timestamp = timestamp;
		}
		
		public float getValue()
		{
			return value;
		}
		
		public Date getTimestamp()
		{
			return timestamp;
		}
	}
	
	
	/**
	 * Drawer view id, matched in onLayout to give the drawer its own bounds.
	 */
	public final int GAUGE_SELECTION_DRAWER = 50;
	
    public final int GAUGE_LAYOUT_ID = 30;
    public final int HYBRID_LAYOUT_ID = 31;
    public final int DIGITAL_LAYOUT_ID = 32;
    private Vehicle theCurrentVehicle;
    private float screenDensity;
    
    // UI Elements
    Button slideHandleButton = null;
    
    Matrix translate = new Matrix();
 
    GestureListener gestureListener = null;
    private GestureDetector gestures;

    private DragIconView dragView = null;
    private int dragAID = -1;
    
    GaugeLayout gaugeLayout = null;
    HybridLayout hybridLayout = null;
    DigitalLayout digitalLayout = null;
    SlidingDrawer sdv = null;
    
    ViewFlipper theViews = null;
    
    public int minmaxDelay = 10;
    
    boolean firstLayout = true;
    
    /**
     * Builds the flipper and its three layouts, inflates the drawer, and wires its open, close and
     * long-click listeners. mAdapter is an instance field initializer, so it already exists when
     * the list view receives it here.
     */
    public DashboardLayout(Context context, Vehicle currentVehicle) 
    { 
        super(context);
        ourContext = context;

        gestureListener = new GestureListener(context);
        
        gestures = new GestureDetector(context, gestureListener);

        // save our current vehicle settings;
        theCurrentVehicle = currentVehicle;
        
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		Gravity.CENTER);

        // create the gauge layout
        gaugeLayout = new GaugeLayout(context);
        gaugeLayout.setId(GAUGE_LAYOUT_ID);
        
        hybridLayout = new HybridLayout(context);
        hybridLayout.setId(HYBRID_LAYOUT_ID);
        
        digitalLayout = new DigitalLayout(context);
        digitalLayout.setId(DIGITAL_LAYOUT_ID);
        
        theViews = new ViewFlipper(context);
        
        theViews.setInAnimation(AnimationUtils.loadAnimation
        		(context, android.R.anim.fade_in));
        theViews.setOutAnimation(AnimationUtils.loadAnimation
        		(context, android.R.anim.fade_out));
        
        // Child order fixes the fling order: showNext goes gauge, hybrid, digital and wraps back
        // to gauge.
        theViews.addView(gaugeLayout);
        theViews.addView(hybridLayout);
        theViews.addView(digitalLayout);
        
        // The flipper is added before the drawer so the drawer is drawn above it. onLayout also
        // relies on this order.
        addView(theViews);
        
        // create the gauge selection drawer
        LayoutInflater vi = (LayoutInflater)context.getSystemService
        		(Context.LAYOUT_INFLATER_SERVICE);
        sdv = (SlidingDrawer)vi.inflate
        		(R.layout.gauge_selection_drawer, null);
        sdv.setId(GAUGE_SELECTION_DRAWER);
        
        slideHandleButton = (Button)
        		sdv.findViewById(R.id.slideHandleButton);
        
        sdv.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
		{
			@Override
			public void onDrawerOpened()
			{
				drawerOpened();
			}
		});
        
        sdv.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
		{
			@Override
			public void onDrawerClosed()
			{
				drawerClosed();			
			}
		});
        
        // The adapter's getItemId returns the sensor's AID, so the id passed to the long-click
        // listener below is that AID.
        HorizontialListView listview = (HorizontialListView)
        		sdv.findViewById(R.id.listview);
        
        // set the list view adapter
        listview.setAdapter(mAdapter);

        // setup our select handlers
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id)
			{
				Long aid = id;
				
	            String aidName = (aid).toString();
	            ArrayList<QuadAttribute> sensors = theCurrentVehicle.getSensors();

	            // If several sensors share the AID, the last match's name is shown. If none match,
	            // the toast shows the number itself.
	            for(int i=0;i<sensors.size();i++) {
	            	QuadAttribute tmp = sensors.get(i);
	            	if(tmp.aid.intValue() == aid.intValue()) {
	            		aidName = tmp.name;
	            	}
	            }
	            Toast.makeText(ourContext, aidName,Toast.LENGTH_SHORT).show();

	            // get the points of the view
	            int[] point=new int[2];
	            // Screen coordinates are used because DragIconView.onMove later receives raw touch
	            // coordinates in the same space.
	            view.getLocationOnScreen(point);
				
	            startIconDrag(point, aid, view);
				// Returning true consumes the long press so the list does not also treat it as a
				// click.
				return true;
			}
		});
        
        addView(sdv);
        
        screenDensity = getResources().getDisplayMetrics().density;
        
        // create a map for the local values of the sensor values
        ArrayList<QuadAttribute> sensors = theCurrentVehicle.getSensors();
        // Entries are added without clearing first. Because the maps are static, values from
        // earlier instances stay in place unless closeAllGauges clears them.
        for(int i=0;i<sensors.size();i++)
        {
        	QuadAttribute tmp = sensors.get(i);
        	currentAidValues.put(new Integer(tmp.aid),new AVFormatterData());
        }
    } 
    
    /**
     * Creates no children and sets no vehicle. The rest of the class expects the state that the
     * vehicle constructor sets up.
     */
    public DashboardLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    } 
    
    public DashboardLayout(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }     
     
    /**
     * Truncates toward zero. For example, 90 dips at density 1.5 gives 135 px, and at density 2.0
     * gives 180 px.
     */
    private int dipsToPx(float dips)
    {
     	return (int)(dips * screenDensity);
    }
    
    /**
     * Lays each child out again after the default pass. The flipper gets the full bounds passed
     * in, and the drawer keeps its own left and right edges but is clamped to a strip 90 dips tall
     * at its bottom.
     */
    @Override 
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {   
    	super.onLayout(changed, left, top, right, bottom);

    	int newleft = left;
    	int newright = right;
    	int newtop = top;
    	int newbottom = bottom;
    	
    	int left1,right1,top1,bottom1;

    	int i;
    	for(i=0;i<this.getChildCount();i++) {
    		View gv = this.getChildAt(i);

    		left1 = gv.getLeft();
    		right1 = gv.getRight();
    		top1 = gv.getTop();
    		bottom1 = gv.getBottom();

    		switch(gv.getId()) {
    		case GAUGE_SELECTION_DRAWER:
    			// With the drawer's bottom at 800 px and density 2.0, it is laid out from 620 to
    			// 800, leaving only the handle strip in view.
    			gv.layout(left1,  bottom1-dipsToPx(90), right1, bottom1);
    			// children after the drawer keep the layout from super.onLayout
    			return;
    		default:
    			gv.layout(newleft,newtop,newright,newbottom);
    			break;
    		}

    	}
    }
    
    
    
    /**
     * Touches that no child consumes reach the gesture detector, which is how flings on empty
     * dashboard space switch layouts.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
    	Log.v("iQuadDebug","Dash onTouchEvent");

    	return gestures.onTouchEvent(event);
    }
    
    /**
     * The drag is handled here rather than in onTouchEvent because the dispatch step sees every
     * event, even those a child would consume.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event)
    {
		Log.v("iQuadDebug","Dash dispatchTouchEvent");

		QuadzillaLayout currentLayout;

    	// move the dragged icon while a drag is in progress
    	if(dragView!=null)
    	{
    		if(event.getAction()==MotionEvent.ACTION_MOVE)
    		{
    			// Raw coordinates match the screen-space point that startIconDrag used to place
    			// the icon.
    			dragView.onMove(event.getRawX(), event.getRawY());
    			Log.v("iQuadDebug", "onScroll");
    			
    			// get the current View
            	currentLayout = (QuadzillaLayout)theViews.getCurrentView();
            	// The current layout sees every move so it can react to where the icon is
            	// hovering.
            	currentLayout.dragIconMotion(event);
    		}
    		else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
    		{
    			// stop the drag operation
    			stopIconDrag();
    		}
    	}
    	
    	// Events are still dispatched normally while dragging, so the list and layouts keep
    	// receiving them.
    	boolean retVal = super.dispatchTouchEvent(event);
    
    	return retVal;
    }
    
    /**
     * Also clears the history, so a following exportValues produces no data rows.
     */
    public void clearMinMax()
    {
    	currentAidMinValues.clear();
    	currentAidMaxValues.clear();
    	previousAidValues.clear();
    }

    
    /**
     * Writes two columns per sensor, a timestamp and a value, one row per history index, until a
     * row finds no sample for any sensor. Sensors with shorter histories get empty cells.
     */
    public void exportValues()
    {
    	ArrayList<QuadAttribute> sensors = theCurrentVehicle.getSensors();
    	StringBuilder sb = new StringBuilder();
    	StringBuilder nextLine = new StringBuilder();
    	
    	SimpleDateFormat formatter = new SimpleDateFormat(
		"yyyy/MM/dd HH:mm:ss.SSS");
    	
    	int index = -1;
    	boolean done = false;
    	while(!done)
    	{
    		boolean dataFound = false;
    		nextLine.setLength(0);
    		for(int i=0;i<sensors.size();i++)
    		{
    			QuadAttribute sensor = sensors.get(i);
    			// Index -1 is the header pass. It always counts as data, so with at least one
    			// sensor the header line is written.
    			if(index == -1)
    			{
    				nextLine.append("Timestamp,");
    				nextLine.append(sensor.name);
    				dataFound = true;
    			}
    			else
    			{
    				// Example with sensors A (2 samples) and B (1 sample): the header is
    				// "Timestamp,A,Timestamp,B", row 0 has all four cells, row 1 is "t1,a1,,", and
    				// index 2 finds nothing, which ends the loop.
    				ArrayList<AIDValue> values = previousAidValues.get(sensor.aid);
    				if((values!=null)&&(index < values.size()))
    				{
    					AIDValue value = values.get(index);
    					// Builds a per-sensor format string. For example, decimalDigits 2 gives
    					// "%.2f", so 3.14159 is written as 3.14.
    					String strFormat = String.format("%%.%df",sensor.decimalDigits);
    					nextLine.append(formatter.format(value.getTimestamp()));
    					nextLine.append(",");
    					nextLine.append(String.format(strFormat, value.getValue()));
    					dataFound = true;
    				}
    				else
    				{
    					// This comma plus the separator below leaves two empty cells, which keeps
    					// the later columns aligned.
    					nextLine.append(",");
    				}
    			}
    			
    			if(i<(sensors.size()-1))
    			{
    				nextLine.append(",");
    			}
        	}
        	
    		if(dataFound)
    		{
    			nextLine.append("\n");
    			sb.append(nextLine.toString());
    		}
    		
    		index++;

    		// Stops at the first row with no samples. With no sensors at all, even the header pass
    		// finds nothing and the file is empty.
    		if (dataFound)
    			done = false;
    		else
    			done = true;
    	}
    	
    	Uri stream = null;
    	
    	SimpleDateFormat fileFormatter = new SimpleDateFormat(
    			"yyyy-MM-dd-HH.mm.ss");
        String fileName = String.format("%s-%s",(MainActivity.viZion?"viZion":"iQuad"),
				fileFormatter.format(new Date()));

    	// create temporary file
    	try
    	{

			// createTempFile adds generated characters between the name prefix and ".csv", so
			// repeated exports within the same second do not collide.
			File file = File.createTempFile(fileName, ".csv", ourContext.getExternalCacheDir());
			    	
	    	// write the file
	    	OutputStreamWriter output;
			
				output = new OutputStreamWriter(new FileOutputStream(file));
				output.write(sb.toString());
	        	output.close();
	        	
	        	// stream stays null if any step above throws, and that selects the failure toast
	        	// below.
	        	stream = Uri.fromFile(file);
			
		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}

    	if(stream != null)
    	{
	        
	    	// The chooser lets the user pick any app that accepts a text/csv stream.
	    	Intent shareIntent = new Intent(
	    			android.content.Intent.ACTION_SEND);
	    	
	    	shareIntent.putExtra(Intent.EXTRA_STREAM, stream);
	    	shareIntent.setType("text/csv");
	    	ourContext.startActivity(
	    			Intent.createChooser(shareIntent, (MainActivity.viZion?
	    					"viZion Data Log Export":"Quadzilla Data Log Export")));
    	}
    	else
    	{
    		Toast toast = Toast.makeText(ourContext, "Failed to export", Toast.LENGTH_SHORT);
    		toast.show();
    	}
    }
    
    /**
     * The drawer callback first updates the shared flag, then lets the visible layout react. It
     * then redraws the cells so the dimming reflects gauges active in that layout.
     */
    private void drawerOpened()
    {
        QuadzillaLayout currentLayout;

    	drawerIsOpen = true;
        
    	// notify the current view
        currentLayout = (QuadzillaLayout)theViews.getCurrentView();
        currentLayout.drawerOpened();

        mAdapter.notifyDataSetChanged();

    }
    
    private void drawerClosed()
    {
    	QuadzillaLayout currentLayout;

    	drawerIsOpen = false;
        
    	// notify the current view
        currentLayout = (QuadzillaLayout)theViews.getCurrentView();
        currentLayout.drawerClosed();
    }
    
    /**
     * Starts a drag unless the AID already has a gauge on the current layout. The icon resource is
     * "bmp<aid>_center", for example "bmp7_center" for AID 7, falling back to "bmp00_list" when
     * getIdentifier returns 0 because the name is not found.
     */
    private void startIconDrag(int[] point, long aid,View view)
    {
		if(aidIsActive((int)aid)) return;

        // Filling the parent lets the icon be drawn anywhere over the dashboard. It is added last,
        // so it sits above the flipper and the drawer.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.FILL_PARENT,
        		FrameLayout.LayoutParams.FILL_PARENT,
        		Gravity.CENTER);
        
        // get the bitmap
       	String iconName = String.format("bmp%d_center", aid);
       	        	
       	int aidIconResId;

    	if(MainActivity.viZion)
    	{
    		aidIconResId = getResources().getIdentifier(iconName, "drawable","com.brivavex.viZion");
    		if (aidIconResId == 0)
    			aidIconResId = getResources().getIdentifier("bmp00_list", "drawable","com.brivavex.viZion");
    	}
    	else
    	{
    		aidIconResId = getResources().getIdentifier(iconName, "drawable","com.brivavex.iQuad");
    		if (aidIconResId == 0)
    			aidIconResId = getResources().getIdentifier("bmp00_list", "drawable","com.brivavex.iQuad");
    	}
        	

        dragView = new DragIconView(ourContext,aidIconResId);
        dragView.setLayoutParams(lp);
        dragView.setBackgroundColor(Color.TRANSPARENT);
        addView(dragView);
        
        // put the drag view in position
        dragView.onMove(point[0],point[1]);
        
        // Kept so stopIconDrag can tell the layout which AID was dropped.
        dragAID = (int)aid;
    }
  
    /**
     * Safe to call when no drag is running, because it does nothing while dragView is null.
     * Otherwise it tells the layout which AID was dropped, removes the icon, and refreshes the
     * drawer so the newly placed gauge appears dimmed.
     */
    private void stopIconDrag()
    {
    	QuadzillaLayout currentLayout;

    	Log.v("iQuadDebug","STOP DRAG!");
    	
    	if(dragView!=null)
    	{
        	// get the current View
        	currentLayout = (QuadzillaLayout)theViews.getCurrentView();
        	currentLayout.dragIconStop(dragAID);
        	
    		dragAID = -1;
    		
    		removeView(dragView);
    		
    		dragView = null;
    		
            mAdapter.notifyDataSetChanged();
    	}    	
    }
    
    /**
     * Asks only the visible layout, so an AID shown on another layout still counts as inactive
     * here.
     */
    public boolean aidIsActive(int aid)
    {
    	QuadzillaLayout currentLayout;

    	currentLayout = (QuadzillaLayout)theViews.getCurrentView();
    	
    	return currentLayout.aidIsActive(aid);
    }
    
    public void updateAID(int aid, AVFormatterData newvalue)
    {
	   	 // Stores the newest reading, then updates min and max, appends to the history, and
	   	 // forwards the value for display.
	   	 currentAidValues.remove(aid);
	   	 currentAidValues.put(aid, newvalue);
	   	 
	   	 // Min and max are recorded only once minmaxDelay is 0. MainActivity's timer counts it
	   	 // down from 10, one per tick.
	   	 if(minmaxDelay==0) {
	   	 
	   		 // check min and max
	   		 Float currentAidMax = currentAidMaxValues.get(aid);
	   		 // The sentinels let the first reading become both max and min. For example, a first
	   		 // value of 50 replaces -256000 as the max and 256000 as the min, and later values
	   		 // only widen that range.
	   		 if(currentAidMax==null)
	   		 {
	   			 currentAidMax = new Float(-256000);
	   		 }
	   		 
	   		 if(currentAidMax < newvalue.fValue)
	   		 {
	   			currentAidMaxValues.put(aid,newvalue.fValue);	   			 
	   		 }
	   		 
	   		 Float currentAidMin = currentAidMinValues.get(aid);
	   		 if(currentAidMin==null)
	   		 {
	   			 currentAidMin = new Float(256000);
	   		 }
	   		 if(currentAidMin > newvalue.fValue)
	   		 {
	   			currentAidMinValues.put(aid,newvalue.fValue);	   			 
	   		 }
	   	}
	   		 
	   	 // add the current value to the list
	   	 if(!previousAidValues.containsKey(aid))
	   	 {
	   		 previousAidValues.put(aid, new ArrayList<AIDValue>(1000));
	   	 }
	   	 
	   	 ArrayList<AIDValue> values = previousAidValues.get(aid);
	   	 // Keeps at most 1000 samples per AID by dropping the oldest one before appending.
	   	 if(values.size()==1000)
	   	 {
	   		 // remove the first element
	   		 values.remove(0);
	   	 }
	   	 values.add(new AIDValue(newvalue.fValue,new Date()));
	   	 

	   	 // The max power levels AID is pushed to both the gauge and the hybrid layouts, whichever
	   	 // is showing, and never to the digital one. Every other AID goes only to the visible layout.
	   	 if(aid == MainActivity.MAX_POWER_LEVELS_AID)
    	{
    		gaugeLayout.setCurrentValue(aid,newvalue.fValue,newvalue.value);
    		hybridLayout.setCurrentValue(aid,newvalue.fValue,newvalue.value);
    	}
    	else
    	{
    		// get the current View
    		QuadzillaLayout currentLayout;
        	currentLayout = (QuadzillaLayout)theViews.getCurrentView();
        	if(currentLayout!=null && newvalue!=null)
        	{
        		currentLayout.setCurrentValue(aid,newvalue.fValue,newvalue.value);
        	}
    	}
    }
    
    /**
     * Redraws the visible layout and recolors the drawer handle from warningOn, so warning changes
     * take effect here.
     */
    public void updateDisplay()
    {
    	QuadzillaLayout currentLayout;

    	currentLayout = (QuadzillaLayout)theViews.getCurrentView();
    	if(currentLayout!=null) currentLayout.updateDisplay();
       	
    	if(slideHandleButton!=null) {
        	if(warningOn) {
        		slideHandleButton.setBackgroundResource(R.drawable.bg_selector_alert);
        	}
        	else {
        		slideHandleButton.setBackgroundResource(R.drawable.bg_selector);
        	}
    	}

    }
    
    /**
     * Swaps in a new vehicle. The adapter is detached while currentAidValues is cleared and
     * refilled with that vehicle's sensors, then reattached so the list rebuilds against the new
     * sensor set. Min, max and history are left untouched.
     */
    public void closeAllGauges(Vehicle currentVehicle)
    {
    	QuadzillaLayout currentLayout;
    	
    	for(int i=0;i<theViews.getChildCount();i++)
    	{
        	currentLayout = (QuadzillaLayout)theViews.getChildAt(i);
        	currentLayout.closeAllGauges();
    	}
    	
    	HorizontialListView listview = (HorizontialListView)
        		sdv.findViewById(R.id.listview);
        
        // set the list view adapter
        listview.setAdapter(null);
        
        // save our current vehicle settings;
        theCurrentVehicle = currentVehicle;
        
        if(currentAidValues.size()>0) currentAidValues.clear();
        
        ArrayList<QuadAttribute> sensors = theCurrentVehicle.getSensors();
        for(int i=0;i<sensors.size();i++)
        {
        	QuadAttribute tmp = sensors.get(i);
        	currentAidValues.put(new Integer(tmp.aid),new AVFormatterData());
        }
        
        listview.setAdapter(mAdapter);
    }
    
    /**
     * Clears the warning flag and resets all three layouts, not just the visible one.
     */
    public void zeroAllGauges()
	{
    	warningOn = false;
    	
    	for(int i=0;i<theViews.getChildCount();i++)
    	{
    		QuadzillaLayout currentLayout = (QuadzillaLayout)theViews.getChildAt(i);
        	currentLayout.zeroAllGauges();
    	}
   }
    
    /**
     * Forwards only to the visible layout, so the other layouts do not receive this call.
     */
    public void turboOn()
    {
    	QuadzillaLayout currentLayout;

    	currentLayout = (QuadzillaLayout)theViews.getCurrentView();

    	if(currentLayout!=null) currentLayout.turboOn();
    }
    
    public void turboOff()
    {
    	QuadzillaLayout currentLayout;

    	currentLayout = (QuadzillaLayout)theViews.getCurrentView();
    	if(currentLayout!=null) currentLayout.turboOff();
    }
    
    public void turnWarningOn()
    {
    	warningOn = true;
    }
    
    public void turnWarningOff()
    {
    	warningOn = false;
    }
    
    public void refreshGaugeSelectionDrawer()
    {    	
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Each cell shows the AID's icon, unit and current value. It gains a "_glow" icon when
     * checkWarning trips and is drawn at half alpha with gray text when that AID already has a
     * gauge on the visible layout.
     */
    private BaseAdapter mAdapter = new BaseAdapter()
    {
  	  @Override
        public int getCount() { 
            return theCurrentVehicle.getSensors().size(); 
        }
        
        @Override 
        public Object getItem(int position) { return null; }
        @Override 
        public long getItemId(int position) { 
            return (theCurrentVehicle.getSensors().get(position)).aid; 
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ArrayList<QuadAttribute> qlist = theCurrentVehicle.getSensors();
            // A fresh cell is inflated for every call rather than reusing convertView, so state
            // such as dimming cannot carry over from another position.
            View retval = LayoutInflater.from(
            		parent.getContext()).inflate(
            		R.layout.gauge_selection_cell, 
            		null);
            
            TextView unit = (TextView)retval.findViewById(R.id.unit);
            TextView value = (TextView)retval.findViewById(R.id.value);
            ImageView icon = (ImageView)retval.findViewById(R.id.image);

            

            if (position > qlist.size()) 
            {
            	retval = null;
            } 
            else 
            {
            	int aidIconResId;
            	String iconName;

            	iconName = String.format("bmp%d_list", qlist.get(position).aid);
            	
            	// Example: AID 12 with its warning rule tripped looks up "bmp12_list_glow", and
            	// falls back to "bmp00_list" if that drawable does not exist.
            	boolean warning = checkWarning(currentAidValues.get(qlist.get(position).aid).fValue,qlist.get(position));
            	if(warning) iconName = iconName.concat("_glow");
            	
            	if(MainActivity.viZion)
            	{
            		aidIconResId = getResources().getIdentifier(iconName, "drawable","com.brivavex.viZion");
            		if (aidIconResId == 0)
            			aidIconResId = getResources().getIdentifier("bmp00_list", "drawable","com.brivavex.viZion");
            	}
            	else
            	{
            		aidIconResId = getResources().getIdentifier(iconName, "drawable","com.brivavex.iQuad");
            		if (aidIconResId == 0)
            			aidIconResId = getResources().getIdentifier("bmp00_list", "drawable","com.brivavex.iQuad");
            	}
            	
	       		 QuadAttribute qattr;
	       		 qattr  = qlist.get(position);
	 
	       		 boolean setAlpha = false;
	       		 
	       		 if(qattr!=null) {
	       		   // set the icon found above for this AID
	       		   icon.setImageResource(aidIconResId);
	       		   
	       		   unit.setText(qlist.get(position).unit);
	       		   unit.setTypeface(MainActivity.lcdFont);
	       		   
	           		value.setText(currentAidValues.get(qlist.get(position).aid).value);
	   				value.setTypeface(MainActivity.lcdFont);

	   				// gauges already on screen are shown dimmed
	   				if(aidIsActive(qlist.get(position).aid)) {
	   					setAlpha=true;
	   				}
	   				
	   				if(setAlpha) {
	   					// 127 is about half of the 255 maximum, so active gauges read as dimmed.
	   					icon.setAlpha(127);
	   					unit.setTextColor(Color.GRAY);
	   					value.setTextColor(Color.GRAY);
	   				}
	   				
	       		 }
	       		 
	            // Cells must be long-clickable for the list's long-click listener to start a drag.
	            retval.setLongClickable(true);
            }
            
            return retval;
        }
    };
    
    /**
     * Returns true when fValue breaks the sensor's rule. For example, rule GREATER with
     * warningValue 250 trips at 260 but not at 250, while GREATER_OR_EQUAL trips at 250.
     * WARNING_RULE_NONE, or any rule not listed, never warns.
     */
    public boolean checkWarning(Float fValue,QuadAttribute qattr)
    {
		boolean setWarning=false;
    	
		if(qattr.warningRule!=QuadAttribute.WARNING_RULE_NONE) {
	    	if(qattr.warningRule == QuadAttribute.WARNING_RULE_GREATER) {
	    		if(fValue > qattr.warningValue) setWarning = true;
	    	}
	    	else if(qattr.warningRule == QuadAttribute.WARNING_RULE_LESS) {
	    		if(fValue < qattr.warningValue) setWarning = true;
	    	}
	    	else if(qattr.warningRule == QuadAttribute.WARNING_RULE_LESS_OR_EQUAL) {
	    		if(fValue <= qattr.warningValue) setWarning = true;
	    	}
	    	else if(qattr.warningRule == QuadAttribute.WARNING_RULE_GREATER_OR_EQUAL) {
	    		if(fValue >= qattr.warningValue) setWarning = true;
	    	}
		}
		
		return setWarning;
    }
    
    private class GestureListener extends GestureDetector.SimpleOnGestureListener 
    {					
		public GestureListener(Context context) 
		{
    	}

		@Override
		public boolean onDown(MotionEvent e)
		{
			Log.v("iQuadDebug", "onDown");
			return true;
		}
    	
    	@Override
    	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
    	{
			Log.v("iQuadDebug", "onScroll");

			return true;
    	}
    	
    	@Override
    	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
    	{
    		String dbg;
    		
    		dbg = String.format("%f %f",velocityX,velocityY);
    		Log.e("iQuadDebug","onFling" + dbg);
    		
    		// A swipe to the left (velocity at or below -1000 px/s) shows the next layout, and a
    		// swipe to the right shows the previous one. Slower flings change nothing.
    		if(velocityX<=-1000)
    		{
    			theViews.showNext();
    		}
    		else if(velocityX>=1000)
    		{
    			theViews.showPrevious();
    		}
    		// Set for any fling, whether or not the layout changed.
    		MainActivity.mainMenuJustClosed=true;
    		return true;    		
    	}
    }    

    /**
     * Draws the dragged icon at twice its bitmap size, centered on the last point given to onMove.
     */
    private class DragIconView extends View
    { 
        private Bitmap  iconBitmap; 
        private Matrix translate = new Matrix();
    	private static final String DEBUG_TAG = "SimpleGesture->GameAreaView";
    	private GestureDetector gestures;
    	
        public DragIconView(Context context,int iGraphicResourceId) 
        {
        	super(context);
        	
            iconBitmap = BitmapFactory.decodeResource(getResources(), iGraphicResourceId);  
        } 
        
        public void setDetector(GestureDetector detector)
        {
        	gestures = detector;
        }
        
        public void onMove(float x,float y)
        {
        	// The matrix scales first and translates second, so the bitmap spans from x-w to x+w.
        	// For example, a 40 px icon at touch x 200 is drawn from 160 to 240, centered on the
        	// finger.
        	translate.setTranslate(x-iconBitmap.getWidth(),y-iconBitmap.getHeight());
      	
        	translate.preScale(2,2);
        	
        	// Requests a redraw so onDraw uses the new matrix.
        	invalidate();
        }
        
        @Override 
        protected void onDraw(final Canvas canvas)
        {     
        	   canvas.drawBitmap(iconBitmap,translate,null); 
        } 
    }; 
}
