package com.bririvio.zhichen.gongzuo;

import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

/** Shows the page at the "url" extra, with a share button that shares its title and link. */
public class ShowHtmlActivityV2 extends ShowHtmlActivityNoShareV2 {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShareSDK.initSDK(ShowHtmlActivityV2.this);
				OnekeyShare oks = new OnekeyShare();
				oks.disableSSOWhenAuthorize();
				oks.setTitle(title);
				oks.setText(title);
				oks.setUrl(url);
				oks.show(ShowHtmlActivityV2.this);
			}
		});
	}

	@Override
	protected int layout() {
		return R.layout.show_html_v2;
	}
}
