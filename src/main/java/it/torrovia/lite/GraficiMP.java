/*
 * Shows glucose readings from the local database as one of several chart types inside a fragment,
 * limited either to a picked date range or, for the weekday view, to a number of recent weeks.
 * Spinner, checkbox and date-picker events call _refreshChartData. It reads the low and high
 * levels and the unit from t_parametri, queries t_risultati, builds x labels and entries, and
 * attaches one of three long-lived chart views to the chart layout. The from and to calendars are
 * shared by the pickers, the saved preferences and the query bounds, and onCreateView depends on
 * the charts and calendars that onCreate sets up.
 */
package it.torrovia.lite;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.charts.ScatterChart.ScatterShape;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.lite.view.CustomMarkerView;
import it.torrovia.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Holds three chart views built once in onCreate and re-parented on every redraw, so only the
 * chart for the current type is in the layout at a time.
 */
public class GraficiMP extends Fragment {

	/**
	 * Values for DIALOG_TYPE; they tell the single shared date listener which end of the range a
	 * picked date belongs to.
	 */
	private static final int FROM_DIALOG = 0;
	private static final int TO_DIALOG = 1;

	/**
	 * Line chart for types 0, 1, 4 and 5, bar chart for type 2, scatter chart for types 3 and 6,
	 * as chosen at the end of _refreshChartData.
	 */
	private LineChart mChart;
	private BarChart mChart2;
	private ScatterChart mChart1;
	
	/**
	 * tpgrafo picks the chart type by position; settimanespinner picks how many past weeks the
	 * weekday view (type 4) covers.
	 */
	Spinner tpgrafo;
	Spinner settimanespinner;

	/**
	 * One checkbox per weekday, read only by the weekday view to filter rows and to decide which
	 * per-day datasets are drawn; any toggle redraws.
	 */
	CheckBox lun;
	CheckBox mar;
	CheckBox mer;
	CheckBox gio;
	CheckBox ven;
	CheckBox sab;
	CheckBox dom;

	LinearLayout layout;
	LinearLayout layoutdate;
	LinearLayout layoutgiornitext;
	LinearLayout layoutgiornicheck;

	/**
	 * Range ends as picked; only their year, month and day are used, since _getFromCal and
	 * _getToCal rebuild full-day bounds from them.
	 */
	Calendar from;
	Calendar to;
	/**
	 * sdf formats day labels and the date fields; sdf_h formats the time of day stored in the ora
	 * column.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	SimpleDateFormat sdf_h = new SimpleDateFormat("HH:mm");

	Handler mHandler = new Handler();
	/**
	 * Private preferences file that keeps the picked range under the keys fromgrafo and tografo in
	 * epoch milliseconds.
	 */
	private SharedPreferences preferences;
	private Editor editor;

	/**
	 * Position of the chart-type spinner; 0 until the spinner reports a selection.
	 */
	private int tpgrafosel = 0;
	/**
	 * Position of the weeks spinner; -1 until set, and any value outside 0 to 4 falls back to a
	 * two-week window in the weekday query.
	 */
	private int numweeksel = -1;
	/**
	 * False until the weeks spinner's first callback, which is used to move the selection to
	 * position 1 instead of redrawing.
	 */
	boolean primogiro = false;
	View rootView;

	/**
	 * Set by each date field's click handler just before its picker opens, so updateDisplay can
	 * route the picked date.
	 */
	private int DIALOG_TYPE = FROM_DIALOG;
	ArrayAdapter<CharSequence> weekadapter;
	ArrayAdapter<CharSequence> tpgrafoadapter;
	
	EditText a_data;
	EditText da_data;
	
	/**
	 * Copied from t_parametri on each redraw; a value of zero or below means no limit line is
	 * drawn for that level.
	 */
	double livello_basso = 0;
	double livello_alto = 0;
	String um_glicemia;

	/**
	 * Shared by both pickers; DIALOG_TYPE decides which field and calendar updateDisplay changes.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Starts from now, so the new calendar keeps the current time of day; the query bounds
			// discard it later.
			Calendar new_c = Calendar.getInstance();
			new_c.set(Calendar.YEAR, year);
			new_c.set(Calendar.MONTH, monthOfYear);
			new_c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDisplay(new_c);

		}
	};

	/**
	 * Creates the three charts once per fragment instance and sets the default range from one
	 * month ago to now, before any saved range is applied in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		preferences = getActivity().getSharedPreferences("Torrovia", Context.MODE_PRIVATE);
		editor = preferences.edit();
		mChart = new LineChart(getActivity());
		mChart1 = new ScatterChart(getActivity());
		mChart2 = new BarChart(getActivity());
		from = Calendar.getInstance();
		from.add(Calendar.MONTH, -1);
		to = Calendar.getInstance();
	} // end onCreate

	/**
	 * Binds the controls, wires every listener to a redraw, re-parents the three charts into the
	 * chart layout and restores a saved range. Because the charts outlive the view, each is first
	 * removed from any earlier parent; adding a view that still has a parent would throw.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.graficimp, container, false);

		da_data = (EditText) rootView
				.findViewById(R.id.btnDaData);
		a_data = (EditText) rootView
				.findViewById(R.id.btnAData);
		layoutdate = (LinearLayout) rootView
				.findViewById(R.id.layoutdate);
		layoutgiornicheck = (LinearLayout) rootView
				.findViewById(R.id.layoutgiornicheck);
		layoutgiornitext = (LinearLayout) rootView
				.findViewById(R.id.layoutgiornitext);

		lun = (CheckBox) rootView.findViewById(R.id.checkBoxLu);
		mar = (CheckBox) rootView.findViewById(R.id.checkBoxMar);
		mer = (CheckBox) rootView.findViewById(R.id.checkBoxMer);
		gio = (CheckBox) rootView.findViewById(R.id.checkBoxGio);
		ven = (CheckBox) rootView.findViewById(R.id.checkBoxVen);
		sab = (CheckBox) rootView.findViewById(R.id.checkBoxSab);
		dom = (CheckBox) rootView.findViewById(R.id.checkBoxDom);

		// Every weekday checkbox triggers the same full redraw, whatever chart type is selected.
		lun.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_refreshChartData();
			}
		});
		mar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_refreshChartData();
			}
		});
		mer.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_refreshChartData();
			}
		});
		gio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_refreshChartData();
			}
		});
		ven.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_refreshChartData();
			}
		});
		sab.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_refreshChartData();
			}
		});
		dom.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_refreshChartData();
			}
		});

		// The field shows the current end date; clicking opens a picker set to that date.
		a_data.setText(this.sdf.format(to.getTime()));
		a_data.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				DIALOG_TYPE = TO_DIALOG;
				DatePickerDialog td = new DatePickerDialog(getActivity(),
						mDateSetListener, to.get(Calendar.YEAR),
						to.get(Calendar.MONTH), to.get(Calendar.DATE));
				td.show();
			}
		});

		tpgrafo = (Spinner) rootView.findViewById(R.id.txttpgrafo);
		settimanespinner = (Spinner) rootView.findViewById(R.id.txttweekscelta);

		// Spinner entries come from array resources; the code relies on their positions (4 is the
		// weekday view, 5 and 6 the hourly views).
		tpgrafoadapter = ArrayAdapter.createFromResource(getActivity().getBaseContext(), R.array.grafici_array,R.layout.spinner_item);
		tpgrafoadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		weekadapter = ArrayAdapter.createFromResource(getActivity().getBaseContext(),R.array.settimane_array,R.layout.spinner_item);
		weekadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		settimanespinner.setAdapter(weekadapter);
		tpgrafo.setAdapter(tpgrafoadapter); 
		
		settimanespinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) {
				// The first callback does not redraw: it moves the selection to position 1 and
				// sets primogiro. Only later callbacks store pos in numweeksel and redraw, so
				// numweeksel is -1 until then.
				if (primogiro == false) {
					settimanespinner.setSelection(1);
					primogiro = true;
				} else {
					numweeksel = pos;
					_refreshChartData();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}
		});
		tpgrafo.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) {
				// Position 4 shows the weekday checkboxes and the weeks spinner and hides the date
				// fields, since that view is bounded by weeks back from today rather than by the
				// range; other positions do the reverse.
				if (pos == 4) {
					layoutgiornitext.setVisibility(View.VISIBLE);
					layoutgiornicheck.setVisibility(View.VISIBLE);
					settimanespinner.setVisibility(View.VISIBLE);
					layoutdate.setVisibility(View.GONE);
				} else {
					layoutgiornitext.setVisibility(View.GONE);
					layoutgiornicheck.setVisibility(View.GONE);
					settimanespinner.setVisibility(View.GONE);
					layoutdate.setVisibility(View.VISIBLE);
				}
				// Stored before the redraw, which reads tpgrafosel to choose the query and the
				// chart.
				tpgrafosel = pos;
				_refreshChartData();
			}
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}
		});
		da_data.setText(this.sdf.format(from.getTime()));
		da_data.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				DIALOG_TYPE = FROM_DIALOG;
				DatePickerDialog fd = new DatePickerDialog(getActivity(),
						mDateSetListener, from.get(Calendar.YEAR),
						from.get(Calendar.MONTH), from.get(Calendar.DATE));
				fd.show();
			}
		});

		layout = (LinearLayout) rootView.findViewById(R.id.chartmp);

		// Charts created in onCreate may still be attached to a view from an earlier onCreateView,
		// so they are detached before being added here.
		if (mChart.getParent() != null) {
			((ViewGroup) mChart.getParent()).removeView(mChart);
		}
		layout.addView(mChart, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

		if (mChart1.getParent() != null) {
			((ViewGroup) mChart1.getParent()).removeView(mChart1);
		}
		layout.addView(mChart1, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

		if (mChart2.getParent() != null) {
			((ViewGroup) mChart2.getParent()).removeView(mChart2);
		}
		layout.addView(mChart2, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

		// Right axes are hidden on all three charts; limit lines are added to the left axes.
		mChart1.getAxisRight().setEnabled(false);
		mChart1.getAxisRight().setDrawLabels(false);

		mChart.getAxisRight().setEnabled(false);
		mChart.getAxisRight().setDrawLabels(false);

		mChart2.getAxisRight().setEnabled(false);
		mChart2.getAxisRight().setDrawLabels(false);

		// A saved range is restored only when fromgrafo is nonzero. Without a saved tografo the
		// range ends today. The date fields show the range restored.
		if (preferences.getLong("fromgrafo", 0) != 0) {
			from.setTimeInMillis(preferences.getLong("fromgrafo", 0));
			to.setTimeInMillis(preferences.getLong("tografo", to.getTimeInMillis()));
			da_data.setText(this.sdf.format(from.getTime()));
			a_data.setText(this.sdf.format(to.getTime()));
			_refreshChartData();
		}
		return rootView;
	}

	/**
	 * Applies a picked date to the end named by DIALOG_TYPE: updates the field text, saves the
	 * millisecond value with commit, which writes synchronously, and copies it into from or to,
	 * then redraws. A start after the end is not rejected; the range query then returns no rows.
	 */
	private void updateDisplay(Calendar dateandtime) {
		switch (DIALOG_TYPE) {

		case FROM_DIALOG:
			da_data.setText(this.sdf.format(dateandtime.getTime()));
			editor.putLong("fromgrafo", dateandtime.getTimeInMillis());
			editor.commit();
			from.setTime(dateandtime.getTime());
			break;

		case TO_DIALOG:
			a_data.setText(this.sdf.format(dateandtime.getTime()));
			editor.putLong("tografo", dateandtime.getTimeInMillis());
			editor.commit();
			to.setTime(dateandtime.getTime());
			break;
		}
		// Runs after either case so the chart matches the new range.
		_refreshChartData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Rebuilds the current chart from the database. It detaches all three charts, loads the levels
	 * and unit, fills the x labels and entries for the selected type, closes the database and then
	 * configures and re-adds one chart. Types 5 and 6 bucket readings into hourly slots, type 4
	 * overlays one line per day against sorted times of day, and the rest plot one point per
	 * reading in query order.
	 */
	private void _refreshChartData() {
		DatabaseHelper database = new DatabaseHelper(getActivity());
		SQLiteDatabase asqliteDb = database.getReadableDatabase();

		
		// All charts are removed first, so an early return (the 120-day alert) or a type with no
		// branch leaves the layout empty.
		if (mChart.getParent() != null) {
			((ViewGroup) mChart.getParent()).removeView(mChart);
		}

		if (mChart1.getParent() != null) {
			((ViewGroup) mChart1.getParent()).removeView(mChart1);

		}

		if (mChart2.getParent() != null) {
			((ViewGroup) mChart2.getParent()).removeView(mChart2);

		}
		
		// Reads the unit and the low and high levels from the first row of t_parametri.
		Cursor paramcursor = asqliteDb.rawQuery(
				"select um_glicemia,livello_basso,livello_alto from t_parametri", null);

		// With no row, the cursor is closed and the same query is issued once more; if that is
		// empty too, the reads below throw and the catch leaves the three fields at their previous
		// values (initially 0, 0 and null).
		if (paramcursor.moveToFirst() == false) {
			if (paramcursor != null && !paramcursor.isClosed()) {
				paramcursor.close();
			}
			paramcursor = asqliteDb.rawQuery("select um_glicemia,livello_basso,livello_alto from t_parametri", null);
			paramcursor.moveToFirst();
		}
        
        try {
        	livello_basso = paramcursor.getDouble(paramcursor.getColumnIndex("livello_basso")); 
        	livello_alto = paramcursor.getDouble(paramcursor.getColumnIndex("livello_alto")); 
        	um_glicemia = paramcursor.getString(paramcursor.getColumnIndex("um_glicemia")); 
        } catch (Exception e) {
            e.printStackTrace();
        }
		paramcursor.close();
		
		// xVals holds the x labels, xValsD the hourly slot times (types 5 and 6 only) and
		// xValsCustom one marker text per x index, in the same order.
		ArrayList<String> xVals = new ArrayList<String>();
		Calendar fromcal = _getFromCal();
		Calendar tocal = _getToCal();
		List<String> xValsCustom = new ArrayList<String>();
		List<Date> xValsD = new ArrayList<Date>();

		
		// Hourly views are refused for ranges over 120 days as measured by Utility.daysBetween;
		// the alert is shown and the database closed before returning, so nothing is drawn.
		if (tpgrafosel == 5 || tpgrafosel==6) {
			if (Utility.daysBetween(fromcal, tocal) > 120) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						getActivity());
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.setTitle("");
				alertDialog.setMessage(getString(R.string.maxdaterange));
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
				asqliteDb.close();
				database.close();
				return;
			}
			// Starts at midnight of the from day; because each step adds an hour before recording,
			// the first slot is 01:00 of that day. For example, if Utility.hourBetween returns 48,
			// the slots run from 01:00 on the first day to 00:00 two days later.
			Calendar roundedcal = Calendar.getInstance();
			roundedcal.set(Calendar.YEAR, fromcal.get(Calendar.YEAR));
			roundedcal.set(Calendar.MONTH, fromcal.get(Calendar.MONTH));
			roundedcal.set(Calendar.DATE, fromcal.get(Calendar.DATE));
			roundedcal.set(Calendar.MINUTE, 0);
			roundedcal.set(Calendar.SECOND, 0);
			roundedcal.set(Calendar.HOUR_OF_DAY, 0);
			roundedcal.set(Calendar.MILLISECOND, 0);
			// Each slot gets a date-and-time label and an empty marker text, later overwritten by
			// any reading that falls exactly on that slot.
			for (int i = 0; i < Utility.hourBetween(fromcal, tocal); i++) {
				roundedcal.add(Calendar.HOUR_OF_DAY, 1);
				xValsD.add(new Date(roundedcal.getTimeInMillis()));
				xVals.add(sdf.format(Long.valueOf(roundedcal.getTimeInMillis())) + " "
						+ sdf_h.format(Long.valueOf(roundedcal.getTimeInMillis())));
				xValsCustom.add("");
			}
		}
		// Every query keeps only 'Glu' rows with no dt_cancel, excludes the risultato values
		// listed in the not in clause, and orders by data then ora; the bounds are millisecond
		// values compared against data.
		Cursor cursor;
		// The weekday view ignores the picked range and counts back from now by 7 days per
		// weeks-spinner step: position 0 gives 7 days and position 4 gives 35. For example,
		// numweeksel 2 queries data from 21 days ago onward.
		if (tpgrafosel == 4) {
			Calendar setDate = Calendar.getInstance();
			if (numweeksel == 0) {
				setDate.add(Calendar.DATE, -7);
				String selectQuery = " select * from t_risultati where analisi='Glu' and risultato not in('-1','999','','0') and data >= "
						+ setDate.getTimeInMillis()
						+ " and dt_cancel is null order by data, ora";
				cursor = asqliteDb.rawQuery(selectQuery,null);
			} else if (numweeksel == 1) {
				setDate.add(Calendar.DATE, -14);
				String selectQuery = " select * from t_risultati where analisi='Glu' and risultato not in('-1','999','','0') and data >= "
						+ setDate.getTimeInMillis()
						+ " and dt_cancel is null order by data, ora";
				cursor = asqliteDb.rawQuery(selectQuery,
						null);
			} else if (numweeksel == 2) {
				setDate.add(Calendar.DATE, -21);
				String selectQuery = " select * from t_risultati where analisi='Glu' and risultato not in('-1','999','','0') and data >= "
						+ setDate.getTimeInMillis()
						+ " and dt_cancel is null order by data, ora";
				cursor = asqliteDb.rawQuery(selectQuery,
						null);
			} else if (numweeksel == 3) {
				setDate.add(Calendar.DATE, -28);
				String selectQuery = " select * from t_risultati where analisi='Glu' and risultato not in('-1','999','','0') and data >= "
						+ setDate.getTimeInMillis()
						+ " and dt_cancel is null order by data, ora";
				cursor = asqliteDb.rawQuery(selectQuery,
						null);
			} else if (numweeksel == 4) {
				setDate.add(Calendar.DATE, -35);
				String selectQuery = " select * from t_risultati where analisi='Glu' and risultato not in('-1','999','','0') and data >= "
						+ setDate.getTimeInMillis()
						+ " and dt_cancel is null order by data, ora";
				cursor = asqliteDb.rawQuery(selectQuery,
						null);
			} else {
				// Covers numweeksel -1, before the weeks spinner has stored a position, with the
				// same 14 days as position 1.
				setDate.add(Calendar.DATE, -14);
				String selectQuery = " select * from t_risultati where analisi='Glu' and risultato not in('-1','999','','0') and data >= "
						+ setDate.getTimeInMillis()
						+ " and dt_cancel is null order by data, ora";
				cursor = asqliteDb.rawQuery(selectQuery,
						null);
			}
		} else {
			// Uses midnight of the from day and 23:59:59.999 of the to day, so both picked days
			// are included in full.
			String selectQuery = " select * from t_risultati where analisi='Glu' and risultato not in('-1','999','','0') and data >= "
					+ fromcal.getTime().getTime()+" and data <=" + tocal.getTime().getTime()
					+" and dt_cancel is null order by data, ora";
			cursor = asqliteDb.rawQuery(selectQuery,
					null);
		}

		// yVals feeds the line and scatter charts and yVals2 the bar chart; both receive the same
		// values at the same x index.
		ArrayList<Entry> yVals = new ArrayList<Entry>();
		ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>();
		int j = 0;
		if (tpgrafosel == 4) {
			// tempora collects the ora value of every row on a checked weekday; once sorted it
			// becomes the shared x axis, so readings taken at the same time on different days line
			// up.
			ArrayList<Long> tempora = new ArrayList<Long>();
			ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
			ArrayList<Entry> tempval = new ArrayList<Entry>();
			// First pass only builds tempora; rows on unchecked weekdays are skipped. Duplicate
			// times stay in the list and each becomes its own x label.
			while (cursor.moveToNext()) {
				long ora = cursor.getLong(cursor.getColumnIndex("ora"));
				long data = cursor.getLong(cursor.getColumnIndex("data"));
				Log.d("CICI",""+data);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(data);
				switch (c.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.MONDAY:
					if (lun.isChecked()) tempora.add(ora);
					break;
				case Calendar.TUESDAY:
					if (mar.isChecked()) tempora.add(ora);
					break;
				case Calendar.WEDNESDAY:
					if (mer.isChecked()) tempora.add(ora);
					break;
				case Calendar.THURSDAY:
					if (gio.isChecked()) tempora.add(ora);
					break;
				case Calendar.FRIDAY:
					if (ven.isChecked()) tempora.add(ora);
					break;
				case Calendar.SATURDAY:
					if (sab.isChecked()) tempora.add(ora);
					break;
				case Calendar.SUNDAY:
					if (dom.isChecked()) tempora.add(ora);
					break;
				}
			}
			// Sorting by raw ora orders the x axis by time of day; an entry's x index is
			// tempora.indexOf(ora), the first match, so equal times share one index.
			Collections.sort(tempora);
			// Moves before the first row so the next loop's moveToNext starts at the first row
			// again; on an empty cursor both loops simply do nothing.
			cursor.moveToFirst();
			cursor.moveToPrevious();
			// oldday and olddate describe the day whose entries are buffered in tempval; both take
			// the first row's values on the first iteration.
			String olddate = "";
			int oldday = -1;
			while (cursor.moveToNext()) {
				
				long data = cursor.getLong(cursor.getColumnIndex("data"));
				long ora = cursor.getLong(cursor.getColumnIndex("ora"));
				String sdate = sdf.format(Long.valueOf(data));
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(data);
				int nday = c.get(Calendar.DAY_OF_WEEK);
				if (oldday == -1)
					oldday = nday;
				if (olddate == "")
					olddate = sdate;
				// A buffered day ends when the weekday or the formatted date changes, or at the
				// last row. Rows on unchecked weekdays are still buffered with x index -1, since
				// their ora is not in tempora, but their datasets are never added.
				if (nday != oldday
						|| olddate.equals(sdate) == false
						|| cursor.isLast()) {
					// A last row that belongs to the buffered day is added before that day is
					// drawn; the row added again after the switch stays in tempval and is not
					// drawn.
					if (cursor.isLast()==true && nday == oldday && olddate.equals(sdate) == true){
						tempval.add(new Entry(Float.parseFloat(cursor
								.getString(cursor.getColumnIndex("risultato"))),
								tempora.indexOf(ora)));
						nday = oldday;
					}
					// One dataset per day, colored by weekday and added only if that day is
					// checked. Each gets a clone of tempval, so its entries stay apart from
					// tempval, which is cleared and refilled right after the switch. A last row
					// that starts a new day takes a second pass, which draws that day too.
					for (int pass = cursor.isLast() && (nday != oldday || !olddate.equals(sdate)) ? 2 : 1; pass > 0; pass--, oldday = nday) {
					switch (oldday) {
						// Lunedi
					case Calendar.MONDAY:
						LineDataSet lunval1 = new LineDataSet(
								(ArrayList<Entry>) tempval.clone(),
								getString(R.string.lunedi));
						lunval1.setCircleColor(Color.YELLOW);
						lunval1.setLineWidth(1.2f);
						lunval1.setCircleSize(2f);
						lunval1.setFillAlpha(65);
						lunval1.setColor(Color.YELLOW);
						lunval1.setDrawCircleHole(false);
						lunval1.setHighLightColor(Color.rgb(244, 117, 117));
						if (lun.isChecked()) dataSets.add(lunval1);
						break;
						// Martedi
					case Calendar.TUESDAY:
						LineDataSet marval1 = new LineDataSet(
								(ArrayList<Entry>) tempval.clone(),
								getString(R.string.martedi));
						marval1.setCircleColor(Color.rgb(255,140,0));
						marval1.setLineWidth(1.2f);
						marval1.setCircleSize(2f);
						marval1.setFillAlpha(65);
						marval1.setColor(Color.rgb(255,140,0));
						marval1.setDrawCircleHole(false);
						marval1.setHighLightColor(Color
								.rgb(244, 117, 117));
						if (mar.isChecked()) dataSets.add(marval1);
						break;
						// Mercoledi
					case Calendar.WEDNESDAY:
						LineDataSet merval1 = new LineDataSet(
								(ArrayList<Entry>) tempval.clone(),
								getString(R.string.mercoledi));
						merval1.setCircleColor(Color.RED);
						merval1.setLineWidth(1.2f);
						merval1.setCircleSize(2f);
						merval1.setColor(Color.RED);
						merval1.setFillAlpha(65);
						merval1.setDrawCircleHole(false);
						merval1.setHighLightColor(Color
								.rgb(244, 117, 117));
						if (mer.isChecked()) dataSets.add(merval1);
						break;
						// Giovedi
					case Calendar.THURSDAY:
						LineDataSet gioval1 = new LineDataSet(
								(ArrayList<Entry>) tempval.clone(),
								getString(R.string.giovedi));
						gioval1.setCircleColor(Color.MAGENTA);
						gioval1.setLineWidth(1.2f);
						gioval1.setCircleSize(2f);
						gioval1.setFillAlpha(65);
						gioval1.setColor(Color.MAGENTA);
						gioval1.setDrawCircleHole(false);
						gioval1.setHighLightColor(Color
								.rgb(244, 117, 117));
						if (gio.isChecked()) dataSets.add(gioval1);
						break;
						// Venerdi
					case Calendar.FRIDAY:
						LineDataSet venval1 = new LineDataSet(
								(ArrayList<Entry>) tempval.clone(),
								getString(R.string.venerdi));
						venval1.setCircleColor(Color.BLUE);
						venval1.setLineWidth(1.2f);
						venval1.setColor(Color.BLUE);
						venval1.setCircleSize(2f);
						venval1.setFillAlpha(65);
						venval1.setDrawCircleHole(false);
						venval1.setHighLightColor(Color
								.rgb(244, 117, 117));
						if (ven.isChecked()) dataSets.add(venval1);
						break;
						// Sabato
					case Calendar.SATURDAY:
						LineDataSet sabval1 = new LineDataSet(
								(ArrayList<Entry>) tempval.clone(),
								getString(R.string.sabato));
						sabval1.setCircleColor(Color.CYAN);
						sabval1.setLineWidth(1.2f);
						sabval1.setCircleSize(2f);
						sabval1.setFillAlpha(65);
						sabval1.setDrawCircleHole(false);
						sabval1.setColor(Color.CYAN);
						sabval1.setHighLightColor(Color
								.rgb(244, 117, 117));
						if (sab.isChecked()) dataSets.add(sabval1);
						break;
						// Domenica
					case Calendar.SUNDAY:
						LineDataSet domval1 = new LineDataSet(
								(ArrayList<Entry>) tempval.clone(),
								getString(R.string.domenica));
						domval1.setCircleColor(Color.GREEN);
						domval1.setLineWidth(1.2f);
						domval1.setCircleSize(2f);
						domval1.setFillAlpha(65);
						domval1.setColor(Color.GREEN);
						domval1.setDrawCircleHole(false);
						domval1.setHighLightColor(Color
								.rgb(244, 117, 117));
						if (dom.isChecked()) dataSets.add(domval1);
						break;
					}
						// The row that ended the day starts the next buffer, so it is drawn with
						// its own day rather than the previous one.
						tempval.clear();
						tempval.add(new Entry(Float.parseFloat(cursor
								.getString(cursor.getColumnIndex("risultato"))),
								tempora.indexOf(ora)));
					}
				} else
					tempval.add(new Entry(Float.parseFloat(cursor
							.getString(cursor.getColumnIndex("risultato"))),
							tempora.indexOf(ora)));
				
				// Remembers this row's day so the next row can tell whether the day changed.
				oldday = nday;
				olddate = sdate;
			}
			cursor.close();
			paramcursor.close();
			asqliteDb.close();
			database.close();
			

			// Turns each sorted time into an HH:mm label, giving one x label per tempora entry in
			// the same order as the indexes used above.
			for (long sora : tempora) {
				xVals.add(sdf_h.format(Long.valueOf(sora)));
			}
			tempora.clear();
			// dataSets holds only checked days and may be empty when no day is checked or no rows
			// match.
			LineData data = new LineData(xVals, dataSets);
			YAxis leftAxis = mChart.getAxisLeft();
			leftAxis.removeAllLimitLines();
			// Limit lines are cleared and re-added on each redraw so they never pile up across
			// redraws; a level of zero or less adds none.
			if (livello_basso > 0) {
				LimitLine ll1 = new LimitLine((float)livello_basso, getString(R.string.livello_basso));
				ll1.setLineWidth(2.0f);
				ll1.setLineColor(Color.BLUE);
				ll1.enableDashedLine(10f, 10f, 0f);
				ll1.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
				ll1.setTextSize(10f);
				leftAxis.addLimitLine(ll1);
			}
			if (livello_alto > 0 ) {
				LimitLine ll2 = new LimitLine((float)livello_alto , getString(R.string.livello_alto));
				ll2.setLineWidth(2.0f);
				ll2.setLineColor(Color.RED);
				ll2.enableDashedLine(10f, 10f, 0f);
				ll2.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
				ll2.setTextSize(10f);
				leftAxis.addLimitLine(ll2);
			}
			// Any exception thrown while setting data or attaching is caught and ignored, in which
			// case the line chart stays out of the layout.
			try {
				mChart.setData(data);
				mChart.getLegend().setEnabled(false);
				layout.addView(mChart, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				
				mChart.animateXY(2500, 2500);
				mChart.setHighlightEnabled(false);
			} catch (Exception e) {
			}

		} else {

			// j is the x index for types 0 to 3, one per row, so x order equals query order.
			j = 0;

			while (cursor.moveToNext()) {
				String commento = cursor.getString(cursor.getColumnIndex("commento"));
				// Missing optional fields become the text "null" so every marker record keeps the
				// same six-part layout.
				if (commento == null || commento == "null" || commento.length() == 0) {
					commento = "null";
				}
				String insulina = cursor.getString(cursor.getColumnIndex("insulina"));
				if (insulina == null || insulina == "null" || insulina.length() == 0) {
					insulina = "null";
				}
				String attivita = cursor.getString(cursor.getColumnIndex("attivita"));
				if (attivita == null || attivita == "null" || attivita.length() == 0) {
					attivita = "null";
				}

				String dose = cursor.getString(cursor.getColumnIndex("dose"));
				if (dose == null || dose == "null" || dose.length() == 0) {
					dose = "null";
				}

				// These columns are read for every row but only used when origine is "S".
				final String aeroF = cursor.getString(cursor.getColumnIndex("aeroF"));
				final String aeroFB = cursor.getString(cursor.getColumnIndex("aeroFB"));
				final String aeroEX = cursor.getString(cursor.getColumnIndex("aeroEX"));
				final String aeroC = cursor.getString(cursor.getColumnIndex("aeroC"));
				final String origine = cursor.getString(cursor.getColumnIndex("origine"));
				// For rows with origine "S" whose aeroF is not "noaero", attivita becomes four S
				// or N flags in the order EX, F, FB, C. For example, aeroEX "AeroEx" with the
				// other three not matching gives "SNNN".
				if (aeroF != null && origine.equals("S") && !aeroF.equals("noaero")) {
					String newlegenda = "";
					if (aeroEX.equals("AeroEx")) {
						newlegenda += "S";
					} else {
						newlegenda += "N";
					}
					if (aeroF.equals("AeroF")) {
						newlegenda += "S";
					} else {
						newlegenda += "N";
					}
					if (aeroFB.equals("AeroFB")) {
						newlegenda += "S";
					} else {
						newlegenda += "N";
					}
					if (aeroC.equals("AeroC")) {
						newlegenda += "S";
					} else {
						newlegenda += "N";
					}
					attivita =newlegenda;
				}
				// Hourly views place a reading only if the Date built from its data and ora by
				// Utility.DatesetHour equals one slot time; Date.equals compares milliseconds, so
				// any other reading is dropped.
				if (tpgrafosel == 5 || tpgrafosel==6) {
					Date date = Utility.DatesetHour(new Date(cursor.getLong(cursor.getColumnIndex("data"))),
							new Date(cursor.getLong(cursor.getColumnIndex("ora"))));
					// Two readings in the same slot both add entries at that x index, while the
					// slot's label and marker text keep only the later row.
					if (xValsD.contains(date) == true) {
						yVals.add(new Entry(Float.parseFloat(cursor.getString(cursor.getColumnIndex("risultato"))),
								xValsD.indexOf(date)));
						yVals2.add(new BarEntry(Float.parseFloat(
								cursor.getString(cursor.getColumnIndex("risultato"))), xValsD.indexOf(date)));
						long data = cursor.getLong(cursor.getColumnIndex("data"));
						long ora = cursor.getLong(cursor.getColumnIndex("ora"));
						String sdate = sdf.format(Long.valueOf(data));
						String stime = sdf_h.format(Long.valueOf(ora));
						// The marker text joins risultato, commento, insulina, attivita, dose and
						// date with time using "#"; a reading of 120 with nothing else recorded
						// begins "120#null#null#null#null#".
						xValsCustom.set(xValsD.indexOf(date),
								cursor.getString(cursor.getColumnIndex("risultato")) + "#" + commento + "#" + insulina
								+ "#" + attivita + "#" + dose + "#" + sdate + " " + stime);
						xVals.set(xValsD.indexOf(date), sdate + " " + stime);
					}
				} else {
						// Other types append one marker text, one line entry, one bar entry and
						// one date-only label per row, all at index j.
						long data = cursor.getLong(cursor.getColumnIndex("data"));
						long ora = cursor.getLong(cursor.getColumnIndex("ora"));
						String sdate = sdf.format(Long.valueOf(data));
						String stime = sdf_h.format(Long.valueOf(ora));
						xValsCustom.add(
								cursor.getString(cursor.getColumnIndex("risultato")) + "#" + commento + "#" + insulina
								+ "#" + attivita + "#" + dose + "#" + sdate + " " + stime);

						yVals.add(new Entry(
								Float.parseFloat(cursor.getString(cursor.getColumnIndex("risultato"))), j));

						yVals2.add(new BarEntry(
								Float.parseFloat(cursor.getString(cursor.getColumnIndex("risultato"))), j));
						xVals.add(sdate);
						j++;
				}
			}
		}

		
		// Cursors and database are closed before the chart is configured, since everything below
		// uses only the lists built above.
		cursor.close();
		paramcursor.close();
		asqliteDb.close();
		database.close();

		
		// Types 0 and 5 draw a plain line with circles; for type 5 the x axis is the hourly slot
		// list, so empty slots have labels but no points.
		if (tpgrafosel == 0 || tpgrafosel == 5) {
			mChart.getXAxis().setPosition(XAxisPosition.BOTTOM);

			YAxis leftAxis = mChart.getAxisLeft();
			leftAxis.removeAllLimitLines();

			if (livello_basso > 0 ) {
				LimitLine ll1 = new LimitLine((float)livello_basso , getString(R.string.livello_basso));
				ll1.setLineWidth(2.0f);
				ll1.setLineColor(Color.BLUE);
				ll1.enableDashedLine(10f, 10f, 0f);
				ll1.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
				ll1.setTextSize(10f);
				leftAxis.addLimitLine(ll1);
			}
			if (livello_alto > 0) {
				LimitLine ll2 = new LimitLine((float)livello_alto, getString(R.string.livello_alto));
				ll2.setLineWidth(2.0f);
				ll2.setLineColor(Color.RED);
				ll2.enableDashedLine(10f, 10f, 0f);
				ll2.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
				ll2.setTextSize(10f);
				leftAxis.addLimitLine(ll2);
			}
			// The dataset is bound to the right axis, which onCreateView hid; the limit lines sit
			// on the left axis.
			LineDataSet set1 = new LineDataSet(yVals, getString(R.string.tabGlicemia));
			set1.setAxisDependency(AxisDependency.RIGHT);
			set1.setColor(Color.parseColor("#359A38"));
			set1.setCircleColor(Color.BLACK);
			set1.setLineWidth(2.2f);
			set1.setCircleSize(3f);
			set1.setFillAlpha(65);
			set1.setDrawCircleHole(false);
			set1.setHighLightColor(Color.rgb(244, 117, 117));
			ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
			dataSets.add(set1);
			LineData data = new LineData(xVals, dataSets);
			mChart.setData(data);
			layout.addView(mChart, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			mChart.animateXY(2500, 2500);
			mChart.setHighlightEnabled(false);
		} else if (tpgrafosel == 1) {
			// Type 1 draws the same readings as a filled cubic line without circles.
			YAxis leftAxis = mChart.getAxisLeft();
			leftAxis.removeAllLimitLines();
			mChart.getXAxis().setPosition(XAxisPosition.BOTTOM);
			if (livello_basso > 0) {
				LimitLine ll1 = new LimitLine((float)livello_basso, getString(R.string.livello_basso));
				ll1.setLineWidth(2.0f);
				ll1.setLineColor(Color.BLUE);
				ll1.enableDashedLine(10f, 10f, 0f);
				ll1.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
				ll1.setTextSize(10f);
				leftAxis.addLimitLine(ll1);
			}
			if (livello_alto > 0) {
				LimitLine ll2 = new LimitLine((float)livello_alto, getString(R.string.livello_alto));
				ll2.setLineWidth(2.0f);
				ll2.setLineColor(Color.RED);
				ll2.enableDashedLine(10f, 10f, 0f);
				ll2.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
				ll2.setTextSize(10f);
				leftAxis.addLimitLine(ll2);
			}

			// Cubic intensity 0.2 sets how strongly the line bends between points; the fill uses
			// the library's holo blue.
			LineDataSet set1 = new LineDataSet(yVals, getString(R.string.tabGlicemia));
			set1.setAxisDependency(AxisDependency.RIGHT);
			set1.setDrawCubic(true);
			set1.setCubicIntensity(0.2f);
			set1.setDrawFilled(true);
			set1.setDrawCircles(false);
			set1.setLineWidth(2f);
			set1.setCircleSize(5f);
			set1.setHighLightColor(Color.rgb(244, 117, 117));
			set1.setColor(Color.parseColor("#359A38"));
			set1.setFillColor(ColorTemplate.getHoloBlue());

			ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
			dataSets.add(set1); // add the datasets
			// create a data object with the datasets
			layout.addView(mChart, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			LineData data = new LineData(xVals, dataSets);
			mChart.animateXY(2500, 2500);
			mChart.setData(data);
			mChart.setHighlightEnabled(false);
		} else if (tpgrafosel == 2){
			// Type 2 shows each reading as a bar with 35 percent spacing and the library's
			// VORDIPLOM color set.
			YAxis leftAxis = mChart2.getAxisLeft();
			leftAxis.removeAllLimitLines();
			mChart2.getXAxis().setPosition(XAxisPosition.BOTTOM);
			if (livello_basso > 0) {
				LimitLine ll1 = new LimitLine((float)livello_basso, getString(R.string.livello_basso));
				ll1.setLineWidth(2.0f);
				ll1.setLineColor(Color.BLUE);
				ll1.enableDashedLine(10f, 10f, 0f);
				ll1.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
				ll1.setTextSize(10f);
				leftAxis.addLimitLine(ll1);
			}
			if (livello_alto > 0) {
				LimitLine ll2  = new LimitLine((float)livello_alto, getString(R.string.livello_alto));
				ll2.setLineWidth(2.0f);
				ll2.setLineColor(Color.RED);
				ll2.enableDashedLine(10f, 10f, 0f);
				ll2.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
				ll2.setTextSize(10f);
				leftAxis.addLimitLine(ll2);
			}
			BarDataSet set1 = new BarDataSet(yVals2, getString(R.string.tabGlicemia));
			set1.setBarSpacePercent(35f);
			ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
			dataSets.add(set1);
			BarData data = new BarData(xVals, dataSets);
			data.setValueTextSize(10f);
			mChart2.animateXY(2500, 2500);
			set1.setColors(ColorTemplate.VORDIPLOM_COLORS);
			layout.addView(mChart2, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mChart2.setData(data);
		} else if (tpgrafosel==3 || tpgrafosel==6 ) {
				// Types 3 and 6 draw a scatter plot whose marker view receives xValsCustom and the
				// unit, so the marker text for a point is found by the same x index.
				mChart1.getXAxis().setPosition(XAxisPosition.BOTTOM);
				YAxis leftAxis = mChart1.getAxisLeft();
				leftAxis.removeAllLimitLines();
				if (livello_basso > 0) {
					LimitLine ll1 = new LimitLine((float)livello_basso, getString(R.string.livello_basso));
					ll1.setLineWidth(2.0f);
					ll1.setLineColor(Color.BLUE);
					ll1.enableDashedLine(10f, 10f, 0f);
					ll1.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
					ll1.setTextSize(10f);
					leftAxis.addLimitLine(ll1);
				}
				if (livello_alto > 0) {
					LimitLine ll2  = new LimitLine((float)livello_alto, getString(R.string.livello_alto));
					ll2.setLineWidth(2.0f);
					ll2.setLineColor(Color.RED);
					ll2.enableDashedLine(10f, 10f, 0f);
					ll2.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
					ll2.setTextSize(10f);
					leftAxis.addLimitLine(ll2);
				}
				// Uses yVals, the line entries; yVals2 is used only by the bar chart.
				ScatterDataSet set1 = new ScatterDataSet(yVals, getString(R.string.tabGlicemia));
				set1.setScatterShape(ScatterShape.CIRCLE);
				set1.setColor(ColorTemplate.COLORFUL_COLORS[1]);
				// In type 6 xValsCustom holds one text per hourly slot, with "" for empty slots;
				// in type 3 it holds one text per row.
				CustomMarkerView mv = new CustomMarkerView(getActivity(), R.layout.custom_marker_view_layout, xValsCustom,
						um_glicemia);
				mChart1.setMarkerView(mv);
				ArrayList<ScatterDataSet> dataSets = new ArrayList<ScatterDataSet>();
				dataSets.add(set1);
				ScatterData data = new ScatterData(xVals, dataSets);
				data.setValueTextColor(Color.BLUE);
				data.setValueTextSize(9f);
				set1.setScatterShapeSize(8f);
				layout.addView(mChart1, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				mChart1.animateXY(2500, 2500);
				mChart1.setData(data);
			}
			
	}
	
	/**
	 * Returns a new calendar at 00:00:00.000 of the from day, so a start picked at any time of day
	 * includes that whole day; the from field itself is not changed.
	 */
	private Calendar _getFromCal() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, from.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, from.get(Calendar.MONTH));
		cal.set(Calendar.DATE, from.get(Calendar.DATE));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Returns a new calendar at 23:59:59.999 of the to day, so the range query's upper bound
	 * covers the whole last day.
	 */
	private Calendar _getToCal() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, to.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, to.get(Calendar.MONTH));
		cal.set(Calendar.DATE, to.get(Calendar.DATE));
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		
		return cal;
	}
}
