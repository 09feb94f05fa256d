package com.fendevex.api;

/**
 * A track of the get2 API, joined to its album by the caller.
 */
public class Track {
    private final int id;
    private final String name;
    private final String stream;
    /**
     * Null until setAlbum; the only field changed after construction.
     */
    private Album album;

    public Track(int id, String name, String stream) {
        this.id = id;
        this.name = name;
        this.stream = stream;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name the track is saved under in the FreeMusic folder.
     */
    public String getFilename() {
        // "Late Set" gives "Late Set.mp3"; the name is used unchanged.
        return name + ".mp3";
    }

    public String getStream() {
        return stream;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }
}
