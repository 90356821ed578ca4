/*
 * Checks the state the app is in right after discovery and connection. It compares the first seven
 * commands sent, the status text, and the serial and firmware version picked. It also checks five
 * reading rows, each with two header labels and a two-decimal value. It then waits for the next
 * data line and checks that each newest value has moved into the data1 column.
 */
package com.galnerix.manta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ConnectTest extends ConnectedBase {
    @Test
    public void discoveryOfTheOnePairedInstrumentConnectsRunsInitAndShowsReadings() {
        // subList(0, 7) compares only the opening sequence, so commands sent later do not affect
        // this check.
        assertEquals(List.of("scr -off", "log -echooff", "gui -on", "hdr", "p -l", "log", "scr -on -t 1"),
                instrument.commands().subList(0, 7));
        assertEquals("Logging OFF  to LOG1.CSV (15 min)\nSnapshot: M2-10042 (Auto OFF)", status());
        assertEquals("M2-10042", m.picked_device_sn);
        assertEquals(6, m.picked_device_ver_major);
        assertEquals(98, m.picked_device_ver_minor);

        String[][] labels = { { "Temp", "°C" }, { "SpCond", "uS/cm" }, { "pH", "units" }, { "LDO", "mg/l" }, { "Depth", "m" } };
        assertEquals(labels.length, readings().getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i][0], row(i).get("hdr1"));
            assertEquals(labels[i][1], row(i).get("hdr2"));
            assertTrue(String.valueOf(row(i).get("data")).matches("\\d+\\.\\d\\d"));
        }
        // Before a second data line arrives, the older-value column is still empty; row 0 is also
        // the row the await below watches.
        assertEquals("", row(0).get("data1"));

        // the next #DATA line moves each newest value one column on
        Object[] newest = new Object[labels.length];
        // The values are copied out first because the await below changes what row(i) returns.
        for (int i = 0; i < labels.length; i++) newest[i] = row(i).get("data");
        await(() -> !"".equals(row(0).get("data1")));
        for (int i = 0; i < labels.length; i++) assertEquals(newest[i], row(i).get("data1"));
        assertEquals("", row(0).get("data2"));
    }
}
