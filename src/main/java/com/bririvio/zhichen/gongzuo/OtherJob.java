/*
 * A compound view that shows two job entries, each with an image, a name, promotion text and
 * salary text. The two-argument constructor inflates other_job into this layout and binds the
 * eight display views plus two clickable containers. setShowInfo then fills both entries through
 * the given FinalBitmap and wires each container to open JobDetailActivity with its own id under
 * the "id" extra.
 */
package com.bririvio.zhichen.gongzuo;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.tsz.afinal.FinalBitmap;

public class OtherJob extends RelativeLayout {

	//第一个职位信息
	private ImageView company1;
	private TextView companyName1;
	private TextView promotion1;
	private TextView salary1;
	private LinearLayout clickId1;
	
	//第二个职位信息
	private ImageView company2;
	private TextView companyName2;
	private TextView promotion2;
	private TextView salary2;
	private LinearLayout clickId2;
	
	/**
	 * This constructor inflates nothing and binds no views, so setShowInfo relies on instances
	 * built with the two-argument constructor.
	 */
	public OtherJob(Context context) {
		super(context);
	}
	
	public OtherJob(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's children directly, so the
		// findViewById calls below find them.
		inflater.inflate(R.layout.other_job, this);
		
		company1 = (ImageView)findViewById(R.id.company1);
		companyName1 = (TextView)findViewById(R.id.company_name1);
		promotion1 = (TextView)findViewById(R.id.promotion1);
		salary1 = (TextView)findViewById(R.id.salary1);
		
		company2 = (ImageView)findViewById(R.id.company2);
		companyName2 = (TextView)findViewById(R.id.company_name2);
		promotion2 = (TextView)findViewById(R.id.promotion2);
		salary2 = (TextView)findViewById(R.id.salary2);
		
		clickId1 = (LinearLayout)findViewById(R.id.id1);
		clickId2 = (LinearLayout)findViewById(R.id.id2);
	}
	
	/**
	 * The context passed in is the one that starts the detail screen. Each listener captures its
	 * own id, so the first container opens id1 and the second opens id2, and calling the method
	 * again replaces both listeners.
	 */
	public void setShowInfo(FinalBitmap fb, String picUrl1, String companyNameString1, String promotionString1, String salaryString1, String picUrl2, String companyNameString2, String promotionString2, String salaryString2, final String id1, final String id2, final Context context){
		fb.display(company1, picUrl1);
		companyName1.setText(companyNameString1);
		promotion1.setText(promotionString1);
		salary1.setText(salaryString1);
		
		fb.display(company2, picUrl2);
		companyName2.setText(companyNameString2);
		promotion2.setText(promotionString2);
		salary2.setText(salaryString2);
		
		clickId1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("id", id1);
				intent.setClass(context, JobDetailActivity.class);
				context.startActivity(intent);
			}
		});
		clickId2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("id", id2);
				intent.setClass(context, JobDetailActivity.class);
				context.startActivity(intent);
			}
		});
	}
}
