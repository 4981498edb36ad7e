/*
 * Collects the old password and the new one twice, keeps the confirm button enabled only while the
 * inputs pass local checks, and sends the change for the current account. Each edit in any of the
 * three fields re-runs the checks and shows the first problem in textError. On success the user
 * must acknowledge an alert that logs out and returns to the start screen.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.ui.StartActivity;
import com.umeng.analytics.MobclickAgent;

import network.ResultCallback;

public class ChangePasswordDialog extends BaseDialog implements TextWatcher
{
    EditText editOldPassword;
    EditText editNewPassword;
    EditText editRepeatNewPassword;
    Button btnConfirm;
    TextView textError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dlg_change_password, null);
        editOldPassword = (EditText)view.findViewById(R.id.edit_old_password);
        editNewPassword = (EditText)view.findViewById(R.id.edit_new_password);
        editRepeatNewPassword = (EditText)view.findViewById(R.id.edit_repeat_new_password);
        btnConfirm = (Button)view.findViewById(R.id.btn_confirm);
        textError = (TextView)view.findViewById(R.id.text_error);
        // One watcher serves all three fields; onTextChanged runs validateInputs after each edit.
        editOldPassword.addTextChangedListener(this);
        editNewPassword.addTextChangedListener(this);
        editRepeatNewPassword.addTextChangedListener(this);
        btnConfirm.setOnClickListener(onBtnConfirmClick);
        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {
        validateInputs();
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
    }

    /**
     * Returns the first failed check in a fixed order: old password empty, new password empty,
     * then new and repeated values differ. It returns null when all pass. With old "a", new "x"
     * and the repeat still empty, the third check fires.
     */
    String getInputError()
    {
        if (editOldPassword.getText().length() == 0)
            return "未输入旧密码";
        if (editNewPassword.getText().length() == 0)
            return "未输入新密码";
        if (!editNewPassword.getText().toString().equals(editRepeatNewPassword.getText().toString()))
            return "两次新密码输入不一致";
        return null;
    }

    void validateInputs()
    {
        String err = getInputError();
        // A null error clears the text, and only that state enables confirm.
        textError.setText(err);
        btnConfirm.setEnabled(err == null);
    }

    View.OnClickListener onBtnConfirmClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            final LoadingDialog dlg = new LoadingDialog();
            // The loading dialog cannot be cancelled, so it stays up until the request's callback
            // dismisses it.
            dlg.setCancelable(false);
            dlg.show(getFragmentManager(), null);
            // Sends the current account's ID with the field values as they stand when confirm is
            // clicked.
            Account.changePassword(Account.getCurrentAccount().ID, editOldPassword.getText().toString(), editNewPassword.getText().toString(), new ResultCallback<Boolean>()
            {
                @Override
                public void onResult(Boolean succeeded, String message, Boolean data)
                {
                    // Dismissed before either branch, so the loading dialog goes away whatever the
                    // outcome.
                    dlg.dismiss();
                    if (succeeded)
                    {
                        // The alert cannot be cancelled, which leaves the re-login button as its
                        // only way out.
                        new AlertDialog.Builder(getActivity()).setTitle("修改密码成功").setMessage(message).setCancelable(false).setPositiveButton("重新登陆", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                Account.Logout();
                                Intent itnt = new Intent(getActivity(), StartActivity.class);
                                // CLEAR_TOP finishes the activities above an existing
                                // StartActivity in the task, so after logout the user lands back
                                // on it.
                                itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(itnt);
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        }).show();
                    }
                    else
                    {
                        // The server's reason, e.g. a wrong old password, shows as the error text.
                        textError.setText(message);
                    }
                }
            });
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // Umeng page tracking keyed by the class name; onPause ends the same page.
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
