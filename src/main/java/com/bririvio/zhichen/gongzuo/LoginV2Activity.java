/*
 * Runs a login screen with two routes: mobile number plus password or SMS code, and third-party
 * sign-in through ShareSDK with the Wechat or QQ platform. Each server call is an asynchronous
 * FinalHttp post whose JSON reply is parsed in its callback. A successful login replaces the
 * stored UserInfosV2 row through FinalDb and shows a dialog whose confirm button reopens
 * MainActivity. On the third-party route, authorize or onComplete fill the static token, userId
 * and username fields. They then queue MSG_LOGIN through UIHandler, and handleMessage reads those
 * fields to post the loginByother request, so the fields must be set before that message is
 * handled.
 */
package com.bririvio.zhichen.gongzuo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class LoginV2Activity extends FinalActivity implements Handler.Callback, OnClickListener,PlatformActionListener {

    /**
     * Message codes that the platform callbacks send through UIHandler and that handleMessage
     * switches on; each value must stay distinct.
     */
    private static final int MSG_USERID_FOUND = 1;
    private static final int MSG_LOGIN = 2;
    private static final int MSG_AUTH_CANCEL = 3;
    private static final int MSG_AUTH_ERROR= 4;
    private static final int MSG_AUTH_COMPLETE = 5;
    private Button checking;
    /**
     * Set to the live activity in onCreate so other code can reach this screen.
     */
    public static LoginV2Activity instance=null;
	private ProgressBar onloading;
	private FrameLayout mask;
	/**
	 * Static so that values written in authorize or onComplete are still there when handleMessage
	 * builds the third-party login request.
	 */
	public static String token;
	public static String userId;
	public static String username;
	/**
	 * Made again on every Wechat or QQ click; it cannot be cancelled by the user, so only the
	 * handleMessage branches close it.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Countdown for the send-code button, started only after the server accepts an SMS request.
	 */
	private TimeCount time;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ShareSDK.initSDK(this);
        this.setContentView(R.layout.login_v2);
		ImageView back=(ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LoginV2Activity.this.finish();
			}
		});
		checking = (Button) this.findViewById(R.id.send_code);
		// Sixty seconds in one-second steps, so the button stays disabled for about a minute after
		// a code is sent.
		time = new TimeCount(60000, 1000);
		checking.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AjaxParams params = new AjaxParams();
				EditText mobile =(EditText) LoginV2Activity.this.findViewById(R.id.login_mobile);
				params.put("mobile", mobile.getText().toString());
				FinalHttp fh = new FinalHttp();
				// Sends the entered mobile number as it is, with no local check, so an empty field
				// is left for the server to reject.
				fh.post("https://app.jobsite.example/json.php?mod=user&act=sendSmsByLoginV2", params,new AjaxCallBack() {

					@Override
					public void onStart() {
					}
					@Override
					public void onLoading(long count, long current) {}

					@Override
					public void onSuccess(Object t) {
						String returnMsg = t.toString();
						JSONTokener jsonParser = new JSONTokener(returnMsg);
						JSONObject index = null;
						try {
							index = new JSONObject(jsonParser);
							// This endpoint reports status under "errCode"; zero starts the
							// countdown, and any other value shows the server's "errMsg" text in a
							// dialog.
							int errCode = index.getInt("errCode");
							if (errCode == 0) {
								time.start();
							}else {
								String errMsg = index.getString("errMsg");
								CustomDialog dialog = new CustomDialog(LoginV2Activity.this, R.style.mystyle,
										R.layout.customdialog);
								dialog.setContent("提示！",errMsg,false);
								dialog.show();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				});
			}
		});
		WindowManager wm = this.getWindowManager();
		// Display size in pixels, used below to place the loading spinner near the screen centre.
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		onloading=(ProgressBar) this.findViewById(R.id.onloading);
		RelativeLayout.LayoutParams onloadLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Puts the spinner's top-left corner 40 px left of and above the centre; on a 1080x1920
        // screen the margins come to 500 and 920.
        onloadLp.setMargins(width/2-40, height/2-40, 0, 0);
        onloading.setLayoutParams(onloadLp);
        mask=(FrameLayout) this.findViewById(R.id.mask);
        findViewById(R.id.wx_login).setOnClickListener(this);
        findViewById(R.id.qq_login).setOnClickListener(this);
    	instance=this;
    	View register=this.findViewById(R.id.tab_register);
    	register.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				// Opens registration and closes this screen, so Back from there does not return to
				// login.
				intent.setClass(LoginV2Activity.this, Register1V2Activity.class);
				LoginV2Activity.this.startActivity(intent);
				LoginV2Activity.this.finish();
			}
		});
    	TextView forgetPwd=(TextView) this.findViewById(R.id.forget_pwd);
    	forgetPwd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AjaxParams params = new AjaxParams();
				EditText mobile =(EditText) LoginV2Activity.this.findViewById(R.id.login_mobile);
				params.put("mobile", mobile.getText().toString());
				FinalHttp fh = new FinalHttp();
				// Requests a voice code for the entered number with the same parameters as the SMS
				// request.
				fh.post("https://app.jobsite.example/json.php?mod=user&act=sendVoiceByLoginV2", params,new AjaxCallBack() {

					@Override
					public void onStart() {
					}
					@Override
					public void onLoading(long count, long current) {}

					@Override
					public void onSuccess(Object t) {
						String returnMsg = t.toString();
						JSONTokener jsonParser = new JSONTokener(returnMsg);
						JSONObject index = null;
						try {
							index = new JSONObject(jsonParser);
							// The code is read but not checked, so the dialog shows "errMsg"
							// whether the request succeeded or failed; a missing "errCode" key
							// still throws and skips the dialog.
							index.getInt("errCode");
							String errMsg = index.getString("errMsg");
							CustomDialog dialog = new CustomDialog(LoginV2Activity.this, R.style.mystyle,
									R.layout.customdialog);
							dialog.setContent("提示！",errMsg,false);
							dialog.show();
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				});
			}
		});
    	View submit=this.findViewById(R.id.submit);
    	submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				EditText mobile =(EditText) LoginV2Activity.this.findViewById(R.id.login_mobile);
				EditText password=(EditText) LoginV2Activity.this.findViewById(R.id.login_password);
				AjaxParams params = new AjaxParams();
				params.put("mobile", mobile.getText().toString());
				params.put("password", password.getText().toString());
				FinalHttp fh = new FinalHttp();
				fh.post("https://app.jobsite.example/json.php?mod=user&act=loginV2", params,new AjaxCallBack() {

					@Override
					public void onStart() {
						// Shows the spinner and the mask while the request runs; onSuccess and
						// onFailure both hide them again.
						onloading.setVisibility(View.VISIBLE);
						mask.setVisibility(View.VISIBLE);
					}
					@Override
					public void onLoading(long count, long current) {}

					@Override
					public void onSuccess(Object t) {
						String returnMsg = t.toString();
						JSONTokener jsonParser = new JSONTokener(returnMsg);
						JSONObject index = null;
						try {
							index = new JSONObject(jsonParser);
							// The login endpoints report status under "errno", and on success the
							// user record sits in the "errMsg" object rather than a message
							// string.
							int errCode = index.getInt("errno");
							if (errCode == 0) {
									JSONObject uidInfos = index.getJSONObject("errMsg");
									// Any missing field makes getString throw before anything is
									// saved; the catch below then only logs, and no dialog
									// appears.
									String uid = uidInfos.getString("uid");
									String skey = uidInfos.getString("skey");
									String username = uidInfos.getString("username");
									String mobile=uidInfos.getString("mobile");
									String	birth=uidInfos.getString("birth");
									String edu=uidInfos.getString("edu");
									String school=uidInfos.getString("school");
									String professional=uidInfos.getString("professional");
								
									UserInfosV2 user = new UserInfosV2();
									user.setUid(uid);
									user.setSkey(skey);
									user.setName(username);
									user.setMobile(mobile);
									user.setBirth(birth);
									user.setEdu(edu);
									user.setSchool(school);
									user.setProfessional(professional);
									String sex = uidInfos.getString("sex");
									user.setSex(sex);
									FinalDb db=FinalDb.create(LoginV2Activity.this);
									// Clearing the table before saving keeps at most one stored
									// user, the one that just logged in.
									db.deleteAll(UserInfosV2.class);
									db.save(user);
									// Local dialog subclass so that confirm can reach this
									// activity: it finishes any open MainActivity, starts a new
									// one and closes this screen, while cancel only closes the
									// dialog.
									class MyCustomDialog extends CustomDialog{
										public MyCustomDialog(Context context, int theme,
												int resLayout, Class<?> next) {
											super(context, theme, resLayout, next);
										}
										@Override
										public void onClick(View v){
											switch (v.getId()) {
											case R.id.confirm_btn:
												this.dismiss();
												if (MainActivity.instance != null) MainActivity.instance.finish();
												Intent intent=new Intent();
												intent.setClass(LoginV2Activity.this, MainActivity.class);
												LoginV2Activity.this.startActivity(intent);
												LoginV2Activity.this.finish();
												break;
											case R.id.cancel_btn:
												this.dismiss();
												break;
											}
										}
									}
									MyCustomDialog dialog = new MyCustomDialog(LoginV2Activity.this, R.style.mystyle,
											R.layout.customdialog,MainActivity.class);
									dialog.setContent("提示！","登录成功！",true);
									dialog.show();
								
							}else {
								String errMsg = index.getString("errMsg");
								CustomDialog dialog = new CustomDialog(LoginV2Activity.this, R.style.mystyle,
										R.layout.customdialog);
								dialog.setContent("提示！",errMsg,false);
								dialog.show();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// Runs after both the success and the error branch, and also after a parse
						// failure, so the spinner never stays up once a reply arrives.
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
		});
    }
	@Override
	public void onClick(View v) {
		Platform plat = null;
		// Built before the switch, so a click on any other registered view creates a dialog but
		// never shows it.
		progressDialog = new ProgressDialog(LoginV2Activity.this,ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setTitle("招聘助手");
        progressDialog.setMessage("正在跳转登录操作…");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        switch (v.getId()) {
			case R.id.wx_login:
				  plat = new Wechat(this);
				  // authorize runs before show(); the resulting messages go through UIHandler and
				  // are handled later in handleMessage, which closes this dialog.
				  authorize(plat);
				  progressDialog.show();
				  break;
			case R.id.qq_login:
				  plat = new QQ(this);
				  authorize(plat);
				  progressDialog.show();
				  break;
		}		
	}
	private void authorize(Platform plat) {
        // A platform that already holds a session with a non-empty user id skips the authorization
        // screen and logs in with the cached nickname and token.
        if (plat.isValid()) {
            String userId = plat.getDb().getUserId();
            if (!TextUtils.isEmpty(userId)) {
            	UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
            	username=plat.getDb().get("nickname");
            	token=plat.getDb().getToken();
                login(plat.getName(), userId, null);
                return;
            }
        }
        // Otherwise the result of showUser(null) arrives in onComplete, onError or onCancel
        // through this listener.
        plat.setPlatformActionListener(this);
		plat.SSOSetting(false);
		plat.showUser(null);
	}
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// Only the user-info action is handled; a result for any other action is ignored.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
            username=platform.getDb().get("nickname");
            token=platform.getDb().getToken();
            // The raw user-info map is passed along, but login reads only the platform name and
            // user id.
            login(platform.getName(), platform.getDb().getUserId(), res);
		}
	}
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
        // Runs for every action, not only the user-info one.
        t.printStackTrace();
	}
	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}
	private void login(String plat, String userId, HashMap<String, Object> userInfo) {
        Message msg = new Message();
        msg.what = MSG_LOGIN;
        // The platform name rides in the message and becomes the "user_type" parameter in
        // handleMessage.
        msg.obj = plat;
        // Stored statically because the message carries only the platform name, and handleMessage
        // reads the id from this field.
        LoginV2Activity.userId=userId;
        UIHandler.sendMessage(msg, this);
    }
	 @Override
	    public boolean handleMessage(Message msg) {
		 switch(msg.what) {
	        case MSG_USERID_FOUND: {
	        }
	        break;
	        
	        case MSG_LOGIN: {
	        	progressDialog.setMessage("登录成功，正在跳转..");	   
	        	AjaxParams params = new AjaxParams();
				params.put("user_type", msg.obj.toString());
				params.put("openid",userId);
				// username and token were taken from the platform database just before login was
				// called, on either the cached path or the onComplete path.
				params.put("username",username);
				params.put("token",token);
				FinalHttp fh = new FinalHttp();
				fh.post("https://app.jobsite.example/json.php?mod=user&act=loginByother", params,new AjaxCallBack() {

					@Override
					public void onStart() {
					}
					@Override
					public void onLoading(long count, long current) {}

					@Override
					public void onSuccess(Object t) {
						String returnMsg = t.toString();
						JSONTokener jsonParser = new JSONTokener(returnMsg);
						JSONObject index = null;
						try {
							index = new JSONObject(jsonParser);
							int errCode = index.getInt("errno");
							if (errCode == 0) {
									JSONObject uidInfos = index.getJSONObject("errMsg");
									String uid = uidInfos.getString("uid");
									String skey = uidInfos.getString("skey");
									String username = uidInfos.getString("username");
									String mobile=uidInfos.getString("mobile");
									String	birth=uidInfos.getString("birth");
									String edu=uidInfos.getString("edu");
									String school=uidInfos.getString("school");
									String professional=uidInfos.getString("professional");
								
									UserInfosV2 user = new UserInfosV2();
									user.setUid(uid);
									user.setSkey(skey);
									user.setName(username);
									user.setMobile(mobile);
									user.setBirth(birth);
									user.setEdu(edu);
									user.setSchool(school);
									user.setProfessional(professional);
									String sex = uidInfos.getString("sex");
									user.setSex(sex);
									FinalDb db=FinalDb.create(LoginV2Activity.this);
									db.deleteAll(UserInfosV2.class);
									db.save(user);
									class MyCustomDialog extends CustomDialog{
										public MyCustomDialog(Context context, int theme,
												int resLayout, Class<?> next) {
											super(context, theme, resLayout, next);
										}
										@Override
										public void onClick(View v){
											switch (v.getId()) {
											case R.id.confirm_btn:
												this.dismiss();
												if (MainActivity.instance != null) MainActivity.instance.finish();
												Intent intent=new Intent();
												intent.setClass(LoginV2Activity.this, MainActivity.class);
												LoginV2Activity.this.startActivity(intent);
												LoginV2Activity.this.finish();
												break;
											case R.id.cancel_btn:
												this.dismiss();
												break;
											}
										}
									}
									MyCustomDialog dialog = new MyCustomDialog(LoginV2Activity.this, R.style.mystyle,
											R.layout.customdialog,MainActivity.class);
									dialog.setContent("提示！","登录成功！",true);
									dialog.show();
								
							}else {
								String errMsg = index.getString("errMsg");
								CustomDialog dialog = new CustomDialog(LoginV2Activity.this, R.style.mystyle,
										R.layout.customdialog);
								dialog.setContent("提示！",errMsg,false);
								dialog.show();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// The progress dialog is closed whether the server accepted the login or
						// not, and also after a parse failure.
						progressDialog.dismiss();
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						progressDialog.dismiss();
					}
				});
	        }
	        break;
	        // The cancel, error and complete branches each close the progress dialog, so none of
	        // them leaves the non-cancellable spinner on screen.
	        case MSG_AUTH_CANCEL: {
	        	progressDialog.dismiss();
	        }
	        break;
	        case MSG_AUTH_ERROR: {
	        	progressDialog.setMessage("登录操作出现错误");
	        	progressDialog.dismiss();
	        }
	        break;
	        case MSG_AUTH_COMPLETE: {
	        	progressDialog.setMessage("登录成功，正在跳转..");
	        	progressDialog.dismiss();
	        }
	        break;
	        }
	        // Returning false lets the Handler's own handleMessage also see the message after this
	        // one.
	        return false;
	    }
	 @Override
		public void onResume() {
			super.onResume();
			// Passes each resume and pause to StatWrapper so that the two calls stay paired.
			StatWrapper.onResume(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			StatWrapper.onPause(this);
		}
	 /**
	  * Inner class so that its ticks can update the send-code button directly.
	  */
	 class TimeCount extends CountDownTimer {
	        public TimeCount(long millisInFuture, long countDownInterval) {
	            super(millisInFuture, countDownInterval);
	        }// 参数依次为总时长,和计时的时间间隔
				@Override
				public void onFinish() {// 计时完毕时触发
					checking.setText("重新验证");
					checking.setClickable(true);
				}
				@Override
				public void onTick(long millisUntilFinished) {// 计时过程显示
					checking.setClickable(false);
					// Whole seconds left by integer division: 59400 ms shows as 59, and the button
					// stays unclickable until onFinish.
					checking.setText(millisUntilFinished / 1000 + "秒");
				}
	 }
}
