/*
 * Talks to the device through m by sending commands and reading back reply lines in handleMessage,
 * choosing what to do by m.comm_state. getFileList sends DIR and gathers file names until a line
 * containing "*" arrives. It then either shows the chooser dialog or sends a follow-up command it
 * was given. From the chooser, the user can download a file with "gf", after which its lines are
 * saved and the Review activity opens. The user can also delete a file after confirming. getOut
 * ends every path, and it dismisses files_dlg, which only chooseFile sets.
 */
package com.galnerix.manta2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Files extends CalBase implements View.OnClickListener  {

    public static final String TAG = "MantaFiles";

    /**
     * Bare file names, kept at the same indexes as full_list because both lists are sorted by
     * name.
     */
    public ArrayList<String> file_list = new ArrayList<>();
    private ArrayList<String> full_list = new ArrayList<>(); // includes file sizes
    private ArrayList<String> log_file = new ArrayList<>();
    private String log_file_name = "";
    /**
     * A null value means the chooser is shown once the listing ends. Otherwise this command is
     * sent with state_after_file_list as its expected state.
     */
    private String command_after_file_list = null;
    private int state_after_file_list = 0;
    private Dialog files_dlg = null;
    private Dialog confirm_delete_dlg = null;
    private ProgressDialog dir_progress = null, download_progress = null;

    public Files(MainIntf intf) {
        super(intf);
    }

    public void start() {
        getFileList(null, 0);
    }

    public void getFileList(String command, int expecting_after) {
        command_after_file_list = command;
        state_after_file_list = expecting_after;
        // This dialog is dismissed when the listing's "*" terminator line arrives.
        dir_progress = ProgressDialog.show(m, "Downloading", "Getting file list", true);
        file_list.clear();
        full_list.clear();
        m.sendCommandAfterPrompt("DIR", MainIntf.EXPECT_DIR);
    }

    @Override
    public void handleMessage(String data) {
        Log.i(TAG, "Line Received [" + data + "]");
        // The cases match the states passed here with the DIR, delete and gf commands.
        switch (m.comm_state) {
            case MainIntf.EXPECT_DIR: // directory listing
                // A line containing "*" ends the listing, and the lines gathered so far are
                // complete.
                if (data.contains("*")) {
                    for (String row : file_list) {
                        Log.d(TAG, "file line: " + row);
                    }
                    m.sleep();
                    dir_progress.dismiss();
                    if (command_after_file_list == null) {
                        chooseFile();
                    }
                    else {
                        m.sendCommand(command_after_file_list, state_after_file_list);
                    }
                    break;
                }
                // A leading ">" is stripped, and the rest is trimmed before it is parsed.
                if (data.indexOf(">") == 0) {
                    data = data.substring(1).trim();
                }
                if (data.length()>0) {
                    // Each line is read as "name,size". For example, "A.LOG, 120" adds "A.LOG" and
                    // "A.LOG [120]".
                    String[] parts = data.split(",");
                    // CAL.LOG is left out of both lists, so it can never be chosen.
                    if (!parts[0].trim().equals("CAL.LOG")) {
                        file_list.add(parts[0].trim());
                        full_list.add(parts[0].trim()+" ["+parts[1].trim()+"]");
                        Collections.sort(file_list);
                        // Only the text before the first space is compared, so full_list sorts by
                        // name exactly as file_list does. The chooser shows full_list, but it
                        // looks up file_list at the same index.
                        Collections.sort(full_list, new Comparator<String>() {
                            @Override
                            public int compare(String s1, String s2) {
                                int c = s1.indexOf(" ");
                                s1 = (c>=0) ? s1.substring(0, c) : s1;
                                c = s2.indexOf(" ");
                                s2 = (c>=0) ? s2.substring(0, c) : s2;
                                return s1.compareTo(s2);
                            }
                        });
                    }
                }
                break;
            case MainIntf.EXPECT_DELETE_STATUS: // delete status
                Log.d(TAG, "EXPECT_DELETE_STATUS got: " + data);
                // Any other reply line in this state is ignored, and the dialog stays up until one
                // of these two phrases arrives.
                if (data.contains("successfully deleted")) {
                    Toast.makeText(m, "Successfully deleted", Toast.LENGTH_LONG).show();
                    getOut();
                }
                if (data.contains("not found")) {
                    Toast.makeText(m, "File not found", Toast.LENGTH_LONG).show();
                    getOut();
                }
                break;
            case MainIntf.EXPECT_FILE: // file contents
                Log.d(TAG, "EXPECT_FILE got: " + data);
                // A line containing "*" ends the file, and the lines gathered in log_file are then
                // written out.
                if (data.contains("*")) {
                    for (String row : log_file) {
                        Log.d(TAG, "log line: " + row);
                    }
                    m.sleep();
                    saveLog();
                    break;
                }
                if (data.indexOf(">") == 0) {
                    data = data.substring(1).trim();
                }
                if (data.length()>0) {
                    // Empty lines are dropped, so the saved file holds only lines with content.
                    log_file.add(data);
                }
        }
    }

    public void onClick(View v) { }

    private void chooseFile() {
        // The Delete button, like Download, treats a position of -1 as Cancel.
        files_dlg = new AlertDialog.Builder(m)
            .setTitle("Choose log file")
            .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog dlg = (AlertDialog)dialog;
                    // The position is -1 while nothing is checked, since the list starts with no
                    // selection, and the button then ends as Cancel does.
                    int selected = dlg.getListView().getCheckedItemPosition();
                    Log.d(TAG, "clicked Download, selected: " + selected);
                    if (selected >= 0) {
                        downloadLog(file_list.get(selected));
                    }
                    else {
                        getOut();
                    }
                }
            })
            .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog dlg = (AlertDialog)dialog;
                    int selected = dlg.getListView().getCheckedItemPosition();
                    Log.d(TAG, "clicked Delete, selected: " + selected);
                    if (selected >= 0) {
                        confirmDelete(file_list.get(selected));
                    }
                    else {
                        getOut();
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getOut();
                }
            })
            .setOnCancelListener(cancel_listener).setSingleChoiceItems(
                new ArrayAdapter<String>(m,
                    android.R.layout.simple_list_item_single_choice, full_list
            ), -1, null).create();
        files_dlg.show();
    }

    private void confirmDelete(final String file) {
        confirm_delete_dlg = new AlertDialog.Builder(m)
            .setTitle("Confirmation")
            .setMessage(m.getResources().getString(R.string.files_delete_from_manta, file))
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The device's reply arrives in handleMessage under EXPECT_DELETE_STATUS,
                    // which calls getOut.
                    sendCommand("delete " + file, MainIntf.EXPECT_DELETE_STATUS);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getOut();
                }
            })
            .setOnCancelListener(cancel_listener)
            .create();
        confirm_delete_dlg.show();
    }

    public void getOut() {
        m.restartScroll();
        files_dlg.dismiss();
    }

    /**
     * log_file_name is kept so that saveLog can name the output file and pass it on to Review.
     */
    private void downloadLog(String logfile) {
        Log.i(TAG, "downloadLog()");
        log_file.clear();
        log_file_name = logfile;
        download_progress = ProgressDialog.show(m, "Downloading", logfile, true);
        sendCommand("gf " + log_file_name, MainIntf.EXPECT_FILE);
    }

    private void saveLog() {
        File out = Review.getLogFileForSaving(m, log_file_name);
        Writer output = null;
        boolean saved = true;
        try {
            // Opening and closing without writing leaves the file empty before the real write
            // begins.
            FileOutputStream fo = new FileOutputStream(out, false);
            fo.close();
            output = new OutputStreamWriter(new FileOutputStream(out, false));
            for (String row : log_file) {
                // Each received line is written with a trailing newline, in the order it arrived.
                output.write(row+"\n");
            }
            output.close();
        }
        catch (IOException e) {
            saved = false;
        }
        // The progress dialog shown by downloadLog is dismissed whether or not the save succeeded.
        download_progress.dismiss();
        if (saved) {
            Toast.makeText(m, "Log succesfully saved", Toast.LENGTH_LONG).show();
            // m.pause is cleared before Review starts, and Review receives the log name and the
            // picked device serial.
            m.pause = false;
            Intent logIntent = new Intent(m, Review.class);
            logIntent.putExtra("logfile", log_file_name);
            logIntent.putExtra("devsn", m.picked_device_sn);
            m.startActivity(logIntent);
        }
        else {
            Toast.makeText(m, "Could not save log file!", Toast.LENGTH_LONG).show();
        }
        getOut();
    }
}
