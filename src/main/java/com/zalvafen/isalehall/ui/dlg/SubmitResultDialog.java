/*
 * Shows the outcome of a submission: a message, either the success or the failure group, and
 * either a yes/no button pair or a single confirm/close pair. Any button reports a true or false
 * choice to an optional listener, then closes the dialog. The setters only store values, and
 * onCreateView applies them, so they must be called before the view is created.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvafen.isalehall.R;

public class SubmitResultDialog extends BaseDialog
{
	String message;
	boolean succeed;
	View groupSucceed;
	View groupFailed;
	View groupYesOrNo;
	View groupConfrim;
	TextView textMessage;
	UserConfrimListener userConfrimListener;
	/**
	 * True shows the yes/no buttons and false shows the confirm and close buttons; it defaults to
	 * false.
	 */
	boolean useYesOrNo;
	public interface UserConfrimListener
	{
		public void onUserConfrim(boolean yes);
	}

	public void setOnUserConfrimListener(UserConfrimListener lis)
	{
		userConfrimListener = lis;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dlg_submit_result,null);
		textMessage = (TextView) view.findViewById(R.id.text_message);
		groupSucceed = view.findViewById(R.id.group_succeed);
		groupFailed = view.findViewById(R.id.group_failed);
		groupYesOrNo = view.findViewById(R.id.group_yes_or_no);
		groupConfrim = view.findViewById(R.id.group_confrim);
		// Yes and confirm both report true, and no and close both report false, so the listener
		// cannot tell which group was on screen.
		view.findViewById(R.id.btn_yes).setOnClickListener(onConfrimYes);
		view.findViewById(R.id.btn_confrim).setOnClickListener(onConfrimYes);
		view.findViewById(R.id.btn_no).setOnClickListener(onConfrimNo);
		view.findViewById(R.id.btn_close).setOnClickListener(onConfrimNo);
		// The stored fields are applied only here, once; setters called after this change nothing
		// that is shown.
		textMessage.setText(message);
		groupSucceed.setVisibility(succeed?View.VISIBLE:View.GONE);
		groupFailed.setVisibility(succeed?View.GONE:View.VISIBLE);
		groupYesOrNo.setVisibility(useYesOrNo?View.VISIBLE:View.GONE);
		groupConfrim.setVisibility(useYesOrNo?View.GONE:View.VISIBLE);
		return view;
	}

	public void setMessate(String message)
	{
		this.message = message;
	}

	public void setSucceed(boolean succeed)
	{
		this.succeed = succeed;
	}

	View.OnClickListener onConfrimYes = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The listener is optional; without one the button only dismisses. When set, it is
			// called before the dismissal.
			if (userConfrimListener != null)
			{
				userConfrimListener.onUserConfrim(true);
			}
			dismissAllowingStateLoss();
		}
	};
	View.OnClickListener onConfrimNo = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (userConfrimListener != null)
			{
				userConfrimListener.onUserConfrim(false);
			}
			dismissAllowingStateLoss();
		}
	};

	public void setUseYesOrNo(boolean use)
	{
		useYesOrNo = use;
	}

}
