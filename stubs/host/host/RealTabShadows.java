/* Host stand-in: lets Android's own TabActivity and LocalActivityManager run under Robolectric, whose fakes never create tab children. */
package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/** Shadows with no @Implementation methods: replace Robolectric's fake TabHost/TabSpec/TabActivity/ActivityGroup so real code runs. */
public final class RealTabShadows {
  private RealTabShadows() {}
  @Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
  @Implements(TabHost.TabSpec.class) public static class RealTabSpec {}
  @Implements(ActivityGroup.class) public static class RealActivityGroup extends ShadowActivity {}
  @Implements(TabActivity.class) public static class RealTabActivity extends RealActivityGroup {}
  /** ShadowActivity.getParent() returns its own field (null); fall back to the real mParent set by LocalActivityManager. */
  @Implements(Activity.class)
  public static class ParentAwareActivity extends ShadowActivity {
    @RealObject Activity realAct;
    @Implementation @Override protected Activity getParent() {
      Activity p = super.getParent();
      return p != null ? p : (Activity) ReflectionHelpers.getField(realAct, "mParent");
    }
  }
  /** SDK 35's ActivityThread.performLaunchActivity asks this with a null system context under Robolectric. */
  @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
  public static class NoSdkSandbox {
    @Implementation protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) { return false; }
  }
}
