/*
 * Tests content-folder detection. The media helper inserts rows into the MediaStore tables of the
 * registered phone providers, detection runs and reports its outcome to the engine asynchronously,
 * and the per-type folder lists are then read back. Afterwards a file move and a deletion in a
 * detected folder must reach the engine as file events. A second test shows that detection fails
 * without storage permission.
 */
package de.melverel.xtransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import wtg.common.EngineImport;

@RunWith(RobolectricTestRunner.class)
public class ContentPathsTest {
    private MainActivity activity;
    private File root;

    @Before
    public void start() {
        activity = Host.start();
        // Every media path below is created under this external storage root.
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Creates only the folder, not the file, and inserts a row naming the file's path into the
     * given table. media_type is set only for the generic "file" table, where 0 marks a non-media
     * file and 1 an image. The parent folder is returned because detection reports folders, not
     * files.
     */
    private File media(String table, String path, int mediaType) {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        if (table.equals("file")) {
            values.put("media_type", mediaType);
        }
        activity.getContentResolver().insert(Uri.parse("content://media/external/" + table), values);
        return file.getParentFile();
    }

    /** Media and document folders from MediaStore, Android/hidden/cache folders left out, then watched. */
    @Test
    public void detectsAndWatchesContentFolders() throws Exception {
        // Both storage permissions are granted first; without them detection reports false, as the
        // second test shows.
        Host.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File camera = media("images/media", "DCIM/Camera/a.jpg", 0);
        File movies = media("video/media", "Movies/b.mp4", 0);
        File music = media("audio/media", "Music/c.mp3", 0);
        File papers = media("file", "Papers/d.pdf", 0);
        // The Android, hidden and cache rows are inserted only to show they land in no list;
        // Pictures/h.jpg, typed as an image in the file table, appears in none of the lists
        // checked below either.
        media("file", "Android/data/app/e.txt", 0);
        media("file", ".hidden/f.txt", 0);
        media("file", "cache/g.txt", 0);
        media("file", "Pictures/h.jpg", 1);

        // Detection runs asynchronously, so Host.await polls the engine log until the successful
        // result is reported.
        EngineImport.WTG_P_detect_content_paths();
        Host.await(() -> Host.calls().contains("WTG_xfer_on_detect_content_paths[true]"));

        assertArrayEquals(new String[]{camera.getPath()}, EngineImport.WTG_P_get_content_paths(EngineImport.FILE_TYPE_IMAGES));
        assertArrayEquals(new String[]{movies.getPath()}, EngineImport.WTG_P_get_content_paths(EngineImport.FILE_TYPE_VIDEOS));
        assertArrayEquals(new String[]{music.getPath()}, EngineImport.WTG_P_get_content_paths(EngineImport.FILE_TYPE_AUDIO));
        // The public Documents and Downloads folders come first in the document list even though
        // no row names them; the detected Papers folder follows.
        assertArrayEquals(new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath(),
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), papers.getPath()},
                EngineImport.WTG_P_get_content_paths(EngineImport.FILE_TYPE_DOCS));
        // A type number with no list still yields an array of length zero, not null.
        assertEquals(0, EngineImport.WTG_P_get_content_paths(7).length);

        // the host reports deletions itself; a file moved in is handed to the observers as the platform would
        File paper = new File(papers, "d.pdf");
        // The file has to exist on disk so that deleting it below is a real deletion.
        paper.createNewFile();
        // Each observer registered in singleFileObserver gets a MOVED_TO for new.pdf; the engine
        // is expected to receive the watched folder's path joined with that name.
        for (FileObserver observer : MediaFileObserver.singleFileObserver) {
            observer.onEvent(FileObserver.MOVED_TO, "new.pdf");
        }
        Host.await(() -> Host.calls().contains("WTG_xfer_on_file_created[" + papers + "/new.pdf]"));
        // No event is fed in here; the wait below shows that the deletion still reaches the engine
        // as the full path of d.pdf.
        paper.delete();
        Host.await(() -> Host.calls().contains("WTG_xfer_on_file_deleted[" + paper + "]"));
    }

    /** Without storage permission the engine is told the detection failed. */
    @Test
    public void detectionWithoutPermissionFails() throws Exception {
        // No permission was granted in this test, so detection reports false.
        EngineImport.WTG_P_detect_content_paths();
        Host.await(() -> Host.calls().contains("WTG_xfer_on_detect_content_paths[false]"));
    }
}
