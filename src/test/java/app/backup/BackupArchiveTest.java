/*
 * Round-trips a backup through BackupArchive under Robolectric. createBackup zips named files and
 * folders of a source folder, and extractZip reads the archive back through a file Uri into a
 * target folder. The second test builds an archive by hand to check that an entry whose name
 * climbs out of the target folder is skipped while the other entries are still written.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupArchiveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void zipIsMadeAndReadBack() throws Exception {
        File src = tmp.newFolder("src");
        Files.write(new File(src, "data.txt").toPath(), "customers".getBytes());
        new File(src, "photos").mkdirs();
        Files.write(new File(src, "photos/a.jpg").toPath(), "jpg".getBytes());

        // The name array lists what goes into b.zip, here one file and a whole folder; the archive
        // itself is written inside src, where extraction later finds it.
        BackupArchive.createBackup(src.getPath(), "b.zip", new String[] { "data.txt", "photos" });
        // info.dat is not left in the source folder, although the extracted folder ends up holding
        // one.
        assertFalse(new File(src, "info.dat").exists());

        File dest = tmp.newFolder("dest");
        assertTrue(BackupArchive.extractZip(ctx, Uri.fromFile(new File(src, "b.zip")), dest.getPath(), 0));
        // Scans this process's open file descriptors through /proc/self/fd, so it needs a
        // Linux-style /proc; a match would mean extractZip left the zip stream open after reading
        // it.
        for (File fd : new File("/proc/self/fd").listFiles()) // the zip is let go once read
            assertFalse(fd.getCanonicalPath().equals(new File(src, "b.zip").getCanonicalPath()));
        assertEquals("customers", new String(Files.readAllBytes(new File(dest, "data.txt").toPath())));
        assertEquals("jpg", new String(Files.readAllBytes(new File(dest, "photos/a.jpg").toPath())));
        assertTrue(new File(dest, "info.dat").exists());
    }

    @Test
    public void entryOutsideTheTargetIsRefused() throws Exception {
        File zip = tmp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The relative name resolves to the parent of target, which is the temporary root
            // checked below.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("x".getBytes());
            out.closeEntry();
            out.putNextEntry(new ZipEntry("kept.txt"));
            out.write("y".getBytes());
            out.closeEntry();
        }
        File dest = tmp.newFolder("target");

        // The call still returns true with the refused entry in the archive: extraction goes on
        // and writes kept.txt.
        assertTrue(BackupArchive.extractZip(ctx, Uri.fromFile(zip), dest.getPath(), 0));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertTrue(new File(dest, "kept.txt").exists());
    }
}
