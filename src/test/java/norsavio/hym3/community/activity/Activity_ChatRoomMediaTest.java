/*
 * Tests photo and video messages in a chat room along their whole path. The camera app is
 * simulated by writing into the URI the room puts in EXTRA_OUTPUT and then returning RESULT_OK;
 * the room uploads and sends the file. After switchUser the same device, now the other member,
 * receives the message, shows or downloads the file and opens it. The photo test goes on into
 * Activity_MediaPager for paging, pinch zoom and saving. The video test checks resumed and
 * repeated downloads, and the last test checks that a refused upload leaves the room able to
 * close. The helpers are static so other tests reuse openRoom and switchUser.
 */
package norsavio.hym3.community.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.StandIn;
import norsavio.hym3.community.control.CustomImageView;
import norsavio.hym3.community.control.CustomImageViewPager;
import norsavio.hym3.community.control.CustomPhotoView;
import norsavio.hym3.community.filecache.FileCacheFactory;
import norsavio.hym3.community.service.Service_ChatVideo;
import norsavio.hym3.community.service.Service_Socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics let Bitmap.compress write real JPEG data and eraseColor fill real pixels, which
 * the code under test then decodes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Activity_ChatRoomMediaTest {

    /**
     * A device with a camera app and its camera folder, where the user has allowed the camera and storage. Each
     * test has its own storage folders, so the FileProvider's paths remembered from an earlier test are dropped.
     */
    @Before
    public void device() throws Exception {
        // Granted before any activity is built, so permission checks in the code under test find
        // them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers an activity for each capture action so that queries for a camera app find one.
        // Nothing runs when such an intent is started.
        registerCamera(MediaStore.ACTION_IMAGE_CAPTURE);
        registerCamera(MediaStore.ACTION_VIDEO_CAPTURE);
        // FileProvider keeps its path mappings per authority in the static sCache map. Clearing it
        // makes the next content URI resolve against this test's storage directories.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // DCIM is created up front; fileOf places the hym_media folder inside it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
    }

    @After
    public void stopServices() throws Exception {
        StandIn.stopServices();
    }


    /**
     * Registers the socket and video services before building the room, so the room's bindService
     * calls reach them. It then builds the room from roomIntent with window focus and waits for
     * the socket to connect, plus a further second of looper time for the first exchange with the
     * server. The receiver arguments name the other party as seen by the member who is logged in.
     */
    static Activity_ChatRoom openRoom(int cno, int receiverNo, String receiverId, String name, String level) {
        Service_Socket socket = StandIn.socketService();
        StandIn.service(Service_ChatVideo.class);
        Activity_ChatRoom room = Robolectric.buildActivity(Activity_ChatRoom.class,
                Activity_ChatRoomTest.roomIntent(cno, receiverNo, receiverId, name, level)).setup().windowFocusChanged(true).get();
        StandIn.until("socket", socket::CF_isConnected);
        StandIn.pass(1000);
        return room;
    }

    /** Logs the device out as Activity_Contents does (chats and image cache wiped) and logs in the other member. */
    static void switchUser(int no, String level, String id, String name, String nick) {
        // The previous member's chats and cached images are removed before the new login is
        // stored, so none of their local data remains when the next room opens.
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        helper.CF_deleteChatInfoTable(helper.getWritableDatabase(), false);
        helper.CF_deleteMessageTable(helper.getWritableDatabase(), true);
        FileCacheFactory.CP_getInstance().CP_get(EnvConfig.IMAGE_CACHE_NAME).CP_clear();
        SharedPreferencesFunc.setLogInInfo(RuntimeEnvironment.getApplication(), no, "[]", level, id, "pass1234", name, nick, "", "", true, true);
    }

    /**
     * The ViewPager also keeps neighbouring pages as children. The current page is the one whose
     * thumbnail view holds the current item index as its tag, and the method throws if no child
     * matches.
     */
    static CustomImageView currentPhoto(Activity_MediaPager pager) {
        CustomImageViewPager viewPager = pager.findViewById(R.id.activity_photo_pager);
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            if (((Integer) page.findViewById(R.id.activity_download_photo_view_thumb).getTag()) == viewPager.getCurrentItem())
                return page.findViewById(R.id.activity_download_photo_view_imageView);
        }
        throw new AssertionError("no page for the current item");
    }

    /** Two fingers moving apart over the photo, as the screen reports them to the viewer. */
    static void pinch(Activity_MediaPager pager, View photo) {
        // Both pointers sit on the photo's vertical centre line; h is half the photo's height.
        int[] at = new int[2];
        photo.getLocationInWindow(at);
        float x = at[0] + photo.getWidth() / 2f, y = at[1] + photo.getHeight() / 2f, h = photo.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent.PointerProperties[] ids = new android.view.MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new android.view.MotionEvent.PointerProperties();
            ids[i].id = i;
        }
        // The first finger goes down just above the centre, at y − 0.1h.
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y - h * 0.1f, 0));
        for (int step = 0; step < 6; step++) {
            // spread grows by 0.15h per step, from 0.1h to 0.85h, so the fingers move from 0.2h
            // apart to 1.7h apart.
            float spread = h * (0.1f + 0.15f * step);
            android.view.MotionEvent.PointerCoords[] points = new android.view.MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                points[i] = new android.view.MotionEvent.PointerCoords();
                points[i].x = x;
                points[i].y = i == 0 ? y - spread : y + spread;
            }
            // Step 0 adds the second finger as ACTION_POINTER_DOWN, with pointer index 1 shifted
            // into the action's index bits. Later steps move both fingers.
            int action = step == 0 ? android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : android.view.MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart, from t+20 to t+120. The trailing arguments are meta state,
            // button state, x and y precision (1), device, edge flags, source and flags, all 0
            // apart from the precisions.
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * (step + 1), action, 2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void cameraPhotosAreSentShownFromTheCacheAndPagedZoomedAndSaved() throws Exception {
        String cno;
        // The patient's client opens the room and then disconnects; roomFrom gives back the new
        // room's number as text.
        try (StandIn.Client patient = new StandIn.Client(2, "patient01")) {
            cno = Activity_ChatRoomTest.roomFrom(patient, "사진 보내 주세요");
        }
        ScreensOpenTest.logIn("doctor", "");
        Activity_ChatRoom room = openRoom(Integer.parseInt(cno), 2, "patient01", "환자박", "patient");
        ListView list = room.findViewById(R.id.activity_chatRoom_listView);
        // Two solid-colour pictures, so two image messages go out one after the other.
        for (int color : new int[]{Color.rgb(0, 150, 136), Color.rgb(233, 30, 99)}) {
            Intent capture = camera(room, 0);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(color);
            try (java.io.OutputStream out = room.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) { // what the camera app does
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The result intent is empty, so the picture reaches the room only through the URI it
            // handed out.
            shadowOf(room).receiveResult(capture, Activity.RESULT_OK, new Intent());
            // The new message is the last row. awaitSent waits for SND_IMG_OK on it before the
            // second picture is taken.
            int last = Activity_ChatRoomTest.count(list) - 1;
            Activity_ChatRoomTest.awaitSent("SND_IMG_OK", list, last);
        }
        room.finish();

        // The device now logs in as the patient and opens the same room, with the doctor as the
        // other party.
        switchUser(2, "patient", "patient01", "박환자", "환자박");
        Activity_ChatRoom other = openRoom(Integer.parseInt(cno), 1, "doctor01", "닥터김", "doctor");
        ListView otherList = other.findViewById(R.id.activity_chatRoom_listView);
        // A received photo counts once its view is visible, its path lies under
        // /data_chat/<room>/, and the image cache holds an entry under the name
        // CF_getFileCacheName derives from that path. Both photos must count.
        StandIn.until("RCV_IMG twice with thumbnails", () -> {
            int shown = 0;
            for (int i = 0; i < Activity_ChatRoomTest.count(otherList); i++) {
                CustomPhotoView view = Activity_ChatRoomTest.row(otherList, i).findViewById(R.id.list_view_item_message_imageView_receive);
                if (view.getVisibility() == View.VISIBLE && view.CF_getPath().contains("/data_chat/" + cno + "/")
                        && FileCacheFactory.CP_getInstance().CP_get(EnvConfig.IMAGE_CACHE_NAME).CP_get(CommonFunction.CF_getFileCacheName(view.CF_getPath())) != null) shown++;
            }
            return shown == 2;
        });

        // The media viewer: the tapped photo first, paging, saving, zooming.
        Activity_ChatRoomTest.row(otherList, rowOfVideo(otherList, cno)).findViewById(R.id.list_view_item_message_imageView_receive).performClick();
        // rowOfVideo returns the first visible received image of the room, here the first photo,
        // and tapping it starts the viewer.
        Intent viewer = shadowOf(other).getNextStartedActivity();
        assertEquals(Activity_MediaPager.class.getName(), viewer.getComponent().getClassName());
        Activity_MediaPager pager = Robolectric.buildActivity(Activity_MediaPager.class, viewer).setup().get();
        TextView count = pager.findViewById(R.id.activity_photoPager_textView_count);
        // "1/2" means the tapped photo is shown first, out of the room's two.
        assertEquals("1/2", count.getText().toString());
        CustomImageView photo = currentPhoto(pager);
        StandIn.until("full photo", () -> photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null);
        // The pinch must both set the photo's zoom flag and leave the pager disabled.
        pinch(pager, photo);
        assertTrue(photo.CF_getFlagZoom());
        assertFalse(((CustomImageViewPager) pager.findViewById(R.id.activity_photo_pager)).isEnabled());

        pager.findViewById(R.id.activity_photoPager_imageView_next).performClick();
        // 300 ms of looper time lets the page change finish before the counter is read.
        StandIn.pass(300);
        assertEquals("2/2", count.getText().toString());
        CustomImageView second = currentPhoto(pager);
        StandIn.until("second full photo", () -> second.getVisibility() == View.VISIBLE && second.getDrawable() != null);
        // Saving writes into HYM_Community on external storage; the wait ends when exactly one
        // file is there.
        pager.findViewById(R.id.activity_photoPager_imageview_download).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "HYM_Community");
        StandIn.until("saved photo", () -> saved.listFiles() != null && saved.listFiles().length == 1);
    }

    /** The user opens the media panel, taps the camera and picks photo (0) or video (1); returns the camera app's intent. */
    static Intent camera(Activity_ChatRoom room, int item) {
        room.findViewById(R.id.activity_chatRoom_addMedia).performClick();
        room.findViewById(R.id.activity_chatRoom_btn_addCamera).performClick();
        ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dlgLayoutItems)).getChildAt(item).performClick();
        // 100 ms of looper time lets the tap's work run before the started intent is read.
        StandIn.pass(100);
        // The capture comes back through the room's activity result, which the tests feed with
        // receiveResult.
        return shadowOf(room).getNextStartedActivityForResult().intent;
    }

    static void registerCamera(String action) {
        // A bare activity entry is enough for package-manager queries on the action to return a
        // match.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
    }

    /** The file behind one of the FileProvider's content URIs (file_paths.xml). */
    static File fileOf(Uri uri) {
        // The URI's first path segment names the folder and its last segment the file. For
        // example, …/movies/x.mp4 resolves to x.mp4 in the app's external Movies directory, and
        // any folder other than hym_media or movies maps to Pictures.
        String folder = uri.getPathSegments().get(0);
        File base = folder.equals("hym_media") ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "HYM_media")
                : RuntimeEnvironment.getApplication().getExternalFilesDir(folder.equals("movies") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        return new File(base, uri.getLastPathSegment());
    }

    /**
     * Returns the first row whose received image view is visible with a path under
     * /data_chat/<room>/, or −1 if there is none; photo and video rows both qualify.
     */
    static int rowOfVideo(ListView list, String cno) {
        for (int i = 0; i < Activity_ChatRoomTest.count(list); i++) {
            CustomPhotoView view = Activity_ChatRoomTest.row(list, i).findViewById(R.id.list_view_item_message_imageView_receive);
            if (view.getVisibility() == View.VISIBLE && view.CF_getPath().contains("/data_chat/" + cno + "/")) return i;
        }
        return -1;
    }

    @Test
    public void recordedVideoIsUploadedSentThenDownloadedWithResumeAndPlayed() throws Exception {
        String cno;
        try (StandIn.Client patient = new StandIn.Client(2, "patient01")) {
            cno = Activity_ChatRoomTest.roomFrom(patient, "영상으로 보여 주세요");
        }
        ScreensOpenTest.logIn("doctor", "");
        // External storage reports 50000 of its 100000 blocks as free and available, so code that
        // queries StatFs on it sees space left.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);

        Activity_ChatRoom room = openRoom(Integer.parseInt(cno), 2, "patient01", "환자박", "patient");
        ListView list = room.findViewById(R.id.activity_chatRoom_listView);
        // A recording the device makes no frame of: shown in the room, with no thumbnail to upload.
        Intent unreadable = camera(room, 1);
        // 1000 zero bytes: a file with a size but no frame registered for it.
        try (java.io.OutputStream out = room.getContentResolver().openOutputStream(unreadable.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[1000]);
        }
        String unreadablePath = fileOf(unreadable.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAbsolutePath();
        // Only width and height are known for this path; no duration and no frame are added.
        ShadowMediaMetadataRetriever.addMetadata(unreadablePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(unreadablePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        int shown = Activity_ChatRoomTest.count(list);
        shadowOf(room).receiveResult(unreadable, Activity.RESULT_OK, new Intent());
        // The row is already there right after receiveResult, with no looper pass in between.
        assertEquals(shown + 1, Activity_ChatRoomTest.count(list));

        Intent record = camera(room, 1);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        Uri output = record.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // 300000 random bytes from a fixed seed, so every run records the same content and the
        // download can be compared byte for byte.
        byte[] video = new byte[300000];
        new java.util.Random(7).nextBytes(video);
        try (java.io.OutputStream out = room.getContentResolver().openOutputStream(output)) { // what the camera app does
            out.write(video);
        }
        // The device's decoder: the frame its thumbnail is made from.
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(255, 152, 0));
        // The metadata is keyed by the file path that fileOf resolves the output URI to.
        String path = fileOf(output).getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // 4000 ms halved is 2000 ms, which is 2,000,000 µs.
        ShadowMediaMetadataRetriever.addFrame(path, 2000000, frame); // the middle of the video, in microseconds
        shadowOf(room).receiveResult(record, Activity.RESULT_OK, new Intent());

        int last = Activity_ChatRoomTest.count(list) - 1;
        // Waits for SND_MOV_OK on the last row, the recorded video.
        Activity_ChatRoomTest.awaitSent("SND_MOV_OK", list, last);
        room.finish();

        switchUser(2, "patient", "patient01", "박환자", "환자박");
        Activity_ChatRoom other = openRoom(Integer.parseInt(cno), 1, "doctor01", "닥터김", "doctor");
        ListView otherList = other.findViewById(R.id.activity_chatRoom_listView);
        StandIn.until("RCV_MOV", () -> rowOfVideo(otherList, cno) >= 0);
        int row = rowOfVideo(otherList, cno);
        Activity_ChatRoomTest.row(otherList, row).findViewById(R.id.list_view_item_message_imageView_receive).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "HYM_Community");
        // The first tap downloads into HYM_Community; the wait ends at one file of the full 300000
        // bytes.
        StandIn.until("download", () -> saved.listFiles() != null && saved.listFiles().length == 1 && saved.listFiles()[0].length() == video.length);
        File downloaded = saved.listFiles()[0];
        assertArrayEquals(video, java.nio.file.Files.readAllBytes(downloaded.toPath()));

        // Interrupted halfway: the next tap asks only for the rest.
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(downloaded, "rw")) {
            // Cut to 150000 bytes, as if the download had stopped halfway.
            file.setLength(video.length / 2);
        }
        StandIn.pass(500);
        Activity_ChatRoomTest.row(otherList, row).findViewById(R.id.list_view_item_message_imageView_receive).performClick();
        // The file reaches 300000 bytes again, and the byte comparison shows the second half was
        // written back from offset 150000.
        StandIn.until("resumed download", () -> downloaded.length() == video.length);
        assertArrayEquals(video, java.nio.file.Files.readAllBytes(downloaded.toPath()));

        StandIn.pass(500);
        Activity_ChatRoomTest.row(otherList, row).findViewById(R.id.list_view_item_message_imageView_receive).performClick();
        Intent play = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(downloaded.getAbsolutePath(), play.getData().toString());

        // Its size not known and its file gone: the next tap downloads it again to the path it had.
        new CustomSQLiteOpenHelper(other).getWritableDatabase().execSQL("UPDATE MessageList SET fileSize=0");
        assertTrue(downloaded.delete());
        other.finish();
        // A fresh room activity reads the changed rows; the services from openRoom are still
        // bound.
        ListView reopened = Robolectric.buildActivity(Activity_ChatRoom.class, Activity_ChatRoomTest.roomIntent(Integer.parseInt(cno), 1,
                "doctor01", "닥터김", "doctor")).setup().windowFocusChanged(true).get().findViewById(R.id.activity_chatRoom_listView);
        StandIn.pass(500);
        Activity_ChatRoomTest.row(reopened, rowOfVideo(reopened, cno)).findViewById(R.id.list_view_item_message_imageView_receive).performClick();
        // The new download goes to the same path as before and reaches 300000 bytes again.
        StandIn.until("downloaded again", () -> downloaded.length() == video.length);
    }

    @Test
    public void refusedUploadLeavesTheRoomFreeToLeave() throws Exception {
        String cno;
        try (StandIn.Client admin = new StandIn.Client(4, "admin01")) { // a room the doctor is not in
            admin.send("{\"code\":\"NEW\",\"mn\":4,\"mi\":\"admin01\",\"omn\":6,\"omi\":\"banned01\",\"msg\":\"공지\",\"smc\":3}");
            admin.awaitText("NEW_OK");
            // field reads the cno value out of the NEW_OK message in the text the admin's client
            // received.
            cno = Activity_ChatRoomTest.field(admin.text(), "NEW_OK", "cno");
        }
        ScreensOpenTest.logIn("doctor", "");
        // The doctor opens that room anyway, with member 6 as the other party.
        Activity_ChatRoom room = openRoom(Integer.parseInt(cno), 6, "banned01", "정지한", "patient");
        Intent capture = camera(room, 0);
        // A small blank 64 by 48 picture is enough, since only the upload's outcome is checked.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (java.io.OutputStream out = room.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(room).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // Both must hold: no file left in the app's files directory, where the JPEG to upload was
        // kept, and a dialog shown.
        StandIn.until("temporary JPEG gone", () -> room.getFilesDir().listFiles() != null && room.getFilesDir().listFiles().length == 0
                && ShadowDialog.getLatestDialog() != null);
        StandIn.pass(1000);
        // Back must finish the room after the refusal instead of keeping it open.
        room.onBackPressed();
        assertEquals(true, room.isFinishing());
    }
}
