/*
 * Renders an order's detail into a fixed form: header fields, status and payment labels, remarks,
 * a receipt list, contact and customer data with ID-card images, and agent data. The owning
 * activity calls setDetailData after each successful load, and the views bound in onCreateView
 * must exist by then. Optional sections stay in their layout's initial state unless their data is
 * present, and the two edit buttons are made visible only for rejected orders. Those buttons open
 * edit dialogs on the current order info, and a completed submission is reported through Listener
 * so the activity can reload.
 */
package com.zalvafen.isalehall.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.DetailData;
import com.zalvafen.isalehall.net.DetailReceipt;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.LoadBaseInfoDlg;
import com.zalvafen.isalehall.ui.dlg.LoadCustomerDlg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import utility.ImageAsyncLoader;

public class OrderActivityBaseInfoFragment extends Fragment {
	/**
	 * Must be set before either edit button is tapped, because completed dialog submissions are
	 * forwarded straight to it.
	 */
	public interface Listener {
		void onDataModified();
	}
	Listener listener;
    /**
     * The detail last passed to setDetailData; the edit buttons hand its order info to their
     * dialogs.
     */
    DetailData detailData;
    TextView textSN;
    TextView textCreateTime;
    TextView textType;
    TextView textStatus;
    TextView textAmount;
    TextView textPayStatus;
    TextView textUsername;
    TextView textRemarks;
    /**
     * Holds only the most recently inflated receipt row; each row's own label and button are
     * captured as locals inside the loop.
     */
    View viewReceipt;
    LinearLayout linearReceipt;

    LinearLayout linearReceiptContent;	//进货凭证内容
    View btnModifyBaseInfo;			//编辑基本信息按钮

	LinearLayout hintName;
	TextView textAgentName;      		//代理人姓名

	LinearLayout hintIdentity;
	TextView textAgentIdentity;  		//代理人身份证号

	LinearLayout hintAddress;
	TextView textAgentAddress;   		//代理人地址

	LinearLayout hintPicture;
	ImageAsyncLoader imageAgentCardFront;// 代理人身份证正面
	ImageAsyncLoader imageAgentCardBack; //代理人身份证反面

	LinearLayout linearNote;			//备注
	
	View btnModifyCustInfo;				//编辑客户信息按钮
	TextView textCustomerCertificateTypeName;  		//证件类型
	TextView textCustomerName;          //客户姓名
	TextView textCustomerIdentity;		//客户身份证号
	TextView textCustomerAddress;		//客户地址
	ImageAsyncLoader imageCustomerCardFront;		//客户身份证正面
	ImageAsyncLoader imageCustomerCardBack;			//客户身份证反面
	
	TextView textContactName;		    //联系人姓名
	TextView textContactTel;			//联系人电话
	TextView textContactAddress;		//联系人地址
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_show_main_frag_baseinfo, null);
	    linearReceiptContent = (LinearLayout)view.findViewById(R.id.linear_receipt_content);
		hintName = (LinearLayout)view.findViewById(R.id.hint_agentname);
		hintIdentity = (LinearLayout)view.findViewById(R.id.hint_agentidentity);
		hintAddress = (LinearLayout)view.findViewById(R.id.hint_agentaddress);
		hintPicture = (LinearLayout)view.findViewById(R.id.hint_agentpicture);
		linearNote= (LinearLayout)view.findViewById(R.id.linear_note);
		linearReceipt = (LinearLayout)view.findViewById(R.id.linear_receipt);
		textSN = (TextView)view.findViewById(R.id.text_sn);
		textCreateTime = (TextView)view.findViewById(R.id.text_createtime);
		textType = (TextView)view.findViewById(R.id.text_type);
		textStatus = (TextView)view.findViewById(R.id.text_status);
		textAmount = (TextView)view.findViewById(R.id.text_amount);
		textPayStatus = (TextView)view.findViewById(R.id.text_paystatus);
		textUsername = (TextView)view.findViewById(R.id.text_username);
		textRemarks = (TextView)view.findViewById(R.id.text_remarks);
		btnModifyBaseInfo = view.findViewById(R.id.btn_modify_base_info);
		textCustomerCertificateTypeName = (TextView)view.findViewById(R.id.text_customer_certificatetype);
		textCustomerName = (TextView)view.findViewById(R.id.text_customer_name);
		textCustomerIdentity = (TextView)view.findViewById(R.id.text_customer_identity);
		textCustomerAddress = (TextView)view.findViewById(R.id.text_customer_address);
		imageCustomerCardFront = (ImageAsyncLoader)view.findViewById(R.id.image_card_front);
		imageCustomerCardBack = (ImageAsyncLoader)view.findViewById(R.id.image_card_back);
		btnModifyCustInfo = view.findViewById(R.id.btn_modify_customer_info);
		textAgentName = (TextView)view.findViewById(R.id.text_agentName);
        textAgentIdentity = (TextView)view.findViewById(R.id.text_agentIdentity);
        textAgentAddress = (TextView)view.findViewById(R.id.text_agentAddress);
        textContactName = (TextView)view.findViewById(R.id.text_contactName);
        textContactTel = (TextView)view.findViewById(R.id.text_contacttelphone);
        textContactAddress = (TextView)view.findViewById(R.id.text_contanctAddress);
        imageAgentCardFront = (ImageAsyncLoader)view.findViewById(R.id.image_agentcard_front);
		imageAgentCardBack = (ImageAsyncLoader)view.findViewById(R.id.image_agentcard_back);
		btnModifyCustInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog works on the same order info object shown here; once it submits, the
				// view is refreshed by a reload through the activity, not redrawn locally.
				LoadCustomerDlg dlg = new LoadCustomerDlg();
				dlg.setListener(new LoadCustomerDlg.Listener() {
					@Override
					public void onSubmitComplete(LoadCustomerDlg sender) {
						OrderActivityBaseInfoFragment.this.listener.onDataModified();
					}
				});
				dlg.setActionData(detailData.detailOrderInfo);
				dlg.show(getFragmentManager(), null);
			}
		});
		btnModifyBaseInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadBaseInfoDlg dlg = new LoadBaseInfoDlg();
				dlg.setListener(new LoadBaseInfoDlg.Listener() {
					@Override
					public void onSubmitComplete(LoadBaseInfoDlg sender) {
						OrderActivityBaseInfoFragment.this.listener.onDataModified();
					}
				});
				dlg.setActionData(detailData.detailOrderInfo);
				dlg.show(getFragmentManager(), null);
			}
		});
		return view;
	}

	/**
	 * Rebinds every field from the given detail and stores it for the edit buttons. Sections are
	 * only ever switched to VISIBLE here, so a section shown for one detail stays shown on later
	 * calls.
	 */
	public void setDetailData(DetailData detailData, String actionType) {
		String userType;
		// Line breaks in the action type become spaces so it fits the one-line type label; for
		// userType 2 and actionType "A\nB" the label reads "新用户  ( A B )".
		actionType = actionType.replace('\n', ' ');
    	this.detailData = detailData;
    	if (detailData.detailOrderInfo.Status == OrderInfo.STATUS_REJECTED) {
    		btnModifyCustInfo.setVisibility(View.VISIBLE);
    		btnModifyBaseInfo.setVisibility(View.VISIBLE);
    	}
    	textSN.setText(detailData.detailOrderInfo.SN);
    	Date createTime = detailData.detailOrderInfo.createTime;
    	// Formats as year-month-day then 24-hour hour:minute:second, with a new formatter each
    	// call.
    	textCreateTime.setText(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(createTime));
    	userType = "";
    	// Codes outside 1 to 3 leave the user-type text empty, so only the bracketed action type
    	// is shown.
    	switch (detailData.detailOrderInfo.userType) {
	    	case 1:
	    		userType = "老用户";
	    		break;
	    	case 2:
	    		userType = "新用户";
	    		break;
	    	case 3:
	    		userType = "未知";
	    		break;
    	}
    	
    	textType.setText(userType + "  " + "( " + actionType + " )");
    	String Status = "";
    	// Codes without a case here, such as 6, leave the status text empty.
    	switch (detailData.detailOrderInfo.Status) {
	    	case 0:
	    		Status = "回收站";
	    		break;
	    	case 1:
	    		Status = "待处理";
	    		break;
	    	case 2:
	    		Status = "转社区";
	    		break;
			case 3:
				Status = "审核退回";
				break;
			case 4:
				Status = "已经受理";
				break;
			case 5:
				Status = "待收银";
				break;
			case 10:
				Status = "撤销";
				break;
    	}
    	textStatus.setText(Status);
    	String amountText = String.valueOf(detailData.detailOrderInfo.Amount);
    	String PayStatus = "";
    	switch (detailData.detailOrderInfo.PayStatus) {
	    	case 0:
	    		PayStatus = "未支付";
	    		break;
	    	case 1:
	    		PayStatus = "支付成功";
	    		break;
	    	case 2:
	    		PayStatus = "支付失败";
	    		break;  		
    	}
    	textAmount.setText(amountText);
    	// The payment label is appended only for a positive amount; with Amount 0 the amount text
    	// is shown alone, whatever PayStatus holds.
    	if(detailData.detailOrderInfo.Amount > 0){
	    	textPayStatus.setText("  ( " + PayStatus + " )");
    	}
    	textUsername.setText(detailData.detailOrderInfo.UserName + "  ( " + detailData.detailOrderInfo.CompanyName + " )");
    	// The note section is revealed only for non-empty remarks.
    	if(detailData.detailOrderInfo.Remarks.length() != 0){
    		linearNote.setVisibility(View.VISIBLE);
    		textRemarks.setText(detailData.detailOrderInfo.Remarks);
    	}
    	// Builds one row per receipt and a single ReceiptSet listing all of them, so the document
    	// viewer receives every receipt together with the one to start on.
    	if(detailData.detailReceipts.size() > 0){
    		linearReceipt.setVisibility(View.VISIBLE);
    		final OrderInfo.ReceiptSet rcpset = new OrderInfo.ReceiptSet();
    		// The order ID is held as a string and has to parse as a long here.
    		rcpset.OrderID = Long.parseLong(detailData.detailOrderInfo.ID);
    		rcpset.Files = new ArrayList<OrderInfo.Receipt>();
    		// Old rows are removed first, so a reload doesn't repeat receipts.
    		linearReceiptContent.removeAllViews();
    		for (int i = 0 ; i < detailData.detailReceipts.size(); ++i) {
    			LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			viewReceipt = li.inflate(R.layout.order_detail_basedinfo_receipt, null);
    			linearReceiptContent.addView(viewReceipt);
    			TextView textReceipt = (TextView)viewReceipt.findViewById(R.id.text_receipt);
    			Button btnShowReceipt = (Button)viewReceipt.findViewById(R.id.btn_showReceipt);
    			DetailReceipt detailReceipt = detailData.detailReceipts.get(i);
    			OrderInfo.Receipt rcp = new OrderInfo.Receipt();
    			rcp.ID = detailReceipt.ID;
    			// a null or empty signed file path falls back to the CRM XML
    			if(detailReceipt.SignedFilePath != null && detailReceipt.SignedFilePath.length() > 0){
    				rcp.Path = detailReceipt.SignedFilePath;
    			}else{
    				rcp.Path = detailReceipt.CRMXML;
    			}
    			rcpset.Files.add(rcp);
    			String note = detailReceipt.Note;
    			// An empty note shows the fixed text 有协议 instead.
    			if(note.length() > 0){
    				textReceipt.setText(note);
    			}else{
    				textReceipt.setText("有协议");
    			}
    			// The loop index is copied to a final local for the click handler. Tapping the
    			// third row sets DisplayIndex 2 on the shared set before putting it into the
    			// Intent.
    			final int index = i;
    			btnShowReceipt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itnt = new Intent(getActivity(), DocumentViewerActivity.class);
					rcpset.DisplayIndex = index;
					itnt.putExtra("data", rcpset);
					startActivity(itnt);
					}
				});
    		}
    	}
		textContactName.setText(detailData.detailOrderInfo.ContactName);
		textContactTel.setText(detailData.detailOrderInfo.ContactTel);
		textContactAddress.setText(detailData.detailOrderInfo.ContactAddress);
		textCustomerCertificateTypeName.setText(detailData.detailOrderInfo.CustomerCertificateTypeName);
		textCustomerName.setText(detailData.detailOrderInfo.CustomerName);
		textCustomerIdentity.setText(detailData.detailOrderInfo.CustomerIdentity);
		textCustomerAddress.setText(detailData.detailOrderInfo.CustomerAddress);
		// Photo fields hold paths that are joined to the server address to form the image URL.
		imageCustomerCardFront.loadUrl(Server.ServerAddress + detailData.detailOrderInfo.CustomerPhotoFront);
		imageCustomerCardBack.loadUrl(Server.ServerAddress + detailData.detailOrderInfo.CustomerPhotoBack);

		// Each agent text row is shown only when its value is both non-null and non-empty.
		if(detailData.detailOrderInfo.AgentName != null && detailData.detailOrderInfo.AgentName.length() != 0){
			hintName.setVisibility(View.VISIBLE);
			textAgentName.setText(detailData.detailOrderInfo.AgentName);
		}
		if(detailData.detailOrderInfo.AgentIdentity != null && detailData.detailOrderInfo.AgentIdentity.length() != 0){
			hintIdentity.setVisibility(View.VISIBLE);
			textAgentIdentity.setText(detailData.detailOrderInfo.AgentIdentity);
		}
		if(detailData.detailOrderInfo.AgentAddress != null && detailData.detailOrderInfo.AgentAddress.length() != 0){
			hintAddress.setVisibility(View.VISIBLE);
			textAgentAddress.setText(detailData.detailOrderInfo.AgentAddress);
		}
		// The photo row needs both paths non-null; unlike the text rows, an empty path still shows
		// it.
		if(detailData.detailOrderInfo.AgentPhotoFront != null && detailData.detailOrderInfo.AgentPhotoBack != null ){
			hintPicture.setVisibility(View.VISIBLE);
			imageAgentCardFront.loadUrl(Server.ServerAddress + detailData.detailOrderInfo.AgentPhotoFront);
			imageAgentCardBack.loadUrl(Server.ServerAddress + detailData.detailOrderInfo.AgentPhotoBack);
		}
	}

}
