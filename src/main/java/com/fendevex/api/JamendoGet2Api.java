package com.fendevex.api;

import org.json.JSONException;

/**
 * The calls made to Jamendo's get2 read API. Track and album answers for a list of ids come in
 * the order of those ids.
 */
public interface JamendoGet2Api {
    int[] getTop100Listened() throws JSONException, WSError;

    Track[] getTracksByTracksId(int[] ids, String encoding) throws JSONException, WSError;

    /**
     * Answers come in the order of ids, so album i can be joined to track i.
     */
    Album[] getAlbumsByTracksId(int[] ids) throws JSONException, WSError;

    Track[] getTracksByTag(String tag) throws JSONException, WSError;

    Track[] getTracksBySearchKeywords(String keywords) throws JSONException, WSError;
}
