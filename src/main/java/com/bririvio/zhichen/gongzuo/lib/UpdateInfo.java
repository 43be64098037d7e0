package com.bririvio.zhichen.gongzuo.lib;

/** The newer version the update check found, one row kept by FinalDb. */
public class UpdateInfo {
	private int id;
	private String versionName;

	public String getVersionName() { return versionName; }
	public void setVersionName(String versionName) { this.versionName = versionName; }
}
