/*
 * Shows a list of tracks fetched from a web service in one of three modes: tracks for a tag,
 * tracks matching search keywords, or the top-listened tracks. onCreateView inflates the layout,
 * adds an ad view below the progress bar, then starts a background thread that calls
 * getTagResults, getSearchResults or getTop100Tracks. Each of those fetches tracks and their
 * albums and pairs them by position. The thread posts the result back through the layout to the UI
 * thread, which hides the spinner and the ad and sets a TracksAdapter on the list. newInstance
 * sets the mode fields, and onSaveInstanceState and onCreate carry them across recreation.
 */
package com.fendevex;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fendevex.api.Album;
import com.fendevex.api.JamendoGet2Api;
import com.fendevex.api.Track;
import com.fendevex.api.WSError;
import com.fendevex.api.impl.JamendoGet2ApiImpl;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;

public final class TrackListFragment extends Fragment {
    
    /**
     * onCreate restores all four saved fields only when this key is in the bundle, so the other
     * keys are read only alongside it.
     */
    private static final String KEY_CONTENT = "TestFragment:Content";
    ListView list;
    ViewGroup layout;
    ProgressBar pb;
    /**
     * False loads the top-listened list whatever searchTerm holds; true chooses between tag lookup
     * and keyword search according to searchTerm.
     */
    boolean searchResults = false;
    /**
     * Holds either search keywords or the marker "#CATEGORIES#", which switches to tag lookup
     * using the tag field. When searchResults is true it must be non-null, because onCreateView
     * calls equals on it.
     */
    String searchTerm = "";
    /**
     * Read only when searchTerm is the categories marker; the two-argument newInstance leaves it
     * empty.
     */
    String tag = "";
    
    /**
     * The arguments live in fields, which are saved with the instance state, so a fragment rebuilt
     * by the system keeps its search, term and tag.
     */
    public static TrackListFragment newInstance(boolean search, String term){
        TrackListFragment fragment = new TrackListFragment();
        fragment.searchResults = search;
        fragment.searchTerm = term;
        return fragment;
    }
    /**
     * For tag browsing, pass search as true and term as "#CATEGORIES#"; onCreateView then hands
     * tag to getTagResults.
     */
    public static TrackListFragment newInstance(boolean search, String term, String tag){
        TrackListFragment fragment = new TrackListFragment();
        fragment.searchResults = search;
        fragment.searchTerm = term;
        fragment.tag = tag;
        return fragment;
    }
    /**
     * Saved and restored across instance state together with the search fields.
     */
    private String mContent = "???";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the field initializers stay in effect. After the system recreates the
        // fragment, newInstance is not called again, so the values come back only from the bundle
        // that onSaveInstanceState wrote.
        if ((savedInstanceState != null)
                && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
            searchResults = savedInstanceState.getBoolean("searchResults");
            searchTerm = savedInstanceState.getString("searchTerm");
            tag = savedInstanceState.getString("tag");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflating with a null parent means the root's own layout params are not applied. The
        // view is kept in a field because the worker threads post their results back through it.
        layout = (ViewGroup)inflater.inflate(R.layout.track_list, null);
        pb = (ProgressBar)layout.findViewById(R.id.pb);
        list = (ListView)layout.findViewById(R.id.list);
        
        // The ad view is created in code and captured by the runnables below, so each of them can
        // hide it once data arrives.
        final AdView admob = new AdView(getActivity(), AdSize.IAB_MRECT, "YOUR_ADMOB_PUBLISHER_ID");

        // Every callback is empty, so no ad event changes the screen.
        admob.setAdListener(new AdListener() {
            @Override public void onReceiveAd(Ad ad) {}
            @Override public void onPresentScreen(Ad ad) {}
            @Override public void onLeaveApplication(Ad ad) {}
            @Override public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {}
            @Override public void onDismissScreen(Ad ad) {}
        });

        AdRequest request = new AdRequest();
        // Requests made from the emulator are marked as coming from a test device.
        request.addTestDevice(AdRequest.TEST_EMULATOR);

        admob.loadAd(request);
        
        // Centres the ad and places it below the progress bar with a 20dp top gap. The gap is
        // converted to pixels by multiplying by the screen density, for example 20 × 1.5 = 30 px
        // on a density-1.5 screen.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        lp.topMargin =(int) (20*getActivity().getResources().getDisplayMetrics().density);
        lp.addRule(RelativeLayout.BELOW, pb.getId());
        layout.addView(admob, lp);
        
        // The spinner stays visible until a worker posts back. Every branch hides it and the ad
        // even when the fetch returned null.
        pb.setVisibility(View.VISIBLE);
        if(searchResults){
            if(searchTerm.equals("#CATEGORIES#")){
                // The service calls block, so they run on a plain thread, and only the view
                // changes are posted back to the UI thread.
                new Thread(){
                    @Override
                    public void run(){
                        // Can be null on a service or JSON error; the list then gets no adapter.
                        final ArrayList<Track> tracks = getTagResults();
                        layout.post(new Runnable(){
                            @Override
                            public void run(){
                                pb.setVisibility(View.GONE);
                                admob.setVisibility(View.GONE);
                                // getActivity() can be null here if the fragment was detached
                                // before the thread finished; then no adapter is made either.
                                if(tracks == null || getActivity() == null) return;
                                TracksAdapter adapter = new TracksAdapter(getActivity(), tracks);
                                list.setAdapter(adapter);
                            }
                        });
                    }
                }.start();
            }
            else{
                new Thread(){
                    @Override
                    public void run(){
                        final ArrayList<Track> tracks = getSearchResults();
                        layout.post(new Runnable(){
                            @Override
                            public void run(){
                                pb.setVisibility(View.GONE);
                                admob.setVisibility(View.GONE);
                                if(tracks == null || getActivity() == null) return;
                                TracksAdapter adapter = new TracksAdapter(getActivity(), tracks);
                                list.setAdapter(adapter);
                            }
                        });
                    }
                }.start();
            }
        }else{
            new Thread(){
                @Override
                public void run(){
                    final ArrayList<Track> tracks = getTop100Tracks();
                    layout.post(new Runnable(){
                        @Override
                        public void run(){
                            pb.setVisibility(View.GONE);
                            admob.setVisibility(View.GONE);
                            if(tracks == null || getActivity() == null) return;
                            TracksAdapter adapter = new TracksAdapter(getActivity(), tracks);
                            // This branch looks the list up again in layout before setting the
                            // adapter. The other branches use the stored reference to the same
                            // view.
                            list = (ListView)layout.findViewById(R.id.list);
                            list.setAdapter(adapter);
                        }
                    });
                }
            }.start();
        }

        return layout;
    }


    
    /**
     * Returns true as soon as an installed package matches one of three store package names, and
     * false otherwise. GET_UNINSTALLED_PACKAGES also counts apps removed with their data kept. It
     * calls getActivity(), so the fragment must be attached.
     */
    public boolean isGooglePlayInstalled() {
        String GooglePlayStorePackageNameOld = "com.google.market";
        String GooglePlayStorePackageNameNew = "com.google.vending";

        PackageManager pm = getActivity().getApplication().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(GooglePlayStorePackageNameOld)
                    || packageInfo.packageName.equals(GooglePlayStorePackageNameNew)
                    || packageInfo.packageName.equals("com.android.vending")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the tracks for tag, collects their ids in order, then fetches albums for those ids
     * and assigns albums[i] to trks[i]. The album array is therefore taken to follow the same
     * order as the tracks. The id table rebuilds the list in id order: ids {7, 3} give [track 7,
     * track 3]. JSON or service errors are printed and the method returns null.
     */
    public ArrayList<Track> getTagResults(){
        final JamendoGet2Api server = new JamendoGet2ApiImpl();
        try {
            Track trks[] = server.getTracksByTag(tag);
            int ids[] = new int[trks.length];
            int j = 0;
            for(Track t: trks){
                ids[j] = t.getId();
                j++;
            }
            Album albums[] = server.getAlbumsByTracksId(ids);
            if(albums == null || trks == null) return null;
            // The table is keyed by track id. A repeated id keeps the last track stored under it,
            // and the rebuild loop adds that track once for each time the id occurs.
            Hashtable<Integer, Track> tracksById = new Hashtable<Integer, Track>();
            for(int i = 0; i < trks.length; i++){
                trks[i].setAlbum(albums[i]);
                tracksById.put(trks[i].getId(), trks[i]);
            }
            ArrayList<Track> tracks = new ArrayList<Track>();
            for(int i = 0; i < ids.length; i++){
                tracks.add(tracksById.get(ids[i]));
            }
            return tracks;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (WSError e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Uses the same pairing as getTagResults but starts from searchTerm. A null track array gives
     * an empty list, so the UI sets an adapter with no rows. A null album array or an exception
     * gives null, and then no adapter is set.
     */
    public ArrayList<Track> getSearchResults(){
        final JamendoGet2Api server = new JamendoGet2ApiImpl();
        try {
            Track trks[] = server.getTracksBySearchKeywords(searchTerm);
            
            if(trks == null) return new ArrayList<Track>();
            

        	int ids[] = new int[trks.length];
        	int j = 0;
        	for(Track t: trks){
        		ids[j] = t.getId();
        		j++;
        	}
            Album albums[] = server.getAlbumsByTracksId(ids);
            if(albums == null || trks == null) return null;

            Hashtable<Integer, Track> tracksById = new Hashtable<Integer, Track>();
            for(int i = 0; i < trks.length; i++){
            	trks[i].setAlbum(albums[i]);
            	tracksById.put(trks[i].getId(), trks[i]);
            }

            ArrayList<Track> tracks = new ArrayList<Track>();
            for(int i = 0; i < ids.length; i++){
            	tracks.add(tracksById.get(ids[i]));
            }
            
            return tracks;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (WSError e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * First gets the ranked id list, then fetches albums and tracks by those ids, passing "mp31"
     * as the track call's second argument. The final loop keeps the order of the ranking. Null ids
     * give null.
     */
    public ArrayList<Track> getTop100Tracks(){
        
        final JamendoGet2Api server = new JamendoGet2ApiImpl();
        try {
            int ids[] = server.getTop100Listened();
            if(ids != null){
                Album albums[] = server.getAlbumsByTracksId(ids);
                Track trks[] = server.getTracksByTracksId(ids, "mp31");
                if(albums == null || trks == null) return null;
                Hashtable<Integer, Track> tracksById = new Hashtable<Integer, Track>();
                for(int i = 0; i < trks.length; i++){
                    // An exception while pairing one index, such as albums being shorter than
                    // trks, skips only that track. Its id is then missing from the table, so get
                    // returns null and the list holds a null entry, which TracksAdapter draws as
                    // an empty, inert row.
                    try {
                        trks[i].setAlbum(albums[i]);
                        tracksById.put(trks[i].getId(), trks[i]);
                    } catch (Exception e) {
                    }
                }

                ArrayList<Track> tracks = new ArrayList<Track>();
                for(int i = 0; i < ids.length; i++){
                    tracks.add(tracksById.get(ids[i]));
                }
                return tracks;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (WSError e) {
            e.printStackTrace();
        }
        return null;
    }
    
    

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same four keys that onCreate reads. KEY_CONTENT must stay among them, because
        // without it onCreate restores nothing.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
        outState.putBoolean("searchResults", searchResults);
        outState.putString("searchTerm", searchTerm);
        outState.putString("tag", tag);
    }

    
}
