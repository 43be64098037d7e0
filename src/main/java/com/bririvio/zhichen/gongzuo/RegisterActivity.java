/*
 * Runs the second step of sign-up. It shows the mobile number passed in by intent, lets the user
 * pick sex from a drop-down popup and a birth date from a date dialog, and posts the form to the
 * register endpoint. A successful reply becomes a UserInfosV2 that replaces every stored user in
 * FinalDb, then a dialog lets the user move on to a fresh MainActivity. The spinner and mask cover
 * the screen from onStart until the request succeeds or fails. The popup is rebuilt on each sex
 * click, and pwidth is set just before initPopuWindow reads it.
 */
package com.bririvio.zhichen.gongzuo;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterActivity extends FinalActivity{
	/**
	 * The spinner and overlay are made visible in the request's onStart and hidden again in both
	 * onSuccess and onFailure.
	 */
	private ProgressBar onloading;
	private FrameLayout mask;
	/**
	 * These three are replaced by every call to initPopuWindow, so they always belong to the most
	 * recently opened popup.
	 */
	private ListView listView = null;
    private PopupWindow selectPopupWindow = null;
    private OptionsAdapter optionsAdapter = null;
    /**
     * Popup width in pixels. It is set from the sex row's width just before initPopuWindow builds
     * the window, and stays 0 until the first click.
     */
    private int pwidth;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		ImageView back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		onloading = (ProgressBar)findViewById(R.id.onloading);
		LinearLayout.LayoutParams onloadLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Offsets the spinner's top-left to roughly the screen centre. For example, a 720x1280
		// display gives margins of 320 and 600.
		onloadLp.setMargins(width / 2 - 40, height / 2 - 40, 0, 0);
		onloading.setLayoutParams(onloadLp);
		mask =(FrameLayout)findViewById(R.id.mask);
		
		Intent intent = getIntent();
		// Final so the submit handler can send the number verified in RegisterPreActivity; it is
		// shown in a TextView, so the user cannot change it here.
		final String mobileInfo = intent.getStringExtra("mobile");
		TextView mobile = (TextView)findViewById(R.id.login_mobile);
		mobile.setText(mobileInfo);
		View login = findViewById(R.id.tab_login);
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, LoginActivity.class);
				startActivity(intent);
				// Finishing here keeps the register screen out of the back stack once the user
				// switches to login.
				RegisterActivity.this.finish();
			}
		});
		final TextView sexSelect = (TextView)findViewById(R.id.login_sex);
		final View sexLay = findViewById(R.id.sex_lay);
		sexLay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This must run before initPopuWindow, because the PopupWindow is created with
				// pwidth. The 25 pixels make the list slightly narrower than the row.
				pwidth = sexLay.getWidth() - 25;
				String[] sex = {"男","女"};
				// Picking an option writes it straight into sexSelect, whose text is later sent as
				// the "sex" parameter.
				initPopuWindow(sexSelect,sex);
				popupWindwShowing(sexLay);
				
			}
		});

		final TextView birthSelect = (TextView)findViewById(R.id.login_birth);
		birthSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int	birthYear = 1990,
					birthMonth = 1,
					birthDay = 1;
				String currentBirth = birthSelect.getText().toString();
				// The placeholder prompt is treated like an empty field so the dialog opens on the
				// default 1990-01-01.
				if (currentBirth.equals("请输入出生年月")) {
					currentBirth = "";
				}
				if (!currentBirth.equals("")) {
					// The text is expected in the "year-month-day" form written by onDateSet. The
					// month is shifted to DatePicker's zero-based range, so "1995-7-20" opens the
					// dialog on year 1995, month index 6, day 20.
					String [] tmp = currentBirth.split("-");
					birthYear = Integer.parseInt(tmp[0]);
					birthMonth = Integer.parseInt(tmp[1]) - 1;
					birthDay = Integer.parseInt(tmp[2]);
				}
				DatePickerDialog dialog = new DatePickerDialog(RegisterActivity.this, R.style.DatePickerDialog,
						new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// The month is shifted back to one-based and nothing is zero-padded,
							// so choosing 5 March 1992 writes "1992-3-5".
							birthSelect.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
						}
				}, birthYear, birthMonth, birthDay);
				dialog.show();
			}
				
		});
		View submit = findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText username = (EditText)findViewById(R.id.login_username);
				TextView sex = (TextView)findViewById(R.id.login_sex);
				EditText password = (EditText)findViewById(R.id.login_password);
				EditText repassword = (EditText)findViewById(R.id.login_repassword);
				EditText mobileCode = (EditText)findViewById(R.id.mobile_code);
				EditText inviteMobile = (EditText)findViewById(R.id.login_invite_mobile);
				TextView birth = (TextView)findViewById(R.id.login_birth);
				
				// The only local check is that the two password fields match; repassword itself is
				// never sent.
				if (!password.getText().toString().equals(repassword.getText().toString())) {
					Toast.makeText(RegisterActivity.this, "两次密码不正确", 
							Toast.LENGTH_SHORT).show();
				}else {
					AjaxParams params = new AjaxParams();
					params.put("username", username.getText().toString());
					params.put("sex", sex.getText().toString());
					params.put("mobile", mobileInfo);
					params.put("password", password.getText().toString());
					params.put("mobile_code", mobileCode.getText().toString());
					// The birth field is sent as displayed, so an untouched field sends the
					// placeholder text.
					params.put("birth", birth.getText().toString());
					params.put("invite_mobile", inviteMobile.getText().toString());
					FinalHttp fh = new FinalHttp();
					fh.post("https://app.jobsite.example/json.php?mod=user&act=register", params, new AjaxCallBack() {

						@Override
						public void onLoading(long count, long current) {
						}

						@Override
						public void onSuccess(Object t) {
							String returnMsg = t.toString();
							JSONTokener jsonParser = new JSONTokener(returnMsg);
							try {
								JSONObject index = new JSONObject(jsonParser);
								// On this endpoint success is an "errno" of 0. In that case
								// "errMsg" holds an object with the user's fields; otherwise it
								// holds a message string.
								int errCode = index.getInt("errno");
								if (errCode == 0) {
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
									String sex = uidInfos.getString("sex");
									user.setSex(sex);
									FinalDb db = FinalDb.create(RegisterActivity.this);
									// Deleting all rows before saving leaves exactly one stored
									// user, which is the row ReplyActivity reads first.
									db.deleteAll(UserInfosV2.class);
									db.save(user);
									
									// A local class so its click handler can reach
									// RegisterActivity.this and close the surrounding screens.
									class MyCustomDialog extends CustomDialog{

										public MyCustomDialog(Context context, int theme,
												int resLayout, Class<?> next) {
											super(context, theme, resLayout, next);
										}

										@Override
										public void onClick(View v) {
											switch (v.getId()) {
											case R.id.cancel_btn:
												this.dismiss();
												break;
											case R.id.confirm_btn:
												this.dismiss();
												// Closes the existing MainActivity before starting a
												// new one, then finishes both register screens
												// through RegisterPreActivity's static instance.
												// This leaves only the fresh MainActivity.
												MainActivity.instance.finish();
												Intent intent = new Intent();
												intent.setClass(RegisterActivity.this, MainActivity.class);
												RegisterActivity.this.startActivity(intent);
												RegisterActivity.this.finish();
												RegisterPreActivity.instance.finish();
												break;
											}
										}
										
									}
									
									// Unlike the error branch, this dialog is built with the
									// subclass and given MainActivity.class as its target.
									CustomDialog dialog = new MyCustomDialog(RegisterActivity.this, R.style.mystyle,
										R.layout.customdialog, MainActivity.class);
									dialog.setContent("提示！", "注册成功！", false);
									dialog.show();
								} else {
									String errMsg = index.getString("errMsg");
									CustomDialog dialog = new CustomDialog(RegisterActivity.this, R.style.mystyle,
										R.layout.customdialog);
									dialog.setContent("提示！", errMsg, false);
									dialog.show();
								}
							} catch (JSONException e) {
								// A malformed reply is only logged. The hiding below sits outside
								// the try, so the spinner and mask still disappear.
								e.printStackTrace();
							}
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
			}
		});

		
		
	}
	/**
	 * Every resume and pause is forwarded to StatWrapper, so its calls always arrive in matching
	 * pairs.
	 */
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
	
	/**
	 * Inflates the options layout, binds options to a list through OptionsAdapter, and wraps it in
	 * a focusable PopupWindow of width pwidth. A tap on row n copies options[n] into textView and
	 * dismisses the window.
	 */
	private void initPopuWindow(final TextView textView,final String[] options){
        View loginwindow = getLayoutInflater().inflate(R.layout.options, null);  
        listView = (ListView) loginwindow.findViewById(R.id.list);
        optionsAdapter = new OptionsAdapter(this,options);
        listView.setAdapter(optionsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				textView.setText(options[position]);
				selectPopupWindow.dismiss();
			}
        });
        // The final true makes the window focusable, so it takes key and touch focus while open.
        selectPopupWindow = new PopupWindow(loginwindow,pwidth,LinearLayout.LayoutParams.WRAP_CONTENT,true);
        selectPopupWindow.setOutsideTouchable(true);
        // A background drawable is set alongside outside-touchable so that touches outside the
        // window dismiss it.
        selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}
	
	/**
	 * Precondition: initPopuWindow must have run first, or selectPopupWindow is still null. The
	 * offsets shift the window 1 pixel left and 6 pixels up from the anchor's bottom-left corner.
	 */
	public void popupWindwShowing(View widget){   
        //以下拉方式显示popupwindow   
        selectPopupWindow.showAsDropDown(widget,-1,-6);
	}
}
