/*
 * Lists, adds and deletes insulin names kept in t_insulina, showing each one as a table row with a
 * delete icon. onCreate takes database handles from one DatabaseHelper and fills the table from
 * every stored row. The OK button inserts the trimmed text of txtInsulina and appends its row. The
 * icon asks for confirmation, then deletes by _id and removes the row. The helper is closed in
 * onDestroy.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import it.torrovia.lite.db.DatabaseHelper;

public class InsulinaActivity extends Activity {

	DatabaseHelper dh;

	SQLiteDatabase dbr;

	SQLiteDatabase dbw;

	Button btnOk;
	/**
	 * Screen density, used to size the delete icon in pixels.
	 */
	float density;

	DialogInterface.OnClickListener dialogClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insulina);

		this.density = this.getResources().getDisplayMetrics().density;
		
		// The window takes the full width and only the height its content needs.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(params);
		
		this.btnOk = (Button) findViewById(R.id.btnOk);

		this.dh = new DatabaseHelper(this);
		this.dbw = this.dh.getWritableDatabase();
		this.dbr = this.dh.getReadableDatabase();
		Cursor cursor = this.dbr.rawQuery("select * from t_insulina", null);
		String di;
		while (cursor.moveToNext()) {
			di = cursor.getString(cursor.getColumnIndex("desc_insulina"));
			_addRow(cursor.getLong(cursor.getColumnIndex("_id")), di);
		}
		cursor.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dbw and dbr are the helper's one database, which this closes.
		this.dh.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The OK listener is set again on each resume, and each setting replaces the previous
		// listener.
		this.btnOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				_updateData();
			}
		});
	}

	/**
	 * Asks for confirmation first: yes deletes the t_insulina row by _id and then its table row,
	 * no only dismisses the dialog.
	 */
	private void _remove(final View row, final long _id) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_insulin)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dbw.delete("t_insulina", "_id=" + _id, null);
						_removeRow(row);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void _removeRow(View row) {
		TableLayout tl = (TableLayout) this.findViewById(R.id.tblInsuline);
		tl.removeView(row);
	}

	private void _updateData() {
		EditText txt = (EditText) this.findViewById(R.id.txtInsulina);

		// Empty or blank input clears the field and inserts nothing.
		if (txt.getText() == null || txt.getText().length() == 0
				|| txt.getText().toString().trim().length() == 0) {
			txt.setText("");
			return;
		}

		String di = txt.getText().toString().trim();
		ContentValues cv = new ContentValues();
		cv.put("desc_insulina", di);
		// The id returned by insert is bound to the new row's delete icon.
		long _id = this.dbw.insert("t_insulina", null, cv);
		_addRow(_id, di);
		txt.setText("");

	}

	/**
	 * Builds a row with a weighted text cell that takes the spare width and a square delete icon;
	 * the icon's listener captures row and _id, so a delete targets this entry.
	 */
	private void _addRow(final long _id, String desc) {
		TableLayout tl = (TableLayout) this.findViewById(R.id.tblInsuline);
		final TableRow row = new TableRow(this);

		TextView t = new TextView(this);
		t.setText(desc);
		t.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT, (float) 1));

		t.setTextColor(Color.BLACK);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		t.setBackgroundDrawable(getApplicationContext().getResources()
				.getDrawable(R.drawable.text_field));

		ImageView i = new ImageView(this);
		i.setImageDrawable(getApplicationContext().getResources().getDrawable(
				R.drawable.delete));
		i.setBackgroundDrawable(null);
        // Converts 30 dp to pixels with rounding: density 1.5 gives (int)(45 + 0.5) = 45, and
        // density 2 gives 60.
        int c = (int) (30 * this.density + 0.5f);
        i.setLayoutParams(new TableRow.LayoutParams(c,
                c));

		i.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				_remove(row, _id);
			}
		});

		row.addView(t);
		row.addView(i);
		tl.addView(row, new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
	}

	public void showAlert(Activity activity, String message) {
	}

}
