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
import com.dravibex.iwop.ApplicationIWOP;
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
    private String mImage;

    @Before
    public void setUp() throws Exception {
        PageHost.login("zhangsan", "Zs123456");
        mPage = PageHost.open("apps/iworksite/index.html", "app-iworksite-mobile", 0);
        mPage.loaded();
        mImage = new JSONObject(PageHost.value(mPage.call("downloadFile",
                "{\"url\":\"http://portal.example/images/app-docs.png\"}"))).getString("tempFilePath");
    }

    /** Sends chooseImage and taps a row of the sheet it shows. */
    private String chooseImage(int row) throws Exception {
        String id = mPage.send("chooseImage", "{\"count\":2}");
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        sheet.getContentView().findViewById(row).performClick();
        return id;
    }

    /** Runs a started screen to its end and hands its result back to the page. */
    private void returnResult(final Activity screen, Intent request) throws Exception {
        ShadowActivity shadow = shadowOf(screen);
        Portal.idleUntil(new Callable<Boolean>() {
            @Override public Boolean call() { return screen.isFinishing(); }
        });
        shadowOf(mPage.activity).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    private static void assertPicked(String answer) throws Exception {
        JSONObject res = new JSONObject(PageHost.value(answer));
        String path = res.getJSONArray("tempFilePaths").getString(0);
        assertTrue(path, path.startsWith("iwop://temp/picture-"));
        assertEquals(path, res.getJSONArray("tempFiles").getJSONObject(0).getString("path"));
        assertTrue(new File(FileHandler.fixUrlToPath(path)).length() > 0);
    }

    @Test
    public void galleryPicksImagesForThePage() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Files.copy(new File(FileHandler.fixUrlToPath(mImage)).toPath(), new File(pictures, "site.png").toPath());

        String id = chooseImage(R.id.tv_cmd_pic);
        Intent request = shadowOf(mPage.activity).getNextStartedActivity();
        assertEquals(BoxingActivity.class.getName(), request.getComponent().getClassName());
        BoxingActivity gallery = Robolectric.buildActivity(BoxingActivity.class, request).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        ((GridView) root.getChildAt(1)).performItemClick(null, 0, 0);
        ((ViewGroup) root.getChildAt(2)).getChildAt(1).performClick();
        returnResult(gallery, request);

        assertPicked(mPage.answer(id));
    }

    @Test
    public void cameraTakesAPhotoForThePage() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        String id = chooseImage(R.id.tv_cmd_take_photo);
        Intent request = shadowOf(mPage.activity).getNextStartedActivity();
        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class, request).setup().get();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes the photo where the file provider's "files" root points
        Files.copy(new File(FileHandler.fixUrlToPath(mImage)).toPath(),
                new File(screen.getFilesDir(), output.getPath().substring("/files/".length())).toPath());
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        returnResult(screen, request);

        assertPicked(mPage.answer(id));
    }

    @Test
    public void cancellingTheSheetTheGalleryOrTheCameraAnswersAFailure() throws Exception {
        String id = chooseImage(R.id.tv_cmd_cancel);
        assertEquals("window.iwop&&window.iwop.triggerFail(\"" + id + "\", null)", mPage.answer(id));

        id = chooseImage(R.id.tv_cmd_pic);
        Intent gallery = shadowOf(mPage.activity).getNextStartedActivity();
        BoxingActivity screen = Robolectric.buildActivity(BoxingActivity.class, gallery).setup().get();
        ((ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2))
                .getChildAt(0).performClick();
        returnResult(screen, gallery);
        assertEquals("window.iwop&&window.iwop.triggerFail(\"" + id + "\", null)", mPage.answer(id));

        id = chooseImage(R.id.tv_cmd_take_photo);
        Intent request = shadowOf(mPage.activity).getNextStartedActivity();
        returnResult(Robolectric.buildActivity(CameraActivity.class, request).setup().get(), request);
        assertEquals("window.iwop&&window.iwop.triggerFail(\"" + id + "\", null)", mPage.answer(id));
    }

    @Test
    public void previewImageShowsTheImagesFromTheCurrentOne() throws Exception {
        String id = mPage.send("previewImage", "{\"urls\":[\"" + mImage + "\",\"" + mImage + "#2\"],\"current\":\"" + mImage + "#2\"}");
        Intent request = shadowOf(mPage.activity).getNextStartedActivity();
        assertEquals(2, request.getParcelableArrayListExtra(Boxing.EXTRA_SELECTED_MEDIA).size());
        BoxingViewActivity preview = Robolectric.buildActivity(BoxingViewActivity.class, request).setup().get();
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("2/2", ((TextView) bar.getChildAt(0)).getText().toString());
        preview.onBackPressed();
        returnResult(preview, request);

        assertEquals("window.iwop&&window.iwop.triggerSuccess(\"" + id + "\", null)", mPage.answer(id));
    }

    @Test
    public void getImageInfoAnswersTheSizeAndAThumbnailWhenAsked() throws Exception {
        JSONObject info = new JSONObject(PageHost.value(mPage.call("getImageInfo", "{\"src\":\"" + mImage + "\"}")));
        assertEquals(96, info.getInt("width"));
        assertEquals(96, info.getInt("height"));
        assertTrue(!info.has("dataURL"));
        info = new JSONObject(PageHost.value(mPage.call("getImageInfo", "{\"src\":\"" + mImage + "\",\"thumbnail\":{\"width\":48,\"height\":48}}")));
        assertTrue(info.getString("dataURL").startsWith("data:image/"));
        assertTrue(mPage.call("getImageInfo", "{\"src\":\"iwop://temp/none.png\"}").contains("\"file not exists!\""));
    }

    @Test
    public void documentsOpenInTheirViewerAndImagesGoToThePictures() throws Exception {
        String open = "{\"filePath\":\"" + mImage + "\"}";
        assertTrue(mPage.call("openDocument", open).contains(", \"没有可以打开此文件的应用\")"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://com.dravibex.iwop.file.provider/files/iwop/temp/app-docs.png"), "image/png");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);
        assertEquals("null", PageHost.value(mPage.call("openDocument", open)));
        assertTrue(view.filterEquals(shadowOf(mPage.activity).getNextStartedActivity()));

        assertEquals("null", PageHost.value(mPage.call("saveImageToPhotosAlbum", open)));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "app-docs.png").isFile());
    }
}
