/*
 * Round-trips data through the static DAO and table classes on the app's writable cloud.db, one
 * test per table family. The families are the backup list, the upload queue with its blocks,
 * folders and remote files with mime types and albums, subtree deletion, playlists with elements,
 * and carriers with total counts. Each test starts from tables emptied by DatabaseHelper.reset.
 * The helpers build BridatoFile and FolderEntry objects carrying only the fields the DAOs read.
 */
package com.ixvoza.cloud.application.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.storage.DatabaseHelper;
import com.ixvoza.cloud.model.FolderEntry;
import com.ixvoza.cloud.model.PlayListDefinition;
import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.model.UploadEntry;
import com.ixvoza.cloud.service.content.model.BridatoFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One round trip per table family of cloud.db, through the app's DAOs. */
@RunWith(RobolectricTestRunner.class)
public class DaoRoundTripTest {
    /**
     * Handle passed to nearly every DAO call; the carrier lookups by ICC prefix and tenant take
     * none.
     */
    private SQLiteDatabase db;

    @Before
    public void openDatabase() {
        DatabaseHelper helper = CloudApplication.getInstance().getSessionManager();
        db = helper.getWritableDatabase();
        // MimeTypeDao's id cache is static and Robolectric keeps classes across tests; reset() drops it with the tables.
        helper.reset();
    }

    /**
     * Builds a remote file from a minimal JSON, a size object with "100" under "$", at the given
     * revision. The name, parent path, repository "repo" and mime type are set afterwards because
     * the tests vary them.
     */
    private static BridatoFile file(String name, String parentPath, String mimeType, long revision) throws Exception {
        BridatoFile file = new BridatoFile(new JSONObject("{\"size\":{\"$\":\"100\"}}"), revision);
        file.name = name;
        file.parentPath = parentPath;
        file.repository = "repo";
        file.mimeType = mimeType;
        return file;
    }

    /**
     * Tracks sit under /Music as audio/mpeg at revision 1; album, artist and year drive the album
     * grouping checked later.
     */
    private static BridatoFile track(String name, String album, String artist, String year) throws Exception {
        BridatoFile track = file(name, "/Music", "audio/mpeg", 1);
        track.album = album;
        track.artist = artist;
        track.year = year;
        return track;
    }

    /**
     * Every folder is in repository "repo", like the files, and path is the parent's path: folder
     * "x" at "/a" is the parent of "z" at "/a/x".
     */
    private static FolderEntry folder(String name, String path) {
        FolderEntry folder = new FolderEntry();
        folder.setName(name);
        folder.setPath(path);
        folder.setRepository("repo");
        return folder;
    }

    @Test
    public void backupListTracksFilesByPathAndStatus() {
        int notUploaded = UploadState.NOT_UPLOADED.ordinal();
        // A file of size 0 is refused with -1, so it adds nothing to the counts and totals below.
        assertEquals(-1, BackupListDao.insertFile(db, "empty.txt", 0, 3, "/s/empty.txt", 1, 0, notUploaded));
        long photo = BackupListDao.insertFile(db, "a.jpg", 100, 0, "/s/a.jpg", 10, 5, notUploaded);
        BackupListDao.insertFile(db, "b.mp4", 300, 2, "/s/b.mp4", 20, 6, notUploaded);
        // For an already stored path, getOrInsertFile returns the existing row id instead of
        // adding a duplicate.
        assertEquals(photo, BackupListDao.getOrInsertFile(db, "a.jpg", 100, 0, "/s/a.jpg", 10, 5, notUploaded));
        // The third argument is the kind counted here, and only b.mp4 has 2; the not-uploaded size
        // is 100 + 300 = 400.
        assertEquals(1, BackupListDao.countNotUploaded(db, Arrays.asList(2)));
        assertEquals(400, BackupListDao.getTotalNotUploadedSize(db));

        // Moving a.jpg to PENDING_UPLOAD takes its 100 out of the not-uploaded total, leaving 300.
        BackupListDao.updateStatusByPaths(db, Arrays.asList("/s/a.jpg"), UploadState.PENDING_UPLOAD);

        assertEquals(Arrays.asList("/s/a.jpg"), BackupListDao.getPendingUploadsFilePaths(db));
        assertEquals(UploadState.PENDING_UPLOAD, BackupListDao.getStatusByPath(db, "/s/a.jpg"));
        assertEquals(300, BackupListDao.getTotalNotUploadedSize(db));
    }

    @Test
    public void uploadQueueKeepsEachFileOnceWithItsBlocksUntilDone() throws Exception {
        // A real 1000-byte file: the queued entry reports that size and the file's parent
        // directory, while gone.jpg, which does not exist on disk, is dropped.
        File photo = new File(CloudApplication.getInstance().getFilesDir(), "c.jpg");
        Files.write(photo.toPath(), new byte[1000]);
        BackupListDao.insertFile(db, "gone.jpg", 10, 0, "/s/gone.jpg", 1, 1, UploadState.PENDING_UPLOAD.ordinal());

        assertTrue(FileUploadTable.bulkInsert(db, Arrays.asList(photo.getPath(), "/s/gone.jpg"), true));
        // Queuing the same path a second time still leaves one entry, as the count below shows.
        assertTrue(FileUploadTable.bulkInsert(db, Arrays.asList(photo.getPath()), true));

        assertNull("a vanished file leaves the backup list", BackupListDao.getStatusByPath(db, "/s/gone.jpg"));
        List queued = FileUploadTable.getFileUploadsByStatus(db, FileUploadState.CHECKSUM_CALCULATION_PENDING, null);
        assertEquals(1, queued.size());
        UploadEntry entry = (UploadEntry) queued.get(0);
        assertEquals("c.jpg", entry.getFileName());
        assertEquals(photo.getParent(), entry.getFilePath());
        assertEquals(1000, entry.getSize());
        assertTrue(entry.isManual());

        long id = entry.getFileId();
        // Storing a checksum moves the entry from CHECKSUM_CALCULATION_PENDING to
        // CONTENT_QUERY_REQUIRED.
        FileUploadTable.updateChecksum(db, id, "abc");
        assertEquals(FileUploadState.CONTENT_QUERY_REQUIRED,
                ((UploadEntry) FileUploadTable.getFileUploadsByStatuses(db, null, null).get(0)).getStatus());
        // The two blocks cover bytes 0–600 and 600–1000. Giving the first a content token leaves
        // one block outstanding and counts its 600 bytes as progress.
        long firstBlock = BlockUploadTable.insertBlock(db, id, 0, 600);
        BlockUploadTable.insertBlock(db, id, 600, 400);
        BlockUploadTable.updateContentToken(db, firstBlock, "token", 1L);
        assertEquals(1, BlockUploadTable.countOutstandingBlocks(db, id));
        assertEquals(600, FileUploadTable.getUploadProgress(db, true).getProgress());

        // DONE makes the file count as done; after deletion no block bytes remain in the current
        // upload size.
        FileUploadTable.setUploadStatus(db, id, FileUploadState.DONE);
        assertEquals(1, FileUploadTable.getUploadProgress(db, true).getCountDone());
        assertTrue(FileUploadTable.deleteFileUpload(db, id));
        assertEquals(0, BlockUploadTable.getCurrentUploadSize(db));
    }

    @Test
    public void remoteFilesAreListedInTheirFolderWithMimeTypeAndAlbum() throws Exception {
        // The root folder goes in first, because a folder whose parent path is not stored is
        // refused with -1.
        FolderDao.upsertFolder(db, folder("/", ""));
        long photos = FolderDao.upsertFolder(db, folder("Photos", "/"));
        assertEquals("a folder under an unknown parent is not stored", -1, FolderDao.upsertFolder(db, folder("x", "/missing")));

        // An older revision 3 of the same file returns the existing id and takes the stored
        // revision 5 into localRevision. Its byteSize 222 is still written, as the listing shows.
        long id = RemoteFileDao.insertOrUpdate(db, file("a.jpg", "/Photos", "image/jpeg", 5));
        BridatoFile older = file("a.jpg", "/Photos", "image/jpeg", 3);
        older.byteSize = 222;
        assertEquals(id, RemoteFileDao.insertOrUpdate(db, older));
        assertEquals("the stored newer revision is kept", 5, older.localRevision);
        // No folder row exists for /Elsewhere, and the Photos listing below holds only a.jpg.
        RemoteFileDao.insertOrUpdate(db, file("b.pdf", "/Elsewhere", "application/pdf", 5));

        try (Cursor inFolder = RemoteFileDao.queryFilesByIds(db, photos)) {
            assertEquals(1, inFolder.getCount());
            inFolder.moveToFirst();
            BridatoFile listed = new BridatoFile(inFolder);
            assertEquals("a.jpg", listed.name);
            assertEquals("image/jpeg", listed.mimeType);
            assertEquals(222, listed.byteSize);
        }
        assertEquals("image/jpeg", RemoteFileDao.getFileById(db, id).mimeType);
        List ids = new ArrayList();
        // Collects ids of mime types starting with "image/"; only image/jpeg is stored at this
        // point.
        MimeTypeDao.collectIdsByPrefix(db, ids, "image/");
        assertEquals(1, ids.size());

        // 1.mp3 and 2.mp3 share album and year 2001 but differ in artist, so they share one album
        // row whose description is the various-artists marker. 3.mp3, from 1999, gets its own
        // album described by its artist Cid.
        BridatoFile first = track("1.mp3", "Album", "Ann", "2001");
        RemoteFileDao.insertOrUpdate(db, first);
        BridatoFile otherYear = track("3.mp3", "Album", "Cid", "1999");
        RemoteFileDao.insertOrUpdate(db, otherYear);
        BridatoFile sameAlbum = track("2.mp3", "Album", "Bob", "2001");
        RemoteFileDao.insertOrUpdate(db, sameAlbum);
        assertEquals(first.albumId, sameAlbum.albumId);
        assertEquals("##VARIOUS_ARTISTS##", AlbumTable.getById(db, first.albumId).getDescription());
        assertNotEquals(first.albumId, otherYear.albumId);
        assertEquals("the album of another year keeps its artist", "Cid", AlbumTable.getById(db, otherYear.albumId).getDescription());
    }

    @Test
    public void staleFolderTakesItsSubtreeButNotASiblingWhoseNameItBegins() {
        FolderDao.upsertFolder(db, folder("/", ""));
        long a = FolderDao.upsertFolder(db, folder("a", "/"));
        FolderDao.upsertFolder(db, folder("ax", "/"));
        FolderDao.upsertFolderWithPage(db, folder("x", "/a"), 1); // revision -1: stale on page 1
        long inX = FolderDao.upsertFolder(db, folder("z", "/a/x"));
        long inAx = FolderDao.upsertFolder(db, folder("y", "/ax"));

        // Removes z under /a/x, but the match must not treat /ax as inside /a by plain string
        // prefix, so y stays.
        FolderDao.deleteFolderSubtree(db, a, 0, 1);
        try (Cursor gone = FolderDao.queryFolderById(db, inX); Cursor kept = FolderDao.queryFolderById(db, inAx)) {
            assertEquals(0, gone.getCount());
            assertEquals(1, kept.getCount());
        }
    }

    @Test
    public void playlistKeepsItsContentSummaryAndOrderedElementsUntilOutdated() throws Exception {
        PlayListDefinition playlist = new PlayListDefinition();
        playlist.setUid("pl1");
        playlist.setName("Trip");
        playlist.setType("image");
        // Insert at revision 1, then updateContent records size 900 and item count 2. A later
        // insert at revision 2 renames the playlist but keeps that summary.
        assertTrue(PlaylistTable.insertOrUpdate(db, playlist, 1) > 0);
        PlaylistTable.updateContent(db, "pl1", 900, "repo", "/p", "a.jpg", "http://t", 2);
        playlist.setName("Trip 2");
        PlaylistTable.insertOrUpdate(db, playlist, 2);
        assertArrayEquals(new Long[] {900L, 2L}, PlaylistTable.getSizeAndItemCount(db, "pl1"));
        assertEquals("Trip 2", PlaylistTable.getNameByUid(db, "pl1"));

        BridatoFile second = file("b.jpg", "/p", "image/jpeg", 1);
        second.orderPathId = "o2";
        BridatoFile first = file("a.jpg", "/p", "image/jpeg", 1);
        first.orderPathId = "o1";
        // Elements go in out of order; the last argument is the position, so reading back lists
        // a.jpg at 0 before b.jpg at 1.
        PlaylistElementsDao.insertElement(db, second, "pl1", 1);
        PlaylistElementsDao.insertElement(db, first, "pl1", 0);
        List<String> names = new ArrayList<>();
        try (Cursor elements = PlaylistElementsDao.queryByPlaylistUid(db, "pl1")) {
            for (Track track : PlaylistElementsDao.readElements(elements)) names.add(track.getFilename());
        }
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), names);
        assertEquals("image/jpeg", PlaylistElementsDao.getById(db, first.id).mimeType);

        // Deleting image playlists below revision 3 removes pl1, last written at revision 2,
        // together with its elements.
        assertEquals(1, PlaylistTable.deleteByTypeBeforeRevision(db, "image", 3));
        try (Cursor elements = PlaylistElementsDao.queryByPlaylistUid(db, "pl1")) {
            assertEquals(0, elements.getCount());
        }
    }

    @Test
    public void carriersAreFoundByIccPrefixAndTenantAndCountsByTypeAndKind() {
        CarrierTable.upsertCarrier(db, "Op", "DE", "8949", "opde", "t-de", "de");
        // Upserting the same carrier with only the language changed returns -1, yet the lookups
        // below see the new language "en".
        assertEquals(-1, CarrierTable.upsertCarrier(db, "Op", "DE", "8949", "opde", "t-de", "en"));
        // A number beginning with the stored prefix 8949 matches, while 8950001 does not begin
        // with it and yields null.
        assertEquals("t-de", CarrierTable.getTenantIdByIccPrefix("89490012345"));
        assertEquals("en", CarrierTable.getLanguageByIccPrefix("89490012345"));
        assertEquals("opde", CarrierTable.getOpcoByTenantId("t-de"));
        assertNull(CarrierTable.getTenantIdByIccPrefix("8950001"));

        // Counts are keyed by type and flag: a second write for image with false replaces 3 with
        // 5, while image with true keeps its own 2.
        TotalCountTable.insertOrUpdate(db, "image", false, 3);
        TotalCountTable.insertOrUpdate(db, "image", false, 5);
        TotalCountTable.insertOrUpdate(db, "image", true, 2);
        assertEquals(5, TotalCountTable.getTotalCount(db, false, "image"));
        assertEquals(2, TotalCountTable.getTotalCount(db, true, "image"));
    }
}
