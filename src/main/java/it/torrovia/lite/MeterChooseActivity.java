/*
 * Lets the user pick a meter from a set of layouts and returns the choice to the caller. When
 * started with a "metersel" string extra, onCreate maps its number to one layout and gives that
 * layout the shape background to mark the current choice. SelMeter returns the tapped view's tag
 * as an int "metersel" result and closes the screen.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class MeterChooseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meter_choose);
		// Without the extra nothing is highlighted; a value that is not a number makes parseInt
		// throw.
		if (getIntent().getStringExtra("metersel") != null) {
			LinearLayout linearLayID;
			switch (Integer.parseInt(getIntent().getStringExtra("metersel"))) {
			case 0:
				linearLayID = (LinearLayout) findViewById(R.id.linearid);
				break;
			case 1:
				linearLayID = (LinearLayout) findViewById(R.id.lineargm);
				break;
			case 2:
				linearLayID = (LinearLayout) findViewById(R.id.linearcard);
				break;
			case 3:
				linearLayID = (LinearLayout) findViewById(R.id.linearlx);
				break;
			case 4:
				linearLayID = (LinearLayout) findViewById(R.id.linearmioplus);
				break;
			case 5:
				linearLayID = (LinearLayout) findViewById(R.id.linearpremium);
				break;
			case 6:
				linearLayID = (LinearLayout) findViewById(R.id.linearready);
				break;
			case 7:
				linearLayID = (LinearLayout) findViewById(R.id.linearmendor);
				break;
			case 8:
				linearLayID = (LinearLayout) findViewById(R.id.linearareo);
				break;
			case 9:
				linearLayID = (LinearLayout) findViewById(R.id.lineartech);
				break;
			case 10:
				linearLayID = (LinearLayout) findViewById(R.id.linearsm);
				break;
			case 11:
				linearLayID = (LinearLayout) findViewById(R.id.linearaero2k);
				break;
			case 12:
				linearLayID = (LinearLayout) findViewById(R.id.linearlx2);
				break;
			case 13:
				linearLayID = (LinearLayout) findViewById(R.id.lineartech2k);
				break;
			case 14:
				linearLayID = (LinearLayout) findViewById(R.id.linearlx3);
				break;
			// Any number outside 0 to 14 falls back to the linearmioplus entry, the same one as 4.
			default:
				linearLayID = (LinearLayout) findViewById(R.id.linearmioplus);
				break;
			}
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				linearLayID.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.shape));
			} else {
				linearLayID.setBackground(getResources().getDrawable(
						R.drawable.shape));
			}
		}
	}

	/**
	 * Called from the layout on a tap; the view's tag must be a numeric String, and the result
	 * carries it as an int extra with RESULT_OK.
	 */
	public void SelMeter(View view) {
		Intent mIntent = new Intent();
		mIntent.putExtra("metersel", Integer.parseInt((String) view.getTag()));
		setResult(RESULT_OK, mIntent);
		finish();
	}

}
