/*
 * Robolectric tests drive the SDK's screens the way a host app and a user would: each test builds
 * the activity from its caller's intent, taps views or sends touch events, and then reads the
 * result intent or the intent it started. setUp gives every test a fresh SDK, Fresco with
 * heap-backed buffers, cleared static caches, mounted external storage and the media store
 * provider defined below. The helpers share that static state. Image loading runs on real
 * background threads, so waitUntil alternates short idles of the main looper with wall-clock
 * sleeps instead of idling once. The images that the picker screens show are the PNG files written
 * under external storage and listed in MediaStoreImages.files.
 */
package me.torrenor.mobilecg.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferFactory;
import com.facebook.common.memory.PooledByteBufferOutputStream;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.galvanix.proxy.JsonProxy;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.SelectedImageAdapter;
import me.torrenor.mobilecg.adapter.item.ImageGridItem;
import me.torrenor.mobilecg.constant.PreviewType;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.model.ImageMsgBody;
import me.torrenor.mobilecg.richedit.TagAt;
import me.torrenor.mobilecg.richedit.spans.AtSpan;
import me.torrenor.mobilecg.sdk.CGSDKClient;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.views.ScaleImageView;
import me.torrenor.mobilecg.views.crop.Crop;
import me.torrenor.mobilecg.views.photoview.PhotoView;

/** The SDK's screens: each opened from the intent its caller sends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /**
     * The Robolectric application for the current test, set again in every setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SoLoader.setInTestMode(); // the SDK starts Fresco, whose native part Robolectric lacks
        // The SDK is initialized before Fresco and again for each test, since each test gets a new
        // application.
        CGSDKClientImpl.getInstance().initialize(app, "1001");
        app.getApplicationInfo().nativeLibraryDir = app.getFilesDir().getPath(); // Fresco's SoLoader looks there
        // What a host does for the SDK's image views; encoded images kept on the heap, not in native memory.
        PoolFactory pools = new PoolFactory(PoolConfig.newBuilder().build()) {
            // Only the encoded-buffer factory is replaced; every other pool keeps the defaults of
            // the config built here.
            @Override public PooledByteBufferFactory getPooledByteBufferFactory() {
                return new HeapBuffers();
            }
        };
        // Passing the pool factory through the pipeline config sends every downloaded or cached
        // encoded image through HeapBuffers.
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setPoolFactory(pools).build());
        // Each test has a new application (and cache dir); ImageUtils, which finds Fresco's cache files, keeps its first.
        ReflectionHelpers.setStaticField(ImageUtils.class, "instance_", null);
        // and a tap in the last test must not make this test's first tap a double tap
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(Utils.class, "lastClickTimes").clear();
        // The media store's list is static, so without this reset the images from an earlier test
        // would appear in this test's grid.
        MediaStoreImages.files.clear();
        // Storage is reported as mounted, so the screens will read and write under external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500); // free space
        // Registers MediaStoreImages under the authority "media", the one MediaStore uris use, so
        // the screens' queries reach it.
        Robolectric.setupContentProvider(MediaStoreImages.class, "media");
    }

    @Test
    public void picksImagesInOrderAcrossFolders() throws Exception {
        // The images are listed in the order a, b, c, so the store returns c, b, a. With the
        // camera tile first, c is at position one, b at two and a at three.
        File a = image("DCIM/Camera/a.png"), b = image("DCIM/Camera/b.png"), c = image("Pictures/c.png");
        ImageChooseActivity activity = Robolectric.buildActivity(ImageChooseActivity.class, chooserIntent()).setup().get();
        GridView grid = activity.findViewById(R.id.gridGallery);
        // Both counts are needed: getCount is the adapter's size, while getChildCount is the
        // number of cells actually laid out, which pick and order read.
        waitUntil(() -> grid.getCount() == 4 && grid.getChildCount() == 4); // camera tile, c, b, a
        TextView count = activity.findViewById(R.id.txt_choosed);

        pick(grid, 1); // c
        pick(grid, 3); // a
        pick(grid, 2); // b: over the limit of 2
        // The third pick is refused: the counter stays at two of the two allowed by chooserIntent,
        // and b shows no order badge.
        assertEquals("2/2", count.getText().toString());
        // Order badges follow pick order: c got the first badge and a the second.
        assertEquals("1 2", order(grid, 1) + " " + order(grid, 3));
        assertEquals(View.INVISIBLE, grid.getChildAt(2).findViewById(R.id.btnCount).getVisibility());

        // the strip of picked images: drag a before c, then swipe c away
        RecyclerView strip = activity.findViewById(R.id.recycler_selected_images);
        SelectedImageAdapter picked = (SelectedImageAdapter) strip.getAdapter();
        // Moving strip item zero to position one swaps the two picks, and the grid's badges are
        // renumbered to match.
        picked.onItemMove(0, 1);
        assertEquals("2 1", order(grid, 1) + " " + order(grid, 3));
        // Removing the strip's second item leaves only a, so the counter drops to one.
        picked.onItemDismiss(1);
        assertEquals("1/2", count.getText().toString());

        // the Camera folder holds a and b
        activity.findViewById(R.id.btn_album).performClick();
        // The folder list only exists after the album button is clicked, so it is looked up inside
        // the wait. The row at position one is the Camera folder, as the title check below
        // confirms.
        waitUntil(() -> activity.findViewById(R.id.list_images) != null
                && ((ListView) activity.findViewById(R.id.list_images)).getChildCount() == 3);
        ListView folders = activity.findViewById(R.id.list_images);
        folders.performItemClick(folders.getChildAt(1), 1, 1);
        // Camera holds two images plus the camera tile. The store's order puts b at position one
        // and a at two, and a keeps badge 1 as the one remaining pick.
        waitUntil(() -> grid.getCount() == 3 && grid.getChildCount() == 3);
        assertEquals("Camera", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("1", order(grid, 2));
        pick(grid, 1); // b
        // The right button in the title bar returns the picks as the activity result.
        activity.findViewById(R.id.relative_title_right).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Paths come back in pick order: first a, picked earliest and still kept, then b.
        assertArrayEquals(new String[] {a.getPath(), b.getPath()},
                shadowOf(activity).getResultIntent().getStringArrayExtra("all_path"));
    }

    /** The picker made again (as when the phone turns) still shows the images. */
    @Test
    public void pickerMadeAgainShowsTheImages() throws Exception {
        image("DCIM/Camera/a.png");
        ActivityController<ImageChooseActivity> controller =
                Robolectric.buildActivity(ImageChooseActivity.class, chooserIntent()).setup();
        // recreate destroys the activity and rebuilds it from its saved state, as a configuration
        // change does; the grid is then looked up on the new instance.
        controller.recreate();
        GridView grid = controller.get().findViewById(R.id.gridGallery);
        waitUntil(() -> grid.getCount() == 2 && grid.getChildCount() == 2); // camera tile, a
    }

    @Test
    public void capturesAPhotoInCaptureOnlyMode() throws Exception {
        // With capture_photo set, the chooser goes straight to the camera instead of showing the
        // grid.
        Intent intent = new Intent(app, ImageChooseActivity.class).putExtra("capture_photo", true);
        ImageChooseActivity activity = Robolectric.buildActivity(ImageChooseActivity.class, intent).setup().get();

        // No camera app runs. The test reads the capture intent the chooser started for a result
        // and plays the camera's part itself.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String photo = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // The file is written at the output uri's path before the result arrives, as a camera
        // would leave it there.
        writePng(new File(photo), 40, 30);
        // The result carries no data intent, so the returned path can only come from the output
        // uri the chooser sent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        assertArrayEquals(new String[] {photo}, shadowOf(activity).getResultIntent().getStringArrayExtra("all_path"));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is_from_camera", false));
    }

    @Test
    public void cropsAPickedImageFromTheStrip() throws Exception {
        image("DCIM/Camera/a.png");
        ImageChooseActivity chooser = Robolectric.buildActivity(ImageChooseActivity.class, chooserIntent()).setup().get();
        GridView grid = chooser.findViewById(R.id.gridGallery);
        waitUntil(() -> grid.getChildCount() == 2);
        pick(grid, 1);
        RecyclerView strip = chooser.findViewById(R.id.recycler_selected_images);
        waitUntil(() -> strip.getChildCount() == 1);
        // Tapping a picked image in the strip opens the crop screen for that image.
        strip.getChildAt(0).findViewById(R.id.img_selected).performClick();

        Intent cropIntent = shadowOf(chooser).getNextStartedActivityForResult().intent;
        // The crop activity is built by hand from the started intent, because Robolectric does not
        // launch it.
        CropPhotoViewActivity crop = Robolectric.buildActivity(CropPhotoViewActivity.class, cropIntent).setup().get();
        PhotoView photo = crop.findViewById(R.id.crop_image);
        waitUntil(() -> photo.getDrawable() != null);
        doubleTap(photo); // zoom in to 2x, animated on the wall clock
        // The scale is polled because the animation runs on the wall clock; being within 0.01 of
        // two counts as finished.
        waitUntil(() -> Math.abs(photo.getScale() - 2f) < 0.01f);
        crop.findViewById(R.id.btn_ok).performClick();
        // Saving ends the activity asynchronously; isFinishing becomes true once it calls finish.
        waitUntil(crop::isFinishing);

        Intent result = shadowOf(crop).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        File cropped = new File(Crop.getOutput(result).getPath());
        byte[] jpeg = java.nio.file.Files.readAllBytes(cropped.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The cropped JPEG must decode and be no wider than the crop view, because after a 2x zoom
        // the view shows only part of the image.
        assertTrue(bitmap.getWidth() > 0 && bitmap.getWidth() <= photo.getWidth());

        // back in the chooser, the picked image is now the cropped one
        shadowOf(chooser).receiveResult(cropIntent, Activity.RESULT_OK, result);
        chooser.findViewById(R.id.relative_title_right).performClick();
        assertArrayEquals(new String[] {cropped.getPath()},
                shadowOf(chooser).getResultIntent().getStringArrayExtra("all_path"));
    }

    /** OK on a file that is no image ends the crop screen all the same. */
    @Test
    public void cropOfAFileThatIsNoImageEnds() throws Exception {
        // Plain text written under a .png name, so decoding it fails.
        File junk = new File(app.getCacheDir(), "junk.png");
        java.nio.file.Files.write(junk.toPath(), "no image".getBytes());
        Intent intent = new Intent(app, CropPhotoViewActivity.class)
                .putExtra(CropPhotoViewActivity.SOURCE_URI_EXTRA, Uri.fromFile(junk))
                .putExtra(CropPhotoViewActivity.SAVE_URI_EXTRA, Uri.fromFile(new File(app.getCacheDir(), "out.jpg")));
        CropPhotoViewActivity crop = Robolectric.buildActivity(CropPhotoViewActivity.class, intent).setup().get();
        // Lets the load attempt run before OK is tapped.
        idle();
        crop.findViewById(R.id.btn_ok).performClick();
        waitUntil(crop::isFinishing);
    }

    @Test
    public void pagesThroughChatImagesSavesAndForwards() throws Exception {
        byte[] png = writePng(new File(app.getCacheDir(), "served.png"), 800, 600);
        // A local HTTP server on a free port (port zero) answers every path with the same PNG
        // bytes.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            // The declared length is the exact byte count, and close ends the exchange after one
            // body.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        web.start();
        List<DuduMessage> forwarded = new ArrayList<>();
        // Only forwardMsg matters here; the listener collects forwarded messages for the final
        // checks.
        CGSDKClientImpl.getInstance().addMessageListener(new CGSDKClient.MessageListener() {
            @Override public void forwardMsg(DuduMessage message) { forwarded.add(message); }
            @Override public void onReceiveMsg(DuduMessage message) { }
            @Override public void onReceiveOfflineMsgs(DuduMessage[] messages) { }
            @Override public void onLiveCustomMessage(JSONObject message) { }
            @Override public void onCallMessage(DuduMessage message) { }
        });
        try {
            // three images bob sent alice in their chat
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/img";
            // Sets the current uid; the messages below come from another uid in a one-to-one
            // conversation with it.
            ConfigHandler.getInstance_(app).setUid("alice");
            for (int i = 0; i < 3; i++) {
                // Ids, UUIDs and send times all rise with i, so message i is the i-th of three in
                // the conversation, and its body points at the server url with i appended.
                DBHandler.getInstance_(app).addDuduMessage(new DuduMessage().setMsgUUID("m" + i).setMsgId(100 + i).setSender("bob")
                        .setConversationId("bob").setConversationType(ConversationType.USER).setMsgType("picurl")
                        .setSendTime(1000 + i).setMsgRaw(JsonProxy.toJson(new ImageMsgBody(url + i, ""))), 0);
            }
            // the chat showed them already, so they are in the image cache
            for (int i = 0; i < 3; i++) {
                // Prefetching to the disk cache runs in the background; the wait below checks that
                // the cache files have appeared.
                Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(url + i), null);
            }
            ImageUtils images = ImageUtils.getInstance_(app);
            // ImageUtils maps each url to Fresco's cache file, and all three files must exist
            // before the preview opens.
            waitUntil(() -> new File(images.getFrescoImageCacheFileName(url + 0)).exists()
                    && new File(images.getFrescoImageCacheFileName(url + 1)).exists()
                    && new File(images.getFrescoImageCacheFileName(url + 2)).exists());
            // as the chat's image cell opens it
            Intent intent = new Intent(app, ImagePreviewActivity.class).putExtra("pic_url", url + 1)
                    .putExtra("preview_type", PreviewType.TALK).putExtra("msg_uuid", "m1").putExtra("from", "bob")
                    .putExtra("allow_start_in_live", true);
            // Opened on the second image by its message UUID, so the title should read 2/3.
            ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
            TextView title = preview.findViewById(R.id.txt_title);
            waitUntil(() -> "2/3".equals(title.getText().toString()));
            View all = preview.findViewById(R.id.relative_btn_all);
            waitUntil(() -> frame(preview) != null && all.isEnabled()); // a large image shown, once drawn

            // zoom: a double tap on the page
            ViewPager pager = preview.findViewById(R.id.pager_img);
            // Waits until the page in view holds a ready large image.
            waitUntil(() -> shownImage(preview, pager) != null);
            ScaleImageView large = shownImage(preview, pager);
            float fitted = large.getScale();
            doubleTap(large);
            Thread.sleep(600); // the zoom animation's time
            // Drawing a frame applies the scale reached so far before it is compared with the
            // fitted scale.
            frame(preview);
            assertTrue(large.getScale() > fitted);

            // all images, and the third chosen there
            all.performClick();
            // The all-images grid is started for a result and built by hand from that intent.
            Intent allIntent = shadowOf(preview).getNextStartedActivityForResult().intent;
            ImageAllActivity grid = Robolectric.buildActivity(ImageAllActivity.class, allIntent).setup().get();
            GridView cells = grid.findViewById(R.id.grid_images);
            waitUntil(() -> cells.getChildCount() == 3);
            // Chooses the third cell; its result is handed back to the preview, which should then
            // move to that page.
            cells.performItemClick(cells.getChildAt(2), 2, 2);
            shadowOf(preview).receiveResult(allIntent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
            waitUntil(() -> "3/3".equals(title.getText().toString()));

            // save it to the album, then forward it
            File album = new File(Environment.getExternalStorageDirectory(), "DCIM");
            // The pager has moved, so saving waits until the new page's image is ready.
            waitUntil(() -> shownImage(preview, pager) != null);
            menu(preview, R.id.btn_save);
            // Saving writes exactly one file into the DCIM folder on external storage.
            assertEquals(1, album.list().length);
            menu(preview, R.id.btn_forward);
            assertEquals(1, forwarded.size());
            // The forwarded message keeps the original conversation, and its body points at the
            // third image's url.
            assertEquals("bob", forwarded.get(0).getConversationId());
            assertEquals(url + 2, JsonProxy.fromJson(forwarded.get(0).getMsgRaw(), ImageMsgBody.class).getOriginUrl());
        } finally {
            // Stops the server immediately, whatever the outcome.
            web.stop(0);
        }
    }

    /** The large image of the page in view, once drawn and ready; else null. */
    private static ScaleImageView shownImage(Activity preview, ViewPager pager) {
        // Draws a frame first so that layout and image state are current before the pages are
        // checked.
        frame(preview);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ScaleImageView image = page.findViewById(R.id.img_preview);
            // The page in view is the one whose left edge equals the pager's scroll position;
            // pages loaded off screen are skipped.
            if (page.getLeft() == pager.getScrollX() && image.isReady()) return image;
        }
        return null;
    }

    /**
     * Opens the menu and taps an item in it. The popup is its own window, the newest one, so the
     * item is looked up there rather than in the activity.
     */
    private static void menu(Activity preview, int item) {
        preview.findViewById(R.id.txt_icon_menu).performClick();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        windows.get(windows.size() - 1).findViewById(item).performClick(); // in the popup menu
        // Idles so that the item's action, such as saving or forwarding, runs before the caller
        // checks the outcome.
        idle();
    }

    @Test
    public void choosesGroupMembersToMention() throws Exception {
        ConfigHandler.getInstance_(app).setUid("alice");
        // The current uid is also the group owner, and it is one of the three members added.
        DuduGroup group = new DuduGroup("Team", "g1", "alice", "", false, "", 0, "", "", "");
        DuduContact[] members = {member("alice", "Alice"), member("bob", "Bob"), member("carol", "Carol")};
        DBHandler.getInstance_(app).addDuduGroup(group, members);

        Intent intent = new Intent(app, GroupContactsAtSelectionActivity.class)
                .putExtra(GroupContactsAtSelectionActivity.DUDU_GROUP_EXTRA, group);
        GroupContactsAtSelectionActivity activity =
                Robolectric.buildActivity(GroupContactsAtSelectionActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lstContcts);
        waitUntil(() -> list.getChildCount() == 3); // "#", Bob, Carol: alice herself is left out
        View ok = activity.findViewById(R.id.relative_title_right);
        // OK stays disabled until a member is chosen.
        assertEquals(false, ok.isEnabled());
        // Taps the last row.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        assertTrue(ok.isEnabled());
        ok.performClick();

        @SuppressWarnings("unchecked")
        List<DuduContact> chosen = (List<DuduContact>) shadowOf(activity).getResultIntent()
                .getSerializableExtra("selected_contacts");
        assertEquals(1, chosen.size());
        assertEquals("carol", chosen.get(0).getDuduUid());

        // the caller puts the @-tag into the text; shown as "@Carol", as one span while edited
        String text = "hi " + new TagAt().setContact(chosen.get(0)).getXml();
        FaceUtils faces = FaceUtils.getInstance_(app);
        // Decoding for display turns the tag into plain mention text followed by a space.
        assertEquals("hi @Carol ", faces.getFaceTextImage(text, null).toString());
        EditText edit = new EditText(activity);
        // Decoding for the edit box keeps the mention as a single AtSpan, so it is edited as a
        // whole.
        Spannable editing = faces.decodeTextInEditText(text, edit, true);
        assertEquals(1, editing.getSpans(0, editing.length(), AtSpan.class).length);
    }

    private static DuduContact member(String uid, String name) {
        // A contact with only its uid and nickname set.
        return new DuduContact().setDuduUid(uid).setDuduNickname(name);
    }

    private Intent chooserIntent() {
        // Allows up to two images and shows both the order badges and the selected strip; the
        // picker tests rely on all three settings.
        return new Intent(app, ImageChooseActivity.class)
                .putExtra(ImageChooseActivity.MAX_IMAGE_NUMBER_EXTRA, 2)
                .putExtra(ImageChooseActivity.IS_SHOW_SELECT_ORDER_EXTRA, true)
                .putExtra(ImageChooseActivity.NEED_SELECTED_PREVIEW_EXTRA, true);
    }

    /**
     * Two taps 100 ms apart at the view's center, each a down followed by an up 30 ms later. The
     * event times come from the uptime clock so that a gesture detector reads them as one double
     * tap.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (long down : new long[] {t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Idles so that the touch handlers' posted work runs.
        idle();
    }

    private static void pick(GridView grid, int position) {
        // Child views are indexed from the first visible position, so the adapter position is
        // shifted by it.
        ImageGridItem item = (ImageGridItem) grid.getChildAt(position - grid.getFirstVisiblePosition());
        // Waits for the cell's thumbnail to load before tapping it.
        waitUntil(() -> item.getImageLoadState() == ImageGridItem.SUCCESS);
        item.findViewById(R.id.imgPreviewSingle).performClick();
        idle();
    }

    private static String order(GridView grid, int position) {
        // Reads the order-badge text of the cell at an adapter position, using the same index
        // shift as pick.
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return ((TextView) item.findViewById(R.id.btnCount)).getText().toString();
    }

    /** A PNG on the external storage, listed by the media store as the newest image. */
    private static File image(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        writePng(file, 40, 30);
        // Added last, so the store lists it first.
        MediaStoreImages.files.add(file);
        return file;
    }

    private static byte[] writePng(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The red channel cycles through 0, 60, 120 and 180 with the number of images already
        // listed, so consecutive images differ. For example, the third image, written with two
        // already listed, gets red 120.
        bitmap.eraseColor(Color.rgb(60 * (MediaStoreImages.files.size() % 4), 120, 200));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Quality is ignored for PNG, so the bytes are lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.writeTo(out);
        }
        // Returns the exact bytes written, which the test web server then serves.
        return png.toByteArray();
    }

    /** The screen as drawn now (a person looking at it). */
    static Bitmap frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out with a nonzero size, because createBitmap
        // rejects zero dimensions.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void idle() {
        // Advances the main looper's clock by 20 ms and runs the tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitUntil(BooleanSupplier done) {
        // Runs up to 300 rounds of a looper idle plus a 10 ms sleep, about three seconds of
        // wall-clock time. The sleep lets background threads, such as Fresco's and the server's,
        // make progress.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure.
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The device's media store: the images added, newest (highest _id) first, as MediaStore answers "_id desc". */
    public static class MediaStoreImages extends ContentProvider {
        /**
         * Static so that setUp and image can reach the data of whichever provider instance
         * Robolectric creates; insertion order is age order.
         */
        static final List<File> files = new ArrayList<>();

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Only the _data (path) and _id columns are returned; the projection, selection and
            // sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data", "_id"});
            for (int i = files.size() - 1; i >= 0; i--) {
                // Ids run from 1 in insertion order, so rows come out with the highest id first.
                cursor.addRow(new Object[] {files.get(i).getPath(), i + 1});
            }
            return cursor;
        }

        /** MediaStore.scanFile, as the camera intent's file uri is checked: the file stays as it is. */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // Returns the given path as a file uri in EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        /**
         * The remaining operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Fresco's encoded-image buffers on the heap (its own are native memory, which the JVM lacks). */
    static class HeapBuffers implements PooledByteBufferFactory {
        /**
         * A new zero-filled array of the requested size.
         */
        @Override public PooledByteBuffer newByteBuffer(int size) { return buffer(new byte[size], size); }
        /**
         * Copies the array so that later changes by the caller do not reach the buffer.
         */
        @Override public PooledByteBuffer newByteBuffer(byte[] bytes) { return buffer(bytes.clone(), bytes.length); }
        @Override public PooledByteBuffer newByteBuffer(InputStream in, int size) throws java.io.IOException {
            // The size hint is ignored and the stream is read to its end.
            return newByteBuffer(in);
        }
        @Override public PooledByteBuffer newByteBuffer(InputStream in) throws java.io.IOException {
            Out out = new Out();
            byte[] chunk = new byte[8192];
            // Reads in 8 KB chunks until read returns zero or -1.
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            return out.toByteBuffer();
        }
        @Override public PooledByteBufferOutputStream newOutputStream() { return new Out(); }
        /**
         * The size hint is ignored; the byte array grows as it is written.
         */
        @Override public PooledByteBufferOutputStream newOutputStream(int size) { return new Out(); }

        static class Out extends PooledByteBufferOutputStream {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            @Override public void write(int b) { bytes.write(b); }
            @Override public void write(byte[] b, int off, int len) { bytes.write(b, off, len); }
            @Override public int size() { return bytes.size(); }
            /**
             * toByteArray copies, so later writes do not change a buffer that has already been
             * made.
             */
            @Override public PooledByteBuffer toByteBuffer() { return buffer(bytes.toByteArray(), bytes.size()); }
        }

        /**
         * Wraps an array as a buffer of the given size. close only sets a flag, frees nothing, and
         * reads still work afterwards.
         */
        static PooledByteBuffer buffer(byte[] bytes, int size) {
            return new PooledByteBuffer() {
                boolean closed;
                @Override public int size() { return size; }
                @Override public byte read(int offset) { return bytes[offset]; }
                @Override public int read(int offset, byte[] to, int toOffset, int length) {
                    // Copies at most what remains after offset. For example, size 10, offset 8 and
                    // length 5 copy 2 bytes and return 2.
                    int n = Math.min(length, size - offset);
                    System.arraycopy(bytes, offset, to, toOffset, n);
                    return n;
                }
                // A heap array has no native address.
                @Override public long getNativePtr() { throw new UnsupportedOperationException(); }
                @Override public void close() { closed = true; }
                @Override public boolean isClosed() { return closed; }
            };
        }
    }
}
