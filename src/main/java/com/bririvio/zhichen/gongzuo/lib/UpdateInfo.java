package com.bririvio.zhichen.gongzuo.lib;

/** The newer version the update check found, one row kept by FinalDb. */
public class UpdateInfo {
	private int id;
	private String versionName;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getVersionName() { return versionName; }
	public void setVersionName(String versionName) { this.versionName = versionName; }
}
