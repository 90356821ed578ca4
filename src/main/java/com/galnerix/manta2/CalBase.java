package com.galnerix.manta2;

public abstract class CalBase {

    public abstract void handleMessage(String msg);
    public MainIntf m;
    public String last_sent_cmd = null;

    public CalBase(MainIntf m) {
        this.m = m;
    }

    /**
     * Subclasses send through here; next_state is passed to m unchanged.
     */
    public void sendCommand(String cmd, int next_state) {
        last_sent_cmd = cmd.endsWith("\r") ? cmd : cmd + "\r";
        m.sendCommand(cmd, next_state);
    }
}
