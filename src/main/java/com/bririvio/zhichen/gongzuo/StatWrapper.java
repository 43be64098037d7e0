package com.bririvio.zhichen.gongzuo;

import android.content.Context;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/** Starts and ends a screen's session in both analytics services. */
public class StatWrapper {
	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
		StatService.onResume(context);
	}

	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
		StatService.onPause(context);
	}
}
