/*
 * Collects a customer's name, ID number, address and front and back ID-card photos for an action
 * form. The data comes either from a card-reader dialog or from typing plus camera capture. Every
 * source writes into the one shared People object: the three TextWatchers copy edits into it, the
 * card-read callback and the two photo click handlers fill it and upload photos, and setData loads
 * it from JSON. A photo counts only once an upload returns a savePath; its local cache path is set
 * before uploading. getData serializes people, and checkDataError validates it when the input is
 * required.
 */
package com.zalvafen.isalehall.inputs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.bluetooth.IDCardImage;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;
import com.zalvafen.isalehall.common.Constants;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.People;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.shows.LoadURL;
import com.zalvafen.isalehall.ui.dlg.CameraDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardListDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardReadingInterface;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;

import filesystem.LocalStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import network.ResultCallback;

/**
 * The views are bound only in onCreateView, so refresh, setData and every callback below assume it
 * has already run.
 */
public class IDCardInputViewController extends InputViewController {
        public IDCardInputViewController(Context context, ActionFormData inputData) {
                super(context, inputData);
        }

        ImageButton btnReadIDCard;
        View groupContent;
        EditText textName;
        EditText textCardNumber;
        EditText textAddress;
        ImageView imageCardFront;
        ImageView imageCardBack;
        /**
         * Shared form state, created eagerly and replaced with a fresh instance when a card read
         * returns null; the callbacks still guard against null before writing.
         */
        People people = new People();

        @Override
        protected View onCreateView(LayoutInflater inflater, ActionFormData inputData) {
                View view = inflater.inflate(R.layout.action_input_idcardpeople, null);
                btnReadIDCard = (ImageButton) view.findViewById(R.id.btn_read_idcard);
                groupContent = view.findViewById(R.id.group_content);
                textName = (EditText) view.findViewById(R.id.text_name);
                textCardNumber = (EditText) view.findViewById(R.id.text_idcard);
                textAddress = (EditText) view.findViewById(R.id.text_address);
                // Watchers are attached before any data is set, so every later setText in refresh
                // or setData also flows back into people through them.
                textName.addTextChangedListener(onNameChanged);
                textCardNumber.addTextChangedListener(onCardNumberChanged);
                textAddress.addTextChangedListener(onAddressChanged);
                imageCardFront = (ImageView) view.findViewById(R.id.image_card_front);
                imageCardBack = (ImageView) view.findViewById(R.id.image_card_back);
                btnReadIDCard.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                                // The dialog reports through onReadCardResult, which fills people
                                // and uploads any card photos.
                                DialogFragment dlg = new IDCardListDialog(onReadCardResult);
                                if (dlg != null) {
                                        dlg.show(getFragmentManager(), null);
                                }
                        }
                });

                // Tapping either photo area opens the camera instead of relying on the card
                // reader's photo.
                view.findViewById(R.id.group_card_front).setOnClickListener(onGroupCardFrontClick);
                view.findViewById(R.id.group_card_back).setOnClickListener(onGroupCardBackClick);

                btnReadIDCard.setImageResource(R.drawable.icon_idcard);
                return view;
        }

        /**
         * Copies of the name and address from the last non-null card read, kept apart from people,
         * which later typing changes.
         */
        String contactName;
        String contactAddress;

        IDCardReadingInterface onReadCardResult = new IDCardReadingInterface() {

                @Override
                public void onReadResult(IDCardInfo cardInfo) {
                        if (cardInfo != null) {
                                if (people == null) {
                                        people = new People();
                                }
                                people.Name = cardInfo.name;
                                people.Address = cardInfo.address;
                                people.IDCardNumber = cardInfo.idNumber;
                                final IDCardImage img = IDCardImage.create(getContext(), cardInfo);
                                if (img != null) {
                                        // Cache paths are recorded before the upload starts, so
                                        // they stay set even if the upload fails.
                                        people.IDCardPhotoFrontCachePath = cacheFile(img.getFront());
                                        people.IDCardPhotoBackCachePath = cacheFile(img.getBack());
                                        List<byte[]> files = new ArrayList<byte[]>();
                                        // Order matters: the callback reads data.get(0) as the
                                        // front and data.get(1) as the back, matching this list.
                                        files.add(compressJPEG(img.getFront()));
                                        files.add(compressJPEG(img.getBack()));
                                        final LoadingDialog dlg = new LoadingDialog();
                                        // The loading dialog stays up until the upload callback,
                                        // which dismisses it first in both branches.
                                        dlg.show(getFragmentManager(), null);
                                        OrderInfo.uploadJPEGPictures(files, new ResultCallback<List<String>>() {

                                                @Override
                                                public void onResult(Boolean succeed, String message, List<String> data) {
                                                        dlg.dismiss();
                                                        if (succeed) {
                                                                // Previews change only after a successful upload; on
                                                                // failure whatever was shown before remains.
                                                                imageCardFront.setImageBitmap(img.getFront());
                                                                imageCardBack.setImageBitmap(img.getBack());
                                                                // Each returned string is itself JSON, and only its
                                                                // savePath field is kept as the photo URL.
                                                                people.IDCardPhotoFrontUrl = JSON.parseObject(data.get(0))
                                                                        .getString("savePath");
                                                                people.IDCardPhotoBackUrl = JSON.parseObject(data.get(1))
                                                                        .getString("savePath");
                                                        } else {
                                                                // With both URLs cleared, checkDataError rejects a
                                                                // required form until photos are uploaded another
                                                                // way.
                                                                people.IDCardPhotoFrontUrl = null;
                                                                people.IDCardPhotoBackUrl = null;
                                                                new AlertDialog.Builder(getContext()).setMessage(message).show();
                                                        }
                                                }

                                        });
                                } else {
                                        imageCardFront.setImageBitmap(null);
                                        imageCardBack.setImageBitmap(null);
                                        people.IDCardPhotoFrontUrl = null;
                                        people.IDCardPhotoBackUrl = null;
                                        new AlertDialog.Builder(getContext()).setMessage("未能读出身份证照片信息，请拍照")
                                                .setNegativeButton("好", null).show();
                                }
                                contactName = cardInfo.name;
                                contactAddress = cardInfo.address;
                        } else {
                                // A null read resets every field; refresh then empties the text
                                // boxes but, since people is not null, leaves the photo previews
                                // as they were.
                                people = new People();
                        }
                        // Runs right after the upload is started, not after it finishes; it
                        // touches only text fields, so the later upload result is unaffected.
                        refresh();
                }
        };

        /**
         * Encodes the bitmap as JPEG at Constants.JPEGCompressQuality and writes it under the app
         * cache directory with a random numeric file name, returning the full path. mkdirs runs
         * only when the cache directory is missing.
         */
        String cacheFile(Bitmap bmp) {
                File cacheDir = getContext().getCacheDir();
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
         * Same encoding as cacheFile but kept in memory for upload; callers that need both encode
         * the bitmap twice.
         */
        byte[] compressJPEG(Bitmap bmp) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, Constants.JPEGCompressQuality, stream);
                return stream.toByteArray();
        }

        /**
         * Camera capture for the front side. The cache path is replaced at once, but the preview
         * and front URL change only when the upload succeeds, so a failed upload keeps any earlier
         * front URL and shows the server message.
         */
        View.OnClickListener onGroupCardFrontClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                        CameraDialog dlg = new CameraDialog(new CameraDialog.Listener() {

                        @Override
                        public void onResult(final Bitmap img) {
                                people.IDCardPhotoFrontCachePath = cacheFile(img);
                                final LoadingDialog dlg = new LoadingDialog();
                                dlg.show(getFragmentManager(), null);
                                OrderInfo.uploadJPEGPicture(compressJPEG(img), new ResultCallback<String>() {

                                        @Override
                                        public void onResult(Boolean succeed, String message, String data) {
                                                dlg.dismiss();
                                                if (succeed) {
                                                        if (people == null) {
                                                                people = new People();
                                                        }
                                                        imageCardFront.setImageBitmap(img);
                                                        // data is a JSON string; its savePath becomes the
                                                        // front URL that getData sends.
                                                        people.IDCardPhotoFrontUrl = JSON.parseObject(data)
                                                                .getString("savePath");
                                                } else {
                                                        new AlertDialog.Builder(getContext()).setMessage(message).show();
                                                }
                                        }

                                });
                        }

                        });
                        dlg.show(getFragmentManager(), null);
                }
        };

        /**
         * Mirror of onGroupCardFrontClick for the back side, writing the back cache path, preview
         * and URL.
         */
        View.OnClickListener onGroupCardBackClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                        CameraDialog dlg = new CameraDialog(new CameraDialog.Listener() {

                        @Override
                        public void onResult(final Bitmap img) {
                                people.IDCardPhotoBackCachePath = cacheFile(img);
                                final LoadingDialog dlg = new LoadingDialog();
                                dlg.show(getFragmentManager(), null);
                                OrderInfo.uploadJPEGPicture(compressJPEG(img), new ResultCallback<String>() {

                                        @Override
                                        public void onResult(Boolean succeed, String message, String data) {
                                                dlg.dismiss();
                                                if (succeed) {
                                                        if (people == null) {
                                                                people = new People();
                                                        }
                                                        imageCardBack.setImageBitmap(img);
                                                        people.IDCardPhotoBackUrl = JSON.parseObject(data)
                                                                .getString("savePath");
                                                } else {
                                                        new AlertDialog.Builder(getContext()).setMessage(message).show();
                                                }
                                        }

                                });
                        }

                        });
                        dlg.show(getFragmentManager(), null);
                }
        };

        /**
         * Pushes people's text fields into the edit boxes; photo previews are cleared only when
         * people is null. Each setText fires the watchers, which write the text back, so a null
         * field returns as an empty string.
         */
        public void refresh() {
                if (people != null) {
                        textName.setText(people.Name);
                        textCardNumber.setText(people.IDCardNumber);
                        textAddress.setText(people.Address);
                } else {
                        textName.setText(null);
                        textCardNumber.setText(null);
                        textAddress.setText(null);
                        imageCardBack.setImageBitmap(null);
                        imageCardFront.setImageBitmap(null);
                }
        }

        @Override
        public Object getData() {
                JSONObject json = new JSONObject();
                json.put("PeopleName", people.Name);
                json.put("PeopleIdentity", people.IDCardNumber);
                json.put("PeopleAddress", people.Address);
                json.put("PeoplePhotoFront", people.IDCardPhotoFrontUrl);
                json.put("PeoplePhotoBack", people.IDCardPhotoBackUrl);
                return json;
        }

        @Override
        public String checkDataError(InputGroupController group) {
                if (getInputData().required) {
                        if (people.Name == null || people.Name.length() == 0) {
                                return "请填写客户姓名";
                        }
                        if (people.IDCardNumber == null || people.IDCardNumber.length() == 0) {
                                return "请填写客户身份证号码";
                        }
                        if (people.Address == null || people.Address.length() == 0) {
                                return "请填写客户住址";
                        }
                        if (people.IDCardPhotoFrontUrl == null) {
                                return "请添加客户身份证正面照";
                        }
                        if (people.IDCardPhotoBackUrl == null) {
                                return "请添加客户身份证背面照";
                        }
                }
                return null;
        }

        /**
         * Keeps people.Name in step with the text box; the null guard recreates people if needed.
         */
        private TextWatcher onNameChanged = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                        if (people == null) {
                                people = new People();
                        }
                        people.Name = s.toString();
                }
        };
        /**
         * Same as onNameChanged, for the ID number.
         */
        private TextWatcher onCardNumberChanged = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                        if (people == null) {
                                people = new People();
                        }
                        people.IDCardNumber = s.toString();
                }
        };
        /**
         * Same as onNameChanged, for the address.
         */
        private TextWatcher onAddressChanged = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                        if (people == null) {
                                people = new People();
                        }
                        people.Address = s.toString();
                }
        };

        @Override
        public void setData(Object data) {
                if (data != null && data instanceof JSONObject) {
                        JSONObject jsobj = (JSONObject) data;
                        try {
                                people.Name = jsobj.getString("CustomerName");
                                people.IDCardNumber = jsobj.getString("CustomerIdentity");
                                people.Address = jsobj.getString("CustomerAddress");
                                people.IDCardPhotoFrontUrl = jsobj.getString("CustomerPhotoFront");
                                people.IDCardPhotoBackUrl = jsobj.getString("CustomerPhotoBack");

                                // These setText calls fire the watchers, which write the same
                                // values back into people.
                                textName.setText(people.Name);
                                textCardNumber.setText(people.IDCardNumber);
                                textAddress.setText(people.Address);
                                String urlFront = Server.ServerAddress + people.IDCardPhotoFrontUrl;
                                String urlBack = Server.ServerAddress + people.IDCardPhotoBackUrl;
                                new LoadURL().loadUrl(urlFront, imageCardFront, getContext());
                                new LoadURL().loadUrl(urlBack, imageCardBack, getContext());

                        } catch (Exception e) {

                        }
                }
        }
        /**
         * Source of the random cache file names in cacheFile.
         */
        Random rand = new Random();
}
