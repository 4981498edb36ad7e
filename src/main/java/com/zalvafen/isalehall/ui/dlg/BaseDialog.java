/*
 * Base for the app's dialog fragments. It removes the window title and, when the layout has a
 * btn_back view, makes that view dismiss the dialog.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zalvafen.isalehall.R;

public class BaseDialog extends DialogFragment
{
    public BaseDialog()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before content is added, which happens later. So the title is
        // removed here rather than in onStart.
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dlg;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Layouts without a btn_back view are allowed, and so is no view at all.
        View backbtn = getView() == null ? null : getView().findViewById(R.id.btn_back);
        if (backbtn != null)
            backbtn.setOnClickListener(onBackBtnClick);
    }

    View.OnClickListener onBackBtnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            dismiss();
        }
    };
}
