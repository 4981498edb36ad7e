/*
 * Displays a title and a message in a dialog with no title bar, closed by its close button. The
 * two strings travel through the fragment arguments. The two-argument constructor stores them,
 * onCreateView reads them back and finds the views, and onResume writes them into the views each
 * time the dialog resumes.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.umeng.analytics.MobclickAgent;

public class MessageDialog extends DialogFragment {
    String          title;
    String          text;
    TextView        textTitle;
    EditText      editContent;
    //-----------------------------------------------------
    //  创建
    //-----------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_message, null);
        // getArguments must hold the title and message keys here. A dialog made with the
        // no-argument constructor therefore needs these arguments set before it is shown.
        title = getArguments().getString("title");
        text = getArguments().getString("message");
        textTitle = (TextView)view.findViewById(R.id.text_title);
        editContent = (EditText)view.findViewById(R.id.text_content);
        view.findViewById(R.id.btn_close).setOnClickListener(onBtnClose);
        return view;
    }
    public MessageDialog() {
    }
    public MessageDialog(String title, String message) {
        this.title = title;
        text = message;
        // Also kept in the arguments, from which the system creates the dialog again.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        setArguments(args);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is removed here, before the fragment's view becomes the dialog's
        // content, because requestWindowFeature must come before content is added.
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dlg;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        // The text is put into the views on resume rather than at creation, using the values read
        // from the arguments.
        textTitle.setText(title);
        editContent.setText(text);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    View.OnClickListener onBtnClose = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MessageDialog.this.dismiss();
        }
    };
}
