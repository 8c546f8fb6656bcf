package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting, not the app's code: Robolectric's default TabHost and TabSpec shadows keep tab specs to
 * themselves and leave the tab strip without indicator views. These empty shadows (named in
 * robolectric.properties) let the platform's own code run, so the tab strip is built as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
