/*
 * Shows a saved CSV snapshot, a log file or logs/CALLOG.csv as a grid, and lets the user switch
 * files, share one or all files through a chooser, delete files or save a copy. onCreate reads the
 * mode extras and picks the starting file from the "Manta" preferences or the logfile extra.
 * buildUI then fills the spinner from getFileList, selects that file and posts loadFile. loadFile
 * reads the lines, splits each with splitCSVLine and hands a padded string matrix to the grid. The
 * static helpers find the base, snapshots and logs folders on external storage and map listed
 * names back to files, while file_to_load and lines carry the current file between the loader and
 * the button handlers.
 */
package com.galnerix.manta2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * onCreate sets two modes from separate extras: callog_mode fixes the file to logs/CALLOG.csv and
 * hides the spinner, log_mode lists the logs folder, and with neither set the snapshots folder is
 * listed.
 */
public class Review extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener  {

	
	public static final String TAG = "MantaReview";

	CustomGrid grid2;
	Spinner logs;
	private String SNAPSHOT_PREFIX = null;
	/**
	 * Rebuilt by each loadFile: row 0 holds header-plus-unit labels and later rows the cell texts,
	 * all padded to num_headers columns.
	 */
	String data2[][] = null;
	int num_headers=-1;
	/**
	 * Name of the file shown, in the form getFileList lists it: snapshot names without .csv, log
	 * names with it. It is null while nothing is chosen, and buildUI, onItemSelected and the
	 * delete handlers change it.
	 */
	String file_to_load = null;

	LinkedList<String> log_list = null;  // entries shown in the logs spinner
	ArrayAdapter<String> log_list_adapter = null;
	/**
	 * Counts every onItemSelected callback; only the first one is ignored.
	 */
	int log_list_counter = 0;
	
	Button share_current=null;
	Button share_all=null;
	Button delete_current=null;
	Button delete_all=null;
	Button close=null;
	Button save=null;
	
	public boolean callog_mode =false;
	public ArrayList<String> callog_file =null;
	
	public boolean log_mode =false;
	public String log_file =null;

	
	/**
	 * Process-wide cache read by getSnapshotFileName; once non-null it is used without reading the
	 * preferences again.
	 */
	public static String snapshot_file_name = null;
	
    private Handler theh=new Handler();
	
    
    private String devsn=null;
    
    /**
     * Raw text lines of the file last loaded, header first; the save button writes them out
     * unchanged.
     */
    List<String> lines=null;

	
	
	
	/**
	 * Only sets state and wires views; no file is read until buildUI posts loadFile.
	 */
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    
	    Bundle extras =  getIntent().getExtras();
        
   	    if (extras != null) 
        {     	    			    		
   	       	// A non-null list switches on callog mode; the list itself is only logged.
   	       	callog_file = extras.getStringArrayList("callog");
   	       	if (callog_file!=null) { 
   	       		callog_mode = true; 
   	       		}
   	       	
   	       log_file = extras.getString("logfile");
  	       if (log_file!=null) { 
  	       		log_mode = true; 
  	       		}    	       

  	       devsn = extras.getString("devsn");
  	       // devsn is formatted into the share subjects, so it defaults to an empty string rather
  	       // than null.
  	       if (devsn==null) { devsn=""; }
  	       
        	Log.i(TAG,"callog="+callog_file + " logfile="+log_file + " devsn="+devsn);
        	
   	    } // extras not null    
	    
		
	    // Outside log mode the start file is the last snapshot name stored in preferences. An
	    // empty stored value leaves file_to_load null, so buildUI falls back to the first listed
	    // file.
	    if (!log_mode) {
            //the most recent snapshot will be reviewed, if any exist
    		SharedPreferences prefs = getSharedPreferences("Manta", MODE_PRIVATE);
    		String snapname = prefs.getString("snapshot_file_name", "");
    		if (snapname.length() > 0)
    			file_to_load = snapname;
	    }
	    else {
			// log_mode is set only when log_file is non-null, so only emptiness needs checking
			// here.
			if (log_file.length() > 0)
				file_to_load = log_file;
	    }

	    setContentView(R.layout.review);
        grid2 = (CustomGrid) findViewById(R.id.grid2);

        logs=(Spinner)findViewById(R.id.logs);  
        if (callog_mode) { logs.setVisibility(View.GONE); }
        
    	// Temporary list and adapter: fillSpinner in buildUI replaces both.
    	log_list = new LinkedList<String>();        
        log_list_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, log_list); 
        
        logs.setAdapter(log_list_adapter);
   
       share_current=(Button)findViewById(R.id.share_current);
       share_current.setOnClickListener(this);        

       share_all=(Button)findViewById(R.id.share_all);
       share_all.setOnClickListener(this);        

       delete_current=(Button)findViewById(R.id.delete_current);
       delete_current.setOnClickListener(this);        

       delete_all=(Button)findViewById(R.id.delete_all);
       delete_all.setOnClickListener(this);        

       save=(Button)findViewById(R.id.save);
       save.setOnClickListener(this);        
       // In callog mode the user can only share the current file, save a copy or close; the delete
       // buttons keep their space but are hidden.
       if (callog_mode) { 
    	   share_all.setVisibility(View.GONE); 
    	   delete_current.setVisibility(View.INVISIBLE); 
    	   delete_all.setVisibility(View.INVISIBLE);           
    	   save.setVisibility(View.VISIBLE);           
       	}
       
       close=(Button)findViewById(R.id.close);
       close.setOnClickListener(this);        
       
       buildUI();        
   }
    
    
	/**
	 * Refills the spinner, picks the file and schedules its load; called at start and after each
	 * delete. The selection listener is detached while the spinner is refilled and reattached at
	 * the end.
	 */
	public void buildUI () {
		
		logs.setOnItemSelectedListener(null);
		
		fillSpinner();

		if (!callog_mode) {
			// finish only schedules closing, so the rest of this method still runs after the
			// toast.
			if (log_list.size()==0) {   		
				Toast.makeText(this, "No snapshots saved", Toast.LENGTH_LONG).show();
				finish();
			}
		}
		
	    if (file_to_load != null) {
			int n=0;
			int sp=-1;
			// Finds the position of file_to_load, with the last match winning on duplicates. A
			// name no longer listed leaves the spinner's selection as it is.
			for (String ss : log_list) { 
				if (ss.equals(file_to_load)) { sp=n; }
				n++;
			}
			if (sp>=0) {
				logs.setSelection(sp);
			}
	    }

	    
	    // Falls back to the first name in sorted order: with snapshots A and B and no stored name,
	    // A is loaded.
	    if (file_to_load ==null) {
	    	if (log_list.size()>0) {
		    	file_to_load = log_list.get(0);
	    	}
	    }

	    Log.d (TAG, "file_to_load="+file_to_load);
	    
	    
	    // Callog mode always shows logs/CALLOG.csv, whatever was selected above.
	    if (callog_mode) { file_to_load = "CALLOG.csv"; }
	    
        // loadFile runs from the handler queue 10 ms later, after this method and onCreate have
        // returned.
        if (file_to_load != null) {
        	//load after a short delay
         	theh.postDelayed(new Runnable() { public void run() {  loadFile(); } } ,10); 
        }
        
        //listener is attached again only after the spinner has been filled
        logs.setOnItemSelectedListener(this);        
	}
    
	/**
	 * Reads the current file into lines and builds data2 for the grid. It returns early and leaves
	 * the grid as it was when the file cannot be read or has no row below the header.
	 */
	public void loadFile () {
		if (!callog_mode) {
    	    //try to load file
			File src=null;
			
			// Both helpers append .csv when it is missing, so snapshot names from the list map
			// back to their files.
			if (!log_mode) src = getExistingSnapshot(this,file_to_load);
			else src = getExistingLog(this,file_to_load);
			
    	    Log.d(TAG,"loading file: "+src.getAbsoluteFile());
    	    if (!src.canRead()) { Log.d(TAG,"cannot read dest"); return; }
    	    	    	    
    	    lines = loadFile(src);
		}
		else {
			File path = getLogsDir(this);
			File ff = new File(path,"CALLOG.csv");
    	    Log.d(TAG,"calllog mode loading "+ff.getAbsolutePath());
    	    lines = loadFile(ff);
		}
    	    
    	// lines is empty both for an empty file and after a read error, because the static
    	// loadFile clears it on any exception.
    	if (lines.size()<=1) { return; } // no data or not enough data to show (just the header)
   
        // The column count is the widest row: a 3-field header and a 5-field data row give 5
        // columns.
        int nh=0;
        for (String ll: lines) {
        	String [] arr = splitCSVLine(ll);
        	if (arr.length>nh) { nh = arr.length; };
        }
        num_headers = nh;
        
        Log.d(TAG,"num_headers="+num_headers + " total size="+num_headers*lines.size());
        
        data2=new String[lines.size()][num_headers]; // first line is the header
        
        int k=0;
        for (String ll: lines) {
        	Log.d(TAG,"Splitting line: "+ll);
        	String [] arr = splitCSVLine(ll);
        	// MainIntf.splitHeadersNicely splits the header row into names and units, and each
        	// cell shows the two joined by a space.
        	if (k==0) {
        		String headers[] = new String[arr.length]; 
        		String units[] = new String[arr.length];
        		MainIntf.splitHeadersNicely(headers, units, arr);
            	for (int n=0; n<arr.length; n++) {
            		data2[k][n] = headers[n]+" "+units[n];
            	}
        	}
        	else { 
            	for (int n=0; n<arr.length; n++) {
            		String vv = arr[n];
            		
            		float dval;
            		// BigDecimal throws NumberFormatException for text and for an empty field, so
            		// these keep their raw value.
            		try {
	            		// Cuts to two decimals toward zero on the decimal digits, not rounding:
	            		// "3.14159" shows as "3.14", "-2.567" as "-2.56" and "8.40" as "8.4". Whole
	            		// numbers gain ".0", so "5" shows as "5.0".
	            		dval = new BigDecimal(vv.trim()).setScale(2, RoundingMode.DOWN).floatValue();
	            		// String.valueOf(float) switches to E notation from 10^7 up, so "12345678"
	            		// shows as "1.2345678E7".
	            		vv = String.valueOf(dval);
            		}
            		catch(NumberFormatException e) {  };  // if fail not float, just use string as is

            		if (vv.length() == 0) vv= " "; // empty cells are shown as a single space

            		data2[k][n] = vv;
            	}      		
            	
        	}
        	// Rows shorter than nh, the header included, are padded with empty strings rather than
        	// the single space given to empty fields.
        	if (arr.length<nh) {
            	for (int n=arr.length; n<nh; n++) {
            		data2[k][n] = "";
            	}        			
        	}
        	
        	k++;
        }
        
        // The second argument of setData is true for snapshots and the callog, and false for logs.
        grid2.setTextHeightSP(20);
        grid2.setData(data2, !log_mode);
	    
	}
		
	/**
	 * Replaces log_list with a fresh list from disk and gives the spinner a new adapter over it.
	 * onItemSelected reads names from log_list by position, so the two must be replaced together.
	 */
	public void fillSpinner () {
	    log_list = getFileList(this,log_mode);
        log_list_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, log_list); 
        logs.setAdapter(log_list_adapter);
	}
	
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int ppos,	long id) 
    {    	
    	// Nothing resets the counter, so only the first callback in the activity's life is
    	// skipped.
    	log_list_counter++;
    	Log.d(TAG,"onItemSelected called!!! pos="+ppos + " id="+id + " counter="+log_list_counter);
			
    	if (log_list_counter<2) return; // this is the default displayed value
    	
    	// ppos indexes log_list, which matches the adapter's items because fillSpinner built the
    	// adapter on this list.
    	file_to_load = log_list.get(ppos);
	    Log.d (TAG, "new file_to_load="+file_to_load);
    	
    	loadFile(); // refresh the view
    	
    }
	
	
    @Override
    public void onNothingSelected(AdapterView<?> parent) 
    {    
     	Log.d(TAG,  "onNothingSelected called!!!");
    	
    }


	/**
	 * Dispatches on the pressed button. Delete and save first open a dialog and act only from its
	 * positive button.
	 */
	public void onClick(View view) 
	{
// SHARE CURRENT ======================================================		
		if (view==share_current) {	
			// Nothing is shared until a file is chosen.
			if (file_to_load != null) {
				      Intent intent = new Intent(Intent.ACTION_SEND);
				      String title = getResources().getString(R.string.review_snapshot_for_manta,devsn);
				      if (callog_mode) { title = getResources().getString(R.string.review_callog_for_manta,devsn); }
				      else if (log_mode) { title = getResources().getString(R.string.review_log_for_manta,devsn); }
				      intent.setType("text/plain");
				      intent.putExtra(Intent.EXTRA_SUBJECT, title );
				      intent.putExtra(Intent.EXTRA_TEXT, "See attached CSV file.");

				      File file;
				      // In callog mode the file is logs/CALLOG.csv, the name CalLog saves it under.
				      if (log_mode) file = getLogFileForSaving(this,file_to_load);
				      else if (callog_mode) file = getLogFileForSaving(this,"CALLOG.csv");
				      else file = getExistingSnapshot(this,file_to_load);
				      
				      // A file-scheme Uri of the chosen file goes in EXTRA_STREAM as the
				      // attachment.
				      Uri uri = Uri.fromFile(file);
				      intent.putExtra(Intent.EXTRA_STREAM, uri);
				      startActivity(Intent.createChooser(intent, "Email:"));        

				}			
			
			
		}
// SHARE ALL ======================================================		
		else if (view==share_all) {	

        	// Log names keep ".csv"; snapshot names come without it and getExistingSnapshot adds
        	// it back.
        	LinkedList<String> all = getFileList(this,log_mode);
        	
            // Attaches every file listed in the current folder in a single send. With an empty
            // folder the intent still goes out, with no attachments.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
		      String title = getResources().getString(R.string.review_snapshot_for_manta_plural,devsn);
		      if (log_mode) {
		    	  title = getResources().getString(R.string.review_log_for_manta_plural,devsn); 
		    	  }

            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            
            // Here EXTRA_TEXT is a string list, unlike the single string used when sharing the
            // current file.
            ArrayList<String> msg = new ArrayList<String>();
            msg.add("See attached CSV files.");
            intent.putStringArrayListExtra(Intent.EXTRA_TEXT, msg);
            
            ArrayList<Uri> uris = new ArrayList<Uri>();
      
            for (String fn : all) {
			      File file;
			      // Log names already end in .csv, so getLogFileForSaving keeps them as listed.
			      if (log_mode) file = getLogFileForSaving(this,fn);
                  else if (callog_mode) file = getLogFileForSaving(this,"CALLOG.csv");
			      else file = getExistingSnapshot(this,fn);
			      
				  Log.d(TAG, "adding to send list: "+file.getName() + " - "+file.getAbsoluteFile());
			      
			      Uri uri = Uri.fromFile(file);
			      uris.add(uri);
			      
            }
            

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            startActivity(Intent.createChooser(intent, "Email: "));
			
			
		}
		else if (view==delete_current) {
			
		
	        // The file is deleted only from the Delete button; Cancel just closes the dialog.
	        new AlertDialog.Builder(this)
		    .setTitle("Confirm")
		    .setMessage("Delete "+file_to_load+" snapshot file?")
		    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {

		    	  File ff;
		    	  if (log_mode) { ff = getLogFileForSaving(Review.this,file_to_load); }
		    	  else if (callog_mode) { ff = getLogFileForSaving(Review.this,"CALLOG.csv"); }
		    	  else { ff  = getExistingSnapshot(Review.this, file_to_load); }
		    	  Log.d(TAG,"deleting "+ff.getAbsolutePath());
		    	  ff.delete();

		    	  // With file_to_load cleared, buildUI selects the first remaining file, or closes
		    	  // the activity outside callog mode when none is left.
		    	  file_to_load = null;
		    	  buildUI();
		    	  
		      }
	    }).setNegativeButton("Cancel", null).show();		
			
		}
		else if (view==delete_all) {

	        new AlertDialog.Builder(this)
		    .setTitle("Confirm")
		    .setMessage("Delete ALL snapshots?")
		    .setPositiveButton("Delete ALL", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {

		    	  File dir = getSnapshotDir(Review.this);
		    	  
		    	  // Only files listed by getFileList are deleted, so in log mode CALLOG.csv is kept.
		    	  for (String fn : getFileList(Review.this,log_mode) ) {
		    	      File ff;	
		    	      if (log_mode) ff = getLogFileForSaving(Review.this,fn);
		    	      else ff = getExistingSnapshot(Review.this,fn);
		    	      Log.d(TAG,"deleting "+ff.getAbsolutePath());
		    	      ff.delete();
		    	  }

		    	  // When every delete succeeds nothing is listed, so buildUI closes the activity.
		    	  file_to_load = null;
		    	  buildUI();
		      }
	    }).setNegativeButton("Cancel", null).show();		
					
		}
		else if (view==close) {
			finish();
		}
		else if (view==save) {
			 // Writes the lines of the file last loaded, unchanged, to a file in the logs folder
			 // named after the upper-cased input.
			 final EditText input = new EditText(this);
		        new AlertDialog.Builder(this)
		        			    .setTitle("Enter file name")
		        			    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
		        			      public void onClick(DialogInterface dialog, int which) {
		        			        		try {
		        			        			String fname = input.getText().toString();
		        			        			// "run1" becomes RUN1.csv and "run1.csv" becomes
		        			        			// RUN1.CSV, since the extension check ignores case
		        			        			// and appends only when the extension is not csv. An
		        			        			// empty entry gives a file named .csv.
		        			        			File out_file = getLogFileForSaving(Review.this, fname.toUpperCase());
		        			        			// FileWriter replaces any file of that name; a
		        			        			// failed open or write shows the toast.
		        			        			BufferedWriter bw = new BufferedWriter(new FileWriter(out_file));
		        			        			for (String rr : lines) {
		        			        				bw.write(rr);
		        			        				bw.newLine();
		        			        			}
		        			        			bw.close();
		        			        		}
		        			        		catch (IOException e) {
		        			        			 Toast.makeText(Review.this, "Failed to save!", Toast.LENGTH_LONG).show();
		        			        		}
		        			      }
		        			    }).setNegativeButton("Cancel", null)
		        			    .setView(input)
		        			    .show();

		}
	
	}

/**
 * * STATIC METHODS	
 */
	
	public static File getBaseDir(Context theactivity) {
		// The folder name comes from a string resource, and mkdir creates only this single level
		// under external storage.
		File base = new File(Environment.getExternalStorageDirectory(), 
            theactivity.getResources().getString(R.string.review_base_dir));
		if (!base.exists()) base.mkdir();
		
		return base;
	}
	
	public static File getSnapshotDir(Context theactivity) {
		File base = getBaseDir(theactivity);
		
		// Created if absent on each call; later calls just return the path.
		File dir = new File(base, "snapshots");
		if (!dir.exists()) { dir.mkdir(); }
		
		return dir;
	}
	
	public static File getLogsDir(Context theactivity) {
		File base = getBaseDir(theactivity);
		
		File dir = new File(base, "logs");
		if (!dir.exists()) { dir.mkdir(); }
		
		return dir;
	}
	
	/**
	 * Returns a path in the logs folder without creating the file. It appends .csv unless the text
	 * after the last dot is csv in any case: "A" and "A.txt" become "A.csv" and "A.txt.csv", while
	 * "A.Csv" stays as it is.
	 */
	public static File getLogFileForSaving(Context theactivity, String log_name) {
	    int dotpos = log_name.lastIndexOf(".");
	    Log.d(TAG,"getLogFileForSaving: "+log_name+" dotpos="+dotpos);
	
	    boolean ok=false;
	
	    if (dotpos >= 0) {
	    	String suffix = log_name.substring(dotpos+1).toLowerCase();	
	    	if (suffix.equals("csv")) {
	    		ok=true;
	    	}
	    }
	    if (!ok) { log_name = log_name + ".csv"; }
	
	    Log.d(TAG,"getLogFileForSaving: log_name after: "+log_name);
	
	    File logsdir = getLogsDir(theactivity);
		return (new File(logsdir,log_name));
	}

	/**
	 * The parameter shadows the static field, hence the Review. prefix. The cached name, loaded
	 * once from preferences, takes priority: stored "" with argument "S1" gives snapshots/S1.csv,
	 * while stored "S2" gives snapshots/S2.csv whatever the argument.
	 */
	public static File getSnapshotFileName(Context theactivity, String snapshot_file_name, boolean create) {
		File dir = getSnapshotDir(theactivity);
		if ((create) && (!dir.exists())) { dir.mkdir(); }
		
    	if (Review.snapshot_file_name == null) {
    		SharedPreferences prefs = theactivity.getSharedPreferences("Manta", Context.MODE_PRIVATE);
    		Review.snapshot_file_name = prefs.getString("snapshot_file_name", "");
    	}
	    
	    if (Review.snapshot_file_name.length() == 0)
	    	return (new File(dir, snapshot_file_name+".csv")); 
	    else
		    return (new File(dir, Review.snapshot_file_name+".csv"));
	}
	
	/**
	 * Compares ignoring case, so "a.CSV" is kept while "a" becomes "a.csv".
	 */
	public static String addExtIfMissing(String name, String ext) {
		if (!name.toUpperCase().endsWith(ext.toUpperCase())) {
			name = name + ext;
		}
		return name;
	}
	public static File getExistingSnapshot(Context theactivity, String snapshot_file_name) {
		File dir = getSnapshotDir(theactivity);
		snapshot_file_name = addExtIfMissing(snapshot_file_name,".csv");
		return (new File(dir, snapshot_file_name));
	}

	public static File getExistingLog(Context theactivity, String log_file_name) {
		File dir = getLogsDir(theactivity);
		log_file_name = addExtIfMissing(log_file_name,".csv");
		return (new File(dir, log_file_name));
	}
	
	

	/**
	 * Reads every line in order, without line endings. Any exception, a missing file included,
	 * yields an empty list rather than a partial one.
	 */
	public static LinkedList<String> loadFile (File fn) {
	    LinkedList<String> lines = new LinkedList<String>();
	
	    BufferedReader br;
	    try {
	          br = new BufferedReader(new FileReader(fn));
	          String line;
	          while (((line = br.readLine()) != null)) {
	        	 Log.d (TAG, "loadFile read line: "+line);
	             lines.add(line);
	          }
	          br.close();
	    }
	    catch (Exception e) {lines.clear();}
	
	    return lines;
	}

	/**
	 * Returns the first line without its line ending, or null for an empty file or any read error.
	 */
	public static String loadFirstLine (File fn) {
	    String theline = null;
	    
	    BufferedReader br;
	    try {
	          br = new BufferedReader(new FileReader(fn));
	          theline = br.readLine();
	          br.close();
	    }
	    catch (Exception e) {theline = null;}
	
	    return theline;
	}
	
	/**
	 * A plain comma split with no quote handling, so a comma inside quotes still splits the field.
	 * Each field is trimmed, loses one leading and one trailing double quote, and has each doubled
	 * quote within it read as one. String.split drops trailing empty fields: "a,b,," gives
	 * ["a","b"].
	 */
	public static String[] splitCSVLine (String str) {	
	    // The trailing empty fields that split drops come back as empty strings through the
	    // padding in loadFile.
	    String [] fields = str.split(",");

	    for (int j=0; j<fields.length; j++) {
	    	String core = fields[j].trim();
	    	 
	    	if (core.length() > 0) {
		    	// Trimming first means quotes after spaces are still stripped. A lone quote field
		    	// becomes empty, and the next check then skips it. A field written as "say ""hi"""
		    	// comes out as say "hi".
		    	if (core.charAt(0) == '\"') { core = core.substring(1); }
	    	}
	    	 
	    	if (core.length() > 0) { 
		    	if (core.charAt(core.length()-1) == '\"') { core = core.substring(0,core.length()-1); }
	    	}
	    	fields[j] = core.replace("\"\"", "\"");	// a doubled quote inside a field stands for one
	    }

	    return fields;
	}

	/**
	 * Lists CSV names in natural String order, so uppercase sorts before lowercase. Log names keep
	 * their extension and skip CALLOG.csv in any case; snapshot names are returned without the
	 * extension.
	 */
	public static LinkedList<String> getFileList(Context theactivity,boolean is_log) {	    
	    LinkedList<String> names = new LinkedList<String>();
	    
	    File dir = null;
	    if (! is_log) dir = getSnapshotDir(theactivity);
		else dir = getLogsDir(theactivity);
	
		if (dir.exists()) {    	    
	    	
		    // listFiles returns names in no defined order, hence the sort at the end.
		    for (File ff : dir.listFiles()) {
		    	String orgname = ff.getName();
		    	boolean ok=false;
		    	
		    	if (is_log) {
			    	if ((orgname.toLowerCase().equals("callog.csv"))) {
			    		// CALLOG.csv is not listed
			    	}
			    	else if (orgname.toLowerCase().endsWith(".csv")) {
			    		ok=true;	
			    	}
		    	}
		    	else {
			        // Only the text after the last dot counts as the extension, so "a.b.csv" is
			        // listed as "a.b"; files with another extension or none are skipped.
			        int dotpos = orgname.lastIndexOf(".");

			    	if (dotpos >= 0) {
			    		String tmp = orgname.substring(dotpos+1);
			        	if (tmp.toLowerCase().equals("csv")) {
			        		ok=true;
			        		orgname = orgname.substring(0,dotpos);
			        	}
			    	}
		    	}

		    	if (ok) {
		    		names.add(orgname);
		    	}
		      }
	   }
	    Collections.sort(names);	   
	   return names;
	}
	

	
	
}
