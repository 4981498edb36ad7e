/*
 * Builds the contact part of an order form: name, phone, address, a free-text note, and a row of
 * tag buttons fetched from the server that append preset text to the note. Other parts of the form
 * pass in default contact values through setCustomer, setAddress, setContactTel and setCrmInfo,
 * which only set hints. getData falls back to a hint whenever its field is empty, and
 * checkDataError accepts an empty phone field if a phone hint exists. refreshOrderInfo keeps a
 * generated summary of the user and the chosen actions at the start of the note.
 */
package com.zalvafen.isalehall.inputs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.common.FlowLayout;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.Address;
import com.zalvafen.isalehall.net.CRMInfo;
import com.zalvafen.isalehall.net.DetailOrderInfo;
import com.zalvafen.isalehall.net.NumberInfo;
import com.zalvafen.isalehall.net.People;
import com.zalvafen.isalehall.net.Tag;

import java.util.List;

import network.ResultCallback;

import utility.Metrics;

@SuppressLint("InflateParams")
public class InputBaseInfo extends InputViewController {

        EditText editContactAddress;
        EditText editContactName;
        EditText editContactTel;
        EditText editNote;
        FlowLayout groupTags;
        View progressLoadingTags;

        public InputBaseInfo(Context context, ActionFormData inputData) {
                super(context, inputData);
        }

        @Override
        protected View onCreateView(LayoutInflater inflater, ActionFormData inputData) {
                View view = inflater.inflate(R.layout.action_input_baseinfo, null);
                editContactAddress = (EditText) view.findViewById(R.id.edit_contact_address);
                editContactName = (EditText) view.findViewById(R.id.edit_contact_name);
                editContactTel = (EditText) view.findViewById(R.id.edit_contact_tel);
                editNote = (EditText) view.findViewById(R.id.edit_note);
                groupTags = (FlowLayout) view.findViewById(R.id.group_tags);
                progressLoadingTags = view.findViewById(R.id.progress_loading_tags);

                // Tags start loading as soon as the view exists, after every field the callback
                // touches has been bound.
                loadTags();
                return view;
        }

        /**
         * Shows the progress view while Tag.list runs for the current account's company. The
         * callback restores the tag group whether or not the call succeeded, and builds no buttons
         * when data is null.
         */
        private void loadTags() {
                groupTags.setVisibility(View.GONE);
                progressLoadingTags.setVisibility(View.VISIBLE);
                Tag.list(0, Account.getCurrentAccount().CompanyID, new ResultCallback<List<Tag>>() {
        
                        @Override
                        public void onResult(Boolean succeed, String message, List<Tag> data) {
                                // Clearing first makes a repeated load replace the buttons rather
                                // than add to them.
                                groupTags.removeAllViews();
                                groupTags.setVisibility(View.VISIBLE);
                                progressLoadingTags.setVisibility(View.GONE);
                                if (data != null) {
                                        // Sizes are converted from dp: buttons 30 high with 10
                                        // side padding, and a 5 gap around each.
                                        int height = Metrics.dpToPixel(getContext(), 30);
                                        int padding = Metrics.dpToPixel(getContext(), 10);
                                        int gap = Metrics.dpToPixel(getContext(), 5);
                                        for (final Tag tag : data) {
                                                Button btn = new Button(getContext());
                                                btn.setBackgroundResource(R.drawable.button_roundrect_white);
                                                btn.setText(tag.Title);
                                                btn.setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                                // Spaces on both sides keep the tag content apart
                                                                // from the surrounding note text; every tap appends
                                                                // it again.
                                                                editNote.append(" " + tag.Content + " ");
                                                        }
                                                });
                                                btn.setPadding(padding, 0, padding, 0);
                                                // Wrapping each button in a padded FrameLayout puts
                                                // the gap around every tag inside the FlowLayout.
                                                FrameLayout frame = new FrameLayout(getContext());
                                                frame.setPadding(gap, gap, gap, gap);
                                                frame.addView(btn, FrameLayout.LayoutParams.WRAP_CONTENT,height);
                                                groupTags.addView(frame, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                        }
                                }
                        }
                });
        }

        /**
         * Turns null into an empty string so Editable text and CharSequence hints can be
         * length-checked directly.
         */
        String asString(Object obj) {
                return obj == null ? "" : obj.toString();
        }

        @Override
        public String checkDataError(InputGroupController group) {
                String err = super.checkDataError(group);
                if (err != null) {
                        return err;
                }
                if (editContactTel.getText().length() == 0 ) {
                        if(editContactTel.getHint()==null||editContactTel.getHint().length()==0){
                                return "请输入联系电话";
                        }

                }
                return null;
        }

        @Override
        public Object getData() {
                JSONObject json = new JSONObject();
                String nameVal=asString(editContactName.getText());
                if(nameVal.length()==0){
                        nameVal=asString(editContactName.getHint());
                }
                json.put("ContactName", nameVal);
                        
                String telVal=asString(editContactTel.getText());
                if(telVal.length()==0){
                        telVal=asString(editContactTel.getHint());
                }
                json.put("ContactTel", telVal);
                
                String addressVal=asString(editContactAddress.getText());
                if(addressVal.length()==0){
                        addressVal=asString(editContactAddress.getHint());
                }
                json.put("ContactAddress", addressVal);
                
                if(editNote.getText()!=null){
                        json.put("Remarks", editNote.getText().toString());
                        }
                return json;
        }

        @Override
        public void setData(Object data) {
                if (data != null && data instanceof DetailOrderInfo) {
                        DetailOrderInfo detail = (DetailOrderInfo) data;
                        try {
                                for (int i = 0; i < groupTags.getChildCount(); i++) {
                                        groupTags.getChildAt(i).setSelected(false);
                                }
                                editNote.setText(detail.Remarks);
                                editContactName.setText(detail.ContactName);
                                editContactAddress.setText(detail.ContactAddress);
                                editContactTel.setText(detail.ContactTel);
                        } catch (Exception e) {
                        }

                }

        }

        boolean editContactTelManual = false;
        boolean editContactNameManual = false;
        boolean editContactAddressManual = false;

        /**
         * Name and address become hints, so anything typed still takes precedence in getData.
         */
        public void setCustomer(People customer) {
                editContactName.setHint(customer.Name);
                editContactAddress.setHint(customer.Address);
        }

        public void setAddress(Address.Area city, Address.Area area, Address address) {
                // Only the address title is used, and only as the address hint.
                editContactAddress.setHint(address.Title);
        }

        /**
         * Only strings that NumberInfo.isTelNumber accepts replace the hint; anything else leaves
         * the previous hint in place.
         */
        public void setContactTel(String tel) {	
                if (NumberInfo.isTelNumber(tel)) {
                        editContactTel.setHint(tel);
                }
        }

        /**
         * Null CRM info is ignored. The account number becomes the phone hint only if it passes
         * isTelNumber, while the customer name always replaces the name hint.
         */
        public void setCrmInfo(CRMInfo crmInfo) {
                if (crmInfo != null) {
                        getView();
                        if (NumberInfo.isTelNumber(crmInfo.AccountNumber)) {
                                editContactTel.setHint(crmInfo.AccountNumber);
                        }

                        editContactName.setHint(crmInfo.CustomerName);
                }
        }

        /**
         * Rebuilds the note's leading summary from the current user name and each action's name in
         * actionGroup order, keeping whatever the user wrote after it.
         */
        public void refreshOrderInfo(List<InputGroupController> actionGroup) {
        
                StringBuilder sb = new StringBuilder();
                sb.append(Account.getCurrentAccount().UserName + "交办");
                if (!actionGroup.isEmpty()) {
                        sb.append("，办理(");
                        for (int i = 0; i < actionGroup.size(); i++) {
                                if (i > 0) {
                                        sb.append("，");
                                }
                                sb.append(actionGroup.get(i).getActionData().name);
                        }
                        sb.append(")");
                }

                // Example: user U with actions A and B gives U交办，办理(A，B). If the note holds
                // U交办，办理(X)，call first, the pattern removes U交办，办理(X)， and the note becomes
                // U交办，办理(A，B)，call first. With no actions the summary is just U交办.
                String infoStr = sb.toString();
                String txt = editNote.getText().toString();
                // strip a previously generated summary prefix before prepending the current one
                String pattern = "^[^，]+交办(，办理\\([^)]*\\))?，?";
                txt = txt.replaceAll(pattern, "");
                // An empty remainder leaves only the summary, so no trailing comma is added.
                if (txt.length() == 0) {
                        txt = infoStr;
                } else {
                        txt = infoStr + "，" + txt;
                }
                editNote.setText(txt);

        }

}
