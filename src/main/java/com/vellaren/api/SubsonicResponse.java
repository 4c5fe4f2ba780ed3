/*
 * Converts JSON response bodies from the Subsonic REST API into the app's model objects using
 * org.json. Every public method parses the whole string, goes through the "subsonic-response"
 * wrapper and catches every Exception, logging it. List parsers then return whatever they had
 * collected, possibly an empty or partial list, while single-object parsers return null. Shared
 * private helpers map one JSON object to an Artist, Album or Song, so every endpoint fills those
 * fields with the same defaults. Each method takes a body as delivered to SubsonicApi's onSuccess.
 */
package com.vellaren.api;

import android.util.Log;

import com.vellaren.model.Album;
import com.vellaren.model.Artist;
import com.vellaren.model.MusicDirectory;
import com.vellaren.model.MusicFolder;
import com.vellaren.model.Playlist;
import com.vellaren.model.Song;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubsonicResponse {
    private static final String TAG = "SubsonicResponse";

    /**
     * True only when the wrapper's status is exactly "ok". Text that is not JSON, or JSON without
     * the wrapper, gives false and is logged.
     */
    public static boolean isOk(String jsonResponse) {
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            return "ok".equals(resp.optString("status"));
        } catch (Exception e) {
            Log.e(TAG, "Parse error", e);
            return false;
        }
    }

    /**
     * Returns the server's message only when the status is "failed". Any other status, a failed
     * status without an error object, or a parse error yields "Unknown error".
     */
    public static String getError(String jsonResponse) {
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            if ("failed".equals(resp.optString("status"))) {
                JSONObject error = resp.getJSONObject("error");
                return error.optString("message", "Unknown error");
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse error", e);
        }
        return "Unknown error";
    }

    /**
     * Uses getJSONObject for musicFolders, so a body without it throws into the catch and returns
     * an empty list.
     */
    public static List<MusicFolder> parseMusicFolders(String jsonResponse) {
        List<MusicFolder> folders = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            JSONObject mf = resp.getJSONObject("musicFolders");
            // optJSONArray returns null when the key is absent or holds a non-array value, and
            // both cases leave the list empty.
            JSONArray arr = mf.optJSONArray("musicFolder");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    MusicFolder folder = new MusicFolder();
                    folder.setId(obj.optString("id"));
                    folder.setName(obj.optString("name"));
                    folders.add(folder);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse music folders error", e);
        }
        return folders;
    }

    /**
     * Flattens every index group into one artist list in server order. It accepts the "indexes"
     * shape and, when that is absent, the "artists" shape, because both nest artist arrays inside
     * index arrays.
     */
    public static List<Artist> parseIndexes(String jsonResponse) {
        List<Artist> artists = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            JSONObject indexes = resp.optJSONObject("indexes");
            if (indexes == null) {
                indexes = resp.optJSONObject("artists");
            }
            if (indexes != null) {
                JSONArray indexArr = indexes.optJSONArray("index");
                if (indexArr != null) {
                    for (int i = 0; i < indexArr.length(); i++) {
                        // getJSONObject throws if an element is not an object. The catch then
                        // returns the artists added so far, so the list can be partial.
                        JSONObject index = indexArr.getJSONObject(i);
                        JSONArray artistArr = index.optJSONArray("artist");
                        if (artistArr != null) {
                            for (int j = 0; j < artistArr.length(); j++) {
                                JSONObject artistObj = artistArr.getJSONObject(j);
                                Artist artist = parseArtistObject(artistObj);
                                artists.add(artist);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse indexes error", e);
        }
        return artists;
    }

    /**
     * Missing optional fields default as follows: coverArt and artistImageUrl become null and
     * albumCount becomes 0, while a missing id or name becomes "".
     */
    private static Artist parseArtistObject(JSONObject obj) throws Exception {
        Artist artist = new Artist();
        artist.setId(obj.optString("id"));
        artist.setName(obj.optString("name"));
        artist.setCoverArt(obj.optString("coverArt", null));
        artist.setAlbumCount(obj.optInt("albumCount", 0));
        artist.setArtistImageUrl(obj.optString("artistImageUrl", null));
        return artist;
    }

    /**
     * Returns null when the artist key is absent or on any parse error. The albums stay unset when
     * the response has no album array, rather than being set to an empty list.
     */
    public static Artist parseArtist(String jsonResponse) {
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            JSONObject obj = resp.optJSONObject("artist");
            if (obj == null) return null;
            Artist artist = parseArtistObject(obj);

            JSONArray albumArr = obj.optJSONArray("album");
            if (albumArr != null) {
                List<Album> albums = new ArrayList<>();
                for (int i = 0; i < albumArr.length(); i++) {
                    JSONObject albumObj = albumArr.getJSONObject(i);
                    Album album = parseAlbumObject(albumObj);
                    albums.add(album);
                }
                artist.setAlbums(albums);
            }
            return artist;
        } catch (Exception e) {
            Log.e(TAG, "Parse artist error", e);
            return null;
        }
    }

    /**
     * A missing artist or artistId becomes "", while a missing coverArt becomes null, so callers
     * test cover art for null but names for empty. songCount, duration and year default to 0.
     */
    private static Album parseAlbumObject(JSONObject obj) throws Exception {
        Album album = new Album();
        album.setId(obj.optString("id"));
        album.setName(obj.optString("name"));
        album.setArtist(obj.optString("artist", ""));
        album.setArtistId(obj.optString("artistId", ""));
        album.setCoverArt(obj.optString("coverArt", null));
        album.setSongCount(obj.optInt("songCount", 0));
        album.setDuration(obj.optInt("duration", 0));
        album.setYear(obj.optInt("year", 0));
        return album;
    }

    /**
     * Returns null when there is no album object or on a parse error. The songs stay unset when
     * the song array is absent.
     */
    public static Album parseAlbum(String jsonResponse) {
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            JSONObject obj = resp.optJSONObject("album");
            if (obj == null) return null;
            Album album = parseAlbumObject(obj);

            JSONArray songArr = obj.optJSONArray("song");
            if (songArr != null) {
                List<Song> songs = new ArrayList<>();
                for (int i = 0; i < songArr.length(); i++) {
                    JSONObject songObj = songArr.getJSONObject(i);
                    songs.add(parseSongObject(songObj));
                }
                album.setSongs(songs);
            }
            return album;
        } catch (Exception e) {
            Log.e(TAG, "Parse album error", e);
            return null;
        }
    }

    /**
     * Children marked isDir are skipped, so subfolders never appear in the result and only files
     * become songs. A directory holding only subfolders gets an empty, non-null song list.
     */
    public static MusicDirectory parseMusicDirectory(String jsonResponse) {
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            JSONObject dirObj = resp.optJSONObject("directory");
            if (dirObj == null) return null;

            MusicDirectory dir = new MusicDirectory();
            dir.setId(dirObj.optString("id"));
            dir.setName(dirObj.optString("name"));
            // A top-level directory without a parent field gets null here rather than "".
            dir.setParent(dirObj.optString("parent", null));

            JSONArray childArr = dirObj.optJSONArray("child");
            if (childArr != null) {
                List<Song> songs = new ArrayList<>();
                for (int i = 0; i < childArr.length(); i++) {
                    JSONObject child = childArr.getJSONObject(i);
                    if (child.optBoolean("isDir", false)) continue;
                    songs.add(parseSongObject(child));
                }
                dir.setSongs(songs);
            }
            return dir;
        } catch (Exception e) {
            Log.e(TAG, "Parse directory error", e);
            return null;
        }
    }

    /**
     * Defaults follow one pattern: parent and coverArt become null, the other text fields become
     * "", and numbers become 0.
     */
    private static Song parseSongObject(JSONObject obj) throws Exception {
        Song song = new Song();
        song.setId(obj.optString("id"));
        song.setParent(obj.optString("parent", null));
        song.setTitle(obj.optString("title"));
        song.setAlbum(obj.optString("album", ""));
        song.setAlbumId(obj.optString("albumId", ""));
        song.setArtist(obj.optString("artist", ""));
        song.setArtistId(obj.optString("artistId", ""));
        song.setCoverArt(obj.optString("coverArt", null));
        song.setDuration(obj.optInt("duration", 0));
        song.setTrack(obj.optInt("track", 0));
        song.setYear(obj.optInt("year", 0));
        song.setGenre(obj.optString("genre", ""));
        song.setPath(obj.optString("path", ""));
        // Read as a long because a file size can exceed the int maximum of 2147483647 bytes.
        song.setSize(obj.optLong("size", 0));
        song.setContentType(obj.optString("contentType", ""));
        song.setSuffix(obj.optString("suffix", ""));
        song.setBitRate(obj.optInt("bitRate", 0));
        return song;
    }

    /**
     * Reads only the albumList2 shape. A missing list or album array yields an empty list.
     */
    public static List<Album> parseAlbumList2(String jsonResponse) {
        List<Album> albums = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            JSONObject list = resp.optJSONObject("albumList2");
            if (list != null) {
                JSONArray arr = list.optJSONArray("album");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        albums.add(parseAlbumObject(obj));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse albumList2 error", e);
        }
        return albums;
    }

    /**
     * created and changed are kept as the raw strings from the server, and duration is read as a
     * long.
     */
    public static List<Playlist> parsePlaylists(String jsonResponse) {
        List<Playlist> playlists = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            JSONObject plObj = resp.optJSONObject("playlists");
            if (plObj != null) {
                JSONArray arr = plObj.optJSONArray("playlist");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        Playlist pl = new Playlist();
                        pl.setId(obj.optString("id"));
                        pl.setName(obj.optString("name"));
                        pl.setOwner(obj.optString("owner", ""));
                        pl.setComment(obj.optString("comment", ""));
                        pl.setSongCount(obj.optInt("songCount", 0));
                        pl.setDuration(obj.optLong("duration", 0));
                        pl.setCreated(obj.optString("created", ""));
                        pl.setChanged(obj.optString("changed", ""));
                        playlists.add(pl);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse playlists error", e);
        }
        return playlists;
    }

    /**
     * Sets fewer fields than parsePlaylists: comment, duration, created and changed stay unset.
     * Entries keep the server's order, and a missing entry array leaves them unset.
     */
    public static Playlist parsePlaylist(String jsonResponse) {
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            JSONObject plObj = resp.optJSONObject("playlist");
            if (plObj == null) return null;
            Playlist pl = new Playlist();
            pl.setId(plObj.optString("id"));
            pl.setName(plObj.optString("name"));
            pl.setOwner(plObj.optString("owner", ""));
            pl.setSongCount(plObj.optInt("songCount", 0));

            JSONArray entryArr = plObj.optJSONArray("entry");
            if (entryArr != null) {
                List<Song> songs = new ArrayList<>();
                for (int i = 0; i < entryArr.length(); i++) {
                    JSONObject songObj = entryArr.getJSONObject(i);
                    songs.add(parseSongObject(songObj));
                }
                pl.setEntries(songs);
            }
            return pl;
        } catch (Exception e) {
            Log.e(TAG, "Parse playlist error", e);
            return null;
        }
    }

    /**
     * Only the song array is read. Any albums or artists that search3 returns are ignored.
     */
    public static List<Song> parseSearchResult3(String jsonResponse) {
        List<Song> songs = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            JSONObject searchResult = resp.optJSONObject("searchResult3");
            if (searchResult != null) {
                JSONArray songArr = searchResult.optJSONArray("song");
                if (songArr != null) {
                    for (int i = 0; i < songArr.length(); i++) {
                        JSONObject obj = songArr.getJSONObject(i);
                        songs.add(parseSongObject(obj));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse search3 error", e);
        }
        return songs;
    }

    /**
     * Returns "" when there is no lyrics object, no value, or a parse error, so an empty result
     * does not tell missing lyrics from a failure.
     */
    public static String parseLyrics(String jsonResponse) {
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            JSONObject lyricsObj = resp.optJSONObject("lyrics");
            if (lyricsObj != null) {
                return lyricsObj.optString("value", "");
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse lyrics error", e);
        }
        return "";
    }

    /**
     * Collects only starred songs from starred2. Any starred albums or artists in the response are
     * not read.
     */
    public static List<Song> parseStarred2(String jsonResponse) {
        List<Song> songs = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSONObject resp = root.getJSONObject("subsonic-response");
            JSONObject starred2 = resp.optJSONObject("starred2");
            if (starred2 != null) {
                JSONArray songArr = starred2.optJSONArray("song");
                if (songArr != null) {
                    for (int i = 0; i < songArr.length(); i++) {
                        JSONObject songObj = songArr.getJSONObject(i);
                        songs.add(parseSongObject(songObj));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse starred2 error", e);
        }
        return songs;
    }
}
