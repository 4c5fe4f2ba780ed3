/*
 * Holds a full song list but shows the RecyclerView only the first part of it, growing by one page
 * per loadMore call. Star state is kept as a set of song ids and the playing song as a row
 * position, and changing either rebinds every row. Taps, long presses and star taps go to
 * listeners with the song and its current position.
 */
package com.vellaren.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellaren.R;
import com.vellaren.model.Song;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Song rows, shown a page of 50 at a time; loadMore shows the next page. Positions are the same
 * in the shown rows and in the whole list.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {

    private static final int PAGE_SIZE = 50;

    private List<Song> songs = new ArrayList<>();
    /**
     * The number of rows shown to the RecyclerView. It always lies between 0 and songs.size(), and
     * only setSongs and loadMore change it.
     */
    private int shownCount = 0;
    private Set<String> starredIds = new HashSet<>();
    /**
     * -1 means no row is highlighted. A position at or beyond shownCount highlights nothing until
     * that page is loaded.
     */
    private int currentPlaying = -1;

    private final OnSongClickListener clickListener;
    /**
     * Optional, unlike clickListener, which is called without a check; star taps do nothing while
     * this is null.
     */
    private OnStarClickListener starClickListener;
    private OnSongLongClickListener longClickListener;

    public interface OnSongClickListener {
        void onSongClick(Song song, int position);
    }

    public interface OnStarClickListener {
        void onStarClick(Song song, int position, boolean isStarred);
    }

    public interface OnSongLongClickListener {
        void onSongLongClick(Song song, int position);
    }

    public SongAdapter(OnSongClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnStarClickListener(OnStarClickListener l) {
        starClickListener = l;
    }

    public void setOnSongLongClickListener(OnSongLongClickListener l) {
        longClickListener = l;
    }

    public void setSongs(List<Song> songs) {
        // A copy, so the caller's later changes don't alter the rows. Then the first page is
        // shown: 120 songs give shownCount 50, and an empty list gives 0.
        this.songs = new ArrayList<>(songs);
        shownCount = Math.min(PAGE_SIZE, this.songs.size());
        notifyDataSetChanged();
    }

    /** The whole list, including the rows not shown yet. */
    public List<Song> getSongs() {
        // The internal copy itself, so changing it alters the adapter's data without any notify
        // call.
        return songs;
    }

    public boolean hasMore() {
        return shownCount < songs.size();
    }

    public void loadMore() {
        int start = shownCount;
        // With 120 songs, one call goes from 50 to 100 and inserts 50 rows, the next from 100 to
        // 120 and inserts 20; once all are shown, a call inserts 0 rows.
        shownCount = Math.min(shownCount + PAGE_SIZE, songs.size());
        notifyItemRangeInserted(start, shownCount - start);
    }

    public void setStarredIds(Set<String> ids) {
        // Copied, so updateStarStatus can add and remove ids without touching the caller's set.
        starredIds = new HashSet<>(ids);
        notifyDataSetChanged();
    }

    public void updateStarStatus(String songId, boolean starred) {
        if (starred) {
            starredIds.add(songId);
        } else {
            starredIds.remove(songId);
        }
        // Rebinds every row, since the adapter keeps no map from song id to row position.
        notifyDataSetChanged();
    }

    public void setCurrentPlaying(int position) {
        currentPlaying = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return shownCount;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Song song = songs.get(position);
        // Captured at bind time and handed to the star listener as the state the user saw.
        // updateStarStatus rebinds every row, so this value is refreshed after each change.
        final boolean starred = starredIds.contains(song.getId());
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        int color = position == currentPlaying ? R.color.playing : R.color.text_primary;
        holder.title.setTextColor(holder.itemView.getResources().getColor(color));
        holder.star.setText(starred ? R.string.starred : R.string.star);
        holder.star.setTextColor(holder.itemView.getResources().getColor(starred ? R.color.starred : R.color.text_secondary));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onSongClick(song, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onSongLongClick(song, holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
        holder.star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (starClickListener != null) {
                    starClickListener.onStarClick(song, holder.getAdapterPosition(), starred);
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;
        final TextView star;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_song_title);
            artist = itemView.findViewById(R.id.tv_song_artist);
            star = itemView.findViewById(R.id.tv_star);
        }
    }
}
