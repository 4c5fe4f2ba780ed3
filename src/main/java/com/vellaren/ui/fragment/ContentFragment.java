/*
 * Drives one content area that switches between a home screen of four horizontal album rows, a
 * song list (album, artist, playlist or search results) and a lyrics panel for the playing song.
 * Each server request goes through the SubsonicApi singleton. Its callbacks check that the
 * fragment is still attached, move to the UI thread with runOnUiThread, parse the reply with
 * SubsonicResponse and hand the result to an adapter. The host activity supplies listeners for
 * playing a song, adding a song to a playlist and changing track, and a horizontal fling over the
 * content calls the track listener. The flags showingHome and showingLyrics, plus the visibility
 * saved before the lyrics open, decide which view comes back. Lyrics are fetched as JSON, parsed
 * into time-sorted line lists and redrawn as a short window each time the host pushes a playback
 * position.
 */
package com.vellaren.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellaren.R;
import com.vellaren.api.SubsonicApi;
import com.vellaren.api.SubsonicResponse;
import com.vellaren.model.Album;
import com.vellaren.model.Artist;
import com.vellaren.model.Playlist;
import com.vellaren.model.Song;
import com.vellaren.ui.adapter.HomeAlbumAdapter;
import com.vellaren.ui.adapter.SongAdapter;
import com.vellaren.util.BitmapHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * View fields are only found in onViewCreated, so the show methods expect it to have run; the home
 * include, lyrics panel and content root may be missing from the layout and are checked before
 * use.
 */
public class ContentFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Backs the song list; the list it holds is what onPlaySong receives, so the position from a
     * click indexes into that same list.
     */
    private SongAdapter songAdapter;
    private ProgressBar progressBar;
    private TextView emptyText;
    private TextView titleText;

    /**
     * Each listener stays null until the host calls its setter, and every use checks for null, so
     * an unset listener turns the matching click or swipe into a no-op.
     */
    private OnSongPlayListener playListener;
    private OnAddToPlaylistListener addToPlaylistListener;
    private OnGestureTrackListener gestureTrackListener;

    /**
     * Gets the clicked song together with the adapter's whole current list and the row's index in
     * it.
     */
    public interface OnSongPlayListener {
        void onPlaySong(Song song, List<Song> songs, int position);
    }

    /**
     * Called from the fling handler: a right-to-left swipe gives onNextTrack and a left-to-right
     * swipe gives onPrevTrack.
     */
    public interface OnGestureTrackListener {
        void onNextTrack();
        void onPrevTrack();
    }

    /**
     * Fired by a long press on a song row.
     */
    public interface OnAddToPlaylistListener {
        void onAddToPlaylist(Song song);
    }

    public void setOnSongPlayListener(OnSongPlayListener l) {
        playListener = l;
    }

    public void setOnGestureTrackListener(OnGestureTrackListener l) {
        gestureTrackListener = l;
    }

    public void setOnAddToPlaylistListener(OnAddToPlaylistListener l) {
        addToPlaylistListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container; all lookups and wiring are done later in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_content, container, false);
    }

    /**
     * One detector is shared by the root, the lyrics panel, its scroll view and the song list, so
     * a horizontal fling over any of them changes track.
     */
    private GestureDetector gestureDetector;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("ContentFragment", "=== onViewCreated() called, homeContent=" + (view.findViewById(R.id.home_content_include) != null));
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyText = view.findViewById(R.id.tv_empty);
        titleText = view.findViewById(R.id.tv_title);

        // 歌曲列表容器（用于显示/隐藏）
        songListContainer = view.findViewById(R.id.song_list_container);

        // 首页内容区
        homeContent = view.findViewById(R.id.home_content_include);
        // The four album rows are only looked up when the home include exists, and otherwise stay
        // null.
        if (homeContent != null) {
            // 获取各分区的 RecyclerView
            rvNewest = homeContent.findViewById(R.id.rv_newest);
            rvRecent = homeContent.findViewById(R.id.rv_recent);
            rvFrequent = homeContent.findViewById(R.id.rv_frequent);
            rvRandom = homeContent.findViewById(R.id.rv_random);
        }

        // 歌词面板
        lyricsPanel = view.findViewById(R.id.lyrics_panel_include);
        // A tap anywhere on the panel closes the lyrics through hideLyrics.
        if (lyricsPanel != null) {
            lyricsText = lyricsPanel.findViewById(R.id.tv_lyrics_text);
            noLyricsText = lyricsPanel.findViewById(R.id.tv_no_lyrics);
            lyricsScroll = lyricsPanel.findViewById(R.id.lyrics_scroll);
            lyricsCover = lyricsPanel.findViewById(R.id.iv_lyrics_cover);
            lyricsSong = lyricsPanel.findViewById(R.id.tv_lyrics_song);
            lyricsArtist = lyricsPanel.findViewById(R.id.tv_lyrics_artist);

            // 点击歌词面板关闭
            lyricsPanel.setOnClickListener(v -> hideLyrics());
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        songAdapter = new SongAdapter(new SongAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(Song song, int position) {
                if (playListener != null) {
                    // Passes the adapter's live list, not a copy made here, so the host sees
                    // whatever the adapter holds at click time.
                    playListener.onPlaySong(song, songAdapter.getSongs(), position);
                }
            }
        });
        songAdapter.setOnStarClickListener(new SongAdapter.OnStarClickListener() {
            @Override
            public void onStarClick(final Song song, final int position, final boolean isStarred) {
                // The adapter reports the star state the row currently shows; toggleStar sends the
                // opposite request.
                toggleStar(song, position, isStarred);
            }
        });
        songAdapter.setOnSongLongClickListener(new SongAdapter.OnSongLongClickListener() {
            @Override
            public void onSongLongClick(Song song, int position) {
                if (addToPlaylistListener != null) {
                    addToPlaylistListener.onAddToPlaylist(song);
                }
            }
        });
        recyclerView.setAdapter(songAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Only downward scrolls (dy > 0) can trigger paging; upward or horizontal moves
                // return at once.
                if (dy <= 0) return;

                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                int lastVisible = lm.findLastVisibleItemPosition();

                // Pages in more songs once the last visible row is within five of the end, and
                // only while the adapter reports more. Example: with 50 items, reaching row 45 (50
                // - 5) triggers loadMore.
                if (lastVisible >= songAdapter.getItemCount() - 5 && songAdapter.hasMore()) {
                    // Posting runs loadMore after the scroll callback returns, because
                    // RecyclerView does not allow adapter change notifications from inside a
                    // scroll callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            songAdapter.loadMore();
                        }
                    });
                }
            }
        });

        // 设置首页 Adapter
        HomeAlbumAdapter.OnAlbumClickListener clickListener = new HomeAlbumAdapter.OnAlbumClickListener() {
            @Override
            public void onAlbumClick(Album album, int position) {
                // 先隐藏首页，再显示专辑
                hideHome();
                showAlbumDetail(album);
            }
        };
        // The adapters are created even without the home include, so loadHomeData can still fill
        // them.
        newestAdapter = new HomeAlbumAdapter(clickListener);
        recentAdapter = new HomeAlbumAdapter(clickListener);
        frequentAdapter = new HomeAlbumAdapter(clickListener);
        randomAdapter = new HomeAlbumAdapter(clickListener);

        // 配置 RecyclerView
        if (rvNewest != null) {
            // The check on rvNewest stands for all four rows, so the layout has to provide them
            // together.
            setupHorizontalRecyclerView(rvNewest, newestAdapter);
            setupHorizontalRecyclerView(rvRecent, recentAdapter);
            setupHorizontalRecyclerView(rvFrequent, frequentAdapter);
            setupHorizontalRecyclerView(rvRandom, randomAdapter);
        }

        // 设置手势检测（左右滑动切歌）
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // Distances are compared in raw pixels and speeds in pixels per second, not in
            // density-independent units.
            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector can hand over a null start event when it missed the down event;
                // then no swipe is decided.
                if (e1 == null || e2 == null) return false;
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                // A fling counts only when it is more horizontal than vertical, travels over 100
                // px and moves faster than 100 px/s. Example: diffX = -150, diffY = 40 and
                // velocityX = -800 pass every test, and the negative diffX means next track.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (gestureTrackListener != null) {
                        if (diffX < 0) {
                            gestureTrackListener.onNextTrack();
                            if (getContext() != null) Toast.makeText(getContext(), "下一首", Toast.LENGTH_SHORT).show();
                        } else {
                            gestureTrackListener.onPrevTrack();
                            if (getContext() != null) Toast.makeText(getContext(), "上一首", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The fling is reported as handled even with no listener set, so over the song
                    // list it is still intercepted.
                    return true;
                }
                return false;
            }
        });
        // 在根布局上设置触摸监听
        View.OnTouchListener swipeListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // The root may be absent from the layout; then only the panel and the list react to
        // swipes.
        View rootView = view.findViewById(R.id.content_root);
        if (rootView != null) {
            rootView.setOnTouchListener(swipeListener);
        }
        // The panel and the song list take the touch before the root does, so they feed the
        // detector too. Over the list only a fling that the detector acts on is intercepted, and the
        // row under the finger then gets no click.
        if (lyricsPanel != null) {
            lyricsPanel.setOnTouchListener(swipeListener);
            lyricsScroll.setOnTouchListener(swipeListener);
        }
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return gestureDetector.onTouchEvent(e);
            }
        });

        // 如果首页视图已经就绪但首页还没显示，主动触发一次
        if (!showingHome && homeContent != null && getActivity() != null) {
            Log.d("ContentFragment", "onViewCreated: retrying showHome() since view is now ready");
            showHome();
        }
    }

    /**
     * The adapter's star flag changes only after the server confirms, and it is found by song id
     * rather than by row; a failed request leaves the row as it was and only shows a toast.
     */
    private void toggleStar(final Song song, final int position, final boolean isCurrentlyStarred) {
        SubsonicApi.ApiCallback callback = new SubsonicApi.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                final FragmentActivity activity = getActivity();
                // A reply that arrives after the fragment is detached is dropped, with no UI
                // change.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        songAdapter.updateStarStatus(song.getId(), !isCurrentlyStarred);
                        Toast.makeText(getContext(), !isCurrentlyStarred ? "已收藏" : "已取消收藏", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(String error) {
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        if (isCurrentlyStarred) {
            SubsonicApi.getInstance().unstar(song.getId(), callback);
        } else {
            SubsonicApi.getInstance().star(song.getId(), callback);
        }
    }

    /**
     * Called before onViewCreated, the ids are dropped because the adapter does not exist yet.
     */
    public void setStarredIds(Set<String> ids) {
        if (songAdapter != null) {
            songAdapter.setStarredIds(ids);
        }
    }

    private View songListContainer;
    private View homeContent;
    /**
     * Set by showHome and cleared by hideHome; onViewCreated reads it to decide whether to retry
     * showHome.
     */
    private boolean showingHome = false;

    // 首页 RecyclerView
    private RecyclerView rvNewest, rvRecent, rvFrequent, rvRandom;
    private HomeAlbumAdapter newestAdapter, recentAdapter, frequentAdapter, randomAdapter;

    private void setupHorizontalRecyclerView(RecyclerView rv, HomeAlbumAdapter adapter) {
        rv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(adapter);
        // Turns off nested scrolling for the row, so it does not pass its scrolls to a scrolling
        // parent.
        rv.setNestedScrollingEnabled(false);
    }

    /** Show home view, hide song list */
    public void showHome() {
        Log.d("ContentFragment", "=== showHome() called, homeContent=" + (homeContent != null) + ", activity=" + (getActivity() != null));
        if (homeContent == null) {
            // showingHome stays false here, which is what lets onViewCreated retry later.
            Log.d("ContentFragment", "showHome() -> homeContent is null, EARLY RETURN");
            return;
        }
        showingHome = true;
        showingLyrics = false;
        songListContainer.setVisibility(View.GONE);
        homeContent.setVisibility(View.VISIBLE);
        if (lyricsPanel != null) lyricsPanel.setVisibility(View.GONE);
        loadHomeData();
    }

    /** Hide home view, show song list (keeps data loaded) */
    public void hideHome() {
        // Does nothing without the home include; otherwise the list shows whatever the adapter
        // last held.
        if (homeContent == null) return;
        showingHome = false;
        homeContent.setVisibility(View.GONE);
        songListContainer.setVisibility(View.VISIBLE);
    }

    public boolean isShowingHome() {
        return showingHome;
    }

    private void loadHomeData() {
        Log.d("ContentFragment", "=== loadHomeData() entered ===");
        Log.d("ContentFragment", "isConfigured=" + SubsonicApi.getInstance().isConfigured());
        Log.d("ContentFragment", "getActivity()=" + (getActivity() != null));
        Log.d("ContentFragment", "homeContent=" + (homeContent != null));
        Log.d("ContentFragment", "rvNewest=" + (rvNewest != null) + " rvRecent=" + (rvRecent != null) + " rvFrequent=" + (rvFrequent != null) + " rvRandom=" + (rvRandom != null));
        Log.d("ContentFragment", "newestAdapter=" + (newestAdapter != null) + " recentAdapter=" + (recentAdapter != null));
        // With no server configured, or once detached, nothing is requested and the rows keep the
        // albums they already have.
        if (!SubsonicApi.getInstance().isConfigured()) {
            Log.d("ContentFragment", "loadHomeData() -> NOT CONFIGURED, returning");
            return;
        }
        if (getActivity() == null) {
            Log.d("ContentFragment", "loadHomeData() -> activity is null, returning");
            return;
        }
        Log.d("ContentFragment", "loadHomeData() -> starting serial chain: newest");
        // 串行加载：上一个完成后再加载下一个
        loadAlbumSectionWithCallback("newest", newestAdapter, new Runnable() {
            @Override
            public void run() {
                loadAlbumSectionWithCallback("recent", recentAdapter, new Runnable() {
                    @Override
                    public void run() {
                        loadAlbumSectionWithCallback("frequent", frequentAdapter, new Runnable() {
                            @Override
                            public void run() {
                                // Passing null ends the chain after the random row.
                                loadAlbumSectionWithCallback("random", randomAdapter, null);
                            }
                        });
                    }
                });
            }
        });
    }

    /** 加载某个 section，成功或失败后都调用 onComplete（用于串行链式调用） */
    private void loadAlbumSectionWithCallback(final String type, final HomeAlbumAdapter adapter, final Runnable onComplete) {
        Log.d("ContentFragment", "loadAlbumSectionWithCallback() -> calling getAlbumList2 type=" + type);
        SubsonicApi.getInstance().getAlbumList2(type, 10, 0, new SubsonicApi.ApiCallback() {
            @Override
            public void onSuccess(final String response) {
                Log.d("ContentFragment", "getAlbumList2.onSuccess: type=" + type + ", len=" + response.length());
                final FragmentActivity activity = getActivity();
                // If the fragment is detached when a reply arrives, onComplete never runs, so the
                // rest of the chain stops here.
                if (activity == null) {
                    Log.d("ContentFragment", "onSuccess: activity null for type=" + type);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Parsing happens on the UI thread, and a null result is handed to the
                        // adapter unchanged.
                        List<Album> albums = SubsonicResponse.parseAlbumList2(response);
                        Log.d("ContentFragment", "parsed " + (albums != null ? albums.size() : 0) + " albums for type=" + type);
                        adapter.setAlbums(albums);
                        if (onComplete != null) {
                            Log.d("ContentFragment", "onSuccess: chaining to next after type=" + type);
                            onComplete.run();
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                Log.e("ContentFragment", "getAlbumList2.onError: type=" + type + ", error=" + error);
                // A failed row keeps its previous albums while the chain still moves on to the
                // next type.
                if (onComplete != null) {
                    Log.d("ContentFragment", "onError: chaining to next after type=" + type);
                    onComplete.run();
                }
            }
        });
    }

    /**
     * Loads one row on its own with no completion step; on error the row is left unchanged and
     * nothing is shown.
     */
    private void loadAlbumSection(String type, final HomeAlbumAdapter adapter) {
        SubsonicApi.getInstance().getAlbumList2(type, 10, 0, new SubsonicApi.ApiCallback() {
            @Override
            public void onSuccess(final String response) {
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Album> albums = SubsonicResponse.parseAlbumList2(response);
                        adapter.setAlbums(albums);
                    }
                });
            }

            @Override
            public void onError(String error) {
                // 首页某个分区加载失败不影响其他分区
            }
        });
    }

    // ==================== 歌词面板 ====================
    private View lyricsPanel;
    /**
     * lyricsText shows either the synced window or the plain text; noLyricsText replaces it when
     * nothing could be shown.
     */
    private TextView lyricsText, noLyricsText;
    private ScrollView lyricsScroll;
    private ImageView lyricsCover;
    private TextView lyricsSong, lyricsArtist;
    /**
     * Turned on by showLyrics or showNowPlaying and turned off by hideLyrics or showHome.
     */
    private boolean showingLyrics = false;
    // 进入歌词前记录 songListContainer/homeContent 的可见性，退出时恢复
    private boolean listVisibleBeforeLyrics = false;
    private boolean homeVisibleBeforeLyrics = false;
    /**
     * lyricTimes and lyricLines are parallel lists of equal length sorted by time; entry i of one
     * matches entry i of the other.
     */
    private List<Long> lyricTimes = new ArrayList<>();
    private List<String> lyricLines = new ArrayList<>();
    /**
     * Index of the line last drawn: -1 before the first timestamp, and -2 right after a load so
     * the next update always redraws.
     */
    private int lyricCurrentIndex = -1;
    // 进入歌词面板时收到的 position，用于异步拉到歌词后立刻画出正确位置
    private int pendingLyricsPosition = 0;

    /**
     * 切换歌词 / 首页显示：
     *   - 当前已经在歌词页 → 退出歌词，恢复原视图（首页 / 歌单 / 搜索结果）
     *   - 当前不在歌词页 → 进入歌词页，显示封面和当前歌曲的歌词
     */
    public void toggleNowPlaying(Song song, int positionMs) {
        if (showingLyrics) {
            // 只关掉歌词，回到之前的视图
            hideLyrics();
        } else {
            showNowPlaying(song, positionMs);
        }
    }

    /** 始终显示"当前正在播放"歌词页（不会做 toggle）。 */
    public void showNowPlaying(Song song, int positionMs) {
        // A null song leaves the panel and views untouched.
        if (song == null) return;

        // 更新信息面板（封面 + 歌名 + 歌手），不管是否已经在显示都刷新
        if (lyricsSong != null) lyricsSong.setText(song.getTitle());
        if (lyricsArtist != null) lyricsArtist.setText(song.getArtist());
        if (lyricsCover != null) {
            String coverId = song.getCoverArt();
            // A missing or empty cover id shows the stock gallery icon instead.
            if (coverId != null && coverId.length() > 0) {
                BitmapHelper.getInstance().loadBitmap(coverId, lyricsCover);
            } else {
                lyricsCover.setImageResource(android.R.drawable.ic_menu_gallery);
            }
        }

        // 第一次进入歌词页时，记下原来背后显示的是什么，hideLyrics 时恢复
        if (!showingLyrics) {
            // Saved only on first entry; once lyrics are up both views are already hidden and
            // would be saved as hidden.
            listVisibleBeforeLyrics = songListContainer != null && songListContainer.getVisibility() == View.VISIBLE;
            homeVisibleBeforeLyrics = homeContent != null && homeContent.getVisibility() == View.VISIBLE;
        }
        if (songListContainer != null) songListContainer.setVisibility(View.GONE);
        if (homeContent != null) homeContent.setVisibility(View.GONE);

        // When the panel exists, showLyrics already sets showingLyrics, so the block below only
        // changes anything without a panel, where it marks lyrics as showing with nothing visible.
        showLyrics(song.getArtist(), song.getTitle(), positionMs);
        if (!showingLyrics) {
            showingLyrics = true;
            if (lyricsPanel != null) lyricsPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refetches lyrics and opens the panel, but unlike showNowPlaying it neither hides the home or
     * list views nor saves their visibility.
     */
    public void showLyrics(String artist, String title, int initialPositionMs) {
        // 保存位置，歌词异步加载回来后立刻用
        pendingLyricsPosition = initialPositionMs;
        if (lyricsPanel == null) return;
        showingLyrics = true;
        lyricsPanel.setVisibility(View.VISIBLE);
        // Placeholder text stays until the reply arrives, and is replaced by the lyrics or by the
        // no-lyrics view.
        lyricsText.setText("加载歌词中...");
        noLyricsText.setVisibility(View.GONE);
        lyricsText.setVisibility(View.VISIBLE);

        // Null artist or title is sent as an empty string, so the request is always made.
        if (artist == null) artist = "";
        if (title == null) title = "";
        SubsonicApi.getInstance().getLyricsViaProxy(artist, title, new SubsonicApi.ApiCallback() {
            @Override
            public void onSuccess(final String response) {
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A false result, whether from bad JSON, a non-ok status or no usable
                        // text, switches to the no-lyrics view.
                        if (!applyLyricsJson(response)) {
                            lyricsText.setVisibility(View.GONE);
                            noLyricsText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lyricsText.setVisibility(View.GONE);
                        noLyricsText.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Returns true when something was shown, and synced lines win over plain text. It clears the
     * previous song's lines first. Resetting lyricCurrentIndex to -2, which no position gives,
     * makes the next progress update redraw, even before the first line.
     */
    private boolean applyLyricsJson(String json) {
        lyricTimes.clear();
        lyricLines.clear();
        lyricCurrentIndex = -2;
        String synced = null;
        String plain = null;
        try {
            JSONObject jo = new JSONObject(json);
            // Only an "ok" status reads the fields, with missing keys read as empty; any other
            // status leaves both null and the method returns false.
            if ("ok".equals(jo.optString("status"))) {
                synced = jo.optString("syncedLyrics", "");
                plain = jo.optString("plain", "");
            }
        } catch (Exception e) {
            // The lists were already cleared above, so a bad reply also removes the previous
            // song's lines.
            return false;
        }
        if (synced != null && synced.trim().length() > 0) {
            try {
                // 简单 LRC 解析：一行可有多个时间戳，共用同一行文本
                Pattern p = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]");
                List<long[]> tmpTimes = new ArrayList<>();
                List<String> tmpLines = new ArrayList<>();
                for (String line : synced.split("\\r?\\n")) {
                    Matcher m = p.matcher(line);
                    // The text is the line with every timestamp removed. Example:
                    // "[00:12.00][01:30.00]Hello" gives "Hello" with two timestamps.
                    String text = p.matcher(line).replaceAll("").trim();
                    boolean matched = false;
                    while (m.find()) {
                        try {
                            long mm = Long.parseLong(m.group(1));
                            double ss = Double.parseDouble(m.group(2));
                            // The minutes group is multiplied by 60000 and the seconds part is
                            // scaled to milliseconds. For "[01:05.5]" this gives 60000 + 5500 =
                            // 65500.
                            long ms = mm * 60000 + (long) (ss * 1000);
                            // The stored index is tmpLines.size() because the line's text is added
                            // only after this loop, so every timestamp on one line points at the
                            // same text entry.
                            tmpTimes.add(new long[]{ms, tmpLines.size()});
                            matched = true;
                        } catch (Exception ignored) {}
                    }
                    if (matched) {
                        // A timestamp with no text, such as an instrumental break, shows a music
                        // note so the line is never blank.
                        tmpLines.add(text.length() == 0 ? "♪" : text);
                    }
                }
                if (!tmpTimes.isEmpty()) {
                    // The comparison avoids subtracting longs into an int. Collections.sort is
                    // stable, so equal times keep their order in the file.
                    Collections.sort(tmpTimes, new Comparator<long[]>() {
                        @Override
                        public int compare(long[] a, long[] b) {
                            return a[0] < b[0] ? -1 : (a[0] == b[0] ? 0 : 1);
                        }
                    });
                    // Repeated timestamps turn into repeated text. Example: "[00:12][01:30]Hello"
                    // yields "Hello" at 12000 ms and again at 90000 ms.
                    for (long[] ts : tmpTimes) {
                        lyricTimes.add(ts[0]);
                        lyricLines.add(tmpLines.get((int) ts[1]));
                    }
                }
            } catch (Throwable ignored) {
                // Both lists are cleared together so they never differ in length, and the method
                // falls back to the plain text.
                lyricTimes.clear();
                lyricLines.clear();
            }
        }
        if (!lyricTimes.isEmpty()) {
            // 歌词刚加载完，根据当前播放位置直接画第一屏
            updateLyricsProgress(pendingLyricsPosition);
            return true;
        }
        // Plain text is shown as-is; lyricTimes stays empty, so later progress updates leave it
        // alone.
        if (plain != null && plain.trim().length() > 0) {
            lyricsText.setText(plain);
            lyricsText.setVisibility(View.VISIBLE);
            noLyricsText.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /** 由外部定时推送当前播放位置，滚动歌词 */
    public void updateLyricsProgress(int positionMs) {
        // With no synced lines, or no panel, positions are ignored and any plain text stays as
        // shown.
        if (lyricTimes.isEmpty() || lyricsText == null) return;
        int idx = -1;
        // Linear scan of the sorted times for the last one at or before the position. Example:
        // times 0, 12000 and 90000 at position 15000 give idx 1; a position before the first time
        // gives -1.
        for (int i = 0; i < lyricTimes.size(); i++) {
            if (lyricTimes.get(i) <= positionMs) {
                idx = i;
            } else break;
        }
        // Redraws only when the current line changes, not on every position tick.
        if (idx == lyricCurrentIndex) return;
        lyricCurrentIndex = idx;

        int prevLineColor = 0xFF8888AA;       // 灰色 — 上一行（过去）
        int currentLineColor = 0xFF16C47F;     // 强调色 — 当前行
        int nextLinesColor = 0xFF8888AA;       // 灰色 — 下面 2 行

        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (idx > 0) {
            appendColored(sb, lyricLines.get(idx - 1), prevLineColor);
            sb.append("\n\n");
        }
        if (idx >= 0) {
            appendColored(sb, lyricLines.get(idx), currentLineColor);
        } else if (!lyricLines.isEmpty()) {
            appendColored(sb, "♪ 前奏", prevLineColor);
        }
        // 显示接下来的最多 2 行
        for (int i = idx + 1; i <= idx + 2 && i < lyricLines.size(); i++) {
            sb.append("\n\n");
            appendColored(sb, lyricLines.get(i), nextLinesColor);
        }
        lyricsText.setText(sb);
        lyricsText.setVisibility(View.VISIBLE);
        noLyricsText.setVisibility(View.GONE);
    }

    private void appendColored(SpannableStringBuilder sb, String text, int color) {
        int start = sb.length();
        sb.append(text);
        // The span covers only the text just appended, and the exclusive flags keep later appends
        // from taking on its color.
        sb.setSpan(new ForegroundColorSpan(color), start, sb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void hideLyrics() {
        // Also reached by tapping the panel. Only views saved as visible are restored, so closing
        // lyrics that were not opened through showNowPlaying brings neither view back.
        showingLyrics = false;
        if (lyricsText != null) lyricsText.setText("");
        // 恢复进入歌词页前的视图（歌单 / 搜索结果 / 首页）
        if (listVisibleBeforeLyrics && songListContainer != null) {
            songListContainer.setVisibility(View.VISIBLE);
        }
        if (homeVisibleBeforeLyrics && homeContent != null) {
            homeContent.setVisibility(View.VISIBLE);
        }
        listVisibleBeforeLyrics = false;
        homeVisibleBeforeLyrics = false;
        lyricTimes.clear();
        lyricLines.clear();
        // Reset to -1, and the lists emptied, so a late progress update for the old song draws
        // nothing.
        lyricCurrentIndex = -1;
        pendingLyricsPosition = 0;
        if (lyricsPanel != null) lyricsPanel.setVisibility(View.GONE);
    }

    public boolean isShowingLyrics() {
        return showingLyrics;
    }

    public void showArtistDetail(Artist artist) {
        // Loads the songs of the first album in the parsed artist; on success loadAlbumSongs
        // replaces this title with that album's name and artist.
        hideHome();
        if (titleText != null) titleText.setText(artist.getName());
        showLoading(true);

        SubsonicApi.getInstance().getArtist(artist.getId(), new SubsonicApi.ApiCallback() {
            @Override
            public void onSuccess(final String response) {
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        Artist detail = SubsonicResponse.parseArtist(response);
                        if (detail != null && detail.getAlbums() != null && !detail.getAlbums().isEmpty()) {
                            loadAlbumSongs(detail.getAlbums().get(0).getId());
                        } else {
                            // A null parse result and an artist with no albums get different
                            // messages.
                            showEmpty(detail != null ? "没有专辑" : "无法加载艺术家");
                        }
                    }
                });
            }
            @Override
            public void onError(final String error) {
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        showEmpty("加载失败: " + error);
                    }
                });
            }
        });
    }

    public void showAlbumDetail(Album album) {
        hideHome();
        // This title is shown at once and replaced by the server's album name and artist when the
        // songs arrive.
        if (titleText != null) titleText.setText(album.getName() + " - " + album.getArtist());
        loadAlbumSongs(album.getId());
    }

    public void showPlaylistDetail(Playlist playlist) {
        hideHome();
        if (titleText != null) titleText.setText(playlist.getName());
        showLoading(true);

        SubsonicApi.getInstance().getPlaylist(playlist.getId(), new SubsonicApi.ApiCallback() {
            @Override
            public void onSuccess(final String response) {
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        Playlist pl = SubsonicResponse.parsePlaylist(response);
                        // A null entry list counts as a load failure; an empty one shows the list
                        // with an empty message.
                        if (pl != null && pl.getEntries() != null) {
                            songAdapter.setSongs(pl.getEntries());
                            showEmpty(pl.getEntries().isEmpty() ? "播放列表为空" : null);
                        } else {
                            showEmpty("无法加载播放列表");
                        }
                    }
                });
            }
            @Override
            public void onError(final String error) {
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        showEmpty("加载失败: " + error);
                    }
                });
            }
        });
    }

    private void loadAlbumSongs(String albumId) {
        showLoading(true);
        SubsonicApi.getInstance().getAlbum(albumId, new SubsonicApi.ApiCallback() {
            @Override
            public void onSuccess(final String response) {
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        Album album = SubsonicResponse.parseAlbum(response);
                        // The title is set again from the reply, overwriting what the caller
                        // showed while loading.
                        if (album != null && album.getSongs() != null) {
                            songAdapter.setSongs(album.getSongs());
                            if (titleText != null) {
                                titleText.setText(album.getName() + " - " + album.getArtist());
                            }
                            showEmpty(album.getSongs().isEmpty() ? "没有歌曲" : null);
                        } else {
                            showEmpty("无法加载歌曲");
                        }
                    }
                });
            }
            @Override
            public void onError(final String error) {
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        showEmpty("加载失败: " + error);
                    }
                });
            }
        });
    }

    /**
     * The songs list has to be non-null, since isEmpty is called on it; results are shown at once,
     * with no request.
     */
    public void showSearchResults(List<Song> songs) {
        hideHome();
        if (titleText != null) titleText.setText("搜索结果");
        songAdapter.setSongs(songs);
        showEmpty(songs.isEmpty() ? "没有找到歌曲" : null);
    }

    /**
     * The index refers to the adapter's current list and is ignored before the view is created.
     */
    public void setCurrentPlayingIndex(int index) {
        if (songAdapter != null) {
            songAdapter.setCurrentPlaying(index);
        }
    }

    /**
     * Loading hides the list; showing it again is left to showEmpty, which every reply handler
     * here calls after showLoading(false) or passes on to loadAlbumSongs.
     */
    private void showLoading(boolean loading) {
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (loading && recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void showEmpty(String message) {
        // Every change depends on emptyText existing: a null message shows the list, and any other
        // message hides it behind the text.
        if (emptyText != null) {
            if (message != null) {
                emptyText.setText(message);
                emptyText.setVisibility(View.VISIBLE);
                if (recyclerView != null) recyclerView.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.GONE);
                if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }
}
