package com.fendevex.api;

/**
 * An album of the get2 API: its artist and the URL of its cover.
 */
public class Album {
    private final String artistName;
    private final String image;

    /**
     * Set once from the artist_name and image fields of one answer row.
     */
    public Album(String artistName, String image) {
        this.artistName = artistName;
        this.image = image;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getImage() {
        return image;
    }
}
