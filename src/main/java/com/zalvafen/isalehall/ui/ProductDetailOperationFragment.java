/*
 * Shows one product's picture, name and list price, and turns it into a cellphone order.
 * setProductInfo may come before or after the view exists, and updateInterface draws only once
 * both are there. Tapping the serial text opens a ProductInfoDialog limited to this product. Its
 * choice fills the serial and deal price and enables both buy buttons. A buy tap builds an
 * OrderInfo with one product line, resets the serial and buttons, and opens OrderCreationActivity
 * with the order.
 */
package com.zalvafen.isalehall.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.ProductInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.ProductInfoDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import utility.ImageAsyncLoader;

public class ProductDetailOperationFragment extends Fragment {
    ProductInfo productInfo;
    ImageAsyncLoader imageThumb;
    TextView textTitle;
    TextView textSerial;
    TextView textPrice;
    EditText editDealPrice;
    Button btnBuySolo;
    Button btnBuyCombo;
    String serial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_product_detail_operation, null);
        this.imageThumb = (ImageAsyncLoader) view.findViewById(R.id.image_thumb);
        this.textTitle = (TextView) view.findViewById(R.id.text_title);
        this.textPrice = (TextView) view.findViewById(R.id.text_price);
        this.textSerial = (TextView) view.findViewById(R.id.text_serial);
        this.editDealPrice = (EditText) view.findViewById(R.id.edit_deal_price);
        this.btnBuyCombo = (Button) view.findViewById(R.id.btn_buy_combo);
        this.btnBuySolo = (Button) view.findViewById(R.id.btn_buy_solo);
        // Fills the views when setProductInfo ran before the view existed, since updateInterface
        // returned early then.
        updateInterface();
        // Both buy buttons stay disabled until a serial is picked in the dialog.
        this.btnBuyCombo.setEnabled(false); this.btnBuySolo.setEnabled(false);
        this.btnBuyCombo.setOnClickListener(onBuyCombo); this.btnBuySolo.setOnClickListener(onBuySolo);
        this.textSerial.setOnClickListener(onTextSerialClick);
        return view;
    }

    /**
     * Safe to call at any point in the lifecycle; the null check in updateInterface defers drawing
     * until the views exist.
     */
    public void setProductInfo(ProductInfo info){
        this.productInfo = info;
        updateInterface();
    }

    public ProductInfo getProductInfo(){
        return this.productInfo;
    }

    void updateInterface()
    {
        // imageThumb stands for all the views, which are assigned together in onCreateView.
        if(this.imageThumb==null || this.productInfo==null)
            return;
        this.imageThumb.loadUrl(Server.ServerAddress + productInfo.Picture);
        this.textTitle.setText(productInfo.Name);
        // A price of 12.5 shows as ¥12.50 on the label and 12.50 in the editable deal price, which
        // starts at the list price; both use the default locale.
        this.textPrice.setText(String.format("¥%.2f", productInfo.Price));
        this.editDealPrice.setText(String.format("%.2f", this.productInfo.Price));
    }

    View.OnClickListener onTextSerialClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the serial and deal price from the dialog are used; the fragment keeps its own
            // product.
            ProductInfoDialog dlg = new ProductInfoDialog(new ProductInfoDialog.OnProductSelectedListener() {
                @Override
                public void onProductSelected(ProductInfo product, String imei, float dealPrice) {
                    textSerial.setText(imei);
                    // String.valueOf prints a float 12.5 as 12.5, unlike the two-decimal text from
                    // updateInterface.
                    editDealPrice.setText(String.valueOf(dealPrice));
                    btnBuyCombo.setEnabled(true); btnBuySolo.setEnabled(true);
                }
            });
            // Limits the choice to this product's ID, so productInfo must be set before the serial
            // is tapped.
            dlg.setRestrictedProductID(productInfo.ID);
            dlg.show(getFragmentManager(), null);
        }
    };

    View.OnClickListener onBuyCombo = new View.OnClickListener() {
        @Override
        public void onClick(View view){
            startOrderActivity(true);
        }
    };

    View.OnClickListener onBuySolo = new View.OnClickListener() {
        @Override
        public void onClick(View view){
            startOrderActivity(false);
        }
    };

    void startOrderActivity(boolean isCombo){
        OrderInfo order = new OrderInfo();
        // Combo and solo orders differ only in this type; both carry a single product line.
        order.type = isCombo ? OrderInfo.Type.ComboCellphone : OrderInfo.Type.SoloCellphone;
        order.products = new ArrayList<>();
        // An empty or unreadable deal price goes in at the list price; a decimal comma (the
        // default text in such a locale) reads as a point.
        float dealPrice = productInfo.Price;
        try {
            dealPrice = Float.parseFloat(editDealPrice.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
        }
        // The line holds the current product, the serial text on screen and the parsed deal price.
        order.products.add(new OrderInfo.ProductOrder(productInfo,
                textSerial.getText().toString(), dealPrice));
        // After this reset, the next order needs a fresh serial pick, and a repeated tap on a
        // now-disabled button does nothing.
        textSerial.setText(null); btnBuyCombo.setEnabled(false); btnBuySolo.setEnabled(false);

        Intent itnt = new Intent(getActivity(), OrderCreationActivity.class);
        // OrderInfo travels as the "data" extra, so it must be Serializable or Parcelable for
        // putExtra to accept it.
        itnt.putExtra("data", order);
        startActivity(itnt);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The start and end calls pair up in onResume and onPause, so analytics times this
        // fragment as a page under its class name.
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }
}
