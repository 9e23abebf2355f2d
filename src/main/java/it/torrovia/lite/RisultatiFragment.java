/*
 * Shows the result rows whose analisi is 'Glu', read from TorroviaProvider through loader 0 and
 * displayed by ResultsListAdapter, newest first by data and ora. Each time the loader is created,
 * onCreateLoader reads the show_delete setting from t_parametri to decide whether rows with
 * dt_cancel set are included. onResume rebuilds the loader only when the edit_showdel preference
 * flag is raised. A floating menu opens the add screen, opens the sendserver screen or exports the
 * database, and it is hidden while the list scrolls. Tapping a row opens AddResultActivity in edit
 * mode when that row has no dt_cancel.
 */
package it.torrovia.lite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.lite.db.TorroviaProvider;
import it.torrovia.lite.db.ResultsListAdapter;
import it.torrovia.utility.MarshMallowPermission;
import it.torrovia.utility.Utility;

/**
 * Acts as its own loader callbacks, so getLoaderManager() calls onCreateLoader, onLoadFinished and
 * onLoaderReset on this fragment.
 */
public class RisultatiFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    // This is the Adapter being used to display the list's data.
	private ResultsListAdapter adapter;

    /**
     * Created in onCreate and used by _Export to check and request storage access.
     */
    private MarshMallowPermission marshMallowPermission;

    /**
     * Looked up in onCreateView; the scroll listener set in onLoadFinished shows and hides the
     * menu.
     */
    private FloatingActionMenu floatMenu;
    private FloatingActionButton fab1;
    private FloatingActionButton fab2;
    private FloatingActionButton fab3;

 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The same eleven columns as the projection built in onCreateLoader.
        String[] coln={
                "_id",
                "data",
                "attivita",
                "aeroC",
                "aeroF",
                "aeroFB",
                "aeroEX",
                "risultato",
                "ora",
                "evento",
                "dt_cancel"
        };


        // Loader id 0 is also the id that onResume restarts.
        getLoaderManager().initLoader(0, null, this);

        // The adapter starts with a null cursor; onLoadFinished swaps in each loaded cursor and
        // onLoaderReset sets it back to null.
        adapter = new ResultsListAdapter(
                getActivity().getApplicationContext(),
                R.layout.list_item,
                null, coln,
                new int[]{
                        R.id.data,
                        R.id.ora,
                        R.id.attivita,
                        R.id.risultato,
                        R.id.evento
                }
                );

		 setListAdapter(adapter);


         marshMallowPermission = new MarshMallowPermission(getActivity());
	}

 
 
	
		 @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			 View v1 = inflater.inflate(R.layout.risultati,
			 container, false);

			 floatMenu = (FloatingActionMenu) v1.findViewById(R.id.menufloat);
			 fab1 = (FloatingActionButton) v1.findViewById(R.id.menu_item);
			 fab2 = (FloatingActionButton) v1.findViewById(R.id.menu_item2);
			 fab3 = (FloatingActionButton) v1.findViewById(R.id.menu_item3);

			 fab3.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 Log.d("FLOATMENU", "fab3 click");
					 _add();
					 floatMenu.close(true);
				 }
			 });
			 fab2.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 Log.d("FLOATMENU", "fab2 click");
					 sendserv();
					 floatMenu.close(true);

				 }
			 });
			 fab1.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 Log.d("FLOATMENU", "fab3 click");
					 _Export();
					 floatMenu.close(true);
				 }
			 });


		
			return v1;
		 }


	 @Override
	 public void onResume()
	 {

		 // edit_showdel works as a one-shot flag: when it reads 1, the loader is rebuilt so
		 // onCreateLoader reads show_delete again, and the flag is reset to 0 so later resumes
		 // keep the current cursor.
		 SharedPreferences preferences = getActivity().getSharedPreferences("Torrovia", Context.MODE_PRIVATE);
		 if (preferences.getInt("edit_showdel",0)==1) {
			 getLoaderManager().restartLoader(0, null, this);
			 preferences.edit().putInt("edit_showdel",0).apply();
		}
		 super.onResume();
	 }

 	private void _add(){
            Intent ai = new Intent();

            ai.setClass(getActivity(),AddResultActivity.class);
            startActivity(ai);

    }

    private void _Export(){

        // If storage access is missing, a request is made; when
        // requestPermissionForExternalStorage returns false, the system settings page for this
        // package opens and the export is skipped for this tap.
        if (!marshMallowPermission.checkStoragePermission()){
            Log.d("DiarioFragment", "checkStoragePermission -> call requestPermissionForExternalStorage");
            if (!marshMallowPermission.requestPermissionForExternalStorage()){
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                return;
            }
        }

        // Reached when storage access was already granted or the request call returned true.
        Utility.exportDB(getActivity());

    }

		    private void sendserv(){

                 Intent ai = new Intent();

		            ai.setClass(getActivity(),sendserver.class);
		    	startActivity(ai);
		    }
		    
		    
	


	@Override
	 public void onListItemClick(ListView l, View v, int position, long id) {
	   super.onListItemClick(l, v, position, id);

       String[] columns    ={"_id", "dt_cancel"};

       // Fetches only this row by appending its id to the provider URI, so its dt_cancel is
       // checked at tap time.
       Cursor cs = getActivity().getContentResolver().query(
                                Uri.withAppendedPath(TorroviaProvider.CONTENT_URI, String.valueOf(id)),
                                columns, null, null, null);


       // only records that are not deleted can be edited
       if(cs.moveToFirst()){
               // The row's _id goes to AddResultActivity as the string extra 'Edit'; for example,
               // id 42 is sent as "42".
               if (cs.getString(cs.getColumnIndex("dt_cancel"))==null) {
                       int iid=cs.getInt(0);
                       Intent ai = new Intent();
                       ai.setClass(getActivity(), AddResultActivity.class);
                       ai.putExtra("Edit",""+iid);
                       startActivity(ai);
                   }
           }

       cs.close();

		// The tapped row is marked as checked whether or not the editor opened.
		l.setItemChecked(position, true);
	 }
	

	
	

	 @Override
	 public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.

         String[] coln={
                    "_id",
                    "data",
                    "attivita",
                    "aeroC",
                    "aeroF",
                    "aeroFB",
                    "aeroEX",
                    "risultato",
                    "ora",
                    "evento",
                    "dt_cancel"
            };


         CursorLoader cu=null;
         // Opened only for the t_parametri lookup and closed before returning.
         DatabaseHelper dh = new DatabaseHelper(getActivity());

         SQLiteDatabase dbread = dh.getReadableDatabase();
         Cursor c3=dbread .rawQuery("select * from t_parametri", null);

         // Example: show_delete 'S' gives the selection analisi='Glu'. A value of 'N' or null adds
         // "and dt_cancel is null". Both choices sort by data desc, then ora desc.
         if(c3.moveToFirst()){
             // deleted records are shown unless show_delete is "N"
             if (( c3.getString(c3.getColumnIndex("show_delete")) != null)&&
                     (c3.getString(c3.getColumnIndex("show_delete")).equals("N") == false))
             {
                    cu = new CursorLoader(getActivity(),
                     TorroviaProvider.CONTENT_URI,
                     coln,
                     "analisi='Glu'",
                     null,
                     "data desc, ora desc"
             );
             }else{
                     cu = new CursorLoader(getActivity(),
                             TorroviaProvider.CONTENT_URI,
                             coln,
                             "analisi='Glu' and " + "dt_cancel is null",
                             null,
                             "data desc, ora desc"
                     );

                 }
         }

         // The helper database is used only to read the setting. The list itself is loaded through
         // TorroviaProvider.
         c3.close();
          dbread.close();
         dh.close();
         return  cu;
	}
	 
	 @Override
	 public void onLoadFinished(android.support.v4.content.Loader<Cursor>  arg0, Cursor arg1) {
			Log.d("CALLBACK", "onLoadFinished -> arg0: " + arg0 + " - arg1: " + arg1);
		
			// Gives the loaded cursor to the adapter so the list shows the current rows.
			adapter.swapCursor(arg1);

		 // The listener is set again on every load, and each new one replaces the last. The menu
		 // turns invisible while the list moves and visible again once scrolling is idle.
		 getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			 @Override
			 public void onScrollStateChanged(AbsListView view, int scrollState) {
				 if (scrollState == SCROLL_STATE_IDLE) {
					 Log.i("a", "scrolling stopped...");
					 floatMenu.setVisibility(View.VISIBLE);

				 } else {
					 Log.i("a", "scrolling start...");
					 floatMenu.setVisibility(View.INVISIBLE); //non ci dovrebbe essere click
				 }
			 }

			 @Override
			 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			 }
		 });
		}

		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {
			Log.d("CALLBACK", "onLoaderReset -> arg0: " + arg0);
			// This is called when the last Cursor provided to onLoadFinished()
			// above is about to be closed.  We need to make sure we are no
			// longer using it.
			adapter.swapCursor(null);
		}


	
}
