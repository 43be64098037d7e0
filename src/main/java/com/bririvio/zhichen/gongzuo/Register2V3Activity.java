/*
 * Second registration step: the mobile number and verification code arrive as Intent extras, the
 * user picks a sex, enters a username and an optional inviter's mobile, and submits to the
 * registerV3 endpoint. The UMENG_CHANNEL manifest metadata is read twice: in onCreate, to prefill
 * the inviter field when the value starts with "Invite", and on submit, where it is sent as
 * channel_name together with the device id and "android" as the source. On errno 0, the user
 * object in the response replaces every stored UserInfosV2 record. A success dialog's confirm
 * button then refreshes login state in MainActivityV2's fragments and finishes Register1V3Activity
 * and this screen. The request is sent only when mobile and code are non-empty and
 * ToolUtil.clickLimit() returns true.
 */
package com.bririvio.zhichen.gongzuo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvio.zhichen.gongzuo.lib.ToolUtil;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Register2V3Activity extends FinalActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_2_v3);
		
		Intent intent = getIntent();
		// Both extras must be present: the submit handler calls equals on mobile and mobileCode,
		// so a missing extra would leave a null there.
		mobile = intent.getStringExtra("mobile");
		mobileCode = intent.getStringExtra("code");
		// Resets the shared static selection to "2", the value the female toggle sets.
		sex = "2";
		
		String inviteName = "";
		Context ctx = this.getApplicationContext();
		try {
			PackageManager packageManager = ctx.getPackageManager();
			if (packageManager != null) {
				//注意此处为ApplicationInfo 而不是 activityInfo
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo != null) {
					if (applicationInfo.metaData != null) {
						// Bundle.getString returns null when the key is absent; the null check
						// below covers that case.
						inviteName = applicationInfo.metaData.getString("UMENG_CHANNEL");
			        }
			    }
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// "Invite" is six characters, but the text starts at index 7, so one separator character
		// is skipped: "Invite_12345" fills the field with "12345". A length of 7 yields an empty
		// string, and the length check keeps substring(7) in range.
		if(inviteName != null && inviteName.length() >= 7 && inviteName.startsWith("Invite")){
			EditText inviteMb = (EditText)findViewById(R.id.mobile);
			inviteMb.setText(inviteName.substring(7));
		}
		
		LinearLayout back = (LinearLayout)findViewById(R.id.back_layout);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes only this step; the earlier registration screen underneath is left as it
				// is.
				Register2V3Activity.this.finish();
			}
		});
		
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		
		onloading = (ProgressBar)findViewById(R.id.onloading);
		RelativeLayout.LayoutParams onloadLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Centres the spinner: each margin is half the screen size minus 40 px.
		onloadLp.setMargins(width/2-40, height/2-40, 0, 0);
		onloading.setLayoutParams(onloadLp);
		
		mask = (FrameLayout)findViewById(R.id.mask);
		
		instance = this;
		
		// Read once for both listeners: below JELLY_BEAN (API 16) View.setBackground does not
		// exist, so setBackgroundDrawable is used.
		final int sdk = Build.VERSION.SDK_INT;
		final TextView feMale = (TextView)findViewById(R.id.sex_female);
        final TextView male = (TextView)findViewById(R.id.sex_male);
        feMale.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
					feMale.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blue));
		        	male.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_white));
				}else{
					feMale.setBackground(getResources().getDrawable(R.drawable.shape_blue));
		        	male.setBackground(getResources().getDrawable(R.drawable.shape_white));
				}
				sex = "2";
			}
		});
        male.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				if(sdk < Build.VERSION_CODES.JELLY_BEAN){
					feMale.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_white));
		        	male.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blue));
				}else{
					feMale.setBackground(getResources().getDrawable(R.drawable.shape_white));
		        	male.setBackground(getResources().getDrawable(R.drawable.shape_blue));
				}
				// "1" is the code sent as the sex parameter; the female toggle sets "2".
				sex = "1";
			}
		});
        
        ImageView submit = (ImageView)findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The view with id "mobile" holds the inviter's number here; the number being
        		// registered comes from the mobile field filled from the Intent.
        		final EditText inviteMobile = (EditText)findViewById(R.id.mobile);
    			final EditText username = (EditText)findViewById(R.id.username);
        		
                FinalHttp fh = new FinalHttp();
                AjaxParams params = new AjaxParams();
                
                params.put("mobile", mobile);
                params.put("mobile_code", mobileCode);
                
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission and can
                // return null on devices without telephony; the result is sent as device_udid.
                String uniqueIdentifier = tm.getDeviceId();
                params.put("device_udid", uniqueIdentifier);
                params.put("reg_source", "android");
                
                String channelName = "";
                Context ctx = Register2V3Activity.this.getApplicationContext();
        		try {
        			PackageManager packageManager = ctx.getPackageManager();
        			if (packageManager != null) {
        				//注意此处为ApplicationInfo 而不是 activityInfo
        				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        				if (applicationInfo != null) {
        					if (applicationInfo.metaData != null) {
        						// The empty channel_name is put under the same key that receives
        						// channelName below, after the metadata lookup.
        						params.put("channel_name", "");
        						channelName = applicationInfo.metaData.getString("UMENG_CHANNEL");
        			        }
        			    }
        			}
        		} catch (PackageManager.NameNotFoundException e) {
        			e.printStackTrace();
        		}
        		// channelName stays "" when the package has no metadata, and is null when the
        		// metadata exists but lacks UMENG_CHANNEL.
        		params.put("channel_name", channelName);
                
                // Checked in order: empty mobile, empty code, then the click limiter; only the
                // last branch shows the overlay and sends the request, so a failed check leaves
                // the spinner hidden.
                if(mobile.equals("")){
    				CustomDialog dialog = new CustomDialog(Register2V3Activity.this, R.style.mystyle, R.layout.customdialog);
    				dialog.setContent("提示！", "手机号不能为空,请返回重试", false);
    				dialog.show();
                }else if(mobileCode.equals("")){
    				CustomDialog dialog = new CustomDialog(Register2V3Activity.this, R.style.mystyle, R.layout.customdialog);
    				dialog.setContent("提示！", "验证码不能为空,请返回重试", false);
    				dialog.show();
                }else if(ToolUtil.clickLimit()){
	                // The overlay is shown here before posting, not in onStart, which is empty in
	                // this callback.
	                onloading.setVisibility(View.VISIBLE);
	        		mask.setVisibility(View.VISIBLE);
	        		
	        		params.put("username", username.getText().toString());
	        		params.put("invite_mobile", inviteMobile.getText().toString());
	        		params.put("sex", sex);
	        		
					// The username, inviter mobile and sex parameters are added only on this path,
					// just before the post.
					fh.post("https://app.jobsite.example/json.php?mod=user&act=registerV3", params, new AjaxCallBack<Object>(){
						public void onLoading(long count, long current) {

						}
						public void onStart() {

						}
						public void onSuccess(Object t) {		
							String returnMsg=t.toString();
							JSONTokener jsonParser = new JSONTokener(returnMsg);
							try {
								JSONObject index = new JSONObject(jsonParser);
								// Status comes from "errno" in this response, and on success
								// "errMsg" is an object holding the user's fields, not a message
								// string.
								int errCode = index.getInt("errno");
								
								if(errCode == 0){
									JSONObject uidInfos = index.getJSONObject("errMsg");
									String uid = uidInfos.getString("uid");
									String skey = uidInfos.getString("skey");
									String username = uidInfos.getString("username");
									String mobile = uidInfos.getString("mobile");
									String birth = uidInfos.getString("birth");
									String edu = uidInfos.getString("edu");
									String school = uidInfos.getString("school");
									String professional = uidInfos.getString("professional");
									
									UserInfosV2 user = new UserInfosV2();
	
									user.setUid(uid);
									user.setSkey(skey);
									user.setName(username);
									user.setMobile(mobile);
									user.setBirth(birth);
									user.setEdu(edu);
									user.setSchool(school);
									user.setProfessional(professional);
									// Every field is read before anything is saved, so a response
									// missing any key throws, leaves the store untouched and shows
									// no dialog.
									user.setScores(uidInfos.getString("scores"));
									
									// This local sex shadows the static field; the value stored is
									// the server's, not the code chosen on screen.
									String sex = uidInfos.getString("sex");
									user.setSex(sex);
									
									FinalDb db = FinalDb.create(Register2V3Activity.this);
									// Deleting all records before saving leaves the newly
									// registered user as the only stored row.
									db.deleteAll(UserInfosV2.class);
									db.save(user);
									
									class MyCustomDialog extends CustomDialog{
										public MyCustomDialog(Context context, int theme, int resLayout, Class<?> next) {
											super(context, theme, resLayout, next);
										}
										public void onClick(View v) {
											switch (v.getId()) {
							                    case R.id.cancel_btn:
							                        dismiss();
							                        break;
							                    case R.id.confirm_btn:
							                        dismiss();
							                        
							                        // MainActivityV2.instance and
							                        // Register1V3Activity.instance must both be non-null
							                        // when confirm is pressed, because they are
							                        // dereferenced without a check.
							                        MainActivityV2.instance.homeFragment.setLoginStatus();
						       						MainActivityV2.instance.myFragmentV2.setLoginStatus();
						       						MainActivityV2.instance.checkOnFragmentV2.setLoginInfo();
						       						
						       						Register1V3Activity.instance.finish();
						       						Register2V3Activity.this.finish();
							                        break;
							                    default:
							                        break;
											}
										}
									}
									MyCustomDialog dialog = new MyCustomDialog(Register2V3Activity.this, R.style.mystyle, R.layout.customdialog, MainActivity.class);
									dialog.setContent("提示！", "注册成功！", true);
									dialog.show();
								}else{
									// errMsg is read as a string only on this branch; on success
									// the same key holds an object.
									String errMsg = index.getString("errMsg");
									
									final CustomDialog dialog = new CustomDialog(Register2V3Activity.this, R.style.mystyle, R.layout.customdialog);
									dialog.setContent("提示！", errMsg, false);
									dialog.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
	
							// Runs after success, after an error dialog and after a parse
							// exception, hiding the overlay shown before the post.
							onloading.setVisibility(View.INVISIBLE);
							mask.setVisibility(View.INVISIBLE);
						}
						
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							// Only network failures show this toast; server-side errors go through
							// the errMsg dialog above.
							Toast toast = Toast.makeText(Register2V3Activity.this, "网络不通,请检查网络", Toast.LENGTH_SHORT);
							toast.show();
							onloading.setVisibility(View.INVISIBLE);
							mask.setVisibility(View.INVISIBLE);
						}
					});
                }
        	}
        });
	}
	
	public void onResume() {
		super.onResume();
		StatWrapper.onResume(this);
	}
	public void onPause() {
		super.onPause();
		StatWrapper.onPause(this);
	}
	
	private ProgressBar onloading;
	private FrameLayout mask;
	
	/**
	 * Static reference to the latest instance, assigned in onCreate.
	 */
	public static Register2V3Activity instance = null;
	public static String sex = "2";
	
	/**
	 * Set from the Intent extras in onCreate and sent as mobile and mobile_code.
	 */
	public String mobile;
	public String mobileCode;
}
