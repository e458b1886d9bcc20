/*
 * Robolectric tests of the file download screen and the DownloadManager behind it, run against a
 * local HTTP server on a free port. The server returns a 300 KiB patterned body for report.pdf and
 * held.pdf and a 404 for other names; held.pdf waits on a latch so a download can be kept in
 * progress. Tests open the screen with url, name and size extras and click its button. Because the
 * download runs on another thread, they wait with Host.await before checking the labels, the saved
 * file and the view intent.
 */
package com.example.weblibrary.Activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.DownloadListener;

import app.config.AppConfig;
import app.core.DownloadManager;
import app.download.Downloader;

import com.example.weblibrary.ChatState;
import com.sun.net.httpserver.HttpServer;
import com.torredor.hall.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import example.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KFFileDownloadActivityTest {
    /**
     * 300 * 1024 = 307200 bytes, which the screen shows as 300.00K.
     */
    private static final byte[] REPORT = new byte[300 * 1024];
    private Application app;
    private HttpServer server;
    private String base;
    /** The server answers /files/held.pdf once this is released. */
    private final CountDownLatch held = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        ChatState.reset();
        app = RuntimeEnvironment.getApplication();
        ChatState.initSdk(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each byte is its index wrapped to a byte, so a truncated or shifted copy fails the byte
        // comparison.
        for (int i = 0; i < REPORT.length; i++) {
            REPORT[i] = (byte) i;
        }
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            try {
                if (name.endsWith("held.pdf")) {
                    // Blocks the server thread until the test releases the latch, which keeps the
                    // download open.
                    held.await();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            boolean served = name.endsWith("report.pdf") || name.endsWith("held.pdf");
            // A length of -1 sends the 404 with no body, while the 200 response declares the full
            // length.
            exchange.sendResponseHeaders(served ? 200 : 404, served ? REPORT.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served ? REPORT : new byte[0]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releases any handler still waiting on the latch before the server stops.
        held.countDown();
        server.stop(0);
        ChatState.reset();
    }

    private KFFileDownloadActivity open(String url, String name, long size) {
        Intent intent = new Intent(app, KFFileDownloadActivity.class).putExtra("file_url", url).putExtra("file_name", name).putExtra("file_size", size);
        return Robolectric.buildActivity(KFFileDownloadActivity.class, intent).setup().get();
    }

    @Test
    public void aFileDownloadsFromTheServerAndOpens() throws Exception {
        KFFileDownloadActivity screen = open(base + "/files/report.pdf", "report.pdf", REPORT.length);
        // The icon is chosen from the name's extension, and .pdf gives the pdf icon.
        assertEquals(R.mipmap.type_pdf, shadowOf(screen.iconView.getDrawable()).getCreatedFromResId());
        assertEquals("report.pdf", screen.nameView.getText().toString());
        // 307200 / 1024 = 300, shown with two decimals and a K.
        assertEquals("300.00K", screen.sizeView.getText().toString());
        assertEquals("未下载", screen.stateView.getText().toString());

        screen.btn.performClick();
        // The button label changes as soon as it is clicked, before any bytes arrive.
        assertEquals("正在下载", screen.btn.getText().toString());
        // The test polls until the button shows the open label, because the download finishes on
        // another thread.
        Host.await("the download", () -> "打开".contentEquals(screen.btn.getText()));
        assertEquals("已下载", screen.stateView.getText().toString());
        assertEquals(100, screen.progressBar.getProgress());
        assertEquals(View.GONE, screen.progressBar.getVisibility());
        File file = new File(screen.filePath);
        // Files are saved under a 53KF_SDK/FileReceive folder; the parent path doubles as the
        // failure message.
        assertTrue(file.getParent(), file.getParent().endsWith("53KF_SDK/FileReceive"));
        assertArrayEquals(REPORT, Files.readAllBytes(file.toPath()));

        // A second click on the finished file opens it instead of downloading it again.
        screen.btn.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.torredor.hall.fileprovider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        // The grant flag gives the viewer temporary read access to the content Uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aDownloadOnTheChatPageOpensTheScreenOnlyWhileAScreenIsOpen() {
        // The chat page's download listener is the one installed on the shared WebView.
        DownloadListener download = shadowOf(AppConfig.webView).getDownloadListener();
        ActivityController<KFChatActivity> chat = Robolectric.buildActivity(KFChatActivity.class, new Intent(app, KFChatActivity.class)).setup();
        // The content-disposition name has a folder part, docs/, but the screen receives only
        // report.pdf.
        download.onDownloadStart(base + "/files/report.pdf", "", "attachment; filename=docs/report.pdf", "application/pdf", 4);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(KFFileDownloadActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("report.pdf", screen.getStringExtra("file_name"));

        // Once the chat screen is destroyed, a later download starts no screen.
        chat.pause().stop().destroy();
        download.onDownloadStart(base + "/files/report.pdf", "", "attachment; filename=report.pdf", "application/pdf", 4);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFailedDownloadOffersToDownloadAgain() throws Exception {
        KFFileDownloadActivity screen = open(base + "/files/gone.zip", "gone.zip", 10);
        // A .zip name gives the compressed icon, and the upper-case .ASF still gives the video
        // icon.
        assertEquals(R.mipmap.compressed, shadowOf(screen.iconView.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.type_video, shadowOf(open(base, "CLIP.ASF", 1).iconView.getDrawable()).getCreatedFromResId());
        screen.btn.performClick();
        // A 404 ends in the failure label, and the button stays enabled so the download can be
        // tried again.
        Host.await("the failure", () -> "重新下载".contentEquals(screen.btn.getText()));
        assertEquals("文件下载失败，请检查网络", screen.stateView.getText().toString());
        assertTrue(screen.btn.isEnabled());
    }

    @Test
    public void theSizeTextStepsThroughBytesKiloMegaAndGiga() {
        // Sizes under 1024 bytes get one decimal and a B, so 5 shows as 5.0B.
        assertEquals("5.0B", open(base, "a.txt", 5).sizeView.getText().toString());
        // 256000 / 1024 = 250, so the size shows as 250.00K.
        assertEquals("250.00K", open(base, "a.txt", 256000).sizeView.getText().toString());
        // 1572864 / 1024 / 1024 = 1.5, so the size shows as 1.50M.
        assertEquals("1.50M", open(base, "a.txt", 1572864).sizeView.getText().toString());
        // 3L << 30 is 3 GiB, so it shows as 3.00G; the long shift avoids int overflow.
        assertEquals("3.00G", open(base, "a.txt", 3L << 30).sizeView.getText().toString());
    }

    @Test
    public void theStartStateFollowsTheFileAndTheDownloadsInProgress() throws Exception {
        String url = base + "/files/report.pdf";
        // Opening once only reveals the path the screen saves to; a 4-byte file is then written
        // there.
        File file = new File(open(url, "report.pdf", 4).filePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[4]);
        // A file whose length matches the given size counts as downloaded.
        KFFileDownloadActivity done = open(url, "report.pdf", 4);
        assertEquals("打开", done.btn.getText().toString());
        assertEquals("已下载", done.stateView.getText().toString());

        // A size of 8 against the 4-byte file counts as not downloaded.
        KFFileDownloadActivity partial = open(url, "report.pdf", 8);
        assertEquals("下载", partial.btn.getText().toString());
        assertEquals("未下载", partial.stateView.getText().toString());

        // Putting the url in DownloadManager's in-progress map makes a new screen show the
        // in-progress label with its button disabled.
        DownloadManager.getInstance().downloading.put(url, file.getPath());
        KFFileDownloadActivity running = open(url, "report.pdf", 8);
        assertEquals("下载中", running.stateView.getText().toString());
        assertFalse(running.btn.isEnabled());
    }

    @Test
    public void aSecondDownloadOfAUrlInProgressIsIgnored() throws Exception {
        String url = base + "/files/held.pdf";
        List<String> ends = new CopyOnWriteArrayList<>();
        File folder = app.getCacheDir();
        // Both downloads use the same url, and the server holds the first one until the latch is
        // released.
        DownloadManager.getInstance().download(url, new File(folder, "one.pdf").getPath(), callback("one", ends));
        DownloadManager.getInstance().download(url, new File(folder, "two.pdf").getPath(), callback("two", ends));
        held.countDown();
        Host.await("the first download", () -> ends.contains("one"));
        // A short wait gives any second download time to finish or fail before the checks.
        Thread.sleep(300);
        assertEquals(List.of("one"), ends);
        // The second request was dropped: it got no callback and wrote no file, and the
        // in-progress map is empty once the first ends.
        assertFalse(new File(folder, "two.pdf").exists());
        assertTrue(DownloadManager.getInstance().downloading.isEmpty());
    }

    private static Downloader.DownloadCallback callback(String name, List<String> ends) {
        return new Downloader.DownloadCallback() {
            public void onDownloadProgress(int progress, long reachedSize) { }
            public void onDownloadSuccess(String path) { ends.add(name); }
            public void onDownloadFailed() { ends.add(name + " failed"); }
        };
    }

    @Test
    public void aNameThatLeavesTheFolderClosesTheScreen() {
        // A name with .. that would place the file outside the download folder makes the screen
        // finish at once.
        assertTrue(open(base + "/files/report.pdf", "../../shared_prefs/KF_WebLibrary.xml", 4).isFinishing());
    }
}
