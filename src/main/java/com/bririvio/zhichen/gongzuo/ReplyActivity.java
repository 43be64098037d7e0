/*
 * Lets the user leave a message about one job, identified by the "id" and "job_name" extras. On
 * submit it takes uid and skey from the first UserInfosV2 in FinalDb, adds the job fields and the
 * typed text, shows the spinner and mask, and posts to the reply endpoint when
 * ToolUtil.clickLimit() allows it. The server's "errMsg" is shown in a CustomDialog for both
 * outcomes, and the overlay is hidden after a response or a failure. A separate tab opens
 * TelReplyActivity on top without finishing this screen.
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
import android.widget.TextView;

import com.bririvio.zhichen.gongzuo.lib.ToolUtil;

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

public class ReplyActivity extends FinalActivity{
	private ProgressBar onloading;
	private FrameLayout mask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply);
		ImageView back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReplyActivity.this.finish();
			}
		});
		View replyTel = findViewById(R.id.tab_tel);
		replyTel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ReplyActivity.this, TelReplyActivity.class);
				// The current screen is not finished, so back returns here.
				startActivity(intent);
			}
		});
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		onloading = (ProgressBar)findViewById(R.id.onloading);
		LinearLayout.LayoutParams onloadLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		onloadLp.setMargins(width / 2 - 40, height / 2 - 40, 0, 0);
		onloading.setLayoutParams(onloadLp);
		mask =(FrameLayout)findViewById(R.id.mask);
		TextView title = (TextView)findViewById(R.id.title);
		final EditText text = (EditText)findViewById(R.id.content);
		View submit = findViewById(R.id.submit);
		Intent intent = getIntent();
		final String id = intent.getStringExtra("id");
		final String jobName = intent.getStringExtra("job_name");
		
		// The job name comes straight from the extra; a missing extra is concatenated as "null".
		title.setText("关于" + jobName + "的留言");

		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AjaxParams params = new AjaxParams();
				FinalDb db = FinalDb.create(ReplyActivity.this);
				// The database is queried on every click, so a user saved by RegisterActivity in
				// the meantime is picked up.
				List<UserInfosV2> users = db.findAll(UserInfosV2.class);
				String uid = "";
				String skey = "";
				// only the first stored user is used
				Iterator<UserInfosV2> iterator = users.iterator();
				if (iterator.hasNext()) {
					UserInfosV2 user = iterator.next();
					uid = user.getUid();
					skey = user.getSkey();
				}
				// Credentials are added only when neither value equals its own key name. With no
				// stored user both stay "", pass this test, and empty uid and skey are sent.
				if (!uid.equals("uid") && !skey.equals("skey")) {
					params.put("uid", uid);
					params.put("skey", skey);
				}
				// This looks up the same view as text above.
				EditText content = (EditText)findViewById(R.id.content);
				params.put("job_id", id);
				params.put("job_name", jobName);
				params.put("content", content.getText().toString());
				// The overlay is shown here, before the request, because this callback's onStart
				// is empty.
				onloading.setVisibility(View.VISIBLE);
				mask.setVisibility(View.VISIBLE);
				// The request is posted only when ToolUtil.clickLimit() returns true.
				if(ToolUtil.clickLimit()){
					FinalHttp fh = new FinalHttp();
					fh.post("https://app.jobsite.example/json.php?mod=main&act=reply", 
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
										String errMsg = index.getString("errMsg");
										if (errCode == 0) {
											CustomDialog dialog = new CustomDialog(ReplyActivity.this, R.style.mystyle,
													R.layout.customdialog);
											// Both branches show the server's message; the only
											// difference is the third argument, true on success
											// and false on error.
											dialog.setContent("提示！", errMsg, true);
											dialog.show();
										} else {
											CustomDialog dialog = new CustomDialog(ReplyActivity.this, R.style.mystyle,
												R.layout.customdialog);
											dialog.setContent("提示！", errMsg, false);
											dialog.show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// This runs even after a JSONException, so a malformed reply
									// still clears the overlay.
									onloading.setVisibility(View.INVISIBLE);
									mask.setVisibility(View.INVISIBLE);
								}
								
								@Override
								public void onStart() {

								}
		
								@Override
								public void onFailure(Throwable t, int errorNo,
										String strMsg) {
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
		StatWrapper.onResume(this);  
	}
	@Override  
	public void onPause() {  
		super.onPause();  
		StatWrapper.onPause(this);  
	}
}
