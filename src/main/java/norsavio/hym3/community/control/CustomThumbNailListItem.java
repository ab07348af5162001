/*
 * Shows one row of three thumbnail cells with white splitters between them, loads each cell's
 * image off the UI thread and reports taps to a listener. CF_drawThumb takes parallel JSON arrays:
 * numeric MediaStore ids held as strings, per-item data strings, checked flags and size labels. It
 * resets the cells, hides any cell without an entry, cancels the previous loader and starts a new
 * ThumbTask. The task decodes each thumbnail, rotates it and posts it through the handler as a
 * ThumbHolder. handleMessage draws it, or a no-thumbnail placeholder, only if the holder's index
 * and id still match the current arrays.
 */
package norsavio.hym3.community.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomThumbNailListItem extends LinearLayout implements WeakReferenceHandler.ObjectHandlerMessage{

    /**********************************
     *                                *
     * 상수.
     *                                *
     **********************************/
    private final int HANDLERJOB_GET_BITMAP = 0;
    private final int HANDLERJOB_BROKEN_BITMAP = 1;

    /**********************************
     *                                *
     * 변수.
     *                                *
     **********************************/
    private WeakReferenceHandler handler;
    /**
     * The three cells in left-to-right order; the index into this list is the same index stored in
     * each cell's tag and used in the JSON arrays.
     */
    private ArrayList<CustomThumbNailItem> arrThumbNailItem;
    /**
     * Current id and data arrays, replaced by each CF_drawThumb call; click handlers and
     * drawBitmap read them at the time they run, not at the time a load started.
     */
    JSONArray jsonArrThumbPath;
    JSONArray jsonArrThumbData;
    /**
     * At most one loader is kept; CF_drawThumb cancels it before starting the next.
     */
    private ThumbTask thumbTask;
    private OnSelectChangedEventListener listener = null;

    /**
     * Fixed at construction: size labels are created only when true, and CF_setSize is called only
     * when true.
     */
    private boolean flagShowSize = false;
    /**********************************
     *                                *
     * 이벤트 리스너.
     *                                *
     **********************************/
    public interface OnSelectChangedEventListener {
        void onSelectChange(CustomThumbNailListItem view, int index, String szThumbPath, String szThumbData);
    }

    /**********************************
     *                                *
     * 생성자.
     *                                *
     **********************************/
    public CustomThumbNailListItem(Context context, boolean flagShowSize) {
        // setInit must run before setUIControl, because createThumbNailItem adds each cell to
        // arrThumbNailItem, which setInit creates.
        super(context);
        this.flagShowSize = flagShowSize;
        setInit();
        setUIControl();
    }

    /**********************************
     *                                *
     * 이니셜라이즈.
     *                                *
     **********************************/
    private void setInit() {
        jsonArrThumbPath = new JSONArray();
        jsonArrThumbData = new JSONArray();
        arrThumbNailItem = new ArrayList<>();
        handler = new WeakReferenceHandler(this);
    }

    /**********************************
     *                                *
     * UI 초기화
     *                                *
     **********************************/
    private void setUIControl() {
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 3 matches three cells of weight 1 each; the two splitters have a fixed 2
        // dp width and take no weight.
        setWeightSum(3.0f);

        createThumbNailItem();
    }

    /**
     * The check array is read for every visible cell, so it needs at least as many entries as the
     * id array; the size array may be shorter, and cells past its end keep their previous label.
     */
    public void CF_drawThumb(JSONArray jsonArrPath, JSONArray jsonArrData, JSONArray jsonArrCheck, JSONArray jsonArrSize) {
        jsonArrThumbPath = jsonArrPath;
        jsonArrThumbData = jsonArrData;

        if(thumbTask != null) {
            thumbTask.cancel(false);
            thumbTask=null;
        }

        for(int nIndex = 0; nIndex < arrThumbNailItem.size(); nIndex++) {
            // Every cell first goes back to its preview state, so a bitmap from an earlier call
            // does not stay on screen while the new load runs.
            arrThumbNailItem.get(nIndex).CF_showPrevView();

            try {
                if (nIndex < jsonArrThumbPath.length()) {
                    arrThumbNailItem.get(nIndex).setVisibility(VISIBLE);
                    // If the check array has no boolean at this index, getBoolean throws and the
                    // empty catch skips the size update for this cell only; the loop continues.
                    arrThumbNailItem.get(nIndex).CF_setVisiblityChecked(jsonArrCheck.getBoolean(nIndex));

                    if(flagShowSize && nIndex < jsonArrSize.length()) {
                        arrThumbNailItem.get(nIndex).CF_setSize(jsonArrSize.getString(nIndex));
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the cell's weighted space, so two items
                    // still occupy two thirds of the row.
                    arrThumbNailItem.get(nIndex).setVisibility(INVISIBLE);
                }
            } catch (JSONException e) {

            }
        }

        // Second pass over the check array. Entries beyond the three cells are ignored, as in
        // CF_setChecked.
        for(int nIndex =0; nIndex < jsonArrCheck.length() && nIndex < arrThumbNailItem.size(); nIndex++) {
            try {
                arrThumbNailItem.get(nIndex).CF_setVisiblityChecked(jsonArrCheck.getBoolean(nIndex));

                if(flagShowSize && nIndex < jsonArrSize.length()) {
                    arrThumbNailItem.get(nIndex).CF_setSize(jsonArrSize.getString(nIndex));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The task gets the arrays captured now; if a later call replaces the fields, drawBitmap's
        // id comparison discards this task's late results.
        thumbTask = new ThumbTask(getContext(), jsonArrThumbPath, jsonArrThumbData);
        // THREAD_POOL_EXECUTOR lets rows load in parallel instead of queuing behind every other
        // AsyncTask on the serial executor.
        thumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Applies checked flags by position; entries past the three cells are ignored, and a
     * non-boolean entry throws before later cells are updated.
     */
    public void CF_setChecked(JSONArray jsonArrCheck) throws JSONException{
        for(int i = 0; i < jsonArrCheck.length(); i++) {
            if(i < arrThumbNailItem.size()) {
                arrThumbNailItem.get(i).CF_setVisiblityChecked(jsonArrCheck.getBoolean(i));
            }
        }
    }

    /**********************************
     *                                *
     * 섬네일 리스트 아이템 생성.
     *                                *
     **********************************/
    private void createThumbNailItem() {
        // Builds five children: cell, splitter, cell, splitter, cell. Only the cells go into
        // arrThumbNailItem.
        for(int nIndex = 0; nIndex < 3 ; nIndex++) {
            LinearLayout.LayoutParams layoutParam = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutParam.weight = 1;

            CustomThumbNailItem view = new CustomThumbNailItem(getContext());
            view.setLayoutParams(layoutParam);
            if(flagShowSize) {
                view.CF_addSizeView(createSizeView(""));
            }
            view.CF_addCheckedView(createCheckedView());
            // The tag is read back in onClick, so one listener body works for every cell.
            view.setTag(R.string.tag_index, nIndex);
            view.setClickable(true);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int nIndex = (int) view.getTag(R.string.tag_index);
                    CustomThumbNailItem customThumbNailItem = (CustomThumbNailItem) view;

                    // A cell marked as having no thumbnail shows a toast instead of calling the
                    // listener; a cell still on its preview also does nothing when tapped.
                    if(customThumbNailItem.CF_flagNoThumb()) {
                        Toast.makeText(getContext(), getResources().getString(R.string.dlg_no_support_file), Toast.LENGTH_SHORT).show();
                    } else {
                        if (customThumbNailItem.CF_flagShowingImage() && listener != null) {
                            try {
                                // The id and data strings come from the current arrays at this
                                // index.
                                listener.onSelectChange(CustomThumbNailListItem.this, nIndex, jsonArrThumbPath.getString(nIndex), jsonArrThumbData.getString(nIndex));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            view.CF_setPreViewBackground(Color.rgb(0xEE,0xEE,0xEE));
            addView(view);
            arrThumbNailItem.add(view);

            if(nIndex < 2) {
                View splitterView = new View(getContext());
                splitterView.setLayoutParams(new LayoutParams(CommonFunction.CF_convertDipToPixel(getContext(), 2.0f), LayoutParams.MATCH_PARENT));
                splitterView.setBackgroundColor(Color.WHITE);
                addView(splitterView);
            }
        }
    }

    /**
     * Builds the row only when the layout has no children yet. Unlike the no-argument version,
     * positions past the thumb array get a plain empty View that is not added to arrThumbNailItem.
     * The check array, and the size array when sizes are shown, must have an entry at each index
     * below the thumb count; otherwise the JSONException propagates and leaves a partly built row.
     */
    private void createThumbNailItem(JSONArray jsonArrThumb, JSONArray jsonArrCheck, JSONArray jsonArrSize) throws JSONException {
        if(getChildCount() == 0) {
            removeAllViews();
            arrThumbNailItem.clear();

            for (int nIndex = 0; nIndex < 3; nIndex++) {
                LinearLayout.LayoutParams layoutParam = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                layoutParam.weight = 1;

                if (nIndex < jsonArrThumb.length()) {
                    CustomThumbNailItem view = new CustomThumbNailItem(getContext());
                    view.setLayoutParams(layoutParam);
                    if(flagShowSize) {
                        view.CF_addSizeView(createSizeView(jsonArrSize.getString(nIndex)));
                    }
                    view.CF_addCheckedView(createCheckedView());
                    view.setTag(R.string.tag_index, nIndex);
                    view.setClickable(true);
                    view.CF_setVisiblityChecked(jsonArrCheck.getBoolean(nIndex));
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int nIndex = (int) view.getTag(R.string.tag_index);
                            CustomThumbNailItem customThumbNailItem = (CustomThumbNailItem) view;
                            if (customThumbNailItem.CF_flagNoThumb()) {
                                Toast.makeText(getContext(), getResources().getString(R.string.dlg_no_support_file), Toast.LENGTH_SHORT).show();
                            } else {
                                if (customThumbNailItem.CF_flagShowingImage() && listener != null) {
                                    try {
                                        listener.onSelectChange(CustomThumbNailListItem.this, nIndex, jsonArrThumbPath.getString(nIndex), jsonArrThumbData.getString(nIndex));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    view.CF_setPreViewBackground(Color.rgb(0xEE,0xEE,0xEE));
                    addView(view);
                    arrThumbNailItem.add(view);
                } else {
                    View emptyView = new View(getContext());
                    emptyView.setLayoutParams(layoutParam);
                    addView(emptyView);
                }

                if (nIndex < 2) {
                    View splitterView = new View(getContext());
                    splitterView.setLayoutParams(new LayoutParams(CommonFunction.CF_convertDipToPixel(getContext(), 2.0f), LayoutParams.MATCH_PARENT));
                    splitterView.setBackgroundColor(Color.WHITE);
                    addView(splitterView);
                }
            }
        }
    }

    /**********************************
     *                                *
     * 선택 체크 뷰 생성
     *                                *
     **********************************/
    private ImageView createCheckedView() {
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        ImageView checkedView = new ImageView(getContext());
        checkedView.setLayoutParams(layoutParam);
        checkedView.setAdjustViewBounds(true);
        checkedView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        checkedView.setImageResource(R.drawable.ic_check_photo);
        // Starts hidden; CF_setVisiblityChecked on the owning cell controls it afterwards.
        checkedView.setVisibility(INVISIBLE);
        checkedView.setPadding(CommonFunction.CF_convertDipToPixel(getContext(), 5.0f), CommonFunction.CF_convertDipToPixel(getContext(), 5.0f), CommonFunction.CF_convertDipToPixel(getContext(), 5.0f), CommonFunction.CF_convertDipToPixel(getContext(), 5.0f));
        return checkedView;
    }

    /**********************************
     *                                *
     * 사이즈 뷰 생성
     *                                *
     **********************************/
    private TextView createSizeView(String szSize) {
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Placed in the cell's bottom-right corner over a black background at alpha 120 of 255, so
        // the white text stays readable over light images.
        layoutParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        TextView sizeView = new TextView(getContext());
        sizeView.setLayoutParams(layoutParam);
        sizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        sizeView.setTextColor(Color.WHITE);
        sizeView.setBackgroundColor(Color.argb(120, 0, 0, 0));
        sizeView.setText(szSize);
        sizeView.setPadding(CommonFunction.CF_convertDipToPixel(getContext(), 2.0f),0,CommonFunction.CF_convertDipToPixel(getContext(), 2.0f),0);
        return sizeView;
    }

    /**********************************
     *                                *
     * 섬네일을 비동기로 생성한다.
     *                                *
     **********************************/
    private class ThumbTask extends AsyncTask<String, Integer, Void> {
        /**
         * Private copies of the arrays given at start, so replacing the outer fields does not
         * change what this task iterates over.
         */
        private JSONArray jsonArrPath;
        private JSONArray jsonArrData;
        private Context context = null;

        public ThumbTask(Context context, JSONArray jsonArrMedia, JSONArray jsonArrData) {
            this.context = context;
            this.jsonArrPath = jsonArrMedia;
            this.jsonArrData = jsonArrData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(String... nType) {
            // Handles every entry in the id array, not just the first three; isCancelled is
            // checked before each slow step so a cancelled task stops early.
            for(int nIndex = 0; nIndex < jsonArrPath.length(); nIndex++) {
                if (isCancelled()) {
                    break;
                }

                Bitmap bmpThumb;

                BitmapFactory.Options optionBitmap = new BitmapFactory.Options();
                optionBitmap.inPurgeable = true;
                optionBitmap.inSampleSize = 2;
                optionBitmap.inDither = false;

                // Narrow screens decode at a smaller scale. Example: 480 px wide gives
                // inSampleSize 4 (a quarter of the width and height); 1080 px gives 2; 2560 px
                // matches neither branch and keeps the initial 2.
                if(getResources().getDisplayMetrics().widthPixels < 512) {
                    optionBitmap.inSampleSize = 4;
                } else if(getResources().getDisplayMetrics().widthPixels < 2048) {
                    optionBitmap.inSampleSize = 2;
                }

                bmpThumb = null;

                try {
                    if (isCancelled()) {
                        break;
                    }
                    // The id string is parsed as a MediaStore id. A non-numeric entry throws
                    // NumberFormatException, which is caught below and leads to the broken-image
                    // message.
                    bmpThumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Integer.parseInt(jsonArrPath.getString(nIndex)), MediaStore.Images.Thumbnails.MINI_KIND, optionBitmap);
                    // 이미지 섬네일이 없으면 동영상 섬네일을 시도한다.
                    if (bmpThumb == null) {
                        if (isCancelled()) {
                            break;
                        }
                        bmpThumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Integer.parseInt(jsonArrPath.getString(nIndex)), MediaStore.Video.Thumbnails.MINI_KIND, optionBitmap);
                    }

                    // The data string at the same index is passed to CF_getImageOrientation; any
                    // nonzero result rotates the bitmap by that value.
                    int nOrientation = CommonFunction.CF_getImageOrientation(jsonArrData.getString(nIndex));
                    if (nOrientation != 0 && bmpThumb != null) {
                        bmpThumb = CommonFunction.CF_rotateBitmap(bmpThumb, nOrientation);
                    }

                    if (bmpThumb != null && !isCancelled()) {
                        ThumbHolder thumbHolder = new ThumbHolder(nIndex, jsonArrPath.getString(nIndex), bmpThumb);
                        handler.sendMessage(handler.obtainMessage(HANDLERJOB_GET_BITMAP, thumbHolder));

                        // On success, skips the recycle and broken-image steps below; the bitmap
                        // now belongs to the message and must not be recycled here.
                        continue;

                    }

                } catch (NumberFormatException | JSONException e) {
                    e.printStackTrace();
                }

                // Reached with a non-null bitmap only if the task was cancelled after decoding or
                // the orientation lookup threw; the bitmap was never posted, so it is freed here.
                if (bmpThumb != null) {
                    bmpThumb.recycle();
                }

                if (isCancelled()) {
                    break;
                } else {
                    try {
                        // The holder carries no bitmap; drawBrokenBitmap uses only its index and
                        // id.
                        ThumbHolder recentHolder = new ThumbHolder(nIndex, jsonArrPath.getString(nIndex), null);
                        handler.sendMessage(handler.obtainMessage(HANDLERJOB_BROKEN_BITMAP, recentHolder));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

        }

    }

    /**
     * Carries the index and id with the bitmap so the UI side can tell whether the result still
     * belongs to what the row is showing.
     */
    private class ThumbHolder {
        int index;
        Bitmap bitmap;
        String imgPath;

        public ThumbHolder(int index, String imgPath, Bitmap bitmap) {
            this.index = index;
            this.imgPath = imgPath;
            this.bitmap = bitmap;
        }

        public int CF_getIndex() {
            return index;
        }

        public String CF_getImgPath() {
            return imgPath;
        }

        public Bitmap CF_getBitmap() {
            return bitmap;
        }
    }

    private void drawBitmap(ThumbHolder thumbHolder) throws JSONException {
        int nIndex = thumbHolder.CF_getIndex();
        // cancel(false) does not stop messages that were already queued, so a result is drawn only
        // if its index is within the current array and its id still equals the current id at that
        // index.
        if (jsonArrThumbPath.length() > nIndex) {
            if (thumbHolder.CF_getImgPath().equals(jsonArrThumbPath.getString(nIndex))) {
                arrThumbNailItem.get(nIndex).CF_drawImage(thumbHolder.CF_getBitmap());
            }
        }
    }

    private void drawBrokenBitmap(ThumbHolder thumbHolder) throws JSONException {
        int nIndex = thumbHolder.CF_getIndex();
        if (jsonArrThumbPath.length() > nIndex) {
            if (thumbHolder.CF_getImgPath().equals(jsonArrThumbPath.getString(nIndex))) {
                // The black background and no-thumbnail image also mark the cell, so its click
                // handler shows the toast.
                arrThumbNailItem.get(nIndex).CF_setPreViewBackground(Color.rgb(0,0,0));
                arrThumbNailItem.get(nIndex).CF_setPreViewImageNoThumb(R.drawable.ic_gallery_no_thumb);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Unknown message codes are ignored.
        switch (msg.what) {
            case HANDLERJOB_GET_BITMAP:
                try {
                    drawBitmap((ThumbHolder) msg.obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case HANDLERJOB_BROKEN_BITMAP:
                try {
                    drawBrokenBitmap((ThumbHolder) msg.obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**********************************
     *                                *
     * 체크상태 변경.
     *                                *
     **********************************/
    public void CF_setSelectedState(int nIndex, boolean flagChecked) {
        // Indexes past the three cells are ignored.
        if(nIndex < arrThumbNailItem.size()) {
            arrThumbNailItem.get(nIndex).CF_setVisiblityChecked(flagChecked);
        }
    }

    /**********************************
     *                                *
     * 이벤트 등록.
     *                                *
     **********************************/
    public void CE_setOnSelectChangedEventListener(OnSelectChangedEventListener listener) {
        this.listener = listener;
    }

    /**********************************
     *                                *
     * 객체 해제
     *                                *
     **********************************/
    public void CF_recycle() {
        // Only the cells are released; a running ThumbTask is not cancelled here.
        for(int nIndex = 0; nIndex < arrThumbNailItem.size(); nIndex++) {
            arrThumbNailItem.get(nIndex).CF_recycle();
        }
    }
}
