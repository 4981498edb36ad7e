/*
 * Shows a rear-camera preview and, when the shoot button is pressed, captures a JPEG. It scales
 * the picture so its longer side is at most 800 pixels, passes the Bitmap to the listener and
 * closes. The surface holder callback owns the camera: surfaceCreated opens it and picks the
 * largest picture size, surfaceChanged restarts the preview and enables shooting, and
 * surfaceDestroyed releases it. Tapping the preview asks for a one-shot autofocus.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zalvafen.isalehall.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class CameraDialog extends BaseDialog
{
    SurfaceView surfaceScanner;
    View btnShoot;
    Camera camera;
    /**
     * Receives the captured picture. It stays null with the no-argument constructor, and a capture
     * then only closes the dialog.
     */
    Listener callback;

    public static interface Listener
    {
        public void onResult(Bitmap pic);
    }

    public CameraDialog()
    {
    }

    public CameraDialog(Listener callback)
    {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        // A boolean resource chooses between the tablet layout and the lite one. Both must contain
        // surface_scanner and btn_shoot.
        if (getResources().getBoolean(R.bool.use_pad_ui))
            view = inflater.inflate(R.layout.dlg_camera, null);
        else
            view = inflater.inflate(R.layout.dlg_camera_lite, null);
        surfaceScanner = (SurfaceView)view.findViewById(R.id.surface_scanner);
        surfaceScanner.setOnClickListener(onSurfaceClick);
        SurfaceHolder holder = surfaceScanner.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(surfaceHolderCallback);
        btnShoot = view.findViewById(R.id.btn_shoot);
        // Shooting stays disabled until surfaceChanged has a running preview, so takePicture is
        // not reached before the camera is ready.
        btnShoot.setEnabled(false);
        btnShoot.setOnClickListener(onShootClick);
        return view;
    }

    View.OnClickListener onSurfaceClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // One-shot focus with no callback; ignored while no camera is open.
            if (camera != null)
                camera.autoFocus(null);
        }
    };

    SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            if (camera != null)
            {
                try
                {
                    camera.stopPreview();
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

        // Returns the entry with the largest width*height. The strict comparison keeps the first
        // of equal areas, and a null or empty list gives null. Between 4000x3000 (12,000,000) and
        // 4608x2592 (11,943,936) it picks 4000x3000.
        Camera.Size getMaxSize(List<Camera.Size> list)
        {
            if (list != null)
            {
                Camera.Size ret = null;
                int maxArea = 0;
                for (Camera.Size sz : list)
                {
                    int area = sz.width * sz.height;
                    if (maxArea < area)
                    {
                        maxArea = area;
                        ret = sz;
                    }
                }
                return ret;
            }
            return null;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            try
            {
                camera = Camera.open();
                if (camera == null)
                    throw new Exception("后置摄像头不可用");
                //调整分辨率
                Camera.Parameters params = camera.getParameters();
                camera.setDisplayOrientation(90);
                // Only the capture size is raised; the preview size stays at the camera default.
                Camera.Size size = getMaxSize(params.getSupportedPictureSizes());
                if (size != null)
                    params.setPictureSize(size.width, size.height);
                camera.setParameters(params);
            }
            catch (Exception ex)
            {
                if (ex != null)
                    ex.printStackTrace();
                dismiss();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            // Disabled for the whole restart and re-enabled only once startPreview returns, so a
            // failed restart leaves shooting off while the dialog closes.
            btnShoot.setEnabled(false);
            try
            {
                camera.stopPreview();
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                btnShoot.setEnabled(true);
            }
            catch (Exception ex)
            {
                if (ex != null)
                    ex.printStackTrace();
                dismiss();
            }
        }
    };

    View.OnClickListener onShootClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                // The raw and postview callbacks are null; the fourth argument receives the JPEG
                // data.
                camera.takePicture(onShutter, null, null, onPictureTaken);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    Camera.ShutterCallback onShutter = new Camera.ShutterCallback()
    {
        @Override
        public void onShutter()
        {
            try
            {
                // Blocks the thread this callback runs on for one second; an interruption is
                // ignored.
                Thread.sleep(1000);
            }
            catch (Exception ex)
            {
            }
        }
    };

    Camera.PictureCallback onPictureTaken = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // The preview stays stopped after the capture and is not restarted before dismissal.
            camera.stopPreview();
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            float w = (float)bmp.getWidth();
            float h = (float)bmp.getHeight();
            float max = Math.max(w, h);
            // Scales the longer side down to 800 and the other side in proportion, using float
            // division. 3264x2448 becomes 800x600 and 2448x3264 becomes 600x800, and equal sides
            // take the else branch. Pictures already within 800 pass unchanged.
            if (max > 800)
            {
                if (w > h)
                {
                    h = h * (800 / w);
                    w = 800;
                }
                else
                {
                    w = w * (800 / h);
                    h = 800;
                }
                bmp = Bitmap.createScaledBitmap(bmp, (int)w, (int)h, true);
            }
            if (callback != null)
                callback.onResult(bmp);
            dismiss();
        }
    };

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
