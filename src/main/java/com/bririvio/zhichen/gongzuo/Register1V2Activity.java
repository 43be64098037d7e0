/*
 * Runs a phone-number sign-up screen with a sign-in path through WeChat or QQ. One button asks the
 * server to text a code and then starts a 60-second countdown that locks that button. Another
 * button asks for a voice code, and submit posts the mobile, the code, the device id and the build
 * channel for registration. Each successful server reply replaces all stored UserInfosV2 rows with
 * the returned profile. The WeChat or QQ buttons go through ShareSDK authorization, whose
 * callbacks post messages through UIHandler to handleMessage, which sends the identity held in the
 * static userId, username and token fields to the server.
 */
package com.bririvio.zhichen.gongzuo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler.Callback;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own click listener for the two social buttons, as the ShareSDK result listener, and
 * as the Handler.Callback that receives UIHandler messages.
 */
public class Register1V2Activity extends FinalActivity implements Callback, OnClickListener, PlatformActionListener{

	/**
	 * Assigned in onCreate to the most recently created instance of this screen.
	 */
	public static Register1V2Activity instance = null;
	private ProgressBar onloading;
	private FrameLayout mask;
	/**
	 * Started by the send-code reply; its ticks change the label and clickability of checking.
	 */
	private TimeCount time;
	private Button checking;
	/**
	 * Rebuilt on every WeChat or QQ click; handleMessage uses it without a null check, so messages
	 * must only arrive after onClick has run.
	 */
	public ProgressDialog progressDialog;

	/**
	 * What codes for messages posted to handleMessage; MSG_USERID_FOUND has no case there and
	 * falls through to return false.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	
	/**
	 * Static values written by authorize, onComplete and login, then read when the MSG_LOGIN
	 * request is built.
	 */
	public static String userId;
	public static String username;
	public static String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ShareSDK is initialised here, before onClick creates any Wechat or QQ platform object.
		ShareSDK.initSDK(this);
		setContentView(R.layout.register_1_v2);
		ImageView back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						finish();
					}
				}
				);
		
		checking = (Button)findViewById(R.id.send_code);
		// 60000 ms in total with 1000 ms ticks gives about one label update per second, counting
		// down from 60.
		time=new TimeCount(60000, 1000);
		checking.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					AjaxParams params = new AjaxParams(); 
					EditText mobile = (EditText)findViewById(R.id.login_mobile);
					params.put("mobile", mobile.getText().toString());
					
					FinalHttp fh = new FinalHttp();
					fh.post("https://app.jobs.example/json.php?mod=user&act=sendSms", params, new AjaxCallBack() {
						public void onStart()
						{
						}
						public void onLoading(long count, long current) {

						} 
						public void onSuccess(Object t) {
							String returnMsg = t.toString();
							JSONTokener jsonParser = new JSONTokener(returnMsg);
							try {
								JSONObject index = new JSONObject(jsonParser);
								int errCode = index.getInt("errCode");
								// The countdown starts only when errCode is 0; otherwise the
								// server's errMsg is shown and the button stays clickable.
								if(errCode == 0)
								{
									time.start();
								}else
								{
									String errMsg = index.getString("errMsg");
									CustomDialog dialog = new CustomDialog(Register1V2Activity.this, R.style.mystyle, R.layout.customdialog);
									dialog.setContent("提示！", errMsg, false);
									dialog.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		);

		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		onloading = (ProgressBar)findViewById(R.id.onloading);
		LayoutParams onloadLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Puts the spinner's top-left corner 40 px up and left of the screen centre; on a
		// 1080x1920 screen the margins are 500 and 920.
		onloadLp.setMargins((width/2)-40, (height/2)-40, 0, 0);
		onloading.setLayoutParams(onloadLp);
		//create a mask for loading
		mask = (FrameLayout)findViewById(R.id.mask);
		
		instance = this;
		findViewById(R.id.wx_login).setOnClickListener(this);
		findViewById(R.id.qq_login).setOnClickListener(this);
		View register = findViewById(R.id.tab_register);
		// The listener does nothing, so taps on the register tab have no effect on this screen.
		register.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
			}
		}
		);
		TextView forgetPwd = (TextView)findViewById(R.id.forget_pwd);
		forgetPwd.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					AjaxParams params = new AjaxParams(); 
					EditText mobile = (EditText)findViewById(R.id.login_mobile);
					params.put("mobile", mobile.getText().toString());
					
					FinalHttp fh = new FinalHttp();
					fh.post("https://app.jobs.example/json.php?mod=user&act=sendVoiceByRegisterV2", params, new AjaxCallBack() {
						public void onStart()
						{
						}
						public void onLoading(long count, long current) {

						} 
						public void onSuccess(Object t) {
							String returnMsg = t.toString();
							JSONTokener jsonParser = new JSONTokener(returnMsg);
							try {
								JSONObject index = new JSONObject(jsonParser);
								// The value is discarded, but a missing errCode still throws
								// JSONException, which skips the dialog below.
								index.getInt("errCode");
								String errMsg = index.getString("errMsg");
								CustomDialog dialog = new CustomDialog(Register1V2Activity.this, R.style.mystyle, R.layout.customdialog);
								dialog.setContent("提示！", errMsg, false);
								dialog.show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		);
		
		
		View login = findViewById(R.id.tab_login);
		login.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(Register1V2Activity.this, LoginV2Activity.class);
				Register1V2Activity.this.startActivity(intent);
				// Finishing here means Back from the login screen does not return to this one.
				Register1V2Activity.this.finish();
			}
		}
		);

		View submit = findViewById(R.id.submit);
		submit.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				EditText mobile = (EditText)findViewById(R.id.login_mobile);
				EditText password = (EditText)findViewById(R.id.login_password);
				AjaxParams params = new AjaxParams(); 
				
				params.put("mobile", mobile.getText().toString());
				params.put("mobile_code", password.getText().toString());
				// The TelephonyManager device id goes out as device_udid together with the other
				// form values.
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
				String uniqueIdentifier = tm.getDeviceId();
				params.put("device_udid", uniqueIdentifier);
				params.put("reg_source", "android");
				// Stays empty when no package manager or metadata is found; Bundle.getString gives
				// null when the key is absent.
				String channelName = "";
				Context ctx = getApplicationContext();
				try 
				{
					PackageManager packageManager = ctx.getPackageManager();  
					if(null != packageManager){  
						ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);  
						if(null != applicationInfo && null != applicationInfo.metaData)
						{
							params.put("channel_name", "");
							channelName =  applicationInfo.metaData.getString("UMENG_CHANNEL");
						} 
					} 		
				}catch (NameNotFoundException e) 
				{
					e.printStackTrace();
				}
				// This put runs last, so its value is the one posted for channel_name.
				params.put("channel_name", channelName);
				
				FinalHttp fh = new FinalHttp();
				fh.post("https://app.jobs.example/json.php?mod=user&act=registerV2", params, new AjaxCallBack() {
					public void onStart()
					{
						// The spinner and mask shown here are hidden again in both onSuccess and
						// onFailure.
						onloading.setVisibility(View.VISIBLE);
						mask.setVisibility(View.VISIBLE);
					}
					public void onLoading(long count, long current) {

					} 
					public void onSuccess(Object t) {
						String returnMsg = t.toString();
						JSONTokener jsonParser = new JSONTokener(returnMsg);
						try {
							JSONObject index = new JSONObject(jsonParser);
							// Register and social-login replies use errno for status and carry the
							// profile object under errMsg on success, while errMsg is a plain
							// string on failure.
							int errCode = index.getInt("errno");
							if(errCode == 0)
							{
								// 用户注册信息
								JSONObject uidInfos = index.getJSONObject("errMsg"); 
								String uid =uidInfos.getString("uid"); 
								String skey =uidInfos.getString("skey"); 
								String username = uidInfos.getString("username");
								// 数据库操作
						        UserInfosV2 user = new UserInfosV2();
						        user.setUid(uid);
						        user.setSkey(skey);
						        user.setName(username);
						        user.setMobile(uidInfos.getString("mobile"));
						        user.setBirth(uidInfos.getString("birth"));
						        user.setEdu(uidInfos.getString("edu"));
						        user.setSchool(uidInfos.getString("school"));
						        user.setProfessional(uidInfos.getString("professional"));
						        String sex = uidInfos.getString("sex");
						        user.setSex(sex);

						        FinalDb db = FinalDb.create(Register1V2Activity.this);
						        // Clearing the table before save leaves exactly one local user
						        // row, the one just registered.
						        db.deleteAll(UserInfosV2.class);
						        db.save(user);
								
						        // Updates the main screen only when an instance of it exists.
						        if (MainActivity.instance != null) MainActivity.instance.setLogin(username);
								
								// Register2V2Activity is passed to the dialog as its next screen.
								CustomDialog dialog = new CustomDialog(Register1V2Activity.this, R.style.mystyle, R.layout.customdialog, Register2V2Activity.class);
								dialog.setContent("提示！", "注册成功！", true);
								dialog.show();
							}else
							{
								String errMsg = index.getString("errMsg");
								CustomDialog dialog = new CustomDialog(Register1V2Activity.this, R.style.mystyle, R.layout.customdialog);
								dialog.setContent("提示！", errMsg, false);
								dialog.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after the try/catch, so the spinner is hidden even when parsing
						// fails.
						onloading.setVisibility(View.INVISIBLE);
						mask.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						onloading.setVisibility(View.INVISIBLE);
						mask.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
		);
	}
	/**
	 * Registered only for wx_login and qq_login in onCreate; the progress dialog is built before
	 * the switch, so a fresh one exists for every click.
	 */
	public void onClick(View v)
	{
		progressDialog = new ProgressDialog(Register1V2Activity.this, ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setTitle("示例招聘");
		progressDialog.setMessage("正在跳转登录操作…");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    //取消按键是否能关闭ProgressDialog
		progressDialog.setCancelable(false);
		
		switch(v.getId()) 
		{
			case R.id.wx_login : {
				Wechat wechat = new Wechat(this);
				authorize(wechat);
				progressDialog.show();
			}break;
			case R.id.qq_login : {
				QQ qq = new QQ(this);
				authorize(qq);
				progressDialog.show();
			}break;
		}
	}
	/**
	 * With a valid platform and a cached user id, the network prompt is skipped: the cached
	 * nickname and token are stored and login runs at once. Otherwise this object is set as
	 * listener, SSO is turned off, and showUser reports back through onComplete, onError or
	 * onCancel. The local userId hides the static field until login stores it.
	 */
	private void authorize(Platform plat) {
		if (plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (!TextUtils.isEmpty(userId)) {
				UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
				username = plat.getDb().get("nickname");
				token = plat.getDb().getToken();
				login(plat.getName(), userId, null);
				return;
			}
		}
		plat.setPlatformActionListener(this);
		plat.SSOSetting(false);
		plat.showUser(null);
	}

	/**
	 * Only user-info results continue to login; the res map is passed on, but login does not read
	 * it.
	 */
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			username = platform.getDb().get("nickname");
			token = platform.getDb().getToken();
			login(platform.getName(), platform.getDb().getUserId(), res);
		}
	}
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		// The stack trace is logged for every action, not only user-info errors.
		t.printStackTrace();
	}
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	/**
	 * Hands the work to UIHandler so the server request is started from handleMessage; msg.obj
	 * carries the platform name, which is later sent as user_type.
	 */
	private void login(String plat, String userId, HashMap<String, Object> userInfo) {
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = plat;
		// Writes the static userId that handleMessage sends as openid.
		this.userId = userId;
		UIHandler.sendMessage(msg, this);
	}

	/**
	 * The MSG_LOGIN case posts the social identity to the server and, on errno 0, stores the
	 * returned profile just as registration does. Each of the auth cases only updates or closes
	 * the progress dialog.
	 */
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
			case MSG_LOGIN : {
				progressDialog.setMessage("登录成功，正在跳转..");
				
				AjaxParams params = new AjaxParams(); 
				params.put("user_type", msg.obj.toString());
				params.put("openid", userId);
				params.put("username", username);
				params.put("token", token);
				FinalHttp fh = new FinalHttp();
				fh.post("https://app.jobs.example/json.php?mod=user&act=loginByother", params, new AjaxCallBack() {
					public void onStart()
					{
					}
					public void onLoading(long count, long current) {

					} 
					public void onSuccess(Object t) {
						String returnMsg = t.toString();
						JSONTokener jsonParser = new JSONTokener(returnMsg);
						try {
							JSONObject index = new JSONObject(jsonParser);
							int errCode = index.getInt("errno");
							if(errCode == 0)
							{
								// 用户信息
								JSONObject uidInfos = index.getJSONObject("errMsg"); 
								String uid =uidInfos.getString("uid"); 
								String skey =uidInfos.getString("skey"); 
								String username = uidInfos.getString("username");
								// 数据库操作
						        UserInfosV2 user = new UserInfosV2();
						        user.setUid(uid);
						        user.setSkey(skey);
						        user.setName(username);
						        user.setMobile(uidInfos.getString("mobile"));
						        user.setBirth(uidInfos.getString("birth"));
						        user.setEdu(uidInfos.getString("edu"));
						        user.setSchool(uidInfos.getString("school"));
						        user.setProfessional(uidInfos.getString("professional"));
						        String sex = uidInfos.getString("sex");
						        user.setSex(sex);

						        FinalDb db = FinalDb.create(Register1V2Activity.this);
						        db.deleteAll(UserInfosV2.class);
						        db.save(user);

								// A local dialog subclass: confirm closes any existing main
								// screen, starts a new MainActivity and finishes this screen,
								// while cancel only dismisses.
								class MyCustomDialog extends CustomDialog
								{
									public MyCustomDialog(Context context, int theme, int resLayout,
											Class<?> next) {
										super(context, theme, resLayout, next);
									}

									public void onClick(View v)
									{
										switch(v.getId())
										{
											case R.id.confirm_btn:
												dismiss();
												if (MainActivity.instance != null) MainActivity.instance.finish();
												Intent intent = new Intent();
												intent.setClass(Register1V2Activity.this, MainActivity.class);
												Register1V2Activity.this.startActivity(intent);
												Register1V2Activity.this.finish();
												break;
											case R.id.cancel_btn:
												dismiss();
												break;
										}
									}
								}
								MyCustomDialog dialog = new MyCustomDialog(Register1V2Activity.this, R.style.mystyle, R.layout.customdialog, MainActivity.class);
								dialog.setContent("提示！", "登录成功！", true);
								dialog.show();
							}else
							{
								String errMsg = index.getString("errMsg");
								CustomDialog dialog = new CustomDialog(Register1V2Activity.this, R.style.mystyle, R.layout.customdialog);
								dialog.setContent("提示！", errMsg, false);
								dialog.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The progress dialog is dismissed whether the reply succeeded, failed, or
						// could not be parsed.
						progressDialog.dismiss();
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						progressDialog.dismiss();
					}
				});
			}break;
			case MSG_AUTH_CANCEL : {
				progressDialog.dismiss();
			}break;
			case MSG_AUTH_ERROR : {
				// The message is set and then the dialog is dismissed at once.
				progressDialog.setMessage("登录操作出现错误");
				progressDialog.dismiss();
			}break;
			case MSG_AUTH_COMPLETE : {
				progressDialog.setMessage("登录成功，正在跳转..");
				progressDialog.dismiss();
			}break;
		}
		// Returning false for every message, including those handled above.
		return false;
	}
	
	public void onResume() {
		super.onResume();
		// StatWrapper is told of each resume here and of each pause in onPause.
		StatWrapper.onResume(this);
	}
	public void onPause() {
		super.onPause();
		StatWrapper.onPause(this);
	}
	/**
	 * Drives the send-code button during the 60-second wait after a code is sent.
	 */
	class TimeCount extends CountDownTimer{

        public TimeCount(long millisInFuture, long countDownInterval) {
             super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔   

        }

        @Override

        public void onFinish() { //计时完毕时触发

        	// When time runs out the button is relabelled and made clickable again.
        	checking.setText("重新验证");

        	checking.setClickable(true);

        }

        @Override

        public void onTick(long millisUntilFinished){  //计时过程显示

        	// Each tick keeps the button disabled and shows whole seconds left; for example 42500
        	// ms becomes 42 through integer division.
        	checking.setClickable(false);  

        	checking.setText(millisUntilFinished /1000+"秒");

        }

	}
}
