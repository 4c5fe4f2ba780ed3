/*
 * Builds a home screen of four horizontal album rows, each with its own HomeAlbumAdapter, and
 * fills two of them from the server's getAlbumList2 lists. Once the view exists, loadHomeData
 * fetches the "newest" list and, only after that request ends in success or error, fetches
 * "recent", so the two requests run one after the other. Each response is parsed on the UI thread
 * and handed to the row's adapter. Taps from every row go to one outside listener set through
 * setOnAlbumClickListener. The frequent and random rows are hidden and never loaded here.
 */
package com.vellaren.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.vellaren.R;
import com.vellaren.api.SubsonicApi;
import com.vellaren.api.SubsonicResponse;
import com.vellaren.model.Album;
import com.vellaren.ui.adapter.HomeAlbumAdapter;

import java.util.List;

/**
 * 首页界面Fragment
 * 显示最新添加、最近播放的专辑
 */
public class HomeFragment extends Fragment {

    private RecyclerView rvNewest;
    private RecyclerView rvRecent;
    private RecyclerView rvFrequent;
    private RecyclerView rvRandom;
    private ProgressBar progressBar;

    private HomeAlbumAdapter newestAdapter;
    private HomeAlbumAdapter recentAdapter;
    private HomeAlbumAdapter frequentAdapter;
    private HomeAlbumAdapter randomAdapter;

    /**
     * May stay null; it is read at tap time, so it can be set before or after the view is created,
     * and taps made while it is null are ignored.
     */
    private OnAlbumClickListener albumClickListener;

    /**
     * 专辑点击回调接口
     */
    public interface OnAlbumClickListener {
        void onAlbumClicked(Album album);
    }

    public void setOnAlbumClickListener(OnAlbumClickListener listener) {
        this.albumClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, 
                             ViewGroup container, 
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 初始化视图
        rvNewest = view.findViewById(R.id.rv_newest);
        rvRecent = view.findViewById(R.id.rv_recent);
        rvFrequent = view.findViewById(R.id.rv_frequent);
        rvRandom = view.findViewById(R.id.rv_random);
        progressBar = view.findViewById(R.id.progress_bar);

        // 设置Adapter
        HomeAlbumAdapter.OnAlbumClickListener clickListener = new HomeAlbumAdapter.OnAlbumClickListener() {
            @Override
            public void onAlbumClick(Album album, int position) {
                if (albumClickListener != null) {
                    albumClickListener.onAlbumClicked(album);
                }
            }
        };

        newestAdapter = new HomeAlbumAdapter(clickListener);
        recentAdapter = new HomeAlbumAdapter(clickListener);
        frequentAdapter = new HomeAlbumAdapter(clickListener);
        randomAdapter = new HomeAlbumAdapter(clickListener);

        setupHorizontalRecyclerView(rvNewest, newestAdapter);
        setupHorizontalRecyclerView(rvRecent, recentAdapter);
        setupHorizontalRecyclerView(rvFrequent, frequentAdapter);
        setupHorizontalRecyclerView(rvRandom, randomAdapter);

        // 初始隐藏不需要的区域（常听、随机推荐）
        rvFrequent.setVisibility(View.GONE);
        rvRandom.setVisibility(View.GONE);

        // 加载数据
        loadHomeData();
    }

    /**
     * Gives the row a horizontal LinearLayoutManager and turns off nested scrolling, so the row
     * does not send nested scroll events to a scrolling parent.
     */
    private void setupHorizontalRecyclerView(RecyclerView rv, HomeAlbumAdapter adapter) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), 
                LinearLayoutManager.HORIZONTAL, false);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
        rv.setNestedScrollingEnabled(false);
    }

    /**
     * 加载首页数据
     * 先加载最新添加，完成后再加载最近播放
     */
    public void loadHomeData() {
        // If the API is not configured, this returns without a request and every row keeps
        // whatever its adapter already holds. The adapters it fills are created in onViewCreated.
        SubsonicApi api = SubsonicApi.getInstance();
        if (!api.isConfigured()) {
            return;
        }

        // Requests 10 albums from offset 0. The callback runs after both success and failure, so
        // "recent" is still requested when "newest" fails.
        loadAlbumSectionWithCallback("newest", newestAdapter, 10, new Runnable() {
            @Override
            public void run() {
                loadAlbumSection("recent", recentAdapter, 10);
            }
        });
    }

    private void loadAlbumSectionWithCallback(String type, final HomeAlbumAdapter adapter, 
                                               int size, final Runnable onComplete) {
        SubsonicApi api = SubsonicApi.getInstance();
        api.getAlbumList2(type, size, 0, new SubsonicApi.ApiCallback() {
            @Override
            public void onSuccess(final String response) {
                final FragmentActivity activity = getActivity();
                // If the fragment is no longer attached, the response is dropped and onComplete
                // never runs, so the follow-up section is not requested either.
                if (activity == null) return;

                // The API callback may arrive off the UI thread, so parsing and the adapter update
                // are posted to it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Album> albums = SubsonicResponse.parseAlbumList2(response);
                        adapter.setAlbums(albums);
                        // onComplete may be null, in which case the section simply loads on its
                        // own.
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                // Runs the continuation directly on the callback's thread rather than posting it,
                // unlike the success path.
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * Same request and UI-thread update as the callback variant, but with no continuation.
     */
    private void loadAlbumSection(String type, final HomeAlbumAdapter adapter, int size) {
        SubsonicApi api = SubsonicApi.getInstance();
        api.getAlbumList2(type, size, 0, new SubsonicApi.ApiCallback() {
            @Override
            public void onSuccess(final String response) {
                final FragmentActivity activity = getActivity();
                // A detached fragment discards the response, leaving the row unchanged.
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
                // 区域加载失败，保持空白
            }
        });
    }
}
