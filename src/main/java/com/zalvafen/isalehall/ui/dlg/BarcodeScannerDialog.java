/*
 * Shows a live rear-camera preview and decodes barcodes from the part of each frame under the
 * on-screen crop view, reports every decoded string to a listener and then closes. The surface
 * callbacks drive the camera: surfaceCreated opens it and picks a preview size, surfaceChanged
 * starts the preview, frame delivery and autofocus, and surfaceDestroyed releases it. Autofocus
 * re-arms itself every second through the handler. onPreviewFrame crops, rotates and greys each
 * frame, shows it in previewImage and hands it to the ZBar scanner.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvafen.isalehall.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class BarcodeScannerDialog extends BaseDialog implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback
{
    SurfaceView surfaceScanner;
    ImageView previewImage;
    View scanCropArea;
    Camera camera;
    ImageScanner scanner;
    Handler handler;
    /**
     * Receives each decoded string. It stays null with the no-argument constructor, and a
     * successful scan then only closes the dialog.
     */
    OnScanResultListener listener;

    public interface OnScanResultListener
    {
        public void onScanResult(String result);
    }

    /**
     * Fragments need a public no-argument constructor; built this way no listener is set.
     */
    public BarcodeScannerDialog()
    {
    }

    public BarcodeScannerDialog(OnScanResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dlg_barcode_scanner, null);
        surfaceScanner = (SurfaceView)view.findViewById(R.id.surface_scanner);
        scanCropArea = view.findViewById(R.id.view_scan_crop);
        previewImage = (ImageView)view.findViewById(R.id.image_preview);
        SurfaceHolder holder = surfaceScanner.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(this);
        scanner = new ImageScanner();
        // Symbol type 0 applies the setting to every symbology. A density of 3 makes ZBar scan
        // only every third row and column.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
        // Created in onCreateView on the UI thread, so the delayed autofocus retries run there.
        handler = new Handler();
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        // Re-arms autofocus one second later whether or not focus succeeded, which gives a
        // continuous focus loop. A call that throws is printed, and the loop stops.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    camera.autoFocus(BarcodeScannerDialog.this);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }, 1000);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            // Camera.open() returns the first back-facing camera, or null when there is none. The
            // null case is turned into an exception so that it takes the same dismiss path.
            camera = Camera.open();
            if (camera == null)
                throw new Exception("后置摄像头不可用");
            //调整分辨率
            Camera.Parameters params = camera.getParameters();
            // Only the on-screen preview is rotated; preview frames stay landscape, which is why
            // onPreviewFrame rotates its crop itself.
            camera.setDisplayOrientation(90);
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            // Keeps a size only when both its width and height are at least the best so far, so
            // the result depends on list order. For 640x480, 1280x720, 800x800 it takes 640x480,
            // then 1280x720, and skips 800x800 because 800 < 1280. With a single listed size the
            // default stays.
            if (sizes != null && sizes.size() > 1)
            {
                int w = 0 ,h = 0;
                for (Camera.Size size : sizes)
                {
                    if (size.width >= w && size.height >= h)
                    {
                        w = size.width;
                        h = size.height;
                    }
                }
                if (w > 0 && h > 0)
                {
                    params.setPreviewSize(w, h);
                    camera.setParameters(params);
                }
            }
        }
        catch (Exception ex)
        {
            if (ex != null)
                ex.printStackTrace();
            // Any failure while opening or configuring the camera closes the dialog.
            dismiss();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        try
        {
            // Stops any running preview before rebinding the surface, since size and format
            // changes also arrive here. Frame delivery and the first autofocus begin only after
            // startPreview.
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
            camera.autoFocus(this);
        }
        catch (Exception ex)
        {
            if (ex != null)
                ex.printStackTrace();
            dismiss();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (camera != null)
        {
            try
            {
                camera.stopPreview();
                // Clears the preview callback before release so no frame reaches onPreviewFrame
                // for a released camera.
                camera.setPreviewCallback(null);
                camera.release();
            }
            catch (Exception ex)
            {
                if (ex != null)
                    ex.printStackTrace();
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // The default preview format is NV21, whose first width*height bytes are the luminance
        // plane, indexed as row*width+column. Only that plane is read below.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        //扫描区域
        int l = (size.width - size.height) / 2;
        Rect previewingArea = new Rect(l, 0, size.width - l, size.height);
        // Maps the crop view's position and size, as fractions of the surface view, into that
        // square. With a 1080-wide surface and a crop 270 from the left and 540 wide, x =
        // 270/1080*1080 + 420 = 690 and w = 540.
        int x = (int)((double)scanCropArea.getLeft() / surfaceScanner.getWidth() * previewingArea.width() + previewingArea.left);
        int y = (int)((double)scanCropArea.getTop() / surfaceScanner.getHeight() * previewingArea.height() + previewingArea.top);
        int w = (int)((double)scanCropArea.getWidth() / surfaceScanner.getWidth() * previewingArea.width());
        int h = (int)((double)scanCropArea.getHeight() / surfaceScanner.getHeight() * previewingArea.height());
        int r = x + w;
        int b = y + h;
        //指定扫描区域图像旋转
        int dstW = h;
        int dstH = w;
        int colors[] = new int[dstW * dstH];
        byte dstData[] = new byte[dstW * dstH];
        for (int i = x; i < r; i++)
        {
            for (int j = y; j < b; j++)
            {
                int grey = data[j * size.width + i] & 0xFF;
                // Source pixel (i, j) lands at column dstW-1-(j-y) and row i-x, a clockwise
                // rotation. The crop's top-left (x, y) goes to the top-right (h-1, 0).
                int dstX = dstW - 1 - (j - y);
                int dstY = i - x;
                // The same grey value fills an opaque ARGB pixel for the on-screen preview and a
                // Y800 byte for ZBar.
                colors[dstX + dstY * dstW] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
                dstData[dstX + dstY * dstW] = (byte)grey;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(colors, dstW, dstH, Bitmap.Config.ARGB_8888);
        previewImage.setImageBitmap(bmp);
        Image barcode = new Image(dstW, dstH, "Y800");
        barcode.setData(dstData);
        // Zero means nothing was found, and the preview keeps running for the next frame. Any
        // other value ends the scan.
        int ret = scanner.scanImage(barcode);
        if (ret != 0)
        {
            // The preview stops first so that no more frames are decoded. All symbol texts are
            // collected, then passed to the listener one call per symbol before dismissal.
            camera.stopPreview();
            if (listener != null)
            {
                SymbolSet syms = scanner.getResults();
                ArrayList<String> symdata = new ArrayList<String>();
                for (Symbol sym : syms)
                    symdata.add(sym.getData());
                for (String item : symdata)
                    listener.onScanResult(item);
            }
            dismiss();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Umeng page tracking keyed by the class name; onPause ends the same page.
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
