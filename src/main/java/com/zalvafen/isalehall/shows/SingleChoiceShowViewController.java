/*
 * Displays a single-choice sub-form as a label and its stored answer, reusing the plain text
 * layout.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;

public class SingleChoiceShowViewController extends ShowViewController {
    protected SingleChoiceShowViewController(Context context, JSONObject subformjsobj, JSONObject listactData) {
        super(context,subformjsobj, listactData);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, JSONObject subformjsobj, JSONObject listactData) {
        final View inputView = inflater.inflate(R.layout.order_show_formdata_text, null);
        TextView textLabel = (TextView) inputView.findViewById(R.id.text_label);
        // A full-width colon is appended, e.g. the label "Gender" shows as "Gender：".
        textLabel.setText(subformjsobj.getString("label") + "：");


        TextView textData = (TextView) inputView.findViewById(R.id.text_data);
        // The answer is looked up in the action's "fields" map under this sub-form's "key"; the
        // stored value is shown as is.
        String value = listactData.getJSONObject("fields").getString(subformjsobj.getString("key"));
        if(value!=null){
            textData.setText(value);
        }
        else
        {
            // A missing key shows "无" instead of leaving the row blank.
            textData.setText("无");
        }
        return inputView;
    }
}
