/*
 * Shows the full job list in an activity by posting once to the jobs endpoint when created and
 * adding one JobOne view per returned entry to the job_list container. A centred progress bar and
 * a mask cover the screen from creation until the request succeeds or fails. The bottom menu opens
 * the main, check-on or personal screens, and the personal screen needs a stored user. The back
 * key returns to MainActivity. Resume and pause are passed to StatWrapper.
 */
package com.bririvio.zhichen.gongzuo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AllJobsActivity extends FinalActivity {

	private FrameLayout mask;
	private ProgressBar onloading;
	private FinalBitmap fb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_jobs);

		WindowManager wm = this.getWindowManager();

		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();

		onloading = (ProgressBar) findViewById(R.id.onloading);
		RelativeLayout.LayoutParams onloadLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Puts the spinner's top-left corner 40px up and left of the screen centre; on a 480×800
		// display the margins come out as 200 and 360.
		onloadLp.setMargins(width / 2 - 40, height / 2 - 40, 0, 0);
		onloading.setLayoutParams(onloadLp);

		mask = (FrameLayout) findViewById(R.id.mask);

		// Both overlays stay visible until onSuccess or onFailure hides them, so the list can't be
		// touched while the request is pending.
		onloading.setVisibility(View.VISIBLE);
		mask.setVisibility(View.VISIBLE);

		fb = FinalBitmap.create(this);

		// 菜单响应栏
		Menu mu = (Menu) findViewById(R.id.menu);
		mu.setShowInfo(2);
		mu.showHasReplys();

		mu.allMenu1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(AllJobsActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});

		mu.allMenu2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			}
		});

		mu.allMenu3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(AllJobsActivity.this, CheckonActivity.class);
				startActivity(intent);
			}
		});

		mu.allMenu4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Login is judged from the first stored UserInfosV2 row only; with no rows the
				// loop never runs and the name stays empty.
				FinalDb db = FinalDb.create(AllJobsActivity.this);
				List<UserInfosV2> users = db.findAll(UserInfosV2.class);

				String username = "";
				for (UserInfosV2 user : users) {
					username = user.getName();
					break;
				}

				// An empty name, whether stored or from an empty table, shows the dialog that
				// leads to LoginV2Activity; otherwise the personal screen opens and this activity
				// finishes.
				if (username.equals("")) {
					CustomDialog dialog = new CustomDialog(
							AllJobsActivity.this, R.style.mystyle,
							R.layout.customdialog2,
							LoginV2Activity.class);
					dialog.setContent("提示！", "您还没有登录，请先登录!", false);
					dialog.show();
				} else {
					Intent intent = new Intent();
					intent.setClass(AllJobsActivity.this, PersonalActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});

		FinalHttp fh = new FinalHttp();
		// The reply must be a JSON object whose "all_jobs" array holds objects with pic_url,
		// jobs_name, promotion, all_salary, report and id, all read as strings.
		fh.post("http://app.jobs-portal.example/json.php?mod=main&act=allJobs", new AjaxCallBack() {

			public void onStart() {

			}

			@Override
			public void onLoading(long count, long current) {

			}

			@Override
			public void onSuccess(Object t) {
				String returnMsg = t.toString();
				JSONTokener jsonParser = new JSONTokener(returnMsg);

				JSONArray indexInfosJson;

				// One try covers the whole loop, so the first entry missing a key ends it: views
				// already added stay and later entries are skipped.
				try {
					indexInfosJson = (new JSONObject(jsonParser)).getJSONArray("all_jobs");

					for (int i = 0; i < indexInfosJson.length(); i++) {
                        JSONObject jobOne = indexInfosJson.getJSONObject(i);
						String picUrl = jobOne.getString("pic_url");
						String jobName = jobOne.getString("jobs_name");	
						String promotion = jobOne.getString("promotion");
						String allSalary = jobOne.getString("all_salary");
						String report = jobOne.getString("report");
						// Declared final so the click listener below can capture this entry's id
						// and pass it to JobDetailActivity.
						final String id = jobOne.getString("id");
						
						final JobOne jo = new JobOne(AllJobsActivity.this, null);
						jo.setShowInfo(fb, picUrl, jobName, promotion, allSalary, report);
						
						jo.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								Intent intent = new Intent();
								intent.putExtra("id", id);
                                intent.setClass(AllJobsActivity.this,JobDetailActivity.class);
                                startActivity(intent);
							}
						});
						
						jo.setClick(AllJobsActivity.this, id, jobName);

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						LinearLayout ll = (LinearLayout) findViewById(R.id.job_list);
						ll.addView(jo, layoutParams);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Placed after the catch so the overlays are hidden even when parsing fails
				// part-way.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back always reopens MainActivity and finishes this screen before the default key
	    // handling runs.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	 Intent intent = new Intent();
	         intent.setClass(this, MainActivity.class);
	         startActivity(intent);
	         finish();
	    }
	    
	    return super.onKeyDown(keyCode, event);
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
