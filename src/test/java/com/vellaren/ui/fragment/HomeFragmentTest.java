/*
 * Hosts a bare HomeFragment in a plain FragmentActivity, with one two-album reply answering every
 * list type. It checks that only the newest and recent rows are requested and filled, while
 * frequent and random stay hidden. A listener set before the fragment is attached collects tapped
 * albums, so a tap on the second recent row hands over al2.
 */
package com.vellaren.ui.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vellaren.AppTest;
import com.vellaren.R;
import com.vellaren.model.Album;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeFragmentTest extends AppTest {

    @Test
    public void newestAndRecentRowsAndAlbumClick() {
        reply("getAlbumList2", "\"albumList2\":{\"album\":[{\"id\":\"al1\",\"name\":\"First\"},{\"id\":\"al2\",\"name\":\"Second\"}]}");
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        HomeFragment home = new HomeFragment();
        List<Album> clicked = new ArrayList<>();
        home.setOnAlbumClickListener(clicked::add);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();

        RecyclerView recent = host.findViewById(R.id.rv_recent);
        until(() -> recent.getAdapter().getItemCount() == 2);
        assertEquals(2, ((RecyclerView) host.findViewById(R.id.rv_newest)).getAdapter().getItemCount());
        assertEquals(View.GONE, host.findViewById(R.id.rv_frequent).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.rv_random).getVisibility());
        // Exactly two requests were made, newest first and then recent.
        assertEquals("newest recent", q(requests.get(0), "type") + " " + q(requests.get(1), "type"));
        assertEquals(2, requests.size());

        row(recent, 1).performClick();
        assertEquals("al2", clicked.get(0).getId());
    }
}
