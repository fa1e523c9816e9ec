/*
 * OfflineDownloader runs against a local PortalServer serving a temporary folder, and the tests
 * check what it writes under offline/. fetch() runs one downloader and blocks until its AsyncTask
 * finishes. A marker file placed in offline/ shows whether a later fetch replaced the folder, and
 * the saved offline/etag shows whether the server's tag changed. A second test serves a hand-made
 * zip whose entries point outside offline/.
 */
package com.valtalia.enews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.valtalia.enews.protocol.files.FileBatchIO;
import com.valtalia.enews.protocol.files.FileManager;
import com.valtalia.enews.protocol.http.OfflineDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalServer;

/** Job 5: the offline bundle is fetched at launch when it has changed, and unpacked into offline/. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBundleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs one download and waits for the task to reach FINISHED, idling the main looper meanwhile
     * so its completion steps run.
     */
    static void fetch(String portalUrl) {
        OfflineDownloader downloader = new OfflineDownloader(portalUrl);
        downloader.execute();
        Portal.waitFor(() -> downloader.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void theBundleIsUnpackedAgainOnlyWhenItsETagChanges() throws IOException {
        File site = folder.newFolder("site");
        new File(site, "offline").mkdir();
        Files.write(new File(site, "offline/index.html").toPath(), "first".getBytes());
        // Port 0 lets the server pick a free port; the actual port is read back from its address.
        String portalUrl = "http://127.0.0.1:" + PortalServer.start(0, site).getAddress().getPort() + "/";
        // launch() sets up storage and clears earlier downloads before fetching.
        Portal.launch();

        fetch(portalUrl);
        assertEquals("first", FileBatchIO.readText("offline/index.html"));
        String eTag = FileBatchIO.readText("offline/etag");
        // The marker exists only in the unpacked copy, so its survival means the folder was not
        // unpacked again.
        FileBatchIO.write("kept", "offline/marker");

        fetch(portalUrl);
        assertTrue(FileManager.getFile("offline/marker").exists());
        // A URL the server cannot serve must also leave the unpacked bundle as it was.
        fetch(portalUrl + "missing/");
        assertTrue(FileManager.getFile("offline/marker").exists());

        // Changing the served file changes the ETag, so the next fetch unpacks again and the
        // marker is gone.
        Files.write(new File(site, "offline/index.html").toPath(), "second".getBytes());
        fetch(portalUrl);
        assertEquals("second", FileBatchIO.readText("offline/index.html"));
        assertFalse(FileManager.getFile("offline/marker").exists());
        assertFalse(eTag.equals(FileBatchIO.readText("offline/etag")));
    }

    @Test
    public void entriesThatWouldLandOutsideAreSkipped() throws IOException {
        File site = folder.newFolder("site");
        new File(site, "crafted").mkdir();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site, "crafted/offline.zip")))) {
            // Two of the three entry names use ".." to resolve above offline/; each entry's
            // content is its own name, so a read shows which entry was written.
            for (String name : new String[] {"offline/index.html", "../escaped.html", "offline/../../escaped2.html"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        String portalUrl = "http://127.0.0.1:" + PortalServer.start(0, site).getAddress().getPort() + "/crafted/";
        Portal.launch();

        fetch(portalUrl);
        assertEquals("offline/index.html", FileBatchIO.readText("offline/index.html"));
        assertFalse(FileManager.getFile("escaped.html").exists());
        assertFalse(FileManager.getFile("escaped2.html").exists());
        // Besides the storage root, temp/ is checked, the place "../escaped.html" would land if
        // unpacking went through a folder there.
        assertFalse(FileManager.getFile("temp/escaped.html").exists());
    }
}
