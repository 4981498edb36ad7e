/*
 * Builds a read-only row for a package-type form field. The label comes from the subform's "label"
 * plus a full-width colon. The data text lists the "PackageName" of each entry in the array stored
 * under the subform's "key" in the "fields" object of listactData. If that value is missing or is
 * not an array, the row shows "无" instead.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;

/**
 * 申请套餐类型展示控制器
 */
public class CompoundShowViewController extends ShowViewController
{
    protected CompoundShowViewController(Context context, JSONObject subformjsobj, JSONObject listactData)
    {
        super(context, subformjsobj, listactData);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, JSONObject subformjsobj, JSONObject listactData)
    {
        View inputView = inflater.inflate(R.layout.order_show_formdata_text, null);
        
        
        TextView textLabel = (TextView) inputView.findViewById(R.id.text_label);
        textLabel.setText(subformjsobj.getString("label") + "：");
        
        
        TextView textData = (TextView) inputView.findViewById(R.id.text_data);
        

        // The value is read as a plain Object so that a non-array value can be caught by the
        // instanceof check below rather than failing as a JSONArray.
        Object jarr = listactData.getJSONObject("fields").get(subformjsobj.getString("key"));
        if (jarr == null || !(jarr instanceof JSONArray))
        {
            textData.append("无"); // 多选没有填选项
            return inputView;
        }
        for (int i = 0 ; i < ((JSONArray) jarr).size() ; i++)
        {
            String packageName = ((JSONArray) jarr).getJSONObject(i).getString("PackageName");
            // A newline is placed only before a non-empty name that is not the first one, e.g.
            // names ["A", "", "B"] give "A" + "" + "\nB" = "A\nB"; a null name appends nothing.
            if (packageName != null && packageName.length() != 0 && i >= 1)
                textData.append("\n"); // 加换行
            textData.append(packageName == null ? "" : packageName);
        }

        return inputView;
    }
}
