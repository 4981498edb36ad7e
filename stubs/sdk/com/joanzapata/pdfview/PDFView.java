// Stand-in for android-pdfview's PDFView (a PDF renderer; not served by any registry): it takes the
// file and shows its name and page count instead of rendering the pages.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

	private File file;
	private int pageCount;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	public File getFile() {
		return file;
	}

	public int getPageCount() {
		return pageCount;
	}

	public class Configurator {
		private final File file;

		Configurator(File file) {
			this.file = file;
		}

		public void load() {
			PDFView.this.file = file;
			pageCount = countPages(file);
			invalidate();
		}
	}

	private static int countPages(File file) {
		try {
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int off = 0, n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
				off += n;
			in.close();
			Matcher m = Pattern.compile("/Type\\s*/Page[^s]").matcher(new String(data, "ISO-8859-1"));
			int count = 0;
			while (m.find())
				count++;
			return count;
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (file != null) {
			canvas.drawText(file.getName(), 20, 40, paint);
			canvas.drawText(pageCount + " 页", 20, 80, paint);
		}
	}
}
