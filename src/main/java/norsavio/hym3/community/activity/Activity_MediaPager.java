/*
 * Full-screen pager for browsing a list of images, with a page counter, previous/next buttons and
 * a download button that saves the current image to external storage. setInit reads the starting
 * index and the thumbnail and file path lists from the launching intent, and setUIControl builds
 * the adapter and pager from them, so touch handling depends on both having run.
 * dispatchTouchEvent turns pager swiping off while an image is zoomed or a second finger is down.
 * Saving checks the write-storage permission first, then decodes the image from the shared image
 * file cache on a background task and writes it as a JPEG.
 */
package norsavio.hym3.community.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.MediaPagerAdapter;
import norsavio.hym3.community.control.CustomImageViewPager;
import norsavio.hym3.community.dialog.CustomDialog;
import norsavio.hym3.community.filecache.FileCache;
import norsavio.hym3.community.filecache.FileCacheFactory;
import norsavio.hym3.community.filecache.FileEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class Activity_MediaPager
extends Activity_ForChatting
implements View.OnClickListener
{
    /**
     * Request code passed to requestPermissions for the storage permission request.
     */
    private final int REQUEST_PERMISSION_STORAGE = 99;

    /**
     * Page shown first, taken from the "index" extra and 0 when the extra is absent.
     */
    private int firstViewIndex;
    /**
     * Parallel lists from the intent extras; arrFilePath's size is the page count used by the
     * counter, by moveNext and by the touch guard.
     */
    private ArrayList<String> arrThumbPath, arrFilePath;
    private CustomImageViewPager viewPager;
    private MediaPagerAdapter adapter;
    LinearLayout linearLayout_control;

    /**
     * Image file cache looked up by name in onCreate; the save task reads downloaded images from
     * it.
     */
    private FileCache fileCache;

    /* 이미지를 두손가락으로 Zoom할때, 메시지 창 slide 방지 */
    boolean flag_actionPointerDown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FileCacheFactory.CP_initialize(this);
        // The named image cache is created with its size limit only when the factory does not have
        // it yet, so every later lookup by that name finds it.
        if (FileCacheFactory.CP_getInstance().CP_getFlaghasCacheName(EnvConfig.IMAGE_CACHE_NAME) == false)
        {
            FileCacheFactory.CP_getInstance().CP_create(EnvConfig.IMAGE_CACHE_NAME, EnvConfig.IMAGE_CACHE_MAX_SIZE_KB);
        }
        fileCache = FileCacheFactory.CP_getInstance().CP_get(EnvConfig.IMAGE_CACHE_NAME);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // get masked (not specific to a pointer) action
        int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;

        // ACTION_POINTER_DOWN and ACTION_POINTER_UP fire only for second and later fingers, so the
        // flag tracks whether more than one finger is on the screen.
        switch (maskedAction) {
            case MotionEvent.ACTION_POINTER_DOWN:
                flag_actionPointerDown = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                flag_actionPointerDown = false;
                break;
        }

        /* 첫 손가락이 닿으면 초기화 */
        if (maskedAction == MotionEvent.ACTION_DOWN)
        {
            flag_actionPointerDown = false;
        }

        // With an empty list the adapter has no current image view, so the pager's enabled state
        // is left alone.
        if (arrFilePath.size() > 0)
        {
            // Swiping is turned off while the current image is zoomed or several fingers are down,
            // and turned back on as soon as neither holds.
            if (adapter.CF_getCurrentImageView().CF_getFlagZoom() == true ||
                flag_actionPointerDown == true)
            {
                viewPager.CF_setEnabled(false);
            }
            else
            {
                viewPager.CF_setEnabled(true);
            }
        }

        // The event always goes on to normal dispatch; only the pager's enabled state is changed
        // here.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setInit()
    {
        setContentView(R.layout.activity_media_pager);

        // Defaults stay in place for any extra that setIntentData does not find.
        firstViewIndex = 0;
        arrThumbPath = new ArrayList<>();
        arrFilePath = new ArrayList<>();

        setIntentData();
    }

    @Override
    public void setUIControl()
    {
        setBtnUI();

        linearLayout_control = (LinearLayout)findViewById(R.id.activity_photoPager_controlLayout);
        // Clearing the listener leaves the control bar's own taps without a handler.
        linearLayout_control.setOnClickListener(null);

        viewPager = (CustomImageViewPager) findViewById(R.id.activity_photo_pager);

        // The adapter gets the same list objects that the counter and moveNext read.
        this.adapter = new MediaPagerAdapter(this, arrThumbPath, arrFilePath);

        viewPager.setAdapter(adapter);
        // A tap on the pager shows or hides the control bar through changeControlUIVisible.
        viewPager.CE_setOnClickedListener(new CustomImageViewPager.OnClickedEventListener()
        {
            @Override
            public void onClickedEventListener()
            {
                changeControlUIVisible();
            }
        });
        viewPager.setCurrentItem(firstViewIndex);

        // The counter is set once by hand because setting the first item here does not go through
        // the page listener added below.
        setCountingText(firstViewIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                setCountingText(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private void setBtnUI()
    {
        ImageButton imageBtn_previous = (ImageButton) findViewById(R.id.activity_photoPager_imageview_prev);
        ImageButton imageBtn_next = (ImageButton)findViewById(R.id.activity_photoPager_imageView_next);
        ImageButton imageBtn_download = (ImageButton)findViewById(R.id.activity_photoPager_imageview_download);

        imageBtn_previous.setOnClickListener(this);
        imageBtn_next.setOnClickListener(this);
        imageBtn_download.setOnClickListener(this);
    }

    private void setCountingText (int position)
    {
        TextView countTextView = (TextView) findViewById(R.id.activity_photoPager_textView_count);

        // Position is zero based, so position 0 of 5 files reads "1/5".
        String strCount = (position+1) + "/" + arrFilePath.size();

        countTextView.setText(strCount);
    }

    private void setIntentData()
    {
        if (getIntent() != null)
        {
            if (getIntent().hasExtra("index") == true)
                firstViewIndex = getIntent().getExtras().getInt("index");
            if (getIntent().hasExtra("arrThumbPath") == true)
                arrThumbPath = getIntent().getExtras().getStringArrayList("arrThumbPath");
            if (getIntent().hasExtra("arrFilePath") == true)
                arrFilePath = getIntent().getExtras().getStringArrayList("arrFilePath");
        }
    }

    private void movePrevious()
    {
        int currentItem = viewPager.getCurrentItem();
        // Stops at the first page instead of wrapping around.
        if (currentItem > 0)
        {
            viewPager.setCurrentItem(currentItem - 1, true);
        }
    }

    private void moveNext()
    {
        int currentItem = viewPager.getCurrentItem();
        // Stops at the last page: with 5 files the last index is 4, so at item 4 nothing moves.
        if (currentItem < arrFilePath.size() -1)
        {
            viewPager.setCurrentItem(currentItem + 1, true);
        }
    }

    private void savePhotoFile()
    {
        String filePath = adapter.CF_getFilePath(viewPager.getCurrentItem());
    }


    private void changeControlUIVisible()
    {
        // Toggles between VISIBLE and GONE; GONE also frees the bar's layout space.
        if (linearLayout_control.getVisibility() == View.VISIBLE)
        {
            linearLayout_control.setVisibility(View.GONE);
        }
        else
        {
            linearLayout_control.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.activity_photoPager_imageview_prev)
        {
            movePrevious();
        }
        else if (v.getId() == R.id.activity_photoPager_imageView_next)
        {
            moveNext();
        }
        else if (v.getId() == R.id.activity_photoPager_imageview_download)
        {
            // The save task starts only when the permission is already granted; otherwise the
            // request flow runs and the user has to press download again.
            if (CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                WritePhotoFile writePhotoFile = new WritePhotoFile(adapter.CF_getFilePath(viewPager.getCurrentItem()));
                writePhotoFile.execute("");
            }
            else
            {
                requestWRITE_EXTERNAL_STORAGE_Permission();
            }
        }
    }

    private void requestWRITE_EXTERNAL_STORAGE_Permission()
    {
        // When the platform advises showing a rationale, the user has denied once without blocking
        // further prompts, so the request is simply made again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
        }
        else if (SharedPreferencesFunc.getReqPermissionStorage(this) == true)
        {
            // The stored flag records an earlier request; with no rationale advised after such a
            // request, no prompt can appear, so a dialog offers to open app settings instead.
            CustomDialog customDialog = new CustomDialog(this);
            customDialog.show();
            customDialog.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
            customDialog.CF_setTextContent(getResources().getString(R.string.dlg_p_w_storage_denied));
            customDialog.CF_setDoubleButtonText(getResources().getString(R.string.btn_close), getResources().getString(R.string.btn_setting));
            customDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    CustomDialog customDialog = (CustomDialog) dialog;

                    // Settings open only when the dialog was not closed as canceled.
                    if (customDialog.CF_getCanceled() == false)
                    {
                        startAppSettingActivity();
                    }
                }
            });
        }
        else
        {
            // First request: the flag is stored before asking so that a later visit can tell a
            // blocked prompt apart from one never shown.
            SharedPreferencesFunc.setReqPermissionStorage(getApplicationContext(), true);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
        }
    }

    private void startAppSettingActivity()
    {
        Intent appSettingActivity = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI makes the settings screen open on this app's own detail page.
        appSettingActivity.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(appSettingActivity);
    }

    /**
     * Background save of one image: doInBackground reads and writes files off the UI thread, and
     * onPostExecute shows the result toast on the UI thread.
     */
    private class WritePhotoFile extends AsyncTask<String, String, Boolean>
    {
        private String filePath;

        public WritePhotoFile(String filePath)
        {
            this.filePath = filePath;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // False covers a missing cache entry, a failed decode and a failed write alike, so
            // every failure shows the same toast about the download needing to finish.
            if (result == true)
            {
                Toast.makeText(Activity_MediaPager.this, "저장되었습니다.", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(Activity_MediaPager.this, "파일 다운로드가 끝나야 저장할 수 있습니다.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            Bitmap bitmap = null;

            // The image is found by its cache name, not by the path, so it can be saved only once
            // the download has put it in the cache.
            String cacheName = CommonFunction.CF_getFileCacheName(filePath);

            FileEntry entry = fileCache.CP_get(cacheName);

            // A missing entry leaves bitmap null, so nothing is written and false is returned.
            if (entry != null)
            {
                try
                {
                    try (InputStream stream = entry.CP_getInputStream())
                    {
                        bitmap = BitmapFactory.decodeStream(stream);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (bitmap != null)
            {
                // mkdir creates only the last directory level under external storage.
                File dir = new File(Environment.getExternalStorageDirectory(), "HYM_Community");
                // The current time in milliseconds as the file name gives each save its own file.
                File file = new File(dir, Calendar.getInstance().getTimeInMillis() + ".jpg");

                //이미지 저장할 디렉토리가 존재하지 않을경우
                if (!dir.exists())
                {
                    //디렉토리 생성
                    dir.mkdir();
                }

                try (FileOutputStream fos = new FileOutputStream(file))
                {
                    // Quality 100 re-encodes at the highest JPEG quality, whatever format the
                    // cached file had.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } catch (IOException e)
                {
                    // A partly written file is not kept, so it is not reported as saved.
                    file.delete();
                }

                // The bitmap is recycled after compressing, since nothing else holds it.
                bitmap.recycle();

                //미디어 스캐너에 새 파일을 알린다.

                if (file.exists())
                {
                    // The media scanner broadcast adds the new file to the device's media index.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    return true;
                }
            }
            // Reached when no bitmap was decoded or when the write left no file behind.
            return false;
        }
    }

}
