package com.bririvio.zhichen.gongzuo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

/**
 * A dialog from one of the customdialog layouts: a title, a message and the cancel and confirm buttons, whose
 * listener it is. Confirm starts next when one is given. Subclasses override onClick.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {
	private final Context context;
	private final Class<?> next;

	public CustomDialog(Context context, int theme, int resLayout) {
		this(context, theme, resLayout, null);
	}

	public CustomDialog(Context context, int theme, int resLayout, Class<?> next) {
		super(context, theme);
		this.context = context;
		this.next = next;
		setContentView(resLayout);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
	}

	/** success colours the title green, otherwise orange for a warning. */
	public void setContent(String title, String content, boolean success) {
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		titleView.setTextColor(context.getResources().getColor(success ? R.color.green : R.color.orange));
		((TextView) findViewById(R.id.content)).setText(content);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == R.id.confirm_btn && next != null) {
			context.startActivity(new Intent(context, next));
		}
	}
}
