package com.bririvio.zhichen.gongzuo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ReplyOneV1 extends RelativeLayout{
   
   private TextView ask;
   private TextView askTime;
   private TextView answer;
   private TextView answerTime;
   private LinearLayout answerOpen1;
   private RelativeLayout answerOpen2;
  
   public ReplyOneV1(Context context) {
       super(context);
   }
   
   public ReplyOneV1(Context context, AttributeSet attrs) {
       super(context, attrs);
       LayoutInflater li = (LayoutInflater) context.getSystemService(
       Context.LAYOUT_INFLATER_SERVICE);
       li.inflate(R.layout.one_replyv1, this);
       ask = (TextView) findViewById(R.id.ask);
       askTime = (TextView) findViewById(R.id.ask_time);
       answer = (TextView) findViewById(R.id.answer);
       answerTime = (TextView) findViewById(R.id.answer_time);
       answerOpen1 = (LinearLayout) findViewById(R.id.answer_open1);
       answerOpen2 = (RelativeLayout) findViewById(R.id.answer_open2);
   }
   
   public void setShowInfo(String username, String askInput,String askTimeInput,String answerInput,String answerTimeInput,String isMy,String jobName){
		   ask.setText(askInput);
		   if(!isMy.equals(""))askTime.setText(username + " " + askTimeInput);
		   else askTime.setText(jobName + " " + askTimeInput);
		   answer.setText(answerInput);
		   answerTime.setText("示例网" + " " + answerTimeInput);
		   if(!answerInput.equals("")){
			   answerOpen1.setVisibility(VISIBLE);
			   answerOpen2.setVisibility(VISIBLE);
		   }
   }

   
}
