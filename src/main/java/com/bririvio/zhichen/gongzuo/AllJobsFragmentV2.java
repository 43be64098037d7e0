/*
 * Lists all jobs in a fragment, using a one-row FinalDb cache of the raw JSON reply and the time
 * it was stored. inizData picks the path: with no cache it fetches, with a cache older than 30
 * minutes it shows the cache and then fetches, otherwise it shows the cache alone. getIndexInfos
 * posts to the server and hands the reply to showIndexInfos. showIndexInfos rewrites the cache,
 * builds the adapter and stretches the ListView to the height of all its rows. Pull-to-refresh
 * waits two seconds, then fetches again.
 */
package com.bririvio.zhichen.gongzuo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.bririvio.zhichen.gongzuo.adapter.JobsAdapter;
import com.bririvio.zhichen.gongzuo.lib.AllJobsInfos;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AllJobsFragmentV2 extends Fragment 
{
	private View view;	
	private ListView listview;
	
	private List<JobOneV2> lists;
	private SwipeRefreshLayout swipeRefreshLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{		
		view = inflater.inflate(R.layout.all_jobs_v2, container, false);			
		listview = (ListView)view.findViewById(R.id.jobs_list);		
		listview.setFocusable(false);
		// Dividers are set to zero height so the height summed in showIndexInfos needs no divider
		// space.
		listview.setDividerHeight(0);
		
		this.inizData();
		
		swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swip);
		swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// The refresh spinner keeps turning through the 2000 ms delay and the request;
            	// only the callbacks in getIndexInfos stop it.
            	new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getIndexInfos();
                    }
                }, 2000);
            }
        });
		
		return view;
	}
	
	/**
	 * Only the first cached row is read. The age limit is 30 × 60 × 1000 = 1,800,000 ms: a
	 * 45-minute-old cache is shown and refetched, a 10-minute-old one is only shown.
	 */
	public void inizData() 
	{						
    	FinalDb db = FinalDb.create(getActivity());
    	List<AllJobsInfos> allJobsInfos = db.findAll(AllJobsInfos.class);
    	
    	String indexInfosMsg = "";
    	long createTime = 0;
    	for(AllJobsInfos indexInfo:allJobsInfos) 
    	{   		
    		indexInfosMsg = indexInfo.getAllJobsInfos();
    		createTime = indexInfo.getCreateTime(); 
    		break;
    	}
    	
    	long currentTime = System.currentTimeMillis();
    	
    	// Stays empty when the table has no rows, which sends that case straight to the network.
    	if(indexInfosMsg.equals("")) 
    	{
    		this.getIndexInfos();
    	} 
    	else if(currentTime - createTime > 30 * 60 * 1000) 
    	{
    		this.showIndexInfos(indexInfosMsg);
    		this.getIndexInfos();
    	}
    	else
    	{
    		this.showIndexInfos(indexInfosMsg);
    	}		
	}
	
	private void getIndexInfos() 
	{
		AjaxParams params = new AjaxParams();
		FinalHttp fh = new FinalHttp();

		fh.post("http://app.jobs-portal.example/json.php?mod=main&act=allJobs", params, new AjaxCallBack() {
			@Override
			public void onSuccess(Object t) {
				String returnMsg = t.toString();				
				swipeRefreshLayout.setRefreshing(false);
				showIndexInfos(returnMsg);
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}
	
	/**
	 * Caches before parsing, so any reply replaces the stored row, even one that then fails to
	 * parse. Because cached text is also passed through here, the stored time becomes the moment
	 * it was last shown. deleteAll before save keeps the table at one row.
	 */
	private void showIndexInfos(String returnMsg)
	{		
		JSONTokener jsonParser = new JSONTokener(returnMsg);

    	FinalDb db = FinalDb.create(getActivity());
    	AllJobsInfos allJobsInfos = new AllJobsInfos();
    	allJobsInfos.setAllJobsInfos(returnMsg);
    	allJobsInfos.setCreateTime(System.currentTimeMillis());
    	db.deleteAll(AllJobsInfos.class);
    	db.save(allJobsInfos);
		
		try {
			JSONObject jsonObject = new JSONObject(jsonParser);			
			JSONArray jobList = jsonObject.getJSONArray("all_jobs");		
			
			// Kept in a field so the item click listener can map a position back to its JobOneV2
			// and id.
			lists = getLists(jobList);
            listview.setAdapter(new JobsAdapter(getActivity(), lists));
            
            ListAdapter listAdapter = listview.getAdapter();
            
            // measure(0, 0) measures each row with no size limit, and the list's height is set to
            // the sum. Three rows of 120px give a list 360px tall, so every row is laid out at
            // once.
            if (listAdapter != null) {
                int totalHeight = 0;
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    View listItem = listAdapter.getView(i, null, listview);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
             
                ViewGroup.LayoutParams params = listview.getLayoutParams();
                params.height = totalHeight;
                listview.setLayoutParams(params);      
                
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						JobOneV2 jobOneV2 = lists.get(position);
						
						Intent intent = new Intent();
						intent.putExtra("id", jobOneV2.id);
						intent.setClass(getActivity(),
								JobDetailActivityV2.class);
						startActivity(intent);
					}                	
                });
            }
            
		} catch (JSONException e) {
			// The raw reply is sent to MobclickAgent as an error report so replies that failed to
			// parse can be seen.
			e.printStackTrace();
			MobclickAgent.reportError(getActivity(), returnMsg);
		}
	}
	
	/**
	 * Each element has its own try, so an element missing a key is dropped while the rest are kept
	 * in array order.
	 */
	private List<JobOneV2> getLists(JSONArray jobList) 
	{
		List<JobOneV2> lists = new ArrayList<JobOneV2>();
		int count = jobList.length();

		for (int i = 0; i < count; i++) 
		{
			try 
			{
				JSONObject jobOne = jobList.getJSONObject(i);
				String picUrl = jobOne.getString("pic_url");
				String id = jobOne.getString("id");
				
				JobOneV2 jobOneV2 = new JobOneV2();
				jobOneV2.companyPic = picUrl;
				jobOneV2.companyName = jobOne.getString("jobs_name");
				jobOneV2.promotion = jobOne.getString("promotion");
				jobOneV2.salary = jobOne.getString("all_salary");
				jobOneV2.replys = jobOne.getString("report");
				jobOneV2.isHot = jobOne.getString("is_hot");
				jobOneV2.id = id;

				lists.add(jobOneV2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return lists;
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		// The page name must match the one ended in onPause for both analytics libraries to pair
		// the visit.
		MobclickAgent.onPageStart("AllJobsFragment"); 
		StatService.onPageStart(getActivity(), "AllJobsFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AllJobsFragment");
		StatService.onPageEnd(getActivity(), "AllJobsFragment");
	}
}
