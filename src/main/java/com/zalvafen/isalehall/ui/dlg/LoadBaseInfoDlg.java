/*
 * Edits the contact details of an order and posts them. setActionData supplies the
 * DetailOrderInfo, and onCreateView fills an InputBaseInfo editor with it. Confirm first runs that
 * editor's validation and shows any error in an alert. If there is no error, it writes contact
 * name, address, phone and remarks back into the same DetailOrderInfo and sends it under
 * "orderInfo" through OrderInfo.postUpdateOrder. On success the listener is told and the dialog
 * closes.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.inputs.InputBaseInfo;
import com.zalvafen.isalehall.net.DetailOrderInfo;
import com.zalvafen.isalehall.net.OrderInfo;

import network.ResultCallback;

public class LoadBaseInfoDlg extends BaseDialog {
	InputBaseInfo baseInfo;
	DetailOrderInfo detailOrderInfo;
	LinearLayout linearData;
	Listener listener;
	View subView;
	
	public void setListener(Listener lis) {
		listener = lis;
	}
	
	/**
	 * The object is changed in place on confirm, so the caller sees the new contact values even if
	 * the post then fails.
	 */
	public void setActionData(DetailOrderInfo detailOrderInfo) {
		this.detailOrderInfo = detailOrderInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_actionform, null);
		linearData = (LinearLayout) view.findViewById(R.id.linear_actionform);
		ImageButton close = (ImageButton) view.findViewById(R.id.btn_back);
		close.setOnClickListener(onBackClick);
		Button confirmBtn = (Button) view.findViewById(R.id.btn_confirm);
		baseInfo = new InputBaseInfo(getActivity(),null);
		confirmBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Onconfirm();
			}});
			subView = baseInfo.getView();
			baseInfo.setData(detailOrderInfo);
			linearData.addView(subView);
		return view;
	}

	
	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	private void Onconfirm() {
		// A non-null message means the input is invalid, and nothing is changed or sent.
		String errmsg = baseInfo.checkDataError(null);
		if ( errmsg != null ) {
			new AlertDialog.Builder(getActivity())
				.setMessage(errmsg)
				.show();
		} else {
			// Each getString gives null for a missing key, and that null replaces the old value.
			JSONObject customer = (JSONObject)baseInfo.getData();
			detailOrderInfo.ContactName=customer.getString("ContactName");
			detailOrderInfo.ContactAddress=customer.getString("ContactAddress");
			detailOrderInfo.ContactTel=customer.getString("ContactTel");
			detailOrderInfo.Remarks=customer.getString("Remarks");
			JSONObject postdata = new JSONObject();
			postdata.put("orderInfo", detailOrderInfo);
			
			LoadingDialog dlg = new LoadingDialog();
			dlg.show(getFragmentManager(), null);
			// Any failure shows the server message and leaves the dialog open with the edits in
			// place.
			OrderInfo.postUpdateOrder(postdata, new ResultCallback<Object>() {
				@Override
				public void onResult(Boolean succeed, String message, Object data) {
					dlg.dismiss();
					
					if ( succeed ) {
						if ( listener != null ) {
							listener.onSubmitComplete(LoadBaseInfoDlg.this);
						}
						
						dismiss();
					} else {
						new AlertDialog.Builder(getActivity())
							.setMessage(message)
							.show();
					}
				}
			});
		}
	}
	
	
	
	public interface Listener {
		void onSubmitComplete(LoadBaseInfoDlg dlg);
	}

}
