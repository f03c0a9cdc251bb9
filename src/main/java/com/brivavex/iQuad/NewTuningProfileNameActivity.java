/*
 * Asks the user for a name for a new tuning profile and returns it to the caller. Save rejects a
 * name that is already a key in the iQuadTuningProfiles preferences with a dialog and keeps the
 * screen open. Otherwise it finishes with RESULT_OK and puts the name under NEW_PROFILE_NAME. Back
 * finishes with RESULT_CANCELED.
 */
package com.brivavex.iQuad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class NewTuningProfileNameActivity extends Activity {

	/**
	 * Extra key under which the caller reads the chosen name.
	 */
	public static final String NEW_PROFILE_NAME = "newProfileName";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_attribute);
		
		((TextView) findViewById(R.id.textTitle)).setText("Create New Tuning Profile");
		
		((TextView) findViewById(R.id.textInstruction)).setText("Enter a name for the new tuning profile.");

		final EditText editValue = (EditText) findViewById(R.id.editValue);
		editValue.setInputType(InputType.TYPE_CLASS_TEXT);
		
		Button btnSave = (Button) findViewById(R.id.btnSave);
		final Activity activity = this;
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences tuningProfilesList = getSharedPreferences("iQuadTuningProfiles", 0);
				String tmp = editValue.getText().toString();
				// The duplicate check is the only check made; the text is returned as typed, with
				// no trimming or length check.
				if (tuningProfilesList.contains(tmp)) {
					String msg = "There is already a profile with this name.";
					AlertDialog.Builder builder = new AlertDialog.Builder( activity );
					builder.setMessage(msg)
					     .setCancelable(false)
					     .setNegativeButton("OK", new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int id) {
					              dialog.cancel();
					         }
					     });
					builder.show();
				} else {
					Intent resultIntent = new Intent();
					resultIntent.putExtra(NEW_PROFILE_NAME, tmp); 
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			}
		});
	}

	/**
	 * Reports the key as handled so the default back handling does not also run after the result
	 * is set.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("iQuadDebug", "Back from Settings!");
			setResult(Activity.RESULT_CANCELED);
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}		
		return handled;
	}
}
