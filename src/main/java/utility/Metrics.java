/*
 * Converts dp to whole pixels: 10 dp at density 1.5 gives 15.
 */
package utility;

import android.content.Context;

public class Metrics {
	public static int dpToPixel(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
