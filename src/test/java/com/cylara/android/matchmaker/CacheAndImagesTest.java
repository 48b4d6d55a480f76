/*
 * Checks that the map camera is stored in DbProvider's config rows and restored on the next start,
 * and that CachedImageView downloads an image, sizes it, keeps it on disk and fetches it again
 * once it has expired. fetch reads the raw bytes through ApiClient so they can be compared with
 * the cached file. shown blocks until a view holds a real bitmap instead of its placeholder. The
 * backend is started once for the class.
 */
package com.cylara.android.matchmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 35 and 36: the DbProvider rows of the map camera, and images loaded and cached on disk. */
@RunWith(RobolectricTestRunner.class)
public class CacheAndImagesTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestHost.startBackend();
    }

    static byte[] fetch(String url) throws Exception {
        // Goes through ApiClient's own connection and stream copy, so the bytes match what the
        // cache would store; anything other than HTTP 200 fails the test.
        HttpURLConnection conn = ApiClient.openConnection(url);
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ApiClient.copyStream(conn.getInputStream(), out);
        return out.toByteArray();
    }

    static Bitmap shown(CachedImageView view) throws Exception {
        // Waits until the drawable is a bitmap that was not created from the icon_person
        // placeholder, and only then returns it.
        TestHost.waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.icon_person);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void mapCameraIsKeptInDbProviderForTheNextStart() throws Exception {
        TestHost.signUp("Camera Fan");
        ActMain main = MainScreenTest.start();
        MapFragment map = (MapFragment) main.getSupportFragmentManager().findFragmentByTag("map");
        map.a().a.a(new CameraPosition(new LatLng(51.5139, -0.1263), 15));
        TestHost.waitFor(() -> true);
        // Moving the camera must leave exactly three config rows, tagged mapLat, mapLong and
        // mapZoom.
        Cursor rows = main.getContentResolver().query(DbProvider.configUri, null, "tag in ('mapLat','mapLong','mapZoom')", null, null);
        assertEquals(3, rows.getCount());
        rows.close();

        // A fresh start must place the camera at the stored target and zoom.
        ActMain again = MainScreenTest.start();
        CameraPosition camera = ((MapFragment) again.getSupportFragmentManager().findFragmentByTag("map")).a().a();
        assertEquals(51.5139, camera.b.b, 1e-9);
        assertEquals(-0.1263, camera.b.c, 1e-9);
        assertEquals(15, camera.c, 0);
    }

    /** With the graphics that the start draws with, whose decoder reads the file's descriptor. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarIsDownloadedRoundAndKeptOnDiskUntilItExpires() throws Exception {
        String url = ApiClient.getBaseUrl() + "s3/assets/articles/1.png";
        TestHost.signUp("Photo Fan").profilePictureUrl = url;
        ActMain main = MainScreenTest.start();
        CachedImageView avatar = main.findViewById(R.id.profilepic);
        // 50 dp converted to pixels for the current display: 50 px at density 1.0, or 100 px at
        // density 2.0. The avatar must come out square at that size.
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, main.getResources().getDisplayMetrics()));
        Bitmap round = shown(avatar);
        assertEquals(px, round.getWidth());
        assertEquals(px, round.getHeight());

        // The download is kept under bmpcache, named by its row in bmpcache.db.
        Cursor row = BitmapCache.database.query("imagecache", null, "imageurl=?", new String[] {url}, null, null, null);
        assertTrue(row.moveToFirst());
        int id = row.getInt(0);
        row.close();
        // The file name is the cache path followed by the row's id padded to eight digits, so id 7
        // gives "00000007"; its bytes must equal a fresh download.
        File file = new File(String.format("%s%08d", BitmapCache.cachePath, id));
        assertArrayEquals(fetch(url), Files.readAllBytes(file.toPath()));

        // Within 28 days another size is read from that file, not downloaded: a 48 px logo put
        // in its place is what shows.
        Files.write(file.toPath(), fetch(ApiClient.getBaseUrl() + "s3/assets/teams/1_x1.png"));
        CachedImageView fresh = new CachedImageView(main);
        // A view with no size set is loaded while the entry is fresh. A width of 48 proves the
        // swapped-in file was read from disk rather than downloaded.
        fresh.load(url, 0, 0, 0);
        assertEquals(48, shown(fresh).getWidth());

        // After 28 days it is downloaded again.
        ContentValues time = new ContentValues();
        // The stored time is in seconds; 29 × 24 × 3600 = 2505600 s puts the entry 29 days back,
        // one day past the 28-day limit.
        time.put("time", (int) (System.currentTimeMillis() / 1000) - 29 * 24 * 3600);
        BitmapCache.database.update("imagecache", time, "fileid=?", new String[] {String.valueOf(id)});
        CachedImageView expired = new CachedImageView(main);
        expired.setSize(320, 320);
        expired.load(url, 0, 0, 0);
        // Not 48 wide and byte-equal to a download again, so the expired entry was fetched anew
        // and written back to the same file.
        assertNotEquals(48, shown(expired).getWidth());
        assertArrayEquals(fetch(url), Files.readAllBytes(file.toPath()));

        // An image moved to an address relative to its own is fetched from there.
        byte[] logo = fetch(ApiClient.getBaseUrl() + "s3/assets/teams/1_x1.png");
        // Port 0 takes any free port. /old/logo.png answers 302 with the relative Location
        // "../new/logo.png", which resolves to /new/logo.png. Every other path returns the logo,
        // and −1 means the redirect has no body.
        HttpServer moved = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        moved.createContext("/", exchange -> {
            boolean old = exchange.getRequestURI().getPath().equals("/old/logo.png");
            if (old)
                exchange.getResponseHeaders().add("Location", "../new/logo.png");
            exchange.sendResponseHeaders(old ? 302 : 200, old ? -1 : logo.length);
            if (!old)
                exchange.getResponseBody().write(logo);
            exchange.close();
        });
        moved.start();
        try {
            CachedImageView redirected = new CachedImageView(main);
            redirected.load("http://localhost:" + moved.getAddress().getPort() + "/old/logo.png", 0, 0, 0);
            assertEquals(48, shown(redirected).getWidth());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            moved.stop(0);
        }

        // An empty address shows the placeholder.
        avatar.setCachedImage("");
        // Setting an empty address must show the placeholder resource rather than try a download.
        assertEquals(R.drawable.icon_person, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }
}
