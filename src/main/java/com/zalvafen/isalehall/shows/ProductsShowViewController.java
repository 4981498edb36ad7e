/*
 * Shows a product-list field: the label, then, when the record's value under the field's key is a
 * JSON array, one card per element placed in a horizontally scrolling row. Each card loads the
 * product picture from the server address plus the element's Picture path and lists its name, IMEI
 * code and price. Without an array the layout is returned as inflated, with the text_null view
 * left untouched.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Server;

import utility.ImageAsyncLoader;

public class ProductsShowViewController extends ShowViewController {
	protected ProductsShowViewController(Context context, JSONObject subformjsobj, JSONObject listactData) {
		super(context, subformjsobj, listactData);
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, JSONObject subformjsobj,
			JSONObject listactData) {
		View inputView 		= inflater.inflate(R.layout.order_show_product, null);
		TextView textLabel 	= (TextView) inputView.findViewById(R.id.text_label);
		textLabel.setText(subformjsobj.getString("label")+"：");
	
		Object data = listactData.getJSONObject("fields").get(subformjsobj.getString("key"));
		// Any array, even an empty one, hides text_null and shows the scroll view, so an empty
		// list shows an empty row rather than the null text.
		if (data != null && data instanceof JSONArray) {
			
			TextView text_null = (TextView) inputView.findViewById(R.id.text_null);
			text_null.setVisibility(View.GONE);
			LinearLayout linearContent = (LinearLayout) inputView.findViewById(R.id.linear_content);
			HorizontalScrollView scroll_content = (HorizontalScrollView) inputView.findViewById(R.id.scroll_content);
			scroll_content.setVisibility(View.VISIBLE);
			
			for (int i = 0; i < ((JSONArray) data).size(); ++i) {
				View subview = getLayoutInflater().inflate(R.layout.order_show_product_subview, null);
				ImageAsyncLoader productImage = (ImageAsyncLoader) subview.findViewById(R.id.image_thumb);
				// icon_no_data is the image the loader is given for the empty case.
				productImage.setEmptyImageResource(R.drawable.icon_no_data);
				productImage.loadUrl(Server.ServerAddress + ((JSONArray) data).getJSONObject(i).getString("Picture"));
				TextView text_productname = (TextView) subview.findViewById(R.id.text_title);
				TextView text_productcode = (TextView) subview.findViewById(R.id.text_imei);
				TextView text_productprice = (TextView) subview.findViewById(R.id.text_price);
				text_productname.setText("名称：" + ((JSONArray)data).getJSONObject(i).getString("Title"));
				text_productcode.setText("串码：" + ((JSONArray)data).getJSONObject(i).getString("IMEI"));
				text_productprice.setText("价格：" + ((JSONArray)data).getJSONObject(i).getString("Price"));
				// Cards are appended in array order.
				linearContent.addView(subview);
			}
		}
		
		return inputView;
	}
}
