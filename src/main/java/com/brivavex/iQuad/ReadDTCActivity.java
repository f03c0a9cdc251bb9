/*
 * Shows a list of diagnostic trouble codes, each with its description. onCreate first reads
 * code-to-description pairs from the dtc table of a local SQLite database into dtcInfo. It then
 * fetches blocks 224 and 225 through MainActivity.mChatService, parses each with its formatter,
 * and merges the codes that have a description into dtcCodes. The descriptions must be loaded
 * before the merge, because the merge filters on dtcInfo. A private adapter renders each merged
 * code as a "code: description" row.
 */
package com.brivavex.iQuad;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivavex.iQuad.AVFormatter.AVDTCData224;
import com.brivavex.iQuad.AVFormatter.AVDTCFormatter224;
import com.brivavex.iQuad.AVFormatter.AVDTCFormatter225;
import com.brivavex.iQuad.AVFormatter.AVFormatterData;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadDTCActivity extends ListActivity {

	
	Context context;
	ArrayList<Object> dtcData224;
	ArrayList<Object> dtcData225;	
	/**
	 * Keyed by column 1 of each dtc row, with column 2 as the value; a later row with the same
	 * code replaces the earlier one.
	 */
	HashMap<String, String> dtcInfo = new HashMap<String, String>();
	/**
	 * Codes shown by the list; if both blocks report the same code, it appears twice.
	 */
	ArrayList<Object> dtcCodes = new ArrayList<Object>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mainmenu);

		context = this;
		
		TextView title = (TextView) findViewById(R.id.menu_title);
		
		title.setText("DTC Codes");
		
		SQLiteDatabase mDatabase = openOrCreateDatabase("DTCDB.sqlite",
			        Context.MODE_WORLD_READABLE, null);
		
		

		Cursor c = mDatabase.query("dtc", null, null, null, null, null, null);
		c.getCount();
		
		// load the code descriptions
		loadDtcDescriptions(c);
		
		c.close();
		mDatabase.close();
		
		byte[] av = null;
		AVFormatterData fdata224 = null;
		
		av = MainActivity.mChatService.getAID(224);
		
		AVDTCFormatter224 formatter224 = new AVDTCFormatter224();
		
		String dbg = String.format("DTCCodes: %d", av[2]);
		Log.e("iQuadDebug", dbg);
		fdata224 = formatter224.dataFromAV(av);
		
		AVFormatterData fdata225 = null;

		av = MainActivity.mChatService.getAID(225);
		// Only logged here, not passed to the formatter; for example, a first byte of 7 gives (7 -
		// 1) / 2 = 3.
		int codeCount225 = (av[0] - 1) / 2;
		dbg = String.format("Codes %d", codeCount225);
		Log.e("iQuadDebug", dbg);
		AVDTCFormatter225 formatter225 = new AVDTCFormatter225();
		
		fdata225 = formatter225.dataFromAV(av);			
		
		// Block 224 wraps its code list in an AVDTCData224, while block 225's additionalData is
		// the list itself; any other type throws ClassCastException here.
		dtcData224 = ((AVDTCData224)fdata224.additionalData).DTCData;
		
		dtcData225 = (ArrayList<Object>)fdata225.additionalData;
		
		
		
		// combine codes 
		for(int i=0; i < Math.max(dtcData224.size(), dtcData225.size()); i++)
		{
			
			// The loop runs over the longer list's indices and reads each list only where it has a
			// code. Only codes that have a description row are kept, 224's code before 225's at
			// each index.
			if(i < dtcData224.size() && dtcInfo.containsKey(dtcData224.get(i)))
				dtcCodes.add(dtcData224.get(i));
			
			if(i < dtcData225.size() && dtcInfo.containsKey(dtcData225.get(i)))
				dtcCodes.add(dtcData225.get(i));
			
		}
		
		setListAdapter(new DTCInfoAdapter(this,dtcCodes));
        
	}


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean r = true;
        

        // Back hands RESULT_CANCELED to the caller, closes the activity and reports the key as
        // handled by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.d("iQuadDebug", "Back from Settings!");
            setResult(RESULT_CANCELED);

            finish();
        }
        else
        {
            // continue properly
            r = super.onKeyDown(keyCode, event);
        }

        return r;
        
    }
	
	
	
    
    // Fill dtcInfo with code -> description pairs from the cursor
    public void loadDtcDescriptions(Cursor c){
    	
    	// On an empty cursor, isAfterLast is already true after moveToFirst, so the loop body
    	// never runs and dtcInfo stays empty.
    	c.moveToFirst();
    	while(c.isAfterLast() == false){
    		String codeStr = c.getString(1);
    		String codeDesc = c.getString(2);

    		dtcInfo.put(codeStr, codeDesc);
    	
    		c.moveToNext();
    	}
    	
    	
    }	
    
    
    private class DTCInfoAdapter extends ArrayAdapter<Object>{
    	
    	Context context = null;
        
        ArrayList<Object> dtcList = null;

        public DTCInfoAdapter(Context activityContext, ArrayList<Object> items) {
            super(activityContext, android.R.layout.simple_list_item_1, items);
            dtcList = items;
            context = activityContext;
        }     
        
    	@Override
    	public int getCount() {
    		// Counts the same list that was handed to the superclass constructor.
    		return dtcList.size();
    	}
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    		// A new row is inflated on every call, and convertView is not used.
    		View v = vi.inflate(R.layout.selection_cell, null);
    		
    		TextView settingNameView = (TextView) v.findViewById(R.id.setting_name);
    		TextView settingValueView = (TextView) v.findViewById(R.id.setting_value);
    		
    		settingValueView.setVisibility(View.GONE);
    		
    		
    		String info;
    		
    		// Falls back to "No Info" for a code that has no description in dtcInfo.
    		if(dtcInfo.containsKey(dtcList.get(position)))
    		{
    			info = dtcInfo.get(dtcList.get(position));
    		}
    		else
    		{
    			info = "No Info";
    		}
    		
    		String cellText = String.format("%s: %s", dtcList.get(position), info);
    		settingNameView.setText(cellText);
    		
    		settingNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
    		
    		ImageView iv = (ImageView) v.findViewById(R.id.setting_state);
    		iv.setImageResource(R.drawable.checkmark);
    		// INVISIBLE hides the checkmark but keeps its space, so row text lines up as it would
    		// with a visible icon.
    		iv.setVisibility(View.INVISIBLE);

    		return v;
    
        }
        
    }	
	
}
