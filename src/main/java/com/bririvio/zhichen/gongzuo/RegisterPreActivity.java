/*
 * Runs the first step of sign-up. The user enters a mobile number, which is posted to the
 * SMS-sending endpoint, and an "errCode" of 0 starts RegisterActivity with that number as the
 * "mobile" extra. This activity stays open underneath and exposes itself through the static
 * instance field so RegisterActivity can finish it once registration completes. A non-zero
 * "errCode" shows the server's "errMsg" in a CustomDialog. The spinner and mask cover the screen
 * from onStart until success or failure.
 */
package com.bririvio.zhichen.gongzuo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterPreActivity extends FinalActivity{
	private ProgressBar onloading;
	private FrameLayout mask;
	/**
	 * Set in onCreate, so it refers to the most recently created instance. RegisterActivity calls
	 * finish on it after a successful registration.
	 */
	public static RegisterPreActivity instance = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_pre);
		ImageView back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterPreActivity.this.finish();
			}
		});
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		onloading = (ProgressBar)findViewById(R.id.onloading);
		LinearLayout.LayoutParams onloadLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Same centring as on the register screen: a 720x1280 display gives margins of 320 and
		// 600.
		onloadLp.setMargins(width / 2 - 40, height / 2 - 40, 0, 0);
		onloading.setLayoutParams(onloadLp);
		mask =(FrameLayout)findViewById(R.id.mask);
		instance = this;
		final EditText mobile = (EditText)findViewById(R.id.mobile);
		View login = findViewById(R.id.tab_login);
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RegisterPreActivity.this, LoginActivity.class);
				startActivity(intent);
				RegisterPreActivity.this.finish();
			}
		});
		
		ImageView submit = (ImageView)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FinalHttp fh = new FinalHttp();
				AjaxParams params = new AjaxParams();
				// The number is sent as typed, with no local format or empty check before posting.
				params.put("mobile", mobile.getText().toString());
				fh.post("https://app.jobsite.example/json.php?mod=user&act=sendSms", 
						params, new AjaxCallBack() {

					@Override
					public void onLoading(long count, long current) {

					}

					@Override
					public void onSuccess(Object t) {
						String returnMsg = t.toString();
						JSONTokener jsonParser = new JSONTokener(returnMsg);
						try {
							JSONObject index = new JSONObject(jsonParser);
							int errCode = index.getInt("errCode");
							// Read before branching, so a reply without "errMsg" throws
							// JSONException and neither branch runs.
							String errMsg = index.getString("errMsg");
							if (errCode == 0) {
								Intent intent = new Intent();
								// The field is read again when the reply arrives, so the extra
								// carries whatever the field holds at that moment.
								intent.putExtra("mobile", mobile.getText().toString());
								intent.setClass(RegisterPreActivity.this, RegisterActivity.class);
								// No finish here; the screen stays in the stack until
								// RegisterActivity closes it through instance.
								startActivity(intent);
							} else {
								CustomDialog dialog = new CustomDialog(RegisterPreActivity.this, R.style.mystyle,
									R.layout.customdialog);
								dialog.setContent("提示！", errMsg, false);
								dialog.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// These sit after the try/catch, so the overlay is also cleared when the
						// reply cannot be parsed.
						onloading.setVisibility(View.INVISIBLE);
						mask.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onStart() {
						onloading.setVisibility(View.VISIBLE);
						mask.setVisibility(View.VISIBLE);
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
	 public void onResume() {
		super.onResume();
		StatWrapper.onResume(this);  
	}
	@Override  
	public void onPause() {  
		super.onPause();  
		StatWrapper.onPause(this);  
	}
}
