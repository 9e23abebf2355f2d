/*
 * A chart marker that shows details for the highlighted entry. The constructor finds the child
 * views and keeps one '#'-separated string per x index. refreshContent splits that string to fill
 * the result, date, comment and insulin rows and to pick an icon, hiding any row whose field is
 * the literal "null". draw paints the marker at a fixed offset.
 */
package it.torrovia.lite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;

import it.torrovia.lite.R;

import java.util.List;

public class CustomMarkerView extends MarkerView  {
	
	private TextView tipris, tipdat, tipcom, tipinsu ;
	private ImageView atti;
	Context ctx;
	List<String> dt;
	String um;
	/**
	 * The fixed offset used by draw is one fifth of the display width and height, computed once
	 * when the view is created.
	 */
	private int uiScreenWidth = this.getResources().getDisplayMetrics().widthPixels/5;
	private int uiScreenheight = this.getResources().getDisplayMetrics().heightPixels/5;
	
	public CustomMarkerView(Context context, int layoutResource, List<String> dd, String unit) {
		super(context, layoutResource);
		ctx = context;
		// The unit code selects the label appended to the result: "1" gives mg/Dl and "2" gives
		// mmol/L.
		if(unit.equals("1"))
			um = "mg/Dl";
		else if(unit.equals("2"))
			um = "mmol/L";
		tipris = (TextView) findViewById(R.id.toltipris);
		tipdat = (TextView) findViewById(R.id.toltipdata);
		tipcom = (TextView) findViewById(R.id.toltipcom);
		tipinsu = (TextView) findViewById(R.id.toltipinsu);
		atti = (ImageView) findViewById(R.id.toltipimg);
		dt = dd;
	}
	
	@Override
	public void refreshContent(Entry e, int dataSetIndex) {
		// The entry's x index picks the string, and field 5 must exist. For example,
		// "110#null#4#Pre#2#x" shows result 110, hides the comment, shows insulin "4, 2" and sets
		// the pre_pasto icon.
		String d = dt.get(e.getXIndex());
		final String[] dati = d.split("#");
		
		String risultato = ctx.getString(R.string.risultato)+": "+dati[0]+" "+um;
		tipris.setText(risultato);
		tipdat.setText(dati[5]);
		if (!dati[1].equals("null")) {
			String commento =  ctx.getString(R.string.commento)+": "+dati[1];
			tipcom.setVisibility(View.VISIBLE);
			tipcom.setText(commento);
		}
		else
			tipcom.setVisibility(View.GONE);
		// The insulin row appears only when both field 2 and field 4 are present.
		if (!dati[2].equals("null") && !dati[4].equals("null")) {
			String insulina = ctx.getString(R.string.insulina)+ ": "+dati[2];
            insulina = insulina + ", "+dati[4];
			tipinsu.setText(insulina);
			tipinsu.setVisibility(View.VISIBLE);
		}
		else
			tipinsu.setVisibility(View.GONE);
		// The image is cleared first so a previous entry's icon does not remain when this code is
		// "null" or matches no branch.
		atti.setImageResource(android.R.color.transparent);
		Log.d("img ",dati[3]);
		if (!dati[3].equals("null")) {
			if (dati[3].equals("A")) {
				atti.setImageResource(R.drawable.attivita_fisica);
			}
			else if (dati[3].equals("Pre")) {
				atti.setImageResource(R.drawable.pre_pasto);
			} 
			else if (dati[3].equals("Post")) {
				atti.setImageResource(R.drawable.post_pasto);
			} 
			else if (dati[3].equals("Bed")) {
				atti.setImageResource(R.drawable.moon);
			}
			else if (dati[3].equals("Mark")) {
				atti.setImageResource(R.drawable.check);
			}
			
			// Combined S/N flags
			else if(dati[3].startsWith("S")||dati[3].startsWith("N")){
				settimgaero(dati[3]);
				}
		}
	}
	
	/**
	 * Each position in the four-letter code matches one icon. Alone, the first gives
	 * attivita_fisica, the second pre_pasto, the third post_pasto and the fourth check.
	 * Combinations such as "SNNS" give check_exe, and unlisted patterns keep the cleared image.
	 */
	public void settimgaero(String S){
		if (S.equals("NNNS")) {
			atti.setImageResource(R.drawable.check);
		}else if(S.equals("NNSN")){
			atti.setImageResource(R.drawable.post_pasto);
		}else if(S.equals("NSNN")){
			atti.setImageResource(R.drawable.pre_pasto);
		}else if(S.equals("SNNN")){
			atti.setImageResource(R.drawable.attivita_fisica);
		}else if(S.equals("SSNN")){
			atti.setImageResource(R.drawable.exe_pre);
		}else if(S.equals("SNSN")){
			atti.setImageResource(R.drawable.exe_post);
		}else if(S.equals("SNNS")){
			atti.setImageResource(R.drawable.check_exe);
		}else if(S.equals("NNSS")){
			atti.setImageResource(R.drawable.check_post);
		}else if(S.equals("NSNS")){
			atti.setImageResource(R.drawable.check_pre);
		}else if(S.equals("SSNS")){
			atti.setImageResource(R.drawable.check_pre_exe);
		}else if(S.equals("SNSS")){
			atti.setImageResource(R.drawable.check_post_exe);
		}	
	}
	
	@Override
	public int getXOffset() {
	    // Both offsets are zero because positioning is done entirely in draw.
	    return 0;
	}
	
	@Override
	public int getYOffset() {
		return 0;
	}
	@Override
	public void draw(Canvas canvas, float posx, float posy) {
	    // The marker ignores posx and posy. Translating back afterwards leaves the canvas
	    // unchanged for later chart drawing.
	    canvas.translate(uiScreenWidth, uiScreenheight);
	    draw(canvas);
	    canvas.translate(-uiScreenWidth, -uiScreenheight);
	}
}
