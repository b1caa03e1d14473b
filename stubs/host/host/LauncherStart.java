/*
 * The app's start under its host: plays the launcher under Robolectric. It starts the activity the
 * manifest names for MAIN/LAUNCHER with an SD card mounted, lets the splash hand over to the tab
 * screen, prints what that screen shows and saves a screenshot to target/start-screen.png.
 * Run: mvn test -Dtest=LauncherStart
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
  @Test
  public void start() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity splash = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    Intent next = null;
    for (int i = 0; i < 100 && next == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      next = shadowOf(splash).getNextStartedActivity();
    }
    Activity tabs = Robolectric.buildActivity(
        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    TabWidget widget = ((android.app.TabActivity) tabs).getTabWidget();
    for (int i = 0; i < widget.getTabCount(); i++)
      System.out.println("Tab: " + texts(widget.getChildTabViewAt(i)));
    ListView books = ((android.app.TabActivity) tabs).getLocalActivityManager().getCurrentActivity()
        .findViewById(com.lanriro.ebookreader.R.id.lst_ebooks);
    for (int i = 0; i < books.getAdapter().getCount(); i++)
      System.out.println("Book: " + texts(books.getAdapter().getView(i, null, books)));

    View decor = tabs.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new android.graphics.Canvas(shot));
    try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start-screen.png");
  }

  private static String texts(View view) {
    if (view instanceof TextView) return ((TextView) view).getText().toString();
    StringBuilder all = new StringBuilder();
    if (view instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        String text = texts(((android.view.ViewGroup) view).getChildAt(i));
        if (!text.isEmpty()) all.append(all.length() > 0 ? " | " : "").append(text);
      }
    return all.toString();
  }
}
