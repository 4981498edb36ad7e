/*
 * Draws a round progress badge: a faint disc in the chosen color, a wedge from the top sweeping
 * clockwise by progress (0 to 1 fills it), a white inner disc that leaves only a ring, and either
 * centered text or a tinted icon inside. For animated changes, onDraw eases the drawn value toward
 * the target and keeps requesting redraws until the two meet.
 */
package com.zalvafen.isalehall.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalvafen.isalehall.net.OrderQueueInfo;

import utility.Metrics;

public class OrderStatusView extends View
{
	Paint paint;
	RectF oval;
	ColorFilter colorFilter;
	/**
	 * progress is the target; progress_drawing is the value currently painted, which onDraw moves
	 * by a tenth of the remaining gap each frame.
	 */
	float progress,progress_drawing;
	int color;
	Bitmap icon;
	String text;
	Rect textBounds;
	String lastSN;

	public OrderStatusView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public OrderStatusView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public OrderStatusView(Context context)
	{
		super(context);
		init();
	}

	public void setText(String text)
	{
		// Text and icon are exclusive: setting a non-null one clears the other, while passing null
		// clears only this one.
		if(text!=null){icon=null;}
		this.text = text;
		invalidate();
	}

	public void setIcon(Bitmap icon)
	{
		if(icon!=null){text=null;}
		this.icon = icon;
		invalidate();
	}

	void init()
	{
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		oval= new RectF();
		textBounds=new Rect();
	}

	public void setProgress(float val,boolean animated)
	{
		// Without animation the drawn value jumps straight to the target. With animation, going
		// from 0 to 1 draws 0.1, 0.19, 0.271 and so on.
		this.progress=val;
		if(!animated)
		{
			this.progress_drawing=progress;
		}
		invalidate();
	}
	public float getProgress()
	{
		return progress;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int val)
	{
		this.color = val;
		paint.setColor(color);
		// Multiplying by 0 and adding color turns every icon pixel into the solid color while
		// keeping its alpha.
		colorFilter=new LightingColorFilter(0, color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The side is the smaller padded dimension, but the circle is centered on the whole
		// view (the view's size: a software canvas is the whole window's).
		final int side=Math.min(getWidth()-getPaddingLeft()-getPaddingRight(), getHeight()-getPaddingTop()-getPaddingBottom());
		oval.left=(getWidth()-side)/2;
		oval.right=oval.left+side;
		oval.top=(getHeight()-side)/2;
		oval.bottom=oval.top+side;
				paint.setColor(color);
		paint.setColorFilter(null);
		paint.setAlpha(64);
		canvas.drawCircle(oval.centerX(), oval.centerY(), oval.width()/2, paint);
		paint.setAlpha(255);

		// ease the drawn progress towards the target value
		progress_drawing+=(progress-progress_drawing)/10;
		// The easing alone stops just short of the target (float rounding), so a gap too small to
		// see is closed at once.
		if(Math.abs(progress-progress_drawing)<0.001f)
		{
			progress_drawing=progress;
		}
		// Starting at 270 degrees puts the wedge's origin at the top; progress 0.25 sweeps 90
		// degrees.
		canvas.drawArc(oval, 270, 360*progress_drawing, true, paint);
		paint.setColor(Color.WHITE);
		final float margin=Metrics.dpToPixel(getContext(),5);
		// Shrinking by the margin and painting white over the wedge leaves only a ring of that
		// width showing the progress.
		oval.inset(margin, margin);
		canvas.drawCircle(oval.centerX(), oval.centerY(), oval.width()/2, paint);

		paint.setColor(color);
		if (text != null && text.length()>0)
		{
			// Text size shrinks with length so the text fits: a 90px inner width, a 10px margin
			// and 3 characters give about 23px.
			final float text_size=((oval.width()-margin*2)/text.length());
			paint.setTextSize(text_size);
			paint.setTextAlign(Paint.Align.CENTER);

			paint.getTextBounds(text, 0, text.length(), textBounds);
			// The baseline sits half the text height below the view's vertical center: a height of
			// 100 and a text height of 20 give y = 60.
			float y = getHeight() - (getHeight() - textBounds.height()) / 2.0f;
			canvas.drawText(text, oval.centerX(), y, paint);
		}

		if (icon != null)
		{
			paint.setColorFilter(colorFilter);
			canvas.drawBitmap(icon, null, oval, paint);
		}
		// Redrawing continues until the eased value snaps to the target.
		if(progress_drawing!=progress)
		{
			postInvalidate();
		}
	}

	void setOrderQueueInfo(OrderQueueInfo info)
	{
		if(info.SN.equals(lastSN))
		{
			
		}
		lastSN=info.SN;
	}
}
