/*
 * Shows a dialog for setting the scroll interval in seconds, either from a spinner of presets or
 * as a typed number. start sets the shared comm state and builds the dialog. Its listeners keep
 * the two radio buttons exclusive and check the one whose input changes, then setupDlg preloads
 * the current m.scroll_interval. On OK a value from 1 to 180 is stored in the "Manta" preferences
 * and in m.scroll_interval. OK and Cancel both end in getOut, which restarts scrolling on m and
 * closes the dialog.
 */
package com.galnerix.manta2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

public class Scroll extends CalBase implements View.OnClickListener  {

	public static final String TAG = "MantaScroll";
	
	private Dialog scroll_dlg = null;	
	private RadioButton scroll_rb_seconds=null;
	private Spinner scroll_seconds=null;
	private RadioButton scroll_rb_custom=null;
    private EditText scroll_custom =null;

    private Button scroll_ok=null;
    private Button scroll_cancel=null;
    private Button scroll_help=null;
    
    /**
     * Seconds per spinner position: setupDlg and onClick both read spinner position k as
     * presets[k].
     */
    private int [] presets = {1,2,5,10,15,30,60};
    private int seconds_counter = 0;
    
	public Scroll(MainIntf maininterface) {
		super(maininterface);
	}

	public void start() {
		
		m.comm_state = MainIntf.EXPECT_SCR_IDLE;		
		
		scroll_dlg = new Dialog(m);
		scroll_dlg.setContentView(R.layout.scrolldlg);    
		scroll_dlg.setTitle("Set Scroll Interval");
		scroll_dlg.setOnCancelListener(cancel_listener);
		
		scroll_rb_seconds=(RadioButton)scroll_dlg.findViewById(R.id.scroll_rb_seconds);
		// Each radio button unchecks the other when it becomes checked, keeping the two choices
		// exclusive.
		scroll_rb_seconds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked) {
					scroll_rb_custom.setChecked(false);
				}
			} 
		});

		scroll_seconds=(Spinner)scroll_dlg.findViewById(R.id.scroll_seconds);
		// Reset for each new dialog so it skips its own early selection callbacks.
		seconds_counter = 0;
		scroll_seconds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// setSelection in setupDlg and the first layout each report a selection before
				// any touch; only later ones are the user's.
				seconds_counter++;
				if (seconds_counter < 3) return;
				scroll_rb_seconds.setChecked(true);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(  m, R.array.scroll_array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scroll_seconds.setAdapter(adapter);
        
		
		scroll_rb_custom=(RadioButton)scroll_dlg.findViewById(R.id.scroll_rb_custom);
		scroll_rb_custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked) {
					scroll_rb_seconds.setChecked(false);
				}
			} 
		});

		scroll_custom=(EditText)scroll_dlg.findViewById(R.id.scroll_custom);
		// Any text change checks the custom button, including the setText in setupDlg.
		scroll_custom.addTextChangedListener( new TextWatcher() {
			public void afterTextChanged(Editable s) {
				scroll_rb_custom.setChecked(true);
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		} );	
		
		scroll_ok=(Button)scroll_dlg.findViewById(R.id.scroll_ok);
		scroll_ok.setOnClickListener(this);				

		scroll_cancel=(Button)scroll_dlg.findViewById(R.id.scroll_cancel);
		scroll_cancel.setOnClickListener(this);				

		scroll_help=(Button)scroll_dlg.findViewById(R.id.scroll_help);
		scroll_help.setOnClickListener(this);				
		
		setupDlg ();
		
		scroll_dlg.show();
	}
    
	private void setupDlg () {
		    	
    	int si = m.scroll_interval;
    	
    	// found ends as the index of the preset equal to the stored interval, so 15 gives 4. An
    	// interval not in presets, such as 45, leaves -1 and is put in the custom field instead.
    	int found=-1;
    	for (int k=0; k<presets.length; k++) {
    		if (si == presets[k]) { found = k; }
    	}
    	
    	scroll_rb_seconds.setChecked(found>=0);
		scroll_rb_custom.setChecked(found<0);

		scroll_seconds.setSelection(found);

		if (found<0) {
			scroll_custom.setText( Integer.toString(si) );
		}
    }
	
    @Override
    public void handleMessage (String msg) {
		Log.i(TAG, "Line Received ["+msg+"]");
	}

	/**
	 * restartScroll runs on both OK and Cancel, using whatever m.scroll_interval holds, changed or
	 * not.
	 */
	public void getOut() {
		
		m.restartScroll();
		scroll_dlg.dismiss();
        		
	}
    
	public void onClick(View view) 
	{
		
		if (view==scroll_ok) 
		{				
			// cval stays -1 unless a preset position is valid or the typed text parses, and -1
			// fails the range test below.
			int cval=-1;
			if (scroll_rb_seconds.isChecked()) {
				int spos = scroll_seconds.getSelectedItemPosition();
				if ((spos>=0) && (spos<presets.length)) { cval = presets[spos]; } 
			}
			else {
				try { cval = Integer.parseInt(scroll_custom.getText().toString()); }
				catch (Exception e) {}
			}
			// Accepts 1 to 180 seconds. Values such as 200, 0 or non-numeric text leave the stored
			// interval untouched, yet the dialog still closes.
			if ((cval > 0) && (cval < 181)) {
				//set it in shared pref
			    SharedPreferences.Editor editor = m.getSharedPreferences("Manta", Context.MODE_PRIVATE).edit();
			    editor.putInt("scroll_interval", cval);
			    // commit writes the preference before returning, and the field below updates the
			    // running value.
			    editor.commit();

			    this.m.scroll_interval = cval; 
			}
			getOut();
		}
		else if (view==scroll_cancel) 
		{
			getOut() ;
		}
		
	}    
}
