/*
 * Drives the main content fragment in a started app against a mock server. Canned replies per API
 * method feed the home rows, album, artist, playlist and search views. The tests then check the
 * rendered list, the empty text, the starred marks, song changes from flings, and the now-playing
 * lyrics panel. Replies that start-up requests must see are queued before startApp; the others are
 * queued afterwards. Since results arrive later than the call that asks for them, each step waits
 * on a visible condition before asserting. Recorded requests are read back to check which method
 * and which query values were sent.
 */
package com.vellaren.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellaren.AppTest;
import com.vellaren.R;
import com.vellaren.model.Artist;
import com.vellaren.model.Playlist;
import com.vellaren.model.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ContentFragmentTest extends AppTest {

    /**
     * One album, al1 by Ann, returned by every album-list request.
     */
    private static final String ALBUMS = "\"albumList2\":{\"album\":[{\"id\":\"al1\",\"name\":\"First\",\"artist\":\"Ann\"}]}";
    /**
     * Left open after the song key: callers append a song array and the closing brace, as in ALBUM
     * + songs(3) + "}".
     */
    private static final String ALBUM = "\"album\":{\"id\":\"al1\",\"name\":\"First\",\"artist\":\"Ann\",\"song\":";

    private RecyclerView list() {
        return view(R.id.recycler_view);
    }

    /**
     * Item count of the main list's adapter, so it counts the rows the list holds rather than the
     * rows laid out on screen.
     */
    private int shown() {
        return list().getAdapter().getItemCount();
    }

    @Test
    public void homeRowsFillAndAlbumOpensItsSongs() {
        // Both replies are queued before start-up because the home rows ask for album lists as
        // soon as the app starts.
        reply("getAlbumList2", ALBUMS);
        reply("getAlbum", ALBUM + songs(3) + "}");
        startApp(true);
        RecyclerView random = view(R.id.rv_random);
        // Random is the last of the four list types requested, so once its row holds the album,
        // all four requests have been recorded.
        until(() -> random.getAdapter().getItemCount() == 1);
        List<String> types = new ArrayList<>();
        // Collects the type query of each album-list request in the order the server received it,
        // skipping other methods.
        for (int i = 0; i < requests.size(); i++) {
            if (method(requests.get(i)).equals("getAlbumList2")) types.add(q(requests.get(i), "type"));
        }
        assertEquals(Arrays.asList("newest", "recent", "frequent", "random"), types);

        // Tapping the first album in the newest row loads that album. Its three songs fill the
        // list, the title joins album name and artist, and the home content is hidden.
        row(view(R.id.rv_newest), 0).performClick();
        until(() -> shown() == 3);
        assertEquals("First - Ann", text(R.id.tv_title));
        assertEquals(View.GONE, view(R.id.home_content_include).getVisibility());
    }

    @Test
    public void artistShowsItsFirstAlbum() {
        reply("getArtist", "\"artist\":{\"id\":\"a1\",\"name\":\"Ann\",\"album\":[{\"id\":\"al1\"},{\"id\":\"al2\"}]}");
        reply("getAlbum", ALBUM + songs(2) + "}");
        startApp(true);
        Artist artist = new Artist();
        artist.setId("a1");
        artist.setName("Ann");
        // The artist reply lists two albums, al1 and al2. Only the first is fetched, as the id on
        // the last getAlbum request shows.
        fragment.showArtistDetail(artist);
        until(() -> shown() == 2);
        assertEquals("al1", q(last("getAlbum"), "id"));
    }

    @Test
    public void playlistShowsSongsEmptyTextOrError() {
        startApp(true);
        Playlist playlist = new Playlist();
        playlist.setId("p1");
        // The getPlaylist reply is replaced before each call, so each showPlaylistDetail sees the
        // reply set just before it.
        reply("getPlaylist", "\"playlist\":{\"id\":\"p1\",\"name\":\"Mix\",\"entry\":" + songs(2) + "}");
        fragment.showPlaylistDetail(playlist);
        until(() -> shown() == 2 && list().getVisibility() == View.VISIBLE);

        // Without an entry array the playlist counts as empty: the empty text shows and the list
        // is hidden.
        reply("getPlaylist", "\"playlist\":{\"id\":\"p1\",\"name\":\"Mix\"}");
        fragment.showPlaylistDetail(playlist);
        until(() -> text(R.id.tv_empty).equals("播放列表为空"));
        assertEquals(View.GONE, list().getVisibility());

        // Put straight into replies to send a bare 500 status, and the empty text then carries
        // that HTTP code.
        replies.put("getPlaylist", new MockResponse().setResponseCode(500));
        fragment.showPlaylistDetail(playlist);
        until(() -> text(R.id.tv_empty).equals("加载失败: HTTP 500"));
    }

    @Test
    public void searchShowsSongsOrNoResults() {
        startApp(true);
        reply("search3", "\"searchResult3\":{\"song\":" + songs(2) + "}");
        ((TextView) view(R.id.et_search)).setText("Song");
        // The search sends the field's text as the query value, and the two returned songs fill
        // the list.
        view(R.id.btn_search).performClick();
        until(() -> shown() == 2);
        assertEquals("Song", q(last("search3"), "query"));

        // A result with no song key shows the no-results text instead of rows.
        reply("search3", "\"searchResult3\":{}");
        view(R.id.btn_search).performClick();
        until(() -> text(R.id.tv_empty).equals("没有找到歌曲"));
    }

    @Test
    public void songListPagesPlaysTappedSongAndMarksIt() {
        startApp(true);
        // 120 songs are paged 50 at a time: 50 rows at first, and scrolling far past the end adds
        // the next 50, making 100.
        fragment.showSearchResults(songList(120));
        assertEquals(50, shown());
        row(list(), 0);
        list().scrollBy(0, 100000);
        until(() -> shown() == 100);

        // Tapping row 2 hands the whole 120-song list to the service, not only the 100 loaded
        // rows, at index 2. That row's title then turns the playing colour while row 1 keeps the
        // primary text colour.
        row(list(), 2).performClick();
        assertEquals(120, service.getPlaylist().size());
        assertEquals(2, service.getCurrentIndex());
        until(() -> ((TextView) row(list(), 2).findViewById(R.id.tv_song_title)).getCurrentTextColor()
                == activity.getResources().getColor(R.color.playing));
        TextView other = row(list(), 1).findViewById(R.id.tv_song_title);
        assertEquals(activity.getResources().getColor(R.color.text_primary), other.getCurrentTextColor());
    }

    private TextView star(int position) {
        return row(list(), position).findViewById(R.id.tv_star);
    }

    @Test
    public void starControlStarsAndUnstars() {
        // The starred reply holds one song, s0, so row 0 starts marked and row 1 does not.
        reply("getStarred2", "\"starred2\":{\"song\":" + songs(1) + "}");
        startApp(true);
        // Waits for the first request to reach the server before the list is shown.
        until(() -> requests.size() > 0);
        fragment.showSearchResults(songList(2));
        until(() -> star(0).getText().toString().equals("★ 已收藏"));
        assertEquals("☆ 收藏", star(1).getText().toString());

        // Each tap flips the row's mark and sends star or unstar with that song's id: s1 is
        // starred, then s0 unstarred.
        star(1).performClick();
        until(() -> star(1).getText().toString().equals("★ 已收藏"));
        assertEquals("s1", q(last("star"), "id"));
        star(0).performClick();
        until(() -> star(0).getText().toString().equals("☆ 收藏"));
        assertEquals("s0", q(last("unstar"), "id"));
    }

    /**
     * Sends a down, a halfway move and an up along one horizontal line, 20 ms apart, to the
     * content root. It then runs the main looper's pending tasks so the song change is done before
     * the caller asserts.
     */
    private void fling(float fromX, float toX, float y) {
        View root = view(R.id.content_root);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flingLeftPlaysNextAndRightPrevious() {
        startApp(true);
        // Three songs play from index 1. A fling from x 400 to 50 moves left and plays the next
        // song (1 to 2), and 50 to 400 moves right and goes back to 1.
        service.playAll(songList(3), 1);
        fling(400, 50, 300);
        assertEquals(2, service.getCurrentIndex());
        fling(50, 400, 300);
        assertEquals(1, service.getCurrentIndex());
    }

    /** A fling (or a tap, with toX == fromX) over the middle of v, dispatched to the root at v's real coordinates. */
    private void swipe(View v, float fromX, float toX) {
        // Idles first so pending layout has run and v's position is current before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2], root = new int[2];
        v.getLocationInWindow(at);
        view(R.id.content_root).getLocationInWindow(root);
        // y is v's window top minus the root's window top plus half v's height, which is v's
        // middle in root coordinates. For example, a row at window y 300 under a root at 100 with
        // height 80 gives 240.
        fling(fromX, toX, at[1] - root[1] + v.getHeight() / 2f);
    }

    /**
     * Fixed screen qualifiers, so the rows and panel views get sizes and positions that swipe can
     * aim at.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void flingsOverTheSongListAndTheNowPlayingPanelChangeTheSong() {
        startApp(true);
        fragment.showSearchResults(songList(3));
        shadowOf(Looper.getMainLooper()).idle();
        // Equal start and end x act as a tap on row 1, which plays index 1. A left fling over row
        // 0 then plays the next song, index 2.
        swipe(list().getChildAt(1), 100, 100);
        assertEquals(1, service.getCurrentIndex());
        swipe(list().getChildAt(0), 400, 50);
        assertEquals(2, service.getCurrentIndex());
        // With the now-playing panel open, a right fling over the cover goes back to 1 and a left
        // fling over the lyrics goes on to 2. The panel stays open until a plain tap on the cover
        // closes it.
        view(R.id.tv_now_playing).performClick();
        swipe(view(R.id.iv_lyrics_cover), 50, 400);
        assertEquals(1, service.getCurrentIndex());
        swipe(view(R.id.lyrics_scroll), 400, 50);
        assertEquals(2, service.getCurrentIndex());
        assertTrue(fragment.isShowingLyrics());
        swipe(view(R.id.iv_lyrics_cover), 100, 100);
        assertFalse(fragment.isShowingLyrics());
    }

    private String lyrics() {
        return text(R.id.tv_lyrics_text);
    }

    /** The line drawn in the current line's colour. */
    private String currentLine() {
        // Scans the lyrics text's foreground colour spans for the one in the highlight colour and
        // returns the text it covers, or null when no line carries it.
        android.text.Spanned text = (android.text.Spanned) ((TextView) view(R.id.tv_lyrics_text)).getText();
        for (android.text.style.ForegroundColorSpan span : text.getSpans(0, text.length(), android.text.style.ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == 0xFF16C47F) return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
        }
        return null;
    }

    @Test
    public void nowPlayingShowsCoverAndLyricsThenRestoresView() throws Exception {
        startApp(true);
        Song song = songList(1).get(0);
        // Only this Song object carries the cover id; showSearchResults gets a fresh list.
        song.setCoverArt("c0");
        fragment.showSearchResults(songList(1));
        replies.put("cover", new MockResponse().setBody(new okio.Buffer().write(png())));
        replies.put("lyrics", new MockResponse().setBody(
                "{\"status\":\"ok\",\"syncedLyrics\":\"[00:01.00]one\\n[00:05.00]two\\n[00:09.00]three\",\"plain\":\"one two three\"}"));
        // At 6000 ms the stamps at 1 s, 5 s and 9 s make two the current line, shown between one
        // and three.
        fragment.toggleNowPlaying(song, 6000);
        assertEquals(View.VISIBLE, view(R.id.lyrics_panel_include).getVisibility());
        assertEquals("Song 0 Ann", text(R.id.tv_lyrics_song) + " " + text(R.id.tv_lyrics_artist));
        until(() -> lyrics().startsWith("one\n\ntwo\n\nthree"));
        assertEquals("two", currentLine());
        // The lyrics request carries the artist, the title and the configured key as query values.
        assertEquals("Ann Song 0 YOUR_PROXY_KEY", q(last("lyrics"), "artist") + " " + q(last("lyrics"), "title") + " " + q(last("lyrics"), "key"));
        ImageView cover = view(R.id.iv_lyrics_cover);
        until(() -> cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals("c0", q(last("cover"), "id"));
        // At 9500 ms three is current; with no line after it, the text shrinks to the previous and
        // current lines.
        fragment.updateLyricsProgress(9500);
        assertEquals("two\n\nthree", lyrics());
        assertEquals("three", currentLine());

        // Toggling again for the same song closes the panel and brings the song list back.
        fragment.toggleNowPlaying(song, 0);
        assertFalse(fragment.isShowingLyrics());
        assertEquals(View.GONE, view(R.id.lyrics_panel_include).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.song_list_container).getVisibility());

        // With empty synced lyrics, the plain text is shown as it is.
        replies.put("lyrics", new MockResponse().setBody("{\"status\":\"ok\",\"syncedLyrics\":\"\",\"plain\":\"just words\"}"));
        fragment.showNowPlaying(song, 0);
        until(() -> lyrics().equals("just words"));
        // A not_found status shows the no-lyrics view and hides the lyrics text.
        replies.put("lyrics", new MockResponse().setBody("{\"status\":\"not_found\"}"));
        fragment.showNowPlaying(song, 0);
        until(() -> view(R.id.tv_no_lyrics).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.tv_lyrics_text).getVisibility());
    }

    @Test
    public void syncedLinesPastTheFirstMinuteLightUpInTime() {
        startApp(true);
        replies.put("lyrics", new MockResponse().setBody(
                "{\"status\":\"ok\",\"syncedLyrics\":\"[00:30.00]early\\n[01:05.00]late\\n[01:10.50]last\"}"));
        // 66000 ms is 1:06. Minutes count, so 01:05.00 is 65000 ms, which makes late current, with
        // early and last as its neighbours.
        fragment.showNowPlaying(songList(1).get(0), 66000);
        until(() -> lyrics().startsWith("early\n\nlate"));
        assertEquals("early\n\nlate\n\nlast", lyrics());
        assertEquals("late", currentLine());
    }

    @Test
    public void syncedLinesBeforeTheFirstStampShowTheIntro() {
        startApp(true);
        replies.put("lyrics", new MockResponse().setBody(
                "{\"status\":\"ok\",\"syncedLyrics\":\"[00:05.00]one\\n[00:09.00]two\\n[00:12.00]three\"}"));
        // At 1000 ms no stamp has passed yet (the first is 5 s), so an intro line takes the
        // current slot, followed by the first two lines.
        fragment.showNowPlaying(songList(1).get(0), 1000);
        until(() -> lyrics().startsWith("♪ 前奏"));
        assertEquals("♪ 前奏\n\none\n\ntwo", lyrics());
    }

    /**
     * Encodes a 4 by 4 bitmap as PNG bytes, served as a cover body that decodes into a
     * BitmapDrawable.
     */
    static byte[] png() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
