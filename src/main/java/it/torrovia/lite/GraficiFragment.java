/*
 * Plots glucose results between two chosen days as a time chart, with two flat lines at the stored
 * low and high levels. onCreate sets the default range to the last month. onCreateView reads the
 * unit and both levels from t_parametri, wires the two date fields, styles the renderer and
 * attaches the chart view. onResume and every date pick call _refreshChartData, which rebuilds the
 * three dataset series from a fresh query and posts a repaint. The date fields, the from/to
 * calendars and DIALOG_TYPE are shared between the click handlers and the date-set listener.
 */
package it.torrovia.lite;

import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.torrovia.lite.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraficiFragment extends Fragment {

	/**
	 * Values of DIALOG_TYPE that tell updateDisplay whether a picked date goes to from or to.
	 */
	private static final int FROM_DIALOG = 0;
	private static final int TO_DIALOG = 1;

	/**
	 * The chosen range; only year, month and day are read later, because _getFromCal and _getToCal
	 * rebuild the day start and the day end from them.
	 */
	Calendar from;
	Calendar to;

	EditText da_data;
	EditText a_data;

	private int DIALOG_TYPE = FROM_DIALOG;

	/**
	 * sdf formats the date fields and the day part of a result, sdf_h its hour and minute, and
	 * sdf_full parses the two strings joined with no separator, as dd-MM-yyyyHH:mm.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	SimpleDateFormat sdf_db = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
	SimpleDateFormat sdf_h = new SimpleDateFormat("HH:mm");
	SimpleDateFormat sdf_full = new SimpleDateFormat("dd-MM-yyyyHH:mm");

	/**
	 * The mHandler on the UI thread
	 */
	Handler mHandler = new Handler();

	/**
	 * This is the data set for the chart, it can contain more than one series.
	 */
	XYMultipleSeriesDataset mDataset = null;

	/**
	 * This is the renderer for the chart, this is where colors, sizes and other
	 * properties of the chart are set.
	 */
	XYMultipleSeriesRenderer mRenderer = null;

	/**
	 * Low and high target levels and the unit code, read from the first row of t_parametri;
	 * um_glicemia "1" selects mg/dL and any other value mmol/L.
	 */
	double livello_basso;
	double livello_alto;
	String um_glicemia;

	ImageButton btnInvia;

	View rootView;

	GraphicalView mChartView;

	@Override
	public void onStart() {
		// In landscape the host activity's indicator is hidden, and in portrait it is shown; the
		// cast requires the host to be TorroviaLiteActivity.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			try {
				((TorroviaLiteActivity) this.getActivity()).mIndicator
						.setVisibility(View.GONE);
			} catch (Exception ex) {

			}
		} else {
			((TorroviaLiteActivity) this.getActivity()).mIndicator
					.setVisibility(View.VISIBLE);
		}
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mHandler = new Handler();

		// The default range runs from one month before now up to now.
		this.from = Calendar.getInstance();
		from.add(Calendar.MONTH, -1);

		to = Calendar.getInstance();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.grafici, container, false);

		this.mDataset = new XYMultipleSeriesDataset();
		this.mRenderer = new XYMultipleSeriesRenderer();

		DatabaseHelper mDh = new DatabaseHelper(getActivity());
		SQLiteDatabase db = mDh.getReadableDatabase();

		Cursor c = db
				.rawQuery(
						"select um_glicemia,livello_basso,livello_alto from t_parametri",
						null);

		// Moves the cursor onto the first settings row before the column reads.
		c.moveToNext();

		// Read failures, such as an empty table, are printed and leave the three fields at their
		// defaults.
		try {
			um_glicemia = c.getString(c.getColumnIndex("um_glicemia"));
			livello_basso = c.getDouble(c.getColumnIndex("livello_basso"));
			livello_alto = c.getDouble(c.getColumnIndex("livello_alto"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		c.close();

		da_data = (EditText) rootView.findViewById(R.id.btnDaData);
		a_data = (EditText) rootView.findViewById(R.id.btnAData);

		// Each date field sets DIALOG_TYPE before opening a DatePickerDialog preset to its own
		// calendar, so the shared mDateSetListener knows which end to update.
		a_data.setText(sdf.format(to.getTime()));
		a_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DIALOG_TYPE = TO_DIALOG;
				new DatePickerDialog(getActivity(), mDateSetListener, to
						.get(Calendar.YEAR), to.get(Calendar.MONTH), to
						.get(Calendar.DAY_OF_MONTH)).show();

			}
		});

		da_data.setText(sdf.format(from.getTime()));
		da_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DIALOG_TYPE = FROM_DIALOG;
				new DatePickerDialog(getActivity(), mDateSetListener, from
						.get(Calendar.YEAR), from.get(Calendar.MONTH), from
						.get(Calendar.DAY_OF_MONTH)).show();

			}
		});

		// Fixed styling for the whole chart; the Y title carries the unit chosen by um_glicemia.
		this.mRenderer.setApplyBackgroundColor(true);
		this.mRenderer.setBackgroundColor(Color.argb(100, 50, 50, 50));
		this.mRenderer.setMarginsColor(Color.rgb(173, 182, 188));
		this.mRenderer.setAxisTitleTextSize(16);
		this.mRenderer.setChartTitleTextSize(20);
		this.mRenderer.setLabelsTextSize(15);
		this.mRenderer.setLegendTextSize(15);
		this.mRenderer.setMargins(new int[] { 15, 40, 15, 15 });
		this.mRenderer.setZoomButtonsVisible(true);
		this.mRenderer.setPointSize((float) 2);
		this.mRenderer.setClickEnabled(false);
		this.mRenderer.setYTitle(this.getResources().getString(R.string.risultati) + " ["
				+ (um_glicemia.equals("1") ? "mg/dL" : "mmol/L") + "]");
		this.mRenderer.setPanEnabled(false, false);
		this.mRenderer.setLabelsColor(Color.BLACK);
		this.mRenderer.setShowLegend(false);
		this.mRenderer.setAxesColor(Color.BLACK);
		this.mRenderer.setYLabelsColor(0, Color.BLACK);
		this.mRenderer.setXLabelsColor(Color.BLACK);
		this.mRenderer.setZoomEnabled(false);
		this.mRenderer.setZoomEnabled(false, false);

		// Series renderers by index: 0 draws the results in green, 1 the low level in blue and 2
		// the high level in red, so dataset series must be added at the same indexes.
		XYSeriesRenderer r = new XYSeriesRenderer();
		this.mRenderer.addSeriesRenderer(0, r);
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(true);
		r.setColor(Color.GREEN);

		r = new XYSeriesRenderer();
		this.mRenderer.addSeriesRenderer(1, r);
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(true);
		r.setColor(Color.BLUE);

		r = new XYSeriesRenderer();
		this.mRenderer.addSeriesRenderer(2, r);
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(true);
		r.setColor(Color.RED);

		// Placeholder series give the chart three series before the first refresh: an empty result
		// series and two level lines running from Date(0) to Date(Long.MAX_VALUE).
		TimeSeries series = new TimeSeries("");

		// These sizes replace the 16, 20 and 15 set above, because the later setter calls win.
		this.mRenderer.setAxisTitleTextSize(10);
		this.mRenderer.setChartTitleTextSize(10);
		this.mRenderer.setLabelsTextSize(10);
		this.mRenderer.setYAxisMin(0);
		this.mDataset.addSeries(0, series);

		series = new TimeSeries("");
		series.add(new Date(Long.MAX_VALUE), livello_basso);
		series.add(new Date(0), livello_basso);
		this.mDataset.addSeries(1, series);

		series = new TimeSeries("");
		series.add(new Date(Long.MAX_VALUE), livello_alto);
		series.add(new Date(0), livello_alto);
		this.mDataset.addSeries(2, series);

		db.close();
		mDh.close();

		LinearLayout plotlayout = (LinearLayout) rootView
				.findViewById(R.id.chart);
		// X labels are formatted as dd/MM/yyyy; the view draws from mDataset and mRenderer, so the
		// changes _refreshChartData makes to them appear once the view is repainted.
		mChartView = ChartFactory.getTimeChartView(this.getActivity(),
				mDataset, mRenderer, "dd/MM/yyyy");
		plotlayout.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return rootView;
	}

	/**
	 * Start of the from day: copies its year, month and day into a fresh calendar and zeroes the
	 * time, so any time on that day becomes 00:00:00.000.
	 */
	private Calendar _getFromCal() {
		Calendar ret = Calendar.getInstance();

		ret.set(Calendar.YEAR, from.get(Calendar.YEAR));
		ret.set(Calendar.MONTH, from.get(Calendar.MONTH));
		ret.set(Calendar.DAY_OF_MONTH, from.get(Calendar.DAY_OF_MONTH));

		ret.set(Calendar.HOUR_OF_DAY, 0);
		ret.set(Calendar.SECOND, 0);
		ret.set(Calendar.MINUTE, 0);
		ret.set(Calendar.MILLISECOND, 0);
		return ret;
	}

	/**
	 * End of the to day, 23:59:59.999, so the <= bound in the query takes in results from the
	 * whole last day.
	 */
	private Calendar _getToCal() {
		Calendar ret = Calendar.getInstance();
		ret.set(Calendar.YEAR, to.get(Calendar.YEAR));
		ret.set(Calendar.MONTH, to.get(Calendar.MONTH));
		ret.set(Calendar.DAY_OF_MONTH, to.get(Calendar.DAY_OF_MONTH));

		ret.set(Calendar.HOUR_OF_DAY, 23);
		ret.set(Calendar.SECOND, 59);
		ret.set(Calendar.MINUTE, 59);
		ret.set(Calendar.MILLISECOND, 999);
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume rebuilds the series from the current data.
		this._refreshChartData();
	}

	/**
	 * Rebuilds the three series for the chosen range. Removing index 0 three times clears them,
	 * because each removal shifts the rest down; the try hides the failure when fewer than three
	 * exist. Results are then queried by millisecond bounds, with the listed placeholder values
	 * left out, in data order.
	 */
	private void _refreshChartData() {
		DatabaseHelper mDh = new DatabaseHelper(getActivity());
		SQLiteDatabase db = mDh.getReadableDatabase();

		try {
			this.mDataset.removeSeries(0);
			this.mDataset.removeSeries(0);
			this.mDataset.removeSeries(0);
		} catch (Exception ex) {

		}

		Date d;
		double ris;
		String _d;
		String _h;
		Calendar from = this._getFromCal();
		Calendar to = this._getToCal();

		TimeSeries series = new TimeSeries("");
		// The bounds are epoch milliseconds from _getFromCal and _getToCal, compared directly
		// against the data column.
		Cursor c = db
				.rawQuery(
						" select * from t_risultati where analisi='Glu' and risultato not in('-1','999','','0') and data >= "
								+ from.getTime().getTime()
								+ " and data <="
								+ to.getTime().getTime() + " order by data",
						null);
		// min_date starts at Long.MAX_VALUE and max_date at 0, so the first row sets both; max_val
		// starts at 0, matching the Y axis minimum.
		long max_date = 0;
		long min_date = Long.MAX_VALUE;

		double max_val = 0;

		// Each point's time is rebuilt from the day of data plus the hour and minute of ora,
		// formatted and parsed back, so the seconds of both are dropped.
		while (c.moveToNext()) {
			long data = c.getLong(c.getColumnIndex("data"));
			long ora = c.getLong(c.getColumnIndex("ora"));

			_d = sdf.format(data);
			_h = sdf_h.format(ora);
			d = null;
			try {
				d = new Date(sdf_full.parse(_d + _h).getTime());
			} catch (Exception e) {
			}

			if (d.getTime() > max_date)
				max_date = d.getTime();

			if (d.getTime() < min_date)
				min_date = d.getTime();

			// risultato is stored as text and parsed to a double.
			ris = Double.parseDouble(c.getString(c.getColumnIndex("risultato")));

			if (ris > max_val)
				max_val = ris;

			series.add(d, ris);

		}
		// Headroom above the highest result is 20 in mg/dL and 1.1 in mmol/L; for example, a
		// maximum of 180 mg/dL gives a top of 200, and with no rows the top is just 20 or 1.1.
		this.mRenderer
				.setYAxisMax(max_val + (um_glicemia.equals("1") ? 20 : 1.1));
		this.mRenderer.setYAxisMin(0);
		this.mDataset.addSeries(0, series);

		// The level lines are added only when rows exist and span only the first to the last
		// result; with no rows, only the result series remains, at index 0.
		if (c.getCount() > 0) {
			series = new TimeSeries("");
			series.add(new Date(min_date), livello_basso);
			series.add(new Date(max_date), livello_basso);
			this.mDataset.addSeries(1, series);

			series = new TimeSeries("");
			series.add(new Date(min_date), livello_alto);
			series.add(new Date(max_date), livello_alto);
			this.mDataset.addSeries(2, series);
		}
		c.close();

		db.close();
		mDh.close();

		this.repaint();
	}

	/**
	 * Repaint.
	 */
	public void repaint() {
		// The handler was created in onCreate on the main thread, so the invalidate and repaint
		// calls run on the UI thread.
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				mChartView.invalidate();
				mChartView.repaint();
				mChartView.invalidate();
			}
		});
	}

	/**
	 * Builds a calendar from the picked year, month (0-based, as the dialog reports it) and day,
	 * keeping the current time of day, and passes it to updateDisplay.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDisplay(c);
		}
	};

	/**
	 * Writes the date to the field and calendar chosen by DIALOG_TYPE, then refreshes the chart
	 * for the new range; any other type only refreshes.
	 */
	private void updateDisplay(Calendar aCalendar) {

		switch (DIALOG_TYPE) {
		case FROM_DIALOG:
			da_data.setText(sdf.format(aCalendar.getTime()));
			from.setTime(aCalendar.getTime());
			break;
		case TO_DIALOG:
			a_data.setText(sdf.format(aCalendar.getTime()));
			to.setTime(aCalendar.getTime());
			break;

		}

		this._refreshChartData();
	}

}
