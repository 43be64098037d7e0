package com.bririvio.zhichen.gongzuo.lib;

/** Whether a new reply waits to be read ("1") or not, one row kept by FinalDb. */
public class ReplyInfo {
	private int id;
	private String replys;

	public String getReplys() { return replys; }
	public void setReplys(String replys) { this.replys = replys; }
}
