/* Host stand-in for the WebView renderer, which Robolectric lacks: a sized view, a settable content height and scale, a readable PictureListener. */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Extends Robolectric's ShadowWebView: real View.setFrame (so layout sizes the WebView and calls
 * onSizeChanged), settable content height / scale, and a retrievable PictureListener.
 */
@Implements(WebView.class)
public class SizedWebViewShadow extends ShadowWebView {
  @RealObject WebView real;
  public int contentHeight;
  public float scale = 1.0f;
  public WebView.PictureListener pictureListener;

  @Implementation protected boolean setFrame(int l, int t, int r, int b) {
    return reflector(ViewReflector.class, real).setFrame(l, t, r, b);
  }
  /**
   * Gives the set field, which is 0 until a test sets it, whereas a real WebView reports the
   * height of its rendered page.
   */
  @Implementation protected int getContentHeight() { return contentHeight; }
  @Implementation protected float getScale() { return scale; }
  @Implementation protected void setPictureListener(WebView.PictureListener l) { pictureListener = l; }

  @ForType(View.class)
  interface ViewReflector {
    @Direct boolean setFrame(int l, int t, int r, int b);
  }
}
