/*
 * Collects a check-on request from a form: name, mobile, sex, birth date and a preferred time to
 * take calls. Fields are prefilled from the first stored UserInfosV2 row. Sex, birth date and call
 * time are chosen in dialogs that write into their TextViews. Submit checks the fields in order,
 * is gated by ToolUtil.clickLimit, shows the host activity's loading overlay and posts the fields.
 * The server's errMsg is then shown in a dialog. The host must be a MainActivityV2, because its
 * onloading and mask fields are used directly.
 */
package com.bririvio.zhichen.gongzuo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.bririvio.zhichen.gongzuo.lib.ToolUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckOnFragmentV2 extends Fragment 
{
	private View view;
	
	/**
	 * Needs the inflated view, so it is called from onCreateView after inflation. Only the first
	 * user row is copied; with no rows the fields keep their layout defaults.
	 */
	public void setLoginInfo()
	{
		FinalDb db = FinalDb.create(getActivity());
		List<UserInfosV2> users = db.findAll(UserInfosV2.class);
		EditText usernameText, mobileText;
		TextView sexText, birthText;
      
		for(UserInfosV2 user:users) 
        {   		
        	usernameText = (EditText)view.findViewById(R.id.username);        			
        	usernameText.setText(user.getName());
        			
        	mobileText = (EditText)view.findViewById(R.id.mobile);
        	mobileText.setText(user.getMobile());
        			
        	sexText = (TextView)view.findViewById(R.id.sex_value);
        	sexText.setText(user.getSex());
        			
        	birthText = (TextView)view.findViewById(R.id.birth_value);
        	birthText.setText(user.getBirth());        		
        	break;
        }     
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.checkon_v2, container, false);
		
		// Casting here makes the fragment throw when attached to any other activity; the submit
		// callbacks use the reference later.
		final MainActivityV2 activity = (MainActivityV2) getActivity();
		
		LinearLayout sexSelect = (LinearLayout) view.findViewById(R.id.sex_select);
		final TextView sexValue = (TextView) view.findViewById(R.id.sex_value);		
		sexSelect.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {																		
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("选择性别");	
				
				final String[] sex = new String[]{"男", "女"};
				
				builder.setItems(sex, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// which is the tapped item's index, so it picks the matching entry in the
						// array above.
						sexValue.setText(sex[which]);
					}
				});		
				
				builder.show();
			}
        });
		
		LinearLayout birthSelect = (LinearLayout) view.findViewById(R.id.birth_select);
        final TextView birthValue = (TextView) view.findViewById(R.id.birth_value);
        birthSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// DatePickerDialog months start at zero, so these defaults open the picker at 1
				// February 1990.
				int year = 1990;
				int month = 1;
				int day = 1;
				
				String currentBirth = birthValue.getText().toString();
				// The layout's prompt text counts as no date chosen yet, so the defaults are used.
				if(currentBirth.equals("请输入出生年月")) {
					currentBirth = "";
				}
				
				if(!currentBirth.equals("")) {
					// Expects the "year-month-day" form written by onDateSet below: "1995-7-3"
					// gives year 1995, month index 6, day 3.
					String[] tmp = currentBirth.split("-");
					
					year = Integer.parseInt(tmp[0]);
					month = Integer.parseInt(tmp[1]) - 1;
					day = Integer.parseInt(tmp[2]);
				}
				
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialog, new DatePickerDialog.OnDateSetListener() 
			    {
					public void onDateSet(DatePicker arg0, int arg1, int arg2,
							int arg3) {
			            // The picker's month is zero-based, so one is added; nothing is
			            // zero-padded, and 5 January 2000 is stored as "2000-1-5".
			            birthValue.setText(arg1 + "-" + (arg2 + 1) + "-" + arg3);
					}
			    }, year, month, day);
						
			    dialog.show();
			}
        });
        
        LinearLayout acceptSelect = (LinearLayout) view.findViewById(R.id.accept_select);
        final TextView acceptValue = (TextView) view.findViewById(R.id.accept_value);
        acceptSelect.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("选择方便接听电话时间");
				
				final String[] acceptTime = new String[]{"上午8:00-10:00", "上午10:00-12:00", "下午12:00-14:00", "下午14:00-16:00", "下午16:00-18:00", "晚上18:00-20:00"};
				
				builder.setItems(acceptTime, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						acceptValue.setText(acceptTime[which]);
					}
				});
				
				builder.show();
			}
        });
        
        this.setLoginInfo();     		
		
        ImageView submit = (ImageView) view.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) 
			{											
				EditText usernameText, mobileText;
				TextView sexText, birthText, acceptText;
				
				usernameText = (EditText)view.findViewById(R.id.username);
				mobileText = (EditText)view.findViewById(R.id.mobile);
				sexText = (TextView)view.findViewById(R.id.sex_value);
				birthText = (TextView)view.findViewById(R.id.birth_value);
				acceptText = (TextView)view.findViewById(R.id.accept_value);
				
				// Fields are checked in form order, and only the first empty one gets a dialog.
				// Emptiness is the only check made.
				if(usernameText.getText().toString().equals("")) {
					CustomDialog dialog = new CustomDialog(getActivity(),  R.style.mystyle, R.layout.customdialog);
	    			dialog.setContent("提示！", "姓名不能为空", false);
	    			dialog.show();
				} else if(mobileText.getText().toString().equals("")) {
					CustomDialog dialog = new CustomDialog(getActivity(),  R.style.mystyle, R.layout.customdialog);
	    			dialog.setContent("提示！", "手机号不能为空", false);
	    			dialog.show();
				} else if(sexText.getText().toString().equals("")) {
					CustomDialog dialog = new CustomDialog(getActivity(),  R.style.mystyle, R.layout.customdialog);
	    			dialog.setContent("提示！", "请选择性别", false);
	    			dialog.show();
				} else if(birthText.getText().toString().equals("")) {
					CustomDialog dialog = new CustomDialog(getActivity(),  R.style.mystyle, R.layout.customdialog);
	    			dialog.setContent("提示！", "请选择出生年月", false);
	    			dialog.show();
				} else if(acceptText.getText().toString().equals("")) {
					CustomDialog dialog = new CustomDialog(getActivity(),  R.style.mystyle, R.layout.customdialog);
	    			dialog.setContent("提示！", "请选择方便接听时间", false);
	    			dialog.show();
				} else if(!ToolUtil.clickLimit()) {
					return;
				} else {				
					// The overlay belongs to the host activity and is hidden in both onSuccess and
					// onFailure.
					activity.onloading.setVisibility(View.VISIBLE);
					activity.mask.setVisibility(View.VISIBLE);
					
					// These keys (username, mobile, sex, birth, time) are the names the server
					// receives; the values are the text shown in the form.
					AjaxParams params = new AjaxParams();
					params.put("username", usernameText.getText().toString());
					params.put("mobile", mobileText.getText().toString());
					params.put("sex", sexText.getText().toString());
					params.put("birth", birthText.getText().toString());
					params.put("time", acceptText.getText().toString());
					
					FinalHttp fh = new FinalHttp();
					fh.post("https://app.jobs-portal.example/json.php?mod=main&act=checkon", params, new AjaxCallBack(){
						
						public void onStart(){			
						}
						
						@Override
						public void onLoading(long count, long current) {					
						}
	
						@Override
						public void onSuccess(Object t) {
							String returnMsg = t.toString();
							JSONTokener jsonParser = new JSONTokener(returnMsg);
							
							try {
								
								JSONObject jsonObject = new JSONObject(jsonParser);
								// Whatever errMsg the server returns is shown, for success and
								// failure alike. A reply without it only logs the exception, and
								// the overlay is still hidden below.
								String errMsg = jsonObject.getString("errMsg");
								
								CustomDialog dialog = new CustomDialog(getActivity(),  R.style.mystyle, R.layout.customdialog);
				    			dialog.setContent("提示！", errMsg, false);
				    			dialog.show();
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							activity.onloading.setVisibility(View.INVISIBLE);
							activity.mask.setVisibility(View.INVISIBLE);
						}
						
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							activity.onloading.setVisibility(View.INVISIBLE);
							activity.mask.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// The page name must match the one ended in onPause for both analytics libraries to pair
		// the visit.
		MobclickAgent.onPageStart("CheckOnFragment"); 
		StatService.onPageStart(getActivity(), "CheckOnFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CheckOnFragment");
		StatService.onPageEnd(getActivity(), "CheckOnFragment");
	}	
}
