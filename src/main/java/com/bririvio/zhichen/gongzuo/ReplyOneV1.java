package com.bririvio.zhichen.gongzuo;

import android.content.Context;
import android.util.AttributeSet;

/** The question-and-answer row that the reply lists create: ReplyOne under the name they use. */
public class ReplyOneV1 extends ReplyOne {
	public ReplyOneV1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
