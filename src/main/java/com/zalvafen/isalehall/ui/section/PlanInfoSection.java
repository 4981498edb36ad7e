/*
 * Shows the plan name, the installation address, and one row per phone number with its prefund
 * amount. The section is hidden when the order has no plan item. Number rows are built in a
 * Runnable posted on a Handler after 10 ms; each row is given a width of one third of
 * groupNumbers.
 */
package com.zalvafen.isalehall.ui.section;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.NumberInfo;
import com.zalvafen.isalehall.net.OrderInfo;

public class PlanInfoSection extends BaseSection {

	ViewGroup groupNumbers;
	EditText editPlanName;
	EditText editInstallAddress;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sec_plan_info, null);
		groupNumbers = (ViewGroup) view.findViewById(R.id.group_numbers);

		editPlanName = (EditText) view.findViewById(R.id.edit_plan_name);
		editInstallAddress = (EditText) view.findViewById(R.id.edit_install_address);
		
		return view;
	}
	
	@Override
	public void refresh()
	{
		OrderInfo order = getOrderInfo();
		
		if (order.planItem == null)
		{
			// While hidden, the plan name, address and number rows are left as they were.
			getView().setVisibility(View.GONE);
		}
		else
		{
	    	getView().setVisibility(View.VISIBLE); 
	    	editPlanName.setText(order.planItem.Name);
			
	    	if (order.address != null)
	    	{
	    		editInstallAddress.setText(order.address.Title);
	    	}
	    	else
	    	{
	    		editInstallAddress.setText(null);
	    	}
	    	
	    	// Delayed so that groupNumbers has been laid out and its width is known
	    	new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// With null numbers, removeAllViews is skipped, so rows from an earlier
					// refresh stay in place.
					if (order.numbers != null)
					{
						groupNumbers.removeAllViews();
						// A Handler created with no arguments uses the calling thread's looper, so
						// the rows are built on the same thread that called refresh().
						LayoutInflater li = LayoutInflater.from(getActivity());
						for(NumberInfo num : order.numbers)
						{
							View view = li.inflate(R.layout.sec_plan_info_number, null);
							
							TextView textNumber = (TextView) view.findViewById(R.id.text_number);
							TextView textPrefund = (TextView) view.findViewById(R.id.text_prefund);
							
							textNumber.setText(NumberInfo.formatCellphoneNumber(num.Phone));
							// Prefund is shown with two decimals, for example 50 becomes "¥50.00"
							// after the label.
							textPrefund.setText(String.format("预存 ¥%.2f", num.Prefund));
							
							// For example, with groupNumbers 900 px wide each row is 300 px wide;
							// the height wraps its content.
							groupNumbers.addView(view, groupNumbers.getWidth() / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
						}
					}
					
				}
			}, 10);
	    	
		}
	}
	
	
}
