/*
 * Shows a dialog where the user types a snapshot file name or picks an existing one, prefilled
 * from the stored snapshot file's base name. OK is enabled only while the name is non-empty.
 * Pressing OK saves the name in the "Manta" preferences under "snapshot_file_name", resets
 * Review's cached name, refreshes the connected status and dismisses the dialog.
 */
package com.galnerix.manta2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.LinkedList;

public class SnapshotName extends CalBase implements View.OnClickListener  {
	public static final String TAG = "MantaSnapshotName";

	private Dialog snapshot_dlg = null;
	private EditText snapshot_name = null;
	private Spinner snapshot_existing = null;
	private Button snapshot_ok = null;
	private Button snapshot_cancel = null;
	private Button snapshot_help = null;
	/**
	 * Counts spinner selection callbacks so that the first one, fired when the adapter is
	 * attached, does not overwrite the prefilled name.
	 */
	int existing_list_counter = 0;
	private LinkedList<String> existing_snapshots;

	public SnapshotName(MainIntf m) {
		super(m);
	}
	
	public void start() {
		this.snapshot_dlg = new Dialog(m);
		this.snapshot_dlg.setContentView(R.layout.snapshotname);
		this.snapshot_dlg.setTitle("Snapshot File Name");

		this.snapshot_name = (EditText)this.snapshot_dlg.findViewById(R.id.snapshot_name);
		this.snapshot_name.addTextChangedListener(new TextWatcher() {
	         public void afterTextChanged(Editable s) {
	              enableOK();
	         }            
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {     
	         }
	         public void onTextChanged(CharSequence s, int start, int before, int count) {     
	         }
	     }); 
		
		this.snapshot_ok = (Button)this.snapshot_dlg.findViewById(R.id.snapshot_ok);
		this.snapshot_ok.setOnClickListener(this);
		this.snapshot_cancel = (Button)this.snapshot_dlg.findViewById(R.id.snapshot_cancel);
		this.snapshot_cancel.setOnClickListener(this);
		this.snapshot_help = (Button)this.snapshot_dlg.findViewById(R.id.snapshot_help);
		this.snapshot_help.setOnClickListener(this);
		
		// populate the existing snapshots spinner
		this.snapshot_existing = (Spinner)this.snapshot_dlg.findViewById(R.id.snapshot_existing);
		// The adapter is built on this same list, so spinner positions index it directly in
		// onItemSelected.
		this.existing_snapshots = Review.getFileList(this.m, false);
		ArrayAdapter<String> existingAdapter = new ArrayAdapter<String>(this.m, android.R.layout.simple_spinner_item, this.existing_snapshots);
		existingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.snapshot_existing.setAdapter(existingAdapter);
		existing_list_counter = 0;
		this.snapshot_existing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				existing_list_counter++;
				
				if(existing_list_counter < 2) // Spinners call this function once (per location) on startup, need to not accept the junk startup value
					return;
				
				// From the second callback on, the chosen name replaces the text field, which
				// re-runs enableOK through the text watcher.
				String s = SnapshotName.this.existing_snapshots.get(position);
				SnapshotName.this.snapshot_name.setText(s);
				
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The setText calls below fire the text watcher, so enableOK sets the OK button from the
		// prefilled value.
		this.snapshot_dlg.show();
		
		File sname = Review.getSnapshotFileName(m, this.m.picked_device_sn, true);
		String s = sname.getName();
		// Strips the text from the last period on, e.g. "run1.csv" becomes "run1"; a name with no
		// period is kept whole.
		int period = s.lastIndexOf(".");
		if(period >= 0)
			s = s.substring(0, period);
		// An empty base name, e.g. from ".csv", falls back to the first existing snapshot when the
		// list has one.
		if(s.length() == 0 && existing_snapshots.size() > 0)
			this.snapshot_name.setText(existing_snapshots.get(0));
		else
			this.snapshot_name.setText(s);

	}

	// -----------------------------------------

	public void getOut() {
		this.snapshot_dlg.dismiss();
	}

	public void onClick(View view) {
		if(view == this.snapshot_ok) {
			// getting out of a snapshot name dialog
			SharedPreferences sp = this.m.getSharedPreferences("Manta", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("snapshot_file_name", this.snapshot_name.getText().toString());
			ed.commit();
			// Reset only after the commit, so the static name is cleared once the new preference
			// is stored.
			Review.snapshot_file_name = null;
			this.m.updateConnectedStatus();
			getOut();
			return;
		}
		// The help button has a listener but matches neither branch, so its clicks do nothing
		// here.
		if(view == this.snapshot_cancel) {
			getOut();
			return;
		}
	}
	
	//=========================================
	
	public void handleMessage(String msg) {
	}
	
	//=========================================

	private void enableOK() {
		// Runs after every text change, so an empty name can never be confirmed.
		if(this.snapshot_name.getText().toString().length() > 0)
			this.snapshot_ok.setEnabled(true);
		else
			this.snapshot_ok.setEnabled(false);
	}

}
