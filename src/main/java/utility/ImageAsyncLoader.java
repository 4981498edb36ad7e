package utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalvafen.isalehall.shows.LoadURL;

/**
 * An image view for XML that downloads its picture from a URL through LoadURL's file cache. The empty
 * image shows beneath until the picture is loaded.
 */
public class ImageAsyncLoader extends FrameLayout {

	public interface OnLoadingResultListener {
		void onLoadingResult(byte[] buf);
	}

	private final ImageView emptyView;
	private final ImageView imageView;
	private final LoadURL loader = new LoadURL();

	public ImageAsyncLoader(Context context) {
		this(context, null);
	}

	public ImageAsyncLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
		emptyView = new ImageView(context);
		imageView = new ImageView(context);
		emptyView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setEmptyImageResource(int resId) {
		emptyView.setImageResource(resId);
	}

	public void loadUrl(String url) {
		loader.loadUrl(url, imageView, getContext());
	}
}
