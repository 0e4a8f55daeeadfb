/*
 * Robolectric tests for the local HTTP server that serves course files from the save path. Setup
 * settles the save path, writes a 1000-byte file into course folder 101 and a copy one level above
 * the save path, then starts the server. The tests check full responses and byte ranges, and that
 * an unsatisfiable range and paths outside the served files are refused.
 */
package de.selnoro.freiwerkelearning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import de.selnoro.freiwerkelearning.datamanager.SavePathManager;
import de.selnoro.freiwerkelearning.httpserver.CustomServerRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTTPDServerTest {

    /**
     * The port depends on the current app variant id.
     */
    private static final int PORT = GlobalConstants.CURRENT_APP_ID + 8083;
    private final byte[] content = new byte[1000];

    @Before
    public void startServerWithACourseFile() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        new SavePathManager(context).checkSaveLocation();
        // Byte i holds i mod 256 as a signed byte, so every range below can be compared with the
        // matching slice.
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        File dir = new File(SavePathManager.getSavePath(), "101");
        dir.mkdirs();
        Files.write(new File(dir, "media.mp4").toPath(), content);
        // Placed in the parent of the save path, outside the course folders. The last test
        // requests it through "/../".
        Files.write(new File(SavePathManager.getSavePath()).getParentFile().toPath().resolve("secret.txt"), content);
        CustomServerRunner.startServer(context, PORT);
    }

    private static HttpURLConnection get(String path, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        // The connection is only configured here; the request goes out when the response code or
        // body is first read.
        if (range != null)
            connection.setRequestProperty("Range", range);
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesWholeFilesAndByteRanges() throws IOException {
        HttpURLConnection whole = get("/101/media.mp4", null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertArrayEquals(content, body(whole));

        HttpURLConnection first = get("/101/media.mp4", "bytes=0-9");
        assertEquals(206, first.getResponseCode());
        // End offsets are inclusive, so 0-9 covers 10 of the 1000 bytes.
        assertEquals("bytes 0-9/1000", first.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(content, 0, 10), body(first));

        HttpURLConnection suffix = get("/101/media.mp4", "bytes=-100");
        assertEquals(206, suffix.getResponseCode());
        // A suffix range of 100 on 1000 bytes resolves to offsets 900 through 999.
        assertEquals("bytes 900-999/1000", suffix.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(content, 900, 1000), body(suffix));
    }

    @Test
    public void refusesRangesPastTheEndAndPathsItMustNotServe() throws IOException {
        // Start 1000 equals the file length, so no byte of the range can be served.
        assertEquals(416, get("/101/media.mp4", "bytes=1000-1010").getResponseCode());
        assertEquals(404, get("/101/missing.html", null).getResponseCode());
        assertEquals(404, get("/../secret.txt", null).getResponseCode());
    }
}
