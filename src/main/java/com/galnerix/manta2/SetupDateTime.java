/*
 * Reads the instrument's current date and time, shows them in a dialog, and writes back either
 * values the user picked or the phone's clock. start() builds the dialog and sends "date", first
 * asking for confirmation when logging is on. handleMessage then follows m.comm_state through the
 * date reply, a "time" request and its reply, and shows the dialog. On OK or Sync, setManta()
 * sends the date, the time follows at the next prompt, and a short-lived result dialog ends the
 * flow. The m_* fields hold the shown values with a two-digit year and supply the time that is
 * sent; the s_* fields hold picker values with a four-digit year and supply the date that is sent.
 */
package com.galnerix.manta2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

public class SetupDateTime extends CalBase implements View.OnClickListener
{
	public static final String TAG = "MantaTime";
	
	private Dialog time_dlg = null;
	private int m_hour;
	private int m_min;
	private int m_sec;
	private int m_y;
	private int m_m;
	private int m_d;
	private int s_hour;
	private int s_min;
	private int s_sec;
	private int s_y;
	private int s_m;
	private int s_d;
	private Button time_edit = null;
	private Button date_edit = null;
	private Button time_ok = null;
	private Button time_cancel = null;
	private Button time_sync = null;
	
	public SetupDateTime(MainIntf mintf)
	{
		super(mintf);
	}
	
	public void start()
	{
		time_dlg = new Dialog(m);
		time_dlg.setContentView(R.layout.timedlg);
		time_dlg.setTitle("Setup Date and Time");
		time_dlg.setOnCancelListener(cancel_listener);
		time_ok = (Button) time_dlg.findViewById(R.id.time_ok);
		time_ok.setOnClickListener(this);
		time_cancel = (Button) time_dlg.findViewById(R.id.time_cancel);
		time_cancel.setOnClickListener(this);
		time_sync = (Button) time_dlg.findViewById(R.id.time_sync);
		time_sync.setOnClickListener(this);
		date_edit = (Button) time_dlg.findViewById(R.id.date_edit);
		date_edit.setOnClickListener(this);
		time_edit = (Button) time_dlg.findViewById(R.id.time_edit);
		time_edit.setOnClickListener(this);
		
		// No date yet: the prompt left over from "echo off" must not end state 40
		m_m = 0;
		// While the instrument is logging, no command is sent until the user confirms, and
		// answering No leaves through getOut.
		if (! m.logging_on)
		{
			m.sendCommand("date", MainIntf.EXPECT_DT_CUR_DATE);
		}
		else
		{
			new AlertDialog.Builder(m)
				.setTitle("Logging is active")
				.setMessage("This will affect the active log file. Continue?")
				.setPositiveButton("Yes",
					new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						m.sendCommand("date", MainIntf.EXPECT_DT_CUR_DATE);						
					}
				})
				.setNegativeButton("No",
					new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						getOut();
					}
				})
				.setOnCancelListener(cancel_listener)
				.show();
		}
	}
		
	/**
	 * Strips leading zeros before parsing but keeps at least one digit: "09" gives 9 and "00"
	 * gives 0. Text that is not a number, including an empty string, still throws
	 * NumberFormatException.
	 */
	public int reallyParseInt(String s) throws NumberFormatException
	{
		int i = 0;
		// strip leading zeros, but keep the last digit
		while (i < s.length() - 1 && s.charAt(i) == '0')
			i++;
		return Integer.parseInt(s.substring(i));
	}

	public void handleMessage(String line)
	{
		Log.d(TAG, "line: " + line);
		switch (m.comm_state)
		{
		case MainIntf.EXPECT_DT_CUR_DATE:
			if (line.contains("/"))
			{
				// The reply reads month/day/two-digit year; a line with fewer than three parts
				// throws inside the try and is handled like a bad number.
				String[] row = line.trim().split("/");
				try
				{
					m_y = reallyParseInt(row[2]);
					m_m = reallyParseInt(row[0]);
					m_d = reallyParseInt(row[1]);
				}
				catch (Exception e)
				{
					Log.d(TAG, "Exception: " + e.getMessage());
					Toast.makeText(m,
						m.getResources().getString(R.string.setupdt_no_date),
						Toast.LENGTH_LONG).show();
					getOut();
					break;
				}
				// The two-digit year is widened by adding 2000, for the date picker and for the
				// "date" command.
				s_y = m_y + 2000;
				s_m = m_m;
				s_d = m_d;
			}
			else if (line.contains(">") && m_m > 0)
				sendCommand("time", MainIntf.EXPECT_DT_CUR_TIME);
			break;
		case MainIntf.EXPECT_DT_CUR_TIME:
			if (line.contains(":"))
			{
				// The reply is expected as hours:minutes:seconds, for example "09:05:30", which
				// gives 9, 5 and 30.
				String[] row = line.trim().split(":");
				try
				{
					m_hour = reallyParseInt(row[0]);
					m_min = reallyParseInt(row[1]);
					m_sec = reallyParseInt(row[2]);
				}
				catch (Exception e)
				{
					Toast.makeText(m,
						m.getResources().getString(R.string.setupdt_no_time),
						Toast.LENGTH_LONG).show();
					getOut();
					break;
				}
				s_hour = m_hour;
				s_min = m_min;
				s_sec = m_sec;
			}
			else if (line.contains(">"))
			{
				// Passing false keeps the values just read in m_*; only the picker and sync paths
				// copy s_* over them.
				setDateText(false);
				setTimeText(false);
				time_dlg.show();
				// The state stays idle until a button sends a new command, and lines arriving
				// meanwhile match no case.
				m.comm_state = MainIntf.EXPECT_DT_IDLE;
			}
			break;
		case MainIntf.EXPECT_DT_CONFIRM_DATE:
			if (! line.contains(">"))
				break;
			// The time is sent only after the date command's prompt and is taken from m_*, so a
			// picked or synced time carries 0 seconds because setTimeText(true) zeroes m_sec. For
			// example, picking 14:07 sends "time 14 07 00".
			sendCommand(String.format("time %02d %02d %02d",
				m_hour, m_min, m_sec), MainIntf.EXPECT_DT_CONFIRM_TIME);
			break;
		case MainIntf.EXPECT_DT_CONFIRM_TIME:
			if (! line.contains(">"))
				break;
			final AlertDialog dtresult = new AlertDialog.Builder(m)
				.setTitle("Finished")
				.setMessage("Date/Time setup done")
				.setPositiveButton("Done", null)
				.create();
			// Closes the result dialog after 2000 ms if the user has not closed it already, and
			// any exception from that late dismiss is ignored.
			m.theh.postDelayed(new Runnable()
			{
				public void run()
				{
					try
					{
						dtresult.dismiss();
					}
					catch (Exception e) {}
				}
			}, 2000);
			dtresult.show();
			// getOut runs at once, so restarting the scroll does not wait for the result dialog.
			getOut();
			break;
		}
	}
	
	/**
	 * When from_time_dlg is true, copies s_* into m_*, turning the four-digit year back into two
	 * digits before it is shown as MM/DD/YY.
	 */
	private void setDateText(boolean from_time_dlg)
	{
		if (from_time_dlg)
		{
			m_y = s_y - 2000;
			m_m = s_m;
			m_d = s_d;
		}
		date_edit.setText(String.format("%02d/%02d/%02d",
			m_m, m_d, m_y));		
	}
	
	/**
	 * When from_time_dlg is true, copies s_* into m_* with seconds forced to 0, since the time
	 * picker has no seconds.
	 */
	private void setTimeText(boolean from_time_dlg)
	{
		if (from_time_dlg)
		{
			m_hour = s_hour;
			m_min = s_min;
			m_sec = 0;
		}
		time_edit.setText(String.format("%02d:%02d:%02d",
			m_hour, m_min, m_sec));
	}

	public void getOut()
	{
		m.restartScroll();
		time_dlg.dismiss();
	}

	private void setManta()
	{
		// The date command takes the four-digit s_y and zero-padded month and day, and the time is
		// sent later in EXPECT_DT_CONFIRM_DATE.
		sendCommand(String.format("date %04d %02d %02d",
			s_y, s_m, s_d), MainIntf.EXPECT_DT_CONFIRM_DATE);
	}

	public void onClick(View v)
	{
		if (v == time_ok)
		{
			setManta();
		}
		else if (v == time_cancel)
		{
			getOut();
		}
		else if (v == time_sync)
		{
			Time now = new Time();
			now.setToNow();
			s_y = now.year;
			// Time.month counts from 0, hence the +1; the seconds sent end up as 0 because
			// setTimeText(true) zeroes m_sec.
			s_m = now.month + 1;
			s_d = now.monthDay;
			s_hour = now.hour;
			s_min = now.minute;
			s_sec = now.second;
			setDateText(true);
			setTimeText(true);
			// Unlike the edit buttons, Sync writes to the instrument immediately.
			setManta();
		}
		else if (v == date_edit)
		{
			// DatePickerDialog takes a four-digit year and a 0-based month, so the shown m_*
			// values are converted on the way in, and onDateSet converts them back.
			new DatePickerDialog(m,
				new DatePickerDialog.OnDateSetListener()
			{
				public void onDateSet(DatePicker view,
					int year, int month, int day)
				{
					s_y = year;
					s_m = month + 1;
					s_d = day;
					setDateText(true);
				}
			},  m_y + 2000, m_m - 1, m_d).show();
		}
		else if (v == time_edit)
		{
			// The time picker opens on the shown m_hour and m_min in 24-hour mode.
			new TimePickerDialog(m,
				new TimePickerDialog.OnTimeSetListener()
			{
				public void onTimeSet(TimePicker view, int hour, int minute)
				{
					s_hour = hour;
					s_min = minute;
					s_sec = 0;
					setTimeText(true);
				}
			}, m_hour, m_min, true).show();
		}
	}
}
