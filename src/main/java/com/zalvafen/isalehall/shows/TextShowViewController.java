/*
 * Displays a free-text sub-form as its label plus the value entered for its key, using the shared
 * text layout.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;

public class TextShowViewController extends ShowViewController {

    TextShowViewController(Context context,JSONObject subformjsobj,JSONObject listactData) {
        super(context,subformjsobj, listactData);
    }


    @Override
    protected View onCreateView(LayoutInflater inflater, JSONObject subformjsobj, JSONObject listactData) {
        View inputView = inflater.inflate(R.layout.order_show_formdata_text, null);
        TextView textLabel = (TextView) inputView.findViewById(R.id.text_label);
        // The label from the sub-form definition is followed by a full-width colon.
        textLabel.setText(subformjsobj.getString("label") + "：");

        TextView textData = (TextView) inputView.findViewById(R.id.text_data);
        // Value comes from the "fields" map under the sub-form's "key"; fastjson's getString turns
        // a non-string value into text.
        String value = listactData.getJSONObject("fields").getString(subformjsobj.getString("key"));
        if(value!=null){
            textData.setText(value);
        }
        else
        {
            // Null from an absent key shows as "无"; an empty string is not null and shows as an
            // empty row.
            textData.setText("无");
        }

        return inputView;
    }


}
