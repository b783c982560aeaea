/*
 * Lists pending outbox requests read through Outbox from the cached API's database. reloadItems
 * re-reads them on create, start and resume. Because onStart is followed by onResume, a fresh
 * launch reads the database twice. A connection-failed dialog exists under id 1, and closing
 * starts BridavikMain.
 */
package com.bridavik.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.dao.sqlite.Outbox;
import com.bridavik.helper.ThemeHelper;

import java.util.ArrayList;

public class OutboxListing extends BridavikBaseListActivity  {
    static final String TAG = "ChirperOutbox";

    protected LayoutInflater inflater;
    OutboxAdapter adapter;
    ArrayList items = new ArrayList();
    

    private static final int STATE_SENDING = 2;
    private static final int STATE_FAILED = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_outbox);

        ThemeHelper.ActionBarStyling(app, this, R.string.menu_outboxlisting, getSupportActionBar(), true);

        TextView empty = (TextView)findViewById(R.id.empty);
        empty.setText(R.string.info_no_pending_requests);
        // The empty text view is shown in place of the list while the adapter reports no rows.
        getListView().setEmptyView(empty);                

        adapter = new OutboxAdapter(this, this);
        // Called after the adapter exists, because reloadItems notifies it.
        reloadItems();
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new ItemClickListener(
                this));

        inflater = LayoutInflater.from(this);

        progressBar = (ProgressBar) findViewById(R.id.activityspinner);
        progressText = (TextView) findViewById(R.id.progresstext);
        
    }

    /**
     * Left empty, so refresh requests from the base class have no effect here.
     */
    @Override
    protected void setRefreshing(boolean mode) {
        
    }
                 
                      
    /**
     * Assigns a new list to items rather than changing the old one, then notifies the adapter and
     * refreshes the views.
     */
    public void reloadItems() {
        items = new Outbox(app.getCachedApi().getDatabase()).getItems();
        adapter.notifyDataSetChanged();        
        refreshViews();
    }
               

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
        super.onResume();                
        // Picks up changes made to the outbox while another screen was in front.
        reloadItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        reloadItems();
    }
    
    protected void onItemSelected(ListView lv, View selectedView, int position, long id) {
        
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 1 gives the hard-coded connection-failed dialog; every other id falls through to
            // the superclass.
            case (1):
                dialog = new AlertDialog.Builder(OutboxListing.this)
                .setIcon(R.drawable.appicon_ut)
                .setMessage("Connection failed")
                .setTitle("Chirper")
                .setPositiveButton(R.string.general_ok, new DismissListener(this))
                .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }    
     
    public void closeActivity() {        
        returnToMain();
        finish();
    }
       
    public void returnToMain() {
        // Starts the main screen before finishing, so it comes up as this one closes.
        startActivity(new Intent(this, BridavikMain.class));
        finish();
    }    

    public void onLoadDone() {        
        
    }


}
