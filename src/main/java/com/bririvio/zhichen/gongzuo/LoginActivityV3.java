/*
 * Login screen with three routes: a mobile number and password, SMS or voice verification code
 * requests, and WeChat or QQ authorization through ShareSDK. Both the password route and the
 * third-party route post to server JSON endpoints. When "errno" is 0, each replaces every stored
 * UserInfosV2 row with one built from the "errMsg" object and shows a success dialog. The
 * third-party flow runs onClick, then authorize, then either cached credentials or the ShareSDK
 * callbacks, then UIHandler messages, and ends in handleMessage. That flow shares the static
 * userId, token and username fields and the progressDialog created in onClick.
 */
package com.bririvio.zhichen.gongzuo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.bririvio.zhichen.gongzuo.lib.ToolUtil;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivityV3 extends FinalActivity implements Handler.Callback,View.OnClickListener,PlatformActionListener{
	/**
	 * Send-code button; TimeCount drives its label and clickability during the countdown.
	 */
	private Button checking;
	private ProgressBar onloading;
	/**
	 * Overlay shown together with onloading while the password login request is pending, and
	 * hidden again in both its success and failure callbacks.
	 */
	private FrameLayout mask;
	/**
	 * Recreated on every platform button click and then used by each handleMessage case that
	 * updates or dismisses it.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Static handle to the current screen, assigned in onCreate after the listeners are set up.
	 */
	public static LoginActivityV3 instance=null;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ShareSDK is initialized here, before onClick creates any Wechat or QQ platform object.
        ShareSDK.initSDK(this);
        setContentView(R.layout.login_v3);
        LinearLayout back=(LinearLayout) this.findViewById(R.id.back_layout);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LoginActivityV3.this.finish();
			}
		});
        checking=(Button) this.findViewById(R.id.send_code);
        // Must exist before the send-code listener runs, since that listener starts it. It runs
        // 60000 ms with 1000 ms ticks; a tick at 42500 ms left shows "42秒".
        time=new TimeCount(60000, 1000);
        checking.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			AjaxParams params=new AjaxParams();
			EditText mobile=(EditText) LoginActivityV3.this.findViewById(R.id.login_mobile);
			// An empty number only shows a dialog; no request is sent and the countdown does not
			// start.
			if(mobile.getText().toString().equals("")){
				final CustomDialog  dialog = new CustomDialog(LoginActivityV3.this,R.style.mystyle, R.layout.customdialog);
				dialog.setContent("提示！", "手机号不能为空", false);
				dialog.show();
			}else{
				params.put("mobile",mobile.getText().toString());
				// The countdown starts before the reply arrives, so the button is disabled at
				// once, even if the request later fails.
				time.start();
				FinalHttp fh=new FinalHttp();
				fh.post("https://app.jobportal.example/json.php?mod=user&act=sendSmsByLoginV2", params, new AjaxCallBack(){
					@Override
				    public void onStart() {
				        }
					 @Override
					 public void onLoading(long count, long current) {
			                     }
					 @Override
					    public void onSuccess(Object obj) { 
						 String returnMsg=obj.toString();
							JSONTokener jsonParser = new JSONTokener(returnMsg);
							JSONObject index;
							try {
								index = new JSONObject(jsonParser);
								// This endpoint reports its status in "errCode", while the login
								// endpoints use "errno".
								int errCode=index.getInt("errCode");
								// On an error the server message is shown and the timer is reset:
								// cancel stops the ticks, and calling onFinish directly restores
								// the retry text and re-enables the button.
								if(errCode!=0){
									String errMsg=index.getString("errMsg");
									final CustomDialog  dialog = new CustomDialog(LoginActivityV3.this,R.style.mystyle, R.layout.customdialog);
									dialog.setContent("提示！", errMsg, false);
									dialog.show();
									time.cancel();
									time.onFinish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} 
					    }
			});
			}
			
			}
		});
        WindowManager wm=this.getWindowManager();
		int width=wm.getDefaultDisplay().getWidth();
		int height=wm.getDefaultDisplay().getHeight();
        onloading=(ProgressBar) this.findViewById(R.id.onloading);
	    RelativeLayout.LayoutParams onloadLp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // Offsets the spinner's top-left corner 40 px up and left of the screen centre; for a
	    // 1080x1920 display the margins are 500 and 920.
	    onloadLp.setMargins(width/2-40, height/2-40, 0, 0);
	    onloading.setLayoutParams(onloadLp);
        mask=(FrameLayout) this.findViewById(R.id.mask);
        // Both platform buttons are handled by this activity's own onClick.
        this.findViewById(R.id.wx_login).setOnClickListener(this);
		this.findViewById(R.id.qq_login).setOnClickListener(this);
		instance=this;
		
		View register=this.findViewById(R.id.register);
		register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.setClass(LoginActivityV3.this, Register1V3Activity.class);
				startActivity(intent);
				// Finishing after starting registration keeps this screen off the back stack.
				finish();
				
			}
		});
       
        TextView forgetPwd=(TextView)this.findViewById(R.id.forget_pwd);
        forgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AjaxParams params=new AjaxParams();
				EditText mobile=(EditText) LoginActivityV3.this.findViewById(R.id.login_mobile);
				if(mobile.getText().toString().equals("")){
					final CustomDialog  dialog = new CustomDialog(LoginActivityV3.this,R.style.mystyle, R.layout.customdialog);
					dialog.setContent("提示！", "手机号不能为空", false);
					dialog.show();
				}else{
					params.put("mobile",mobile.getText().toString());
						// The voice-code request is sent only when ToolUtil.clickLimit() returns
						// true.
						if(ToolUtil.clickLimit()){
							FinalHttp fh=new FinalHttp();
							fh.post("https://app.jobportal.example/json.php?mod=user&act=sendVoiceByLoginV2", params, new AjaxCallBack(){
								@Override
								public void onStart() {
							        }
								 @Override
								 public void onLoading(long count, long current) {
						                     }
								 @Override
								    public void onSuccess(Object obj) { 
									 String returnMsg=obj.toString();
										JSONTokener jsonParser = new JSONTokener(returnMsg);
										JSONObject index;
										try {
											index = new JSONObject(jsonParser);
											int errCode=index.getInt("errCode");
											// The server's "errMsg" is shown for every parsed
											// reply, whatever its code, so the success wording
											// also comes from the server.
											String errMsg=index.getString("errMsg");
											final CustomDialog  dialog = new CustomDialog(LoginActivityV3.this,R.style.mystyle, R.layout.customdialog);
											dialog.setContent("提示！", errMsg, false);
											dialog.show();
										} catch (JSONException e) {
											e.printStackTrace();
										} 
								    }
							});
						}
					}
				}
			});
        View submit=this.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This handler has no empty-field check; the server decides whether the
				// credentials are valid.
				EditText mobile=(EditText) LoginActivityV3.this.findViewById(R.id.login_mobile);
				EditText password=(EditText) LoginActivityV3.this.findViewById(R.id.login_password);
				AjaxParams params=new AjaxParams();
				params.put("mobile",mobile.getText().toString());
				params.put("password",password.getText().toString());
				// The spinner and mask appear only for requests that pass clickLimit.
				if(ToolUtil.clickLimit()){
					onloading.setVisibility(View.VISIBLE);
					mask.setVisibility(View.VISIBLE);
					FinalHttp fh=new FinalHttp();
					fh.post("https://app.jobportal.example/json.php?mod=user&act=loginV2", params, new AjaxCallBack(){
						@Override
						public void onStart() {
					        }
						 @Override
						 public void onLoading(long count, long current) {
				                     }
						 @Override
						    public void onSuccess(Object obj) { 
							 String returnMsg=obj.toString();
								JSONTokener jsonParser = new JSONTokener(returnMsg);
								JSONObject index;
								try {
									index = new JSONObject(jsonParser);
									// The status is read from "errno". On 0, "errMsg" holds a user
									// object (uid, skey, username, mobile, birth, edu, school,
									// professional, scores, sex) rather than text.
									int errCode=index.getInt("errno");
									if(errCode==0){
										JSONObject uidInfos=index.getJSONObject("errMsg");
										String uid=uidInfos.getString("uid");
										String skey=uidInfos.getString("skey");
										String username=uidInfos.getString("username");
										String mobile=uidInfos.getString("mobile");
										String birth=uidInfos.getString("birth");
										String edu=uidInfos.getString("edu");
										String school=uidInfos.getString("school");
										String professional=uidInfos.getString("professional");
										UserInfosV2 user=new UserInfosV2();
										user.setUid(uid);
										user.setSkey(skey);
										user.setName(username);
										user.setMobile(mobile);
										user.setBirth(birth);
										user.setEdu(edu);
										user.setSchool(school);
										user.setProfessional(professional);
										user.setScores(uidInfos.getString("scores"));
										String sex=uidInfos.getString("sex");
										user.setSex(sex);
										// deleteAll runs before save, so the table ends up holding
										// just the newly logged-in user.
										FinalDb db=FinalDb.create(LoginActivityV3.this);
										 db.deleteAll(UserInfosV2.class);
										db.save(user);
										// Cancel only closes the dialog. Confirm refreshes three
										// fragments through MainActivityV2.instance and closes
										// this screen, so that instance and its fragments must
										// already exist.
										final CustomDialog  dialog = new CustomDialog(LoginActivityV3.this,R.style.mystyle, R.layout.customdialog,MainActivity.class){

											@Override
											public void onClick(View v) {
												switch(v.getId()){
												case R.id.cancel_btn:
													dismiss();
													break;
												case R.id.confirm_btn:
													dismiss();
													MainActivityV2.instance.homeFragment.setLoginStatus();
													MainActivityV2.instance.myFragmentV2.setLoginStatus();
													MainActivityV2.instance.checkOnFragmentV2.setLoginInfo();
													LoginActivityV3.this.finish();
													break;
												}
											}
											
										};
										dialog.setContent("提示！", "登录成功！", true);
										dialog.show();
									}else{
										String errMsg=index.getString("errMsg");
										final CustomDialog  dialog = new CustomDialog(LoginActivityV3.this,R.style.mystyle, R.layout.customdialog);
										dialog.setContent("提示！", errMsg, false);
										dialog.show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							// Runs after the success branch, the error branch and a JSON exception
							// alike, so the overlay is always cleared once a reply arrives.
							onloading.setVisibility(View.INVISIBLE);
							mask.setVisibility(View.INVISIBLE);
					    }
						 @Override
						    public void onFailure(Throwable t, int errorNo,
						                    String strMsg) {
							 	// Transport failures show a toast instead of a dialog and clear
							 	// the overlay.
							 	Toast.makeText(LoginActivityV3.this, "网络不通,请检查网络", Toast.LENGTH_SHORT).show();
							 	onloading.setVisibility(View.INVISIBLE);
								mask.setVisibility(View.INVISIBLE);
							 }
				});
				}
				
				}
		});
       
    }
	/*
	 *TimeCount时间倒计时
	 */
	private TimeCount time;
	/**
	 * Countdown that locks the send-code button and shows the remaining seconds; the SMS error
	 * path also calls onFinish directly to unlock it early.
	 */
	class TimeCount extends CountDownTimer{
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {                             //计时完毕时触发
        	LoginActivityV3.this.checking.setText("重新验证");
        	checking.setClickable(true);
        }
        @Override
        public void onTick(long millisUntilFinished){        //计时过程显示
        	// Disabled again on every tick, so the button stays locked for the whole countdown.
        	checking.setClickable(false);
        	LoginActivityV3.this.checking.setText(millisUntilFinished /1000+"秒");
        }
    }
	/**平台授权**/
	@Override
	public void onClick(View v) {
		// A new non-cancelable spinner is built for each click. authorize runs before show(), and
		// any messages it queues through UIHandler are handled later in handleMessage.
		progressDialog =new ProgressDialog(LoginActivityV3.this,ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setTitle("求才网");
		progressDialog.setMessage("正在跳转登录操作…");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		switch(v.getId()) {
		case R.id.wx_login: {
			authorize(new Wechat(this));
			progressDialog.show();
		} break;
		case R.id.qq_login: {
			authorize(new QQ(this));
			progressDialog.show();
		}break;
		}
	}
	/**
	 * When the platform already holds a valid authorization and a non-empty user id, the cached
	 * nickname and token are reused and login is queued straight away. Otherwise this activity
	 * becomes the listener, SSO is turned off, and showUser requests the profile, which reports
	 * back through onComplete, onError or onCancel.
	 */
	private void authorize(Platform plat) {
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
		plat.setPlatformActionListener(this);
		plat.SSOSetting(false);
		plat.showUser(null);
	}
	/**
	 * Written by authorize, onComplete and login, and read by the MSG_LOGIN case of handleMessage
	 * when it builds its request.
	 */
	public static String userId;
	public static String token;
	public static String username;
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// Only user-info results are acted on; any other action is ignored here.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			username=platform.getDb().get("nickname");
			token=platform.getDb().getToken();
			// Captures the nickname and token first, so the MSG_LOGIN request can read them.
			login(platform.getName(), platform.getDb().getUserId(), res);
		}
	}
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		// The stack trace is printed for every action, not just user-info requests.
		t.printStackTrace();
	}
	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}
	/**
	 * Stores the id in the static field and queues MSG_LOGIN with the platform name as obj, which
	 * handleMessage sends as "user_type".
	 */
	private void login(String plat, String userId, HashMap<String, Object> userInfo) {
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = plat;
		LoginActivityV3.userId=userId;
		UIHandler.sendMessage(msg, this);
	}
	/**
	 * Message codes passed through UIHandler; each one selects a case in handleMessage.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR= 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		// No work is done here; the MSG_LOGIN message queued right after it performs the server
		// login.
		case MSG_USERID_FOUND: {
		}
		break;
		case MSG_LOGIN: {
		progressDialog.setMessage("登录成功，正在跳转..");
		AjaxParams params=new AjaxParams();
		// The request pairs the platform name with the openid, nickname and token captured by
		// authorize or onComplete.
		params.put("user_type", msg.obj.toString());
		params.put("openid", userId);
		params.put("username",username);
		params.put("token",token);
		FinalHttp fh=new FinalHttp();
		fh.post("https://app.jobportal.example/json.php?mod=user&act=loginByother", params, new AjaxCallBack(){
				@Override
			    public void onStart() {
			        }
				 @Override
				 public void onLoading(long count, long current) {
		                     }
				 @Override
				    public void onSuccess(Object obj) {
					 String returnMsg=obj.toString();
						JSONTokener jsonParser = new JSONTokener(returnMsg);
						JSONObject index;
						try {
							index = new JSONObject(jsonParser);
							// The same reply shape as the password login: "errno" holds the status
							// and, on 0, "errMsg" holds the user object.
							int errCode=index.getInt("errno");
							if(errCode==0){
								JSONObject uidInfos=index.getJSONObject("errMsg");
								String uid=uidInfos.getString("uid");
								String skey=uidInfos.getString("skey");
								String username=uidInfos.getString("username");
								String mobile=uidInfos.getString("mobile");
								String birth=uidInfos.getString("birth");
								String edu=uidInfos.getString("edu");
								String school=uidInfos.getString("school");
								String professional=uidInfos.getString("professional");
								UserInfosV2 user=new UserInfosV2();
								user.setUid(uid);
								user.setSkey(skey);
									user.setName(username);
								user.setMobile(mobile);
								user.setBirth(birth);
								user.setEdu(edu);
								user.setSchool(school);
								user.setProfessional(professional);
								user.setScores(uidInfos.getString("scores"));
								String sex=uidInfos.getString("sex");
								user.setSex(sex);
								FinalDb db=FinalDb.create(LoginActivityV3.this);
								// The stored user is replaced in the same way as in the password
								// login.
								db.deleteAll(UserInfosV2.class);
								db.save(user);
								final CustomDialog  dialog = new CustomDialog(LoginActivityV3.this,R.style.mystyle, R.layout.customdialog,MainActivityV2.class){
									@Override
									public void onClick(View v) {
										switch(v.getId()){
										case R.id.cancel_btn:
											dismiss();
											break;
										case R.id.confirm_btn:
											dismiss();
											MainActivityV2.instance.homeFragment.setLoginStatus();
											MainActivityV2.instance.myFragmentV2.setLoginStatus();
											MainActivityV2.instance.checkOnFragmentV2.setLoginInfo();
											LoginActivityV3.this.finish();
											break;
										}
									}
									
								};
								dialog.setContent("提示！", "登录成功！", true);
								dialog.show();
							}else{
								String errMsg=index.getString("errMsg");
								final CustomDialog  dialog = new CustomDialog(LoginActivityV3.this,R.style.mystyle, R.layout.customdialog);
								dialog.setContent("提示！", errMsg, false);
								dialog.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					// The spinner closes after every reply that reaches this callback, whether it
					// is a success, a server error or malformed JSON.
					progressDialog.dismiss();
			    }

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A transport failure just closes the spinner, with no message to the user.
				progressDialog.dismiss();
			}
		});
		}
		break;
		case MSG_AUTH_CANCEL: {
			progressDialog.dismiss();
		}
		break;
		case MSG_AUTH_ERROR: {
			// The message is set and then dismissed immediately, so it has little time to be seen.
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
		// Returning false after every case reports the message as not consumed.
		return false;
	}
	@Override
    public void onResume() {
        super.onResume();
        // StatWrapper receives paired onResume and onPause calls from this screen's lifecycle.
        StatWrapper.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        StatWrapper.onPause(this);
    }
   
}
