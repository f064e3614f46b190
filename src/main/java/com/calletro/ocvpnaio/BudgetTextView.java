package com.calletro.ocvpnaio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

public class BudgetTextView extends TextView {

	public BudgetTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BudgetTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BudgetTextView(Context context) {
		super(context);
	}
	
	/**
	 * Inflates without attaching to root, so the caller must add the view. User type 0, 1 and 2 pick
	 * label and circle colour; any other value keeps the layout's own text and background.
	 */
	public static BudgetTextView build(LayoutInflater inflater, ViewGroup root, int userType) {
		BudgetTextView v = (BudgetTextView) inflater.inflate(R.layout.budget_view, root, false);
    	if (userType == 0) {
        	v.setText(R.string.free);
        	v.setBackgroundResource(R.drawable.circle_gray);
    	} else if (userType == 1) {
        	v.setText(R.string.vip);
        	v.setBackgroundResource(R.drawable.circle_blue);
    	} else if (userType == 2) {
        	v.setText(R.string.vip_pro);
        	v.setBackgroundResource(R.drawable.circle_green);
    	}
    	return v;
	}
}
