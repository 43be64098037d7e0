/*
 * Builds the profile tab: onCreateView inflates the layout into the view field, then calls
 * setLoginStatus and setReplyTips, which read locally stored user and reply rows and toggle
 * widgets, and wires each menu entry to its screen. Login state is judged throughout by the name
 * of the first stored UserInfosV2 row, and an empty table or empty name counts as logged out. When
 * logged out, gated entries show a dialog leading to LoginActivityV3 instead of opening their
 * screen. Both helpers read the view field, so they can only run after onCreateView has set it,
 * and setLoginStatus is also called through the main activity after a logout is confirmed.
 * onResume and onPause bracket the page for two analytics agents.
 */
package com.bririvio.zhichen.gongzuo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.bririvio.zhichen.gongzuo.lib.ReplyInfo;
import com.bririvio.zhichen.gongzuo.lib.UpdateInfo;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class MyFragmentV2 extends Fragment {
	/**
	 * Root of the inflated layout; null until onCreateView runs, and every findViewById in this
	 * class goes through it.
	 */
	private View view;

	/**
	 * Chooses between the logged-out state, where the login text and unlogin image open
	 * LoginActivityV3, and the logged-in state, where the name, score balance and logout block are
	 * shown, based on the first stored user row.
	 */
	public void setLoginStatus() {
		FinalDb db = FinalDb.create(getActivity());

		List<UserInfosV2> users = db.findAll(UserInfosV2.class);
		String username = "";
		String scoresInfos = "";
		String uid = "";
		// Only the first row is read; with no rows all three values stay empty, which selects the
		// logged-out branch below.
		for (UserInfosV2 user : users) {
			username = user.getName();
			scoresInfos = user.getScores();
			uid = user.getUid();
			break;
		}

		TextView login = (TextView) view.findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), LoginActivityV3.class);
				startActivity(intent);

			}
		});
		if (username.equals("")) {
			ImageView unlogin = (ImageView) view.findViewById(R.id.unlogin);
			unlogin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivityV3.class);
					startActivity(intent);
				}
			});
		} else {
			// Logged in: hide the login prompt and show the name, scores and logout block, which
			// the logout handler below hides again.
			login.setVisibility(View.GONE);

			TextView usernameTxt = (TextView) view.findViewById(R.id.username);
			usernameTxt.setText(username);
			usernameTxt.setVisibility(View.VISIBLE);

			TextView scores = (TextView) view.findViewById(R.id.scores);
			scores.setText("积分余额:  " + scoresInfos);
			scores.setVisibility(View.VISIBLE);

			LinearLayout logout = (LinearLayout) view
					.findViewById(R.id.logout);
			logout.setVisibility(View.VISIBLE);
			Button btnLogout = (Button) view.findViewById(R.id.btn_logout);
			// Copied into a final local so the click handler can still pass the uid to the push
			// client after this method has returned.
			final String outUid = uid;

			btnLogout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Unbinds the push account and clears every stored user row before the dialog
					// appears, so any later login check in this tab finds a logged-out user.
					MiPushClient.unsetUserAccount(getActivity(), outUid, null);
					db.deleteAll(UserInfosV2.class);

					// Local dialog subclass: confirm refreshes login state in both the home
					// fragment and this one through the main activity's static instance, jumps the
					// pager to page 0 and recolours the first and fourth menu icons and labels to
					// mark the first tab active; cancel only dismisses.
					class MyCustomDialog extends CustomDialog {
						public MyCustomDialog(Context context, int theme,
								int resLayout, Class<?> next) {
							super(context, theme, resLayout, next);
						}

						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.cancel_btn:
								dismiss();
								break;
							case R.id.confirm_btn:
								dismiss();
								MainActivityV2.instance.homeFragment.setLoginStatus();
								MainActivityV2.instance.myFragmentV2.setLoginStatus();
								MainActivityV2.instance.mViewPager.setCurrentItem(0, false);
								MainActivityV2.instance.menu1.setImageResource(R.drawable.menu1_on);
								MainActivityV2.instance.menu1Tips.setTextColor(Color.parseColor("#017CD2"));
								MainActivityV2.instance.menu4.setImageResource(R.drawable.menu4);
								MainActivityV2.instance.menu4Tips.setTextColor(Color.parseColor("#919191"));
								break;
							default:
								break;
							}
						}
					}
					MyCustomDialog dialog = new MyCustomDialog(getActivity(),
							R.style.mystyle, R.layout.customdialog, MainActivityV2.class);
					dialog.setContent("提示！", "退出成功", true);
					dialog.show();
					
					// Hides the logged-in widgets right away, without waiting for the dialog, so
					// the tab already looks logged out behind it.
					login.setVisibility(View.VISIBLE);
					TextView usernameTxt = (TextView) view.findViewById(R.id.username);
					usernameTxt.setVisibility(View.GONE);
					TextView scores = (TextView) view.findViewById(R.id.scores);
					scores.setVisibility(View.GONE);
					LinearLayout logout = (LinearLayout) view.findViewById(R.id.logout);
					logout.setVisibility(View.GONE);
					ImageView unlogin = (ImageView) view.findViewById(R.id.unlogin);
					// Gives the unlogin image a listener that does nothing; it opens
					// LoginActivityV3 again only once setLoginStatus next runs with no stored
					// user, as after the dialog is confirmed.
					unlogin.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
						}
					});
				}
			});
		}

	}

	/**
	 * Shows the reply badge only when the first stored ReplyInfo row's replys value is exactly
	 * "1"; no rows or any other value hide it with INVISIBLE, which keeps its layout space.
	 */
	public void setReplyTips() {
		boolean isShow = false;

		FinalDb db = FinalDb.create(getActivity());
		List<ReplyInfo> replyInfos = db.findAll(ReplyInfo.class);
		String replys = "";
		for (ReplyInfo info : replyInfos) {
			replys = info.getReplys();
			break;
		}

		if (replys.equals("1")) {
			isShow = true;
		}
		ImageView replyTips = (ImageView) view.findViewById(R.id.reply_tips);
		if (isShow) {
			replyTips.setVisibility(View.VISIBLE);
		} else {
			replyTips.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Assigned before the two helpers below run, because both read the view field.
		this.view = inflater.inflate(R.layout.my_v2, container, false);

		//处理登陆状态
		setLoginStatus();
		//处理回复的角标
		setReplyTips();

		//个人信息点击事件
		View myInfo = this.view.findViewById(R.id.myinfo_click);
		myInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each gated entry repeats this check on click: read the first stored user's name
				// and, if it is empty, show the customdialog2 prompt that targets LoginActivityV3
				// instead of opening the screen.
				FinalDb db = FinalDb.create(getActivity());
				List<UserInfosV2> users = db.findAll(UserInfosV2.class);
				String username = "";
				for (UserInfosV2 user : users) {
					username = user.getName();
					break;
				}
				if (username.equals("")) {
					CustomDialog dialog = new CustomDialog(getActivity(),
							R.style.mystyle, R.layout.customdialog2,
							LoginActivityV3.class);
					dialog.setContent("提示！", "您还没有登录，请先登录！", false);
					dialog.show();
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), MyInfoActivity.class);
					startActivity(intent);
				}
			}
		});

		//跳转到应聘情况
		View myreportClick = this.view.findViewById(R.id.myreport_click);
		myreportClick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FinalDb db = FinalDb.create(getActivity());
				List<UserInfosV2> users = db.findAll(UserInfosV2.class);
				String username = "";
				for (UserInfosV2 user : users) {
					username = user.getName();
					break;
				}

				if (username.equals("")) {
					CustomDialog dialog = new CustomDialog(getActivity(),
							R.style.mystyle, R.layout.customdialog2,
							LoginActivityV3.class);
					dialog.setContent("提示！", "您还没有登录，请先登录！", false);
					dialog.show();
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), MyReportActivityV2.class);
					startActivity(intent);
				}
			}
		});

		//浏览记录
		View myHistoryClick = this.view.findViewById(R.id.myhistory_click);
		myHistoryClick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Same login check as the other entries, written with isEmpty and get(0): an empty
				// table and an empty name both count as logged out.
				List<UserInfosV2> users = FinalDb.create(getActivity()).findAll(UserInfosV2.class);
				if (users.isEmpty() || users.get(0).getName().equals("")) {
					CustomDialog dialog = new CustomDialog(getActivity(),
							R.style.mystyle, R.layout.customdialog2,
							LoginActivityV3.class);
					dialog.setContent("提示！", "您还没有登录，请先登录！", false);
					dialog.show();
				} else {
					startActivity(new Intent(getActivity(), MyHistoryActivityV2.class));
				}
			}
		});

		//我的回复
		View myReplyClick = this.view.findViewById(R.id.myreply_click);
		myReplyClick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FinalDb db = FinalDb.create(getActivity());
				List<UserInfosV2> users = db.findAll(UserInfosV2.class);
				String username = "";
				for (UserInfosV2 user : users) {
					username = user.getName();
					break;
				}

				if (username.equals("")) {
					CustomDialog dialog = new CustomDialog(getActivity(),
							R.style.mystyle, R.layout.customdialog2,
							LoginActivityV3.class);
					dialog.setContent("提示！", "您还没有登录，请先登录！", false);
					dialog.show();
				} else {
					Intent intent = new Intent();
					// The reply screen is opened with empty id and job_name extras rather than
					// those of one job.
					intent.putExtra("id", "");
					intent.putExtra("job_name", "");
					intent.setClass(getActivity(), MyReplyActivityV2.class);
					startActivity(intent);
				}
			}
		});

		//我的二维码
		View myCodeClick = this.view.findViewById(R.id.my_code);
		myCodeClick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FinalDb db = FinalDb.create(getActivity());
				List<UserInfosV2> users = db.findAll(UserInfosV2.class);
				String username = "";
				for (UserInfosV2 user : users) {
					username = user.getName();
					break;
				}

				if (username.equals("")) {
					CustomDialog dialog = new CustomDialog(getActivity(),
							R.style.mystyle, R.layout.customdialog2,
							LoginActivityV3.class);
					dialog.setContent("提示！", "您还没有登录，请先登录！", false);
					dialog.show();
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), MyCodeActivity.class);
					startActivity(intent);
				}
			}
		});
		
		//推荐有奖
		View myInvite = this.view.findViewById(R.id.invite);
		myInvite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FinalDb db = FinalDb.create(getActivity());
				List<UserInfosV2> users = db.findAll(UserInfosV2.class);
				String username = "";
				String uid = "";
				String skey = "";
				// The first user's uid and skey are appended as query parameters of the invite
				// page, so the request made by ShowHtmlActivityV2 carries them.
				for (UserInfosV2 user : users) {
					username = user.getName();
					uid = user.getUid();
					skey = user.getSkey();
					break;
				}

				if (username.equals("")) {
					CustomDialog dialog = new CustomDialog(getActivity(),
							R.style.mystyle, R.layout.customdialog2,
							LoginActivityV3.class);
					dialog.setContent("提示！", "您还没有登录，请先登录！", false);
					dialog.show();
				} else {
					String url = "https://app.jobsite.example/event/invite.html?uid="
							+ uid + "&skey=" + skey;

					Intent intent = new Intent();
					intent.putExtra("url", url);
					intent.putExtra("title", "推荐有奖");
					intent.setClass(getActivity(), ShowHtmlActivityV2.class);
					startActivity(intent);
				}
			}
		});

		//意见反馈
		View fankui = this.view.findViewById(R.id.fankui);
		// Feedback, help and about open a page in ShowHtmlActivityNoShareV2 with url and title
		// extras, without any login check.
		fankui.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("url",
						"http://app.jobsite.example/event/reply.html");
				intent.putExtra("title", "意见反馈");
				intent.setClass(getActivity(), ShowHtmlActivityNoShareV2.class);
				startActivity(intent);
			}
		});
		
		//使用帮助
		View help = this.view.findViewById(R.id.help);
		help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("url",
						"http://app.jobsite.example/event/help.html");
				intent.putExtra("title", "使用帮助");
				intent.setClass(getActivity(), ShowHtmlActivityNoShareV2.class);
				startActivity(intent);
			}
		});
		
		//查看更新
		View update = this.view.findViewById(R.id.update);
		update.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Any stored UpdateInfo row, whatever its content, counts as an available update
				// and invokes the update agent; with no rows a toast says the current version is
				// the latest.
				FinalDb db = FinalDb.create(getActivity());
				List<UpdateInfo> updateInfos = db.findAll(UpdateInfo.class);
				int hasNewSdk = 0;
				for (UpdateInfo info : updateInfos) {
					hasNewSdk = 1;
					break;
				}
				
				if (hasNewSdk == 1) {
					XiaomiUpdateAgent.update(getActivity());
				} else {
					Toast.makeText(getActivity(), "当前版本为最新版本",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//关于
		View about = this.view.findViewById(R.id.about);
		about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("url",
						"http://app.jobsite.example/event/about.html");
				intent.putExtra("title", "关于示例招聘网");
				intent.setClass(getActivity(), ShowHtmlActivityNoShareV2.class);
				startActivity(intent);
			}
		});
		
		//获取当前版本号
		String version = "";
		// Reads versionName of this app's own package; if the lookup throws, version stays empty
		// and the label falls back to the text without a version, while for versionName "2.1" it
		// reads 检查更新(当前版本2.1).
		try {
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView currentVersion = (TextView) this.view.findViewById(R.id.current_version);
		if (version.equals("")) {
			currentVersion.setText("检查更新");
		} else {
			currentVersion.setText("检查更新(当前版本" + version + ")");
		}	
		

		return this.view;
	}

	/**
	 * onResume and onPause start and end the "MyFragment" page in both analytics agents, using the
	 * same page name in each pair.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyFragment");
		StatService.onPageStart(getActivity(), "MyFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyFragment");
		StatService.onPageEnd(getActivity(), "MyFragment");
	}

}
