package com.bririvio.zhichen.gongzuo.lib;

/** The cached answer of main/allJobs and when it was saved, one row kept by FinalDb. */
public class AllJobsInfos {
	private int id;
	private String allJobsInfos;
	private long createTime;

	public String getAllJobsInfos() { return allJobsInfos; }
	public void setAllJobsInfos(String allJobsInfos) { this.allJobsInfos = allJobsInfos; }
	public long getCreateTime() { return createTime; }
	public void setCreateTime(long createTime) { this.createTime = createTime; }
}
