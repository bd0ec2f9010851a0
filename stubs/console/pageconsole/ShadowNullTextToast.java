/*
 * Part of the page console's Android host (Robolectric): a device's Toast.makeText accepts a null
 * text (AppToast sets its text on its own view afterwards), while Robolectric's shadow throws on it.
 * Registered in src/test/resources/robolectric.properties.
 */
package pageconsole;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowNullTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
