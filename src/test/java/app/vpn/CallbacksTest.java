/*
 * Covers three small callback paths: a key-event reply turned into a boolean, a font delivered by
 * a posted VpnTask, and the TextView helpers in VpnNotifications. All run under Robolectric, where
 * the main looper is paused and posted work runs only when the test idles it.
 */
package app.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import keys.KeyEventCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import widgets.FontCallback;

@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
    @Test
    public void aKeyEventIsHandledOnlyWhenTheReplySaysSo() throws Exception {
        List<Boolean> results = new ArrayList<>();
        KeyEventCallback callback = results::add;
        // The inner VpnMethodHandler wraps the KeyEventCallback and the outer one wraps the inner.
        // Replies go to the outer one, and each reply adds one boolean to results.
        VpnMethodHandler reply = new VpnMethodHandler(new VpnMethodHandler(callback));
        reply.onKeyEventHandled(new JSONObject("{\"handled\": true}"));
        reply.onKeyEventHandled(null);
        // A null reply and a "handled" that is a string rather than true both count as not
        // handled.
        reply.onKeyEventHandled(new JSONObject("{\"handled\": \"maybe\"}"));
        assertEquals(Arrays.asList(true, false, false), results);
    }

    @Test
    public void aLoadedFontReachesItsCallbackOnTheHandler() {
        List<Typeface> loaded = new ArrayList<>();
        FontCallback callback = loaded::add;
        // Type 5 carries the callback and the typeface. It is posted, not run directly, which is
        // why nothing has arrived before the looper idles.
        new Handler(Looper.getMainLooper()).post(new VpnTask(5, callback, Typeface.MONOSPACE));
        assertEquals(0, loaded.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Typeface.MONOSPACE), loaded);
    }

    @Test
    public void theTextViewHelpersSetAutoSizeAndFontVariation() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        VpnNotifications.setAutoSizeUniform(view, 12, 48, 4);
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, view.getAutoSizeTextType());
        assertEquals(48, view.getAutoSizeMaxTextSize());
        assertEquals(4, view.getAutoSizeStepGranularity());
        // Preset sizes replace the uniform range, so the available sizes come back as exactly the
        // three given.
        VpnNotifications.setAutoSizePresets(view, new int[]{10, 20, 30});
        assertArrayEquals(new int[]{10, 20, 30}, view.getAutoSizeTextAvailableSizes());
        // The variation string is an axis tag in quotes followed by its value, and it is read back
        // unchanged.
        VpnNotifications.setFontVariation(view, "'wght' 700");
        assertEquals("'wght' 700", view.getFontVariationSettings());
    }
}
