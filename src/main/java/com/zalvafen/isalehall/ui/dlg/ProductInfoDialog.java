/*
 * Lets the user pick one product unit by its serial. Typing queries matching serials into a
 * dropdown list, and the check button, a list pick or a barcode scan asks the server to validate
 * one serial and, on success, shows its name and price. Confirm is enabled only after a successful
 * check, and any later edit disables it again, so the listener gets the product of the last
 * validated serial. When restrictedProductID is not -1, it limits both the query and the accepted
 * result to one product. On confirm the deal price is parsed and passed along.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.DataPage;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.ProductInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import network.ResultCallback;

@SuppressLint("InflateParams")
public class ProductInfoDialog extends BaseDialog{

    /**
     * Receives the checked product, the serial text as it stands at confirm, and the parsed deal
     * price.
     */
    public interface OnProductSelectedListener {
        void onProductSelected(ProductInfo product, String serial, float dealPrice);
    }

    /**
     * Written by IMEIListAdapter.getProduct with the last row it returns; being static, it is
     * shared by every instance of this dialog.
     */
    static OrderInfo.ProductOrder productOrder;

    /**
     * -1 means no restriction; any other value is sent with the serial query and compared with the
     * ID of a picked or checked product.
     */
    int restrictedProductID = -1;

    /**
     * setText on editSerial fires onSerailChanged synchronously, so the scan and list-pick
     * handlers clear this flag around their setText to keep the fill from starting a new list
     * query.
     */
    boolean enableAutoListIMEI = true;

    public int getRestrictedProductID() {
        return restrictedProductID;
    }

    public void setRestrictedProductID(int val) {
        restrictedProductID = val;
    }

    public ProductInfoDialog() {
    }

    /**
     * With the no-arg constructor there is no listener, and confirm only dismisses.
     */
    public ProductInfoDialog(OnProductSelectedListener listener) {
        this.listener = listener;
    }

    // UI.
    View groupProductInfo;
    View btnScan;
    View btnCheck;
    View btnConfirm;
    EditText editSerial;
    EditText editDealPrice;
    TextView textProductName;
    TextView textSuggestPrice;
    ListView listIMEI;

    // Data.
    ProductInfo selectedProduct;
    OnProductSelectedListener listener;
    IMEIListAdapter adapter = new IMEIListAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dlg_product_info, null);

        groupProductInfo = view.findViewById(R.id.group_content);
        btnScan = view.findViewById(R.id.btn_scan);
        btnCheck = view.findViewById(R.id.btn_check);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        editSerial = (EditText)view.findViewById(R.id.edit_serial);
        editDealPrice = (EditText)view.findViewById(R.id.solo_edit_dealprice).findViewById(R.id.edit_text);
        textProductName = (TextView)view.findViewById(R.id.text_name);
        textSuggestPrice = (TextView)view.findViewById(R.id.text_suggest_price);
        listIMEI = (ListView)view.findViewById(R.id.list_imeis);

        listIMEI.setAdapter(adapter);
        listIMEI.setVisibility(View.GONE);
        listIMEI.setOnItemClickListener(onIMEIClick);

        editSerial.addTextChangedListener(onSerailChanged);
        btnScan.setOnClickListener(onBtnScanClick);
        btnCheck.setOnClickListener(onBtnCheckClick);
        btnConfirm.setOnClickListener(onBtnConfirmClick);

        // The hint copies whatever text the suggested-price view holds at inflation, before any
        // product has been checked.
        editDealPrice.setHint(textSuggestPrice.getText());
        // Money input type.
        editDealPrice.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
        // Nothing can be confirmed until a check succeeds, so details start hidden and both
        // buttons start disabled.
        groupProductInfo.setVisibility(View.GONE);
        btnCheck.setEnabled(false);
        btnConfirm.setEnabled(false);

        return view;
    }

    // Event: serial changed.
    TextWatcher onSerailChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit invalidates the previous check: confirm stays disabled and details stay
            // hidden until checkIMEI succeeds for the new text.
            btnCheck.setEnabled(editSerial.getText().length() > 0);
            btnConfirm.setEnabled(false);
            groupProductInfo.setVisibility(View.GONE);

            // Emptying the field hides the list without a query; non-empty text queries again
            // unless a handler set the text with the flag cleared.
            if (editSerial.getText().length() == 0) {
                listIMEI.setVisibility(View.GONE);
            } else {
                if (enableAutoListIMEI) {
                    listIMEI();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Event: check button clicked.
    View.OnClickListener onBtnCheckClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkIMEI();
        }
    };

    // Event: confirm button clicked.
    View.OnClickListener onBtnConfirmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // selectedProduct is set in onProductChecked before confirm can be enabled, so it is
            // non-null here.
            if (listener != null) {
                // An empty or unreadable deal price goes in at the suggested price.
                float dealPrice = selectedProduct.Price;
                try {
                    dealPrice = Float.parseFloat(editDealPrice.getText().toString());
                } catch (NumberFormatException e) {
                }
                listener.onProductSelected(
                        selectedProduct,
                        editSerial.getText().toString(),
                        dealPrice);
            }
            // The dialog closes whether or not a listener is set.
            dismiss();
        }
    };

    // Event: scan clicked.
    View.OnClickListener onBtnScanClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BarcodeScannerDialog dlg = new BarcodeScannerDialog(onScanResult);
            dlg.show(getFragmentManager(), null);
        }
    };

    // Data: scan result callback.
    BarcodeScannerDialog.OnScanResultListener onScanResult = new BarcodeScannerDialog.OnScanResultListener() {
        @Override
        public void onScanResult(String result) {
            // The list query that setText would trigger is skipped, and the scanned value is
            // checked directly instead.
            enableAutoListIMEI = false;
            editSerial.setText(result);
            btnCheck.setEnabled(editSerial.getText().length() > 0);
            checkIMEI();
            enableAutoListIMEI = true;
        }
    };

    // Event: click element item in list.
    AdapterView.OnItemClickListener onIMEIClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            OrderInfo.ProductOrder pdt = adapter.getProduct(position);


            // Check the restricted product id.
            if (restrictedProductID != -1 && restrictedProductID != pdt.info.ID) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("输入无效")
                        .setMessage("UIM不属于所选机型")
                        .setNegativeButton("重新选择", null).show();
                return;
            }

            enableAutoListIMEI = false;
            editSerial.setText(pdt.serial);
            // A serial has been chosen, so the list is emptied and hidden before the check runs on
            // the picked value.
            adapter.setData(null);
            listIMEI.setVisibility(View.GONE);
            checkIMEI();
            enableAutoListIMEI = true;
        }
    };



    // Business: list serials matching the input.
    void listIMEI() {
        final String serial = editSerial.getText().toString();
        ProductInfo.list(
                Account.getCurrentAccount().CompanyID,
                serial,
                restrictedProductID,
                new ResultCallback<DataPage<OrderInfo.ProductOrder>>() {
                    @Override
                    public void onResult(Boolean succeed, String message, DataPage<OrderInfo.ProductOrder> data) {
                        // Replies can arrive out of order, so one is applied only if the field
                        // still holds the text it was asked for. For example, typing 1 then 12
                        // sends two queries, and if the reply for 1 comes last it is dropped. A
                        // failed query leaves the previous list as it was.
                        if (serial.equals(editSerial.getText().toString())) {
                            if (succeed) {
                                adapter.setData(data.data);
                                listIMEI.setVisibility(adapter.getCount() > 0
                                        ? View.VISIBLE
                                        : View.GONE);
                            }
                        }
                    }
                });
    }

    // Business: check serial availability.
    void checkIMEI() {
        final String imei = editSerial.getText().toString();
        // An empty field starts no request and leaves confirm and the details unchanged.
        if (imei.length() > 0) {
            final LoadingDialog dlg = new LoadingDialog();
            // The non-cancelable loading dialog blocks further input until the reply dismisses it.
            dlg.setCancelable(false);
            dlg.show(getFragmentManager(), null);
            ProductInfo.checkIMEI(
                    Account.getCurrentAccount().CompanyID,
                    imei,
                    new ResultCallback<ProductInfo>() {
                        @Override
                        public void onResult(Boolean succeed, String message, ProductInfo data) {
                            dlg.dismiss();
                            // A typed or scanned serial must belong to the restricted product too.
                            if (succeed && restrictedProductID != -1 && restrictedProductID != data.ID) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("输入无效")
                                        .setMessage("UIM不属于所选机型")
                                        .setNegativeButton("重新选择", null).show();
                                // Turning a mismatch into failure makes the code below disable
                                // confirm and hide details, as for a server rejection. Because of
                                // the && order, data.ID is read only when the check succeeded.
                                succeed = false;
                            }
                            // Confirm follows the final outcome, so a failure after an earlier
                            // success disables it again.
                            btnConfirm.setEnabled(succeed);
                            if (succeed) {
                                groupProductInfo.setVisibility(View.VISIBLE);
                                onProductChecked(data);
                            } else {
                                groupProductInfo.setVisibility(View.GONE);
                            }

                        }
                    });
        }
    }

    /**
     * @see #checkIMEI()'s callback.
     */
    void onProductChecked(ProductInfo data) {
        // This is the product that confirm passes on.
        selectedProduct = data;

        textProductName.setText(data.Name);
        // Prices show two decimals: 1999.5 appears as ¥1999.50 and is prefilled as 1999.50, which
        // confirm parses back to 1999.5.
        textSuggestPrice.setText(String.format("¥%.2f", data.Price));
        editDealPrice.setText(String.format("%.2f", data.Price));
    }

    /**
     * 列表。
     */
    static class IMEIListAdapter extends BaseAdapter {

        /**
         * Stays null until setData; getCount treats null as empty, so the list shows no rows.
         */
        List<OrderInfo.ProductOrder> data;

        public IMEIListAdapter() {

        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        public void setData(List<OrderInfo.ProductOrder> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        /**
         * When the adapter is empty it adopts the given list itself, so a later append adds to
         * that same list object.
         */
        public void appendData(List<OrderInfo.ProductOrder> data) {
            if (this.data == null) {
                this.data = data;
            } else {
                this.data.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        public OrderInfo.ProductOrder getProduct(int position) {
            // The returned row is also stored in the shared static productOrder field.
            productOrder = data.get(position);
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are product IDs, so rows for several serials of one product share an ID.
            return data.get(position).info.ID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when the list passes one; a new one is inflated only
            // otherwise.
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_imei_item, null);
            }

            TextView textIMEI = (TextView) convertView.findViewById(R.id.text_imei);
            TextView textTitle = (TextView) convertView.findViewById(R.id.text_title);
            OrderInfo.ProductOrder pdt = data.get(position);
            textIMEI.setText(pdt.serial);
            textTitle.setText(pdt.info.Name);

            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page timing is keyed by class name, and the start here is paired with the end
        // in onPause.
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
