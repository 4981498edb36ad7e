/*
 * Edits one action form of an order and posts it back. setActionData must be called before the
 * view is created, because onCreateView builds an InputGroupController from the action and form
 * inputs, pre-fills it with the field values and opens the remarks editor from the action JSON.
 * Confirm copies the edited remarks into that action JSON and sends it together with the edited
 * fields through OrderInfo.postUpdateOrder. On success the listener is told and the dialog closes.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.inputs.AutoFormInputListener;
import com.zalvafen.isalehall.inputs.InputGroupController;
import com.zalvafen.isalehall.inputs.InputViewController;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.ActionListData;
import com.zalvafen.isalehall.net.Address;
import com.zalvafen.isalehall.net.CRMInfo;
import com.zalvafen.isalehall.net.OrderInfo;

import java.util.List;
import java.util.Map;

import network.ResultCallback;

public class LoadActionFormDlg extends BaseDialog {
	/**
	 * Sent back on confirm, with only Remarks replaced by the edited text.
	 */
	JSONObject jsaction;
	JSONObject jsfields;
	CRMInfo crmInfo;
	LinearLayout linearData;
	ActionListData action;
	List<ActionFormData> formInputs;
	/**
	 * Current field values used to pre-fill the form inputs.
	 */
	Map<String, Object> fields;

	Listener listener;
	InputGroupController groupController;
	public void setListener(Listener lis) {
		listener = lis;
	}
	
	/**
	 * Only stores the references; onCreateView reads all of them, and a null jsaction would fail
	 * when Remarks is read.
	 */
	public void setActionData(JSONObject jsaction, ActionListData action, List<ActionFormData> inputs, Map<String, Object> fields, JSONObject jsfields, CRMInfo crmInfo) {
		this.action = action;
		this.formInputs = inputs;
		this.fields = fields;
		this.jsaction = jsaction;
		this.jsfields = jsfields;
		this.crmInfo = crmInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_actionform, null);
		linearData = (LinearLayout) view.findViewById(R.id.linear_actionform);
		// Built again on each view creation, from the action and formInputs given to
		// setActionData.
		groupController = new InputGroupController(getActivity(), action, formInputs);
		ImageButton close = (ImageButton) view.findViewById(R.id.btn_back);
		close.setOnClickListener(onBackClick);
		Button confirmBtn = (Button) view.findViewById(R.id.btn_confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Onconfirm();
			}
		});
		
		// Only the CRM info request is answered, with the crmInfo from setActionData; the other
		// notifications are not acted on here.
		groupController.setListener(new AutoFormInputListener() {
			
			@Override
			public CRMInfo onRequestCRMInfo() {
				return crmInfo;
			}
			
			@Override
			public void onRequestClose() {
			}
			
			@Override
			public void onPriceChanged() {
			}
			
			@Override
			public void onDataChanged() {
			}
			
			@Override
			public void onAddressChanged(InputViewController sender, Address.Area city, Address.Area area,
					Address address) {
			}
		});
		
		// addView needs groupController and linearData, which are both set above.
		addView();
		return view;
	}

	void addView() {

		groupController.fillFields(fields);

		View actionView = groupController.getView();

		linearData.addView(actionView);
		
		// The group's note and close buttons are hidden and its note field is shown directly, so
		// the remarks are always editable in this dialog.
		ImageButton noteButton = (ImageButton) actionView.findViewById(R.id.btn_note);
		noteButton.setVisibility(View.GONE);
		View closeButton = actionView.findViewById(R.id.btn_close);
		closeButton.setVisibility(View.GONE);
		EditText note = (EditText)actionView.findViewById(R.id.edit_note);
		note.setVisibility(View.VISIBLE);
		note.setText(jsaction.getString("Remarks"));
		
		groupController.setFrameBK();
	}

	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	private void Onconfirm() {
			// Expects getData to return an "action" object holding Remarks and a "fields" object.
			// The Remarks copy changes the jsaction object passed to setActionData.
			JSONObject formData=groupController.getData();
			JSONObject postdata = new JSONObject();
			jsaction.put("Remarks", formData.getJSONObject("action").getString("Remarks"));
			postdata.put("action", jsaction);
			postdata.put("fields", formData.getJSONObject("fields"));

			LoadingDialog dlg = new LoadingDialog();
			dlg.show(getFragmentManager(), null);
			// The loading dialog closes on either outcome; on failure the server message is shown
			// and the form stays open for another try.
			OrderInfo.postUpdateOrder(postdata, new ResultCallback<Object>() {
				@Override
				public void onResult(Boolean succeed, String message, Object data) {
					dlg.dismiss();
					
					if ( succeed ) {
						if ( listener != null ) {
							listener.onSubmitComplete(LoadActionFormDlg.this);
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
	
	
	/**
	 * Called after a successful submit, before the dialog dismisses itself.
	 */
	public interface Listener {
		void onSubmitComplete(LoadActionFormDlg dlg);
	}

}
