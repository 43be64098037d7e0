/*
 * Registers a user by mobile number: it asks the server to send an SMS or voice verification code,
 * then passes the typed number and code on to Register2V3Activity. It also offers WeChat and QQ
 * sign-in through ShareSDK, with this flow: onClick shows a spinner and calls authorize; the
 * platform's callbacks post messages through UIHandler back to handleMessage; login posts
 * MSG_LOGIN, whose handler sends the account to the server and stores the returned profile. The
 * static userId, username and token fields carry data from the platform callbacks to the MSG_LOGIN
 * handler, so they must be set before that message is handled. A TimeCount timer locks the
 * send-code button for 60 seconds after each request.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class Register1V3Activity extends FinalActivity implements Handler.Callback, OnClickListener, PlatformActionListener{
	/**
	 * Set to the most recently created instance in onCreate, so other classes can reach this
	 * screen statically.
	 */
	public static Register1V3Activity instance= null;
	private Button checking;
	private TimeCount time;
	private FrameLayout mask;
	private ProgressBar onloading;
	public ProgressDialog progressDialog;
	/**
	 * Message codes posted through UIHandler and dispatched in handleMessage; MSG_USERID_FOUND has
	 * no case there, so posting it changes nothing.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR= 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	/**
	 * Written by authorize, onComplete and login, and read by the MSG_LOGIN branch of
	 * handleMessage when it builds the server request.
	 */
	public static String userId;
	public static String username;
	public static String token;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始化ShareSDK
		 ShareSDK.initSDK(this);
		setContentView(R.layout.register_1_v3);
		LinearLayout back = (LinearLayout) findViewById(R.id.back_layout);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent= new Intent();
				intent.setClass(Register1V3Activity.this, LoginActivityV3.class);
				startActivity(intent);
				Register1V3Activity.this.finish();
			}
		});
		checking = (Button) this.findViewById(R.id.send_code);
		// The timer runs for 60000 ms in steps of 1000 ms, so the button text counts down in
		// seconds before onFinish unlocks it.
		time = new TimeCount(60000, 1000);
		checking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AjaxParams params = new AjaxParams();
				EditText mobile = (EditText)findViewById(R.id.login_mobile);
				if(mobile.getText().toString().equals("")){
					CustomDialog dialog=new CustomDialog(Register1V3Activity.this,R.style.mystyle,R.layout.customdialog);
					dialog.setContent("提示！", "手机号不能为空",false);
					dialog.show();
				}else{
					params.put("mobile", mobile.getText().toString());
					// The countdown starts before the request is sent, so the button stays locked
					// even if no reply arrives.
					time.start();
					FinalHttp fh = new FinalHttp();
					fh.post("https://app.jobsite.example/json.php?mod=user&act=sendSms", params, new AjaxCallBack() {
						@Override
						public void onStart() {
						}
						@Override
						public void onLoading(long count, long current) {
						}
					   @Override
					    public void onSuccess(Object t) {
					    	String  returnMsg = t.toString();//返回结果为json串
					    	//解析JSON
					    	JSONTokener jsonParser = new JSONTokener(returnMsg);  
					    	try {
								JSONObject index = new JSONObject(jsonParser);
								int errCode = index.getInt("errCode");
								// An errCode of 0 shows nothing and lets the countdown keep
								// running.
								if(errCode != 0){
									String errMsg = index.getString("errMsg");
									CustomDialog dialog = new CustomDialog(Register1V3Activity.this,R.style.mystyle,R.layout.customdialog);
									dialog.setContent("提示！", errMsg,false);
									dialog.show();
									// cancel alone does not call onFinish, so onFinish is called
									// by hand to unlock the button at once.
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
		//获取屏幕的宽高
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		onloading = (ProgressBar)findViewById(R.id.onloading);
		RelativeLayout.LayoutParams onloadLp=new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Offsets the spinner's top-left corner 40 pixels up and left of the screen centre; for
		// example, a 1080x1920 screen gives margins of 500 and 920.
		onloadLp.setMargins(width/2-40, height/2-40, 0, 0);
		onloading.setLayoutParams(onloadLp);
		mask = (FrameLayout)findViewById(R.id.mask);
		instance = this;
		// Both social buttons go to this activity's own onClick(View), which chooses the platform
		// by view id.
		findViewById(R.id.wx_login).setOnClickListener(this);
		findViewById(R.id.qq_login).setOnClickListener(this);
		TextView forgetPwd = (TextView) findViewById(R.id.forget_pwd);
		forgetPwd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AjaxParams params = new AjaxParams();
				EditText mobile = (EditText)findViewById(R.id.login_mobile);
				if(mobile.getText().toString().equals("")){
					CustomDialog dialog=new CustomDialog(Register1V3Activity.this,R.style.mystyle,R.layout.customdialog);
					dialog.setContent("提示！", "手机号不能为空",false);
					dialog.show();
				}else{
					params.put("mobile", mobile.getText().toString());
					 // The voice-code request is sent only when ToolUtil.clickLimit() returns
					 // true; otherwise the click does nothing.
					 if(ToolUtil.clickLimit()){
		                	FinalHttp fh = new FinalHttp();
		    				fh.post("https://app.jobsite.example/json.php?mod=user&act=sendVoiceByRegisterV2", params, new AjaxCallBack() {
		    					@Override
		    					public void onStart() {
		    					}
		    					@Override
		    					public void onLoading(long count, long current) {
		    					}
		    				   @Override
		    				    public void onSuccess(Object t) {
		    				    	String  returnMsg = t.toString();//返回结果为json串
		    				    	//解析JSON
		    				    	JSONTokener jsonParser = new JSONTokener(returnMsg);  
		    				    	try {
		    							JSONObject index = new JSONObject(jsonParser);
		    							// The errMsg dialog is shown whatever errCode holds, so
		    							// success and failure both show the server's text.
		    							index.getInt("errCode");
		    							String errMsg = index.getString("errMsg");
		    							CustomDialog dialog=new CustomDialog(Register1V3Activity.this,R.style.mystyle,R.layout.customdialog);
		    							dialog.setContent("提示！", errMsg,false);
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
		
		View login = findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The login screen opens and this one closes only when ToolUtil.clickLimit()
				// allows the click.
				if(ToolUtil.clickLimit()){
                	Intent intent = new Intent();
    			    intent.setClass(Register1V3Activity.this,LoginActivityV3.class);   			
    			    startActivity(intent);
    			    finish();   
                }
			}
		});
		View submit = findViewById(R.id.submit);
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				EditText mobile = (EditText)findViewById(R.id.login_mobile);
				EditText mobileCode = (EditText)findViewById(R.id.login_password);
				String sMobile = mobile.getText().toString();
				String sCode = mobileCode.getText().toString();
				// The fields are checked in order, mobile first and then code, and the first empty
				// one gets the dialog; the code is not checked against the server here, and this
				// activity stays open under the next step.
				if(sMobile.equals("")){
					CustomDialog dialog=new CustomDialog(Register1V3Activity.this,R.style.mystyle,R.layout.customdialog);
					dialog.setContent("提示！", "手机号不能为空",false);
					dialog.show();
				}else if(sCode.equals("")){
					CustomDialog dialog=new CustomDialog(Register1V3Activity.this,R.style.mystyle,R.layout.customdialog);
					dialog.setContent("提示！", "验证码不能为空",false);
					dialog.show();
				}else{
					 intent.putExtra("mobile", sMobile);
					 intent.putExtra("code", sCode);
						intent.setClass(Register1V3Activity.this, Register2V3Activity.class);
						Register1V3Activity.this.startActivity(intent);
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		// A new dialog is built on each click and stored in the field so handleMessage closes the
		// latest one; because it cannot be cancelled, only the message handlers dismiss it.
		progressDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setTitle("求职平台");
		progressDialog.setMessage("正在跳转登录操作…");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		// For any other view id the dialog is built but never shown.
		switch(v.getId()) {
			case  R.id.wx_login:
				authorize(new Wechat(this));				
				progressDialog.show();
				break;
			case  R.id.qq_login:
				authorize(new QQ(this));
				progressDialog.show();
				break;
		}
	}
	 private void authorize(Platform plat) {
		 // If the platform already holds a valid login with a non-empty user id, showUser is
		 // skipped and login runs at once with null user info.
		 if(plat.isValid()){
			 String userId = plat.getDb().getUserId();
			 if(!TextUtils.isEmpty(userId)) {
				 UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
				 username = plat.getDb().get("nickname");
				 token = plat.getDb().getToken();
				 login(plat.getName(), userId, null);
				 return;
			 }
		 }
		 // Otherwise the platform's reply arrives asynchronously in onComplete, onError or
		 // onCancel, which this activity receives as the listener.
		 plat.setPlatformActionListener(this);
		 plat.SSOSetting(false);
		 plat.showUser(null);
	 }
	 
	 @Override
	 public void onComplete(Platform platform, int action,
	 HashMap<String, Object> res) {
		 // Only the user-info action is handled. MSG_AUTH_COMPLETE is queued before login queues
		 // MSG_LOGIN, so the spinner is dismissed before the server request is made.
		 if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			username = platform.getDb().get("nickname");
			token = platform.getDb().getToken();
			login(platform.getName(), platform.getDb().getUserId(), res);
		}
	 }
	 
	 
	 
	 @Override
	 public void onError(Platform platform, int action, Throwable t) {
		 // The spinner is dismissed only for the user-info action, but the stack trace is printed
		 // for every action.
		 if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		 }
		 t.printStackTrace();
	 }
	 @Override
	 public void onCancel(Platform platform, int action) {
		 if (action == Platform.ACTION_USER_INFOR) {
		 		UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		 }
	 }
	 
	 
	 // 执行登录
	 private void login(String plat, String userId, HashMap<String, Object> userInfo) {
		 // The platform name travels as msg.obj and the user id goes through a static field;
		 // handleMessage reads both.
		 Message msg = new Message();
		 msg.what = MSG_LOGIN;
		 msg.obj = plat;
		 Register1V3Activity.userId = userId;
		 UIHandler.sendMessage(msg, this);
	 }
	 
	 
	 // 处理操作结果
	 public boolean handleMessage(Message msg) {
		 switch(msg.what) {
			 // This endpoint reports status as "errno" rather than "errCode"; when it is 0,
			 // "errMsg" holds the profile object. A missing profile field throws JSONException,
			 // which skips saving and the dialog.
			 case MSG_LOGIN: {
				 progressDialog.setMessage("登录成功，正在跳转..");
				 AjaxParams params = new AjaxParams();
				 params.put("user_type", msg.obj.toString());
				 params.put("openid", userId);
				 params.put("username", username);
				 params.put("token", token);
				 FinalHttp fh = new FinalHttp();
				 fh.post("https://app.jobsite.example/json.php?mod=user&act=loginByother", params, new AjaxCallBack() {					
					 @Override
					 public void onStart() {
					 }				
					 @Override
					 public void onLoading(long count, long current) {
					 }			  
					 @Override
					 public void onSuccess(Object t) {
						 String  returnMsg = t.toString();//返回结果为json串
						 //解析JSON
						 JSONTokener jsonParser = new JSONTokener(returnMsg);  
						 JSONObject index;
						 try {
							 index = new JSONObject(jsonParser);
							 int errCode = index.getInt("errno");
							 if(errCode==0){
								 JSONObject uidInfos = index.getJSONObject("errMsg");
								 String uid = uidInfos.getString("uid");
								 String skey = uidInfos.getString("skey");
								 // This local username hides the static field, which was already
								 // sent in the request.
								 String username = uidInfos.getString("username");
								 String mobile = uidInfos.getString("mobile");
								 String birth = uidInfos.getString("birth");
								 String edu = uidInfos.getString("edu");
								 String school  = uidInfos.getString("school");
								 String professional =uidInfos.getString("professional");
								 UserInfosV2 user = new UserInfosV2();
								 user.setUid(uid);
								 user.setSkey(skey);
								 user.setName(username);
								 user.setMobile(mobile);
								 user.setBirth(birth);
								 user.setEdu(edu);
								 user.setSchool(school);
								 user.setProfessional(professional);
								 user.setScores(uidInfos.getString("scores"));
								 String sex = uidInfos.getString("sex");
								 user.setSex(sex);
								 // Deleting every stored UserInfosV2 before saving leaves only
								 // this profile in the table.
								 FinalDb db = FinalDb.create(Register1V3Activity.this);
								 db.deleteAll(UserInfosV2.class); 
								 db.save(user);	
								 // Uses MyCustomDialog so that confirming the message moves to
								 // MainActivityV2.
								 MyCustomDialog dialog=new MyCustomDialog(Register1V3Activity.this,R.style.mystyle,R.layout.customdialog,MainActivity.class);
								 dialog.setContent("提示！", "登录成功！",true);
								 dialog.show();
								}else{
									String errMsg = index.getString("errMsg");
									CustomDialog dialog=new CustomDialog(Register1V3Activity.this,R.style.mystyle,R.layout.customdialog);
					    			dialog.setContent("提示！", errMsg,false);
									dialog.show();
								}								
					    } catch (JSONException e) {
							 e.printStackTrace();
						 }
						 // Runs after both branches and after a JSON error, so the spinner always
						 // closes once a reply arrives.
						 progressDialog.dismiss();
					 }

				 	@Override
				 	public void onFailure(Throwable t, int errorNo, String strMsg) {
				 		// A network failure only closes the spinner; no message is shown.
				 		progressDialog.dismiss();
				 	}
				 }); 
			 }
			 break;
			 case MSG_AUTH_ERROR:{
				 progressDialog.setMessage("登录操作出现错误");
				 progressDialog.dismiss();
			 }
			 break;
			 case MSG_AUTH_CANCEL: {
				 progressDialog.dismiss();
			 }
			 break;
			 case MSG_AUTH_COMPLETE: {
				 progressDialog.setMessage("登录成功，正在跳转..");
				 progressDialog.dismiss();
			 }
			 break;
		 }
		 // Returns false for every message code.
		 return false;
	 }
	 @Override
		public void onResume() {
			super.onResume();
			// StatWrapper.onResume and StatWrapper.onPause are called in pairs from the matching
			// lifecycle methods.
			StatWrapper.onResume(this);
		}
		@Override
		public void onPause() {
			super.onPause();
			StatWrapper.onPause(this);
		}
		/**
		 * Handles the login-success dialog's buttons here, so the confirm branch starts
		 * MainActivityV2 itself rather than using the class passed to the constructor.
		 */
		class MyCustomDialog extends CustomDialog{
			public MyCustomDialog(Context context, int theme, int resLayout,
					Class<?> next) {
				super(context, theme, resLayout, next);
			}

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.cancel_btn:
					dismiss();
					break;
				case R.id.confirm_btn:
					dismiss();
						// Requires MainActivityV2.instance to be set. The running MainActivityV2
						// is closed and a new one is started, then this screen finishes.
						MainActivityV2.instance.finish();
						Intent intent = new Intent();
						intent.setClass(Register1V3Activity.this, MainActivityV2.class);
						Register1V3Activity.this.startActivity(intent);
						Register1V3Activity.this.finish();
						break;
				default:
					break;
				}
			}
			
		}
		/**
		 * An inner class, so it can change the activity's checking button on each tick.
		 */
		class TimeCount extends CountDownTimer {		
			public TimeCount(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish() {
				// Also reached by a direct call when the send-SMS server returns an error.
				checking.setText("重新验证");
				checking.setClickable(true);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// The text uses integer division; for example, 59999 ms left shows "59秒".
				checking.setClickable(false);
				checking.setText(millisUntilFinished / 1000 + "秒");
			}
		}
}
