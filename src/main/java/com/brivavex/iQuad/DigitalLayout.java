/*
 * Arranges nine digital gauge tiles in a three-by-three grid and tracks which attribute (AID) each
 * tile shows. The constructor builds three row backdrops and nine gauges numbered 100-102, 200-202
 * and 300-302. Each gauge's AID is restored from the "iQuadPrefs" store under its number, and each
 * tile gets a hidden close button numbered 300 higher. onLayout stacks the rows and places every
 * gauge and its button, and all lookups depend on that fixed numbering. Dragging an icon onto a
 * tile assigns and saves its AID, and the close buttons shown while the drawer is open clear it
 * again.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/*
 * layout for digital displays - - -
 * 
 * row 1:  100-102
 * row 2:  200-202
 * row 3:  300-302
 * 
 */

public class DigitalLayout extends QuadzillaLayout {

    /**
     * Row bases are 100 apart; a gauge number is its row base plus its column 0-2, so the hundreds
     * digit names the row.
     */
    public static final int DIGITAL_ROW_1 = 100;
    public static final int DIGITAL_ROW_2 = DIGITAL_ROW_1 + 100;
    public static final int DIGITAL_ROW_3 = DIGITAL_ROW_2 + 100;

    /**
     * Three rows of three; every index loop below walks exactly this many tiles.
     */
    public static final int MAX_GAUGES = 9;

    private Context	ourContext = null;

    /**
     * Row backdrops; only row1's laid-out position is used to place everything else.
     */
    DigitalGaugeRow row1, row2, row3;
    /**
     * Display height in pixels, used in onLayout to lift the grid above row1's centered spot.
     */
    private int	screenHeight;

    public DigitalLayout(Context context) {

	super(context);

	ourContext = context;

	SharedPreferences appPrefs = context.getSharedPreferences("iQuadPrefs", 0);

	DisplayMetrics metrics = getResources().getDisplayMetrics();
	screenHeight = metrics.heightPixels;

	// One shared centered WRAP_CONTENT params object; onLayout overrides the actual positions
	// afterwards.
	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

	/*
	 * create digitial rows
	 */
	row1 = new DigitalGaugeRow(context, DigitalGaugeRow.HORIZONTAL);
	row1.setLayoutParams(layoutParams);
	// Ids 10, 20 and 30 stay clear of the 100-602 range used for gauges and close buttons.
	row1.setId(10);
	addView(row1);

	row2 = new DigitalGaugeRow(context, DigitalGaugeRow.HORIZONTAL);
	row2.setLayoutParams(layoutParams);
	row2.setId(20);
	addView(row2);

	row3 = new DigitalGaugeRow(context, DigitalGaugeRow.HORIZONTAL);
	row3.setLayoutParams(layoutParams);
	row3.setId(30);
	addView(row3);

	int i;
	for (i = 0; i < MAX_GAUGES; i++) {

	    // Maps the loop index to a gauge number: i = 4 gives 100 + 1*100 + 1 = 201, and i = 8
	    // gives 302.
	    int position = DIGITAL_ROW_1 + (i / 3) * 100 + (i % 3);

	    // Gauges are later found with findViewById(position), and the saved AID is read from the
	    // preference named by the same number, with -1 meaning no gauge assigned.
	    DigitalGaugeView dgv = new DigitalGaugeView(context, position);
	    dgv.setLayoutParams(layoutParams);

	    /* attempt to restore any saved gauges */
	    dgv.setAID(appPrefs.getInt(new Integer(position).toString(), -1));

	    addView(dgv);
	}

	/*
	 * setup close buttons on the digital tiles
	 */
	View.OnClickListener closeGaugeListener = new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		// Passes the tapped button itself; closeGauge recovers the gauge by subtracting 300 from
		// its id.
		closeGauge(v);
	    }
	};

	for (i = 0; i < MAX_GAUGES; i++) {

	    // Close button ids run 300 above their gauge: i = 4 gives 501 for gauge 201.
	    int position = DIGITAL_ROW_1 + 300 + (i / 3) * 100 + (i % 3);

	    ImageButton closeButton = new ImageButton(context);
	    closeButton.setId(position);
	    closeButton.setLayoutParams(layoutParams);
	    closeButton.setImageResource(R.drawable.close);
	    closeButton.setBackgroundColor(Color.TRANSPARENT);
	    // Stays hidden until drawerOpened shows it for a tile that holds an AID.
	    closeButton.setVisibility(View.INVISIBLE);
	    closeButton.setOnClickListener(closeGaugeListener);
	    addView(closeButton);
	}
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

	// The superclass centers the rows first; the positions read below come from that pass.
	super.onLayout(changed, left, top, right, bottom);

	/*
	 * layout digital rows children views
	 */
	int newleft = row1.getLeft();
	int newright = row1.getRight();

	// Raises the grid by one row height plus a twentieth of the screen: with row1 top 350, height
	// 100 and screen 800, row1 spans 210-310, row2 315-415 and row3 420-520, each 5 px apart.
	int row1Top = row1.getTop() - row1.getHeight() - (screenHeight / 20);
	int row1Bottom = row1Top + row1.getHeight();

	int row2Top = row1Bottom + 5;
	int row2Bottom = row2Top + row2.getHeight();

	int row3Top = row2Bottom + 5;
	int row3Bottom = row3Top + row3.getHeight();

	// All three rows share row1's left and right edges.
	row1.layout(newleft, row1Top, newright, row1Bottom);
	row2.layout(newleft, row2Top, newright, row2Bottom);
	row3.layout(newleft, row3Top, newright, row3Bottom);

	/*
	 * layout digital gauges and close buttons
	 */

	for (int i = 0; i < MAX_GAUGES; i++) {

	    int newtop, newbottom;

	    int position = DIGITAL_ROW_1 + (i / 3) * 100 + (i % 3);

	    View v = findViewById(position);

	    // Picks the row band from the hundreds of the gauge number: 100-199 is row1, 200-299 row2,
	    // 300-399 row3.
	    if (position < (DIGITAL_ROW_1 + 100)) {
		newtop = row1Top;
		newbottom = row1Bottom;
	    } else if (position < (DIGITAL_ROW_1 + 200)) {
		newtop = row2Top;
		newbottom = row2Bottom;
	    } else if (position < (DIGITAL_ROW_1 + 300)) {
		newtop = row3Top;
		newbottom = row3Bottom;
	    } else {
		newtop = 0;
		newbottom = 0;
	    }

	    // Columns step by gauge width plus padding from row1's left edge, so column 2 starts 2 *
	    // (width + padding) in.
	    newleft = row1.getLeft() + ((i % 3) * (DigitalGaugeView.DIGITAL_GAUGE_WIDTH + DigitalGaugeView.DIGITAL_GAUGE_PADDING));
	    newright = newleft + DigitalGaugeView.DIGITAL_GAUGE_WIDTH;

	    v.layout(newleft, newtop, newright, newbottom);

	    // The matching close button sits 10 px up and left of the gauge's corner and keeps its own
	    // measured size.
	    v = findViewById(position + 300);
	    newleft = newleft - 10;
	    newtop = newtop - 10;
	    v.layout(newleft, newtop, newleft + v.getWidth(), newtop + v.getHeight());
	}
    }

    @Override
    public void closeAllGauges() {

	// A detached View carries each close-button id so closeGauge derives the gauge number the same
	// way as for a real tap.
	View v = new View(ourContext);
	for (int i = 0; i < MAX_GAUGES; i++) {
	    int position = DIGITAL_ROW_1 + 300 + (i / 3) * 100 + (i % 3);
	    v.setId(position);
	    closeGauge(v);
	}
    }

    @Override
    public void zeroAllGauges() {

	// Resets the shown value of every gauge tile to zero, whether or not it holds an AID.
	for (int i = 0; i < getChildCount(); i++) {
	    if (getChildAt(i) instanceof DigitalGaugeView) {
		DigitalGaugeView child = (DigitalGaugeView) getChildAt(i);
		child.setCurrentValue(0, "0");
	    }
	}
    }

    private void closeGauge(View v) {

	// Subtracting 300 turns a close-button id into its gauge number; any other id finds no gauge
	// and nothing happens.
	DigitalGaugeView gv = (DigitalGaugeView) findViewById(v.getId() - 300);
	if (gv != null) {

	    // -1 is the empty-tile marker checked by drawerOpened and aidIsActive and used as the
	    // constructor's restore default.
	    gv.setAID(-1);

	    v.setVisibility(View.GONE);

	    /* remove gauge from saved preferences */
	    SharedPreferences appPrefs = ourContext.getSharedPreferences("iQuadPrefs", 0);
	    SharedPreferences.Editor appPrefsEd = appPrefs.edit();

	    Integer gaugeId = gv.getId();
	    // With the key removed, the constructor falls back to -1 on the next start.
	    appPrefsEd.remove(gaugeId.toString());

	    appPrefsEd.commit();

	    /* update gauge selection */
	    DashboardLayout dl = (DashboardLayout) (getParent().getParent());
	    // The grandparent must be a DashboardLayout, or the cast just above throws
	    // ClassCastException.
	    dl.refreshGaugeSelectionDrawer();
	}
    }

    @Override    public void drawerOpened() {

	/*
	 * close buttons visible on gauges that are in use
	 */
	for (int i = 0; i < MAX_GAUGES; i++) {

	    int position = DIGITAL_ROW_1 + (i / 3) * 100 + (i % 3);

	    DigitalGaugeView gv = (DigitalGaugeView) findViewById(position);
	    if (gv != null) {
		// Only tiles holding an AID get a visible close button; empty tiles keep theirs hidden.
		if (gv.currentAID != -1) {

		    int closeButtonid = DIGITAL_ROW_1 + 300 + (i / 3) * 100 + (i % 3);

		    View v = findViewById(closeButtonid);
		    v.setVisibility(View.VISIBLE);
		}
	    }
	}
    }

    @Override
    public void drawerClosed() {

	/* close buttons gone on gauges when drawer is closed */

	for (int i = 0; i < MAX_GAUGES; i++) {

	    int closeButtonid = DIGITAL_ROW_1 + 300 + (i / 3) * 100 + (i % 3);

	    View v = findViewById(closeButtonid);
	    // Every close button is removed from layout, whatever its tile holds.
	    v.setVisibility(View.GONE);
	}

	invalidate();
    }

    @Override
    public void dragIconMotion(MotionEvent event) {

	Rect viewRect = new Rect();

	/* turn off all highlights */
	for (int i = 0; i < getChildCount(); i++) {
	    // Clearing every highlight first leaves at most one tile lit after the search below.
	    if (getChildAt(i) instanceof DigitalGaugeView) {
		DigitalGaugeView child = (DigitalGaugeView) getChildAt(i);
		child.faceHighlight = false;
	    }
	}

	/* turn on the face that we are over */
	for (int i = 0; i < getChildCount(); i++) {
	    if (getChildAt(i) instanceof DigitalGaugeView) {

		DigitalGaugeView child = (DigitalGaugeView) getChildAt(i);

		int left = child.getLeft();
		int right = child.getRight();
		int top = child.getTop();
		int bottom = child.getBottom();
		viewRect.set(left, top, right, bottom);

		// Event coordinates are compared with child bounds in this layout's space; the first tile
		// containing the point wins.
		if (viewRect.contains((int) event.getX(), (int) event.getY())) {
		    child.faceHighlight = true;
		    break;
		}
	    }
	}
    }

    @Override
    public void dragIconStop(int dragAID) {

	for (int i = 0; i < getChildCount(); i++) {
	    if (getChildAt(i) instanceof DigitalGaugeView) {
		DigitalGaugeView child = (DigitalGaugeView) getChildAt(i);
		// Only the tile lit by the last dragIconMotion takes the dropped AID; if none is lit,
		// nothing is assigned.
		if (child.faceHighlight) {
		    child.setAID(dragAID);

		    /* save the gauge */
		    SharedPreferences appPrefs = ourContext.getSharedPreferences("iQuadPrefs", 0);
		    SharedPreferences.Editor appPrefsEd = appPrefs.edit();

		    Integer gaugeId = child.getId();
		    // Saved under the gauge number, the same key the constructor reads and closeGauge
		    // removes.
		    appPrefsEd.putInt(gaugeId.toString(), dragAID);

		    appPrefsEd.commit();

		    // Re-running drawerOpened shows the close button for the tile that just received an
		    // AID.
		    drawerOpened();

		}
		// Clears the highlight on every tile and redraws it, ending the drag state.
		child.faceHighlight = false;
		child.invalidate();
	    }
	}
    }

    @Override
    public boolean aidIsActive(int aid) {

	boolean rc = false;

	for (int i = 0; i < getChildCount(); i++) {
	    if (getChildAt(i) instanceof DigitalGaugeView) {
		DigitalGaugeView child = (DigitalGaugeView) getChildAt(i);
		// Matches on each tile's current AID, so passing -1 returns true whenever any tile is
		// empty.
		if (child.currentAID == aid) {
		    rc = true;
		    break;
		}
	    }
	}

	return (rc);
    }

    @Override
    public void setCurrentValue(int aid, float newValue, String newStringValue) {

	for (int i = 0; i < MAX_GAUGES; i++) {
	    int position = DIGITAL_ROW_1 + (i / 3) * 100 + (i % 3);
	    DigitalGaugeView child = (DigitalGaugeView) findViewById(position);
	    // Every tile showing this AID is updated, so a gauge placed twice shows the same value in
	    // both tiles.
	    if (child.currentAID == aid) {
		child.setCurrentValue(newValue, newStringValue);
	    }
	}
    }

    @Override
    public void updateDisplay() {

	invalidate();
    }
}
