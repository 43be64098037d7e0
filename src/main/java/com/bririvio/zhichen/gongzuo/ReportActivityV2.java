/*
 * Shows a job application form for the job given by the Intent's "id" and "job_name" extras,
 * pre-fills it from the first stored UserInfosV2 row, and posts it with FinalHttp. Sex, call time
 * and education are picked from AlertDialog item lists, and the birth date from a
 * DatePickerDialog. On submit, required fields are checked in a fixed order, and only the first
 * missing one is reported, in a CustomDialog, with nothing sent. Past the checks, sending also
 * needs ToolUtil.clickLimit() to return true. The spinner and mask are shown before posting and
 * hidden by both the success and failure callbacks.
 */
package com.bririvio.zhichen.gongzuo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bririvio.zhichen.gongzuo.lib.ToolUtil;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReportActivityV2 extends FinalActivity {
	/**
	 * Both are read by the HTTP callbacks, so they are fields rather than locals.
	 */
	private ProgressBar onloading;
	private FrameLayout mask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_v2);
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();

		onloading = (ProgressBar) findViewById(R.id.onloading);
		LinearLayout.LayoutParams onloadLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Same centring as the first form: half the screen size minus 40, e.g. 500 and 920 on
		// 1080x1920.
		onloadLp.setMargins(width / 2 - 40, height / 2 - 40, 0, 0);
		onloading.setLayoutParams(onloadLp);

		mask = (FrameLayout) findViewById(R.id.mask);

		Intent intent = this.getIntent();
		// Final so the submit listener can capture them; either is null if the extra is missing.
		final String id = intent.getStringExtra("id");
		final String jobName = intent.getStringExtra("job_name");
		final TextView title = (TextView) findViewById(R.id.job_name);
		title.setText(jobName);

		LinearLayout back = (LinearLayout) findViewById(R.id.back_layout);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReportActivityV2.this.finish();
			}
		});

		// 性别选择
		LinearLayout sexSelect = (LinearLayout) findViewById(R.id.sex_select);
		final TextView sexValue = (TextView) findViewById(R.id.sex_value);
		sexSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap; the chosen index selects the text written
				// into sexValue.
				AlertDialog.Builder builder = new AlertDialog.Builder(ReportActivityV2.this
						, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("选择性别");
				final String[] sex = { "男", "女" };
				builder.setItems(sex, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sexValue.setText(sex[which]);
					}
				});
				builder.show();
			}
		});
		// 出生年月
		LinearLayout birthSelect = (LinearLayout) findViewById(R.id.birth_select);
		final TextView birthValue = (TextView) findViewById(R.id.birth_value);
		birthSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Used when the field has no date; month is the zero-based index that
				// DatePickerDialog expects.
				int year = 1990;
				int month = 1;
				int day = 1;
				String currentBirth = birthValue.getText().toString();
				// Treats the placeholder as empty. Otherwise the text must split on "-" into three
				// integers, e.g. "1990-3-8" opens at year 1990, month index 2, day 8.
				if (currentBirth.equals("请输入出生年月")) {
					currentBirth = "";
				}
				if (!currentBirth.equals("")) {
					String[] tmp = currentBirth.split("-");
					year = Integer.parseInt(tmp[0]);
					month = Integer.parseInt(tmp[1]) - 1;
					day = Integer.parseInt(tmp[2]);
				}
				DatePickerDialog dialog = new DatePickerDialog(
						ReportActivityV2.this, R.style.DatePickerDialog,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Adds one to the zero-based month and does not zero-pad, so 8
								// March 1990 is stored as "1990-3-8".
								birthValue.setText(year + "-"
										+ (monthOfYear + 1) + "-" + dayOfMonth);
							}
						}, year, month, day);
				dialog.show();
			}
		});

		// 方便接听电话时间
		LinearLayout acceptSelect = (LinearLayout) findViewById(R.id.accept_select);
		final TextView acceptValue = (TextView) findViewById(R.id.accept_value);
		acceptSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ReportActivityV2.this
						, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("选择方便接听电话时间");
				final String[] acceptTime = { "上午8:00-10:00", "上午10:00-12:00",
						"下午12:00-14:00", "下午14:00-16:00", "下午16:00-18:00",
						"晚上18:00-20:00" };
				builder.setItems(acceptTime,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								acceptValue.setText(acceptTime[which]);
							}
						});
				builder.show();
			}
		});
		
		LinearLayout eduSelect = (LinearLayout) findViewById(R.id.edu_select);
		final TextView eduValue = (TextView) findViewById(R.id.edu_value);
		// Gives education a value even when no profile is stored; the prefill loop below
		// overwrites it when a row exists.
		eduValue.setText("其他");
		eduSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ReportActivityV2.this
						, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("请选择学历");
				final String[] eduTime = { "大专", "高职", "中专", "中技", "职高", "高中",
						"初中", "其它" };
				builder.setItems(eduTime,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								eduValue.setText(eduTime[which]);
							}
						});
				builder.show();
			}
		});

		FinalDb db = FinalDb.create(this);
		// Only the first row is applied; call time and the extra text field are never pre-filled.
		for (UserInfosV2 user : db.findAll(UserInfosV2.class)) {
			EditText usernameText = (EditText) findViewById(R.id.username);
			usernameText.setText(user.getName());
			EditText mobileText = (EditText) findViewById(R.id.mobile);
			mobileText.setText(user.getMobile());
			TextView sexText = (TextView) findViewById(R.id.sex_value);
			sexText.setText(user.getSex());
			TextView birthText = (TextView) findViewById(R.id.birth_value);
			birthText.setText(user.getBirth());
			eduValue.setText(user.getEdu());
			break;
		}
		ImageView submit = (ImageView) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText usernameText = (EditText) findViewById(R.id.username);
				EditText mobileText = (EditText) findViewById(R.id.mobile);
				TextView sexText = (TextView) findViewById(R.id.sex_value);
				TextView birthText = (TextView) findViewById(R.id.birth_value);
				TextView acceptText = (TextView) findViewById(R.id.accept_value);
				TextView extText = (TextView) findViewById(R.id.ext_value);
				// The checks compare against the empty string exactly, so text of only spaces
				// passes. Education and the extra text field are not checked.
				if (usernameText.getText().toString().equals("")) {
					CustomDialog dialog = new CustomDialog(
							ReportActivityV2.this, R.style.mystyle,
							R.layout.customdialog);
					dialog.setContent("提示！", "姓名不能为空", false);
					dialog.show();
				} else if (mobileText.getText().toString().equals("")) {
					CustomDialog dialog = new CustomDialog(
							ReportActivityV2.this, R.style.mystyle,
							R.layout.customdialog);
					dialog.setContent("提示！", "手机号不能为空", false);
					dialog.show();
				} else if (sexText.getText().toString().equals("")) {
					CustomDialog dialog = new CustomDialog(
							ReportActivityV2.this, R.style.mystyle,
							R.layout.customdialog);
					dialog.setContent("提示！", "请选择性别", false);
					dialog.show();
				} else if (birthText.getText().toString().equals("")) {
					CustomDialog dialog = new CustomDialog(
							ReportActivityV2.this, R.style.mystyle,
							R.layout.customdialog);
					dialog.setContent("提示！", "请选择出生年月", false);
					dialog.show();
				} else if (acceptText.getText().toString().equals("")) {
					CustomDialog dialog = new CustomDialog(
							ReportActivityV2.this, R.style.mystyle,
							R.layout.customdialog);
					dialog.setContent("提示！", "请选择方便接听时间", false);
					dialog.show();
				} else if (ToolUtil.clickLimit()) {
					// Shown here rather than in onStart, which is left empty, so the mask covers
					// the form before the request is queued.
					onloading.setVisibility(View.VISIBLE);
					mask.setVisibility(View.VISIBLE);
					AjaxParams params = new AjaxParams();
					params.put("username", usernameText.getText().toString());
					params.put("mobile", mobileText.getText().toString());
					params.put("sex", sexText.getText().toString());
					params.put("birth", birthText.getText().toString());
					params.put("time", acceptText.getText().toString());
					params.put("edu", eduValue.getText().toString());
					params.put("professnal", extText.getText().toString());
					params.put("job_id", id);
					params.put("job_name", jobName);

					// 判断是否登陆
					FinalDb db = FinalDb.create(ReportActivityV2.this);
					List<UserInfosV2> userInfos = db
							.findAll(UserInfosV2.class);
					String uid = "";
					String skey = "";
					for (UserInfosV2 user : userInfos) {
						uid = user.getUid();
						skey = user.getSkey();
						break;
					}
					if (!uid.equals("") && !skey.equals("")) {
						params.put("uid", uid);
						params.put("skey", skey);
					}

					FinalHttp fh = new FinalHttp();
					fh.post("https://app.jobs.example/json.php?mod=main&act=report", params, new AjaxCallBack() {
						@Override
						public void onStart() {

						}

						@Override
						public void onLoading(long count, long current) {
						}

						@Override
						public void onSuccess(Object t) {
							// Expects JSON with a string errMsg and an integer errCode. Code 0
							// shows errMsg with the true flag and other codes with false. A parse
							// error is printed only, and the indicators are hidden afterwards in
							// either case.
							String returnMsg = t.toString();
							JSONTokener jsonParser = new JSONTokener(returnMsg);
							try {
								JSONObject index = new JSONObject(jsonParser);
								String errMsg = index.getString("errMsg");
								int errCode = index.getInt("errCode");
								if (errCode == 0) {
									CustomDialog dialog = new CustomDialog(
											ReportActivityV2.this,
											R.style.mystyle,
											R.layout.customdialog);
									dialog.setContent("提示！", errMsg, true);
									dialog.show();
								} else {
									CustomDialog dialog = new CustomDialog(
											ReportActivityV2.this,
											R.style.mystyle,
											R.layout.customdialog);
									dialog.setContent("提示！", errMsg, false);
									dialog.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							onloading.setVisibility(View.INVISIBLE);
							mask.setVisibility(View.INVISIBLE);
						}
						
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							// On a failed request the indicators are cleared and no message is
							// shown.
							onloading.setVisibility(View.INVISIBLE);
							mask.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lifecycle events are reported to StatWrapper here and in onPause.
		StatWrapper.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatWrapper.onPause(this);
	}
}
