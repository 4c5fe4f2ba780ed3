/*
 * Holds one album's fields as plain values, with a getter and setter for each and no checks or
 * derived state. The song list and the counts are set independently, so nothing keeps them
 * consistent.
 */
package com.vellaren.model;

import java.util.ArrayList;
import java.util.List;

public class Album {

    private String id;
    private String name;
    private String artist;
    private String artistId;
    private String coverArt;
    /**
     * Set on its own and never computed from songs, so it can differ from getSongs().size().
     */
    private int songCount;
    private int duration;
    private int year;
    /**
     * Starts empty rather than null. setSongs keeps the list it is given, so later changes to that
     * list show here.
     */
    private List<Song> songs = new ArrayList<>();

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

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getCoverArt() {
        return coverArt;
    }

    public void setCoverArt(String coverArt) {
        this.coverArt = coverArt;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public List<Song> getSongs() {
        return songs;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }
}
