/*
 * Lists ketone results newest first and opens a detail screen to view, edit or add one. A
 * CursorLoader queries the provider for rows whose analisi is 'Ket', and its callbacks give the
 * cursor to the list adapter or take it away. Tapping a row passes that row's _id to
 * ChetoniDetResultActivity as the "Edit" extra. The floating button starts the same activity with
 * no extra, which the detail screen treats as a new entry.
 */
package it.torrovia.lite;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;

import it.torrovia.lite.db.ChetoniListAdapter;
import it.torrovia.lite.db.TorroviaProvider;

public class ChetoniActivity extends FragmentActivity 
                                implements LoaderManager.LoaderCallbacks<Cursor>
{
  
  /**
   * Starts with no cursor; onLoadFinished and onLoaderReset swap its cursor in and out.
   */
  private ChetoniListAdapter			adapter;
  private FloatingActionButton fab1;
	
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ris_chetoni);
   
    // These cursor columns are bound in this order to R.id.data, R.id.ora and R.id.risultato in
    // each row layout.
    String[] estrai=new String[] { "data","ora","risultato"};
    ListView list =(ListView)findViewById(android.R.id.list);

    // Loader id 0 with no arguments; the query itself is built in onCreateLoader.
    getSupportLoaderManager().initLoader(0,null,this);

    fab1=(FloatingActionButton) findViewById(R.id.menu_itemcheto);
    fab1.setOnClickListener(new View.OnClickListener() {
			  
		  @Override
			  public void onClick(View v) {
  	    Log.d("FLOATMENU","fab2 click");
				_add();
			  }
		  });

    adapter = new ChetoniListAdapter(ChetoniActivity.this, 
    		R.layout.list_item_chetoni,
    		null,
    		estrai,new int[] { R.id.data,R.id.ora,R.id.risultato});

    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
      {
      	_seleziona(parent,view,position,id);
      }
    });
    list.setAdapter(adapter);
  }
  
  private void _seleziona(AdapterView<?> parent,View v,int vpos, long id)
  {
  	String[] IDMS=new String[] {"_id"};
  	// The list passes the row's _id as id, so this reads that row back and opens the detail only
  	// if the row still exists; a missing row opens nothing.
  	Cursor c=getContentResolver().query(Uri.withAppendedPath(TorroviaProvider.CONTENT_URI, String.valueOf(id)),IDMS,null,null,null);
  	if (c.moveToFirst())
  	{
  		int management_id=c.getInt(0);  		
    	Intent i = new Intent();
    	i.setClass(this,ChetoniDetResultActivity.class);
    	i.putExtra("Edit",""+management_id);
    	this.startActivity(i);
  	}
  	c.close();
    ListView list =(ListView)findViewById(android.R.id.list);
    // Marks the tapped row as checked so it stays highlighted in the list.
    list.setItemChecked(vpos,true);		
  }
  
  /**
   * Without an "Edit" extra the detail screen stays in insert mode and saves a new row.
   */
  private void _add()
  {
  	Intent i = new Intent();
  	i.setClass(this,ChetoniDetResultActivity.class);
  	this.startActivity(i);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) 
  {
    String[] projection = { "_id", "data",
    		"ora","risultato"};

    // Only ketone rows are loaded; the detail screen's swipe navigation uses the same filter plus
    // a non-empty result.
    String selection="analisi='Ket'";

    String psel[]=null;

    // Sorts by day and then by time, both descending, so the newest reading comes first.
    String orderBy = "data desc, ora desc";
    return new CursorLoader(this,TorroviaProvider.CONTENT_URI, projection,selection,psel,orderBy);
  }

  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
  {
  	adapter.swapCursor(cursor);
  	
    ListView list =(ListView)findViewById(android.R.id.list);
    // Each finished load installs a new listener, replacing the previous one.
    list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
      public void onScrollStateChanged(AbsListView view,
              int scrollState) {
          // The add button is hidden while the list moves and shown again
          // once it stops.
          if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
              Log.i("a", "scrolling stopped...");
              fab1.setVisibility(View.VISIBLE);
          } else {
              Log.i("a", "scrolling start...");
              fab1.setVisibility(View.INVISIBLE);
          }

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
              int visibleItemCount, int totalItemCount) {

      }
  });
  }

  public void onLoaderReset(Loader<Cursor> loader)
  {
    // The adapter releases the cursor here, before the loader closes it.
    adapter.swapCursor(null);
  }
}
