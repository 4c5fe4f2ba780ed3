/*
 * Binds a list of albums to rows that show the name and a cover loaded by BitmapHelper, and
 * reports taps with the album and its current position.
 */
package com.vellaren.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellaren.R;
import com.vellaren.model.Album;
import com.vellaren.util.BitmapHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One home row of albums: cover and name.
 */
public class HomeAlbumAdapter extends RecyclerView.Adapter<HomeAlbumAdapter.ViewHolder> {

    /**
     * Starts empty. setAlbums keeps the given list without copying it, so changes to that list
     * need another setAlbums call to be shown.
     */
    private List<Album> albums = new ArrayList<>();
    /**
     * Called without a null check, so the constructor needs a non-null listener.
     */
    private final OnAlbumClickListener listener;

    public interface OnAlbumClickListener {
        void onAlbumClick(Album album, int position);
    }

    public HomeAlbumAdapter(OnAlbumClickListener listener) {
        this.listener = listener;
    }

    public void setAlbums(List<Album> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Album album = albums.get(position);
        holder.name.setText(album.getName());
        // Called on every bind, so a reused row asks for the cover of its new album.
        BitmapHelper.getInstance().loadBitmap(album.getCoverArt(), holder.cover);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, so it
                // follows later inserts or removals; the album is still the one that was bound.
                listener.onAlbumClick(album, holder.getAdapterPosition());
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_album_cover);
            name = itemView.findViewById(R.id.tv_album_name);
        }
    }
}
