/*
 * Keeps one list fragment in R.id.content. On a fresh start it adds the chart. Each submitted
 * search or picked genre then replaces the current fragment through show(), which records the swap
 * on the back stack so Back restores the fragment shown before.
 */
package com.fendevex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Launcher: shows the top-100 chart, and in its place the results of the search box or of a genre
 * picked from Genres; Back returns to the chart.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // After a recreation the fragment manager restores the fragment already there, so adding
        // only when there is no saved state avoids a second copy.
        if(savedInstanceState == null){
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, TrackListFragment.newInstance(false, "")).commit();
        }
        ((TextView)findViewById(R.id.search)).setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action submits the text, not only the search key, and returning
                // true consumes the action.
                show(TrackListFragment.newInstance(true, v.getText().toString()));
                return true;
            }
        });
        findViewById(R.id.genres).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this).setItems(Utils.TAGS, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the same Utils.TAGS array the dialog lists, so
                        // the tag sent is the label that was tapped.
                        show(TrackListFragment.newInstance(true, "#CATEGORIES#", Utils.TAGS[which]));
                    }
                }).show();
            }
        });
    }

    void show(TrackListFragment fragment){
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment).addToBackStack(null).commit();
    }
}
