/*
 * Form page for the order's contact details (address, name, phone) and an agent (name, address and
 * a field stored as IDCardNumber), with the agent's card photos. Text is copied in bulk rather
 * than per keystroke: fillData copies all of these fields into the order and notifies the
 * listener, and it runs on each editor action and each focus change of the bound fields. A card
 * read replaces the agent with a new People built from the card, and a camera shot sets one photo
 * path. refresh pushes the order back into the fields.
 */
package com.zalvafen.isalehall.ui.form;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.bluetooth.IDCardImage;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;
import com.zalvafen.isalehall.common.Constants;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.People;
import com.zalvafen.isalehall.ui.dlg.CameraDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardListDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardReadingInterface;

import filesystem.LocalStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

public class ExtraInfoFragment extends BaseFormFragment {

    EditText editAgent;

    EditText editAgentAddress;
    EditText editAgentProfile;
    ImageButton btnReadIDCard;
    ImageView imageCardFront;
    ImageView imageCardBack;
    EditText editContactAddress;

    EditText editContactName;

    EditText editContactTel;

    Random rand = new Random();

    /**
     * Returning true marks the editor action as handled, after fillData has saved all fields.
     */
    private TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            fillData();
            return true;
        }
    };

    /**
     * Runs on both gaining and losing focus, so moving from one bound field to another calls
     * fillData twice.
     */
    private View.OnFocusChangeListener onEditorFocusChange = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            fillData();
        }
    };

    private View.OnClickListener onImageCardFrontClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CameraDialog dlg = new CameraDialog(new CameraDialog.Listener() {

                @Override
                public void onResult(Bitmap img) {
                    imageCardFront.setImageBitmap(img);
                    // The agent is created on first use so a photo can be stored before any text
                    // is saved.
                    if (getOrderInfo().agent == null)
                        getOrderInfo().agent = new People();
                    getOrderInfo().agent.IDCardPhotoFrontCachePath = cacheFile(img);
                }
            });
            dlg.show(getFragmentManager(), null);
        }
    };
    
    private View.OnClickListener onImageCardBackClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CameraDialog dlg = new CameraDialog(new CameraDialog.Listener() {

                @Override
                public void onResult(Bitmap img) {
                    imageCardBack.setImageBitmap(img);
                    if (getOrderInfo().agent == null)
                        getOrderInfo().agent = new People();
                    getOrderInfo().agent.IDCardPhotoBackCachePath = cacheFile(img);
                }
            });
            dlg.show(getFragmentManager(), null);
        }
    };

    /**
     * Unlike the customer page, a read builds a fresh People, so every earlier agent value,
     * including photo paths, is dropped. A null result changes nothing and does not notify.
     */
    IDCardReadingInterface idCardReadingCallback = new IDCardReadingInterface() {

        @Override
        public void onReadResult(IDCardInfo cardInfo) {
            if (cardInfo != null) {
                OrderInfo orderInfo = getOrderInfo();
                People agent = new People();
                agent.Name = cardInfo.name;
                agent.Address = cardInfo.address;
                agent.IDCardNumber = cardInfo.idNumber;

                IDCardImage img = IDCardImage.create(getActivity(), cardInfo);
                // Without card photos both paths and images are cleared, and no prompt is shown.
                if (img != null) {
                    agent.IDCardPhotoFrontCachePath = cacheFile(img.getFront());
                    agent.IDCardPhotoBackCachePath = cacheFile(img.getBack());

                    imageCardFront.setImageBitmap(img.getFront());
                    imageCardBack.setImageBitmap(img.getBack());
                } else {
                    agent.IDCardPhotoFrontCachePath = null;
                    agent.IDCardPhotoBackCachePath = null;

                    imageCardFront.setImageBitmap(null);
                    imageCardBack.setImageBitmap(null);
                }

                // The whole agent is swapped in at once and then the listener is told.
                orderInfo.agent = agent;
                notifyOrderInfoChanged();
            }
        }

    };

    private View.OnClickListener onReadIDCardClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogFragment dlg = new IDCardListDialog(idCardReadingCallback);
            if (dlg != null) {
                dlg.show(getFragmentManager(), null);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.form_extra_info, null);

        editContactAddress = (EditText) view.findViewById(R.id.edit_contact_address);
        editContactName = (EditText) view.findViewById(R.id.edit_contact_name);
        editContactTel = (EditText) view.findViewById(R.id.edit_contact_tel);

        editAgent = (EditText) view.findViewById(R.id.edit_agent);
        editAgentAddress = (EditText) view.findViewById(R.id.edit_agent_address);
        editAgentProfile = (EditText) view.findViewById(R.id.edit_agent_profile);

        imageCardFront = (ImageView) view.findViewById(R.id.image_card_front);
        imageCardBack = (ImageView) view.findViewById(R.id.image_card_back);
        
        view.findViewById(R.id.group_card_front).setOnClickListener(onImageCardFrontClick);
        view.findViewById(R.id.group_card_back).setOnClickListener(onImageCardBackClick);

        // editAgentAddress gets no listeners, so its text reaches the order only when another
        // field triggers fillData.
        editContactAddress.setOnEditorActionListener(onEditorAction);
        editContactAddress.setOnFocusChangeListener(onEditorFocusChange);

        editContactName.setOnEditorActionListener(onEditorAction);
        editContactName.setOnFocusChangeListener(onEditorFocusChange);

        editContactTel.setOnEditorActionListener(onEditorAction);
        editContactTel.setOnFocusChangeListener(onEditorFocusChange);

        editAgent.setOnEditorActionListener(onEditorAction);
        editAgent.setOnFocusChangeListener(onEditorFocusChange);

        editAgentProfile.setOnEditorActionListener(onEditorAction);
        editAgentProfile.setOnFocusChangeListener(onEditorFocusChange);

        btnReadIDCard = (ImageButton) view.findViewById(R.id.btn_read_idcard);
        btnReadIDCard.setImageResource(R.drawable.icon_idcard);
        btnReadIDCard.setOnClickListener(onReadIDCardClick);

        return view;
    }

    
    /**
     * Same as CustomerFragment.cacheFile: the bitmap goes into a JPEG under the cache dir with a
     * random numeric name such as "42.jpg", and the path is returned.
     */
    String cacheFile(Bitmap bmp) {
        File cacheDir = getActivity().getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        String filename = cacheDir.getAbsolutePath() + File.separator + Math.abs(rand.nextLong()) + ".jpg";

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, Constants.JPEGCompressQuality, stream);

        LocalStorage.write(filename, stream.toByteArray());
        return filename;
    }
    
    /**
     * Overwrites every contact and agent text value with the current field text; an empty field
     * stores "" rather than null. The agent is created if absent, so after any call it is
     * non-null, and its photo paths are kept.
     */
    @Override
    public void fillData() {
        OrderInfo orderInfo = getOrderInfo();
        
        orderInfo.contactAddress = editContactAddress.getText().toString();
        orderInfo.contactName = editContactName.getText().toString();
        orderInfo.contactTel = editContactTel.getText().toString();

        if (orderInfo.agent == null)
            orderInfo.agent = new People();

        orderInfo.agent.Name = editAgent.getText().toString();
        orderInfo.agent.Address = editAgentAddress.getText().toString();
        orderInfo.agent.IDCardNumber = editAgentProfile.getText().toString();

        notifyOrderInfoChanged();
    }

    /**
     * Needs the view to exist, because the fields are dereferenced. A null value shows an empty
     * field. No text watchers are attached, so setText here does not loop back into fillData.
     * Photo views are left untouched.
     */
    @Override
    public void refresh() {
        OrderInfo orderInfo = getOrderInfo();

        editContactAddress.setText(orderInfo.contactAddress);
        editContactName.setText(orderInfo.contactName);
        editContactTel.setText(orderInfo.contactTel);

        People agent = orderInfo.agent;
        if (agent != null) {
            editAgent.setText(agent.Name);
            editAgentAddress.setText(agent.Address);
            editAgentProfile.setText(agent.IDCardNumber);
        } else {
            editAgent.setText(null);
            editAgentAddress.setText(null);
            editAgentProfile.setText(null);
        }

    }

}
