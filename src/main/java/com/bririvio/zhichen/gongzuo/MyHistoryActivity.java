/*
 * Lists the jobs the user has viewed. onCreate shows a centred spinner over a mask, posts the
 * first stored user's uid and skey to the history endpoint, and on success adds one JobOne row per
 * entry of all_jobs to the job_list layout. An empty array or a JSON error reveals the empty text.
 * Success and failure both hide the spinner and mask. onResume and onPause report to StatWrapper.
 */
package com.bririvio.zhichen.gongzuo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyHistoryActivity extends FinalActivity {
	/**
	 * The spinner and mask stay visible from onCreate until the request finishes, whether it
	 * succeeds or fails.
	 */
	private ProgressBar onloading;
	private FrameLayout mask;
	private FinalBitmap fb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_history);

		// 返回按钮绑定事件
		LinearLayout back = (LinearLayout) findViewById(R.id.back_layout);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		onloading = (ProgressBar) findViewById(R.id.onloading);
		RelativeLayout.LayoutParams onloadLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Puts the spinner's top-left corner 40 px left of and above screen centre; on a 1080 by
		// 1920 display the margins are 500 and 920.
		onloadLp.setMargins(width / 2 - 40, height / 2 - 40, 0, 0);
		onloading.setLayoutParams(onloadLp);
		mask = (FrameLayout) findViewById(R.id.mask);

		onloading.setVisibility(ProgressBar.VISIBLE);
		mask.setVisibility(FrameLayout.VISIBLE);

		// One FinalBitmap shared by every JobOne row to load its picture.
		fb = FinalBitmap.create(MyHistoryActivity.this);

		AjaxParams params = new AjaxParams();
		FinalDb db = FinalDb.create(this);
		List<UserInfosV2> users = db.findAll(UserInfosV2.class);
		String uid = "";
		String skey = "";
		for (UserInfosV2 user : users) {
			uid = user.getUid();
			skey = user.getSkey();
			break;
		}

		// The credentials are put only when uid differs from the literal "uid" and skey from
		// "skey"; with no stored user both are empty strings and are still added.
		if (!uid.equals("uid") && !skey.equals("skey")) {
			params.put("uid", uid);
			params.put("skey", skey);
		}

		FinalHttp fh = new FinalHttp();
		fh.post("https://app.jobsite.example/json.php?mod=main&act=myHistory", params,
				new AjaxCallBack() {

					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long count, long current) {

					}

					@Override
					public void onSuccess(Object t) {

						String returnMsg = t.toString();
						JSONTokener tokener = new JSONTokener(returnMsg);
						try {
							JSONObject jsonObj = new JSONObject(tokener);

							JSONArray indexInfosJson = jsonObj
									.getJSONArray("all_jobs");
							if (indexInfosJson.length() == 0) {
								TextView empty = (TextView) findViewById(R.id.empty);
								empty.setVisibility(View.VISIBLE);
							}

							// Each entry must carry pic_url, jobs_name, promotion, all_salary,
							// report and id, since getString throws on a missing key; the catch
							// then shows the empty text while rows added before it stay in the
							// list.
							for (int i = 0; i < indexInfosJson.length(); i++) {

								JSONObject jobOne = indexInfosJson
										.getJSONObject(i);

								String picUrl = jobOne.getString("pic_url");
								String jobName = jobOne.getString("jobs_name");
								String promotion = jobOne
										.getString("promotion");
								String allSalary = jobOne
										.getString("all_salary");
								String report = jobOne.getString("report");
								// Final so each row's click handler keeps its own id and opens
								// JobDetailActivity for that job.
								final String id = jobOne.getString("id");

								JobOne jo = new JobOne(MyHistoryActivity.this,
										null);
								jo.setShowInfo(fb, picUrl, jobName, promotion,
										allSalary, report);
								jo.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {
										Intent intent = new Intent();
										intent.putExtra("id", id);
										intent.setClass(MyHistoryActivity.this,
												JobDetailActivity.class);
										startActivity(intent);
									}
								});
								jo.setClick(MyHistoryActivity.this, id, jobName);

								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
								LinearLayout ll = (LinearLayout) MyHistoryActivity.this
										.findViewById(R.id.job_list);
								ll.addView(jo, layoutParams);
							}

						} catch (JSONException e) {
							TextView empty = (TextView) findViewById(R.id.empty);
							empty.setVisibility(View.VISIBLE);
							e.printStackTrace();
						}
						onloading.setVisibility(ProgressBar.INVISIBLE);
						mask.setVisibility(FrameLayout.INVISIBLE);
					}

					// On failure only the spinner and mask are hidden; the list stays empty and
					// the empty text stays hidden.
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						onloading.setVisibility(ProgressBar.INVISIBLE);
						mask.setVisibility(FrameLayout.INVISIBLE);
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
