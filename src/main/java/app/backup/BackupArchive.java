/*
 * Packs files and folders from a backup folder into a zip with an info.dat stamp, and unpacks such
 * a zip from a Uri through the ContentResolver into a directory. createBackup writes info.dat,
 * passes each named object to addFileToZip, which recurses into folders, and adds info.dat last.
 * extractZip streams the entries, skips any whose canonical path falls outside the destination,
 * and in MODE_FILTER_INFO stops after info.dat. IO failures are logged or returned as false rather
 * than thrown.
 */
package app.backup;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupArchive {

    /**
     * Compared with ==, not as bit flags; any other mode, such as 0, extracts every entry without
     * either special case.
     */
    public static int MODE_FILTER_INFO = 1;
    public static int MODE_SKIP_DIRECTORIES = 2;

    /**
     * Entry names join the path prefix and the name: a folder db passed with path "" becomes
     * prefix db, so its child a.db is stored as db/a.db. Folders get no entry of their own, and a
     * null or missing file adds nothing.
     */
    public static void addFileToZip(ZipOutputStream zOut, File file, String path) {
        try {
            if(file==null || !file.exists()) return;
            String fileName = file.getName();
            if (path != null && !path.isEmpty()) {
                fileName = path + "/" + file.getName();
            }
            if (!file.isDirectory()) {
                byte[] buffer = new byte[1024];
                FileInputStream fis = new FileInputStream(file);
                zOut.putNextEntry(new ZipEntry(fileName));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zOut.write(buffer, 0, length);
                }
                zOut.closeEntry();
                fis.close();
            } else {
                File children[] = file.listFiles();
                for (File child : children) {
                    addFileToZip(zOut, child, fileName);
                }
            }
        }
        catch (IOException e) {
            Log.e("", e.getMessage());
        }
    }

    // extracts the zip into destDir; in MODE_FILTER_INFO only info.dat is extracted and read
    static public boolean extractZip(Context ctx, Uri zipFile, String destDir, int mode) {

        final int BUFFER = 16384;
        String outFilename = "";
        ZipInputStream zis = null;

        try {
            byte[] buffer = new byte[BUFFER];
            int count;

            File dir = new File(destDir);
            if(!dir.exists()) dir.mkdirs();

            // Canonical form resolves .. and symbolic links, so isInsideDir compares real paths
            // and an entry like ../x is skipped.
            File baseDir = new File(destDir + File.separator).getCanonicalFile();

            InputStream fis = ctx.getContentResolver().openInputStream(zipFile);
            zis = new ZipInputStream(fis);

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // mkdir makes only the last level, so a nested folder appears only if its parent
                // exists or came earlier in the zip.
                if(mode==MODE_SKIP_DIRECTORIES && ze.isDirectory()) {
                    File fmd = new File(destDir + File.separator + ze.getName());
                    if(isInsideDir(baseDir, fmd)) {
                        fmd.mkdir();
                    }
                    continue;
                }

                outFilename = ze.getName();

                // Only a top-level entry named exactly info.dat passes; a copy inside a folder is
                // skipped.
                if(mode==MODE_FILTER_INFO && !outFilename.equals("info.dat")) {
                    continue;
                }

                File entryFile = new File(destDir + File.separator + outFilename);
                if(!isInsideDir(baseDir, entryFile)) {
                    continue;
                }

                String filename = entryFile.getCanonicalPath();
                // Splits the canonical path at the last slash, e.g. /d/backup/db/a.db gives the
                // folder /d/backup/db, created if needed, and the name a.db.
                outFilename = filename.substring(filename.lastIndexOf("/")+1);
                filename = filename.substring(0, filename.lastIndexOf("/"));
                new File(filename).mkdirs();

                File file = new File(filename, outFilename);
                file.createNewFile();
                FileOutputStream fout = new FileOutputStream(file);

                try {
                    // read stops at the end of the current entry, so this loop copies exactly one
                    // entry.
                    while ((count = zis.read(buffer)) > 0) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }

                // The extracted info.dat is read to its end with every line dropped and read
                // errors ignored, then the scan breaks, so later entries are never visited.
                if(mode==MODE_FILTER_INFO && outFilename.equals("info.dat")) {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(new File(destDir + File.separator + outFilename)));
                        while(br.readLine() != null) {

                        }
                        br.close();
                    }
                    catch(IOException e) {

                    }

                    break;
                }
            }

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // closing the zip stream closes the file stream under it
            if(zis!=null) try { zis.close(); } catch(IOException e) { }
        }

        return false;
    }

    /**
     * The trailing separator keeps a sibling such as /d/backup2 from passing as inside /d/backup;
     * the base folder itself also fails the check.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if(!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Writes info.dat with a yyyyMMdd-HHmm stamp of the current time, then zips each object and
     * info.dat without compression, then deletes the loose info.dat. The info.dat entry is always
     * written last. Returns false when an exception reaches this method; addFileToZip only logs
     * its own.
     */
    static public boolean createBackup(String backupFolder, String backupFileName, String[] objects) {

        try {
            String info = "";
            // Runs once, so info.dat holds a single stamp line ending in a newline.
            for(int n=0; n<1; n++) {
                Date date = new Date();
                String fmt = String.format("%tY%tm%td-%tH%tM", date, date, date, date, date);
                info += fmt + "\n";
            }
            FileOutputStream fos = new FileOutputStream(backupFolder + File.separator + "info.dat");
            fos.write(info.getBytes());
            fos.flush();
            fos.close();

            FileOutputStream dest = new FileOutputStream(backupFolder + File.separator + backupFileName);
            ZipOutputStream zOut = new ZipOutputStream(dest);
            zOut.setLevel(0);

            for(int n=0; n<objects.length; n++) {
                addFileToZip(zOut, new File(backupFolder + File.separator + objects[n]), "");
            }
            // info.dat is zipped before the loose copy is deleted; deleting it first would make
            // addFileToZip skip it as missing.
            addFileToZip(zOut, new File(backupFolder + File.separator + "info.dat"), "");
            File finfo = new File(backupFolder + File.separator + "info.dat");
            finfo.delete();
            zOut.flush();

            zOut.close();
            dest.flush();
            dest.close();
        }
        catch(Exception e) {
            Log.e("", e.getMessage());
            return false;
        }
        return true;
    }

}
