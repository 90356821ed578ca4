package com.galnerix.manta2;

import android.content.DialogInterface;

public abstract class CalBase {

    public abstract void handleMessage(String msg);
    public MainIntf m;
    public String last_sent_cmd = null;

    public CalBase(MainIntf m) {
        this.m = m;
    }

    /**
     * Ends the helper's job as its Cancel button does. Helpers with a dialog override it.
     */
    public void getOut() {
    }

    /**
     * Back or a tap outside closes a helper's dialog as Cancel does.
     */
    protected final DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) { getOut(); }
    };

    /**
     * Subclasses send through here; next_state is passed to m unchanged.
     */
    public void sendCommand(String cmd, int next_state) {
        last_sent_cmd = cmd.endsWith("\r") ? cmd : cmd + "\r";
        m.sendCommand(cmd, next_state);
    }
}
