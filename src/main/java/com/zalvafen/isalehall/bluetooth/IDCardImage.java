/*
 * Renders an identity card's front and back as bitmaps by drawing an IDCardInfo's text and photo
 * over background images and fonts taken from the app assets. Both sides are then uploaded as
 * JPEGs. create builds the front and then the back in the constructor, and returns null if any
 * step throws, so the getters and compress methods work only on a non-null result. upload sends
 * the front first and the back only after the front has succeeded, then hands both URLs to the
 * caller.
 */
package com.zalvafen.isalehall.bluetooth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;

import com.zalvafen.isalehall.common.Constants;
import com.zalvafen.isalehall.net.OrderInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import network.ResultCallback;

@SuppressLint("SimpleDateFormat")
public class IDCardImage {

	public Bitmap getFront() {
		return front;
	}
	
	public Bitmap getBack() {
		return back;
	}
	
	/**
	 * Returns the JPEG bytes of the front at the quality set in Constants; a new encoding is made
	 * on each call.
	 */
	public byte[] compressFront() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		front.compress(Bitmap.CompressFormat.JPEG, Constants.JPEGCompressQuality, baos);
		
		return baos.toByteArray();
	}
	
	public byte[] compressBack() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		back.compress(Bitmap.CompressFormat.JPEG, Constants.JPEGCompressQuality, baos);
		
		return baos.toByteArray();
	}
	
	Bitmap front;
	Bitmap back;
	
	void genFront(Context context, IDCardInfo card) throws Exception {
		
		InputStream fileBg = context.getAssets().open("idcardgen/front.png");
		Bitmap imgBg = BitmapFactory.decodeStream(fileBg);
		
		fileBg.close();
		
		// The output has the background's size, and every position and text size below is a
		// fraction of it, so the layout scales with the asset: on a 1000-px-wide background the
		// name is 40 px tall at x = 200.
		front = Bitmap.createBitmap(imgBg.getWidth(), imgBg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(front);
		canvas.drawBitmap(imgBg, 0, 0, null);

		Typeface font = Typeface.createFromAsset(context.getAssets(), "idcardgen/simhei.ttf");
		TextPaint paint = new TextPaint();
		
		float width = (float)canvas.getWidth(), height = (float)canvas.getHeight();

		paint.setColor(Color.BLACK);

		paint.setTextSize(0.04f * width);
		paint.setTypeface(font);

		//画姓名
		canvas.drawText(card.name, 0.20f * width, 0.2f * height, paint);

		paint.setTextSize(0.035f * width);
		
		//画性别
		canvas.drawText(card.gender, 0.20f * width, 0.32f * height,paint);

		//画民族
		canvas.drawText(card.nationality, 0.42f * width, 0.32f * height, paint);

		//画出生日期
		canvas.drawText(new SimpleDateFormat("yyyy        M        d").format(card.birthday), 0.20f * width, 0.44f*height, paint);
		
		//画住址
		List<String> addressLines = new ArrayList<String>();
		// The address is wrapped into lines of at most 11 characters; the loop keeps cutting the
		// last line, so a 25-character address becomes lines of 11, 11 and 3.
		addressLines.add(card.address);

		while (addressLines.get(addressLines.size()-1).length() > 11) {
			String oldLine = addressLines.get(addressLines.size()-1);
			String newLine = oldLine.substring(11);
			addressLines.remove(addressLines.size()-1);
			addressLines.add(oldLine.substring(0, 11));
			addressLines.add(newLine);
		}

		for (int i = 0; i < addressLines.size(); i++) {
			String line = addressLines.get(i);
			// Each line sits 1.4 text heights below the one before: at text size 35, lines fall 0,
			// 49 and 98 px below the 55% mark.
			canvas.drawText(line, 0.20f * width, 0.55f * height + i * paint.getTextSize() * 1.4f, paint);
		}

		//画身份证字符
		paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "idcardgen/OCR-B 10 BT.ttf"));
		// Drawn in the OCR-B face set just above, at the current text size.
		canvas.drawText(card.idNumber, 0.35f * width, 0.86f * height, paint);

		//照片
		if (card.photo != null) {

			Bitmap photo = BitmapFactory.decodeByteArray(card.photo, 0, card.photo.length);
			
			// The photo is scaled to 220 px wide whatever the background's size, with the same
			// factor on both axes to keep its aspect ratio: a 102-px-wide photo gets a rate of
			// about 2.16.
			final float required_width = 220.0f;
			float rate = required_width / photo.getWidth();
			Matrix trans = new Matrix();
			trans.setScale(rate, rate);
			// postTranslate applies after the scale, so the offset is in canvas pixels, not photo
			// pixels.
			trans.postTranslate(0.65f * width, 0.16f * height);
			
			Paint paint_photo = new Paint();
			paint_photo.setColor(Color.WHITE);
			// Multiply blends the photo into the background: white photo pixels leave the
			// background unchanged and darker ones darken it.
			PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
			paint_photo.setXfermode(xfermode);
			canvas.drawBitmap(photo, trans, paint_photo);
		}
	}

	/**
	 * Draws the issuing authority and the validity period on the back background, with sizes taken
	 * from its width as on the front.
	 */
	void genBack(Context context, IDCardInfo card) throws Exception {

		InputStream fileBg = context.getAssets().open("idcardgen/back.png");
		Bitmap imgBg = BitmapFactory.decodeStream(fileBg);
		
		fileBg.close();
		
		back = Bitmap.createBitmap(imgBg.getWidth(), imgBg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(back);
		canvas.drawBitmap(imgBg, 0, 0, null);
		
		Typeface font = Typeface.createFromAsset(context.getAssets(), "idcardgen/simhei.ttf");
		TextPaint paint = new TextPaint();
		
		float width = (float)canvas.getWidth(), height = (float)canvas.getHeight();

		paint.setColor(Color.BLACK);

		paint.setTextSize(0.03f * width);
		paint.setTypeface(font);

		//签发机关
		canvas.drawText(card.issuingAuthority, 0.4f*width, 0.76f*height, paint);

		//有效期限
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd");
		// An effective date of 2010-01-02 gives 2010.01.02-2020.01.02 with an expiry date of
		// 2020-01-02, or 2010.01.02-长期 when no expiry date is set.
		if (card.expiryDate != null) {
			canvas.drawText(
					String.format("%s-%s", fmt.format(card.effectiveDate), fmt.format(card.expiryDate)),
					0.4f*width,
					0.89f*height,
					paint);
		} else {
			canvas.drawText(
					String.format("%s-长期", fmt.format(card.effectiveDate)),
					0.4f*width,
					0.89f*height,
					paint);
		}
	}

	/**
	 * The front is generated before the back; an exception from either one reaches create.
	 */
	private IDCardImage(Context context, IDCardInfo card) throws Exception {
		genFront(context, card);
		genBack(context, card);
	}

	public static IDCardImage create(Context context, IDCardInfo card) {

		IDCardImage image = null;

		try {
			// Any exception, such as a missing asset or a null card field, makes create return
			// null.
			image = new IDCardImage(context, card);

		} catch (Exception e) {

		}

		return image;
	}

	public void upload(final ResultCallback<Pair<String, String>> callback) {

		// The back is compressed and uploaded only inside the front's callback, so the two uploads
		// never overlap and a failed front upload skips the back.
		OrderInfo.uploadJPEGPicture(compressFront(), new ResultCallback<String>() {

			@Override
			public void onResult(Boolean succeed, String message, final String frontUrl) {
				if (succeed) {
					//上传背面
					OrderInfo.uploadJPEGPicture(compressBack(), new ResultCallback<String>() {
						@Override
						public void onResult(Boolean succeed, String message, String backUrl) {
							if (succeed) {
								// When both uploads succeed but return the same URL, this is
								// reported as a failure with a null pair.
								if (frontUrl.equals(backUrl)) {
									callback.onResult(false, "上传图片失败:服务器返回的正反面照片指向同一个地址", null);
								} else {
									// On success the pair holds the front URL and then the back
									// URL, and the message comes from the back upload.
									callback.onResult(true, message, new Pair<String, String>(frontUrl, backUrl));
								}
							} else {
								callback.onResult(false, "上传背面失败:" + message, null);
							}
						}
					});
				} else {
					callback.onResult(false, "上传正面照片失败:" + message, null);
				}
			}
		});
	}
}
