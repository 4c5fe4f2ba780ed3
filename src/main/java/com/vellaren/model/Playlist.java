/*
 * Holds a playlist's metadata and its entries as plain values, with getters and setters and no
 * checks.
 */
package com.vellaren.model;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

    private String id;
    private String name;
    private String owner;
    private String comment;
    /**
     * Both timestamps are kept as the text given and never parsed, so nothing here checks their
     * format or order.
     */
    private String created;
    private String changed;
    /**
     * Stored independently of entries and not recomputed when the list changes.
     */
    private int songCount;
    /**
     * A long, while Song and Album hold their durations as int.
     */
    private long duration;
    /**
     * Starts empty. setEntries stores the reference it is given, so the caller and this object
     * share one list.
     */
    private List<Song> entries = new ArrayList<>();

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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getChanged() {
        return changed;
    }

    public void setChanged(String changed) {
        this.changed = changed;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public List<Song> getEntries() {
        return entries;
    }

    public void setEntries(List<Song> entries) {
        this.entries = entries;
    }
}
