package com.zalvafen.isalehall.ui.dlg;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvafen.isalehall.R;

/**
 * A modal spinner. It is shown and dismissed from network callbacks, so dismiss never needs the
 * state to be saved, and works even before the show has taken effect.
 */
public class LoadingDialog extends BaseDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_loading, container, false);
	}

	@Override
	public void dismiss() {
		if (getFragmentManager() != null)
			dismissAllowingStateLoss();
	}
}
