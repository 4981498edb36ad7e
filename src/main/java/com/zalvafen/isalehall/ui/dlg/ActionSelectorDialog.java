/*
 * Lets the user pick a sales activity, listed separately for existing and new customers. Two
 * buttons act as tabs, and their selected state records the current user type. The first view and
 * each tab press call reloadActions, which hides the activity group, shows a spinner and requests
 * the list for that type. A reply whose type still matches the selected tab is stored in
 * availableActions, and reloadUI draws one coloured button per activity. Tapping a button passes
 * its activity to the Listener and dismisses the dialog.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ActionListData;

import java.util.List;

import network.ResultCallback;

import utility.Metrics;

public class ActionSelectorDialog extends BaseDialog {

	/**
	 * User-type codes passed to ActionListData.getActionList; the old-customer tab is the default.
	 */
	static final int UserType_Old = 1, UserType_New = 2;
	List<ActionListData> availableActions;

	Button btnNewCustomer, btnOldCustomer;
	ViewGroup groupActions;
	View scrollContent;
	View progressLoading; 
	Listener listener;

	/**
	 * The no-argument constructor leaves listener null until setListener supplies one.
	 */
	public ActionSelectorDialog(){
	}
	public ActionSelectorDialog(Listener callback){
		this.listener = callback;
	}
	public void setListener(Listener lis)
	{
		this.listener = lis;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dlg_action_selector, null);
		btnNewCustomer = (Button)view.findViewById(R.id.btn_actions_new_customer);
		btnOldCustomer = (Button)view.findViewById(R.id.btn_actions_old_customer);
		groupActions = (ViewGroup)view.findViewById(R.id.group_actions);
		scrollContent = view.findViewById(R.id.scroll_content);
		progressLoading = view.findViewById(R.id.progress_loading);

		// Old customers are selected before the first load, so the tab check in reloadActions
		// accepts that first reply.
		btnOldCustomer.setSelected(true);
		
		btnNewCustomer.setOnClickListener(new OnClickListener(){
			@Override
            public void onClick(View v) {
				btnNewCustomer.setSelected(true);
				btnOldCustomer.setSelected(false);
	            reloadActions(UserType_New);
            }
		});

		btnOldCustomer.setOnClickListener(new OnClickListener(){
			@Override
            public void onClick(View v) {
				btnNewCustomer.setSelected(false);
				btnOldCustomer.setSelected(true);
	            reloadActions(UserType_Old);
            }
		});
		
		reloadActions(UserType_Old);
		return view;
	}


	void reloadActions(final int userType){
		groupActions.setVisibility(View.GONE);
		progressLoading.setVisibility(View.VISIBLE);
		
		ActionListData.getActionList(userType, new ResultCallback<List<ActionListData>>(){
			@Override
            public void onResult(Boolean succeed, String message, List<ActionListData> data) {
				// A reply for the tab no longer selected is dropped.
				if(btnNewCustomer.isSelected() != (userType == UserType_New))
					return;
				// The spinner is hidden for every accepted reply, including failures; if data is
				// null, reloadUI leaves the group empty.
				groupActions.setVisibility(View.VISIBLE);
				progressLoading.setVisibility(View.GONE);
				
				availableActions = data;
				reloadUI();
            }
		});
	}

	void reloadUI(){

		groupActions.removeAllViews();
		if(availableActions != null){
			btnNewCustomer.isSelected();

			for(final ActionListData act : availableActions){
				// Each activity gets 5 dp of padding around an 80 by 168 dp button, converted to
				// pixels for this screen's density.
				int marging = Metrics.dpToPixel(getActivity(), 5.0f);
				int height = Metrics.dpToPixel(getActivity(), 80f);
				int width = Metrics.dpToPixel(getActivity(), 168f);
				Button btn = new Button(getActivity());

				// 设置活动按钮的背景色
				ColorDrawable bg = null;
				// '#'为颜色参数的第一位，需要去除，然后将其转换为十六进制的64位整数类型
				Long color = Long.valueOf("ff"+act.background.trim().substring(1),16);
				// The first character of the background string is dropped and "ff" is prefixed to
				// make an opaque ARGB value. That value exceeds int range, so it is parsed as a
				// long and intValue keeps the low 32 bits. For example, "#3366cc" becomes
				// 0xff3366cc, which is 4281558732 as a long and -13408564 as the int the drawable
				// takes.
				bg = new ColorDrawable(color.intValue());
				btn.setBackgroundDrawable(bg);
				// 设置字体的颜色为白色
				btn.setTextColor(Color.WHITE);
				btn.setText(act.name);
				btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
				btn.setOnClickListener(new OnClickListener(){
					@Override
		            public void onClick(View v) {
			            onActionSelected(act);
		            }
				});
				ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);

				FrameLayout frame = new FrameLayout(getActivity());
				frame.setPadding(marging, marging, marging, marging);
				// Each button sits in its own FrameLayout at a fixed size, so the frame's padding
				// acts as the spacing between buttons.
				frame.addView(btn, width, height);
				groupActions.addView(frame, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}

		}
	}

	/**
	 * A dialog the system recreated has no listener until one is set; its choice then only closes
	 * it. Selecting always dismisses the dialog.
	 */
	void onActionSelected(ActionListData act){
		if(listener != null)
			listener.onActionSelected(act);
		dismiss();
	}

	public interface Listener{
		void onActionSelected(ActionListData act);
	}
}
