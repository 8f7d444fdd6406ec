/*
 * Runs real downloads against AudioCacheService, using a JDK HttpServer on the loopback address
 * and a service created once per test. Each download enters as a DOWNLOAD intent through
 * startCommand, and the service starts a FileDownloader. Host.runNext then handles that started
 * intent on a fresh IntentService and idles the looper so broadcasts arrive. The tests check the
 * stored bytes, the final CacheStatus, broadcast order and counts, the cache shortcut, the
 * no-network guard, error replies, cancel and delete. Cancel and delete finish on another thread,
 * so those tests poll with Host.waitFor.
 */
package com.mirolix.jadida2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * The body is sent with its exact byte length; for the empty 404 body that length is 0, which
     * the JDK server treats as a chunked reply.
     */
    private void serve(String path, int code, String type, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back when building base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/a.mp3", 200, "audio/mpeg", "first file");
        serve("/b.mp3", 200, "audio/mpeg", "second file");
        serve("/page", 200, "text/html; charset=utf-8", "<html></html>");
        serve("/missing", 404, "audio/mpeg", "");
        // Length 0 makes the JDK server stream the body chunked: 200 writes of 256 bytes, 50 ms
        // apart, about 10 s and 51200 bytes in all. That is long enough to cancel midway, and a
        // write failing after the client closes ends the handler quietly.
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[256]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        // Created but not started; each test sends its own commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // A delay of 0 does not wait for open exchanges, so a cancelled slow download cannot hold
        // up teardown.
        server.stop(0);
    }

    private void download(String url) {
        // startId 1; the DOWNLOAD action must start FileDownloader during this call, since runNext
        // asserts on the next started service right away.
        controller.withIntent(new Intent("com.mirolix.jadida2016.AudioCache.action.DOWNLOAD")
                .putExtra("com.mirolix.jadida2016.extra.FROM_URI", url)).startCommand(0, 1);
        Host.runNext(FileDownloader.class);
    }

    @Test
    public void downloadStoresEachFileAtItsCachePath() throws IOException {
        for (String name : Arrays.asList("a", "b")) {
            String url = base + "/" + name + ".mp3";
            download(url);
            // The recorded path must be exactly the one createFilePath gives for the URL.
            assertEquals(service.createFilePath(url), service.getFilePath(url));
            String expected = name.equals("a") ? "first file" : "second file";
            assertArrayEquals(expected.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
            assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
            assertTrue(service.isCached(url));
        }
        // The first DOWNLOADING broadcast must come before the first DOWNLOADED one.
        assertTrue(Host.actions().indexOf("com.mirolix.jadida2016.AudioCache.broadcast.DOWNLOADING")
                < Host.actions().indexOf("com.mirolix.jadida2016.AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void cachedUrlIsNotDownloadedAgainUnlessOverwritten() {
        String url = base + "/a.mp3";
        download(url);

        // With the URL cached and overwrite off, startDownload still returns true but starts no
        // service. Instead it broadcasts ALREADY_IN_CACHE carrying the autoplay flag and sets the
        // status to READY.
        assertTrue(service.startDownload(url, false, true));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        Intent already = Host.lastBroadcast("com.mirolix.jadida2016.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(already.getBooleanExtra("com.mirolix.jadida2016.extra.AUTOPLAY", false));
        assertEquals(CacheStatus.READY, service.getStatus(url));

        // The second argument forces a fresh download: FileDownloader gets OVERWRITE true, and the
        // autoplay flag comes back on DOWNLOADED.
        assertTrue(service.startDownload(url, true, true));
        assertTrue(Host.runNext(FileDownloader.class).getBooleanExtra("com.mirolix.jadida2016.extra.OVERWRITE", false));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
        assertTrue(Host.lastBroadcast("com.mirolix.jadida2016.AudioCache.broadcast.DOWNLOADED")
                .getBooleanExtra("com.mirolix.jadida2016.extra.AUTOPLAY", false));
    }

    @Test
    public void emptyUrlOrNoNetworkStartsNothing() {
        // An empty URL is refused before any network check.
        assertFalse(service.startDownload("", false, false));
        // A null active network makes the service see no network, so even a valid URL is refused.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "/a.mp3", false, false));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void htmlReplyOrHttpErrorEndsInErrorWithNoFile() {
        // An HTML reply with code 200 and a 404 both end in ERROR with no file left, one ERROR
        // broadcast each.
        for (String path : Arrays.asList("/page", "/missing")) {
            String url = base + path;
            download(url);
            assertEquals(CacheStatus.ERROR, service.getStatus(url));
            assertFalse(new File(service.getFilePath(url)).exists());
            assertFalse(service.isCached(url));
        }
        assertEquals(2, Host.actions().stream().filter("com.mirolix.jadida2016.AudioCache.broadcast.ERROR"::equals).count());
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        String url = base + "/slow";
        assertTrue(service.startDownload(url, false, false));
        // Here FileDownloader runs as an ordinary started service, not through handleIntent, so
        // the download goes on in the background and the test polls for DOWNLOADING.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                Host.nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        Host.waitFor(() -> service.getStatus(url) == CacheStatus.DOWNLOADING);

        // cancelDownload starts one more FileDownloader intent; delivering it to the same running
        // instance as startId 2 is what lets the download in progress see it.
        service.cancelDownload(url);
        downloader.withIntent(Host.nextStarted(FileDownloader.class)).startCommand(0, 2);
        Host.waitFor(() -> service.getStatus(url) == CacheStatus.CANCELLED);
        // The partly written file is gone once the status reads CANCELLED.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheRecord() throws InterruptedException {
        String url = base + "/a.mp3";
        download(url);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // The delete finishes off the main thread, so the test waits for the DELETED broadcast
        // before checking the file.
        controller.withIntent(new Intent("com.mirolix.jadida2016.AudioCache.action.DELETE")
                .putExtra("com.mirolix.jadida2016.extra.FROM_URI", url)).startCommand(0, 2);
        Host.waitFor(() -> Host.actions().contains("com.mirolix.jadida2016.AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        // The record survives with status READY; only the file and the cached mark go.
        assertTrue(service.contains(url));
        assertFalse(service.isCached(url));
        assertEquals(CacheStatus.READY, service.getStatus(url));
    }
}
