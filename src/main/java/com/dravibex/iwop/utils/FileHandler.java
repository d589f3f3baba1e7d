package com.dravibex.iwop.utils;

import android.content.Context;
import android.net.Uri;

import com.dravibex.iwop.ApplicationIWOP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * The app's own folders, all under files/iwop, and the urls pages use for them:
 * "iwop://temp/a.jpg" is files/iwop/temp/a.jpg. Other local files are given to pages as file:// urls.
 */
public class FileHandler {
    private static final String URL_PREFIX = "iwop://";

    private static final String DIR_ROOT = "iwop";
    private static final String DIR_TEMP = "temp";
    private static final String DIR_FILES = "files";
    private static final String DIR_UPLOAD = "upload";
    private static final String DIR_APPS = "apps";
    private static final String DIR_BUNDLES = "bundles";

    private static File getRoot(Context context) {
        return new File(context.getFilesDir(), DIR_ROOT);
    }

    /**
     * The folder of one kind, created if missing.
     */
    private static File getDir(Context context, String name) {
        File dir = new File(getRoot(context), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Downloads for pages; cleared at every launch.
     */
    public static String getTempDownloadPath(Context context) {
        return getDir(context, DIR_TEMP).getAbsolutePath();
    }

    /**
     * A folder (not created) inside the temp folder.
     */
    public static String getTempPath(String name) {
        return new File(getDir(ApplicationIWOP.getContext(), DIR_TEMP), name).getAbsolutePath();
    }

    /**
     * Files a page saved with saveFile.
     */
    public static String getFilesPath(Context context) {
        return getDir(context, DIR_FILES).getAbsolutePath();
    }

    /**
     * Copies of the files queued for upload.
     */
    public static String getUploadPath(Context context) {
        return getDir(context, DIR_UPLOAD).getAbsolutePath();
    }

    public static String getUploadurlByName(String name) {
        return new File(getUploadPath(ApplicationIWOP.getContext()), name).getAbsolutePath();
    }

    /**
     * The folder an installed module app is unzipped into (not created: it exists once the app is installed).
     */
    public static String getAppsPath(Context context, String appId) {
        return new File(getDir(context, DIR_APPS), appId).getAbsolutePath();
    }

    /**
     * The folder of the unbundled package name, or with a null name the folder holding them all.
     */
    public static String getBundlesPath(Context context, String name) {
        File dir = getDir(context, DIR_BUNDLES);
        if (name == null) {
            return dir.getAbsolutePath();
        }
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * Local path to the url a page gets: "iwop://..." inside the app's folders, else "file://...".
     */
    public static String fixPathToUrl(String path) {
        String root = getRoot(ApplicationIWOP.getContext()).getAbsolutePath() + File.separator;
        if (path.startsWith(root)) {
            return URL_PREFIX + path.substring(root.length()).replace(File.separatorChar, '/');
        }
        return "file://" + path;
    }

    /**
     * As fixPathToUrl(String); with copyToTemp a file outside the app's folders (a picked picture) is first
     * copied into the temp folder as "picture-&lt;md5&gt;.&lt;ext&gt;", so the page gets an iwop:// url.
     * If the copy fails the file:// url of the original is given.
     */
    public static String fixPathToUrl(String path, boolean copyToTemp) {
        String root = getRoot(ApplicationIWOP.getContext()).getAbsolutePath() + File.separator;
        if (!copyToTemp || path.startsWith(root)) {
            return fixPathToUrl(path);
        }
        File file = new File(path);
        String digest = getFileDigest(file);
        if (digest == null) {
            return fixPathToUrl(path);
        }
        String name = "picture-" + digest;
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            name += fileName.substring(dot);
        }
        String tempDir = getTempDownloadPath(ApplicationIWOP.getContext());
        File dest = new File(tempDir, name);
        if (dest.exists() || fileCopy(file, tempDir, name)) {
            return fixPathToUrl(dest.getAbsolutePath());
        }
        return fixPathToUrl(path);
    }

    /**
     * Url from a page to a local path: "iwop://..." into the app's folders, "file://" stripped,
     * anything else is taken as a path already.
     */
    public static String fixUrlToPath(String url) {
        if (url.startsWith(URL_PREFIX)) {
            String rel = url.substring(URL_PREFIX.length()).replace('/', File.separatorChar);
            return new File(getRoot(ApplicationIWOP.getContext()), rel).getAbsolutePath();
        }
        if (url.startsWith("file://")) {
            return url.substring("file://".length());
        }
        return url;
    }

    /**
     * As fixUrlToPath, for urls a page percent-encoded.
     */
    public static String fixEncodedUrlToPath(String url) {
        return fixUrlToPath(Uri.decode(url));
    }

    /**
     * Last part of a url or path: "http://h/d/a.pdf?x=1" gives "a.pdf?x=1".
     */
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * "a.jpg" with "123" gives "a_123.jpg"; "a" gives "a_123".
     */
    public static String getExtendedFileName(String fileName, String extend) {
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0) {
            return fileName + "_" + extend;
        }
        return fileName.substring(0, dot) + "_" + extend + fileName.substring(dot);
    }

    public static boolean isFileValid(String path) {
        return isFileValid(new File(path));
    }

    public static boolean isFileValid(File file) {
        return file.exists() && file.canRead();
    }

    /**
     * Copies file into the folder dirPath (created if missing) as newName.
     */
    public static boolean fileCopy(File file, String dirPath, String newName) {
        File dir = new File(dirPath);
        dir.mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = new FileOutputStream(new File(dir, newName));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Deletes everything inside the folder, keeping the folder itself.
     */
    public static void clearTempDir(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            delete(file);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static String getFileDigest(File file) {
        return getFileDigest(file, "MD5");
    }

    /**
     * Lower-case hex digest of the file's content; an empty algorithm means MD5.
     *
     * @return null if the file can't be read or the algorithm is unknown
     */
    public static String getFileDigest(File file, String algorithm) {
        if (algorithm == null || algorithm.isEmpty()) {
            algorithm = "MD5";
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * The file's text in charsetName, UTF-8 when null.
     *
     * @return null if the file can't be read
     */
    public static String readFile2String(File file, String charsetName) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            Charset charset = charsetName == null ? Charset.forName("UTF-8") : Charset.forName(charsetName);
            return new String(bos.toByteArray(), charset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
