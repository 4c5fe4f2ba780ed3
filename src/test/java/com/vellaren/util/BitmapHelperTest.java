/*
 * Exercises BitmapHelper's shared cache and loader. Home-row album covers are fetched through the
 * cover endpoint with the album's cover id and key, while plain URLs are fetched as given. A
 * loaded bitmap is then served from the cache by its id or URL without another request, and
 * clearing the cache drops it.
 */
package com.vellaren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.vellaren.AppTest;
import com.vellaren.R;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

public class BitmapHelperTest extends AppTest {

    /**
     * Builds a fresh response around a 4 by 4 PNG on each call, because the body buffer is used up
     * once it is served.
     */
    private static MockResponse image() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new MockResponse().setBody(new okio.Buffer().write(out.toByteArray()));
    }

    @Test
    public void coversComeThroughTheProxyAndUrlsAsTheyAre() {
        // The helper is one shared instance, so its cache is cleared first to make this test
        // actually fetch the cover.
        BitmapHelper.getInstance().clearCache();
        reply("getAlbumList2", "\"albumList2\":{\"album\":[{\"id\":\"al1\",\"name\":\"First\",\"coverArt\":\"al 1\"}]}");
        // every home row shows this album, and the rows after the first bind while its cover loads
        replies.put("cover", image().setHeadersDelay(1, TimeUnit.SECONDS));
        replies.put("art.png", image());
        startApp(true);
        RecyclerView newest = view(R.id.rv_newest);
        RecyclerView random = view(R.id.rv_random);
        until(() -> random.getAdapter().getItemCount() == 1);
        for (ImageView cover : new ImageView[]{row(newest, 0).findViewById(R.id.iv_album_cover),
                row(random, 0).findViewById(R.id.iv_album_cover)}) {
            // Both rows must show the very bitmap object cached under the cover id. That includes
            // the row that bound while the delayed first load was still pending.
            until(() -> cover.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) cover.getDrawable()).getBitmap() == BitmapHelper.getInstance().getCachedBitmap("al 1"));
        }
        // The id keeps its space as sent, and the key travels as a query value.
        assertEquals("al 1 YOUR_PROXY_KEY", q(last("cover"), "id") + " " + q(last("cover"), "key"));

        // a refused image still hands its connection back for the next one
        replies.put("gone.png", new MockResponse().setResponseCode(404).setBody("none"));
        // Two 404 loads, one into a view and one into a callback. The next image must still be
        // served, here on a reused connection, as its sequence number of at least 2 shows.
        BitmapHelper.getInstance().loadBitmap(server.url("/gone.png?1").toString(), new ImageView(app));
        BitmapHelper.getInstance().loadBitmap(server.url("/gone.png?2").toString(), bitmap -> { });

        String url = server.url("/art.png").toString();
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        BitmapHelper.getInstance().loadBitmap(url, loaded::set);
        until(() -> loaded.get() != null);
        assertEquals("/art.png", last("art.png").getPath());
        assertTrue(last("art.png").getSequenceNumber() >= 2);
        int count = server.getRequestCount();
        loaded.set(null);
        // A second load of the same URL answers from the cache at once: the callback has fired
        // before the call returns, and the server's request count is unchanged.
        BitmapHelper.getInstance().loadBitmap(url, loaded::set);
        assertNotNull(loaded.get());
        assertEquals(count, server.getRequestCount());
        // Clearing the cache drops URL entries too, not only cover ids.
        BitmapHelper.getInstance().clearCache();
        assertNull(BitmapHelper.getInstance().getCachedBitmap(url));
    }
}
