/*
 * Runs the API client against the shared mock web server and checks the query parameters each call
 * sends. It also checks how SubsonicResponse turns canned JSON bodies into model objects. A
 * typical test registers a reply under the method name, runs the asynchronous call through await,
 * then inspects the last recorded request for that method. Error replies and empty bodies come
 * back as null, an empty result or a readable message rather than an exception. URL builders are
 * checked without any network call.
 */
package com.vellaren.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vellaren.AppTest;
import com.vellaren.model.Album;
import com.vellaren.model.Artist;
import com.vellaren.model.MusicDirectory;
import com.vellaren.model.Playlist;
import com.vellaren.model.Song;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class SubsonicApiTest extends AppTest {

    @Test
    public void logInSendsCredentialsAndFailsWithServerMessage() throws Exception {
        // The username holds a space and an ampersand, so reading it back intact proves it was
        // encoded as one parameter value.
        api.configure(server.url("/").toString(), "al ice&co", "sesam");
        api.pingSync();
        RecordedRequest ping = last("ping");
        assertEquals("al ice&co", q(ping, "u"));
        // The p parameter carries an enc: prefixed form rather than the plain password.
        assertEquals("enc:736573616d", q(ping, "p"));
        // Protocol version, client name and response format are joined into one string, so a
        // single assertion covers all three.
        assertEquals("1.16.1 VellaRen json", q(ping, "v") + " " + q(ping, "c") + " " + q(ping, "f"));

        // With a failed status the synchronous ping throws an IOException whose message puts Ping
        // failed: before the server's text. The callback form hands back the response instead and
        // leaves getError to extract the same text.
        replies.put("ping", failed("Wrong username or password."));
        try {
            api.pingSync();
            fail();
        } catch (IOException e) {
            assertEquals("Ping failed: Wrong username or password.", e.getMessage());
        }
        assertEquals("Wrong username or password.", SubsonicResponse.getError(await(api::ping)));
    }

    @Test
    public void musicFolders() throws Exception {
        reply("getMusicFolders", "\"musicFolders\":{\"musicFolder\":[{\"id\":1,\"name\":\"Music\"}]}");
        assertEquals("Music", SubsonicResponse.parseMusicFolders(await(api::getMusicFolders)).get(0).getName());
    }

    @Test
    public void artistIndexFromIndexesAndArtists() throws Exception {
        String index = "{\"index\":[{\"name\":\"A\",\"artist\":[{\"id\":\"a1\",\"name\":\"Ann\",\"albumCount\":2}]},"
                + "{\"name\":\"B\",\"artist\":[{\"id\":\"a2\",\"name\":\"Bob\"}]}]}";
        reply("getIndexes", "\"indexes\":" + index);
        // parseIndexes flattens the letter groups into one list in server order, so the A group's
        // artist comes first and the B group's second.
        List<Artist> artists = SubsonicResponse.parseIndexes(await(cb -> api.getIndexes("1", cb)));
        assertEquals("1", q(last("getIndexes"), "musicFolderId"));
        assertEquals("Ann 2 Bob", artists.get(0).getName() + " " + artists.get(0).getAlbumCount() + " " + artists.get(1).getName());

        reply("getArtists", "\"artists\":" + index);
        // A null folder id leaves musicFolderId out of the query altogether.
        assertEquals(2, SubsonicResponse.parseIndexes(await(cb -> api.getArtists(null, cb))).size());
        assertNull(q(last("getArtists"), "musicFolderId"));
    }

    @Test
    public void directoryLeavesOutSubfolders() throws Exception {
        // The song size 3000000000 is above Integer.MAX_VALUE (2147483647), so the assertion below
        // also proves the size is read as a long.
        reply("getMusicDirectory", "\"directory\":{\"id\":\"d1\",\"name\":\"Ann\",\"child\":[{\"id\":\"d2\",\"isDir\":true},"
                + "{\"id\":\"s1\",\"title\":\"One\",\"size\":3000000000}]}");
        MusicDirectory dir = SubsonicResponse.parseMusicDirectory(await(cb -> api.getMusicDirectory("d1", cb)));
        assertEquals("d1", q(last("getMusicDirectory"), "id"));
        // The child flagged isDir is left out, so only the one song remains.
        assertEquals(1, dir.getSongs().size());
        assertEquals(3000000000L, dir.getSongs().get(0).getSize());
    }

    @Test
    public void artistAndAlbum() throws Exception {
        reply("getArtist", "\"artist\":{\"id\":\"a1\",\"name\":\"Ann\",\"album\":[{\"id\":\"al1\",\"name\":\"First\",\"year\":2001}]}");
        Artist artist = SubsonicResponse.parseArtist(await(cb -> api.getArtist("a1", cb)));
        assertEquals("a1", q(last("getArtist"), "id"));
        assertEquals(2001, artist.getAlbums().get(0).getYear());

        reply("getAlbum", "\"album\":{\"id\":\"al1\",\"name\":\"First\",\"artist\":\"Ann\",\"song\":" + songs(2) + "}");
        Album album = SubsonicResponse.parseAlbum(await(cb -> api.getAlbum("al1", cb)));
        assertEquals("al1", q(last("getAlbum"), "id"));
        assertEquals("Song 1", album.getSongs().get(1).getTitle());
        // A failed status on getAlbum makes parseAlbum return null rather than throw.
        replies.put("getAlbum", failed("Album not found"));
        assertNull(SubsonicResponse.parseAlbum(await(cb -> api.getAlbum("none", cb))));
    }

    @Test
    public void albumListPages() throws Exception {
        reply("getAlbumList2", "\"albumList2\":{\"album\":[{\"id\":\"al1\",\"name\":\"First\",\"coverArt\":\"c1\"}]}");
        List<Album> albums = SubsonicResponse.parseAlbumList2(await(cb -> api.getAlbumList2("newest", 20, 40, cb)));
        RecordedRequest r = last("getAlbumList2");
        // Arguments go type, size, offset, so the call with 20 and 40 must send size=20 and
        // offset=40.
        assertEquals("newest 20 40", q(r, "type") + " " + q(r, "size") + " " + q(r, "offset"));
        assertEquals("c1", albums.get(0).getCoverArt());
    }

    @Test
    public void searchEncodesQueryAndKeepsSongs() throws Exception {
        // The artist hit is dropped because parseSearchResult3 keeps only songs, so two songs give
        // a list of two.
        reply("search3", "\"searchResult3\":{\"artist\":[{\"id\":\"a1\"}],\"song\":" + songs(2) + "}");
        List<Song> found = SubsonicResponse.parseSearchResult3(await(cb -> api.search3("AC/DC & Co", cb)));
        // The query's slash and ampersand must survive encoding as one value instead of splitting
        // into extra parameters.
        assertEquals("AC/DC & Co", q(last("search3"), "query"));
        assertEquals(2, found.size());
        // An empty searchResult3 object yields an empty list, not null.
        reply("search3", "\"searchResult3\":{}");
        assertTrue(SubsonicResponse.parseSearchResult3(await(cb -> api.search3("none", cb))).isEmpty());
    }

    @Test
    public void playlists() throws Exception {
        reply("getPlaylists", "\"playlists\":{\"playlist\":[{\"id\":\"p1\",\"name\":\"Mix\",\"songCount\":2,\"duration\":120}]}");
        assertEquals(120, SubsonicResponse.parsePlaylists(await(api::getPlaylists)).get(0).getDuration());
        reply("getPlaylist", "\"playlist\":{\"id\":\"p1\",\"name\":\"Mix\",\"entry\":" + songs(2) + "}");
        Playlist pl = SubsonicResponse.parsePlaylist(await(cb -> api.getPlaylist("p1", cb)));
        // Entries keep server order: of two songs, the second has id s1.
        assertEquals("s1", pl.getEntries().get(1).getId());

        await(cb -> api.createPlaylist("New & Old", cb));
        assertEquals("New & Old", q(last("createPlaylist"), "name"));
        // Lists are sent as repeated parameters, so queryParameterValues returns both ids and both
        // indexes in order. The u check shows that credentials ride along on write calls too.
        await(cb -> api.updatePlaylist("p1", Arrays.asList("s1", "s2"), Arrays.asList("0", "2"), cb));
        HttpUrl update = last("updatePlaylist").getRequestUrl();
        assertEquals("p1 [s1, s2] [0, 2] alice", update.queryParameter("playlistId") + " " + update.queryParameterValues("songIdToAdd")
                + " " + update.queryParameterValues("songIndexToRemove") + " " + update.queryParameter("u"));
        await(cb -> api.deletePlaylist("p1", cb));
        assertEquals("p1", q(last("deletePlaylist"), "id"));
    }

    @Test
    public void stars() throws Exception {
        await(cb -> api.star("s1", cb));
        assertEquals("s1", q(last("star"), "id"));
        await(cb -> api.unstar("s2", cb));
        assertEquals("s2", q(last("unstar"), "id"));
        reply("getStarred2", "\"starred2\":{\"album\":[{\"id\":\"al1\"}],\"song\":" + songs(1) + "}");
        assertEquals("s0", SubsonicResponse.parseStarred2(await(api::getStarred2)).get(0).getId());
    }

    @Test
    public void scrobbleAndServerLyrics() throws Exception {
        await(cb -> api.scrobble("s1", cb));
        // Scrobbling sends the song id together with submission=true.
        assertEquals("s1 true", q(last("scrobble"), "id") + " " + q(last("scrobble"), "submission"));

        reply("getLyrics", "\"lyrics\":{\"artist\":\"Ann\",\"title\":\"One\",\"value\":\"la la\"}");
        assertEquals("la la", SubsonicResponse.parseLyrics(await(cb -> api.getLyrics("Ann", "One", cb))));
        assertEquals("Ann One", q(last("getLyrics"), "artist") + " " + q(last("getLyrics"), "title"));
        // An empty reply body makes parseLyrics return an empty string, and a null artist is left
        // out of the query.
        reply("getLyrics", "");
        assertEquals("", SubsonicResponse.parseLyrics(await(cb -> api.getLyrics(null, "", cb))));
        assertNull(q(last("getLyrics"), "artist"));
    }

    @Test
    public void streamAndCoverUrls() {
        // Built locally: the id with a space decodes back unchanged, and without a bitrate
        // argument no maxBitRate is added.
        HttpUrl stream = HttpUrl.get(api.getStreamUrl("s 1"));
        assertEquals("/rest/stream.view s 1 null", stream.encodedPath() + " " + stream.queryParameter("id") + " " + stream.queryParameter("maxBitRate"));
        assertEquals("alice", stream.queryParameter("u"));
        assertEquals("128", HttpUrl.get(api.getStreamUrl("s1", 128)).queryParameter("maxBitRate"));
        // A bitrate or size of 0 leaves the parameter out instead of sending 0.
        assertNull(HttpUrl.get(api.getStreamUrl("s1", 0)).queryParameter("maxBitRate"));
        HttpUrl cover = HttpUrl.get(api.getCoverArtUrl("c1", 300));
        assertEquals("/rest/getCoverArt.view c1 300", cover.encodedPath() + " " + cover.queryParameter("id") + " " + cover.queryParameter("size"));
        assertNull(HttpUrl.get(api.getCoverArtUrl("c1", 0)).queryParameter("size"));
    }

    @Test
    public void proxyPlaylistCoverAndLyrics() throws Exception {
        // The expected URL is built from the vellaren.proxy system property, so the assertion
        // depends on that property being set.
        String base = System.getProperty("vellaren.proxy");
        // The space in the id is encoded form-style as +, and an empty id gives null instead of a
        // URL.
        assertEquals(base + "/plcover?key=YOUR_PROXY_KEY&id=p+1", api.getProxyPlaylistCoverUrl("p 1"));
        assertNull(api.getProxyPlaylistCoverUrl(""));

        replies.put("lyrics", new okhttp3.mockwebserver.MockResponse().setBody("{\"status\":\"ok\",\"plain\":\"la\"}"));
        // The proxy body is passed back unparsed. The null title is sent as an empty value, which
        // is why two spaces separate the artist and the key in the expected string.
        assertEquals("{\"status\":\"ok\",\"plain\":\"la\"}", await(cb -> api.getLyricsViaProxy("AC/DC", null, cb)));
        assertEquals("AC/DC  YOUR_PROXY_KEY", q(last("lyrics"), "artist") + " " + q(last("lyrics"), "title") + " " + q(last("lyrics"), "key"));
        replies.put("lyrics", new okhttp3.mockwebserver.MockResponse().setResponseCode(404));
        // A non-success proxy status reaches the callback as an error string carrying the code,
        // not as an exception.
        assertEquals("error: proxy lyrics http 404", await(cb -> api.getLyricsViaProxy("Ann", "One", cb)));
    }
}
