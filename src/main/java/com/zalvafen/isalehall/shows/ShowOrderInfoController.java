/*
 * Builds the read-only view of one submitted order action from a JSON object with an "action"
 * header, an "ActionForm" array of sub-forms and a "fields" map of entered values. The constructor
 * inflates the frame and fills in the title, optional remark and banner colour from "action". It
 * then picks one ShowViewController subclass for each sub-form by its "type" string and stacks
 * their views in the content group. For rejected orders a modify button opens LoadActionFormDlg
 * preloaded with the same data, and a completed submit is passed to the Listener as a refresh
 * request.
 */
package com.zalvafen.isalehall.shows;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.ActionListData;
import com.zalvafen.isalehall.net.CRMInfo;
import com.zalvafen.isalehall.net.DetailActionList;
import com.zalvafen.isalehall.net.DetailOrderInfo;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.ui.dlg.LoadActionFormDlg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowOrderInfoController {

    //UI
    private View actionFrame;
    /**
     * Made visible only for rejected orders; its click opens the edit dialog.
     */
    ImageView btnModifyData; //修改数据

    /**
     * Whole action JSON; the "action", "ActionForm" and "fields" keys are all read from it.
     */
    JSONObject listactData;
    CRMInfo crmInfo;
    DetailOrderInfo detailOrderInfo;
    private Activity context;

    /**
     * One entry per sub-form whose type was recognised, in the same order as their views in the
     * content group.
     */
    private List<ShowViewController> controllers = new ArrayList<>();

    public interface Listener {
        //在修改完成后，通知刷新
        void onRequestRefresh(ShowOrderInfoController sender);
    }

    /**
     * May stay null; the dialog callback checks it before notifying.
     */
    Listener listener;
    public void setListener(Listener lis) { listener = lis; }

    /**
     * Private so construction goes through create; every sub-form view is built here eagerly.
     */
    private ShowOrderInfoController(Activity context, JSONObject listactData,CRMInfo crmInfo,
                                         DetailOrderInfo detailOrderInfo)  {
        this.context = context;

        this.listactData = listactData;
        this.crmInfo = crmInfo;
        this.detailOrderInfo = detailOrderInfo;

        // Inflated with no parent, so the caller attaches the frame it gets from getView.
        actionFrame = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.order_show_frame,null);


        TextView textTitle = (TextView) actionFrame.findViewById(R.id.text_title);
        textTitle.setText(listactData.getJSONObject("action").getString("TypeName"));

        RelativeLayout banner = (RelativeLayout) actionFrame.findViewById(R.id.group_banner);
        LinearLayout linearremark = (LinearLayout) actionFrame.findViewById(R.id.linearremark);
        btnModifyData = (ImageView)actionFrame.findViewById(R.id.btn_Modify);
        btnModifyData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnModifyClick();
            }
        });
        // Only the rejected status exposes the modify button, so orders in any other status stay
        // read-only.
        if(detailOrderInfo.Status == OrderInfo.STATUS_REJECTED)
            btnModifyData.setVisibility(View.VISIBLE);
        // The remark row is shown only when the remark text is non-empty.
        if(listactData.getJSONObject("action").getString("Remarks").length() != 0)
        {
            linearremark.setVisibility(View.VISIBLE);
            TextView textRemark = (TextView) actionFrame.findViewById(R.id.text_remark);
            textRemark.setText(listactData.getJSONObject("action").getString("Remarks"));
        }

        // Gray stays as the fallback when Background is missing or rejected by Color.parseColor,
        // e.g. "#FF8800" parses but a malformed string throws and the exception is swallowed.
        int bannerColor = Color.GRAY;
        try {
            bannerColor = Color.parseColor(listactData.getJSONObject("action").getString("Background"));
        } catch(Exception e) {}

        // mutate() gives this banner its own drawable state, so setting its colour does not
        // recolour other views that use the same resource.
        GradientDrawable drawable = (GradientDrawable)context.getResources().getDrawable(R.drawable.roundrect_tophalf_white).mutate();
        drawable.setColor(bannerColor);

        banner.setBackgroundDrawable(drawable);

        ViewGroup groupContent = (ViewGroup) actionFrame.findViewById(R.id.group_content);
        //显示单元层级的数据输入界面
        ShowViewController controller;


        // The array is looked up again on every pass; each element becomes a controller chosen by
        // its "type" string.
        for (int i = 0; i < listactData.getJSONArray("ActionForm").size(); ++i)
        {
            JSONObject subformjsobj = (JSONObject) listactData.getJSONArray("ActionForm").get(i);
            DetailActionList.DetailActionForm dtlform = new DetailActionList.DetailActionForm(subformjsobj);
            dtlform.raw = subformjsobj;

            if (subformjsobj.getString("type").equals("Text")) {
                controller = new TextShowViewController(context,subformjsobj,listactData) ;
            }else if(subformjsobj.getString("type").equals("Members")){
                controller = new MembersShowViewController(context,subformjsobj,listactData);
            }
            else if(subformjsobj.getString("type").equals("Plan")){
                controller = new PlanShowViewController(context,subformjsobj,listactData);
            }
            else if(subformjsobj.getString("type").equals("Numbers")){
                controller = new NumbersShowViewController(context,subformjsobj,listactData);
            }
            else if(subformjsobj.getString("type").equals("Address")){
                controller = new AddressShowViewController(context,subformjsobj,listactData);
            }
            else if(subformjsobj.getString("type").equals("Products")){
                controller = new ProductsShowViewController(context,subformjsobj,listactData);
            }
            else if(subformjsobj.getString("type").equals("ServiceTime")){
                controller = new ServiceTimeShowViewController(context,subformjsobj,listactData);
            }
            else if(subformjsobj.getString("type").equals("IDCard")){
                controller = new IDCardShowViewController(context,subformjsobj,listactData);
            }
            else if(subformjsobj.getString("type").equals("Agreement")){
                controller = new AgreementShowViewController(context,subformjsobj,listactData);
            }
            else if(subformjsobj.getString("type").equals("SingleChoice")){
                controller = new SingleChoiceShowViewController(context,subformjsobj,listactData);
            }
            else if(subformjsobj.getString("type").equals("BillingOption")){
                controller = new BillingOptionShowViewController(context,subformjsobj,listactData);
            }
            else if(subformjsobj.getString("type").equals("Compound")){
                controller = new CompoundShowViewController(context,subformjsobj,listactData);
            }
            else{
                // Unknown types get no controller and are left out of the view without any error.
                controller = null;
            }

            if (controller != null)
            {
                controllers.add(controller);
                // getView builds the child view lazily on this first call.
                groupContent.addView(controller.getView());
            }
        }

    }

    public View getView() { return actionFrame; }

    /**
     * Converts the stored JSON into the dialog's arguments: the action header, one ActionFormData
     * per sub-form in array order, and a copy of the fields map, with the raw JSON objects passed
     * alongside. The dialog is then shown through the activity's fragment manager.
     */
    void OnModifyClick() {
        LoadActionFormDlg dlg = new LoadActionFormDlg();

        dlg.setListener(new LoadActionFormDlg.Listener() {
            @Override
            public void onSubmitComplete(LoadActionFormDlg sender) {
                // Refresh is requested only after the dialog reports a completed submit; this
                // controller never updates its own views.
                if (listener != null) listener.onRequestRefresh(ShowOrderInfoController.this);
            }
        });
        JSONObject jsaction = listactData.getJSONObject("action");
        JSONArray jsarr = listactData.getJSONArray("ActionForm");
        JSONObject jsfields = listactData.getJSONObject("fields");
        ActionListData action = new ActionListData(jsaction);
        List <ActionFormData>  inputs = new ArrayList<>();
        for(int i=0;i<jsarr.size();i++)
        {
            inputs.add(new ActionFormData(jsarr.getJSONObject(i)));
        }
        // Entries go into a fresh HashMap, so the dialog gets its own map, although the values are
        // the same objects.
        Map<String, Object> fields = new HashMap<>();
        for(Map.Entry<String, Object> ent:jsfields.entrySet())
        {
            fields.put(ent.getKey(),ent.getValue());
        }
        dlg.setActionData(jsaction,action, inputs, fields,jsfields, crmInfo);
        dlg.show(context.getFragmentManager(), null);
    }

    public interface CreationCallback {
        void onResult(Boolean success, ShowOrderInfoController controller);
    }

    /**
     * Builds the controller synchronously and always reports success; an exception from the
     * constructor reaches the caller instead of the callback.
     */
    public static void create(final Activity context, JSONObject listactData, CRMInfo crmInfo,
                              DetailOrderInfo detailOrderInfo,final CreationCallback callback) {
        final ShowOrderInfoController controller =
                new ShowOrderInfoController(context,listactData, crmInfo,detailOrderInfo);

        callback.onResult(true, controller);

    }



}
