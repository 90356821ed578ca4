/*
 * Downloads the instrument's CAL.LOG into memory line by line, writes it to CALLOG.csv, and then
 * opens the Review activity with the lines. start() clears the buffer, shows a progress dialog and
 * asks for the file with the EXPECT_CALLOG state. handleMessage() gathers reply lines only while
 * m.comm_state is still EXPECT_CALLOG, and a "*" in a reply marks the end. The end triggers
 * saveCalLog(), and getOut() returns the main screen to scrolling on both the error path and the
 * save path.
 */
package com.galnerix.manta2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class CalLog extends CalBase implements View.OnClickListener {
    static public final String TAG = "MantaCalLog";

    private ArrayList<String> log_file = new ArrayList<String>();
    private String log_file_name = "";

    private ProgressDialog download_progress = null;

    public CalLog(MainIntf m) {
        super(m);
    }

    public void start() {
        downloadCalLog();
    }

    @Override
    public void handleMessage(String msg_text) {
        Log.i(TAG, "Line Received [" + msg_text + "]");

        if (m.comm_state == MainIntf.EXPECT_CALLOG) {
            if (msg_text.contains("#ERROR")) {
                Toast.makeText(m, "No calibration log present", Toast.LENGTH_LONG).show();
                download_progress.dismiss();
                getOut();
                return;
            }

            String log_line = msg_text.trim();
            // A ">" that starts the raw line is dropped, so ">12,3.4" is kept as "12,3.4".
            if (msg_text.indexOf(">") == 0) {
                log_line = log_line.substring(1);
            }
            // Only text before the end marker is kept, so "12,3.4*" becomes "12,3.4" and a bare
            // "*" becomes empty.
            if (log_line.contains("*")) {
                log_line = log_line.substring(0, log_line.indexOf("*"));
            }
            // Blank lines, including a line that held only the marker, are not stored.
            if (log_line.length() > 0) {
                log_file.add(log_line);
            }

            // The raw line is tested here, so the download ends even when the marker line added
            // nothing to the log.
            if (msg_text.contains("*")) {
                download_progress.dismiss();
                m.sleep();
                saveCalLog();
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    public void getOut() {
        m.restartScroll();
    }

    private void downloadCalLog() {
        Log.i(TAG, "downloadLog()");

        log_file.clear();
        log_file_name ="CALLOG.csv";
        download_progress = ProgressDialog.show(m,"Downloading","CAL.LOG",true);
        m.sendCommandAfterPrompt("gf CAL.LOG", MainIntf.EXPECT_CALLOG);
    }

    private void saveCalLog() {
        File okay_to_save_file = Review.getLogFileForSaving(m,"CALLOG.csv");
        boolean save_success  = false;

        try {
            // Opening and closing the stream in non-append mode empties any earlier copy before
            // the lines are written.
            new FileOutputStream(okay_to_save_file, false).close();
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(okay_to_save_file, false)));

            for(String temp: log_file) {
			    out.write(temp);
                out.newLine();
			}

            out.close();
            save_success = true;

        }catch (IOException e1) {
        }

        download_progress.dismiss();

        if (save_success){
            Intent act = new Intent(m, Review.class);
            act.putStringArrayListExtra("callog", log_file);
            act.putExtra("devsn", m.picked_device_sn);
            m.pause = false; 
            m.startActivity(act);
        }
        else {
			Toast.makeText(m,"Could not save log file!",Toast.LENGTH_LONG).show();
		}
        getOut();
    }
}
