/*
 * Runs a chat screen: it pages stored messages out of ImMessageDao, obtains a customer id and
 * session, asks the server for an agent, connects a chat client, and sends text, emoji, images,
 * voice recordings and an optional commodity card. Work is split between uiHandler on the main
 * looper, which owns the views and reacts to network, connection and recorder callbacks, and
 * BackgroundHandler on backgroundThread, which does database work and starts connections. Startup
 * is a chain: onViewCreated posts BACKGROUND_INIT, which posts MSG_LOAD_HISTORY; the first history
 * page posts BACKGROUND_REQUEST_CUSTOMER, whose customer id reaches message 1000 and initializes
 * the session. Images and voice are first saved as rows, then uploaded with the Qiniu
 * UploadManager, then sent through the chat client as their uploaded address. RefreshTimerTask
 * resends pending messages and marks timed-out ones failed every five seconds, while the bottom
 * bar moves among BottomState objects kept in bottomRightPanel's tag.
 */
package cn.udesk.saas.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.udesk.saas.sdk.UDeskSDK;
import cn.udesk.saas.sdk.UdeskConversationArgs;
import cn.udesk.saas.sdk.voice.VoicePlayListener;
import cn.udesk.saas.sdk.voice.VoicePlayer;
import cn.udesk.saas.sdk.voice.VoiceRecordCallback;
import cn.udesk.saas.sdk.voice.VoiceRecorder;
import cn.udesk.saas.sdk.voice.AdapterVoicePlayer;
import cn.udesk.saas.sdk.voice.RecordPermissionChecker;
import cn.udesk.saas.sdk.voice.recorder.AudioRecorder;
import cn.udesk.saas.sdk.view.ExpandableLayout;
import cn.udesk.saas.sdk.view.UDPullGetMoreListView;
import cn.udesk.saas.sdk.view.UdeskConfirmPopWindow;
import cn.udesk.saas.sdk.view.UdeskMultiMenuHorizontalWindow;
import cn.udesk.saas.sdk.view.UdeskPopVoiceWindow;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class UdeskIMFragment extends UdeskMainFragment implements
		View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		VoiceGestureListener, UdeskPopVoiceWindow.UdeskTimeEndCallback {

	private final static String TAG = UdeskIMFragment.class.getSimpleName();
	/**
	 * Request codes let onActivityResult tell a camera capture (101) from a gallery pick (102).
	 */
	private final int cameraRequestCode = 101;
	private final int photoRequestCode = 102;
	/**
	 * Five minutes in milliseconds; a gap of at least this long between messages makes
	 * addTimeMessageIfNeeded insert a timestamp row.
	 */
	private final long sessionTimeoutMillis = 5 * 60 * 1000;
	private final long initialTime = 0;

	DateFormat timeFormat;
	/**
	 * Static so the static setVoicePlaying can walk its visible rows; releaseViews sets it back to
	 * null.
	 */
	private static UDPullGetMoreListView messageList;
	private MessageAdapter messageAdapter;
	private LinearLayout contentLayout;
	private GridView emojiGrid;
	private EmojiAdapter emojiAdapter;
	private LinearLayout optionsLayout;
	private LinearLayout emojiContainer;
	private RelativeLayout bottomLayout;
	private EditText inputEditText;
	private ImageView showOptionButton;
	private ImageView showEmojiButton;
	private TextView sendButton;
	private ImageView voiceToggleButton;
	private int recordKeyboardResId;
	private int sendResId;
	private ViewGroup bottomRightPanel;
	private View cameraOptionView;
	private View photoOptionView;
	/**
	 * True while the text input is shown, false while the hold-to-talk view is; toggleVoiceMode
	 * flips it.
	 */
	boolean keyboardMode = true;
	private View longVoiceView;
	/**
	 * Output location handed to the camera; read back in onActivityResult when the camera returns
	 * no intent.
	 */
	private Uri cameraImageUri;

	/**
	 * Queue of the received images' addresses. The head is the one being downloaded.
	 */
	private Vector pendingImageUrls = new Vector();
	/**
	 * Non-null while a download runs; startImageDownload starts nothing while it is set, and
	 * downloadNextImage clears it.
	 */
	private ImageDownloadTask imageDownloadTask;
	/**
	 * Starts at 0, so the first message of the screen is always preceded by a timestamp row.
	 */
	private long lastMessageTime;
	/**
	 * Created lazily on a reconnect thread and set to null by stopChatClient; every send path
	 * skips the network send while it is null.
	 */
	private UdeskChatConnection chatClient = null;
	private VoicePlayer voicePlayer;
	private UdeskPopVoiceWindow voicePopWindow;
	private VoicePlayListener voicePlayListener;

	/**
	 * -1 means no page has been loaded; otherwise it is the index of the oldest loaded row, and 0
	 * means nothing older remains.
	 */
	private int historyOffset = -1;
	/**
	 * Total stored rows, read on the background thread in BACKGROUND_INIT before the first page is
	 * requested.
	 */
	private int historyCount;
	private VoiceRecorder voiceRecorderTask = null;
	private String voiceFilePath = null;
	/**
	 * Built only by the startup history load and sent at most once, by startChatTimer.
	 */
	private UdeskCustomerInfo commodityMessage;
	boolean sessionStarted;

	ExpandableLayout expandableLayout;
	/**
	 * agentOnline gates sending; hasAgentBefore lets the status banner animate only after an
	 * earlier status has been seen.
	 */
	private boolean agentOnline = false;
	private boolean hasAgentBefore = false;
	/**
	 * Started in onCreate and quit in onDestroyView; BackgroundHandler runs on its looper.
	 */
	private final HandlerThread backgroundThread = new HandlerThread(
			"udesk-backgroud");
	private Handler backgroundHandler;

	/**
	 * Null means no refresh task is scheduled; each send path checks it before calling
	 * startRefreshTimer.
	 */
	private RefreshTimerTask refreshTimerTask = null;
	Timer refreshTimer = null;

	UdeskConfirmPopWindow confirmPopWindow;

	UdeskConversationArgs conversationArgs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The pattern comes from a string resource and is formatted with Locale.CHINA;
		// BACKGROUND_LOAD_HISTORY passes it to queryMessages.
		timeFormat = new SimpleDateFormat(
				getString(resIdHelper.getResStringID("udesk_im_time_format")),
				Locale.CHINA);
		// The thread is started before getLooper because HandlerThread.getLooper returns null for
		// a thread that is not alive.
		backgroundThread.start();
		backgroundHandler = new BackgroundHandler(backgroundThread.getLooper());
		// Arguments travel under "tag_data"; when there are none the field stays null and each
		// later reader falls back to its default.
		conversationArgs = getArguments() != null ? (UdeskConversationArgs) getArguments()
				.getParcelable("tag_data") : null;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(resIdHelper.getResLayoutID("udesk_activity_im"),
				container, false);
	}

	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		expandableLayout = (ExpandableLayout) view.findViewById(resIdHelper
				.getResIdID("udesk_change_status_info"));
		contentLayout = (LinearLayout) view.findViewById(resIdHelper
				.getResIdID("udesk_im_content"));

		longVoiceView = view.findViewById(resIdHelper
				.getResIdID("udesk_im_long_voice_view"));
		longVoiceView.setOnLongClickListener(this);

		messageAdapter = new MessageAdapter(getActivity());
		messageList = (UDPullGetMoreListView) view.findViewById(resIdHelper
				.getResIdID("udesk_conversation"));
		// Keeps the list pinned to the newest row; loadHistory switches this off while a page
		// loads and a delayed message restores it.
		messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messageList.setAdapter(messageAdapter);
		messageList.setOnRefreshListener(new UDPullGetMoreListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 1 marks a user pull. The startup load passes 2, and only that value adds the
				// commodity card and sets up the session.
				loadHistory(1);
			}
		});
		messageAdapter
				.setMessageClickListener(new MessageAdapter.MessageClickListener() {
					@Override
					public void onMessageClick(final ImMessage msg) {
						showRetryDialog(msg);
					}
				});
		messageList.setOnItemClickListener(this);
		messageList.setOnItemLongClickListener(this);
		// A scrapped row may be the one whose voice is playing, so playback is stopped before the
		// view is reused for another message.
		messageList.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				if (voicePlayer != null) {
					stopVoiceOnRecycle(view);
				}
			}
		});

		bottomLayout = (RelativeLayout) view.findViewById(resIdHelper
				.getResIdID("udesk_bottom"));
		bottomRightPanel = (ViewGroup) view.findViewById(resIdHelper
				.getResIdID("udesk_bottom_right_panel"));
		recordKeyboardResId = resIdHelper
				.getResIdID("udesk_bottom_recore_keyboard");
		sendResId = resIdHelper.getResIdID("udesk_bottom_send");
		sendButton = (TextView) bottomRightPanel.findViewById(sendResId);
		sendButton.setOnClickListener(this);
		voiceToggleButton = (ImageView) bottomRightPanel.findViewById(recordKeyboardResId);
		voiceToggleButton.setOnClickListener(this);

		inputEditText = (EditText) view.findViewById(resIdHelper
				.getResIdID("udesk_bottom_input"));
		showOptionButton = (ImageView) view.findViewById(resIdHelper
				.getResIdID("udesk_bottom_show_option"));
		showEmojiButton = (ImageView) view.findViewById(resIdHelper
				.getResIdID("udesk_bottom_show_emoji"));

		emojiContainer = (LinearLayout) view.findViewById(resIdHelper
				.getResIdID("udesk_bottom_emojis"));
		emojiAdapter = new EmojiAdapter(getActivity());
		emojiGrid = (GridView) view.findViewById(resIdHelper
				.getResIdID("udesk_bottom_emoji_pannel"));
		emojiGrid.setAdapter(emojiAdapter);
		emojiGrid.setOnItemClickListener(this);

		optionsLayout = (LinearLayout) view.findViewById(resIdHelper
				.getResIdID("udesk_bottom_options"));
		cameraOptionView = view.findViewById(resIdHelper
				.getResIdID("udesk_bottom_option_camera"));
		cameraOptionView.setOnClickListener(this);
		photoOptionView = view.findViewById(resIdHelper
				.getResIdID("udesk_bottom_option_photo"));
		photoOptionView.setOnClickListener(this);

		// Normal and record states point at each other so a click on the right-hand button
		// alternates them; the send state has no next state because handleSendClick sends instead.
		normalBottomState.setNextState(recordBottomState);
		recordBottomState.setNextState(normalBottomState);

		bottomRightPanel.setTag(normalBottomState);
		normalBottomState.apply();
		inputEditText.setOnTouchListener(this);
		// The watcher switches state only when the length changes: typing the first character (0
		// to 1) applies the send state once, further characters change nothing, and clearing to 0
		// restores the normal state.
		inputEditText.addTextChangedListener(new TextWatcher() {
			private int lastLength = 0;

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				int currentLength = inputEditText.getText().toString()
						.length();
				if (lastLength != currentLength) {
					if (currentLength == 0) {
						normalBottomState.apply();
						bottomRightPanel.setTag(normalBottomState);
					} else {
						sendBottomState.apply();
						bottomRightPanel.setTag(sendBottomState);
					}
					lastLength = currentLength;
				}
			}
		});

		initBottomOptions(view);

		// Posted last, after every view and adapter exists, because the chain it starts ends by
		// appending rows to messageList.
		backgroundHandler.sendEmptyMessage(BACKGROUND_INIT);
	}

	/**
	 * Both flags default to true without arguments. With both off, the input and voice views move
	 * to the parent's left edge; with only emoji on, the input sits right of the emoji button;
	 * with only picture on, the option button moves to the left edge.
	 */
	private void initBottomOptions(View rootView) {
		boolean showEmoji = conversationArgs == null ? true : conversationArgs
				.isShowEmotionFunction();
		boolean showPicture = conversationArgs == null ? true : conversationArgs
				.isShowPictureFunction();
		if (!showEmoji && !showPicture) { // 都不显示
			showOptionButton.setVisibility(View.GONE);
			showEmojiButton.setVisibility(View.GONE);
			hideViewLeft(inputEditText);
			hideViewLeft(longVoiceView);
		} else {
			if (showPicture) {
				showOptionButton.setVisibility(View.VISIBLE);
				showOptionButton.setOnClickListener(this);
			}
			if (showEmoji) {
				showEmojiButton.setVisibility(View.VISIBLE);
				showEmojiButton.setOnClickListener(this);
			}else {
				showEmojiButton.setTag(false);
			}
			if (showEmoji) {
				if (!showPicture) {
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) inputEditText
							.getLayoutParams();
					param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					param.addRule(RelativeLayout.RIGHT_OF,
							showEmojiButton.getId());
				}
			} else {
				if (showPicture) {
					hideViewLeft(showOptionButton);
				}
			}
		}
	}

	/**
	 * addRule with anchor 0 removes the RIGHT_OF rule, so the view is pinned to the parent's left
	 * edge instead of following a hidden neighbour.
	 */
	private void hideViewLeft(View view) {
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view.getLayoutParams();
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.RIGHT_OF, 0);
	}

	/**
	 * The title only changes when the host is UdeskMainActivity; under any other host the text is
	 * dropped.
	 */
	private void showAgentMessage(String msg) {
		Activity activity = getActivity();
		if (activity != null && activity instanceof UdeskMainActivity) {
			((UdeskMainActivity) activity)
					.updateTitle(new String(msg));
		}
	}

	/**
	 * Commodity fields are stored in reused UdeskCustomerInfo fields: url in userNote, subtitle in
	 * userPhone, thumbnail url in userName, title in userEmail; commodityToJson reads them back
	 * with the same mapping. Each key must be present, since new String(null) throws
	 * NullPointerException.
	 */
	public UdeskCustomerInfo buildCommodityMessage(Bundle data) {
		UdeskCustomerInfo msg = new UdeskCustomerInfo();
		msg.userNote = new String(data.getString(COMMODITY_URL));
		msg.userPhone = new String(data.getString(COMMODITY_SUBTITLE));
		msg.userName = new String(data.getString(COMMODITY_THUMBNAIL_URL));
		msg.userEmail = new String(data.getString(COMMODITY_TITLE));
		return msg;
	}

	/**
	 * Runs on the background thread from BACKGROUND_INIT. Each avatar may be a Bitmap or a Uri; a
	 * Uri whose scheme equals "http" is kept as an address for the adapter, any other Uri is
	 * decoded by MediaUtils.loadBitmap.
	 */
	private void loadAvatars() {

		Parcelable agentAvatar = conversationArgs == null ? null
				: conversationArgs.getAgentAvatar();
		Parcelable userAvatar = conversationArgs == null ? null
				: conversationArgs.getUserAvatar();
		String agentAvatarUrl = null;
		String userAvatarUrl = null;
		Bitmap agentAvatarBmp = null;
		Bitmap userAvatarBmp = null;
		if (agentAvatar != null) {
			if (agentAvatar instanceof Bitmap) {
				agentAvatarBmp = (Bitmap) agentAvatar;
			} else if (agentAvatar instanceof Uri) {
				Uri uri = (Uri) agentAvatar;
				if ("http".equalsIgnoreCase(uri.getScheme())) {
					agentAvatarUrl = uri.toString();
				} else {
					agentAvatarBmp = MediaUtils.loadBitmap(getActivity(), uri);
				}
			}
		}

		if (userAvatar != null) {
			if (userAvatar instanceof Bitmap) {
				userAvatarBmp = (Bitmap) userAvatar;
			} else if (userAvatar instanceof Uri) {
				userAvatarBmp = MediaUtils.loadBitmap(getActivity(),
						(Uri) userAvatar);
				Uri uri = (Uri) userAvatar;
				if ("http".equalsIgnoreCase(uri.getScheme())) {
					userAvatarUrl = uri.toString();
				} else {
					userAvatarBmp = MediaUtils.loadBitmap(getActivity(), uri);
				}
			}
		}

		messageAdapter.setAvatars(agentAvatarBmp, userAvatarBmp);
		// Addresses are passed only when at least one of them is non-empty, so an adapter without
		// remote avatars is not given two nulls.
		if (!TextUtils.isEmpty(userAvatarUrl)
				|| !TextUtils.isEmpty(agentAvatarUrl)) {
			messageAdapter.setAvatarUrls(agentAvatarUrl, userAvatarUrl);
		}
	}

	/**
	 * Asks the agent endpoint for this user. Status 0 with code 2000 stores the agent's nick and
	 * jid and posts MSG_CONNECT_SUCCESSED; code 2001 shows the server text and asks again; code
	 * 2002 shows the text as a leave-message state. Other codes do nothing, while a non-zero
	 * status, a parse error or a network error posts MSG_REQUEST_AGENT, which calls this method
	 * again with no delay.
	 */
	private void requestAgent() {
		showLoading();
		Map<String, String> params = new HashMap<String, String>(1);
		params.put("user_id", SessionConfig.getInstance().getUserId()); 
		ApiRequest request = new ApiRequest(Request.Method.GET, "/api/v2/im/agent.json",
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							boolean isResult = response
									.has("status")
									&& (response.getInt("status") == 0);
							if (isResult) {
								JSONObject result = response.getJSONObject("result");
								Log.i("result111", "-------->result1111="+result);
								int code = result.getInt("code");
								Log.i("code", "-------->code666="+result);
								if (code == 2002) {
									String msg = result.getString("message");
									Message m = uiHandler.obtainMessage(MSG_DISPLAY_MSG_LEA);
									m.obj = msg;
									uiHandler.sendMessage(m);
								}else if (code == 2000) {
									JSONObject agent = result.getJSONObject("agent");
									String csId = agent.getString("jid");
									String nick = agent.getString("nick");
									SessionConfig.getInstance().setCustomerServiceNick(agent.has("nick") ? agent.getString("nick") : "");
									SessionConfig.getInstance().setCustomerServiceId(agent.getString("jid"), true);
									uiHandler.sendEmptyMessage(MSG_CONNECT_SUCCESSED);
								}else if (code == 2001) {
									String msg = result.getString("message");
									Message m = uiHandler.obtainMessage(MSG_DISPLAY_MSG);
									m.obj = msg;
									uiHandler.sendMessage(m);
								}
							}else {
	                             uiHandler.sendEmptyMessage(MSG_REQUEST_AGENT);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							uiHandler.sendEmptyMessage(MSG_REQUEST_AGENT);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						uiHandler.sendEmptyMessage(MSG_REQUEST_AGENT);
					}
				}, params, true);
		UDeskSDK.getInstance().getRequestQueue(getActivity()).add(request);
	}

	/**
	 * Falls back to Build.SERIAL as sdk_token when no token is configured. The returned id goes
	 * through message 1000; a failed request or a response without the id posts
	 * MSG_SESSION_FAILED.
	 */
	private void requestCustomer() {
		JSONObject data = new JSONObject();
		JSONObject userInfo = new JSONObject();
		try {
			if (!TextUtils.isEmpty(SessionConfig.getInstance().getSdkToken())) {
				userInfo.put("sdk_token",
						SessionConfig.getInstance().getSdkToken());
			} else {
				userInfo.put("sdk_token", Build.SERIAL);
			}
			userInfo.put("nick_name", SessionConfig.getInstance().getNickName());
			data.put("user", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The body is {"user":{"sdk_token":...,"nick_name":...}}; the id from the "customer"
		// object is what message 1000 turns into a session.
		ApiRequest request = new ApiRequest(Request.Method.POST,
				"/api/v2/customers.json", data, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject customer = response
									.getJSONObject("customer");
							String id = customer.getString("id");
							Log.i("new id ", "--------->new id =="+id);
							// Earlier queued id messages are removed so only the newest id reaches
							// session setup.
							uiHandler.removeMessages(1000);
							Message m = uiHandler
									.obtainMessage(1000);
							m.obj = id;
							uiHandler.sendMessage(m);
						} catch (JSONException e) {
							e.printStackTrace();
							uiHandler.sendEmptyMessage(MSG_SESSION_FAILED);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						uiHandler.sendEmptyMessage(MSG_SESSION_FAILED);
					}
				}, null, true);
		UDeskSDK.getInstance().getRequestQueue(getActivity()).add(request);
	}

	/**
	 * The listener is cleared with the player so playVoiceMessage builds both afresh on the next
	 * play.
	 */
	private void releaseVoicePlayer() {
		if (voicePlayer != null) {
			voicePlayer.release();
			voicePlayer.stopPlay();
			voicePlayer = null;
		}
		voicePlayListener = null;
	}

	/**
	 * Teardown order: cancel network requests so no callback lands on released views, mark every
	 * unsent row as failed (3), drop the sending table, close the database, stop the refresh
	 * timer, empty both handlers before the thread quits, and release views last.
	 */
	@Override
	public void onDestroyView() {
		releaseVoicePlayer();
		// The filter returns true, so every request in the shared queue is cancelled, not only
		// those from this screen.
		UDeskSDK.getInstance().getRequestQueue(getActivity()).cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		ImMessageDao.getInstance().updateUnsentState(3);
		ImMessageDao.getInstance().clearSendingMsgs();
		ImMessageDao.getInstance().close();
		cancelRefreshTimer();
		backgroundHandler.removeCallbacksAndMessages(null);
		uiHandler.removeCallbacksAndMessages(null);
		backgroundThread.quit();
		releaseViews();
		super.onDestroyView();
	}

	/**
	 * Drops view, adapter and helper references; the image download task and the confirm popup are
	 * also cancelled, since they could still call back into this fragment.
	 */
	private void releaseViews() {
		if (messageAdapter != null) {
			messageAdapter.destroy();
			messageAdapter = null;
		}
		if (imageUploadHandler != null) {
			imageUploadHandler = null;
		}
		if (voiceUploadHandler != null) {
			voiceUploadHandler = null;
		}
		if (messageList != null) {
			messageList = null;
		}
		if (emojiAdapter != null) {
			emojiAdapter = null;
		}
		if (emojiGrid != null) {
			emojiGrid = null;
		}
		if (contentLayout != null) {
			contentLayout = null;
		}
		if (optionsLayout != null) {
			optionsLayout = null;
		}
		if (emojiContainer != null) {
			emojiContainer = null;
		}
		if (bottomLayout != null) {
			bottomLayout = null;
		}
		if (inputEditText != null) {
			inputEditText = null;
		}
		if (showOptionButton != null) {
			showOptionButton = null;
		}
		if (showEmojiButton != null) {
			showEmojiButton = null;
		}
		if (sendButton != null) {
			sendButton = null;
		}
		if (voiceToggleButton != null) {
			voiceToggleButton = null;
		}
		if (bottomRightPanel != null) {
			bottomRightPanel = null;
		}
		if (photoOptionView != null) {
			photoOptionView = null;
		}
		if (cameraOptionView != null) {
			cameraOptionView = null;
		}
		if (longVoiceView != null) {
			longVoiceView = null;
		}
		if (timeFormat != null) {
			timeFormat = null;
		}
		if (pendingImageUrls != null) {
			pendingImageUrls = null;
		}
		if (imageDownloadTask != null) {
			imageDownloadTask.cancelTask();
			imageDownloadTask = null;
		}
		if (voiceRecorderTask != null) {
			voiceRecorderTask = null;
		}
		if (voicePopWindow != null) {
			voicePopWindow = null;
		}
		if (voicePlayer != null) {
			voicePlayer.release();
			voicePlayer.stopPlay();
			voicePlayer = null;
		}
		if (confirmPopWindow != null) {
			confirmPopWindow.cancle();
			confirmPopWindow = null;
		}
	}

	/**
	 * Walks visible rows from the bottom, where the newest messages are, and stops at the first
	 * row the adapter reports as updated.
	 */
	private void refreshMessageStatus(long id, int newState) {
		UDPullGetMoreListView listView = messageList;
		for (int i = listView.getChildCount() - 1; i >= 0; i--) {
			View child = listView.getChildAt(i);
			if (child == null) {
				continue;
			}
			if (messageAdapter.updateMessageState(child,id, newState)) { // update
				break;
			}
		}
	}

	/**
	 * Returns true only when a message was sent and the field cleared; blank text after trimming
	 * or no network shows a toast and keeps the typed text.
	 */
	private boolean sendInputText(Activity activity) {
		boolean clear = false;
		String text = inputEditText.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(activity,
					resIdHelper.getResStringID("udesk_send_message_empty"),
					Toast.LENGTH_SHORT).show();
		} else if (!NetworkUtils.isNetworkAvailable(activity)) {
			Toast.makeText(activity,
					resIdHelper.getResStringID("udesk_error_network"),
					Toast.LENGTH_SHORT).show();
		} else {
			sendTextMessage(text);
			inputEditText.setText("");
			clear = true;
		}
		return clear;
	}

	/**
	 * The options panel is closed first so at most one bottom panel is open. Closing the emoji
	 * grid brings the keyboard back only if the input is focused; opening it forces text mode,
	 * shows send or record depending on whether text is present, and hides the keyboard.
	 */
	private void toggleEmojiPanel() {

		if (optionsLayout.getVisibility() == View.VISIBLE) {
			optionsLayout.setVisibility(View.GONE);
		}
		if (emojiContainer.getVisibility() == View.VISIBLE) {
			emojiContainer.setVisibility(View.GONE);
			if (inputEditText.isFocused()) {
				SessionUtils.showKeyboard(getActivity(), inputEditText);
			}
		} else {
			focusInput(inputEditText);
			if (!TextUtils.isEmpty(inputEditText.getText())) {
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setText(resIdHelper.getResStringID("udesk_send_message"));
				voiceToggleButton.setVisibility(View.GONE);
			} else {
				keyboardMode = true;
				voiceToggleButton
						.setImageResource(resIdHelper.getResDrawableID("udesk_btn_record_normal"));
				voiceToggleButton.setVisibility(View.VISIBLE);
			}
			longVoiceView.setVisibility(View.GONE);
			inputEditText.setVisibility(View.VISIBLE);
			emojiContainer.setVisibility(View.VISIBLE);
			hideSoftInput();
		}
	}

	/**
	 * Mirrors toggleEmojiPanel for the camera and gallery panel; onClick only reaches it when an
	 * upload token exists.
	 */
	private void toggleOptionsPanel() {
		if (emojiContainer.getVisibility() == View.VISIBLE) {
			emojiContainer.setVisibility(View.GONE);
		}
		if (optionsLayout.getVisibility() == View.VISIBLE) {
			optionsLayout.setVisibility(View.GONE);
			showSoftInput();
		} else {
			if (!TextUtils.isEmpty(inputEditText.getText())) {
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setText(resIdHelper.getResStringID("udesk_send_message"));
				voiceToggleButton.setVisibility(View.GONE);
			} else {
				keyboardMode = true;
				voiceToggleButton
						.setImageResource(resIdHelper.getResDrawableID("udesk_btn_record_normal"));
				voiceToggleButton.setVisibility(View.VISIBLE);
			}
			longVoiceView.setVisibility(View.GONE);
			inputEditText.setVisibility(View.VISIBLE);
			optionsLayout.setVisibility(View.VISIBLE);
			// A non-clickable input is unfocused and made unfocusable so the keyboard cannot
			// reopen behind the panel.
			if (inputEditText.isClickable()) {
				focusInput(inputEditText);
			} else {
				inputEditText.clearFocus();
				inputEditText.setFocusable(false);
			}
			hideSoftInput();
		}
	}

	public void focusInput(EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
	}

	public void hideSoftInput() {
		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				inputEditText.getWindowToken(), 0);
	}

	/**
	 * toggleSoftInput flips the keyboard rather than forcing it open, so calling this while the
	 * keyboard is shown hides it.
	 */
	public void showSoftInput() {
		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Both panels close first; then keyboard mode hides the keyboard and shows the hold-to-talk
	 * view, while voice mode returns to the focused input with the keyboard.
	 */
	public void toggleVoiceMode() {
		if (emojiContainer != null) {
			emojiContainer.setVisibility(View.GONE);
		}
		if (optionsLayout != null) {
			optionsLayout.setVisibility(View.GONE);
		}
		if (keyboardMode) {
			hideSoftInput();
			longVoiceView.setVisibility(View.VISIBLE);
			voiceToggleButton
					.setImageResource(resIdHelper.getResDrawableID("udesk_btn_keyboard"));
			keyboardMode = false;
		} else {
			voiceToggleButton
					.setImageResource(resIdHelper.getResDrawableID("udesk_btn_record"));
			longVoiceView.setVisibility(View.GONE);
			focusInput(inputEditText);
			showSoftInput();
			keyboardMode = true;
		}
	}
	/**
	 * Each state describes the input, the hold-to-talk view and the right-hand button; the
	 * concrete states differ only in the arguments they pass to applyState.
	 */
	abstract class BottomState {
		private BottomState nextState;

		void setNextState(BottomState state) {
			nextState = state;
		}

		BottomState getNextState() {
			return nextState;
		}

		void applyState(int inputVisibility, int voiceVisibility,
				String sendText, int recordButtonResId) {
			// Panels are closed only when a visibility actually changes, so re-applying the
			// current state leaves an open emoji grid alone.
			if (inputEditText.getVisibility() != inputVisibility) {
				inputEditText.setVisibility(inputVisibility);
				emojiContainer.setVisibility(View.GONE);
				optionsLayout.setVisibility(View.GONE);
			}
			if (longVoiceView.getVisibility() != voiceVisibility) {
				longVoiceView.setVisibility(voiceVisibility);
				optionsLayout.setVisibility(View.GONE);
			}
			// An empty send label means the record/keyboard icon shows and the send button hides;
			// a non-empty label does the reverse and clears the icon.
			if (TextUtils.isEmpty(sendText)) {
				sendButton.setVisibility(View.GONE);
				sendButton.setText(null);
				voiceToggleButton.setVisibility(View.VISIBLE);
				voiceToggleButton.setImageResource(recordButtonResId);
			} else {
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setText(sendText);
				voiceToggleButton.setImageDrawable(null);
				voiceToggleButton.setVisibility(View.GONE);
			}
		}

		abstract void apply();
	}

	class NormalBottomState extends BottomState {
		void apply() {
			applyState(View.VISIBLE, View.GONE, null,
					resIdHelper.getResDrawableID("udesk_btn_record"));
		}
	}

	class RecordBottomState extends BottomState {
		void apply() {
			applyState(View.GONE, View.VISIBLE, null,
					resIdHelper.getResDrawableID("udesk_btn_keyboard"));
			SessionUtils.hideKeyboard(getActivity(), inputEditText);
			// Run the record permission check only once
			SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
			if (!pref.getBoolean("check_record_permission", false)) {
				new RecordPermissionChecker(getActivity().getCacheDir()
						.getAbsolutePath() + "/temp").start();
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("check_record_permission", true);
				editor.apply();
			}
		}
	}

	class TextBottomState extends BottomState {
		void apply() {
			// The icon id 0 is never used because a non-empty send label hides the icon.
			applyState(View.VISIBLE, View.GONE,
					getString(resIdHelper.getResStringID("udesk_send_message")), 0);
		}
	}

	/**
	 * The tag holds the current state. In the send state a successful send resets to normal; in
	 * any other state the click moves to the linked next state, normal to record and back.
	 */
	private void handleSendClick(Activity activity) {
		BottomState state = (BottomState) bottomRightPanel.getTag();
		if (state instanceof TextBottomState) {
			if (sendInputText(activity)) { // try to send message while click
												// send button
				bottomRightPanel.setTag(normalBottomState);
				normalBottomState.apply();
			}
		} else { // set to next state while click other button
			BottomState nextState = state.getNextState();
			nextState.apply();
			bottomRightPanel.setTag(nextState);
		}
	}

	/**
	 * Field initializers run at construction, before onViewCreated links the states and applies
	 * the normal one.
	 */
	NormalBottomState normalBottomState = new NormalBottomState();
	RecordBottomState recordBottomState = new RecordBottomState();
	TextBottomState sendBottomState = new TextBottomState();

	@Override
	public void onClick(View v) {
		final Activity activity = getActivity();
		if (activity != null) {
			if (v.getId() == sendResId) {
				// Sending needs an online agent; otherwise only a toast is shown and the input
				// keeps its text.
				if (agentOnline) {
					handleSendClick(activity);
					focusInput(inputEditText);
				} else {
					Toast.makeText(activity,
							resIdHelper.getResStringID("udesk_agent_offline_no_send"),
							Toast.LENGTH_LONG).show();
				}
			} else if (v.getId() == recordKeyboardResId) {
				toggleVoiceMode();
			} else if (v.getId() == resIdHelper.getResIdID("udesk_bottom_show_option")) {
				// Picture options open only when an upload token is configured, since both camera
				// and gallery images end in startImageUpload.
				if (TextUtils.isEmpty(SessionConfig.getInstance()
						.getUploadToken())) {
					Toast.makeText(activity,
							resIdHelper.getResStringID("udesk_upload_image_forbidden"),
							Toast.LENGTH_LONG).show();
				} else {
					toggleOptionsPanel();
				}
			} else if (v.getId() == resIdHelper.getResIdID("udesk_bottom_show_emoji")) {
				toggleEmojiPanel();
			} else if (v.getId() == resIdHelper.getResIdID("udesk_bottom_option_camera")) {
				openCamera();
				optionsLayout.setVisibility(View.GONE);
			} else if (v.getId() == resIdHelper.getResIdID("udesk_bottom_option_photo")) {
				openGallery();
				optionsLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onBackClicked() {
		// An earlier queued disconnect is removed and one scheduled at the current uptime, so
		// exactly one runs promptly on the background thread.
		backgroundHandler.removeMessages(BACKGROUND_DISCONNECT);
		backgroundHandler.sendEmptyMessageAtTime(BACKGROUND_DISCONNECT,
				SystemClock.uptimeMillis());
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
			// Returns true only when there was an activity to finish.
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (DebugConfig.enabled) {
			Log.w(TAG, "onItemClick position:" + position + " id:" + id);
		}
		// The two adapters share this listener, so the parent identifies whether a message row or
		// an emoji cell was tapped.
		if (parent == messageList) {
			handleItemClick(view, id);
		} else if (parent == emojiGrid) {
			insertEmoji(id);
		}
	}

	/**
	 * Message type is a bit set: 1 outgoing, 2 text, 4 image, 16 voice, 8 timestamp, so 3 is sent
	 * text, 5 a sent image, 17 a sent voice and 4 a received image. Image is tested before voice,
	 * and a commodity card tap resends its url as text when an agent is online.
	 */
	private void handleItemClick(View view, long id) {
		Object tag = view.getTag();
		if (tag != null && tag instanceof MessageAdapter.ClickableHolder) {
			MessageAdapter.ClickableHolder holder = (MessageAdapter.ClickableHolder) tag;
			if (holder.isClickable()) {
				ImMessage message = messageAdapter.getItemMessage((int) id);
				if (tag == null || !(tag instanceof MessageAdapter.ClickableHolder)
						|| !(message instanceof UdeskCustomerInfo
								|| tag instanceof MessageAdapter.ContentHolder
								&& (message.type & 4) != 8)) {
					return;
				}
				holder = (MessageAdapter.ClickableHolder) tag;
				// The holder can refuse the click, in which case no preview, playback or send
				// happens.
				if (!holder.handleClick(view, messageList.getRealPosition())) {
					return;
				}
				if ((message.type & 4) == 4) {
					openImagePreview(message);
				} else if ((message.type & 0x10) == 16) {
					playVoiceMessage(message, (MessageAdapter.VoiceHolder) holder);
				} else if (message instanceof UdeskCustomerInfo) {
					if (agentOnline) {
						sendTextMessage(((UdeskCustomerInfo) message).userNote);
					} else {
						Toast.makeText(getActivity(),resIdHelper.getResStringID("udesk_agent_offline_no_send"),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The last grid cell is delete: it removes the emoji code ending at the cursor, or else one
	 * character, and puts the cursor at the end of what remains before it.
	 */
	private void insertEmoji(long id) {
		final Activity activity = getActivity();
		if (activity != null) {
			if (id == emojiAdapter.getCount() - 1) {
				String text = inputEditText.getText().toString();
				int start = Selection.getSelectionEnd(inputEditText.getText());
				String prefix = text.substring(0, start);
				if (prefix.length() > 0) {
					String trimed = trimEmojiText(prefix);
					if (trimed.length() > 0) {
						setInputText(activity, trimed + text.substring(start));
					} else {
						setInputText(activity, "" + text.substring(start));
					}
					// setText puts the cursor at the start, so the position is restored
					// explicitly.
					Editable editable = inputEditText.getText();
					if (editable instanceof Spannable) {
						Selection.setSelection((Spannable) editable,
								trimed.length());
					}
				}
			} else {
				setEmojiInputText(id);
			}
		}
	}

	/**
	 * Inserts the emoji code at the cursor, re-parses the whole text so codes render as images at
	 * the input's text size, then moves the cursor past the code; with the cursor at 3 and a
	 * 9-character code it ends at 12.
	 */
	private void setEmojiInputText(long id) {
		int start = Selection.getSelectionEnd(inputEditText.getText());
		setInputText(
				getActivity(),
				inputEditText
						.getText()
						.toString()
						.substring(0, start)
						+ emojiAdapter.getEmoji((int) id)
						+ inputEditText.getText().toString()
								.substring(start));
		Editable editable = inputEditText.getText();
		if (editable instanceof Spannable) {
			Selection.setSelection((Spannable) editable, start
					+ emojiAdapter.getEmoji((int) id).length());
		}
	}

	private void setInputText(Context ctxt, String text) {
		inputEditText.setText(EmojiAdapter.parseEmojiText(ctxt, text,
				(int) inputEditText.getTextSize()));
	}

	/**
	 * Only a code that starts at the last "[emoji" and runs to the end of the text, and that the
	 * adapter lists, is removed whole; anything else loses its final character. Empty input
	 * returns an empty string.
	 */
	private String trimEmojiText(String text) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		List<String> emojiList = new ArrayList<String>();
		for (int i = 0, size = emojiAdapter.getCount(); i < size; ++i) {
			if (emojiAdapter.getEmoji(i) != null) {
				emojiList.add(emojiAdapter.getEmoji(i));
			}
		}
		int pos = text.lastIndexOf("[emoji");
		if (pos > -1) {
			String temp = text.substring(pos);
			if (emojiList.contains(temp)) {
				return text.substring(0, pos);
			}
		}
		return text.substring(0, text.length() - 1);
	}

	/**
	 * Player and listener are created lazily; end and error release both, so each playback after a
	 * finished one starts with a fresh player.
	 */
	private void playVoiceMessage(ImMessage message,
			MessageAdapter.VoiceHolder holder) {
		if (voicePlayer == null) {
			voicePlayer = new AdapterVoicePlayer(messageAdapter);
		}
		if (voicePlayListener == null) {
			voicePlayListener = new VoicePlayListener() {
				@Override
				public void onPlayStart(final ImMessage msg) {
					UdeskIMFragment.setVoicePlaying(msg, true);
				}

				@Override
				public void onPlayEnd(final ImMessage msg) {
					UdeskIMFragment.setVoicePlaying(msg, false);
					releaseVoicePlayer();
				}

				@Override
				public void onPlayError(final ImMessage msg) {
					UdeskIMFragment.setVoicePlaying(msg, false);
					releaseVoicePlayer();
				}
			};
		}
		voicePlayer.play(message, voicePlayListener);
	}

	/**
	 * Stops the animation on every visible voice row, then starts it on the row whose holder
	 * message is the same object (identity, not equality). A null message does nothing.
	 */
	public static void setVoicePlaying(final ImMessage msg, final boolean start) {
		if (msg != null) {
			UDPullGetMoreListView listView = messageList;
			for (int i = 0, size = listView.getChildCount(); i < size; ++i) {
				View view = listView.getChildAt(i);
				if (view != null && view.getTag() != null && view.getTag() instanceof MessageAdapter.VoiceHolder) {
					MessageAdapter.VoiceHolder holder = (MessageAdapter.VoiceHolder) view.getTag();
					ImMessage tmp = holder.message;
					holder.stopPlayAnimation();
					if (tmp == msg) {
						if (start) {
							holder.startPlayAnimation();
						} else {
							holder.stopPlayAnimation();
						}
					}
				}
			}
		}
	}

	/**
	 * The playing path is compared case-insensitively with both the local file and the uploaded
	 * address, since playback may use either.
	 */
	private void stopVoiceOnRecycle(View view) {
		Object tag = view.getTag();
		if (tag != null && tag instanceof MessageAdapter.VoiceHolder) {
			MessageAdapter.VoiceHolder holder = (MessageAdapter.VoiceHolder) tag;
			VoicePlayer voicePlayer = this.voicePlayer;
			if (voicePlayer != null) {
				String playingPath = voicePlayer.getPlayingPath();
				if (playingPath != null
						&& (playingPath
								.equalsIgnoreCase(holder.message.thumbnailPath) || playingPath
								.equalsIgnoreCase(holder.message.textUrl))) {
					voicePlayer.stopPlay();
				}
			}
		}
	}

	private void showRetryDialog(final ImMessage message) {
		final Activity activity = getActivity();
		if (activity != null) {
			new UdeskConfirmPopWindow(activity).show(activity,
					activity.getWindow().getDecorView(),
					getString((resIdHelper.getResStringID("udesk_retry"))),
					getString(resIdHelper.getResStringID("udesk_cancel")),
					getString(resIdHelper.getResStringID("udesk_msg_retry")),
					new UdeskConfirmPopWindow.OnPopConfirmClick() {
						@Override
						public void onPositiveClick() {
							resendMessage(message);
						}
						@Override
						public void onNegativeClick() {
						}
					});
		}
	}

	/**
	 * The row shows state 2 while resending. Text is resent as it is; an image is uploaded again
	 * from the _upload file derived from its thumbnail path, and a voice from its local file, each
	 * on a new thread. Without a chat client nothing is sent but the row keeps state 2 and the
	 * timer is still started.
	 */
	private void resendMessage(ImMessage message) {
		message.sendState = 2;
		refreshMessageStatus(message.id, 2);
		if (chatClient != null) {
			if ((message.type & 2) == 2) {
				chatClient.sendMessage(message.type, message.textUrl,
						message.id, false);
			} else if ((message.type & 4) == 4) {
				 final ImMessage image = message;
		            new Thread(new Runnable() {
		                @Override
		                public void run() {
		                	String bitmapUrl = getThumbnailUploadPath(image.thumbnailPath);
		        			startImageUpload(bitmapUrl, image);
		                }
		            }).start();
			} else if ((message.type & 0x10) == 16) {
				 final ImMessage voice = message;
		            new Thread(new Runnable() {
		                @Override
		                public void run() {
                              final String voiceFilePath = voice.thumbnailPath;
		        			uploadVoice(voiceFilePath, voice);
		                }
		            }).start();
			}
		}
		if (refreshTimerTask == null) {
			startRefreshTimer();
		}
	}

	/**
	 * The menu has one entry; index 0 copies the message text.
	 */
	private void showCopyMenu(final ImMessage message, View anchor) {
		final Activity activity = getActivity();
		if (activity != null) {
			String[] dataArray = {
					getString((resIdHelper.getResStringID("udesk_copy")))};
		    new UdeskMultiMenuHorizontalWindow(activity).show(activity, anchor, dataArray, 
		    		new UdeskMultiMenuHorizontalWindow.OnPopMultiMenuClick(){
						@Override
						public void onMultiClick(int MenuIndex) {
							if (MenuIndex == 0) {
								copyToClipboard(message.textUrl);
							}
						}
		       });
		}
	}

	@SuppressLint("NewApi")
	private void copyToClipboard(String text) {
		Activity activity = getActivity();
		if (activity != null) {
			// API levels above 11 use the content ClipboardManager with ClipData; level 11 and
			// below use the text ClipboardManager.
			if (android.os.Build.VERSION.SDK_INT > 11) {
				ClipboardManager cmb = (ClipboardManager) activity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setPrimaryClip(ClipData.newPlainText(null, text));
			} else {
				android.text.ClipboardManager cmb = (android.text.ClipboardManager) activity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(text);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object tag = view.getTag();
		if (tag != null && tag instanceof MessageAdapter.ClickableHolder) {
			ImMessage message = messageAdapter.getItemMessage((int) id);
			// Only messages with the text bit (2) get the copy menu; the method returns false in
			// every case.
			if ((message.type & 2) == 2) {
				showCopyMenu(message, messageAdapter.getContentView(view));
			}
		}
		return false;
	}

	/**
	 * A thumbnail is stored as ..._thumbnail.jpg; the full image is ..._upload.jpg for outgoing
	 * messages (bit 1) and ..._download.jpg for received ones. Nothing opens when the full file is
	 * missing.
	 */
	private void openImagePreview(ImMessage message) {
		String path = message.thumbnailPath;
		if (!TextUtils.isEmpty(path)) {
			if ((message.type & 1) == 1) {
				path = message.thumbnailPath.replace("_thumbnail", "_upload");
			} else {
				path = message.thumbnailPath
						.replace("_thumbnail", "_download");
			}
			if (DebugConfig.enabled) {
				Log.w(TAG, path);
			}
			File file = new File(path);
			if (file.exists()) {
				Intent intent = new Intent(getActivity(),
						UdeskBaseActivity.class);
				intent.putExtra("tag_fragment_name",
						UdeskZoomImageViewFragment.class.getName());
				Bundle bundle = new Bundle();
				bundle.putParcelable("image_path", Uri.fromFile(file));
				intent.putExtra("tag_data", bundle);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onBackPressed(){
		// Queues an immediate disconnect and returns false so normal back handling still runs.
		backgroundHandler.removeMessages(BACKGROUND_DISCONNECT);
		backgroundHandler.sendEmptyMessageAtTime(BACKGROUND_DISCONNECT,
				SystemClock.uptimeMillis());
		return false;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Panels close on touch-down; returning false lets the EditText still handle the touch and
		// raise the keyboard.
		if (v == inputEditText && event.getAction() == MotionEvent.ACTION_DOWN) {
			hideBottomPanels();
		}
		return false;
	}

	private void hideBottomPanels() {
		if (emojiContainer.getVisibility() == View.VISIBLE) {
			emojiContainer.setVisibility(View.GONE);
		}
		if (optionsLayout.getVisibility() == View.VISIBLE) {
			optionsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * BACKGROUND_ codes are handled by BackgroundHandler and MSG_ codes by uiHandler; uiHandler
	 * also handles the bare values 1000, carrying a customer id, and -3, carrying a recorded voice
	 * path.
	 */
	private static final int BACKGROUND_INIT = 1;
	private static final int BACKGROUND_REQUEST_CUSTOMER = 2;
	private static final int BACKGROUND_LOAD_HISTORY = 3;
	private static final int BACKGROUND_RECONNECT = 4;
	private static final int BACKGROUND_DISCONNECT = 5;
	private static final int BACKGROUND_SAVE_MESSAGE = 6;
	private static final int MSG_CONNECT_SUCCESSED = -1;
	static final int MSG_TEXT = 1;
	private static final int MSG_TRANSCRIPT_SNAP_TO_BOTTOM = 10001;
	private static final int MSG_LOAD_HISTORY = 10002;
	private static final int MSG_APPEND_HISTORY = 10003;
	private static final int MSG_RECONNECT = 10009;
	private static final int MSG_DISPLAY_MSG_LEA = 10010;
	static final int MSG_START_REQUEST_AGENT = 10011;
	static final int MSG_REQUEST_AGENT = 10018;
	private static final int MSG_DISPLAY_MSG = 10012;
	static final int MSG_AGENT_STATUS = 10013;
	static final int MSG_SEND_SUCCESS = 10014;
	private static final int MSG_SEND_FAILED = 10015;
	private static final int MSG_TOO_SHORT = 10005;
	private static final int MSG_START_RECORD = 10006;
	private static final int MSG_STOP_RECORD = 10007;
	private static final int MSG_RECORD_ERROR = 10008;
	private static final int MSG_RECORD_VOLUME = 10017;
	static final int MSG_DOWNLOAD_COMPLETION = 10019;
	static final int MSG_DOWNLOAD_FAILED = 10020;
	static final int MSG_SESSION_FAILED = 10021;

	/**
	 * Every message is dropped once the activity is gone or finishing, so callbacks arriving
	 * during teardown touch no views.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Activity activity = getActivity();
			if (activity == null || activity.isFinishing()
					|| !Thread.currentThread().isAlive()) {
				return;
			}
			switch (msg.what) {
			case -3:
				String voiceFiles = (String) msg.obj;
				sendVoiceMessage(voiceFiles);
				break;
			// An agent is assigned: mark online, remember the agent's id and nick in storage, and
			// start a fresh chat connection on the background thread.
			case MSG_CONNECT_SUCCESSED:
				if (DebugConfig.enabled) {
					Log.w(TAG, "customerServiceId:"
							+ SessionConfig.getInstance()
									.getCustomerServiceId());
				}
				String csNick = SessionConfig
						.getInstance().getCustomerServiceNick();
				showAgentMessage(activity.getString(
						resIdHelper.getResStringID("udesk_label_customer_online"),
						TextUtils.isEmpty(csNick) ? "" : " " + csNick + " "));
				agentOnline = true;
				
				if (!TextUtils.isEmpty(SessionConfig
						.getInstance().getCustomerServiceId())) {
					FileUtils.saveValue(
							activity,
							"udesk_last_cs",
							SessionConfig.getInstance()
									.getCustomerServiceId());
					FileUtils.saveValue(
							activity,
							"udesk_last_cs_nick",
							SessionConfig
									.getInstance().getCustomerServiceNick());
				}
				backgroundHandler.removeMessages(BACKGROUND_RECONNECT);
				backgroundHandler.sendEmptyMessage(BACKGROUND_RECONNECT);
				break;
			// An ImMessage with the image bit is not shown directly; its address is queued for
			// download and MSG_DOWNLOAD_COMPLETION adds the row later.
			case MSG_TEXT:
				if (msg.obj instanceof ImMessage) {
					ImMessage message = (ImMessage) msg.obj;
					if ((message.type & 4) == 4) {
						queueImageDownload(message.textUrl);
						return;
					}
					addTimeMessageIfNeeded();
					saveMessage(message);
					messageAdapter.addMessage(message);
					messageList.smoothScrollToPosition(messageAdapter.getCount());
				}
				break;
			// SessionConfig receives uiHandler so session results come back as messages here.
			case 1000:
				String customerId = (String) msg.obj;
				SessionConfig.getInstance().setCustomerId(customerId);
				SessionConfig.getInstance().initSession(
						getActivity(),
						UDeskSDK.getInstance().getRequestQueue(getActivity()),
						uiHandler, customerId);
				break;
			// Posted one second after each history request to restore pinning to the newest row.
			case MSG_TRANSCRIPT_SNAP_TO_BOTTOM:
				messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				break;
			case MSG_LOAD_HISTORY:
				loadHistory(2);
				break;
			// The commodity card is appended only for arg1 == 2, the startup load, so pulling for
			// older history never adds it twice. Only the startup load posts
			// BACKGROUND_REQUEST_CUSTOMER, so a pull does not set up the session again.
			case MSG_APPEND_HISTORY:
				ArrayList<ImMessage> msgs = (ArrayList<ImMessage>) msg.obj;
				if (msg.arg1 == 2) {
					Bundle commodity = conversationArgs == null ? null
							: conversationArgs.getCommodityBundle();
					if (commodity != null) {
						commodityMessage = buildCommodityMessage(commodity);
						msgs.add(commodityMessage);
					}
				}
				appendMessages(msgs);
				if (msg.arg1 == 2) {
					backgroundHandler
							.sendEmptyMessage(BACKGROUND_REQUEST_CUSTOMER);
				}
				break;
			// The popup shows its hint and the reference is dropped so later record callbacks
			// leave it alone.
			case MSG_TOO_SHORT:
				if (voicePopWindow != null) {
					voicePopWindow.showTooShortHint();
					voicePopWindow = null;
				}
				break;
			// Cancellation posts MSG_START_RECORD and success posts MSG_STOP_RECORD; both only
			// close the popup.
			case MSG_START_RECORD:
			case MSG_STOP_RECORD:
				if (voicePopWindow != null) {
					voicePopWindow.dismiss();
					voicePopWindow = null;
				}
				break;
			case MSG_RECORD_ERROR:
				if (voicePopWindow != null) {
					voicePopWindow.dismiss();
					voicePopWindow = null;
				}
				Toast.makeText(activity,
						resIdHelper.getResStringID("udesk_im_record_error"),
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_RECONNECT:
                new Thread(new Runnable() {
						@Override
						public void run() {
							if (chatClient == null) {
								chatClient = new UdeskChatConnection(uiHandler);
							}
							chatClient.reconnect();
						}
                }).start();
				showLoading();
				break;
			case MSG_DISPLAY_MSG_LEA:
				hasAgentBefore = true;
				String msgLeave = (String) msg.obj;
				// The last character of the server text is dropped before display, so the text
				// needs at least one character; "abc." shows as "abc".
				showAgentMessage(msgLeave.substring(0, msgLeave.length() - 1));
				if (UDeskSDK.getInstance().isNeedShowForm()) {
					showOfflineForm();
				}
				break;
			case MSG_START_REQUEST_AGENT:
				requestAgent();
				break;
			case MSG_DISPLAY_MSG:
				String msgDisplay = (String) msg.obj;
				showAgentMessage(msgDisplay);
				// The agent request is repeated at once after showing the text, so while this code
				// keeps coming back the requests continue without pause.
				uiHandler.sendEmptyMessageDelayed(MSG_START_REQUEST_AGENT, 0);
				break;
			case MSG_AGENT_STATUS:
				// arg1 0 means online. The banner animates only on a change from offline after an
				// earlier status, the offline popup is closed, and startChatTimer sends the
				// commodity card once.
				if (msg.arg1 == 0) {
					String onlineNick = SessionConfig.getInstance()
							.getCustomerServiceNick();
					showAgentMessage(activity.getString(
							resIdHelper.getResStringID("udesk_label_customer_online"),
							TextUtils.isEmpty(onlineNick) ? "" : " " + onlineNick + " "));
					if (!agentOnline && hasAgentBefore) {
						expandableLayout.startAnimation(true);
						agentOnline = true;
					}
					if (confirmPopWindow != null) {
						confirmPopWindow.cancle();
						confirmPopWindow = null;
					}
					if (!sessionStarted) {
						startChatTimer();
					}
					break;
				}
				// Any other arg1 means offline; the banner animates only if the agent was online,
				// and the offline form is offered when the SDK asks for it.
				showAgentMessage(activity.getString(resIdHelper.getResStringID("udesk_label_customer_offline")));
				if (agentOnline) {
					expandableLayout.startAnimation(false);
					agentOnline = false;
					hasAgentBefore = true;
				}
				if (UDeskSDK.getInstance().isNeedShowForm()) {
					showOfflineForm();
				}
				break;
			// Send states: 0 sending, 1 sent, 2 resending, 3 failed. The success id arrives as a
			// String, the failure id below as a Long.
			case MSG_SEND_SUCCESS:
				if (msg.obj instanceof String) {
					long id = Long.valueOf((String) msg.obj);
					ImMessageDao.getInstance().updateSendState(id, true);
					ImMessageDao.getInstance().deleteSendingMsg(id);
					refreshMessageStatus(id, 1);
				}
				break;

			case MSG_SEND_FAILED:
				long failId = (Long) msg.obj;
				ImMessageDao.getInstance().updateSendState(failId, false);
				ImMessageDao.getInstance().deleteSendingMsg(failId);
				refreshMessageStatus(failId, 3);
				break;
			case MSG_RECORD_VOLUME:
				updateVoiceLevel(msg.arg1);
				break;
			case MSG_REQUEST_AGENT:
				requestAgent();
				break;
			// A String result is the downloaded file path and becomes a received image row (type
			// 4); any other result counts as a failure. Both outcomes move the queue on.
			case MSG_DOWNLOAD_COMPLETION:
				if (msg.obj instanceof String) {
					addTimeMessageIfNeeded();
					
					ImMessage imageMessage = new ImMessage();
					imageMessage.thumbnailPath = (String) msg.obj;
					imageMessage.type = 4;
					
					saveMessage(imageMessage);
					messageAdapter.addMessage(imageMessage);
					messageList.smoothScrollToPosition(messageAdapter.getCount());
				}else {
					Toast.makeText(activity,
							resIdHelper.getResStringID("udesk_download_image_fail"),
							Toast.LENGTH_SHORT).show();
				}
				downloadNextImage();
				break;
			case MSG_DOWNLOAD_FAILED:
				Toast.makeText(activity,
						resIdHelper.getResStringID("udesk_download_image_fail"),
						Toast.LENGTH_SHORT).show();
				downloadNextImage();
				break;
			// The customer, the session or the XMPP connection could not be set up.
			case MSG_SESSION_FAILED:
				Toast.makeText(activity,
						resIdHelper.getResStringID("udesk_error_network"),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	private void showLoading() {
		NetworkUtils.showLoadingDialog(getActivity());
	}

	/**
	 * Any open popup is cancelled first so at most one confirm window is showing.
	 */
	private void showOfflineForm() {
		final Activity activity = getActivity();
		if (activity != null) {
			if (confirmPopWindow != null) {
				confirmPopWindow.cancle();
				confirmPopWindow = null;
			}
			confirmPopWindow = new UdeskConfirmPopWindow(activity);
			confirmPopWindow.show(activity, activity.getWindow().getDecorView(), 
						getString((resIdHelper.getResStringID("udesk_ok"))),
						getString(resIdHelper.getResStringID("udesk_cancel")),
						getString(resIdHelper.getResStringID("udesk_msg_offline_to_form")),
						new UdeskConfirmPopWindow.OnPopConfirmClick() {
							  @Override
								public void onPositiveClick() {
									openFormActivity(activity);
								}
								@Override
								public void onNegativeClick() {
								}
						});
		}
	}

	private void openFormActivity(Activity activity) {
		Intent intent = new Intent(activity, UdeskMainActivity.class);
		intent.putExtra("tag_fragment_name", UdeskFormFragment.class.getName());
		startActivity(intent);
	}

	/**
	 * Pages of 20 from the newest row back. With 45 rows: first call pageEnd 45, offset 25, 20
	 * rows; second pageEnd 25, offset 5, 20 rows; third offset -15 clamps to 0, 5 rows; fourth
	 * sees 0 and shows the no-more toast. With 0 rows the first page is empty.
	 */
	private void loadHistory(int from) {
		// Pinning is turned off so inserted older rows do not drag the list to the bottom.
		messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		if (historyOffset == 0) {
			Toast.makeText(getActivity(),
					resIdHelper.getResStringID("udesk_no_more_history"),
					Toast.LENGTH_SHORT).show();
			messageList.onRefreshComplete();
			messageList.setSelection(0);
		} else {
			int pageEnd = historyOffset == -1 ? historyCount : historyOffset;
			if (historyOffset == -1) {
				historyOffset = historyCount - 20;
			} else {
				historyOffset -= 20;
			}
			historyOffset = historyOffset >= 0 ? historyOffset : 0;

			backgroundHandler.removeMessages(BACKGROUND_LOAD_HISTORY);
			// Obtained from uiHandler but sent with backgroundHandler, whose sendMessage retargets
			// it to the background thread.
			Message m = uiHandler.obtainMessage(BACKGROUND_LOAD_HISTORY);
			m.arg1 = from;
			m.arg2 = pageEnd - historyOffset;
			backgroundHandler.sendMessage(m);
		}
		uiHandler.removeMessages(MSG_TRANSCRIPT_SNAP_TO_BOTTOM);
		uiHandler.sendEmptyMessageDelayed(MSG_TRANSCRIPT_SNAP_TO_BOTTOM, 1000);
	}

	private void appendMessages(ArrayList<ImMessage> msgs) {
		messageAdapter.addMessages(msgs);
		messageList.onRefreshComplete();
		messageList.setSelection(msgs.size());
	}

	/**
	 * Runs on backgroundThread, so database calls stay off the main thread; results reach the
	 * views only through uiHandler messages.
	 */
	class BackgroundHandler extends Handler {
		public BackgroundHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BACKGROUND_INIT: {
				UdeskIMFragment.this.loadAvatars();

				ImMessageDao.getInstance().init(getActivity());
				
                historyCount = ImMessageDao.getInstance().getMessageCount();
				
				// Rows still unsent from a previous run are marked failed (3) before the first
				// page is read, so they load with a failed status.
				ImMessageDao.getInstance().updateUnsentState(3);
				
				uiHandler.sendEmptyMessage(MSG_LOAD_HISTORY);
				break;
			}
			case BACKGROUND_REQUEST_CUSTOMER: {
				// A stored customer id is reused; only when none exists is a new customer
				// requested.
				String customerId = SessionUtils.getCustomerId(getActivity());
				Log.i("secondId", "--------->secondid==" + customerId);
				if (TextUtils.isEmpty(customerId)) {
					requestCustomer();
					break;
				}
				uiHandler.removeMessages(1000);
				Message m = uiHandler.obtainMessage(1000);
				m.obj = customerId;
				uiHandler.sendMessage(m);
				break;
			}
			case BACKGROUND_LOAD_HISTORY: {
				// historyOffset is written on the main thread by loadHistory just before this
				// message is sent.
				ArrayList<ImMessage> messages = ImMessageDao.getInstance()
						.queryMessages(historyOffset, timeFormat);
				// A clamped page ends where the page shown before it begins.
				messages.subList(Math.min(msg.arg2, messages.size()), messages.size()).clear();
				Message m = uiHandler.obtainMessage(MSG_APPEND_HISTORY);
				m.obj = messages;
				m.arg1 = msg.arg1;
				uiHandler.sendMessage(m);
				break;
			}
			// The connection is made on its own thread so this handler's queue is not blocked by
			// it.
			case BACKGROUND_RECONNECT:
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (chatClient == null) {
							chatClient = new UdeskChatConnection(uiHandler);
						}
						chatClient.reconnect();
					}
				}).start();
				showLoading();
				break;
			case BACKGROUND_DISCONNECT:
				stopChatClient();
				break;
			case BACKGROUND_SAVE_MESSAGE:
				// saveMessage has already set the id, so callers can use it before this insert
				// runs.
				ImMessageDao.getInstance().insertMessage((ImMessage) msg.obj);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Turns a camera or gallery image into an upload JPEG and a thumbnail JPEG in the cache and
	 * returns their paths, upload first; null on undecodable input or any exception.
	 */
	private class BitmapCompressTask extends AsyncTask<Object, Integer, String[]> {
		private int maxSize;

		public BitmapCompressTask(Context ctxt) {
			DisplayMetrics metrics = ctxt.getResources().getDisplayMetrics();
			// Thumbnail bound is 100 dp in pixels, e.g. 200 at density 2.
			maxSize = (int) (metrics.density * 100);
		}

		@Override
		protected String[] doInBackground(Object... params) {
			try {
				Bitmap bitmap = null;
				if (params[0] instanceof Bitmap) {
					bitmap = (Bitmap) params[0];
				} else if (params[0] instanceof String) {
					bitmap = BitmapFactory.decodeFile((String) params[0]);
				}
				if (bitmap == null) {
					return null;
				}
				int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				byte[] bytes = os.toByteArray();
				// File names come from a key over the image bytes, so the same image maps to the
				// same files and existing files are reused without decoding.
				String name = FileUtils.computeKey(bytes);
				File bigFile = FileUtils.getCacheFile(name + "_upload.jpg");
				Bitmap uploadBmp = null;
				if (!bigFile.exists()) {
					// Images longer than 1024 px are sampled down by max / 1024 in integer
					// division: 3000 px gives 2, about 1500 px.
					if (max > 1024) {
						options.inSampleSize = (max / 1024);
					} else {
						options.inSampleSize = 1;
					}
					FileOutputStream stream = new FileOutputStream(bigFile);
					uploadBmp = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length, options);
					uploadBmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					stream.close();
				}
				File smallFile = new File(bigFile.getParent() + File.separator
						+ name + "_thumbnail.jpg");

				Bitmap thumbnailBmp = null;
				if (!smallFile.exists()) {
					// max / maxSize is integer division before Math.ceil: 3000 and 200 give 15,
					// while 150 and 200 give 0, which the decoder treats as 1.
					options.inSampleSize = (int) Math.ceil(max / maxSize);
					FileOutputStream stream = new FileOutputStream(smallFile);
					thumbnailBmp = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length, options);
					thumbnailBmp.compress(Bitmap.CompressFormat.JPEG, 80,
							stream);
					stream.close();
				}

				if (thumbnailBmp != null) {
					thumbnailBmp.recycle();
				}
				if (uploadBmp != null) {
					uploadBmp.recycle();
				}
				if (bitmap != null) {
					bitmap.recycle();
				}
				return new String[] { bigFile.getPath(), smallFile.getPath() };
			} catch (Exception e) {
				if (DebugConfig.enabled) {
					Log.e(TAG, e.toString());
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			Activity activity = getActivity();
			if (activity == null
					|| !Thread.currentThread().isAlive()
					|| activity.isFinishing()) {
				return;
			}
			if (result != null && !TextUtils.isEmpty(result[0])
					&& !TextUtils.isEmpty(result[1])) {
				ImMessage message = new ImMessage();
				// Type 5 is an outgoing image; the row shows the thumbnail while the full upload
				// file is sent.
				message.type = 5;
				message.thumbnailPath = result[1];

				long id = saveMessage(message);
				UdeskIMFragment.this.messageAdapter.addMessage(message);
				messageList.smoothScrollToPosition(messageAdapter
						.getCount());
				// The sending record is saved before the upload so RefreshTimerTask can track and
				// time it out.
				ImMessageDao.getInstance().saveSendingMsg(
						id,
						0,
						System.currentTimeMillis());
				startImageUpload(result[0], message);
			} else {
				Toast.makeText(
						activity,
						resIdHelper.getResStringID("udesk_upload_image_error"),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Maps each upload key to its voice message; complete turns a finished upload into a chat
	 * message carrying the uploaded address.
	 */
	class VoiceUploadHandler implements UpCompletionHandler {

		private Map pendingMessages = new HashMap();

		public VoiceUploadHandler() {

		}

		public void addPending(String key, ImMessage message) {
			pendingMessages.put(key, message);
		}

		public void complete(String key, ResponseInfo info, JSONObject response) {
			Activity activity = getActivity();
			if (activity == null
					|| !Thread.currentThread().isAlive()
					|| activity.isFinishing()) {
				return;
			}
			ImMessage message = (ImMessage) pendingMessages.get(key);
			// A missing response, no key or an unknown upload key is a failure: the message is
			// marked unsent and removed from the sending table, and a toast is shown.
			if (response == null || !response.has("key") || message == null) {
				if (message != null) {
					ImMessageDao.getInstance().updateSendState(message.id,
							false);
					ImMessageDao.getInstance().deleteSendingMsg(message.id);
				}
				UdeskIMFragment.this.getActivity().runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										UdeskIMFragment.this.getActivity(),
										resIdHelper.getResStringID("udesk_upload_record_error"),
										Toast.LENGTH_LONG).show();
							}
						});
				return;
			}

			if (DebugConfig.enabled) {
				Log.w(TAG, "UpCompletion : key=" + key + "\ninfo="
						+ info.toString() + "\nresponse="
						+ response.toString());
			}
			String qiniuUrl = "http://uploads.example/"
					+ response.optString("key");
			Log.w(TAG, "语音 qiniuUrl = " + qiniuUrl);
			// Kept as the message's text, which RefreshTimerTask resends.
			message.textUrl = qiniuUrl;
			ImMessageDao.getInstance().updateTextUrl(message.id, qiniuUrl);
			if (chatClient != null) {
				chatClient.sendMessage(message.type, qiniuUrl, message.id,
						false);
				// The pending entry is removed only once the chat client took the message; without
				// a client the uploaded address stays stored for resending.
				pendingMessages.remove(key);
				if (UdeskIMFragment.this.refreshTimerTask == null) {
					UdeskIMFragment.this.startRefreshTimer();
				}
			}
		}

	}

	/**
	 * Addresses are queued once. startImageDownload does nothing while a task is running, and the
	 * queue is drained by downloadNextImage.
	 */
	private void queueImageDownload(final String imageUrl) {
		// A repeated address is not queued again, though startImageDownload is still called and
		// does nothing while a task runs.
		if (!pendingImageUrls.contains(imageUrl)) {
			pendingImageUrls.add(imageUrl);
		}
		startImageDownload(imageUrl);
	}

	/**
	 * The head is the finished download, so it is removed and the new head, if any, is started.
	 */
	private void downloadNextImage() {
		imageDownloadTask = null;
		if (pendingImageUrls.size() > 0) {
			pendingImageUrls.remove(0);
		}
		if (pendingImageUrls.size() > 0) {
			startImageDownload((String) pendingImageUrls.firstElement());
		}
	}

	private void startImageDownload(String imageUrl) {
		if (imageDownloadTask == null) {
			imageDownloadTask = new ImageDownloadTask(UdeskIMFragment.this
					.getActivity(), imageUrl, UdeskIMFragment.this.uiHandler);
			imageDownloadTask.execute(new String[0]);
		}
	}

	private static final String COMMODITY_URL = "commodity_url";
	private static final String COMMODITY_THUMBNAIL_URL = "commodity_thumbnail_url";
	private static final String COMMODITY_TITLE = "commodity_title";
	private static final String COMMODITY_SUBTITLE = "commodity_subtitle";

	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, photoRequestCode);
	}

	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to this location, which onActivityResult reads when no
		// intent comes back.
		cameraImageUri = FileUtils.createImageUri();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
		startActivityForResult(intent, cameraRequestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (cameraRequestCode == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// A returned intent with a "data" extra is a small bitmap and is sent as is; an
				// intent without it sends nothing; no intent means the image is in cameraImageUri.
				if (data != null) {
					if (data.hasExtra("data")) {
						Bitmap thumbnail = (Bitmap) data.getParcelableExtra("data");
						if (DebugConfig.enabled) {
							Log.e(TAG, "data != null");
						}
						if (thumbnail != null) {
							sendBitmapMessage(thumbnail);
						}
					}
				} else {
					if (DebugConfig.enabled) {
						Log.e(TAG, "data == null");
					}
					sendPhotoMessage(cameraImageUri.getPath());
				}
			}
		} else if (photoRequestCode == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri uri = data.getData();

					if (DebugConfig.enabled) {
						Log.e(TAG, "uri=" + uri);
					}
					if (uri != null) {
						ContentResolver resolver = getActivity()
								.getContentResolver();
						try {
							// A stream that does not decode gives null, which sendBitmapMessage
							// ignores.
							Bitmap bitmap = BitmapFactory
									.decodeStream(resolver
											.openInputStream(uri));
							sendBitmapMessage(bitmap);
						} catch (FileNotFoundException e) {
							Log.e("Exception", e.getMessage(), e);
						}
					} else {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							Bitmap bitmap = (Bitmap) bundle.getParcelable("data");
							if (bitmap != null) {
								sendBitmapMessage(bitmap);
							}
						}
					}
				}
			}
		}
	}

	private void sendBitmapMessage(Bitmap bitmap) {
		if (bitmap != null) {
			if (DebugConfig.enabled) {
				Log.e(TAG, "sendBitmapMessage:h=" + bitmap.getHeight()
						+ " w=" + bitmap.getWidth());
			}
			sendImage(getActivity(), null, bitmap);
		}
	}

	private void sendPhotoMessage(String photoPath) {
		if (DebugConfig.enabled) {
			Log.w(TAG, "sendBitmapMessage : photoPath=" + photoPath);
		}
		sendImage(getActivity(), photoPath, null);
	}

	/**
	 * A non-empty file path takes precedence over the bitmap.
	 */
	private void sendImage(Context ctxt, String filePath, Bitmap bitmap) {
		if (!TextUtils.isEmpty(filePath)) {
			new BitmapCompressTask(ctxt).execute(filePath);
		} else {
			new BitmapCompressTask(ctxt).execute(bitmap);
		}
	}

	private UpProgressHandler progressHandler = new UpProgressHandler() {
		@Override
		public void progress(String key, double percent) {
			if (DebugConfig.enabled) {
				Log.w(TAG, "UpCompletion : key=" + key + "  percent="
						+ percent);
			}
		}
	};


	ImageUploadHandler imageUploadHandler = null;
	VoiceUploadHandler voiceUploadHandler = null;


	/**
	 * Each upload uses a new UploadManager; the key comes from the file contents, so two uploads
	 * of one file share a pending entry and the later message replaces the earlier.
	 */
	private void startImageUpload(String path, ImMessage message) {
		UploadManager uploadManager = new UploadManager();
		if (imageUploadHandler == null) {
			imageUploadHandler = new ImageUploadHandler();
		}
		String key = FileUtils.computeFileKey(new File(path));
		imageUploadHandler.addPending(key, message);
		uploadManager.put(path, key, SessionConfig.getInstance()
				.getUploadToken(), imageUploadHandler, new UploadOptions(null,
				null, false, progressHandler, null));
	}
	
	/**
	 * "a/b_thumbnail.jpg" becomes "a/b_upload.jpg"; an empty path gives an empty string.
	 */
	private String getThumbnailUploadPath(String path) {
		String uploadPath = "";
		if (!TextUtils.isEmpty(path)) {
			String[] strs = path.split("_thumbnail");
			uploadPath = strs[0] + "_upload.jpg";
		}
		return uploadPath;
	}
	
	/**
	 * Same flow as VoiceUploadHandler for images, with the image error toast.
	 */
	class ImageUploadHandler implements UpCompletionHandler {
		private Map pendingMessages = new HashMap();

		public ImageUploadHandler() {
		}

		public void addPending(String key, ImMessage message) {
			pendingMessages.put(key, message);
		}

		public void complete(String key, ResponseInfo info, JSONObject response) {
			Activity activity = getActivity();
			if (activity == null
					|| !Thread.currentThread().isAlive()
					|| activity.isFinishing()) {
				return;
			}
			ImMessage message = (ImMessage) pendingMessages.get(key);
			if (response == null || !response.has("key") || message == null) {
				if (message != null) {
					ImMessageDao.getInstance().updateSendState(message.id,
							false);
					ImMessageDao.getInstance().deleteSendingMsg(message.id);
				}
				UdeskIMFragment.this.getActivity().runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										UdeskIMFragment.this.getActivity(),
										UdeskIMFragment.this.resIdHelper.getResStringID("udesk_upload_image_error"),
										Toast.LENGTH_LONG).show();
							}
						});
				return;
			}
			if (DebugConfig.enabled) {
				Log.w(TAG, "UpCompletion : key=" + key + "\ninfo="
						+ info.toString() + "\nresponse="
						+ response.toString());
			}
			String qiniuUrl = "http://uploads.example/"
					+ response.optString("key");
			Log.w(TAG, "qiniuUrl = " + qiniuUrl);
			// Kept as the message's text, which RefreshTimerTask resends.
			message.textUrl = qiniuUrl;
			ImMessageDao.getInstance().updateTextUrl(message.id, qiniuUrl);
			if (chatClient != null) {
				chatClient.sendMessage(message.type, qiniuUrl, message.id,
						false);
				pendingMessages.remove(key);
				if (UdeskIMFragment.this.refreshTimerTask == null) {
					UdeskIMFragment.this.startRefreshTimer();
				}
			}
		}
	}

	/**
	 * Every recorder callback only posts to uiHandler, so popup and row updates happen on the main
	 * thread. Success posts MSG_STOP_RECORD to close the popup, then -3 with the file path.
	 */
	private void startVoiceRecord() {
		voicePopWindow = new UdeskPopVoiceWindow(getActivity(),this);
		voicePopWindow.show(getActivity(), getView());
		voiceRecorderTask = new AudioRecorder();
		voiceFilePath = FileUtils.createVoiceName();
		voiceRecorderTask.prepare(voiceFilePath, new VoiceRecordCallback() {
					@Override
					public void onRecordError() {
						uiHandler.sendEmptyMessage(MSG_RECORD_ERROR);
					}
					@Override
					public void onRecordSuccess(String voice) {
						uiHandler.sendEmptyMessage(MSG_STOP_RECORD);
						Message msg = uiHandler.obtainMessage(-3);
						msg.obj = voice;
						uiHandler.sendMessage(msg);
					}
					@Override
					public void onRecordTooShort() {
						uiHandler.sendEmptyMessage(MSG_TOO_SHORT);
					}
					@Override
					public void onRecordCancelled() {
						uiHandler.sendEmptyMessage(MSG_START_RECORD);
					}
					@Override
					public void onVolumeChanged(int volume) {
						Message msg = uiHandler.obtainMessage(MSG_RECORD_VOLUME);
						msg.arg1 = volume;
						uiHandler.sendMessage(msg);
					}
		});
		voiceRecorderTask.startRecord();
	}

	@Override
	public void onTimeOver() {
		finishVoiceRecord();
	}

	/**
	 * finger slid up far enough, releasing now cancels recording
	 */
	@Override
	public void onReadyToCancel() {
		if (this.voicePopWindow != null) {
			this.voicePopWindow.readyToCancelRecord();
		}
	}

	@Override
	public void onReadyToContinue() {
		if (this.voicePopWindow != null) {
		this.voicePopWindow.readyToContinue();
		}
	}

	@Override
	public void onCancelRecord() {
		cancelVoiceRecord();
	}

	private void finishVoiceRecord() {
		stopVoiceRecord(false);
	}

	private void cancelVoiceRecord() {
		stopVoiceRecord(true);
	}

	private void stopVoiceRecord(boolean cancel) {
		if (voiceRecorderTask != null) {
			if (cancel) {
				voiceRecorderTask.cancelRecord();
			} else {
				voiceRecorderTask.stopRecord();
			}
			voiceRecorderTask = null;
		}
		// The gesture listener installed by onLongClick is removed, so later touches on the view
		// do not reach a finished recording.
		longVoiceView.setOnTouchListener(null);
	}

	@Override
	public void onFinishRecord() {
		finishVoiceRecord();
	}

	private void updateVoiceLevel(int level) {
		if(this.voicePopWindow != null){
			this.voicePopWindow.updateRecordStatus(level);
		}
	}

	/**
	 * Type 17 is an outgoing voice. Duration is read in whole seconds, 3500 ms giving 3; if
	 * reading fails it keeps its default. The upload uses voiceFilePath, the path set when
	 * recording started.
	 */
	private void sendVoiceMessage(final String filePath) {
		final ImMessage imMessage = new ImMessage();
		imMessage.type = 17;
		imMessage.thumbnailPath = filePath;
		
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(filePath);
			mp.prepare();
			imMessage.duration = (mp.getDuration() / 1000);
			mp.release();
        } catch (Exception e) {
			e.printStackTrace();
		}

		long id = saveMessage(imMessage);
		messageAdapter.addMessage(imMessage);
		messageList.smoothScrollToPosition(messageAdapter.getCount());
		ImMessageDao.getInstance().saveSendingMsg(id, 0, System.currentTimeMillis());
		UdeskIMFragment.this.uploadVoice(voiceFilePath, imMessage);
	}

	private void uploadVoice(String filePath,ImMessage message) {
		UploadManager uploadManager = new UploadManager();
		if (voiceUploadHandler == null) {
			voiceUploadHandler = new VoiceUploadHandler();
		}
		String key = FileUtils.computeFileKey(new File(filePath));
		voiceUploadHandler.addPending(key, message);
		uploadManager.put(filePath, key, SessionConfig.getInstance()
				.getUploadToken(), voiceUploadHandler, new UploadOptions(null,
				null, false, progressHandler, null));
	}

	/**
	 * The id is assigned synchronously from ImMessageDao.nextId, and msgId defaults to it as text;
	 * the insert itself is queued on the background thread.
	 */
	private long saveMessage(ImMessage message) {
		message.id = ImMessageDao.nextId();
		if (TextUtils.isEmpty(message.msgId)) {
			message.msgId = message.id + "";
		}
		Message m = backgroundHandler.obtainMessage(BACKGROUND_SAVE_MESSAGE, message);
		backgroundHandler.sendMessage(m);
		return message.id;
	}

	/**
	 * Type 3 is outgoing text in state 0. The row is added even without a chat client, but then no
	 * sending record is saved and no timer starts.
	 */
	void sendTextMessage(String text) {

		addTimeMessageIfNeeded();

		ImMessage chatMessage = new ImMessage();
		chatMessage.type = 3;
		chatMessage.textUrl = text;
		chatMessage.sendState = 0;
		long id = saveMessage(chatMessage);
		messageAdapter.addMessage(chatMessage);
		messageList.smoothScrollToPosition(messageAdapter.getCount());
		if (chatClient != null) {
			chatClient.sendMessage(chatMessage.type, chatMessage.textUrl, id,
					false);
			ImMessageDao.getInstance().saveSendingMsg(id,
					0, System.currentTimeMillis());
			refreshMessageStatus(chatMessage.id, 0);
			if (refreshTimerTask == null) {
				startRefreshTimer();
			}
		}
	}

	/**
	 * Runs on the background thread through BACKGROUND_DISCONNECT.
	 */
	private void stopChatClient() {
		if (chatClient != null) {
			chatClient.disconnect();
			chatClient = null;
		}
	}

	/**
	 * A timestamp row (type 8, state -1) is inserted when at least 300000 ms have passed; a gap of
	 * 299999 ms adds none. lastMessageTime is updated either way.
	 */
	private void addTimeMessageIfNeeded() {
		if (System.currentTimeMillis() - lastMessageTime >= sessionTimeoutMillis) {

			lastMessageTime = System.currentTimeMillis();

			ImMessage time = new ImMessage();
			time.type = 8;
			time.timeStamp = lastMessageTime;
			time.sendState = -1;

			saveMessage(time);
			messageAdapter.addMessage(time);
		} else {
			lastMessageTime = System.currentTimeMillis();
		}
	}

	/**
	 * Sends the commodity card as JSON once. sessionStarted is set first, so with no card or no
	 * client at that moment the card is never sent later.
	 */
	public void startChatTimer() {
		if (!sessionStarted) {
			sessionStarted = true;
			if (chatClient != null && commodityMessage != null) {
				chatClient.sendMessage(0,
						commodityToJson(commodityMessage), 0, true);
			}
		}
	}

	/**
	 * Produces {"type":"product","data":{"url","image","title","product_params":{"detail"}}} from
	 * the reused UdeskCustomerInfo fields.
	 */
	public String commodityToJson(UdeskCustomerInfo message) {
		JSONObject root = new JSONObject();
		JSONObject product_params = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			product_params.put("detail", message.userPhone);
			data.put("url", message.userNote);
			data.put("image", message.userName);
			data.put("title", message.userEmail);
			data.put("product_params", product_params);
			root.put("type", "product");
			root.put("data", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * The Timer is made once and reused; any current task is cancelled first, so only one task
	 * runs, first after 5 s and then every 5 s.
	 */
	private void startRefreshTimer() {
		if (refreshTimer == null) {
			refreshTimer = new Timer();
		}
		cancelRefreshTimer();
		refreshTimerTask = new RefreshTimerTask();
		refreshTimer.schedule(refreshTimerTask, 5 * 1000, 5 * 1000);
	}

	/**
	 * purge drops cancelled tasks from the Timer queue but keeps its thread; RefreshTimerTask also
	 * calls this from the timer thread.
	 */
	private void cancelRefreshTimer() {
		if (refreshTimerTask != null) {
			refreshTimerTask.cancel();
			if (refreshTimer != null) {
				refreshTimer.purge();
			}
			refreshTimerTask = null;
		}
	}

	/**
	 * Tracks a hold-to-talk gesture: moving above the view's top by at least cancelOffset pixels
	 * arms cancel, and lifting either cancels or finishes. With an offset of 100, y -120 arms
	 * cancel and y -50 disarms it.
	 */
	class VoiceTouchListener implements View.OnTouchListener {

		private int cancelOffset;
		private boolean cancelling;
		VoiceGestureListener listener;
		private long downTime = -1;

		public VoiceTouchListener(VoiceGestureListener listener) {
			this.listener = listener;
			cancelOffset = getResources()
					.getDimensionPixelOffset(resIdHelper
							.getResDimenID("udesk_im_move_to_cancel_offset"));
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (cancelling) {
					listener.onCancelRecord();
				} else {
					listener.onFinishRecord();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int offset = (int) event.getY();
				boolean cancelled = offset < 0 && Math.abs(offset) >= cancelOffset;
				// Listener callbacks fire only when the armed state changes, not on every move.
				if (cancelled != cancelling) {
					if (!cancelled) {
						if (listener != null) {
							listener.onReadyToContinue();
						}
					} else {
						if (listener != null) {
							listener.onReadyToCancel();
						}
					}
					cancelling = cancelled;
				}
				break;
			}
			// Consuming every event keeps the whole gesture on this view until it ends.
			return true;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if (view == longVoiceView) {
			// Recording needs an SD card; without one the long press is not consumed.
			if (!MediaUtils.isSdCardAvailable()) {
				Toast.makeText(getActivity(),
						resIdHelper.getResStringID("udesk_label_no_sd"),
						Toast.LENGTH_LONG).show();
				return false;
			}
			// Playback is stopped and its animation cleared before recording starts.
			if (voicePlayer != null) {
				UdeskIMFragment.setVoicePlaying(voicePlayer.getPlayingMessage(), false);
				releaseVoicePlayer();
			}
			longVoiceView.setOnTouchListener(new VoiceTouchListener(this));
			startVoiceRecord();
			return true;
		}
		return false;
	}

	/**
	 * Refresh the status of messages
	 */
	class RefreshTimerTask extends TimerTask {
		/**
		 * Runs on the Timer thread. Pending ids are resent through the chat client when their text
		 * or address exists, timed-out ids are posted as MSG_SEND_FAILED, and the task cancels
		 * itself only when both lists are null, so empty lists keep it running.
		 */
		@Override
		public void run() {
			List<Long> pendingIds = ImMessageDao.getInstance().getPendingMsgIds(System.currentTimeMillis());
			List<Long> timedOutIds = ImMessageDao.getInstance().getTimedOutMsgIds(System.currentTimeMillis());

			if (pendingIds != null) {
				for (Long id : pendingIds) {
					if (chatClient != null) {
						ImMessage msg = ImMessageDao.getInstance().getMessage(id);
						// An image or voice has no address to resend until its upload is done.
						if (msg != null && !TextUtils.isEmpty(msg.textUrl)) {
							chatClient.sendMessage(msg.type, msg.textUrl, msg.id, false);
						}
					}
				}
			}

			if (timedOutIds != null) {
				for (Long id : timedOutIds) {
					Message m = uiHandler.obtainMessage(MSG_SEND_FAILED);
					m.obj = id;
					uiHandler.sendMessage(m);
				}
			}

			if (pendingIds == null && timedOutIds == null) {
				cancelRefreshTimer();
			}
		}
	}
}
