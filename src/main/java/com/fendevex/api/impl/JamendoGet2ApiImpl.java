/*
 * Builds each get2 request as a path of fields, unit and query, fetches it through get() and turns
 * the JSON array answer into ids, Albums or Tracks, kept in array order. The three track calls
 * share the TRACKS prefix, so tracks() reads id, name and stream from each object; a missing key
 * makes getInt or getString throw JSONException. Every call blocks the calling thread and reads
 * the static baseUrl anew, so changing it affects later calls only.
 */
package com.fendevex.api.impl;

import com.fendevex.api.Album;
import com.fendevex.api.JamendoGet2Api;
import com.fendevex.api.Track;
import com.fendevex.api.WSError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the get2 API: each call is a GET of <base><fields>/<unit>/json/[<join>/]?<params>
 * answered by a JSON array.
 */
public class JamendoGet2ApiImpl implements JamendoGet2Api {

    /**
     * Where requests go; runs and tests point it at the stand-in server.
     */
    public static String baseUrl = "http://api.jamendo.com/get2/";

    private static final String TRACKS = "id+name+stream/track/json/";

    @Override
    public int[] getTop100Listened() throws JSONException, WSError {
        JSONArray answer = get("id/track/json/?order=listened_desc&n=100");
        int ids[] = new int[answer.length()];
        for(int i = 0; i < ids.length; i++){
            ids[i] = answer.getJSONObject(i).getInt("id");
        }
        return ids;
    }

    @Override
    public Track[] getTracksByTracksId(int[] ids, String encoding) throws JSONException, WSError {
        return tracks(get(TRACKS + "?streamencoding=" + encoding + "&id=" + join(ids)));
    }

    @Override
    public Album[] getAlbumsByTracksId(int[] ids) throws JSONException, WSError {
        JSONArray answer = get("artist_name+image/album/json/album_track/?track_id=" + join(ids));
        Album albums[] = new Album[answer.length()];
        for(int i = 0; i < albums.length; i++){
            JSONObject o = answer.getJSONObject(i);
            albums[i] = new Album(o.getString("artist_name"), o.getString("image"));
        }
        return albums;
    }

    @Override
    public Track[] getTracksByTag(String tag) throws JSONException, WSError {
        return tracks(get(TRACKS + "track_tag/?n=100&tag_idstr=" + encode(tag)));
    }

    @Override
    public Track[] getTracksBySearchKeywords(String keywords) throws JSONException, WSError {
        return tracks(get(TRACKS + "?n=100&searchquery=" + encode(keywords)));
    }

    private static Track[] tracks(JSONArray answer) throws JSONException {
        Track trks[] = new Track[answer.length()];
        for(int i = 0; i < trks.length; i++){
            JSONObject o = answer.getJSONObject(i);
            trks[i] = new Track(o.getInt("id"), o.getString("name"), o.getString("stream"));
        }
        return trks;
    }

    private static String join(int[] ids) {
        StringBuilder s = new StringBuilder();
        for(int id: ids){
            // The separator goes before every id but the first: {5, 9, 12} gives "5+9+12", and an
            // empty array gives an empty id list.
            s.append(s.length() == 0 ? "" : "+").append(id);
        }
        return s.toString();
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch does not run in
            // practice. Spaces become '+', so "late quartet" is sent as late+quartet.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray get(String path) throws JSONException, WSError {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // Any status other than 200, such as 404 for an unknown path, becomes a WSError
            // carrying the code and message. An unreachable server throws IOException here, which
            // is wrapped below.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                throw new WSError(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // With the \\A delimiter, next() returns the whole body as one token. An empty body
            // has no token and is treated as an empty array.
            Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            String text = body.hasNext() ? body.next() : "[]";
            body.close();
            return new JSONArray(text);
        } catch (IOException e) {
            throw new WSError(e.toString());
        }
    }
}
