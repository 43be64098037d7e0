/*
 * Lists the replies for one item. onCreate covers the screen with a centered spinner and mask,
 * then reads the "id" and "job_name" extras. It posts the id, together with the first stored
 * user's uid and skey, to the myReply endpoint. The callback parses the "all_replys" array and
 * adds one ReplyOneV1 row per entry to the job_list container. It shows the empty label when the
 * array is empty or parsing fails. Both outcomes hide the spinner and mask again, but only success
 * resets the shared reply flag and asks any live screens to refresh their reply markers.
 */
package com.bririvio.zhichen.gongzuo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class MyReplyActivity extends FinalActivity {

	private FinalBitmap fb;
	/**
	 * The spinner and the full-screen mask stay visible while the request runs, and both are
	 * hidden in onSuccess and in onFailure.
	 */
	private ProgressBar onloading;
	private FrameLayout mask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_reply);
		
		LinearLayout back = (LinearLayout)findViewById(R.id.back_layout);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		
		onloading = (ProgressBar)findViewById(R.id.onloading);
		RelativeLayout.LayoutParams onloadLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// This puts the spinner's top-left corner 40 px above and to the left of the screen
		// center: on a 720 x 1280 display the margins are 320 and 600.
		onloadLp.setMargins(width/2-40, height/2-40, 0, 0);
		onloading.setLayoutParams(onloadLp);
		
		mask = (FrameLayout)findViewById(R.id.mask);
		
		onloading.setVisibility(View.VISIBLE);
		mask.setVisibility(View.VISIBLE);
	
		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		String jobName = intent.getStringExtra("job_name");
		if(!jobName.equals("")){
			TextView title2 = (TextView)findViewById(R.id.title2);
			title2.setText(jobName);
		}
		
		fb = FinalBitmap.create(this);//初始化FinalBitmap模块
		AjaxParams params = new AjaxParams();
		
		FinalDb db = FinalDb.create(this);
		List<UserInfosV2> users = db.findAll(UserInfosV2.class);
		
		// Only the first stored user is read, because the loop breaks after one pass; with no
		// stored rows both values stay empty.
		String uid = "";
		String skey = "";
		for (UserInfosV2 user : users) {
			uid = user.getUid();
			skey = user.getSkey();
			break;
		}
		
		// Credentials are sent only when neither value equals its literal placeholder ("uid",
		// "skey"). Empty values pass this test and are still sent.
		if (!uid.equals("uid") && !skey.equals("skey")) {
			params.put("uid", uid);
			params.put("skey", skey);
		}
		
		params.put("id", id);
		FinalHttp fh = new FinalHttp();
		fh.post("https://app.jobs.example/json.php?mod=main&act=myReply", params, new AjaxCallBack(){
			@Override
			public void onLoading(long count, long current) {
			}
			@Override
			public void onStart() {
			}
			@Override
			public void onSuccess(Object info) {
				String returnMsg = info.toString();
				JSONTokener tokener = new JSONTokener(returnMsg);
				try{
					JSONArray indexInfosJson  = (new JSONObject(tokener)).getJSONArray("all_replys");
					// An empty array shows the empty label, and the loop below then adds no rows.
					if(indexInfosJson.length()==0) {
						TextView emptyText = (TextView)findViewById(R.id.empty);
						emptyText.setVisibility(View.VISIBLE);
					}
					for (int i = 0; i < indexInfosJson.length(); i++) {
						JSONObject jobOne = indexInfosJson.getJSONObject(i);
						String username = jobOne.getString("username");
						String jobNameShow = jobOne.getString("job_name");
						String content = jobOne.getString("content");
						String createTime = jobOne.getString("create_time");
						String repContent = jobOne.getString("rep_content");
						String repTime = jobOne.getString("rep_time");
						
						ReplyOneV1 replyOne = new ReplyOneV1(MyReplyActivity.this, null);
						// Each row gets both the job name from the launching intent and the
						// entry's own job_name.
						replyOne.setShowInfo(username, content, createTime, repContent, repTime, jobName, jobNameShow);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						LinearLayout ll = (LinearLayout)findViewById(R.id.job_list);
						ll.addView(replyOne, layoutParams);
					}
				}catch (JSONException ex){
					// This is reached on malformed JSON or a missing key. Rows already added for
					// earlier entries stay on screen next to the empty label.
					TextView emptyText = (TextView)findViewById(R.id.empty);
					emptyText.setVisibility(View.VISIBLE);
					ex.printStackTrace();
				}
				onloading.setVisibility(View.INVISIBLE);
				mask.setVisibility(View.INVISIBLE);
				//查看过回复后消除提醒
				Data.hasReply = "0";
				// Each screen is reached through a static instance that is null when that screen
				// is not alive, so each update is skipped in that case.
				if(PersonalActivity.instance != null){
					PersonalActivity.instance.mu.showHasReplys();
					PersonalActivity.instance.menu44.setVisibility(View.INVISIBLE);
				}
				if (MainActivity.instance != null) MainActivity.instance.mu.showHasReplys();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Failure only hides the loading overlay: no empty label is shown and the reply
				// flag keeps its value.
				onloading.setVisibility(View.INVISIBLE);
				mask.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are forwarded to StatWrapper so it sees each time this screen becomes
		// active or inactive.
		StatWrapper.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		StatWrapper.onPause(this);
	}
}
