/*
 * Shows an edit form for one numeric attribute, with its title, limits and hint all read from
 * intent extras. When the "attributeAidOption" extra is present and not "0", the additional min,
 * max and unit extras replace the standard ones, both for the limits shown and for the check on
 * save. Save parses the typed text and shows an alert if it is out of range or unparsable.
 * Otherwise it returns the raw text and the "attributeAid" extra with RESULT_OK. Back returns
 * RESULT_CANCELED.
 */
package com.brivavex.iQuad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class EditAttributeActivity extends Activity  {
	/**
	 * Result key for the accepted text exactly as typed, not the parsed float, so "12,5" comes
	 * back with its comma.
	 */
	public static final String NEW_ATTRIBUTE_VALUE = "newAttributeValue";
	public static final String NEW_ATTRIBUTE_AID = "newAttributeAid";

    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.edit_attribute);
        SharedPreferences  currentAidSettings=getSharedPreferences("iQuadCurrentAidSettings", MODE_PRIVATE);
        
        TextView title = (TextView) findViewById(R.id.textTitle);
        TextView instructions = (TextView) findViewById(R.id.textInstruction);
        String tmp;
        String hintFormat;
        String textRangeFormat;
        title.setText(getIntent().getStringExtra("attributeName"));
        // Only a value of 1 gives one decimal place; any other value, 2 included, formats with
        // none, so a min of 3.25 with 2 digits shows as "3".
        Integer showDecimals = getIntent().getIntExtra("attributeDecimalDigits", 0);
        String minMaxFormat;
        if(showDecimals==1) {
        	minMaxFormat ="This attribute min value is %.1f %s and its max value is %.1f %s.";
        	hintFormat="%.1f";
        	textRangeFormat = "Please use values between %.1f and %.1f";
        } else {
        	minMaxFormat ="This attribute min value is %.0f %s and its max value is %.0f %s.";
        	hintFormat="%.0f";
        	textRangeFormat = "Please use values between %.0f and %.0f";
        }
        // use hybrid or standard min/max
        tmp = getIntent().getStringExtra("attributeAidOption");
        String minExtra = "attributeMin";
        // Null or "0" selects the standard limits. The save listener repeats this same test, so
        // the two must stay in step or the shown limits and the checked limits differ.
        if((null!=tmp)&&(!tmp.equals("0"))){
        	minExtra = "attributeAdditionalMin";
        	tmp = String.format(minMaxFormat,getIntent().getFloatExtra("attributeAdditionalMin", (float)0.0),getIntent().getStringExtra("attributeAdditionalUnit"),getIntent().getFloatExtra("attributeAdditionalMax", (float)0.0),getIntent().getStringExtra("attributeAdditionalUnit"));
        } else {
        	tmp = String.format(minMaxFormat,getIntent().getFloatExtra("attributeMin", (float)0.0),getIntent().getStringExtra("attributeUnit"),getIntent().getFloatExtra("attributeMax", (float)0.0),getIntent().getStringExtra("attributeUnit"));
        }
        instructions.setText(tmp);
        
        // The hint is the minimum of the limits shown.
        tmp = String.format(hintFormat,getIntent().getFloatExtra(minExtra, (float)0.0));	
        final EditText editAttr = (EditText) findViewById(R.id.editValue);
        // The hint uses the same limit set as the instructions, e.g. a hybrid min of 0.5 with one
        // decimal gives "0.5".
        editAttr.setHint(tmp);
       // if the current value of this attribute exists, show it here
        tmp=getIntent().getStringExtra("currentValue");
        // A "currentValue" extra wins. Without it, "attributeCurrent" is shown only when the
        // "iQuadCurrentAidSettings" preferences hold a key equal to the "attributeAid" extra.
        if(null==tmp) {
        	tmp = getIntent().getStringExtra("attributeAid");
        	if(currentAidSettings.contains(tmp)) {
        		tmp = getIntent().getStringExtra("attributeCurrent");
        		editAttr.setText(tmp);
        	}
        } else {
        	editAttr.setText(tmp);
        }
     // hook up the buttons
    
    	
        Button btnSave = (Button) findViewById(R.id.btnSave);
        // Copied into a final local so the anonymous click listener can read it.
        final String rangeFormat = textRangeFormat;
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// dump everything back where it came
            	String tmp = editAttr.getText().toString();
            	Float chk;

                NumberFormat numFormat = NumberFormat.getNumberInstance(Locale.getDefault());
               // check for unreasonable values
                try {
                    // Float parsing takes Java syntax with a '.' decimal. The locale fallback
                    // accepts forms like "12,5" when they are the whole text. Empty or other text
                    // becomes NaN, which fails the range check.
                    chk = new Float(tmp);
                } catch (NumberFormatException e) {
                    // ParsePosition reports how far the parse got, so input like "12abc", which
                    // stops at index 2, fails the length test and becomes NaN instead of being
                    // read as 12.
                    ParsePosition end = new ParsePosition(0);
                    Number number = numFormat.parse(tmp, end);
                    chk = (number != null && end.getIndex() == tmp.length()) ? number.floatValue() : Float.NaN;
                }
            	Float attrMax,attrMin;
            	// use hybrid limits
             	String aidOption=getIntent().getStringExtra("attributeAidOption");
             	if((null!=aidOption)&&(!aidOption.equals("0"))){
             		attrMax=getIntent().getFloatExtra("attributeAdditionalMax", (float)0.0);
                	attrMin=getIntent().getFloatExtra("attributeAdditionalMin", (float)0.0);
             	} else {
             		attrMax=getIntent().getFloatExtra("attributeMax", (float)0.0);
                	attrMin=getIntent().getFloatExtra("attributeMin", (float)0.0);
             	}
            	// Every comparison with NaN is false, so NaN lands in the error branch. Both
            	// bounds are inclusive: with min 0 and max 10, 10 is accepted and 10.1 rejected.
            	if(!((chk<=attrMax)&&(chk>=attrMin))) {
            		// show range error alert and return
            		String msg = String.format(rangeFormat, attrMin, attrMax);
            		showRangeError(msg);
            	} else {
                	Intent returnIntent = new Intent();
                	returnIntent.putExtra(NEW_ATTRIBUTE_VALUE,tmp);
                	returnIntent.putExtra(NEW_ATTRIBUTE_AID,getIntent().getStringExtra("attributeAid"));
                	setResult(RESULT_OK, returnIntent);     
                	finish();
            	}
            }
        });
    	
    }

    /**
     * The alert cannot be dismissed by back or outside touches; Ok only closes it, leaving the
     * activity open so the value can be corrected.
     */
    private void showRangeError(String msg){
   	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	   builder.setMessage(msg)
  	          .setCancelable(false)
  	          .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
  	              public void onClick(DialogInterface dialog, int id) {
  	                   dialog.cancel();
  	              }
  	          });

  	   builder.show();
    }
    /**
     * Back finishes with RESULT_CANCELED and no data, so the caller receives no new value; other
     * keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRes;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("iQuadDebug", "Back from Settings!");
        	setResult(RESULT_CANCELED);
            finish();
            bRes=true;
        } else {
            bRes = super.onKeyDown(keyCode, event);
        }
        return bRes;
    }

  
	
}
