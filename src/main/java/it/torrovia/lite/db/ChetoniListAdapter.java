/*
 * Binds rows of a cursor over stored readings to list rows, showing each row's day, time and value
 * in mmol/L. The list calls newView to inflate a list_item_chetoni row, then bindView to fill it
 * from the cursor's current row. Columns are looked up by name, so the cursor must contain data,
 * ora and risultato.
 */
package it.torrovia.lite.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.torrovia.lite.R;

import java.text.SimpleDateFormat;

public class ChetoniListAdapter extends SimpleCursorAdapter{
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	SimpleDateFormat sdf_h = new SimpleDateFormat("HH:mm");
	
	public static final int NORMAL = 0;
	public static final int HIGH = 2;
	public static final int LOW = 1;
	private final LayoutInflater mInflater;
	
	public ChetoniListAdapter(Context context, int layout,  Cursor c,
			String[] from, int[] to) {
		// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor for content changes.
		super(context, layout, c, from, to,FLAG_REGISTER_CONTENT_OBSERVER);
		mInflater = LayoutInflater.from(context); 
		
		mContext = context;
	}
	
	public void bindView(View view, Context context, Cursor cursor) 
	{
		

		TextView tv;

		final int dateColumnIndex = cursor.getColumnIndex("data");
		// data holds epoch milliseconds, and SimpleDateFormat formats a Number as milliseconds, so
		// the boxed Long goes straight into format.
		Long date = cursor.getLong(dateColumnIndex);
		tv = (TextView) view.findViewById(R.id.data);
		tv.setText(sdf.format(date));
		
	
				

	
			final int colGlicemiaIndex = cursor.getColumnIndex("risultato");
			final int colGlicemiaIndex2 = cursor.getColumnIndex("ora");
			
			// A reading of 5.6 takes the first branch below and shows as "5.6 mmol/L" in black,
			// while the two sentinel values get fixed text and colors of their own.
			double glicemia = cursor.getDouble(colGlicemiaIndex);
			Long ora=cursor.getLong(colGlicemiaIndex2);
			
			tv = (TextView) view.findViewById(R.id.risultato);
			
	// -1 stands for a zero reading, 999 for a reading above the meter range
	if (glicemia!=-1 && glicemia!=999)
		tv.setText(glicemia + " mmol/L");
	else
		if (glicemia==-1)
			tv.setText("0.0 mmol/L");
	else 
		if (glicemia==999)
				tv.setText(">8.0 mmol/L");
	if (glicemia==999)
		tv.setTextColor(Color.parseColor("#993300"));
	if (glicemia<999 && glicemia>-1)
		tv.setTextColor(Color.parseColor("#000000"));
	if (glicemia==-1)
		tv.setTextColor(Color.parseColor("#0000FF"));
	tv = (TextView) view.findViewById(R.id.ora);
	tv.setText(sdf_h.format(ora));

	}

	
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		// Passing false leaves attaching the row to the list, which adds it itself.
		View v = mInflater.inflate(R.layout.list_item_chetoni, parent, false);
		return (v);
	}


}
