/*
 * Checks file handling through the bridge for the sync, upload and file folders. The tests
 * download from the fixture server into the sync folder, query and delete there, and move files
 * between folders under path checks. They also list and read the file folder and hand a sync file
 * to another app. Setup writes files directly with `OperationFileHelper`; checks use the files on
 * disk, the injected callback scripts, toasts and the server's request log.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;

import com.synoza.util.OperationFileHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

/** Files of the sync, upload and file folders through the bridge (JOBS 11). */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Rule
    public AppHost host = new AppHost();

    @Rule
    public ServerFixture fixture = new ServerFixture();


    /**
     * Writes text through the same stream copy the app uses, creating the target file.
     */
    private static void write(File file, String text) throws Exception {
        OperationFileHelper.copyInputStreamToFile(new ByteArrayInputStream(text.getBytes()), file);
    }

    @Test
    public void syncFileDownloadsIntoTheSyncFolder() throws Exception {
        host.launch();
        fixture.write("doc.pdf", "PDF");
        File sync = host.app().getOperationFileHelper().getSyncFolder();

        // The relative URL is resolved against the app's server; the download lands in the sync
        // folder under the given file name.
        host.send("syncFile", "{\"url\":\"app.php?action=file&app=demoapp&name=doc.pdf\",\"filename\":\"doc.pdf\"}", "loaded");
        host.runUntil(() -> host.scripts().contains("loaded()"));
        assertEquals("PDF", OperationFileHelper.getStringFromFile(sync + "/doc.pdf"));
        assertEquals(1, fixture.server.requests("file").size());
        assertEquals(host.app().getString(R.string.sync_file_success), AppHost.toast());

        // The authenticated variant adds the app parameter itself (the URL has none), and a
        // missing file ends in the version-check error toast.
        host.send("syncFileAuth", "{\"url\":\"app.php?action=file&name=none.pdf\",\"filename\":\"none.pdf\"}", "loaded");
        host.runUntil(() -> host.app().getString(R.string.versioncheck_error).equals(AppHost.toast()));
        assertEquals("demoapp", fixture.server.requests("file").get(1).get("app"));

        host.send("fileExists", "{\"url\":\"doc.pdf\"}", "cb");
        assertEquals("cb(JSON.stringify({\"fileExists\":\"Y\"}))", host.lastScript());
        host.send("getSyncFolderSize", "{}", "cb");
        // The folder size is in bytes: the only file holds the 3 bytes of "PDF".
        assertEquals("cb(JSON.stringify({\"syncFolderSize\":\"3\"}))", host.lastScript());
        host.send("deleteSyncFile", "{\"filename\":\"doc.pdf\"}", "cb");
        assertFalse(new File(sync, "doc.pdf").exists());
        host.send("fileExists", "{\"url\":\"doc.pdf\"}", "cb");
        assertEquals("cb(JSON.stringify({\"fileExists\":\"N\"}))", host.lastScript());

        write(new File(sync, "a.txt"), "a");
        host.send("deleteSyncFolder", "{}", "cb");
        // The folder is emptied but kept, so `list()` returns an empty array rather than null.
        assertEquals(0, sync.list().length);
    }

    @Test
    public void movedFilesStayInsideTheirFolders() throws Exception {
        host.launch();
        OperationFileHelper files = host.app().getOperationFileHelper();
        write(new File(files.getUploadFolder(), "a.txt"), "a");
        write(new File(files.getUploadFolder(), "b.txt"), "b");

        host.send("moveFile", "{\"fromPath\":\"upload\",\"fromFileName\":\"a.txt\",\"toPath\":\"sync\",\"toFileName\":\"a.txt\"}", "cb");
        assertTrue(new File(files.getSyncFolder(), "a.txt").exists());
        // An empty `toPath` means the file folder.
        host.send("moveFile", "{\"fromPath\":\"upload\",\"fromFileName\":\"b.txt\",\"toPath\":\"\",\"toFileName\":\"file_b.txt\"}", "cb");
        assertTrue(new File(files.getFileFolder(), "file_b.txt").exists());
        write(new File(files.getUploadFolder(), "c.txt"), "c");
        // A target name that climbs out of the folder is refused, and the source file stays where
        // it was.
        host.send("moveFile", "{\"fromPath\":\"upload\",\"fromFileName\":\"c.txt\",\"toPath\":\"sync\",\"toFileName\":\"../../c.txt\"}", "cb");
        assertTrue(new File(files.getUploadFolder(), "c.txt").exists());

        host.send("getFilesList", "{}", "cb");
        // The list covers only the file folder, so it holds just file_b.txt; a.txt went to the
        // sync folder.
        assertEquals("cb(JSON.stringify({\"filesList\":\"[\\\"file_b.txt\\\"]\"}))", host.lastScript());
        host.send("getHTML", "{\"page\":\"file_b.txt\"}", "cb");
        // `getHTML` reads a page's text from the file folder.
        assertEquals("cb(JSON.stringify({\"value\":\"b\"}))", host.lastScript());
    }

    @Test
    public void delegatedFilesOpenInAnotherApp() throws Exception {
        host.launch();
        host.send("delegateFile", "{\"url\":\"sync/none.pdf\"}", null);
        // A missing file only toasts; an existing file with no matching viewer toasts a different
        // message.
        assertEquals(host.app().getString(R.string.file_not_found), AppHost.toast());

        write(new File(host.app().getOperationFileHelper().getSyncFolder(), "doc.pdf"), "PDF");
        host.send("delegateFile", "{\"url\":\"sync/doc.pdf\"}", null);
        assertEquals(host.app().getString(R.string.no_app_for_file), AppHost.toast());

        android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(host.app().getPackageManager()).addActivityIfNotPresent(viewer);
        // Registering a viewer for application/pdf lets the delegation start an intent.
        shadowOf(host.app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        host.send("delegateFile", "{\"url\":\"sync/doc.pdf\"}", null);
        Intent opened = host.external.get(host.external.size() - 1);
        // The file is shared through the app's FileProvider authority instead of as a file path.
        assertEquals("content://com.synoza.appdialog.fileprovider/internal/appdialog/sync/doc.pdf", opened.getData().toString());
    }
}
