package com.synoza.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.ExifInterface;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The container's folders and file operations. The data folder lies in internal storage when the
 * preference intStorage is set when it is first used, else in the app's external files folder; it
 * holds the web app
 * (files), downloaded files (sync), files chosen for upload (upload) and downloads still to be
 * installed (cache).
 */
public class OperationFileHelper {

    private static final String LOG_TAG = "OperationFileHelper";

    /** Files of the file folder that belong to the container, not to the package. */
    private static final Set<String> CONTAINER_FILES = new HashSet<String>(
            Arrays.asList("info.xml", "files.txt", "internal.js"));

    private final Context context;
    private File dataFolder;
    private LinkedList<String> syncList;

    /** The folders are chosen when first used, or again by initFolders. */
    public OperationFileHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Chooses the data folder by the preference intStorage and creates the folders that are missing. */
    public void initFolders() {
        dataFolder = null;
        getFileFolder();
        getSyncFolder();
        getUploadFolder();
        getCacheFolder();
    }

    public File getDataFolder() {
        if (dataFolder == null) {
            File base = null;
            if (!Config.getActivityPreferences(context).getBoolean("intStorage", false)) {
                base = context.getExternalFilesDir(null);
            }
            dataFolder = new File(base != null ? base : context.getFilesDir(), "appdialog");
        }
        return folder(dataFolder);
    }

    public File getFileFolder() {
        return folder(new File(getDataFolder(), "files"));
    }

    public File getSyncFolder() {
        return folder(new File(getDataFolder(), "sync"));
    }

    public File getUploadFolder() {
        return folder(new File(getDataFolder(), "upload"));
    }

    public File getCacheFolder() {
        return folder(new File(getDataFolder(), "cache"));
    }

    private static File folder(File folder) {
        if (!folder.exists() && !folder.mkdirs()) {
            Log.w(LOG_TAG, "Could not create " + folder);
        }
        return folder;
    }

    public long getAvailableBytes() {
        return getDataFolder().getUsableSpace();
    }

    public void clearFileFolder() {
        RecursionDeleteFolder(getFileFolder());
    }

    public void clearSyncFolder() {
        RecursionDeleteFolder(getSyncFolder());
    }

    public void deleteSyncFile(String fileName) {
        RecursionDeleteFile(new File(getSyncFolder(), fileName));
    }

    private File getSyncListFile() {
        return new File(getDataFolder(), "synclist.txt");
    }

    /**
     * After an update: deletes the files of the file folder that the package's files.txt no longer
     * names (container files and the user's file_ files stay), and lists the named files that are
     * missing as the sync list for lazy loading. Without files.txt nothing changes.
     */
    public void deleteObsoleteFiles() {
        File fileFolder = getFileFolder();
        File filesList = new File(fileFolder, "files.txt");
        if (!filesList.exists()) {
            return;
        }
        List<String> listed = readLines(filesList);
        deleteUnlisted(fileFolder, "", new HashSet<String>(listed));

        syncList = new LinkedList<String>();
        for (String name : listed) {
            if (!new File(fileFolder, name).exists()) {
                syncList.add(name);
            }
        }
        persistSyncList();
    }

    private static void deleteUnlisted(File folder, String prefix, Set<String> listed) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                deleteUnlisted(file, name + "/", listed);
            } else if (!listed.contains(name) && !CONTAINER_FILES.contains(name) && !file.getName().startsWith("file_")) {
                file.delete();
            }
        }
    }

    /** Reads the persisted sync list; no list when none was persisted. */
    public void readSyncList() {
        File file = getSyncListFile();
        syncList = file.exists() ? new LinkedList<String>(readLines(file)) : null;
    }

    public List<String> getSyncList() {
        return syncList;
    }

    /** Takes the next file of the sync list, or null when there is none. */
    public String popSyncList() {
        return syncList == null ? null : syncList.poll();
    }

    public void persistSyncList() {
        File file = getSyncListFile();
        if (syncList == null) {
            return;
        }
        try {
            FileWriter writer = new FileWriter(file, false);
            for (String name : syncList) {
                writer.write(name + "\n");
            }
            writer.close();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not persist sync list: " + e.getLocalizedMessage());
        }
    }

    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().equals("")) {
                    lines.add(line.trim());
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not read " + file + ": " + e.getLocalizedMessage());
        }
        return lines;
    }

    /** Copies the asset folder assetDir with its subfolders into target. */
    public static void copyAssetDirToDataDir(Context context, String assetDir, File target) throws IOException {
        AssetManager assets = context.getAssets();
        String[] children = assets.list(assetDir);
        if (children == null || children.length == 0) {
            copyInputStreamToFile(assets.open(assetDir), target);
            return;
        }
        folder(target);
        for (String child : children) {
            copyAssetDirToDataDir(context, assetDir + "/" + child, new File(target, child));
        }
    }

    /** Extracts the zip into the folder; entries that would land outside it are skipped. */
    public static void unzip(File zipFile, File targetFolder) throws IOException {
        String folderPath = targetFolder.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(targetFolder, entry.getName());
                if (!file.getCanonicalPath().startsWith(folderPath)) {
                    Log.w(LOG_TAG, "Skipping zip entry outside the target: " + entry.getName());
                } else if (entry.isDirectory()) {
                    folder(file);
                } else {
                    folder(file.getParentFile());
                    write(zip, file);
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }

    /** Deletes what the folder holds; the folder stays. */
    public static void RecursionDeleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                RecursionDeleteFile(file);
            }
        }
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void RecursionDeleteFile(File file) {
        if (file.isDirectory()) {
            RecursionDeleteFolder(file);
        }
        file.delete();
    }

    public static String getMimeType(String path) {
        return URLConnection.guessContentTypeFromName(path.toLowerCase());
    }

    public static void copy(File source, File target) throws IOException {
        copyInputStreamToFile(new FileInputStream(source), target);
    }

    /** Copies the EXIF data of one image file to another, all tags but the named ones. */
    public static void copyExif(String sourcePath, String targetPath, String[] skipTags) throws IOException {
        ExifInterface source = new ExifInterface(sourcePath);
        ExifInterface target = new ExifInterface(targetPath);
        List<String> skip = Arrays.asList(skipTags);
        for (Field field : ExifInterface.class.getFields()) {
            if (field.getName().startsWith("TAG_") && Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                try {
                    String tag = (String) field.get(null);
                    String value = source.getAttribute(tag);
                    if (value != null && !skip.contains(tag)) {
                        target.setAttribute(tag, value);
                    }
                } catch (IllegalAccessException e) {
                    Log.w(LOG_TAG, "Cannot read " + field.getName());
                }
            }
        }
        target.saveAttributes();
    }

    /** Writes the stream into the file and closes the stream. */
    public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        try {
            write(in, file);
        } finally {
            in.close();
        }
    }

    private static void write(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file, false);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    public static String getStringFromFile(String path) throws IOException {
        return new String(JSONParser.readAll(new FileInputStream(path)), "UTF-8");
    }

    /** Bytes of all files in the folder and its subfolders. */
    public static long folderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? folderSize(file) : file.length();
            }
        }
        return size;
    }

    /** Moves fromDir/fromName to toDir/toName, making toDir when it is missing. */
    public static void move(String fromDir, String fromName, String toDir, String toName) {
        File source = new File(fromDir, fromName);
        File target = new File(folder(new File(toDir)), toName);
        if (!source.renameTo(target)) {
            try {
                copy(source, target);
                source.delete();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Could not move " + source + " to " + target + ": " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Sets the text of the first element named tag in the XML file.
     *
     * @return 1 when the value changed and was written, otherwise 0
     */
    public static int updateXMLFile(File file, String tag, String value) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList nodes = document.getElementsByTagName(tag);
            if (nodes.getLength() == 0 || value.equals(nodes.item(0).getTextContent())) {
                return 0;
            }
            nodes.item(0).setTextContent(value);
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(document), new StreamResult(file));
            return 1;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not update " + tag + " in " + file + ": " + e.getLocalizedMessage());
            return 0;
        }
    }
}
