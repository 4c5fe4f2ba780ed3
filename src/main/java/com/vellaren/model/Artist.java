/*
 * Holds one artist's fields and album list as plain values, with no checks or derived state.
 */
package com.vellaren.model;

import java.util.ArrayList;
import java.util.List;

public class Artist {

    private String id;
    private String name;
    private String coverArt;
    private String artistImageUrl;
    /**
     * Independent of albums: nothing computes it from the list, so the two can disagree.
     */
    private int albumCount;
    /**
     * Starts as an empty list. setAlbums stores the reference it is given, and getAlbums hands
     * back that same list.
     */
    private List<Album> albums = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverArt() {
        return coverArt;
    }

    public void setCoverArt(String coverArt) {
        this.coverArt = coverArt;
    }

    public String getArtistImageUrl() {
        return artistImageUrl;
    }

    public void setArtistImageUrl(String artistImageUrl) {
        this.artistImageUrl = artistImageUrl;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }
}
