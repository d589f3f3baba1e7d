/*
 * Tests the page bridge's image commands under Robolectric. Each test logs in, opens a site page
 * and downloads a fixture image into the app's temp area, then sends chooseImage, previewImage,
 * getImageInfo, openDocument or saveImageToPhotosAlbum. When the page starts another screen, the
 * helpers take its intent, build that activity from it, drive it until it finishes, and hand its
 * result code and intent back to the page activity. The page's answer is then awaited by callback
 * id. The calls must run in the order send, started, interaction, returnResult, answer, because
 * started stores the request intent that returnResult needs.
 */
package com.dravibex.iwop.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing_impl.ui.BoxingActivity;
import com.bilibili.boxing_impl.ui.BoxingViewActivity;
import com.dravibex.iwop.Camera.CameraActivity;
import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.utils.FileHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageImagesTest {
    private PageHost mPage;
    /**
     * Temp path of the downloaded fixture image. It is the source for the file copies and the url
     * handed to the page.
     */
    private String mImage;
    /**
     * Intent recorded by started and reused by returnResult, so the result is delivered against
     * the same request.
     */
    private Intent mRequest;

    @Before
    public void setUp() throws Exception {
        // Login also starts the server, so the download in this method has an endpoint to fetch
        // from.
        PageHost.login("zhangsan", "Zs123456");
        mPage = PageHost.open("apps/iworksite/index.html", "app-iworksite-mobile", 0);
        // The download is sent only after the web view has a loaded url.
        mPage.loaded();
        // The downloadFile success value is JSON text, and its tempFilePath is kept so each test
        // can reuse the image without fetching it again.
        mImage = new JSONObject(PageHost.value(mPage.call("downloadFile",
                "{\"url\":\"http://portal.example/images/app-docs.png\"}"))).getString("tempFilePath");
    }

    /** Sends chooseImage and taps a row of the sheet it shows. */
    private String chooseImage(int row) throws Exception {
        // send returns the callback id at once; the answer only arrives after the sheet's row is
        // handled.
        String id = mPage.send("chooseImage", "{\"count\":2}");
        // The command shows a popup sheet, taken here as the application's latest popup window.
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        // Half a second of main-looper time passes before the tap, so tasks posted with delays up
        // to that run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // row is a view id inside the sheet; these tests use tv_cmd_pic, tv_cmd_take_photo or
        // tv_cmd_cancel.
        sheet.getContentView().findViewById(row).performClick();
        return id;
    }

    /** Builds the screen the page started last. */
    private <T extends Activity> T started(Class<T> type) {
        // The intent is taken off the shadow's queue, so the next call sees the following one.
        mRequest = shadowOf(mPage.activity).getNextStartedActivity();
        assertEquals(type.getName(), mRequest.getComponent().getClassName());
        return Robolectric.buildActivity(type, mRequest).setup().get();
    }

    /** Runs the started screen to its end and hands its result back to the page. */
    private void returnResult(final Activity screen) throws Exception {
        ShadowActivity shadow = shadowOf(screen);
        Portal.idleUntil(new Callable<Boolean>() {
            // The screen's result is read only after it has called finish.
            @Override public Boolean call() { return screen.isFinishing(); }
        });
        // Delivers the result to the page activity as the system would for mRequest.
        shadowOf(mPage.activity).receiveResult(mRequest, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** A device app answers the intent. */
    private static void installAppFor(Intent intent) {
        // A fake resolve entry makes the package manager find a handler for the intent. Without
        // it, code that looks for a handler finds none, as the first openDocument call shows.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.device";
        app.activityInfo.name = "com.example.device.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** The n-th view of the screen's root, or of its bar (the root's child bar) when bar >= 0. */
    private static android.view.View child(Activity screen, int bar, int n) {
        // The first child of the content frame is the root of the screen's own layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // For example, child(gallery, 2, 1) is the second child of the root's third child, and bar
        // -1 picks straight from the root.
        return bar < 0 ? root.getChildAt(n) : ((ViewGroup) root.getChildAt(bar)).getChildAt(n);
    }

    private static void assertPicked(String answer) throws Exception {
        // A picked image's answer holds tempFilePaths and tempFiles, whose first path must match,
        // use the temp scheme with a picture- prefix, and map to a non-empty file.
        JSONObject res = new JSONObject(PageHost.value(answer));
        String path = res.getJSONArray("tempFilePaths").getString(0);
        assertTrue(path, path.startsWith("iwop://temp/picture-"));
        assertEquals(path, res.getJSONArray("tempFiles").getJSONObject(0).getString("path"));
        assertTrue(new File(FileHandler.fixUrlToPath(path)).length() > 0);
    }

    @Test
    public void galleryPicksImagesForThePage() throws Exception {
        // A copy of the image in the public Pictures folder gives the gallery a medium to list.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Files.copy(new File(FileHandler.fixUrlToPath(mImage)).toPath(), new File(pictures, "site.png").toPath());

        String id = chooseImage(R.id.tv_cmd_pic);
        BoxingActivity gallery = started(BoxingActivity.class);
        ((GridView) child(gallery, -1, 1)).performItemClick(null, 0, 0);
        // After the first grid item is selected, tapping this view finishes the gallery with the
        // selection, as the success answer shows.
        child(gallery, 2, 1).performClick();
        returnResult(gallery);

        assertPicked(mPage.answer(id));
    }

    @Test
    public void cameraTakesAPhotoForThePage() throws Exception {
        // Registers a capture app so the camera screen can start its capture intent.
        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

        String id = chooseImage(R.id.tv_cmd_take_photo);
        CameraActivity screen = started(CameraActivity.class);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        // The uri path starts with /files/, so cutting those seven characters gives the location
        // under getFilesDir. For example, /files/a/p.jpg becomes a/p.jpg.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes the photo under the provider's "files" root
        Files.copy(new File(FileHandler.fixUrlToPath(mImage)).toPath(),
                new File(screen.getFilesDir(), output.getPath().substring("/files/".length())).toPath());
        // The capture is answered with RESULT_OK and no data; the photo is known only by the file
        // written at the output uri.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        returnResult(screen);

        assertPicked(mPage.answer(id));
    }

    @Test
    public void cancellingTheSheetTheGalleryOrTheCameraAnswersAFailure() throws Exception {
        String id = chooseImage(R.id.tv_cmd_cancel);
        // Cancelling the sheet answers Fail with a null error.
        assertTrue(mPage.answer(id).endsWith("Fail(\"" + id + "\", null)"));

        id = chooseImage(R.id.tv_cmd_pic);
        BoxingActivity gallery = started(BoxingActivity.class);
        // This view ends the gallery without a selection.
        child(gallery, 2, 0).performClick();
        returnResult(gallery);
        assertTrue(mPage.answer(id).endsWith("Fail(\"" + id + "\", null)"));

        id = chooseImage(R.id.tv_cmd_take_photo);
        // No capture app is registered in this test, and the camera screen finishes without any
        // interaction.
        returnResult(started(CameraActivity.class));
        assertTrue(mPage.answer(id).endsWith("Fail(\"" + id + "\", null)"));
    }

    @Test
    public void previewImageShowsTheImagesFromTheCurrentOne() throws Exception {
        // current names the second url, made distinct by its #2 suffix, so the preview opens on
        // image 2 of 2.
        String id = mPage.send("previewImage", "{\"urls\":[\"" + mImage + "\",\"" + mImage + "#2\"],\"current\":\"" + mImage + "#2\"}");
        BoxingViewActivity preview = started(BoxingViewActivity.class);
        assertEquals(2, mRequest.getParcelableArrayListExtra(Boxing.EXTRA_SELECTED_MEDIA).size());
        assertEquals("2/2", ((TextView) child(preview, 0, 0)).getText().toString());
        // Leaving the preview with back answers success with a null value.
        preview.onBackPressed();
        returnResult(preview);

        assertEquals("window.iwop&&window.iwop.triggerSuccess(\"" + id + "\", null)", mPage.answer(id));
    }

    @Test
    public void getImageInfoAnswersTheSizeAndAThumbnailWhenAsked() throws Exception {
        // The fixture image is 96 by 96. Without a thumbnail request, the answer holds only the
        // size.
        assertEquals("{\"width\":96,\"height\":96}", PageHost.value(mPage.call("getImageInfo", "{\"src\":\"" + mImage + "\"}")));
        // With a thumbnail request, a base64 JPEG data URL follows the size; the slash appears as
        // \/ in the JSON text.
        assertTrue(PageHost.value(mPage.call("getImageInfo", "{\"src\":\"" + mImage
                + "\",\"thumbnail\":{\"width\":48,\"height\":48}}")).contains(",\"dataURL\":\"data:image\\/jpeg;base64,"));
        // An unknown temp path is answered with this error text.
        assertTrue(mPage.call("getImageInfo", "{\"src\":\"iwop://temp/none.png\"}").contains("\"file not exists!\""));
    }

    @Test
    public void documentsOpenInTheirViewerAndImagesGoToThePictures() throws Exception {
        String open = "{\"filePath\":\"" + mImage + "\"}";
        // With no app for the view intent, the call answers the no-app message.
        assertTrue(mPage.call("openDocument", open).contains(", \"没有可以打开此文件的应用\")"));
        // filterEquals compares action, data, type, class and categories but not extras. The data
        // is a file-provider content uri for the temp file.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://com.dravibex.iwop.file.provider/files/iwop/temp/app-docs.png"), "image/png");
        installAppFor(view);
        assertEquals("null", PageHost.value(mPage.call("openDocument", open)));
        assertTrue(view.filterEquals(shadowOf(mPage.activity).getNextStartedActivity()));

        // Saving copies the file into public Pictures under its own name.
        assertEquals("null", PageHost.value(mPage.call("saveImageToPhotosAlbum", open)));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "app-docs.png").isFile());
    }
}
