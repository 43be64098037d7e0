package com.bririvio.zhichen.gongzuo.lib;

/** Whether a new reply waits to be read ("1") or not, one row kept by FinalDb. */
public class ReplyInfo {
	private int id;
	private String replys;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getReplys() { return replys; }
	public void setReplys(String replys) { this.replys = replys; }
}
