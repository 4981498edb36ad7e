/*
 * Form page that fills the order's customer (name, ID number, address and both ID card photos)
 * from three sources: typed text, a card read through IDCardListDialog, or camera shots. Text
 * watchers write each field straight into the order without notifying the listener. A card read
 * also copies name and address into the order's contact fields and then notifies. Photos are
 * compressed to JPEG files in the app cache dir, and only their paths are kept on the customer.
 * refresh hides the whole page for the SoloCellphone type and reloads the text fields, and
 * checkError rejects an order that has no customer.
 */
package com.zalvafen.isalehall.ui.form;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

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

public class CustomerFragment extends BaseFormFragment {

    ImageButton btnReadIDCard;
    EditText textName;
    EditText textCardNumber;
    EditText textAddress;
    ImageView imageCardFront;
    ImageView imageCardBack;
    View groupContent;
    /**
     * Used only by cacheFile to pick file names.
     */
    Random rand = new Random();

    View.OnClickListener onReadIDCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The dialog reports back through onReadCardResult.
            DialogFragment dlg = new IDCardListDialog(onReadCardResult);
            if (dlg != null) {

                dlg.show(getFragmentManager(), null);
            }

        }
    };

    private TextWatcher onNameChanged = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each watcher creates the customer on first use, so typing into any one field is
            // enough for checkError to pass; none of them calls notifyOrderInfoChanged.
            OrderInfo orderInfo = getOrderInfo();
            if (orderInfo.customer == null)
                orderInfo.customer = new People();

            orderInfo.customer.Name = s.toString();

        }
    };

    private TextWatcher onCardNumberChanged = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            OrderInfo orderInfo = getOrderInfo();
            if (orderInfo.customer == null)
                orderInfo.customer = new People();

            orderInfo.customer.IDCardNumber = s.toString();
        }
    };

    private TextWatcher onAddressChanged = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            OrderInfo orderInfo = getOrderInfo();
            if (orderInfo.customer == null)
                orderInfo.customer = new People();

            orderInfo.customer.Address = s.toString();
        }
    };

    /**
     * Called by IDCardListDialog with the card that was read, or null.
     */
    IDCardReadingInterface onReadCardResult = new IDCardReadingInterface() {

        @Override
        public void onReadResult(IDCardInfo cardInfo) {
            OrderInfo orderInfo = getOrderInfo();

            if (cardInfo != null) {
                if (orderInfo.customer == null)
                    orderInfo.customer = new People();

                orderInfo.customer.Name = cardInfo.name;
                orderInfo.customer.Address = cardInfo.address;
                orderInfo.customer.IDCardNumber = cardInfo.idNumber;

                // Card photos may be unavailable, in which case create returns null and the else
                // branch runs.
                IDCardImage img = IDCardImage.create(getActivity(), cardInfo);
                // With no photo from the reader, both images and their cached paths are cleared and
                // the user is asked to take photos.
                if (img != null) {
                    // Front and back go to two separate cache files, each with its own random
                    // name.
                    orderInfo.customer.IDCardPhotoFrontCachePath = cacheFile(img.getFront());
                    orderInfo.customer.IDCardPhotoBackCachePath = cacheFile(img.getBack());

                    imageCardFront.setImageBitmap(img.getFront());
                    imageCardBack.setImageBitmap(img.getBack());
                } else {
                    orderInfo.customer.IDCardPhotoFrontCachePath = null;
                    orderInfo.customer.IDCardPhotoBackCachePath = null;

                    imageCardFront.setImageBitmap(null);
                    imageCardBack.setImageBitmap(null);
                    new AlertDialog.Builder(getActivity()).setMessage("未能读出身份证照片信息，请拍照").setNegativeButton("好", null).show();
                }

                // The card holder also becomes the order contact, so ExtraInfoFragment.refresh
                // shows these values in its contact fields.
                orderInfo.contactName = cardInfo.name;
                orderInfo.contactAddress = cardInfo.address;
            } else {
                // A null result leaves the customer as it is.
                return;
            }

            // Reached only after a non-null card, so the listener hears about every successful
            // read.
            notifyOrderInfoChanged();
        }

    };
    /**
     * Tapping the front photo area opens the camera; the shot replaces both the shown image and
     * the stored front path, without notifying the listener.
     */
    View.OnClickListener onGroupCardFrontClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CameraDialog dlg = new CameraDialog(new CameraDialog.Listener() {

                @Override
                public void onResult(Bitmap img) {
                    imageCardFront.setImageBitmap(img);
                    if (getOrderInfo().customer == null)
                        getOrderInfo().customer = new People();
                    // cacheFile writes the file first, so the stored path always names an existing
                    // JPEG.
                    getOrderInfo().customer.IDCardPhotoFrontCachePath = cacheFile(img);
                }
            });
            dlg.show(getFragmentManager(), null);
        }
    };
    /**
     * Mirror of the front handler for the back photo.
     */
    View.OnClickListener onGroupCardBackClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CameraDialog dlg = new CameraDialog(new CameraDialog.Listener() {

                @Override
                public void onResult(Bitmap img) {
                    imageCardBack.setImageBitmap(img);
                    if (getOrderInfo().customer == null)
                        getOrderInfo().customer = new People();
                    getOrderInfo().customer.IDCardPhotoBackCachePath = cacheFile(img);
                }
            });
            dlg.show(getFragmentManager(), null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.form_customer, null);

        btnReadIDCard = (ImageButton) view.findViewById(R.id.btn_read_idcard);
        groupContent = view.findViewById(R.id.group_content);
        textName = (EditText) view.findViewById(R.id.text_name);
        textCardNumber = (EditText) view.findViewById(R.id.text_idcard);
        textAddress = (EditText) view.findViewById(R.id.text_address);

        // The watchers are attached before any refresh, so later setText calls from refresh also
        // pass through them into the order.
        textName.addTextChangedListener(onNameChanged);
        textCardNumber.addTextChangedListener(onCardNumberChanged);
        textAddress.addTextChangedListener(onAddressChanged);

        imageCardFront = (ImageView) view.findViewById(R.id.image_card_front);
        imageCardBack = (ImageView) view.findViewById(R.id.image_card_back);

        btnReadIDCard.setOnClickListener(onReadIDCardClick);
        view.findViewById(R.id.group_card_front).setOnClickListener(onGroupCardFrontClick);
        view.findViewById(R.id.group_card_back).setOnClickListener(onGroupCardBackClick);

        btnReadIDCard.setImageResource(R.drawable.icon_idcard);

        return view;
    }

    /**
     * Compresses the bitmap to JPEG at Constants.JPEGCompressQuality and writes it under the
     * activity's cache dir, returning the full path. The name is the absolute value of a random
     * long, so a draw of -42 gives ".../42.jpg". It needs an attached activity, because
     * getActivity() is dereferenced.
     */
    String cacheFile(Bitmap bmp) {
        File cacheDir = getActivity().getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        String filename = cacheDir.getAbsolutePath() + File.separator + Math.abs(rand.nextLong()) + ".jpg";

        // The whole JPEG is built in memory and handed to LocalStorage.write in one call.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, Constants.JPEGCompressQuality, stream);

        LocalStorage.write(filename, stream.toByteArray());
        return filename;
    }

    /**
     * Needs onCreateView to have run, because it uses getView() and the text fields.
     */
    @Override
    public void refresh() {
        OrderInfo orderInfo = getOrderInfo();

        // A SoloCellphone order has no customer section, so the whole page is removed from the
        // layout instead of just hidden.
        if (orderInfo.type == OrderInfo.Type.SoloCellphone) {
            this.getView().setVisibility(View.GONE);
        } else {
            this.getView().setVisibility(View.VISIBLE);
        }

        // Only the text is reloaded from an existing customer; the photo views keep whatever they
        // last showed. With no customer, the text and both images are cleared.
        if (orderInfo.customer != null) {
            textName.setText(orderInfo.customer.Name);
            textCardNumber.setText(orderInfo.customer.IDCardNumber);
            textAddress.setText(orderInfo.customer.Address);
        } else {
            textName.setText(null);
            textCardNumber.setText(null);
            textAddress.setText(null);

            imageCardBack.setImageBitmap(null);
            imageCardFront.setImageBitmap(null);
        }
    }

    @Override
    public String checkError() {

        // The base returns null, so any non-null customer counts as no error here.
        return getOrderInfo().customer == null ? "未录入客户身份信息" : super.checkError();
    }
}
