package norsavio.hym3.community.activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.MessageAdapter;
import norsavio.hym3.community.data.Data_Message;
import norsavio.hym3.community.netwrok.HttpConnection;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;
import norsavio.hym3.community.service.Service_FloatingView;
import norsavio.hym3.community.service.Service_Socket;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class Activity_ChatRoom extends Activity_Default  implements WeakReferenceHandler.ObjectHandlerMessage, MessageAdapter.OnClickImageEventListener, MessageAdapter.OnUpdateDevicePathListener, MessageAdapter.OnRequestRemoveMsgListener {

    private MessageAdapter adapter_message;

    private ListView listView;
    private TextView textLastMsg;

	boolean flagLastItemVisible = false;

	private Data_Message data_message;

	private int chatNo, receiverNo;
	private String receiverName;

	private boolean flagShowPhotoPager;

	private ArrayList<UploadMediaHolder> arrayListUploadMediaHoler;
    private boolean flagChangedNetworkStateAndReSendMsg;
    private Service_Socket service;

	private class UploadMediaHolder {
		private int uniqueKey;
		private String uploadFilePath;
		private File uploadImageFile;
		private File uploadVideoFile;
		private boolean flagIsUploading, flagRequestUpload;
	}
	private WeakReferenceHandler handler;

	/**
	 * Handles an incoming video message. flagIsInitData is true while INIT replays queued
	 * messages, and that suppresses the notification and floating view. Single-element arrays are
	 * built because the chat helpers take member lists.
	 */
	private void processOfRCV_MOV(JSONObject jsonObject, boolean flagIsInitData) throws JSONException {
		int cno = jsonObject.getInt("cno");
		int mc = jsonObject.getInt("mc");
		int omn = jsonObject.getInt("omn");
		int w = jsonObject.getInt("w");
		int h = jsonObject.getInt("h");
		long dt = jsonObject.getLong("dt");
        long fileSize = jsonObject.getLong("fileSize");

		String path = jsonObject.getString("path");
		String thumb = jsonObject.getString("thumb");
		String omi = jsonObject.getString("omi");
		String omt = jsonObject.getString("omt");
		String onn = jsonObject.getString("onn");
		jsonObject.has("off");

		JSONArray arr_cmn = new JSONArray();
		arr_cmn.put(omn);
		JSONArray arr_cmi = new JSONArray();
		arr_cmi.put(omi);
		JSONArray arr_cmt = new JSONArray();
		arr_cmt.put(omt);
		JSONArray arr_cmnn = new JSONArray();
		arr_cmnn.put(onn);

        CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();
        // If message mc is already stored, everything below is skipped. A message delivered twice,
        // during INIT and again live, is therefore saved and shown only once.
        boolean flagHasMsgOnDB = customSQLiteOpenHelper.CF_hasMessageData(db, mc, true);
        customSQLiteOpenHelper.close();

		if (!flagHasMsgOnDB) {
			saveMessage(cno, omn, mc, omi, omt, "[\ub3d9\uc601\uc0c1]", CommonFunction.CF_getDateTime(dt), path,  "", thumb, w, h, "[]", false, true, false, dt, fileSize, true);

			boolean flag_notShowNoti = true;
			// Three cases. The room has no chat number yet and the sender is the person this room
			// was opened for, so the room adopts cno. The message belongs to another chat, so only
			// that chat's summary and unread count change. Otherwise the message is for this room.
			if (chatNo == -1 && receiverNo == omn) {
				chatNo = cno;
				String str_date = CommonFunction.CF_getDateTime(dt);

				customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
				db = customSQLiteOpenHelper.getWritableDatabase();
				customSQLiteOpenHelper.CF_updateChatNo(db, chatNo, SharedPreferencesFunc.getUserNo(this), arr_cmn, false);
				customSQLiteOpenHelper.CF_updateLastChatInfo(db, chatNo, "[\ub3d9\uc601\uc0c1]", str_date, dt, true);
				customSQLiteOpenHelper.close();

                JSONObject jsonSend = new JSONObject();
                try {
                    jsonSend.put("msgNo", mc);
                    jsonSend.put("msg", "");
                    jsonSend.put("msgDate", str_date);
                    jsonSend.put("flag_send", false);
                    jsonSend.put("memberNo", omn);
                    jsonSend.put("path", path);
                    jsonSend.put("thumb", thumb);
                    jsonSend.put("w", w);
                    jsonSend.put("h", h);
                    jsonSend.put("fileSize", fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data_message.CF_addData(jsonSend);
                    adapter_message.CF_addData("[\ub3d9\uc601\uc0c1]", str_date, false, false, path, "", thumb, w, h, 0, fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

				// The receipt is acknowledged only in the two branches that show the message in
				// this room. The other-chat branch sends none.
				sendOfRCV_OK(chatNo, mc, SharedPreferencesFunc.getUserNo(this), omn, SharedPreferencesFunc.getUserId(this), omi);
			} else if (chatNo != cno) {
				customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
				db = customSQLiteOpenHelper.getWritableDatabase();
				if (customSQLiteOpenHelper.CF_CheckedChatData_useChatNo(db, cno, false)) {
					customSQLiteOpenHelper.CF_updateLastChatInfo(
							db,
							cno,
							"[\ub3d9\uc601\uc0c1]",
							CommonFunction.CF_getDateTime(dt),
							dt,
							false
					);
					customSQLiteOpenHelper.CF_addUnidentifiedCount(db, cno, false);
				} else {
					int checkedChatNo = customSQLiteOpenHelper.CF_getChatNoConditionOfMemberNo(db, arr_cmn, false);
					if (checkedChatNo == -1) {
						customSQLiteOpenHelper.CF_updateChatNo(db, cno, SharedPreferencesFunc.getUserNo(this), arr_cmn, false);
						customSQLiteOpenHelper.CF_addUnidentifiedCount(db, cno, false);
					} else {
						customSQLiteOpenHelper.CF_insertChatData(
								db,
								cno,
								SharedPreferencesFunc.getUserNo(this),
								"[\ub3d9\uc601\uc0c1]",
								CommonFunction.CF_getDateTime(dt),
								1,
								dt,
								arr_cmn,
								arr_cmi,
								arr_cmt,
								arr_cmnn,
								false
						);
					}
				}
				db.close();
				customSQLiteOpenHelper.close();

				// Clearing this flag is what lets a notification appear for a message from another
				// chat.
				flag_notShowNoti = false;
			} else {
				String str_date = CommonFunction.CF_getDateTime(dt);

                JSONObject jsonSend = new JSONObject();
                try {
                    jsonSend.put("msgNo", mc);
                    jsonSend.put("msg", "");
                    jsonSend.put("msgDate", str_date);
                    jsonSend.put("flag_send", false);
                    jsonSend.put("memberNo", omn);
                    jsonSend.put("path", path);
                    jsonSend.put("thumb", thumb);
                    jsonSend.put("w", w);
                    jsonSend.put("h", h );
                    jsonSend.put("fileSize", fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data_message.CF_addData(jsonSend);
                    adapter_message.CF_addData("[\ub3d9\uc601\uc0c1]", str_date, false, false, path, "", thumb, w, h, 0, fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

				customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
				db = customSQLiteOpenHelper.getWritableDatabase();
				customSQLiteOpenHelper.CF_updateLastChatInfo(db, cno, "[\ub3d9\uc601\uc0c1]", str_date, dt, true);
				customSQLiteOpenHelper.close();

				// When the user has scrolled away from the newest row, a preview banner is shown
				// instead of jumping the list.
				if (!flagLastItemVisible) {
					showLastMsgUI(150);
					textLastMsg.setText(receiverName + " : [\ub3d9\uc601\uc0c1]");
				}

				sendOfRCV_OK(chatNo, mc, SharedPreferencesFunc.getUserNo(this), omn, SharedPreferencesFunc.getUserId(this), omi);
			}

			// Notify for other chats, or while the photo pager covers this room, but never for
			// messages replayed by INIT.
			if ((!flag_notShowNoti || flagShowPhotoPager) && !flagIsInitData) {
			    int typeNo = R.string.noti_channel_chat_id;
				// Below M no runtime overlay permission exists, so the floating view is always
				// shown there. From M on it is shown only if the permission is granted. Either way
				// it switches to the second channel id.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getApplicationContext())) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					// flagTeacher is true only when the sender type is "admin" or "doctor".
					showFloatingView(onn, "[\ub3d9\uc601\uc0c1]", (omt.equals("admin") || omt.equals("doctor")));
					typeNo = R.string.noti_channel_chat_2_id;
				}
				showNotification(cno, omn, onn, omi, "[\ub3d9\uc601\uc0c1]", typeNo);
			}
		}
	}

	private void processOfUPD_RCV(JSONObject jsonObject) throws JSONException {
		int cno = jsonObject.getInt("cno");
		int mc = jsonObject.getInt("mc");
		int omn = jsonObject.getInt("omn");
		jsonObject.getString("omi");

		CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(this);
		SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();

		// The read mark is always stored. The in-memory list changes only when the receipt is for
		// the open chat.
		customSQLiteOpenHelper.CF_updateMessageReadedMemberNo(db, cno, mc, omn, true);

		if (cno == chatNo) {
			int index = data_message.CF_getIndexOfMc(mc);
			// Walks backwards from message mc, adding omn as a reader to each earlier message. It
			// stops at the top of the list or at the first message where CF_addReadedMemberNo
			// returns false. A negative index skips the loop.
			while (index >= 0 && data_message.CF_addReadedMemberNo(index, omn)) {
				index--;
			}
			adapter_message.CF_updateReadedCount(data_message.CF_getReadedCountList());
			adapter_message.notifyDataSetChanged();
		}
	}

	private void processOfINIT(JSONObject jsonObjectData) throws JSONException {
		JSONArray jsonArray = jsonObjectData.getJSONArray("arr");

		String tempCode = "";
		String tempStringData = "";
		for (int index = 0; index < jsonArray.length(); index++) {
			JSONObject tempJson = jsonArray.getJSONObject(index);
			processOfCode(tempJson, true);

			// Only the last element's code and full JSON are sent back with INIT_OK. An empty
			// array sends no INIT_OK.
			if (index == (jsonArray.length() - 1)) {
				if (tempJson.has("code")) {
					tempCode = tempJson.getString("code");
				}
				tempStringData = tempJson.toString();
			}
		}

		if (jsonArray.length() > 0) {
			sendOfINIT_OK(tempCode, tempStringData);
		}

		// Pending messages are resent after every INIT, even an empty one.
		reSendMsg();
	}

	private void reSendMsg() {
		service.CF_reSendNotSended();

		// The cutoff handed to getsendWaintingMsgJsonArray is normally now minus 15000 ms. After a
		// network state change it is now plus 15000 ms, and the flag is cleared so that happens
		// once. Example: at 100000 ms the cutoff is 85000, or 115000 after a network change.
		long smcTime = System.currentTimeMillis() - 15000;
		if (flagChangedNetworkStateAndReSendMsg) {
			smcTime = System.currentTimeMillis() + 15000;
			flagChangedNetworkStateAndReSendMsg = false;
		}

		JSONArray jsonArray = getsendWaintingMsgJsonArray(smcTime);

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = updateReSendMsgSmc(new JSONObject(jsonArray.getString(i)));
				// Every frame sent to the socket service in this class ends with "<EOF>". Resends
				// are staggered by 200 ms per position: 0, 200, 400 ms and so on.
				service.CF_sendMsg(jsonObject.toString() + "<EOF>", (200 * i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives a resent message a fresh smc (the current time), both in the in-memory list and in the
	 * stored waiting row, which is looked up by the old smc. Later replies matched by smc then
	 * find it. If the smc is not in the list, an unchanged copy is returned and the database is
	 * untouched.
	 */
	private JSONObject updateReSendMsgSmc(JSONObject jsonObject) throws JSONException {
		long smc = jsonObject.getLong("smc");
		long smcNew = System.currentTimeMillis();

		JSONObject resultSendData = new JSONObject(jsonObject.toString());
		int index = data_message.CF_getIndexOfSmc(smc);
		if (index >= 0) {
			data_message.CF_updateSmc(index, smcNew);

			CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();
			JSONObject rowJson = customSQLiteOpenHelper.CF_getSendWaitMessageJsonForDisplay(db, smc, false);
			rowJson.put("smc", smcNew);
			resultSendData.put("smc", smcNew);
			customSQLiteOpenHelper.CF_updateSendWaitmessage(db, resultSendData.toString(), rowJson.toString(), smc, smcNew, true);
		}

		return resultSendData;
	}

	private void showFloatingView(String onn, String msg, boolean flagTeacher) {
		Intent intent = new Intent(
				Activity_ChatRoom.this,
				Service_FloatingView.class
		);
		intent.putExtra("name", onn);
		intent.putExtra("text", msg);
		intent.putExtra("vibration", false); // 진동여부
		intent.putExtra("flagTeacher", flagTeacher);
		startService(intent);
	}

	private boolean checkCurrentUploading() {
		boolean result = false;
		// True as soon as any holder is uploading. An empty list gives false.
		for (int i = arrayListUploadMediaHoler.size()-1; i >= 0; i--) {
			if (arrayListUploadMediaHoler.get(i).flagIsUploading) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the last holder with this key, or -1 when none matches.
	 */
	private int indexOfHolder(int uniqueKey) {
		int result = -1;

		for (int i = 0; i < arrayListUploadMediaHoler.size(); i++) {
			if (arrayListUploadMediaHoler.get(i).uniqueKey == uniqueKey) {
				result = i;
			}
		}

		return result;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// For uploads, arg1 carries the holder's uniqueKey. These what codes match those
			// handed to the upload helpers: 5 and 6 for images, 7, 8 and 9 for video.
			switch (msg.what) {
				case 1: // socket message
					JSONObject jsonObject = new JSONObject((String)msg.obj);
					processOfCode(jsonObject, false);
					break;
				case 2: // error message
					CommonFunction.CF_showCustomAlertDialog(Activity_ChatRoom.this, "error : " + (String)msg.obj);
					break;
				case 4: // http error
					showDlgOfHttpError((String)msg.obj, false);
					break;
				case 6: // image upload started
					if (indexOfHolder(msg.arg1) >= 0) {
						arrayListUploadMediaHoler.get(indexOfHolder(msg.arg1)).flagIsUploading = true;
					}
					break;
				case 5: // image upload result
					setResultOfUploadImage(msg.arg1, new JSONObject((String)msg.obj));
					break;
                case 8: // video upload started
                    if (indexOfHolder(msg.arg1) >= 0) {
                        arrayListUploadMediaHoler.get(indexOfHolder(msg.arg1)).flagIsUploading = true;
                    }
                    break;
                case 7: // video upload result
                    setResultOfUploadVideo(msg.arg1, new JSONObject((String)msg.obj));
                    break;
                case 9: { // video upload progress
                    // For progress, obj is the message's smc as a boxed long and arg2 is the
                    // percentage.
                    long smcCode = (long) msg.obj;
					int progress = msg.arg2;

                    int index = data_message.CF_getIndexOfSmc(smcCode);
                    if (index >= 0) {
                        ListView listView = this.listView;
                        int indexFirst = listView.getFirstVisiblePosition();
                        int indexEnd = listView.getLastVisiblePosition();

                        if (index >= indexFirst && index <= indexEnd) {
                            // getChildAt counts from the first visible row. Example: item 12 with
                            // first visible row 10 is child 2. Rows off screen get no view update,
                            // but the value is still passed to the adapter below.
                            int indexView = index - indexFirst;
                            View view = listView.getChildAt(indexView);

                            ProgressBar progressBar = view.findViewById(R.id.list_view_item_message_progress_send);
                            ImageView imageViewPlay = view.findViewById(R.id.list_view_item_message_imageViewPlay_send);
                            TextView textViewUploadSize = view.findViewById(R.id.list_view_item_message_uploadSize);

                            progressBar.setProgress(progress);
                            adapter_message.CF_addProgressValue(index, progress);

                            // Below 100 the bar and a percent text are shown. At 100 the bar is
                            // replaced by the play icon and the text by the duration.
                            if (progress < 100) {
                                progressBar.setVisibility(View.VISIBLE);
                                imageViewPlay.setVisibility(View.GONE);
                                textViewUploadSize.setText(progress + "%");
                            } else {
                                progressBar.setVisibility(View.GONE);
                                imageViewPlay.setVisibility(View.VISIBLE);
                                imageViewPlay.setImageResource(R.drawable.ic_play_circle);
                                textViewUploadSize.setText(adapter_message.CF_getDuration(index));
                            }
                        }
                    }

                    break;
                }
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	private void requestUploadImage(UploadMediaHolder uploadMediaHolder, long sendMsgCode, File file) throws JSONException {
        String url = "https://community.example" + "/z_app/chatting/upload_img.php";
        JSONObject jsonReqSend = new JSONObject();
        jsonReqSend.put("memberNo", SharedPreferencesFunc.getUserNo(this));
        jsonReqSend.put("memberId", SharedPreferencesFunc.getUserId(this));
        jsonReqSend.put("chatNo", chatNo);
        jsonReqSend.put("sendMsgCode", sendMsgCode);

        StringBuffer strBuf = new StringBuffer();
        try {
            strBuf.append("&").append("data").append("=").append(URLEncoder.encode(jsonReqSend.toString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 5 is the result code and 6 the started code. The uniqueKey returns in arg1 so the result
        // can be matched to its holder.
        HttpConnection.uploadFileeToServer(
                url,
                "imgfile",
                jsonReqSend.toString(),
                file,
                handler,
                5,
                6,
                uploadMediaHolder.uniqueKey
        );
	}

	private void requestUploadVideo(UploadMediaHolder uploadMediaHolder, long sendMsgCode, int width, int height) throws JSONException {
        String url = "https://community.example" + "/z_app/chatting/upload_movie.php";
		JSONObject jsonReqSend = new JSONObject();
        jsonReqSend.put("memberNo", SharedPreferencesFunc.getUserNo(this));
        jsonReqSend.put("memberId", SharedPreferencesFunc.getUserId(this));
        jsonReqSend.put("chatNo", chatNo);
        jsonReqSend.put("sendMsgCode", sendMsgCode);
        jsonReqSend.put("mobileType", "android");
		jsonReqSend.put("imgWidth", width);
		jsonReqSend.put("imgHeight", height);

		StringBuffer strBuf = new StringBuffer();
		try {
			strBuf.append("&").append("data").append("=").append(URLEncoder.encode(jsonReqSend.toString(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        ArrayList<String> arrayFileFields = new ArrayList<>();
        arrayFileFields.add("imgfile");
        arrayFileFields.add("moviefile");
        ArrayList<File> arrayFiles = new ArrayList<>();
        // The file order must match arrayFileFields: the image file goes under "imgfile" and the
        // video file under "moviefile".
        arrayFiles.add(uploadMediaHolder.uploadImageFile);
        arrayFiles.add(uploadMediaHolder.uploadVideoFile);

        // 7 is the result code, 8 started and 9 progress. sendMsgCode is passed so progress
        // messages can find their row by smc.
        HttpConnection.uploadImageVideoToServer(
				url,
                arrayFileFields,
				jsonReqSend.toString(),
                arrayFiles,
				handler,
				7,
				8,
                9,
				uploadMediaHolder.uniqueKey,
				sendMsgCode
		);
	}

	/**
	 * Returns 1 for an image extension, 2 for a video extension, and 0 otherwise or for a null
	 * uri. The extension is the text after the last dot of the stored path and is case-sensitive.
	 * Example: "a.b.mp4" gives "mp4" and so 2, while "A.JPG" gives 0.
	 */
	private int checkUriType(Uri uri) {
		int resultFlag = 0;

		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

			String fileExt = "";

			if(cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(projection[0]);
				String imagePath = cursor.getString(columnIndex);
				String[] arrTemp = imagePath.split("\\.");
				fileExt = arrTemp[arrTemp.length-1]; // 확장자
			}
			cursor.close();

			if (fileExt.equals("jpeg")
					|| fileExt.equals("png")
					|| fileExt.equals("bmp")
					|| fileExt.equals("jpg")
					|| fileExt.equals("gif")
					) {
				resultFlag	= 1;
			}

			if (fileExt.equals("mp4")
					|| fileExt.equals("avi")
					|| fileExt.equals("mov")
					|| fileExt.equals("wmv")
					|| fileExt.equals("3gp")
					|| fileExt.equals("webm")
					|| fileExt.equals("mpeg")
					|| fileExt.equals("x-mpeg")
					) {
				resultFlag	= 2;
			}
		}

		return resultFlag;
	}

    private void updateProgress(long sendMsgCode, int progress) {
        int index = data_message.CF_getIndexOfSmc(sendMsgCode);
        ListView listView = this.listView;
        int indexFirst = listView.getFirstVisiblePosition();
        int indexEnd = listView.getLastVisiblePosition();

        if (index >= indexFirst && index <= indexEnd) {
            int indexView = index - indexFirst;

            View view = listView.getChildAt(indexView);
            updateRow(progress, true, view);
        }
    }

	/**
	 * On success, the server's msgNo is attached to the row found by smc. SND_MOV is then sent
	 * over the socket, and the chat summary and the message, with its local video path, are
	 * stored.
	 */
	private void setResultOfUploadVideo(int uniqueKey, JSONObject jsonObjectResult) throws JSONException {
		int index = indexOfHolder(uniqueKey);
		boolean flagOk = false;

		if (jsonObjectResult.has("flagOk")) {
			if (jsonObjectResult.getBoolean("flagOk")) {
				if (jsonObjectResult.has("data")) {
					JSONObject jsonObjectData = jsonObjectResult.getJSONObject("data");

					int cnoV = jsonObjectData.getInt("chatNo");
					long smc = jsonObjectData.getLong("sendMsgCode");
					int msgNo = jsonObjectData.getInt("msgNo");
					jsonObjectData.getInt("flagFile");
					String path = jsonObjectData.getString("filePath");
					String thumb = jsonObjectData.getString("thumbPath");
					int imgWidth = jsonObjectData.getInt("imgWidth");
					int imgHeight = jsonObjectData.getInt("imgHeight");
                    long fileSize = jsonObjectData.getLong("fileSize");

                    int indexSmc = data_message.CF_getIndexOfSmc(smc);
                    data_message.CF_updateMsgNo(indexSmc, msgNo);

                    adapter_message.CF_updateShowTime(indexSmc);

                    JSONObject jsonSend = new JSONObject();
                    jsonSend.put("code", "SND_MOV");
                    jsonSend.put("cno", cnoV);
                    jsonSend.put("mc", msgNo);
                    jsonSend.put("path", path);
                    jsonSend.put("thumb", thumb);
                    jsonSend.put("fileSize", fileSize);
                    jsonSend.put("w", imgWidth);
                    jsonSend.put("h", imgHeight);
                    service.CF_sendMsg(jsonSend.toString() + "<EOF>", 0);

                    CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();
                    // The chat summary uses the device's current time, not a time from the server.
                    customSQLiteOpenHelper.CF_updateLastChatInfo(db, cnoV, "[\ub3d9\uc601\uc0c1]", CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);

                    boolean isSend = true;
                    saveMessage(
                            cnoV,
                            SharedPreferencesFunc.getUserNo(getApplicationContext()),
                            msgNo,
                            SharedPreferencesFunc.getUserId(getApplicationContext()),
                            SharedPreferencesFunc.getUserLevel(getApplicationContext()),
                            "[\ub3d9\uc601\uc0c1]",
                            CommonFunction.CF_getCurrentDateTime(),
                            path,
                            arrayListUploadMediaHoler.get(index).uploadVideoFile.getAbsolutePath(),
                            thumb,
                            imgWidth,
                            imgHeight,
                            "[]",
                            false,
                            isSend,
                            true,
                            Calendar.getInstance().getTimeInMillis(),
                            fileSize,
                            true
                    );

                    new WriteFileCache(indexSmc, index, path, thumb, true).execute();

					flagOk = true;
				}
			}
		}

		// On any failure, or a reply without flagOk or data, the holder's files are dropped, the
		// image file is deleted and the uploading flag is reset. After that checkCurrentUploading
		// no longer counts this holder.
		if (!flagOk) {
			arrayListUploadMediaHoler.get(index).uploadFilePath = null;
			arrayListUploadMediaHoler.get(index).uploadVideoFile = null;
			arrayListUploadMediaHoler.get(index).uploadImageFile.delete();
			arrayListUploadMediaHoler.get(index).uploadImageFile = null;

			arrayListUploadMediaHoler.get(index).flagIsUploading = false;
		}
	}
}
