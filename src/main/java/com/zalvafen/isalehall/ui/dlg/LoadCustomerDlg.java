/*
 * Edits the customer and agent identity details of an order and posts them. setActionData supplies
 * the DetailOrderInfo, and onCreateView fills an InputCustomerInfo editor with it. Confirm runs
 * the editor's validation and shows any error in an alert. If there is no error, it copies the
 * certificate type, names, ID numbers, addresses and front and back photo values for both customer
 * and agent into the same DetailOrderInfo. It then sends that object under "orderInfo" through
 * OrderInfo.postUpdateOrder. On success the listener is told and the dialog closes.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.annotation.SuppressLint;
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
import com.zalvafen.isalehall.inputs.InputCustomerInfo;
import com.zalvafen.isalehall.net.DetailOrderInfo;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.People;

import network.ResultCallback;

@SuppressLint("InflateParams")
public class LoadCustomerDlg extends BaseDialog {
	InputCustomerInfo customerInfoGroup;
	DetailOrderInfo detailOrderInfo;
	LinearLayout linearData;
	Listener listener;
	View subView;
	
	public void setListener(Listener lis) {
		listener = lis;
	}
	
	/**
	 * The object is edited in place on confirm, before the post, so the caller sees the changes
	 * even if the update fails.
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
		customerInfoGroup = new InputCustomerInfo(getActivity(),null);
		// Customer changes inside the editor are not acted on here; only the final data is read on
		// confirm.
		customerInfoGroup.setCustomerListener(new InputCustomerInfo.Listener() {
			@Override
			public void onCustomerChanged(People customer) {
			}
		});
		confirmBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Onconfirm();
			}});
			subView = customerInfoGroup.getView();
			customerInfoGroup.setData(detailOrderInfo);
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
		// A non-null message means invalid input; nothing is copied or posted.
		String errmsg = customerInfoGroup.checkDataError(null);
		if ( errmsg != null ) {
			new AlertDialog.Builder(getActivity())
				.setMessage(errmsg)
				.show();
		} else {
			JSONObject customer = (JSONObject)customerInfoGroup.getData();
			// fastjson's getIntValue gives 0 when the key is missing, while each getString below
			// gives null and overwrites the old field with it.
			detailOrderInfo.CustomerCertificateType=customer.getIntValue("CustomerCertificateType");
			detailOrderInfo.CustomerName=customer.getString("CustomerName");
			detailOrderInfo.CustomerIdentity=customer.getString("CustomerIdentity");
			detailOrderInfo.CustomerAddress=customer.getString("CustomerAddress");
			detailOrderInfo.CustomerPhotoFront=customer.getString("CustomerPhotoFront");
			detailOrderInfo.CustomerPhotoBack=customer.getString("CustomerPhotoBack");
			detailOrderInfo.AgentName=customer.getString("AgentName");
			detailOrderInfo.AgentIdentity=customer.getString("AgentIdentity");
			detailOrderInfo.AgentAddress=customer.getString("AgentAddress");
			detailOrderInfo.AgentPhotoFront=customer.getString("AgentPhotoFront");
			detailOrderInfo.AgentPhotoBack=customer.getString("AgentPhotoBack");
			JSONObject postdata = new JSONObject();
			postdata.put("orderInfo", detailOrderInfo);
			
			LoadingDialog dlg = new LoadingDialog();
			dlg.show(getFragmentManager(), null);
			// The loading dialog closes on either outcome; a failure shows the server message and
			// keeps the dialog open.
			OrderInfo.postUpdateOrder(postdata, new ResultCallback<Object>() {
				@Override
				public void onResult(Boolean succeed, String message, Object data) {
					dlg.dismiss();
					
					if ( succeed ) {
						if ( listener != null ) {
							listener.onSubmitComplete(LoadCustomerDlg.this);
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
	
	
	
	/**
	 * Called after a successful update, just before this dialog dismisses itself.
	 */
	public interface Listener {
		void onSubmitComplete(LoadCustomerDlg dlg);
	}

}
