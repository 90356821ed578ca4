/*
 * Activity that shows the parameter list handed over by SensorsBackend and lets the user choose
 * which parameters are visible and move a selected row up or down. The checkboxes write is_visible
 * straight into the Parameter objects, and the up and down buttons reorder params in place. Save
 * returns that same list under "params" with RESULT_OK, and Cancel returns RESULT_CANCELED with no
 * data. selected_pos ties the click handler, the buttons and the adapter's row backgrounds
 * together.
 */
package com.galnerix.manta2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SensorsFrontend extends Activity implements
	AdapterView.OnItemClickListener, View.OnClickListener
{
	public static final String TAG = "MantaSensorsFrontend";

	private ArrayList<SensorsBackend.Parameter> params;
	private ListView sp;
	private SLAdapter ad;
	private Button up;
	private Button down;
	private Button save;
	private Button cancel;
	/**
	 * Index into params of the selected row, or -1 until a row is clicked; while it is -1, up and
	 * down do nothing.
	 */
	private int selected_pos = -1;

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		Log.d(TAG, "onItemClick: " + pos);
		changeSelection(pos);
	}

	/**
	 * getChildAt counts only the rows on screen, so positions become offsets from the first
	 * visible one: with rows 5 to 12 showing, position 7 is child 2. A row scrolled off screen
	 * gives null and is skipped, and the adapter colours it from selected_pos when it is drawn
	 * again.
	 */
	public void changeSelection(int newpos)
	{
		int oldoff = selected_pos - sp.getFirstVisiblePosition();
		selected_pos = newpos;
		int newoff = selected_pos - sp.getFirstVisiblePosition();
		View v = sp.getChildAt(oldoff);
		if (v != null)
			v.setBackgroundResource(R.drawable.normalbg);
		v = sp.getChildAt(newoff);
		if (v != null)
			v.setBackgroundResource(R.drawable.pressedbg);
		// Up is enabled when a row other than the first is selected, and down for any selected
		// row; a move of the last row down is refused in onClick.
		if (selected_pos > 0)
			up.setEnabled(true);
		if (selected_pos < params.size())
			down.setEnabled(true);
	}

	public void onClick(View v)
	{
		if (v == cancel)
		{
			this.setResult(RESULT_CANCELED);
			finish();
		}
		else if (v == save)
		{
			Log.d(TAG, "Save clicked!");
			Intent i = new Intent();
			i.putParcelableArrayListExtra("params", params);
			this.setResult(RESULT_OK, i);
			finish();
		}
		// Save and Cancel fall through to here, but the checks below return for any view other
		// than up or down.
		if (selected_pos < 0)
			return;
		if (v != up && v != down)
			return;
		// cannot move past either end of the list
		if ((v == up && selected_pos == 0)
				|| (v == down && selected_pos >= params.size() - 1))
			return;
		// Removing and re-inserting swaps the row with its neighbour: with selected_pos 3, up
		// removes index 3 and inserts it at 2, so rows 2 and 3 trade places and the selection
		// follows to 2.
		SensorsBackend.Parameter selected = params.get(selected_pos);
		params.remove(selected_pos);
		if (v == up)
		{
			params.add(selected_pos - 1, selected);
			changeSelection(selected_pos - 1);
		}
		else
		{
			params.add(selected_pos + 1, selected);
			changeSelection(selected_pos + 1);
		}
		// notifyDataSetChanged makes the list redraw its rows from the reordered params.
		ad.redraw();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			params = extras.getParcelableArrayList("params");
		setContentView(R.layout.sp);
		sp = (ListView) findViewById(R.id.sp);
		// The activity handles row clicks and all four buttons itself, and onClick tells the
		// buttons apart by identity.
		sp.setOnItemClickListener(this);
		ad = new SLAdapter();
		sp.setAdapter(ad);
		up = (Button) findViewById(R.id.btn_up);
		down = (Button) findViewById(R.id.btn_down);
		up.setOnClickListener(this);
		down.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.btn_cancel);
		save = (Button) findViewById(R.id.btn_save);
		cancel.setOnClickListener(this);
		save.setOnClickListener(this);
	}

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
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			SLViewHolder vh = null;
			if (convertView == null)
			{
				convertView =
					getLayoutInflater().inflate(R.layout.spline,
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
			final SensorsBackend.Parameter p = params.get(position);
			vh.param.setText(p.name);
			vh.sensor.setText(p.sensor);
			vh.srf.setText(p.SRF);
			vh.ver.setText(p.ver);
			if (p.portno != 0)
				vh.port.setText(String.valueOf(p.portno));
			else
				vh.port.setText("");
			vh.sn.setText(p.sensor_sn);
			// A recycled row's checkbox still carries the listener of the Parameter it showed
			// before; detaching it first keeps setChecked from writing this row's state into that
			// other Parameter.
			vh.vis.setOnCheckedChangeListener(null);
			vh.vis.setChecked(p.is_visible);
			vh.vis.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
				{
					// This writes into the same object held in params, so the change is returned
					// with Save.
					p.is_visible = isChecked;
				}
			});

			// Both branches set a background because a recycled view may still show the previous
			// row's selection.
			if (position == selected_pos)
				convertView.setBackgroundResource(R.drawable.pressedbg);
			else
				convertView.setBackgroundResource(R.drawable.normalbg);

			return convertView;
		}

		public void redraw()
		{
			notifyDataSetChanged();
		}
	}
	
}
