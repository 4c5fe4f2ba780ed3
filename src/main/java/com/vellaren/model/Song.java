/*
 * Holds one track's metadata as plain values, one getter and setter per field, with no checks. It
 * does not override equals or hashCode, so two Song objects with the same id are still different
 * objects, and MainActivity's != comparison of songs depends on that identity.
 */
package com.vellaren.model;

public class Song {

    /**
     * The key other code uses for a song: SongAdapter looks it up in the starred id set, and
     * MainActivity sends it to updatePlaylist.
     */
    private String id;
    private String parent;
    private String title;
    private String album;
    private String albumId;
    private String artist;
    private String artistId;
    private String coverArt;
    /**
     * Int fields that were never set stay 0, so 0 also stands for an unknown duration, track, year
     * or bit rate.
     */
    private int duration;
    private int track;
    private int year;
    private String genre;
    private String path;
    /**
     * A long, so sizes past the int range still fit.
     */
    private long size;
    /**
     * contentType and suffix are stored separately, and nothing here keeps them matching.
     */
    private String contentType;
    private String suffix;
    private int bitRate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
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

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }
}
