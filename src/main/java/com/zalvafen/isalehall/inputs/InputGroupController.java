/*
 * Builds and manages one action card in a form. It inflates a titled frame, creates one input
 * controller for each form entry whose type is known, and adds each controller's view to the card.
 * Each child reports through its own listener, and this class forwards those reports to the group
 * listener. A data change is first sent to every child through onGroupDataChanged. getData,
 * getPrice, checkDataError and fillFields walk the same controllers list, so a child removed
 * through onRequestClose no longer counts toward any of them. create fetches the form definition
 * asynchronously and passes the built controller to a callback.
 */
package com.zalvafen.isalehall.inputs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.ActionListData;
import com.zalvafen.isalehall.net.Address;
import com.zalvafen.isalehall.net.CRMInfo;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import network.ResultCallback;

public class InputGroupController {
    private View actionFrame;
    RelativeLayout groupBanner;
    FrameLayout setBackg;
    ImageView ivSetbackg;
    RelativeLayout rlSetWH;
    /**
     * The group listener. It must be set before the close button is tapped or a child reports,
     * because those paths call it without a null check.
     */
    AutoFormInputListener listener;
    EditText note;
    private ActionListData actionData;
    /**
     * Kept in form order. It decides the order of validation and the order of the field keys in
     * getData.
     */
    private List<InputViewController> controllers = new ArrayList<InputViewController>();

    public void setListener(AutoFormInputListener listener) {
        this.listener = listener;
    }

    public AutoFormInputListener getListener() {
        return listener;
    }

    public View getView() {
        return actionFrame;
    }

    public ActionListData getActionData() {
        return actionData;
    }

    public InputGroupController(final Activity context, final ActionListData actionData, List<ActionFormData> formdata) {

        this.actionData = actionData;

        LayoutInflater inflater =  (LayoutInflater)context.getSystemService(
                context.LAYOUT_INFLATER_SERVICE);
        actionFrame = inflater.inflate(R.layout.action_frame, null);

        TextView textTitle = (TextView) actionFrame.findViewById(R.id.text_title);
        textTitle.setText(actionData.name);
        groupBanner = (RelativeLayout)actionFrame.findViewById(R.id.group_banner);

        rlSetWH = (RelativeLayout)actionFrame.findViewById(R.id.rl_setwidth_height);
        setBackg = (FrameLayout)actionFrame.findViewById(R.id.set_background);
        ivSetbackg = (ImageView)actionFrame.findViewById(R.id.iv_setbackg);

        // mutate gives this banner its own copy of the drawable state, so setting the color does
        // not change other users of the same resource. Color.parseColor throws
        // IllegalArgumentException if the background string is not a color it can parse.
        GradientDrawable bg = (GradientDrawable) context.getResources().getDrawable(R.drawable.roundrect_tophalf_white).mutate();
        bg.setColor(Color.parseColor(actionData.background));
        groupBanner.setBackgroundDrawable(bg);

        final ViewGroup groupContent = (ViewGroup) actionFrame.findViewById(R.id.group_content);
        final ImageButton noteButton = (ImageButton) actionFrame.findViewById(R.id.btn_note);
        View closeButton = actionFrame.findViewById(R.id.btn_close);

        final View noteEditText = actionFrame.findViewById(R.id.edit_note);
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the button shows or hides the note field. When hidden, the icon shows
                // whether the trimmed note has any text.
                if (noteEditText.getVisibility() != View.VISIBLE) {
                    noteEditText.setVisibility(View.VISIBLE);
                    noteButton.setImageResource(R.drawable.icon_comment_fill);
                } else {
                    noteEditText.setVisibility(View.GONE);
                    EditText note = (EditText) noteEditText;
                    if (note.getText().toString().trim().length() == 0)
                        noteButton.setImageResource(R.drawable.icon_comment_stroke);
                    else
                        noteButton.setImageResource(R.drawable.icon_comment_dots_stroke);

                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal happens only after the user confirms in the dialog, and is left to the
                // group listener.
                String msg = "将要移除 " + actionData.name;
                new AlertDialog.Builder(context)
                        .setMessage(msg)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定移除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onRequestClose();
                            }
                        }).show();
            }
        });


        for (int i = 0; i<formdata.size(); ++i)
        {
            ActionFormData inputData = formdata.get(i);
            InputViewController controller = null;

            // Maps each form type string to its controller class by exact, case-sensitive match.
            // An entry with any other type gets no controller and no view, and is left out of the
            // card's data.
            if (inputData.type.equals("Text")) {
                controller = new TextInputViewController(context, inputData);
            }
            else if (inputData.type.equals("Plan")) {

                controller = new PlanInputViewController(context, inputData);
            }
            else if (inputData.type.equals("Numbers")) {
                controller = new NumbersInputViewController(context, inputData);
            }
            else if (inputData.type.equals("Address")) {
                controller = new AddressInputViewController(context, inputData);
            }
            else if (inputData.type.equals("Products")) {
                controller = new ProductsInputViewController(context, inputData);
            }
            else if (inputData.type.equals("ServiceTime"))
            {
                controller = new ServiceTimeInputViewController(context, inputData);
            }
            else if (inputData.type.equals("IDCard"))
            {
                controller = new IDCardInputViewController(context, inputData);
            }
            else if (inputData.type.equals("Agreement"))
            {
                controller = new AgreementInputViewController(context, inputData);
            }
            else if (inputData.type.equals("Members"))
            {
                controller = new MembersViewController(context, inputData);
            }
            else if (inputData.type.equals("SingleChoice"))
            {
                controller = new SingleChoiceInputViewController(context, inputData);
            }
            else if(inputData.type.equals("BillingOption"))
            {
                controller = new BillingOptionInputViewController(context, inputData);
            }
            else if(inputData.type.equals("Compound"))
            {
                controller = new CompoundInputViewController(context, inputData);
            }

            if (controller != null) {
                controllers.add(controller);
                groupContent.addView(controller.getView());
                // The child holds the group weakly, so it can reach the group without keeping it
                // alive.
                controller.setGroup(this);

                // A final copy is needed so the anonymous listener can remove this exact child
                // later.
                final InputViewController addedController = controller;
                controller.setListener(new AutoFormInputListener() {
                    @Override
                    public CRMInfo onRequestCRMInfo() {
                        return listener.onRequestCRMInfo();
                    }

                    @Override
                    public void onRequestClose() {
                        // Removes only this child from the view and the list; the group listener
                        // is not told.
                        groupContent.removeView(addedController.getView());
                        controllers.remove(addedController);
                    }

                    @Override
                    public void onPriceChanged() {
                        listener.onPriceChanged();
                    }

                    @Override
                    public void onDataChanged() {
                        //notify all controllers of the group, then the listener
                        for (InputViewController controller : controllers) {
                            controller.onGroupDataChanged();
                        }

                        listener.onDataChanged();
                    }

                    @Override
                    public void onAddressChanged(InputViewController sender, Address.Area city, Address.Area area, Address address) {
                        listener.onAddressChanged(sender, city, area, address);
                    }
                });
            }
        }
    }

    public interface CreationCallback {
        void onResult(Boolean succeed, String message, InputGroupController controller);
    }

    /**
     * Shows a loading dialog while the form definition is fetched, and dismisses it on both
     * success and failure. The callback gets a new controller on success, or null with the server
     * message on failure.
     */
    public static void create(final Activity context, final ActionListData actionData, final CreationCallback callback) {
        final LoadingDialog dlg = new LoadingDialog();
        dlg.show(context.getFragmentManager(), null);
        ActionFormData.getActionForm(actionData.id, new ResultCallback<List<ActionFormData>>() {
            @Override
            public void onResult(Boolean succeed, String message, List<ActionFormData> data) {
                dlg.dismiss();
                if (succeed) {
                    InputGroupController controller = new InputGroupController(context, actionData, data);
                    callback.onResult(true, message, controller);
                } else {
                    callback.onResult(false, message, null);
                }
            }
        });
    }

    public JSONObject getData()
    {
        JSONObject jsobj = new JSONObject();

        JSONObject fields = new JSONObject();
        // If two children share a key, the later value replaces the earlier one in fields, but
        // both prices are still added to the total.
        float totalPrice = 0;
        for (InputViewController controller : controllers)
        {
            String key = controller.getInputData().key;
            Object value = controller.getData();
            fields.put(key, value);
            totalPrice += controller.getPrice();
        }

        // The note is read from the view on each call, so the text is sent even while the note
        // field is hidden.
        note = (EditText) actionFrame.findViewById(R.id.edit_note);
        String stringNote = note.getText().toString();
        JSONObject action = actionData.makeJSON(totalPrice, stringNote);

        jsobj.put("action", action);
        jsobj.put("fields", fields);

        return jsobj;
    }

    /**
     * Returns the first child whose key matches, or null when none does.
     */
    public InputViewController findControllerWithKey(String key)
    {
        for (InputViewController controller : controllers)
        {
            ActionFormData controllerData = controller.getInputData();
            if (controllerData.key.equals(key))
            {
                return controller;
            }
        }
        return null;
    }

    public String checkDataError() {
        // Stops at the first child, in form order, that reports an error, so only one message is
        // returned at a time.
        for (InputViewController vc : controllers) {
            String error = vc.checkDataError(this);
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    /**
     * Each value goes to the first child with a matching key; keys with no matching child are
     * skipped.
     */
    public void fillFields(Map<String, Object> fields) {
        for (Map.Entry<String, Object> ent : fields.entrySet()) {
            String key = ent.getKey();
            Object val = ent.getValue();

            for (InputViewController input : controllers) {
                ActionFormData inputData = input.getInputData();
                if (inputData.key.equals(key)) {
                    input.setData(val);
                    break;
                }
            }
        }
    }

    public float getPrice() {
        float price = 0;
        for (InputViewController input : controllers) {
            price += input.getPrice();
        }
        return price;
    }

    /**
     * Removes the banner, the background image, the background color and the padding, so the
     * card's content shows without its frame.
     */
    public void setFrameBK() {
        ivSetbackg.setVisibility(View.GONE);
        groupBanner.setVisibility(View.GONE);
        setBackg.setBackgroundColor(Color.TRANSPARENT);
        rlSetWH.setPadding(0,0,0,0);
    }
}
