package com.dravibex.iwop.activity;

import com.dravibex.iwop.utils.FileHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PageFilesTest {
    /**
     * A PNG served by the portal server, used for download, save and digest checks.
     */
    private static final String IMAGE = "http://portal.example/images/app-docs.png";
    /**
     * A zip the server serves, holding version.json and js/main.js.
     */
    private static final String ZIP = "http://portal.example/app-packages/app-module-inspect-1.2.0.zip";
    private PageHost mPage;

    @Before
    public void setUp() throws Exception {
        PageHost.login("lisi", "Ls123456");
        mPage = PageHost.open("apps/iworksite/index.html", "app-iworksite-mobile", 0);
        mPage.loaded();
    }

    private JSONObject ok(String command, String params) throws Exception {
        String value = PageHost.value(mPage.call(command, params));
        // A success whose data is "null" gives null; any other data must be a JSON object.
        return value.equals("null") ? null : new JSONObject(value);
    }

    @Test
    public void downloadFileSavesIntoTheTempFolderWithProgress() throws Exception {
        JSONObject res = ok("downloadFile", "{\"url\":\"" + IMAGE + "\"}");

        assertEquals("iwop://temp/app-docs.png", res.getString("tempFilePath"));
        long size = new File(FileHandler.fixUrlToPath("iwop://temp/app-docs.png")).length();
        assertTrue(size > 0);
        // The last progress report carries fraction 1.0, the bytes done and the total as a
        // decimal; for a 1234-byte file it reads 1.0,1234,1234.0.
        assertTrue(mPage.js.toString(), mPage.js.contains(
                "window.iwop&&window.iwop.triggerProgress(\"downloadFile_1\",1.0," + size + "," + size + ".0)"));
    }

    @Test
    public void savedFilesAreListedInspectedAndRemoved() throws Exception {
        String temp = ok("downloadFile", "{\"url\":\"" + IMAGE + "\"}").getString("tempFilePath");
        String saved = ok("saveFile", "{\"tempFilePath\":\"" + temp + "\"}").getString("savedFilePath");
        // The saved name keeps the original base and extension with digits added after an
        // underscore.
        assertTrue(saved, saved.matches("iwop://files/app-docs_\\d+\\.png"));
        assertEquals(saved, ok("getSavedFileList", "{}").getJSONArray("fileList").getString(0));

        JSONObject tempInfo = ok("getFileInfo", "{\"filePath\":\"" + temp + "\",\"returnContent\":true}");
        // The content is returned as text, and a PNG's first byte is not valid text, so it comes
        // back as the replacement character before PNG.
        assertTrue(tempInfo.getString("content").startsWith("\uFFFDPNG"));
        JSONObject info = ok("getFileInfo", "{\"filePath\":\"" + saved + "\",\"digestAlgorithm\":\"MD5\"}");
        assertEquals(tempInfo.getLong("size"), info.getLong("size"));
        // An MD5 digest is 16 bytes, written as 32 hex characters.
        assertEquals(32, info.getString("digest").length());
        // Equal sizes and digests show saveFile copied the temp file unchanged.
        assertEquals(tempInfo.getString("digest"), info.getString("digest"));

        ok("removeSavedFile", "{\"filePath\":\"" + saved + "\"}");
        assertEquals(0, ok("getSavedFileList", "{}").getJSONArray("fileList").length());
        // After removal the saved path is gone, so its file info is not found.
        assertTrue(mPage.call("getFileInfo", "{\"filePath\":\"" + saved + "\"}").contains("\"ERR_MSG_FILEPATH_NOFOUND\""));
        // saveFile needs an existing temp file and fails with NOTEMP otherwise.
        assertTrue(mPage.call("saveFile", "{\"tempFilePath\":\"iwop://temp/gone.png\"}").contains("\"ERR_MSG_SAVEFILE_NOTEMP\""));
    }

    @Test
    public void aFailedDownloadAnswersErrMsgDownload() throws Exception {
        // A URL the server cannot serve ends in ERR_MSG_DOWNLOAD.
        assertTrue(mPage.call("downloadFile", "{\"url\":\"http://portal.example/files/none.zip\"}")
                .contains(".triggerFail(\"downloadFile_1\", \"ERR_MSG_DOWNLOAD\""));
    }

    @Test
    public void bundlesAreUnpackedListedReadAndRemoved() throws Exception {
        String zip = ok("downloadFile", "{\"url\":\"" + ZIP + "\"}").getString("tempFilePath");
        JSONObject bundle = ok("unBundleFile", "{\"filePath\":\"" + zip + "\",\"bundleName\":\"inspect\"}");
        // The bundle directory is named after bundleName, not after the zip.
        assertEquals("iwop://bundles/inspect", bundle.getString("bundlePath"));
        assertTrue(new File(FileHandler.fixUrlToPath("iwop://bundles/inspect/js/main.js")).isFile());
        assertEquals("iwop://bundles/inspect",
                ok("getBundleList", "{}").getJSONArray("bundleList").getJSONObject(0).getString("bundlePath"));

        // getFileInfoInBundle takes the zip's path as bundlePath and reads version.json from
        // within it.
        JSONObject file = ok("getFileInfoInBundle", "{\"bundlePath\":\"" + zip
                + "\",\"filePath\":\"version.json\",\"returnContent\":true}");
        assertEquals("{\"id\":\"app-module-inspect\",\"version\":\"1.2.0\"}", file.getString("content"));
        // A path that climbs out of the bundle with ../ is answered as not found.
        assertTrue(mPage.call("getFileInfoInBundle", "{\"bundlePath\":\"" + zip + "\",\"filePath\":\"../../x\"}")
                .contains("\"ERR_MSG_FILEPATH_NOFOUND\""));

        ok("removeBundle", "{\"bundlePath\":\"iwop://bundles/inspect\"}");
        // removeBundle deletes the unpacked directory from disk as well as from the list.
        assertFalse(new File(FileHandler.fixUrlToPath("iwop://bundles/inspect")).exists());
        assertEquals(0, ok("getBundleList", "{}").getJSONArray("bundleList").length());
    }

    @Test
    public void aFailedUnzipAnswersErrMsgUnbundleFileUnzipAndLeavesNoBundle() throws Exception {
        // Unpacking a zip that does not exist fails with ERR_MSG_UNBUNDLEFILE_UNZIP.
        assertTrue(mPage.call("unBundleFile", "{\"filePath\":\"iwop://temp/none.zip\",\"bundleName\":\"ghost\"}")
                .contains(".triggerFail(\"unBundleFile_1\", \"ERR_MSG_UNBUNDLEFILE_UNZIP\""));
        // The failed unpack leaves nothing in the bundle list.
        assertEquals(0, ok("getBundleList", "{}").getJSONArray("bundleList").length());
    }
}
