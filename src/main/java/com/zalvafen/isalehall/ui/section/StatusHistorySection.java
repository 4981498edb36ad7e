/*
 * Lists each entry in the order's status history as one line of text giving the user, status
 * label, note and time. getStatusString maps known status codes to labels, and refresh() rebuilds
 * the list from scratch on every call.
 */
package com.zalvafen.isalehall.ui.section;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;

import java.text.SimpleDateFormat;

public class StatusHistorySection extends BaseSection {

	ViewGroup groupContent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.sec_status, null);
		groupContent = (ViewGroup) view.findViewById(R.id.group_content);  
		return view;
	}

    String getStatusString(int status)
    {
    	String s;
    	switch (status) {
		case OrderInfo.STATUS_SUBMITTED:
			s = "已提交";
			break;
		case OrderInfo.STATUS_REJECTED:
			s = "退回修改";
			break;
		case OrderInfo.STATUS_SUCCEED:  
			s = "成功";
			break;
		case OrderInfo.STATUS_BILLING:
			s = "待收银";
			break;
		case OrderInfo.STATUS_FAILED:
			s = "失败";
			break;
		default:
			// Any unmatched code is shown with its number appended, for example 9 gives the label
			// followed by "9".
			s = "未知状态" + status;
			break;
		}
    	return s;
    }
	
	@Override
	public void refresh()
	{
		// BaseSection.refresh() is empty, so this call adds no behaviour.
		super.refresh();
		
		groupContent.removeAllViews();
		
		final OrderInfo info = getOrderInfo();
		
		// SimpleDateFormat uses the device's default time zone and locale when formatting each
		// entry's time.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// statusHistory is iterated directly, so it has to be non-null. An empty list leaves the
		// section with no lines.
		for(final OrderInfo.StatusHistory status : info.statusHistory)
		{

			TextView text = new TextView(getActivity());
			text.setTextColor(Color.BLACK);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			text.setBackgroundColor(Color.TRANSPARENT);
			text.setGravity(Gravity.CENTER_VERTICAL);
			
			String message = String.format("%s设定【%s】 -备注：%s 时间：%s", 
					status.userName, getStatusString(status.status), status.note, fmt.format(status.time));
			text.setText(message);
			
			// Each line fills the container's width and wraps its height, and lines are stacked in
			// the same order as statusHistory.
			groupContent.addView(text,
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
	}
	 
}
