/*
 * Holds a directory's id, name, parent id and song list as plain values, with getters and setters.
 */
package com.vellaren.model;

import java.util.ArrayList;
import java.util.List;

public class MusicDirectory {

    private String id;
    private String name;
    private String parent;
    /**
     * Starts empty, and setSongs stores whatever list it is given, null included.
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

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public List<Song> getSongs() {
        return songs;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }
}
