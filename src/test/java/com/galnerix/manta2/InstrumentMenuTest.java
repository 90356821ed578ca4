/*
 * Drives the instrument menus from the more button, as a user does, and checks the dialogs, the
 * commands sent and the instrument's files. It covers calibration with its help, value check and
 * result; out-of-range values and sensors that are not fitted; and the barometric pressure dialog,
 * both alone and from inside a calibration. It also covers sensors setup through SensorsFrontend,
 * the circulator and wipe items, the version dialogs and a resent command. calibrate() opens the
 * parameter list and picks one, and most tests then wait on dialog() or alert(). Tests end with
 * awaitReadings(), so the app is back to reading data before the next step or teardown.
 */
package com.galnerix.manta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

public class InstrumentMenuTest extends ConnectedBase {
    /**
     * The found view is cast to TextView, so the id must name one inside that dialog.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Expects no menu job to be running. It checks the six parameter names the app holds, ticks
     * the wanted one by its index in m.sensors_list, and presses the negative button, which in
     * this dialog starts the calibration.
     */
    private void calibrate(String parameter) {
        menu(R.id.calibrate_menu);
        AlertDialog list = alert("Select parameter to calibrate");
        assertEquals(List.of("BP_mmHg", "LDO_mg_l", "pH_units", "SpCond_uS_cm", "Temp_Deg_C", "Turb_NTU"), m.sensors_list);
        list.getListView().setItemChecked(m.sensors_list.indexOf(parameter), true);
        click(list, DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void calibrationRunsTheInstrumentsStepsAndEndsWithTheResult() {
        calibrate("pH_units");
        Dialog d = dialog();
        assertEquals("Calibrating pH_units, put the sensor in the standard", text(d, R.id.cal_text1));
        assertEquals("Enter the standard's value", text(d, R.id.cal_text2));
        // For pH, button 0 is hidden; the LDO test below shows it as the BP button, so its
        // visibility depends on the calibration's options.
        assertEquals(View.GONE, d.findViewById(R.id.cal_btn_0).getVisibility());
        Button ok = d.findViewById(R.id.cal_btn_2);
        assertEquals("OK", ok.getText().toString());
        // OK stays disabled until the value field holds a number the dialog accepts.
        assertFalse(ok.isEnabled());
        // The live reading updates from the instrument, so the test waits for a value with two
        // decimals.
        await(() -> text(d, R.id.cal_reading).matches("\\d+\\.\\d\\d"));

        d.findViewById(R.id.cal_btn_1).performClick();
        AlertDialog help = alert("Cal pH_units Help");
        // The help message is item 0 of the cal_help string array, chosen by the help index the
        // calibration options give.
        assertEquals(m.getResources().getStringArray(R.array.cal_help)[0], String.valueOf(shadowOf(help).getMessage()));
        help.dismiss();

        ((EditText) d.findViewById(R.id.cal_value)).setText("7,0");
        // A comma as decimal separator is rejected, so OK stays off until the dotted form is
        // typed.
        assertFalse(ok.isEnabled());
        ((EditText) d.findViewById(R.id.cal_value)).setText("7.00");
        assertTrue(ok.isEnabled());
        instrument.noisyCommands = 1;          // "?!" twice: the reply is resent
        ok.performClick();

        Dialog step2 = dialog();
        // Step 2 shows the instrument's next text, with the step 1 value carried over, fixed and
        // read-only.
        assertEquals("Standard ", text(step2, R.id.cal_text1));
        EditText fixed = step2.findViewById(R.id.cal_value);
        assertEquals("7.00", fixed.getText().toString());
        assertFalse(fixed.isEnabled());
        step2.findViewById(R.id.cal_btn_2).performClick();
        AlertDialog result = alert("Calibration Result");
        assertEquals("Cal pH_units Done", String.valueOf(shadowOf(result).getMessage()));
        awaitReadings();
        // The fourth CAL.LOG line records the parameter, the value sent and Done.
        assertTrue(instrument.files.get("CAL.LOG").get(3).endsWith("pH_units,7.00,Done"));
    }

    @Test
    public void valueOutOfRangeFailsAndAnUnfittedSensorIsAnError() {
        calibrate("Temp_Deg_C");
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.cal_value)).setText("99");
        d.findViewById(R.id.cal_btn_2).performClick();
        AlertDialog result = alert("Calibration Result");
        assertEquals("Cal Temp_Deg_C Failed: 99 is out of range", String.valueOf(shadowOf(result).getMessage()));
        click(result, DialogInterface.BUTTON_POSITIVE);
        awaitReadings();

        calibrate("Turb_NTU");
        // Turb_NTU is offered in the list, but picking it brings an error alert instead of the
        // calibration dialog.
        assertEquals("cannot calibrate Turb_NTU", String.valueOf(shadowOf(alert("Calibration error")).getMessage()));
        awaitReadings();
    }

    @Test
    public void optionsWithValueAndBpAndAnErrorInTheFirstTextGiveTheirButtons() {
        // Sets the options directly and parses them without the instrument: VAL sets has_val, BP
        // names button 0, Help5 gives help index 5, and the last word names button 3.
        m.cal.options = "VAL BP Help5 OK Cancel";
        m.cal.parseOptions();
        assertTrue(m.cal.has_val);
        assertEquals("BP", m.cal.btn_0_text);
        assertEquals(5, m.cal.help_index);
        assertEquals("Cancel", m.cal.btn_3_text);

        // Forces the state the app is in at calibration start, so handleMessage treats the line as
        // the first text. An ERROR in it moves the state to EXPECT_CAL_DATA and relabels button 3
        // as Quit.
        m.comm_state = MainIntf.EXPECT_CAL_START;
        m.cal.handleMessage("#TEXT1: ERROR: sensor not ready");
        assertEquals(MainIntf.EXPECT_CAL_DATA, m.comm_state);
        assertEquals("Quit", ((Button) dialog().findViewById(R.id.cal_btn_3)).getText().toString());
    }

    @Test
    public void calibrationWithLoggingOnAsksFirst() {
        // With logging on, the calibrate item asks first; the positive button must lead on to the
        // parameter list.
        loggingOn();
        menu(R.id.calibrate_menu);
        click(alert("Proceeding with Calibration will turn off logging.  Continue?"), DialogInterface.BUTTON_POSITIVE);
        alert("Select parameter to calibrate");
    }

    private Dialog bpDialog() {
        // Waiting for EXPECT_CALBP_IDLE first makes sure the latest custom dialog is the BP one
        // and not one left over from an earlier step.
        await(() -> m.comm_state == MainIntf.EXPECT_CALBP_IDLE);
        return dialog();
    }

    @Test
    public void barometricPressureConvertsReadsAndSendsTheValue() {
        calibrate("BP_mmHg");
        Dialog d = bpDialog();
        EditText mmhg = d.findViewById(R.id.bp_mmhg), ft = d.findViewById(R.id.bp_ft);
        Button ok = d.findViewById(R.id.bp_ok);
        // Each field converts into the other, rounded to whole numbers: 700 mmHg shows 2258 ft,
        // and 1000 ft shows 733 mmHg. 200 mmHg is rejected, which clears ft and disables OK.
        mmhg.setText("700");
        assertEquals("2258", ft.getText().toString());
        ft.setText("1000");
        assertEquals("733", mmhg.getText().toString());
        mmhg.setText("200");
        assertFalse(ok.isEnabled());
        assertEquals("", ft.getText().toString());

        // bp_check sets 760 mmHg, which the test waits for; 0 ft follows from it, and OK becomes
        // enabled.
        d.findViewById(R.id.bp_check).performClick();
        await(() -> mmhg.getText().toString().equals("760"));
        assertEquals("0", ft.getText().toString());
        assertTrue(ok.isEnabled());
        mmhg.setText("745");
        // Counting commands before OK lets sentSince(n) return only what OK caused: the pressure,
        // then wconfig.
        int n = instrument.commands().size();
        ok.performClick();
        await(() -> !d.isShowing());
        assertEquals(List.of("bp 745", "wconfig"), sentSince(n).subList(0, 2));
        awaitReadings();
        calibrate("BP_mmHg");
        Dialog again = bpDialog();
        // bp_get reads the pressure back, so seeing 745 shows the earlier save took effect.
        again.findViewById(R.id.bp_get).performClick();
        await(() -> ((EditText) again.findViewById(R.id.bp_mmhg)).getText().toString().equals("745"));
        again.cancel();                        // back closes it as Cancel does
        awaitReadings();
    }

    @Test
    public void bpButtonInsideACalibrationSetsThePressureThatLdoCalibrationConfirms() {
        calibrate("LDO_mg_l");
        Dialog d = dialog();
        Button bp = d.findViewById(R.id.cal_btn_0);
        // For LDO the options make cal_btn_0 the visible BP button, unlike the pH case.
        assertEquals(View.VISIBLE, bp.getVisibility());
        bp.performClick();
        Dialog bpd = bpDialog();
        ((EditText) bpd.findViewById(R.id.bp_mmhg)).setText("745");
        bpd.findViewById(R.id.bp_ok).performClick();
        await(() -> !bpd.isShowing());
        awaitReadings();

        calibrate("LDO_mg_l");                 // step 1 confirms the pressure just set
        dialog().findViewById(R.id.cal_btn_2).performClick();
        Dialog step2 = dialog();
        // The fixed value in step 2 is 745, the pressure set through the BP dialog above.
        assertEquals("745", ((EditText) step2.findViewById(R.id.cal_value)).getText().toString());
        step2.findViewById(R.id.cal_btn_2).performClick();
        assertEquals("Cal LDO_mg_l Done", String.valueOf(shadowOf(alert("Calibration Result")).getMessage()));
    }

    @Test
    public void sensorsSetupReordersTicksAndSavesThenReadsTheNewHeaders() {
        // openSensorsSetup waits for EXPECT_SP_IDLE and then builds SensorsFrontend from the
        // intent the app started.
        SensorsFrontend sp = openSensorsSetup();
        ListView list = sp.findViewById(R.id.sp);
        assertEquals(7, list.getCount());
        // Row 2 is pH, the third row as in the readings list. Each row shows the parameter,
        // sensor, serial, SRF, version, port and a visibility tick.
        View ph = list.getChildAt(2);
        assertEquals("pH_units", ((TextView) ph.findViewById(R.id.param)).getText().toString());
        assertEquals("pH", ((TextView) ph.findViewById(R.id.sensor)).getText().toString());
        assertEquals("P3003", ((TextView) ph.findViewById(R.id.sn)).getText().toString());
        assertEquals("SRF603", ((TextView) ph.findViewById(R.id.srf)).getText().toString());
        assertEquals("1.3", ((TextView) ph.findViewById(R.id.ver)).getText().toString());
        assertEquals("3", ((TextView) ph.findViewById(R.id.port)).getText().toString());
        assertTrue(((CheckBox) ph.findViewById(R.id.vis)).isChecked());

        list.getChildAt(4).findViewById(R.id.vis).performClick();      // Depth off
        list.getChildAt(5).findViewById(R.id.vis).performClick();      // BP on
        // An item click selects row 2, since btn_up moves the selected row.
        list.performItemClick(list.getChildAt(2), 2, 2);
        sp.findViewById(R.id.btn_up).performClick();                   // pH above SpCond
        int n = instrument.commands().size();
        // Saving deletes all parameters, then adds each ticked one in the new order: pH before
        // SpCond, Depth left out, BP last. It then writes the config and asks for the headers
        // again.
        sp.findViewById(R.id.btn_save).performClick();
        // Robolectric does not pass an activity's result back by itself, so returnResult delivers
        // it to the app.
        returnResult(sp);
        // Five rows with BP last show that the new headers have arrived.
        await(() -> readings().getCount() == 5 && "BP".equals(row(4).get("hdr1")));
        assertEquals(List.of("p -del -all", "p -add Temp_Deg_C", "p -add pH_units", "p -add SpCond_uS_cm",
                "p -add LDO_mg_l", "p -add BP_mmHg", "wconfig", "hdr"), sentSince(n).subList(0, 8));
        assertEquals("pH", row(1).get("hdr1"));
        awaitReadings();
    }

    @Test
    public void sensorsSetupCancelPutsTheReadingsBack() {
        SensorsFrontend sp = openSensorsSetup();
        sp.findViewById(R.id.btn_cancel).performClick();
        returnResult(sp);
        awaitReadings();
    }

    /**
     * Reads the circulator item's title without tapping it, then dismisses the popup so the next
     * menu() call opens a fresh one.
     */
    private String circulatorTitle() {
        m.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        String title = popup.getMenu().findItem(R.id.circ_menu).getTitle().toString();
        popup.dismiss();
        return title;
    }

    @Test
    public void circulatorFollowsTheReadingsAndWipeKeepsThemGoing() {
        assertEquals("Circulator OFF", circulatorTitle());
        menu(R.id.circ_menu);
        // The flag only changes once the instrument answers, so the test waits for it.
        await(() -> m.circulator_on);
        assertEquals("Circulator ON", circulatorTitle());
        menu(R.id.circ_menu);
        await(() -> !m.circulator_on);

        menu(R.id.wipe_menu);
        awaitReadings();
        assertTrue(instrument.commands().contains("wipe"));

        // With the instrument's circulator flag off, the same item reports an error as a toast
        // instead.
        instrument.hasCirculator = false;
        menu(R.id.circ_menu);
        await(() -> "Circulator error: no circulator fitted".equals(toast()));
    }

    @Test
    public void versionsShowFirmwareSerialMacAndTheAppsVersion() {
        menu(R.id.manta_version_menu);
        AlertDialog d = alert("Instrument version");
        // The dialog shows three lines: the firmware as V major.minor (6 and 98, as read at
        // connect), the serial, and the MAC address.
        assertEquals("Firmware ver: V6.98\nSerial no: M2-10042\nMac addr: 00:0E:EA:CF:10:42", String.valueOf(shadowOf(d).getMessage()));
        d.dismiss();
        menu(R.id.sw_ver_menu);
        assertEquals("Version: 1.0", String.valueOf(shadowOf(alert("Control Software Version")).getMessage()));
    }

    @Test
    public void secondQueryInARowResendsTheLastCommand() {
        // With one noisy command, the app sends log -on a second time before logging is reported
        // on.
        instrument.noisyCommands = 1;
        int n = instrument.commands().size();
        menu(R.id.log_on_menu);
        await(() -> m.logging_on);
        assertEquals(List.of("log -on", "log -on"), sentSince(n).subList(0, 2));
    }
}
