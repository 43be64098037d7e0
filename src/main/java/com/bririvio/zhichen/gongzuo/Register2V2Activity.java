/*
 * Profile form where the user picks a sex with two toggle views and submits a username and mobile
 * number to the saveInfos endpoint. On submit it reads uid and skey from the first stored
 * UserInfosV2 record and posts them with the form through FinalHttp, showing a spinner and mask
 * while the request runs. When errCode is 0, the confirm button of the result dialog finishes
 * MainActivity.instance, starts a new MainActivity, replaces the stored user record and finishes
 * this screen. The static sex field is shared by the toggle listeners, the request and the dialog,
 * and the back key needs two presses within two seconds.
 */
package com.bririvio.zhichen.gongzuo;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Register2V2Activity extends FinalActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_2_v2);
		
		// Resets the shared static selection to "2", the value the female toggle sets, so a choice
		// left by an earlier instance does not carry over.
		sex = "2";
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		
		onloading = (ProgressBar)findViewById(R.id.onloading);
		RelativeLayout.LayoutParams onloadLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the spinner's top-left corner 40 px left of and above the screen centre; on a
		// 720x1280 display the margins are 320 and 600.
		onloadLp.setMargins(width/2-40, height/2-40, 0, 0);
		onloading.setLayoutParams(onloadLp);
		
		mask = (FrameLayout)findViewById(R.id.mask);
		
		instance = this;
		
		// Read once for both listeners: below JELLY_BEAN (API 16) View.setBackground does not
		// exist, so setBackgroundDrawable is used instead.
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
				sex = "1";
			}
		});
        
        ImageView submit = (ImageView)findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Declared final so the request callback and the dialog class below can read the
        		// typed username later, when confirm is pressed.
        		final EditText mobile = (EditText)findViewById(R.id.mobile);
    			final EditText username = (EditText)findViewById(R.id.username);
        		
                FinalHttp fh = new FinalHttp();
                AjaxParams params = new AjaxParams();
                
                params.put("username", username.getText().toString());
        		params.put("mobile", mobile.getText().toString());
        		
                FinalDb db = FinalDb.create(Register2V2Activity.this);
                
                // Only the first record returned by findAll is read; with an empty store, uid and
                // skey stay empty strings.
                List<UserInfosV2> users = db.findAll(UserInfosV2.class);
                String uid = "";
                String skey = "";
                
                Iterator<UserInfosV2> iterator = users.iterator();
                if(iterator.hasNext()){
                	UserInfosV2 user = iterator.next();
                	uid = user.getUid();
            		skey = user.getSkey();
                }
        		
        		// uid and skey are added only when neither equals its literal field name; empty
        		// strings pass this test and are sent.
        		if(!uid.equals("uid") && !skey.equals("skey")){
	        		params.put("uid", uid);
	        		params.put("skey", skey);
        		}
        		
        		params.put("username", username.getText().toString());
        		params.put("mobile", mobile.getText().toString());
        		params.put("sex", sex);
        		
				// onStart shows the spinner and mask; onSuccess and onFailure both hide them
				// again.
				fh.post("https://app.jobsite.example/json.php?mod=user&act=saveInfos", params, new AjaxCallBack<Object>(){
					public void onStart() {
						onloading.setVisibility(View.VISIBLE);
						mask.setVisibility(View.VISIBLE);
					}
					public void onLoading(long count, long current) {
					}
					public void onSuccess(Object t) {
						
						String returnMsg=t.toString();
						JSONTokener jsonParser = new JSONTokener(returnMsg);
						try {
							JSONObject index = new JSONObject(jsonParser);
							// getInt and getString throw JSONException when a key is missing; the
							// catch below then skips both dialogs, but the spinner is still
							// hidden.
							int errCode = index.getInt("errCode");
							String errMsg = index.getString("errMsg");
							
							if(errCode == 0){
								// Local subclass so its confirm handler can read username and the
								// static sex, and refer to this activity when the server accepts
								// the change.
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
						                        // The old MainActivity is finished before a new one
						                        // is started, so the new instance is the one left
						                        // running.
						                        if (MainActivity.instance != null) MainActivity.instance.finish();
						                        
						                        // Turns the sex code into the label stored locally:
						                        // "1" gives 男, "2" gives 女, and any other value
						                        // gives 不限.
						                        String needSex = "";
												if(sex.equals("1")){
													needSex = "男";
												}else if(sex.equals("2")){
													needSex = "女";
												}else{
													needSex = "不限";
												}
						                        
						                        Intent intent = new Intent();
												intent.setClass(Register2V2Activity.this, MainActivity.class);
												startActivity(intent);
												
												// Reads the store again at confirm time: uid, skey,
												// mobile, birth, edu, school and professional come
												// from the first stored record, while name and sex
												// come from this form. With an empty store, only
												// name and sex are set.
												FinalDb db = FinalDb.create(Register2V2Activity.this);
												List<UserInfosV2> users = db.findAll(UserInfosV2.class);
												
												UserInfosV2 newUserInfo = new UserInfosV2();
												newUserInfo.setName(username.getText().toString());
												newUserInfo.setSex(needSex);

												Iterator<UserInfosV2> userIterator = users.iterator();
												if(userIterator.hasNext()){
													UserInfosV2 user = userIterator.next();
													newUserInfo.setUid(user.getUid());
													newUserInfo.setSkey(user.getSkey());
													// Mobile is taken from the stored record, not from
													// the mobile field that was just submitted.
													newUserInfo.setMobile(user.getMobile());
													newUserInfo.setBirth(user.getBirth());
													newUserInfo.setEdu(user.getEdu());
													newUserInfo.setSchool(user.getSchool());
													newUserInfo.setProfessional(user.getProfessional());
												}

												// Deleting every record before saving keeps exactly
												// one UserInfosV2 row in the store.
												db.deleteAll(UserInfosV2.class);
												db.save(newUserInfo);
												
						                        Register2V2Activity.this.finish();
						                        break;
						                    default:
						                        break;
										}
									}
								}
								MyCustomDialog dialog = new MyCustomDialog(Register2V2Activity.this, R.style.mystyle, R.layout.customdialog, MainActivity.class);
								dialog.setContent("提示！", errMsg, true);
								dialog.show();
							}else{
								// For a nonzero errCode, the server's errMsg is shown in a plain
								// dialog and the screen stays open.
								final CustomDialog dialog = new CustomDialog(Register2V2Activity.this, R.style.mystyle, R.layout.customdialog);
								dialog.setContent("提示！", errMsg, false);
								dialog.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Runs after either dialog and after a parse exception, so the overlay
						// never stays visible once a response arrives.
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
	
	/**
	 * Time of the last back press that showed the toast; it starts at 0, so the first press always
	 * shows the toast.
	 */
	private long mExitTime;
	public void onResume() {
		super.onResume();
		StatWrapper.onResume(this);
	}
	public void onPause() {
		super.onPause();
		StatWrapper.onPause(this);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second press within 2000 ms of the toast opens MainActivity and closes this
			// screen; a later press only shows the toast again and restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次返回到首页", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			}else{
				Intent intent = new Intent();
				intent.setClass(Register2V2Activity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
			// Back is always consumed here, so the default finish never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private ProgressBar onloading;
	private FrameLayout mask;
	
	/**
	 * Static reference to the latest instance, assigned in onCreate.
	 */
	public static Register2V2Activity instance = null;
	public static String sex = "2";
}
