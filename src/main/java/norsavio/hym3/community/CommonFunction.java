/*
 * Gathers static helpers used across the app: unit and screen conversions, soft-keyboard control,
 * device identification, file-name and media inspection, bitmap rotation, resizing and recycling,
 * and date and time text formatting. None of the methods keep state between calls. Each one reads
 * from the Context, system services or its arguments, then returns a value or acts on the object
 * passed in. Several bitmap helpers recycle their input, so callers must stop using a source
 * bitmap once they have handed it over. The time formatters share one 12-hour rule: hours from 12
 * on are afternoon, and hours above 12 lose 12, so 12 stays 12 and 0 prints as 00.
 */
package norsavio.hym3.community;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import norsavio.hym3.community.dialog.CustomDialog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class CommonFunction
{
    /**
     * Multiplies by the screen density and truncates toward zero, so 11 dp at density 1.5 gives
     * 16.5, returned as 16.
     */
    public static final int CF_convertDipToPixel(Context context, float dp)
    {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    /**
     * Shows the custom dialog with the given message, then labels its single button with the app's
     * OK string once show() has been called.
     */
    public static void CF_showCustomAlertDialog(Context context, String strcontent)
    {
        CustomDialog dialog = new CustomDialog(context, strcontent);
        dialog.show();
        dialog.CF_setSingleButtonText(context.getResources().getString(R.string.btn_ok));
    }

    public static void CF_closeVirtualKeyboard(Context context, IBinder iBinder)
    {
        // Any exception from the input-method service is swallowed, and a null context or window
        // token makes the call do nothing.
        try
        {
            if(context != null && iBinder != null)
            {
                InputMethodManager imm =  (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null)
                    imm.hideSoftInputFromWindow(iBinder, 0);
            }
        } catch (Exception e){}
    }

    public static void CF_showVirtualKeyboard(Context context, EditText editText)
    {
        if(context != null && editText != null)
        {
            // The field is made focusable and focused first, so the soft input has a focused view
            // to attach to.
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Treats both the large and the extra-large screen-size buckets as a tablet; normal and small
     * screens return false.
     */
    public static boolean CF_isTablet(Context context)
    {
        // 화면의 크기
        boolean isXLarge = (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLarge = (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        if(isXLarge || isLarge)
            return true;
        else
            return false;
    }

    /**
     * Returns true only for PERMISSION_GRANTED; any other check result counts as not granted.
     */
    public static boolean CF_checkPermission(Context context, String requestPermission)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(context, requestPermission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a device string from three hash codes. The Android ID hash fills the high 64 bits.
     * The device ID hash, shifted left 32 bits and OR-ed with the SIM serial hash, fills the low
     * 64 bits.
     */
    public static String CF_getUUID(Context applicationContext)
    {
        TelephonyManager tm = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null result into the text "null", so the hashCode calls
        // below never see a null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + Settings.Secure.getString(applicationContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    /**
     * Passes NameNotFoundException on to the caller instead of handling it.
     */
    public static final String CF_getAppVersionName(Context context) throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static final String CF_getDeviceModel()
    {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static final String CF_removeBOM(String strContent/*UTF-8*/)
    {
        return strContent.substring(strContent.lastIndexOf('\ufeff') + 1);
    }

    public static boolean CF_isScreenOn(Context context)
    {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    /**
     * Reports background purely from the visibility flag that CustomApplication updates on
     * activity resume and pause.
     */
    public static boolean CF_isApplicationSentToBackground(Context context)
    {
        return !CustomApplication.isActivityVisible();
    }

    /**
     * Walks the view tree depth-first, recursing into every child of each ViewGroup; a view that
     * is not a group ends the recursion.
     */
    public static void CF_setViewClearMemory(View view)
    {
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)view;
            for (int i  = 0; i < group.getChildCount(); i++)
            {
                CF_setViewClearMemory(group.getChildAt(i));
            }
        }
    }

    /**
     * Takes the text after the last dot, lowercases it and accepts jpg, bmp or png. A name with no
     * dot yields a single segment and returns false.
     */
    public static boolean CF_checkImageFileExtention(File file)
    {
        String[] fileNames = file.getName().split("\\.");
        if(fileNames.length >= 2)
        {
            String ext = fileNames[fileNames.length - 1];
            if(ext.toLowerCase(Locale.getDefault()).equals("jpg") || ext.toLowerCase(Locale.getDefault()).equals("bmp")
                    || ext.toLowerCase(Locale.getDefault()).equals("jpg") || ext.toLowerCase(Locale.getDefault()).equals("png"))
                return true;
        }
        return false;
    }

    /**
     * Recycles the bitmap behind a BitmapDrawable and detaches the drawable's callback. A null
     * ImageView or a missing drawable raises NullPointerException, which is caught, so the call
     * then does nothing.
     */
    public static void CF_recycleBitmap(ImageView iv)
    {
        try
        {
            Drawable drawable = iv.getDrawable();
            if (drawable instanceof BitmapDrawable)
            {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap b=bitmapDrawable.getBitmap();
                if(b!=null)
                    b.recycle();
            }
            drawable.setCallback(null);
        }
        catch (NullPointerException e){

        }
    }

    /**
     * Derives a cache key by removing the photo host prefix and the .jpg and .mp4 substrings, then
     * turning each slash into an underscore; a remaining "a/b.jpg" becomes "a_b".
     */
    public static String CF_getFileCacheName(String fileName)
    {
        return fileName.replace(HttpUrlList.HOSTNAME_PHOTO, "").replace(".jpg", "").replace(".mp4", "").replace("/", "_");
    }

    /// @return 1 : 사진, 2 : 비디오
    public static int CF_checkFileType(String filePath)
    {
        // Compares the text after the final dot, case-sensitively, against fixed image and video
        // extension lists. An upper-case extension such as x.PNG returns FILE_TYPE_NONE, as do
        // null or empty paths.
        if(!TextUtils.isEmpty(filePath))
        {
            String fileEx;
            int type = Constants.FILE_TYPE_NONE;
            String[] fileNameWithExtension = filePath.split("\\.");
            // Uses the last segment, so names with several dots, such as a.b.mp4, still yield mp4.
            fileEx = fileNameWithExtension[fileNameWithExtension.length - 1];

            if(fileEx.equals("jpeg") || fileEx.equals("png") || fileEx.equals("bmp") || fileEx.equals("jpg") || fileEx.equals("gif"))
                type = Constants.FILE_TYPE_IMAGE;
            else if(fileEx.equals("mp4") || fileEx.equals("avi") || fileEx.equals("mov") || fileEx.equals("wmv") || fileEx.equals("3gp")
                    || fileEx.equals("webm") || fileEx.equals("mpeg") || fileEx.equals("x-mpeg"))
                type = Constants.FILE_TYPE_VIDEO;
            return type;
        }
        else
            return Constants.FILE_TYPE_NONE;
    }

    /**
     * Picks the 1024-based unit from the base-1024 logarithm, then formats the value with at most
     * one decimal. For 1536 the log ratio is about 1.06, truncated to 1, and 1536/1024 prints as
     * "1.5 KB". Sizes of zero or below return "0".
     */
    public static String CF_readableFileSize(long size)
    {
        if(size <= 0) return "0";
        final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Reads the duration metadata in milliseconds and converts it to h:mm:ss or m:ss. 3725000 ms
     * is 3725 s, which gives 1 hour, 2 minutes and 5 seconds, printed as "1:02:05"; 125000 ms
     * gives "2:05".
     */
    public static String CF_getMediaDuration(String videoUrl)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoUrl);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Integer division drops leftover milliseconds before the split into hours, minutes and
        // seconds. A missing duration makes Long.parseLong throw NumberFormatException.
        long timeInmillisec = Long.parseLong( time ) / 1000;
        long hours = timeInmillisec / 3600;
        long minutes = ( timeInmillisec - hours * 3600 ) / 60;
        long seconds = timeInmillisec - ( hours * 3600 + minutes * 60 );

        if(hours > 0)
            return hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        else
            return minutes + ":" + String.format("%02d", seconds);
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. An unreadable file, an absent tag or any
     * other orientation value, including mirrored ones, yields 0.
     */
    @SuppressLint("DefaultLocale")
    public static int CF_getImageOrientation(String imagePath)
    {
        ExifInterface ei = null;
        try
        {
            ei = new ExifInterface(imagePath);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        int rotateDegree = 0;
        if(ei != null)
        {
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if(orientation != -1)
            {
                switch(orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotateDegree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotateDegree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotateDegree = 270;
                        break;
                }
            }
        }
        return rotateDegree;
    }

    ///<p>Bitmap이 다른 녀석이면 리사이클하고 같은 객체면 내버려둔다.</p>
    public static void CF_recycleIfOtherObject(Bitmap recyleBp, Bitmap compareBp)
    {
        // Recycles the first bitmap only when the two hashCode values differ; both arguments must
        // be non-null, since hashCode is called on each.
        if(recyleBp.hashCode() != compareBp.hashCode())
            recyleBp.recycle();
    }

    ///<p>채팅 썸네일 사이즈 구하기</p>
    ///<p>최대 480 너비보다 작으면 480</p>
    public static int CF_getChattingThumbNailSize(Context context)
    {
        // Takes a third of the screen width in pixels, capped at EnvConfig.max_thumb_width. A
        // 1080-pixel-wide screen gives 360, and a 1440-pixel-wide one gives the cap of 480.
        int screenSizeCurrent = context.getResources().getDisplayMetrics().widthPixels / 3;
        if(screenSizeCurrent > EnvConfig.max_thumb_width)
            screenSizeCurrent = EnvConfig.max_thumb_width;
        return screenSizeCurrent;
    }

    ///<p>synchronized : 함수가 처리되는 동안 다른 쓰레드에서 접근 하지않게 한다.</p>
    public synchronized static Bitmap CF_rotateBitmap(Bitmap source, int angle)
    {
        // Rotates about the bitmap centre; an angle of 0 or a null source returns the source
        // unchanged.
        Bitmap retVal = source;
        if(angle != 0 && source != null)
        {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle, (float) source.getWidth() / 2, (float) source.getHeight() / 2);

            try
            {
                // When createBitmap yields a new object, the source is recycled and the new one
                // returned, so callers must drop their reference to the source. On
                // OutOfMemoryError the source is returned unrotated and still usable.
                Bitmap rotateBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                if(rotateBitmap != source)
                {
                    source.recycle();
                    retVal = rotateBitmap;
                }
                else
                    retVal = source;
            }
            catch (OutOfMemoryError e){}
        }
        else
            retVal = source;
        return retVal;
    }

    /**
     * Multiplies the external storage block size by the block count from
     * DeprecateFunctions.CF_getAvailableBlocksLong, giving a byte count.
     */
    public static long getExternalMemorySize()
    {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = DeprecateFunctions.CF_getBlockSizeLong(stat);
        long totalBlocks = DeprecateFunctions.CF_getAvailableBlocksLong(stat);
        return totalBlocks * blockSize;
    }

    /**
     * Looks up the DATA column for the content URI. An empty cursor or a missing column falls back
     * to the URI's own path, and the cursor is closed in either case.
     */
    public static String CF_getPathOfUri(Context context, Uri contentUri)
    {
        String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(MediaStore.Images.Media.DATA) : -1;
        String path;
        if(columnIndex == -1)
            path = contentUri.getPath();
        else
            path = cursor.getString(columnIndex);
        cursor.close();
        return path;
    }

    ///<p>이미지 크기 연산</p>
    ///<p>최대 사이즈 480, 채팅 썸네일은 정사각형이 아님</p>
    public static Bitmap CF_resizeChattingThumbNail(Context context, Bitmap bitmap, int resize_val, boolean isRecyle)
    {
        // Scales so the longer side equals resize_val and the shorter side keeps the aspect ratio.
        // For 1000x500 with 480, size is 500*480/1000 = 240, giving a 480x240 result; images
        // already within the limit are copied through createBitmap.
        Bitmap resizeImg = null;
        if(bitmap != null)
        {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if(w > resize_val || h > resize_val)
            {
                double size = Math.min((double)w, (double)h) * ((double)resize_val / (Math.max((double)w, (double)h)));
                if(w > h)
                    resizeImg = Bitmap.createScaledBitmap(bitmap, resize_val, (int)size, true);
                else
                    resizeImg = Bitmap.createScaledBitmap(bitmap, (int)size, resize_val, true);
            }
            else
                resizeImg = Bitmap.createBitmap(bitmap);
        }
        // With isRecyle set, the input is recycled unless the result is the same object; a null
        // input returns null.
        if(isRecyle && bitmap != null)
            CF_recycleIfOtherObject(bitmap, resizeImg);
        return resizeImg;
    }

    /**
     * Converts a 1-based month to Calendar's 0-based month, then maps DAY_OF_WEEK 1 (Sunday)
     * through 7 (Saturday) to one-character Korean weekday names.
     */
    public static String CF_getDayOfWeek(int year, int month, int day)
    {
        Calendar cal = Calendar.getInstance();
        String weekDaysName = "";
        cal.set(year, month - 1, day);
        int dayNum = cal.get(Calendar.DAY_OF_WEEK);
        switch (dayNum)
        {
            case 1:
                weekDaysName = "일";
                break;
            case 2:
                weekDaysName = "월";
                break;
            case 3:
                weekDaysName = "화";
                break;
            case 4:
                weekDaysName = "수";
                break;
            case 5:
                weekDaysName = "목";
                break;
            case 6:
                weekDaysName = "금";
                break;
            case 7:
                weekDaysName = "토";
                break;
        }
        return weekDaysName;
    }

    ///<p>채팅 시간 식</p>
    ///<p>01/07 pm 03:42</p>
    public static String CF_convertChattingTimeFormt(String date, String time)
    {
        // Expects the date as year-month-day with hyphens and the time as hour:minute, and uses
        // only month, day, hour and minute. Month "12", day "3" and time "13:05" produce "12/03 pm
        // 01:05"; hour 12 stays "pm 12" and hour 0 prints "am 00".
        String[] dateArray = date.split("-");
        //01/07
        String result = "" + String.format("%02d", Integer.parseInt(dateArray[1]));
        result += "/" + String.format("%02d", Integer.parseInt(dateArray[2]));
        result += " ";

        String[] timeArray = time.split(":");
        int hour = Integer.parseInt(timeArray[0]);
        if(hour >= 12)
        {
            result += "pm";
            //00시 ~ 11시 59분은 am
            //12시 ~ 23시 59분은 pm
            if(hour > 12)
                hour -= 12;
        }
        else
        {
            result += "am";
        }
        // " pm 02"
        result += " " + String.format("%02d", hour);
        result += ":" + String.format("%02d", Integer.parseInt(timeArray[1]));
        return result;
    }

    ///<p>현재 로컬 시간</p>
    ///<p>yyyy/01/07 pm 03:42</p>
    @SuppressLint("DefaultLocale")
    public static String CF_getCurrentDateTime()
    {
        // Builds year/MM/dd from the device's current local time, followed by the shared am/pm
        // time; 13:05 prints as "pm 01:05".
        Calendar cal = Calendar.getInstance();
        String currentTime = "" + cal.get(Calendar.YEAR);
        currentTime += "/" + String.format("%02d", cal.get(Calendar.MONTH) + 1);
        currentTime += "/" + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
        currentTime += " ";

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if(hour >= 12)
        {
            currentTime += "pm";
            //00시 ~ 11시 59분은 am
            //12시 ~ 23시 59분은 pm
            if(hour > 12)
                hour -= 12;
        }
        else
        {
            currentTime += "am";
        }
        currentTime += " " + String.format("%02d", hour);
        currentTime += ":" + String.format("%02d", cal.get(Calendar.MINUTE));
        return currentTime;
    }

    ///<p>한국식 날짜,시간 출력(12시간제)</p>
    ///<p>yyyy-mm-dd hh24:mi:ss - > mm월dd일 오전/오후 hh:mi</p>
    @SuppressLint("DefaultLocale")
    public static String CF_getDateTimeKorean(String dateTime)
    {
        // Any parse failure is caught and logged, and whatever was built so far is returned. That
        // is "" when the time part is missing, or only the month and day when the hour or minute
        // is not a number.
        String result = "";
        try
        {
            String[] dateTimeArr = dateTime.split(" ");
            String[] dateArr = dateTimeArr[0].split("-");
            String[] timeArr = dateTimeArr[1].split(":");

            // parseInt drops the month's leading zero while the day is copied as given, so "08"
            // and "05" become 8 and 05 around the Korean month and day markers.
            result = Integer.parseInt(dateArr[1]) + "월" + dateArr[2] + "일";

            int hour = Integer.parseInt(timeArr[0]);
            int min = Integer.parseInt(timeArr[1]);
            //pm 03:42
            if((hour * 60) + min >= 12 * 60)
            {
                // Totals of 720 minutes (noon) and more count as afternoon, which for valid
                // minutes matches hour >= 12; hours above 12 are then reduced by 12.
                result += " 오후 ";
                if(hour > 12)
                    hour -= 12;
            }
            else
                result += " 오전 ";

            result += String.format("%02d", hour) + ":";
            result += String.format("%02d", min);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    @SuppressLint("DefaultLocale")
    public static String CF_getDateTime(long dateTime)
    {
        // Produces the same format as CF_getCurrentDateTime, but for the given epoch milliseconds
        // in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTime);
        String currentTime = "" + cal.get(Calendar.YEAR);
        currentTime += "/" + String.format("%02d", cal.get(Calendar.MONTH) + 1);
        currentTime += "/" + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
        currentTime += " ";

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if(hour >= 12)
        {
            currentTime += "pm";
            //00시 ~ 11시 59분은 am
            //12시 ~ 23시 59분은 pm
            if(hour > 12)
                hour -= 12;
        }
        else
        {
            currentTime += "am";
        }
        currentTime += " " + String.format("%02d", hour);
        currentTime += ":" + String.format("%02d", cal.get(Calendar.MINUTE));
        return currentTime;
    }

    /**
     * Cancels by id alone, which matches only a notification posted without a tag.
     */
    public static void CF_cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    /**
     * Cancels the notification posted with this exact tag and id pair.
     */
    public static void CF_cancelNotification(Context ctx, String tag, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(tag, notifyId);
    }

    /**
     * Inspects only the single most recent running task and reports whether its base activity has
     * the given fully qualified class name; an empty task list returns false.
     */
    public static boolean isRootActivity(Context context, String className)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);

        boolean isExistClass = false;

        for(int i = 0; i < list.size(); i++)
        {
            if(list.get(i).baseActivity.getClassName().equals(className))
            {
                isExistClass = true;
                break;
            }
        }

        return isExistClass;
    }
}
