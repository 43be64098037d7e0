/*
 * Collects a job application for the job named by the launching Intent's "id" and "job_name"
 * extras, pre-fills it from the first stored UserInfosV2 row, and posts it with FinalHttp. Sex,
 * education and call-time fields are picked from a drop-down PopupWindow: each click handler first
 * sets pwidth, then calls initPopuWindow and then popupWindwShowing, which share the
 * selectPopupWindow field. The birth date comes from a DatePickerDialog. While the request runs,
 * the progress bar and mask are visible, and both callbacks hide them again.
 */
package com.bririvio.zhichen.gongzuo;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReportActivity extends FinalActivity {
	private ProgressBar onloading;
	private FrameLayout mask;
	private ListView listView = null;
	/**
	 * Replaced on every initPopuWindow call, so it always refers to the most recently built
	 * drop-down.
	 */
	private PopupWindow selectPopupWindow = null;
	private OptionsAdapter optionsAdapter = null;
	/**
	 * Width in pixels for the next popup; it must be set before initPopuWindow, because the
	 * PopupWindow constructor reads it.
	 */
	private int pwidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();

		onloading = (ProgressBar) findViewById(R.id.onloading);
		LinearLayout.LayoutParams onloadLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Places the spinner's top-left corner near the screen centre; on a 1080x1920 display the
		// margins come out as 500 and 920.
		onloadLp.setMargins(width / 2 - 40, height / 2 - 40, 0, 0);
		onloading.setLayoutParams(onloadLp);

		mask = (FrameLayout) findViewById(R.id.mask);

		Intent intent = this.getIntent();
		// Both are final because the submit listener captures them; getStringExtra gives null when
		// an extra is absent.
		final String id = intent.getStringExtra("id");
		final String jobName = intent.getStringExtra("job_name");
		TextView title2 = (TextView) findViewById(R.id.title2);
		title2.setText(jobName);
		LinearLayout back = (LinearLayout) findViewById(R.id.back_layout);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		EditText usernameIniz = (EditText) findViewById(R.id.username_input);
		TextView mobileIniz = (TextView) findViewById(R.id.mobile_input);
		TextView sexIniz = (TextView) findViewById(R.id.sex_input);
		TextView birthIniz = (TextView) findViewById(R.id.birth_input);
		TextView eduIniz = (TextView) findViewById(R.id.edu_input);
		FinalDb inisDb = FinalDb.create(this);
		// Only the first stored row is used, because of the break; with no rows the fields keep
		// their layout text.
		for (UserInfosV2 user : inisDb.findAll(UserInfosV2.class)) {
			usernameIniz.setText(user.getName());
			mobileIniz.setText(user.getMobile());
			sexIniz.setText(user.getSex());
			birthIniz.setText(user.getBirth());
			eduIniz.setText(user.getEdu());
			break;
		}

		final TextView sexSelect = (TextView) findViewById(R.id.sex_input);
		final View sexLay = findViewById(R.id.sex_lay);
		sexLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time, so the popup matches the laid-out row and is 25 px narrower
				// than it.
				pwidth = sexLay.getWidth() - 25;
				final String[] sex = { "男", "女" };
				initPopuWindow(sexSelect, sex);
				popupWindwShowing(sexLay);
			}
		});

		final TextView eduSelect = (TextView) findViewById(R.id.edu_input);
		final View eduLay = findViewById(R.id.edu_lay);
		eduLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwidth = eduLay.getWidth() - 25;
				final String[] edu = { "大专", "高职", "中专", "中技", "职高", "高中",
						"初中", "其它" };
				initPopuWindow(eduSelect, edu);
				popupWindwShowing(eduLay);
			}
		});

		final TextView birthSelect = (TextView) findViewById(R.id.birth_input);
		View birthLay = findViewById(R.id.birth_lay);
		birthLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These defaults apply when the field holds no date; month is the zero-based index
				// that DatePickerDialog takes.
				int year = 1990;
				int month = 1;
				int day = 1;
				String currentBirth = birthSelect.getText().toString();
				// The placeholder text counts as empty. Any other text must be "year-month-day"
				// with three numeric parts, as onDateSet writes it; "1992-7-15" gives year 1992,
				// month index 6, day 15.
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
						ReportActivity.this, R.style.DatePickerDialog,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Turns the zero-based month back to one-based, with no zero
								// padding: 5 July 1992 becomes "1992-7-5".
								birthSelect.setText(year + "-"
										+ (monthOfYear + 1) + "-" + dayOfMonth);
							}
						}, year, month, day);
				dialog.show();
			}
		});
		final TextView phoneSelect = (TextView) findViewById(R.id.phoneselect_input);
		final View phoneSelectLay = findViewById(R.id.phoneSelect);
		phoneSelectLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwidth = phoneSelectLay.getWidth() - 25;
				String[] acceptTime = { "上午8:00-10:00", "上午10:00-12:00", "下午12:00-14:00",
						"下午14:00-16:00", "下午16:00-18:00", "晚上18:00-20:00" };
				initPopuWindow(phoneSelect, acceptTime);
				popupWindwShowing(phoneSelectLay);
			}
		});
		View submit = findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are looked up again on each click, so whatever the user last entered
				// or picked is what gets sent.
				EditText username = (EditText) findViewById(R.id.username_input);
				EditText mobile = (EditText) findViewById(R.id.mobile_input);
				EditText prof = (EditText) findViewById(R.id.prof_input);
				TextView sex = (TextView) findViewById(R.id.sex_input);
				TextView birth = (TextView) findViewById(R.id.birth_input);
				TextView edu = (TextView) findViewById(R.id.edu_input);
				AjaxParams params = new AjaxParams();
				params.put("username", username.getText().toString());
				params.put("mobile", mobile.getText().toString());
				params.put("sex", sex.getText().toString());
				params.put("birth", birth.getText().toString());
				params.put("edu", edu.getText().toString());
				params.put("job_id", id);
				params.put("job_name", jobName);
				params.put("professnal", prof.getText().toString());
				params.put("time", ((TextView) findViewById(R.id.phoneselect_input)).getText().toString());

				// 判断是否登陆
				FinalDb db = FinalDb.create(ReportActivity.this);
				// Login check: uid and skey come from the first stored row and stay empty strings
				// when there is none.
				List<UserInfosV2> userInfos = db
						.findAll(UserInfosV2.class);
				String uid = "";
				String skey = "";
				for (UserInfosV2 user : userInfos) {
					uid = user.getUid();
					skey = user.getSkey();
					break;
				}
				// The credentials are added unless uid equals the literal "uid" or skey equals the
				// literal "skey".
				if (!uid.equals("uid") && !skey.equals("skey")) {
					params.put("uid", uid);
					params.put("skey", skey);
				}

				FinalHttp fh = new FinalHttp();
				fh.post("https://app.jobs.example/json.php?mod=main&act=report", params, new AjaxCallBack() {
					@Override
					public void onStart() {
						// The indicators appear only once the library reports that the request has
						// started.
						onloading.setVisibility(View.VISIBLE);
						mask.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoading(long count, long current) {
					}

					@Override
					public void onSuccess(Object t) {
						// The reply must be JSON with an integer errCode and a string errMsg. Code
						// 0 shows errMsg with the true flag and any other code with false. A parse
						// error is only printed, and the indicators are still hidden because that
						// step follows the try block.
						String returnMsg = t.toString();
						JSONTokener jsonParser = new JSONTokener(returnMsg);
						try {
							JSONObject index = new JSONObject(jsonParser);
							int errCode = index.getInt("errCode");
							String errMsg = index.getString("errMsg");
							if (errCode == 0) {
								CustomDialog dialog = new CustomDialog(
										ReportActivity.this, R.style.mystyle,
										R.layout.customdialog);
								dialog.setContent("提示！", errMsg, true);
								dialog.show();
							} else {
								CustomDialog dialog = new CustomDialog(
										ReportActivity.this, R.style.mystyle,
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
						// On a failed request the indicators are hidden and no message is shown.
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
		// Lifecycle events are forwarded to StatWrapper in both onResume and onPause.
		StatWrapper.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatWrapper.onPause(this);
	}

	/**
	 * Inflates the options layout and fills its list with items through OptionsAdapter. Tapping a
	 * row writes items[position] into target and dismisses the popup. The popup is focusable (last
	 * argument true) and touchable outside, and the background drawable lets outside touches close
	 * it.
	 */
	private void initPopuWindow(final TextView target, final String[] items) {
		View loginwindow = ReportActivity.this.getLayoutInflater().inflate(
				R.layout.options, null);
		listView = (ListView) loginwindow.findViewById(R.id.list);
		optionsAdapter = new OptionsAdapter(ReportActivity.this, items);
		listView.setAdapter(optionsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				target.setText(items[position]);
				// Reads the field when the row is tapped, which is the popup built in this same
				// call because only one is shown at a time.
				selectPopupWindow.dismiss();
			}
		});

		selectPopupWindow = new PopupWindow(loginwindow, pwidth,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	public void popupWindwShowing(View view) {
		// Requires an earlier initPopuWindow call, because selectPopupWindow is null until then;
		// the window drops below the anchor, shifted 1 px left and 6 px up.
		selectPopupWindow.showAsDropDown(view, -1, -6);
	}
}
