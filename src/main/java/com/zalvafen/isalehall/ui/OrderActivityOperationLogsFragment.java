/*
 * Renders operation records into a vertical container, one inflated row per record, showing time,
 * user, company, a status label and remarks. The host calls setData only after onCreateView has
 * bound the container. Each call clears the previous rows and rebuilds them all from the given
 * list.
 */
package com.zalvafen.isalehall.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.DetailRecords;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class OrderActivityOperationLogsFragment extends Fragment {
	
	ArrayList<DetailRecords> data;
	LinearLayout linearView;
	
	public void setData(ArrayList<DetailRecords> data){
		// Clearing first makes a repeated call replace the rows instead of appending to them.
		linearView.removeAllViews();
		
		this.data = data;
		for (int i = 0; i < data.size(); i++) {
			DetailRecords DetailRecd = data.get(i);
			
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_lite_suborder_list_item, null);
			
			TextView recordestime =(TextView)view.findViewById(R.id.text_recordes_time);
			TextView recordesuser =(TextView)view.findViewById(R.id.text_recordes_user);
			TextView recordesunit =(TextView)view.findViewById(R.id.text_recordes_unit);
			TextView recordestype =(TextView)view.findViewById(R.id.text_recordes_type);
			TextView recordesnote =(TextView)view.findViewById(R.id.text_recordes_note);
			
			// A null entry still gets a row with every field blank, so each list entry adds
			// exactly one row and the striping stays aligned with list positions.
			if (DetailRecd == null) {
				recordestime.setText(null);
				recordesuser.setText(null);
				recordesunit.setText(null);
				recordestype.setText(null);
				recordesnote.setText(null);
			}else {
				// A new formatter is built for every row, and it renders CreateTime in the
				// device's default time zone.
				recordestime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DetailRecd.CreateTime));
				recordesuser.setText(DetailRecd.UserName);
				recordesunit.setText(DetailRecd.CompanyName);
				String status ="";
				// Status codes 0 through 4 map to fixed labels; any other code leaves status as
				// the empty string, so the type column shows nothing.
				switch (DetailRecd.Status) {
				case 0:
					status ="回收站";
					break;
				case 1:
					status ="提交审核";
					break;
				case 2:
					status ="审核通过站";
					break;
				case 3:
					status ="审核退回站";
					break;
				case 4:
					status ="已经受理";
					break;
				default:
					break;
				}
				recordestype.setText(status);
				recordesnote.setText(DetailRecd.Remarks);
				
			}
			
			// Odd indices (the second, fourth, ... rows) get a tinted background to stripe the
			// list; even rows keep the layout's default background.
			if (i % 2 == 1)
				view.setBackgroundColor(0xf4f4f4f4);
			linearView.addView(view);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState) {

		
		
		View view = inflater.inflate(R.layout.order_show_main_frag_operation_logs, null);
		
		linearView = (LinearLayout)view.findViewById(R.id.linear_records);
		
		return view;
	}
}
