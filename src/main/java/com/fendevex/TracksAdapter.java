/*
 * Binds Track objects to list rows that show the track name, the album artist and the album image.
 * Tapping a row whose download marker is visible starts a download through Utils.downloadFile. The
 * marker shows only when the track's file is not yet in the FreeMusic folder on external storage.
 */
package com.fendevex;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fendevex.api.Track;

import java.io.File;
import java.util.ArrayList;

public class TracksAdapter extends ArrayAdapter<Track>{
    private final Context context;
    private final ArrayList<Track> tracks;

    public TracksAdapter(Context context, ArrayList<Track> tracks) {
        super(context, R.layout.track_row, tracks);
        this.context = context;
        this.tracks = tracks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a new row and ignores convertView, so rows are not reused.
        final View rowView = inflater.inflate(R.layout.track_row, parent, false);
        TextView title = (TextView)rowView.findViewById(R.id.title);
        TextView subtitle = (TextView)rowView.findViewById(R.id.subtitle);
        RemoteImageView icon = (RemoteImageView)rowView.findViewById(R.id.icon);
        final Track track = tracks.get(position);
        // Null entries, which getTop100Tracks can produce, get a blank row with a click listener
        // that does nothing.
        if(track == null) {rowView.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v) {}});return rowView;};

        title.setText(track.getName());
        subtitle.setText(track.getAlbum().getArtistName());
        icon.setImageUrl(track.getAlbum().getImage(), true);

        rowView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The marker is hidden before the download starts, so a second tap on the same row
                // does nothing.
                if(rowView.findViewById(R.id.download).getVisibility() == View.VISIBLE){
                    rowView.findViewById(R.id.download).setVisibility(View.GONE);
                    downloadTrack(track);
                }
            }
        });
        // The file check runs on every bind, so a finished download shows as present the next time
        // the row is drawn.
        File f = new File(Environment.getExternalStorageDirectory() + "/FreeMusic/" + track.getFilename());
        if(f.exists()) rowView.findViewById(R.id.download).setVisibility(View.GONE);
        else rowView.findViewById(R.id.download).setVisibility(View.VISIBLE);

        return rowView;
    }

    void downloadTrack(Track track){
        FlurryAgent.logEvent("DownloadTrack");
        Toast.makeText(context, "Starting download...", Toast.LENGTH_SHORT).show();
        // The notification id is the hash of the current time in milliseconds as text, so
        // downloads started in different milliseconds usually get separate notifications.
        Utils.downloadFile(context, (System.currentTimeMillis()+"").hashCode(), track.getFilename(), track.getStream());
    }
}
