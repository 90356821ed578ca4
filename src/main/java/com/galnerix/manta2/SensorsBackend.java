/*
 * Reads the instrument's sensor and parameter setup, lets the user edit it in SensorsFrontend, and
 * writes it back. start() loads the parameter list and sends "SI", and handleMessage then follows
 * m.comm_state through the SI reply (one Sensor per line) and the P reply (names of shown
 * parameters). completeParamList() merges these sources, and createDialog() opens the editor.
 * handleActivityResult() takes the edited list back and deletes all parameters on the instrument,
 * and handleMessage then re-adds each visible one in list order before sending wconfig and
 * restarting. The sensors, params and visible_params lists carry state between these steps, so
 * start() must run before the replies arrive.
 */
package com.galnerix.manta2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class SensorsBackend extends CalBase implements
	AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener
{
	public static final String TAG = "MantaSensorsBackend";
	
	/**
	 * One row of the SI reply, holding seven comma-separated fields in the order handleMessage
	 * parses them; portno is -1 when its field is not a number.
	 */
	public static class Sensor
	{
		String sensor;
		String sn;
		String date1;
		String date2;
		String SRF;
		int portno;
		String ver;
	}
	
	/**
	 * A parameter row passed to and from SensorsFrontend inside an Intent; the first four fields
	 * come from m.sensors_list_all, the next four are copied from the matching Sensor, and
	 * is_visible marks the parameters the instrument shows.
	 */
	public static class Parameter implements Parcelable
	{
		String name;
		String sensor;
		String sn;
		boolean can_calibrate;
	
		String sensor_sn;
		String SRF;
		int portno;
		String ver;
		
		boolean is_visible;
		
		public int describeContents()
		{
			return 0;
		}

		/**
		 * Booleans travel as ints 1 and 0; the writes must follow the same order as the reads in
		 * Parameter(Parcel), or every later field is read into the wrong slot.
		 */
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(name);
			dest.writeString(sensor);
			dest.writeString(sn);
			dest.writeInt(can_calibrate? 1 : 0);

			dest.writeString(sensor_sn);
			dest.writeString(SRF);
			dest.writeInt(portno);
			dest.writeString(ver);
			
			dest.writeInt(is_visible? 1 : 0);
		}

		public static final Parcelable.Creator<Parameter> CREATOR
				 = new Parcelable.Creator<Parameter>()
		{
			public Parameter createFromParcel(Parcel src)
			{
				return new Parameter(src);
			}

			public Parameter[] newArray(int size)
			{
				return new Parameter[size];
			}
		};

		private Parameter(Parcel src)
		{
			name = src.readString();
			sensor = src.readString();
			sn = src.readString();
			can_calibrate = src.readInt() != 0;
			
			sensor_sn = src.readString();
			SRF = src.readString();
			portno = src.readInt();
			ver = src.readString();
			
			is_visible = src.readInt() != 0;
		}

		public Parameter() {}
	}
	
	private LinkedList<Sensor> sensors = new LinkedList<Sensor>();
	private ArrayList<Parameter> params = new ArrayList<Parameter>();
	/**
	 * Walks params across successive prompts while visible parameters are re-added; it is created
	 * on the prompt after "p -del -all" and advanced to the next visible parameter on each prompt
	 * after a "p -add".
	 */
	private Iterator<Parameter> pi = null;
	/**
	 * Holds the raw text of each line of the P reply before any ">", and only the part before the
	 * first comma is compared with parameter names.
	 */
	private LinkedList<String> visible_params = new LinkedList<String>();
	/**
	 * Row index last clicked or selected, or -1 when nothing is; SLAdapter.getView colours the row
	 * at this index.
	 */
	int selected_pos = -1;
	private ProgressDialog download_progress = null;
	private ProgressDialog save_progress = null;

	public SensorsBackend(MainIntf mintf)
	{
		super(mintf);
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		Log.d(TAG, "onItemClick: " + pos);
		selected_pos = pos;
		view.invalidate();
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		Log.d(TAG, "onItemSelected: " + pos);
		selected_pos = pos;
		view.invalidate();
	}

	public void onNothingSelected(AdapterView<?> parent)
	{
		Log.d(TAG, "onNothingSelected: ");
		selected_pos = -1;
	}
	
	/**
	 * Parsing first rebuilds params, and sensors and visible_params are cleared because
	 * handleMessage only appends to them. The progress dialog stays up until the P reply ends.
	 */
	public void start()
	{
		parseParamList();

		sensors.clear();
		visible_params.clear();
		
		download_progress = ProgressDialog.show(m, "Downloading",
				"Getting parameter info", true);
		m.sendCommandAfterPrompt("SI", MainIntf.EXPECT_SP_SI_1);
	}

	/**
	 * Each line needs at least four comma-separated fields: name, serial, sensor, and a flag that
	 * is "C" for a parameter that can be calibrated. For example, "Temp, 1, T, C" gives name Temp,
	 * sn 1, sensor T and can_calibrate true.
	 */
	public void parseParamList()
	{
		params.clear();
		for (String line : m.sensors_list_all)
		{
			String[] row = line.split(",");
			Parameter p = new Parameter();
			p.name = row[0].trim();
			p.sn = row[1].trim();
			p.sensor = row[2].trim();
			p.can_calibrate = row[3].trim().equals("C");
			params.add(p);
		}
	}
	
	/**
	 * Fills each parameter's sensor fields from the Sensor whose name equals p.sensor, then marks
	 * the parameters named in visible_params as visible and moves them to the front.
	 */
	public void completeParamList()
	{
		for (Parameter p : params)
		{
			Sensor sensor = null;
			// There is no break, so if two sensors share a name, the last one in the SI reply is
			// used.
			for (Sensor s : sensors)
				if (p.sensor.equals(s.sensor))
					sensor = s;
			if (sensor != null)
			{
				p.sensor_sn = sensor.sn;
				p.SRF = sensor.SRF;
				p.portno = sensor.portno;
				p.ver = sensor.ver;
			}
			else
			{
				p.sensor_sn = "";
				p.SRF = "";
				p.portno = 0;
				p.ver = "";
			}
			// Visibility is reset here and set again only from the P reply below.
			p.is_visible = false;
		}

		// Each match is moved to index 0, so walking visible_params backwards keeps their order:
		// for "A" then "B", B goes to the front first and A is then put ahead of it, giving A, B,
		// then the rest. Names not found in params are skipped.
		for (int i = visible_params.size() - 1; i >= 0; i--)
		{
			String[] vis = visible_params.get(i).split(",");
			Parameter pp = null;
			for (Parameter p : params)
			{
				if (p.name.equals(vis[0]))
				{
					pp = p;
					break;
				}
			}
			if (pp == null)
				continue;
			pp.is_visible = true;
			params.remove(pp);
			params.add(0, pp);
		}
	}

	@Override
	public void handleMessage(String line)
	{
		Log.i(TAG, "SP Line [" + line + "]");
		// Each case matches the state given with the last command, and lines that arrive in any
		// other state are only logged.
		switch (m.comm_state)
		{
		case MainIntf.EXPECT_SP_SI_1:
			// The first prompt after "SI" comes before the reply, so it only switches to
			// collecting rows; the second prompt ends the reply.
			if (line.startsWith(">"))
			{
				// eat prompt
				Log.d(TAG, "eating prompt");
				m.comm_state = MainIntf.EXPECT_SP_SI_2;
			}
			break;
		case MainIntf.EXPECT_SP_SI_2:
			if (line.startsWith(">"))
			{
				Log.d(TAG, "received prompt!");
				m.sendCommand("P", MainIntf.EXPECT_SP_P);
				break;
			}
			// This skips the header of the SI reply; every other line is indexed up to field 6 and
			// so needs seven comma-separated fields.
			if (line.contains("Sensor Info"))
				break;
			String[] row = line.split(",");
			Sensor s = new Sensor();
			s.sensor = row[0].trim();
			s.sn = row[1].trim();
			s.date1 = row[2].trim();
			s.date2 = row[3].trim();
			s.SRF = row[4].trim();
			try
			{
				s.portno = Integer.parseInt(row[5].trim());
			}
			catch (NumberFormatException e)
			{
				// A non-numeric port is stored as -1, which the adapters display, whereas 0,
				// meaning no matching sensor, is shown blank.
				s.portno = -1;
			}
			s.ver = row[6].trim();
			
			sensors.add(s);
			break;
		case MainIntf.EXPECT_SP_P:
			if (line.startsWith(">"))
			{
				// This is the final prompt of the P reply; both replies are in, so the list is
				// merged and the editor opened.
				m.comm_state = MainIntf.EXPECT_SP_IDLE;
				completeParamList();
				download_progress.dismiss();
				createDialog();
				break;
			}
			// Any text after a ">" on the line is dropped before the name is stored.
			row = line.split(">");
			visible_params.add(row[0].trim());
			break;
		case MainIntf.EXPECT_SP_DELALL:
		case MainIntf.EXPECT_SP_ADDED:
			if (line.startsWith(">"))
			{
				// The prompt after "p -del -all" starts a fresh walk from the top of params; each
				// later prompt, after a "p -add", continues from where the iterator stopped.
				if (m.comm_state == MainIntf.EXPECT_SP_DELALL)
					pi = params.iterator();
				Parameter pp = null;
				// Skips hidden parameters until a visible one is found; pp stays or becomes null
				// when the list is empty, when the iterator is already used up, or when every
				// remaining item is hidden, and wconfig is then sent instead.
				while (pi.hasNext())
				{
					pp = pi.next();
					Log.d(TAG, "pp.name=" + pp.name + " .isvisible=" +
							(pp.is_visible? "true" : "false"));
					if (pp.is_visible)
						break;
					if (!pi.hasNext())
					{
						pp = null;
						break;
					}
				}
				if (pp != null)
				{
					sendCommand("p -add " + pp.name, MainIntf.EXPECT_SP_ADDED);
				}
				else
				{
					sendCommand("wconfig", MainIntf.EXPECT_SP_CONFIRM_WCONFIG);
				}
			}
			break;
		case MainIntf.EXPECT_SP_CONFIRM_WCONFIG:
			// Lines of the wconfig reply are ignored until one contains "OK"; then the saving
			// dialog closes and everything restarts.
			if (! line.contains("OK"))
				break;
			save_progress.dismiss();
			m.restartAll();
			break;
		}
	}
	
	public void createDialog()
	{
		// The edited list comes back under the same "params" key through handleActivityResult.
		Intent i = new Intent(m, SensorsFrontend.class);
		i.putParcelableArrayListExtra("params", params);
		m.pause = false;
		m.restartscrollonresume = false;
		m.startActivityForResult(i, MainIntf.SENSORS_ACTIVITY_ID);
	}
	
	public void getOut()
	{
		m.restartScroll();		
	}

	// clear the parameter list on the instrument, then re-add the visible ones
	public void handleActivityResult(Intent i)
	{
		// The returned list replaces params, so its order and is_visible flags decide which
		// parameters are re-added and in what order.
		params = i.getParcelableArrayListExtra("params");
		save_progress = ProgressDialog.show(m, "Saving",
				"Saving sensors config", true);
		m.sendCommand("p -del -all", MainIntf.EXPECT_SP_DELALL);
	}
	
	/**
	 * Holds the views of one R.layout.spline row, stored in the row's tag so they are looked up
	 * once per inflated row.
	 */
	public class SLViewHolder
	{
		CheckBox vis;
		TextView param;
		TextView sensor;
		TextView srf;
		TextView ver;
		TextView port;
		TextView sn;
	}

	public class SLAdapter extends BaseAdapter
	{
		private Context ctx;

		public int getCount()
		{
			return params.size();
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			// The row position doubles as the item id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			SLViewHolder vh = null;
			// A row is inflated only when the list has none to recycle.
			if (convertView == null)
			{
				convertView =
					m.getLayoutInflater().inflate(R.layout.spline,
							parent, false);
				vh = new SLViewHolder();
				vh.vis = (CheckBox) convertView.findViewById(R.id.vis);
				vh.param = (TextView) convertView.findViewById(R.id.param);
				vh.sensor = (TextView) convertView.findViewById(R.id.sensor);
				vh.srf = (TextView) convertView.findViewById(R.id.srf);
				vh.ver = (TextView) convertView.findViewById(R.id.ver);
				vh.port = (TextView) convertView.findViewById(R.id.port);
				vh.sn = (TextView) convertView.findViewById(R.id.sn);
				convertView.setTag(vh);
			}
			else
			{
				vh = (SLViewHolder) convertView.getTag();
			}
			Parameter param = params.get(position);
			vh.param.setText(param.name);
			vh.sensor.setText(param.sensor);
			vh.srf.setText(param.SRF);
			vh.ver.setText(param.ver);
			// Port 0 means no sensor matched in completeParamList, so it is shown blank rather
			// than as "0".
			if (param.portno != 0)
				vh.port.setText(String.valueOf(param.portno));
			else
				vh.port.setText("");
			vh.sn.setText(param.sensor_sn);
			vh.vis.setChecked(param.is_visible);
			
			// The selected row gets a fixed opaque background colour.
			if (position == selected_pos)
				convertView.setBackgroundColor(0xff80ff80);
			return convertView;
		}
	}	
}
