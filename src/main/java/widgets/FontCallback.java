/*
 * Gets the loaded typeface; in CallbacksTest, VpnTask type 5 calls it on the main looper.
 */
package widgets;

import android.graphics.Typeface;

public interface FontCallback {
    void onFontLoaded(Typeface typeface);
}
