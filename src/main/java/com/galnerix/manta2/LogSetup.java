package com.galnerix.manta2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

public class LogSetup extends CalBase implements View.OnClickListener {

	public static final String TAG = "MantaLogSetup";

	
    private Dialog log_dlg = null;

    private RadioButton log_rb_seconds = null;
    private Spinner log_seconds = null;
    private RadioButton log_rb_custom = null;
    private EditText log_custom = null;
    private EditText log_name = null;
    private Spinner log_existing = null;
    private Button log_ok = null;
    private Button log_cancel = null; 
    private Button log_help = null;
    
    private boolean supports_seconds = false;
    private int new_interval = -1;
    private boolean new_secs = false;
    private String new_name = "";
    
    
    
    private int file_list_counter = 0;
    private int seconds_counter = 0;
    
	private int[] presets = { 1, 2, 5, 10, 15, 30, 60, 120, 180, 240, 360 };

	/**
	 * Constructor.
	 * @param new_mainform Reference to main form object.
	 */
	public LogSetup( MainIntf new_mainform ) {
		super(new_mainform);
	}
	
	
	/**
	 * Sub-minute intervals need device version 6.96 or later. For example, 6.95 has no support,
	 * while 6.96 and 7.0 do.
	 */
	public void start() {
		// see if we support sub-minute intervals
			if ((m.picked_device_ver_major > 6))
			{
				supports_seconds = true;
			} else if ((m.picked_device_ver_major == 6) && 
								(m.picked_device_ver_minor >= 96)) 
			{
				supports_seconds = true;
			} else {
				supports_seconds = false;
			}
		
		// get the list of log files (state 33 = listing files)
		m.files.getFileList( "log", MainIntf.EXPECT_LOGS_STATUS );
		
		// now build the dlg
		log_dlg = new Dialog(m);
		log_dlg.setContentView(R.layout.logsetup);
		log_dlg.setTitle( "Logging Setup" );
		log_dlg.setOnCancelListener(cancel_listener);
				
		log_rb_seconds = (RadioButton) log_dlg.findViewById(R.id.log_rb_seconds);
		log_rb_seconds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// if we're checked, then uncheck custom
				if (isChecked) log_rb_custom.setChecked(false);
				enableOK();
			}});
		
        log_seconds = (Spinner) log_dlg.findViewById(R.id.log_seconds);
        seconds_counter = 0;
        log_seconds.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
        	// select the radio button and then enable the OK button
			public void onItemSelected(AdapterView<?> parent, View view, int position,	long id) {
				// setSelection in setupDlg and the first layout each report a selection before
				// any touch; only later ones are the user's.
				seconds_counter++;
				if (seconds_counter < 3) return;
				log_rb_seconds.setChecked(true);
				enableOK();
			}
			public void onNothingSelected(AdapterView<?> parent) { }});
        ArrayAdapter<CharSequence> log_adapter = ArrayAdapter
				.createFromResource(m, R.array.log_array,
						android.R.layout.simple_spinner_item);
        log_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		log_seconds.setAdapter(log_adapter);
		
		log_rb_custom = (RadioButton) log_dlg.findViewById(R.id.log_rb_custom);
		// Unlike the seconds button, this one acts only when it becomes checked. Unchecking it
		// alone does not re-run enableOK.
		log_rb_custom.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// if we're checked, then uncheck seconds
				if (isChecked) {
					log_rb_seconds.setChecked(false);
					enableOK();
				}
			}});
		
		log_custom = (EditText) log_dlg.findViewById(R.id.log_custom);
		log_custom.addTextChangedListener( new TextWatcher() {
				public void afterTextChanged(Editable s) {
					// Typing a custom interval selects the custom option, and its listener clears
					// the preset option.
					log_rb_custom.setChecked(true);
					enableOK();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}});
		
        log_name = (EditText) log_dlg.findViewById(R.id.log_name);
        log_name.addTextChangedListener( new TextWatcher() {
			public void afterTextChanged(Editable s) { enableOK(); }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}});
	        
        log_existing = (Spinner) log_dlg.findViewById(R.id.log_existing);
        file_list_counter = 0;	// each opening has its own first, automatic selection
        log_existing.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
        	// this event happens when the dlg is created for the first time which messes things up
        	// so only pay attention if we're > 0 (or whatever).
			public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
				
				// The first selection event comes while the dialog is being built, not from the
				// user. Counting events lets that first one go by so it cannot overwrite the file
				// name.
				file_list_counter++;
				
				// ignore first time
				if (file_list_counter < 2) return;
				
				Log.d( TAG, "onItemSelected i=" + i + ", filelist[i]=" + m.files.file_list.get(i) );
				
				// copy the list item name to the log file name
				log_name.setText(m.files.file_list.get(i));
			}
			public void onNothingSelected(AdapterView<?> parent) { }});
        
        log_ok = (Button) log_dlg.findViewById(R.id.log_ok);
        log_ok.setOnClickListener(this);
        log_cancel = (Button) log_dlg.findViewById(R.id.log_cancel);
        log_cancel.setOnClickListener(this);
        
        log_help = (Button) log_dlg.findViewById(R.id.log_help);
        log_help.setOnClickListener(this);
		
		// setup the dlg
		setupDlg();
	}
	
	// copy in to dlg
	private void setupDlg() {
        int i;

        // load current settings into dlg
        // but first see if the logging interval matches any of the presets
        int selected_preset = -1;
        
        i = m.logging_interval;
        
        // try to find the preset
        // but use minutes only
        if (!m.logging_seconds) {
	        for ( int j=0; j<presets.length; j++ ) {
	        	if (i == presets[j]) selected_preset = j;
	        }
        }
        if (selected_preset >= 0) 
        	log_rb_seconds.setChecked(true);
        else 
        	log_rb_seconds.setChecked(false);
        log_seconds.setSelection(selected_preset);
        
        if (selected_preset < 0) {
	        if (m.logging_seconds) log_custom.setText( Integer.toString(i) + "s" );
	        else log_custom.setText( Integer.toString(i) );
        }

	}
	
	
	@Override
	public void handleMessage(String s) {
		Log.i(TAG, "Line Received [" + s + "]");
		
		switch ( m.comm_state ) {
		case MainIntf.EXPECT_LOGS_STATUS: // listing log files
			// State 33 lasts until the prompt ">" arrives. A status line containing "logging"
			// updates the main form's logging state, and any other line before the prompt is
			// ignored here.
			if ( s.contains("logging")) {
				m.parseLogStatusLine(s);
			}
			else if (s.contains(">")) {
				// populate the list of log files
		        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(m, android.R.layout.simple_spinner_item, m.files.file_list);
		        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        log_existing.setAdapter( spinner_adapter);
		        
		        // see if there's anything to pre-select
		        int i;
		        
		        // find the current log file in the list
				int selected_file = -1;
				for (i=0; i<m.files.file_list.size(); i++) {
					if (m.logging_file_name.equals(m.files.file_list.get(i))) {
						selected_file = i;
					}
				}
				if (selected_file >= 0) log_existing.setSelection(selected_file);
				
				// show current file name
				log_name.setText( m.logging_file_name );
				
				int selected_preset = -1;
		        for (i=0; i<presets.length; i++) {
		        	if (!m.logging_seconds && m.logging_interval == presets[i]) selected_preset = i;
		        }
				if (selected_preset >= 0) { 
					log_seconds.setSelection( selected_preset );
				} else {
					if (m.logging_seconds) log_custom.setText( Integer.toString(m.logging_interval) + "s" );
			        else log_custom.setText( Integer.toString(m.logging_interval) );
				}
				
			  // if we're active, pop up a warning, then display
				if (m.logging_on) {
					// The dialog is shown only once the file list has arrived, not in start(). If
					// logging is running, the user must confirm first, because the steps after OK
					// turn logging off and rewrite its settings.
					new AlertDialog.Builder(m)
							.setTitle("Logging is active")
							.setMessage("This will affect the active log file. Continue?")
							.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									log_dlg.show();
								}})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									getOut();
								}})
							.setOnCancelListener(cancel_listener)
							.show();
				} else {
					log_dlg.show();
				}
				
				// State 35 means the dialog is showing. Lines received in this state are ignored
				// until OK starts the chain 36, 37, 38, 39.
				m.comm_state = MainIntf.EXPECT_LOGS_IDLE;				
			}
			
			break;
	
		case MainIntf.EXPECT_LOGS_LOGOFF: // logging turned off
			if ( s.contains(">")) {
				if (supports_seconds) {
					// Devices that support seconds are given an explicit -sec or -min unit. Older
					// devices get no unit flag.
					if (new_secs)	sendCommand("log -i " + new_interval + " -f " + new_name + " -sec", MainIntf.EXPECT_LOGS_CONFIRM);
					else sendCommand("log -i " + new_interval + " -f " + new_name + " -min", MainIntf.EXPECT_LOGS_CONFIRM);
				} else {
					sendCommand("log -i " + new_interval + " -f " + new_name, MainIntf.EXPECT_LOGS_CONFIRM);
				}
			}
			break;
		
		case MainIntf.EXPECT_LOGS_CONFIRM: // log settings sent
			if ( s.contains(">")) {
					sendCommand("wconfig", MainIntf.EXPECT_LOGS_WCONFIG );
			}
			break;
			
		// The main form is updated only after wconfig has been acknowledged, so its display
		// matches the written configuration.
		case MainIntf.EXPECT_LOGS_WCONFIG: // config written
			if ( s.contains(">")) {
				// update mainform state so that it displays properly
				updateLoggingVariables();

				// now start logging
				if (m.logging_on) sendCommand( "log -on", MainIntf.EXPECT_LOGS_LOGON );
				else getOut();
			}
			break;
			
		case MainIntf.EXPECT_LOGS_LOGON: // logging turned back on
			if ( s.contains(">")) {
				getOut();
			}
			break;
		}
	}
	
	/**
	 * Copy the new logging settings to the main form.
	 */
	public void updateLoggingVariables() {
		// The file name is stored in upper case. Case 33 compares the stored name with the listed
		// names exactly, so the next pre-selection depends on this.
		m.logging_file_name = new_name.toUpperCase();
		m.logging_interval = new_interval;
			
		m.logging_seconds = new_secs;
		
		// update the connected status
		m.updateConnectedStatus();
	}
	
	/**
	 * Clean everything up and close the dialog.
	 */
	public void getOut() {
		m.restartScroll();
		log_dlg.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		if (v == log_ok) {
			new_interval = -1;
			new_secs = false;
			
			if (log_rb_seconds.isChecked()) {
				int i = log_seconds.getSelectedItemPosition();
				if ((i >= 0) && ( i < presets.length)) {
					new_interval = presets[i];
				}
			} else {
				try {
					String s = log_custom.getText().toString().trim();
					// A trailing "s" or "S" marks seconds. For example, "30s" gives 30 seconds and
					// "30" gives 30 minutes. Text that will not parse leaves the interval at -1.
					if ( s.toUpperCase().endsWith("S")) new_secs = true;
					if (new_secs) {
						s = s.substring( 0, s.length()-1 ).trim();
					}
					new_interval = Integer.parseInt(s);
				} catch ( Exception e) {
					new_interval = -1;
				}
			}
			
			new_name = log_name.getText().toString();
			
			// Seconds are rejected only on devices that do not support them, and no command is
			// sent in that case.
			if (new_secs && !supports_seconds) {
				// don't support sub-min log intervals, so notify user
				new AlertDialog.Builder(m)
				.setTitle("Not supported")
				.setMessage(m.getResources().getString(R.string.logsetup_no_seconds) )
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).show();
			} else {
			// first stop logging
				sendCommand( "log -off", MainIntf.EXPECT_LOGS_LOGOFF );
			}
			
		} else if (v == log_cancel) {
			getOut();
		} 
	}

	/**
	 * OK is enabled only when the interval is positive and the name is not empty. The preset
	 * choice is always treated as valid, with 1 used as a placeholder.
	 */
	private void enableOK() {
		boolean ok_enable = true;

		// make sure state is well set
		int i = -1;
		if (log_rb_seconds.isChecked() ) i = 1;
		else {
			try {
				String s = log_custom.getText().toString().trim().toUpperCase();
				if ( s.endsWith("S") ) s = s.substring( 0, s.length()-1).trim(); 
				i = Integer.parseInt(s);
			} catch ( NumberFormatException e ) { i = -1; } 
		}
		if ( i <= 0 ) ok_enable = false;

		// make sure filename is reasonable
		if ( log_name.getText().toString().length() <= 0 ) {
			ok_enable = false;
		}
		
		if (ok_enable) log_ok.setEnabled(true);
		else log_ok.setEnabled(false);
	}

}
