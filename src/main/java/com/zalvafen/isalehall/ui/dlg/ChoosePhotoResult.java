/*
 * Presents a three-button choice and reports it through UserChooseListener: the photograph button
 * reports true, the album button reports false, and close reports nothing. Each button then
 * dismisses the dialog, allowing state loss so a dismissal after the host saved its state does not
 * throw.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvafen.isalehall.R;

public class ChoosePhotoResult extends BaseDialog {
	
	public static interface UserChooseListener {
		/**
		 * confirmed is true for the photograph choice and false for the album choice.
		 */
		public void onUserConfrim(boolean confirmed);
	};
	
	
	boolean useYesOrNo;
	boolean succeed;
	/**
	 * Optional; with none set, the buttons only dismiss the dialog.
	 */
	UserChooseListener userChooseListener;
	
	public void setOnUserChooseListener(UserChooseListener lis) {
		this.userChooseListener = lis;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_choose_photo_result, null);
		view.findViewById(R.id.btn_photograph).setOnClickListener(onPhotographYes);
		view.findViewById(R.id.btn_photoalbum).setOnClickListener(onphotoalbumNo);
		view.findViewById(R.id.btn_close).setOnClickListener(onClose);
		return view;
	}
	
	View.OnClickListener onPhotographYes = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (userChooseListener != null) {
				userChooseListener.onUserConfrim(true);
			}
			dismissAllowingStateLoss();
		}
	};
	
	View.OnClickListener onphotoalbumNo = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (userChooseListener != null) {
				userChooseListener.onUserConfrim(false);
			}
			dismissAllowingStateLoss();
		}
	};
	
	View.OnClickListener onClose = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismissAllowingStateLoss();
		}
	};
}
