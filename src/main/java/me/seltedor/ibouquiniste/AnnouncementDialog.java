/*
 * Shows one server announcement in a rounded, dimmed dialog: a title bar with a close button above
 * a locked-down WebView that renders sanitized HTML from AnnouncementHtml. The WebView client
 * keeps navigation inside the page, opens allowed external links in other apps, and serves only a
 * limited number of size-capped images from the announcement server through a scoped HTTP client.
 * After a page loads, the dialog restores the saved scroll offset and hides the spinner once that
 * frame is drawn. A layout listener on the owner's window keeps the dialog sized to the visible
 * area. Closing reports once, through the Closed callback, whether the content was shown, and
 * dismissal always tears down the WebView and cancels pending image downloads.
 */
package me.seltedor.ibouquiniste;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

final class AnnouncementDialog extends Dialog implements ServerAnnouncements.Presentation {
  private final Activity owner;
  private final AnnouncementClient.Message message;
  private final int initialScroll;
  private final ServerAnnouncements.Closed closed;
  /**
   * Owns the image downloads for this dialog alone, so release can cancel them all at once.
   */
  private final AnnouncementClient.ScopedHttp images = new AnnouncementClient.ScopedHttp();
  /**
   * Counts image requests that passed the URL check, including ones that later fail, to enforce
   * the per-dialog cap in image().
   */
  private final AtomicInteger imageRequests = new AtomicInteger();
  /**
   * Kept as a field so the same listener instance that show() registers can be removed in
   * release().
   */
  private final ViewTreeObserver.OnGlobalLayoutListener layout = this::fit;
  private WebView web;
  private ProgressBar loading;
  /**
   * Last window size applied by fit(); both start at 0 and a computed size is at least 1, so the
   * first fit() always applies.
   */
  private int width;
  private int height;
  private boolean userClosed;
  /**
   * Volatile because WebView reads it on its own request thread in shouldInterceptRequest and
   * image(), while the UI thread sets it.
   */
  private volatile boolean released;
  /**
   * Becomes true only after the scrolled page has been drawn, and is reported to the Closed
   * callback, so a close before that reports false.
   */
  private boolean rendered;

  AnnouncementDialog(
      Activity owner,
      AnnouncementClient.Message message,
      int initialScroll,
      ServerAnnouncements.Closed closed
  ) {
    super(owner, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
    this.owner = owner;
    this.message = message;
    this.initialScroll = initialScroll;
    this.closed = closed;
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout page = new LinearLayout(owner);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setTag("server-announcement");
    GradientDrawable surface = new GradientDrawable();
    surface.setColor(0xffffffff);
    surface.setCornerRadius(dp(12));
    page.setBackground(surface);
    // Clips the WebView and title bar to the rounded background; the window background is made
    // transparent later so these corners stay visible.
    page.setClipToOutline(true);

    LinearLayout top = new LinearLayout(owner);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(12), dp(4), dp(4), dp(4));
    TextView label = new TextView(owner);
    label.setText(message.title());
    label.setTextColor(0xff302218);
    label.setTextSize(18);
    label.setMaxLines(2);
    label.setEllipsize(TextUtils.TruncateAt.END);
    label.setTypeface(null, Typeface.BOLD);
    top.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button cancel = new Button(owner);
    cancel.setTag("announcement-close");
    cancel.setText("×");
    cancel.setTextSize(30);
    cancel.setAllCaps(false);
    cancel.setTextColor(0xff302218);
    cancel.setPadding(0, 0, 0, 0);
    cancel.setBackgroundColor(0);
    cancel.setContentDescription(owner.getString(R.string.announcement_close));
    cancel.setOnClickListener(ignored -> dismissByUser());
    top.addView(cancel, new LinearLayout.LayoutParams(dp(48), dp(48)));
    page.addView(top);

    View divider = new View(owner);
    divider.setBackgroundColor(0xffe5ded2);
    page.addView(
        divider,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
    );

    web = new WebView(owner);
    web.setTag("announcement-html");
    web.setBackgroundColor(0xffffffff);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(false);
    settings.setDomStorageEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setSupportMultipleWindows(false);
    // With JavaScript, storage, file and content access off, the WebView can only render markup
    // and fetch what the interceptor below hands it.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Fragment links resolved against the content base URL stay in the page, so in-document
        // anchors still scroll.
        if (url.startsWith("https://books.example/announcements/android/content/#")) return false;
        // Every other navigation is refused by returning true; an external target is handed to
        // another app only for a user-tapped, main-frame link that externalLink accepts.
        if (request.isForMainFrame() && request.hasGesture() && AnnouncementHtml.externalLink(url)) {
          try {
            owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          } catch (ActivityNotFoundException ignoredOpen) {
            Toast.makeText(owner, R.string.website_unavailable, Toast.LENGTH_LONG).show();
          }
        }
        return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView ignored, WebResourceRequest request) {
        // The main frame and non-GET requests get an empty response; once released, every request
        // is refused so no download starts after teardown.
        return released || request.isForMainFrame() || !"GET".equals(request.getMethod())
            ? blocked() : image(request.getUrl().toString());
      }

      @Override
      public void onPageFinished(WebView page, String url) {
        if (released) return;
        // Waits until the loaded content is ready to draw before scrolling, because scrolling
        // earlier could be overridden by layout of the new page.
        page.postVisualStateCallback(0, new WebView.VisualStateCallback() {
          @Override
          public void onComplete(long ignored) {
            if (released) return;
            page.scrollTo(0, initialScroll);
            // Hide the progress indicator only after the scrolled content has been drawn.
            Runnable reveal = () -> page.post(() -> {
              if (!released) {
                rendered = true;
                loading.setVisibility(View.GONE);
              }
            });
            // On Q and later with hardware acceleration, the frame commit callback fires after the
            // scrolled frame is committed, and invalidate() forces such a frame; otherwise two
            // animation frames are waited out before revealing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && page.isHardwareAccelerated()) {
              page.getViewTreeObserver().registerFrameCommitCallback(reveal);
              page.invalidate();
            } else {
              page.postOnAnimation(() -> page.postOnAnimation(reveal));
            }
          }
        });
      }

      @Override
      public boolean onRenderProcessGone(WebView ignored, RenderProcessGoneDetail detail) {
        // A crashed renderer counts as not shown and closes the dialog; returning true tells
        // WebView the app handled the crash instead of letting it end the process.
        rendered = false;
        dismissByUser();
        return true;
      }
    });
    FrameLayout content = new FrameLayout(owner);
    content.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    loading = new ProgressBar(owner);
    content.addView(loading, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
    page.addView(content, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        0,
        1
    ));
    setContentView(page);
    setCanceledOnTouchOutside(false);
    // Back-press cancellation reports the close; every dismissal path, including cancel, then runs
    // release() through the dismiss listener.
    setOnCancelListener(ignored -> acknowledge());
    setOnDismissListener(ignored -> release());

    Window window = getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.setDimAmount(0.6f);
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    // Loading starts last, after the client and settings are in place, so the first requests
    // already go through the interceptor.
    web.loadDataWithBaseURL(
        "https://books.example/announcements/android/content/",
        AnnouncementHtml.prepare(message.html()),
        "text/html",
        "UTF-8",
        null
    );
  }

  @Override
  public void show() {
    super.show();
    // Listens on the owner's decor view so keyboard, rotation or multi-window changes resize the
    // dialog; fit() runs once directly because no layout may follow show().
    owner.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layout);
    fit();
  }

  private void fit() {
    if (released || getWindow() == null) return;
    Rect visible = new Rect();
    owner.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
    float density = owner.getResources().getDisplayMetrics().density;
    // Example: a 1080 px wide frame at density 2.75 is about 393 dp, under 600, so the margin is
    // dp(12) = 33 px per side and the width is 1080 − 66 = 1014 px; a 2200 px high frame gives
    // 2200 − 2 × 44 = 2112 px.
    int horizontal = visible.width() / density < 600 ? 12 : 24;
    int nextWidth = Math.max(1, visible.width() - dp(horizontal) * 2);
    int nextHeight = Math.max(1, visible.height() - dp(16) * 2);
    // Reapply the dialog bounds only when the visible frame size actually changed.
    if (nextWidth == width && nextHeight == height) return;
    width = nextWidth;
    height = nextHeight;
    getWindow().setLayout(width, height);
    getWindow().setGravity(Gravity.CENTER);
  }

  private int dp(float value) {
    return Math.round(value * owner.getResources().getDisplayMetrics().density);
  }
  /**
   * userClosed makes the Closed callback fire at most once, even when cancel, the close button and
   * a renderer crash all lead here.
   */
  private void acknowledge() {
    if (!userClosed) {
      userClosed = true;
      closed.close(rendered);
    }
  }
  private void dismissByUser() {
    acknowledge();
    dismiss();
  }

  /**
   * Dismissing from code skips acknowledge(), so the Closed callback is not told; release() runs
   * here as well as from the dismiss listener, and its released check keeps the second call a
   * no-op.
   */
  @Override
  public void hide() {
    dismiss();
    release();
  }

  @Override
  public int scroll() {
    // After release the WebView is gone, so this returns the starting offset rather than the last
    // scrolled position.
    return web == null ? initialScroll : web.getScrollY();
  }

  private void release() {
    if (released) return;
    released = true;
    ViewTreeObserver observer = owner.getWindow().getDecorView().getViewTreeObserver();
    // The owner's observer can already be dead, for example after its window was torn down, and
    // removing from a dead observer throws.
    if (observer.isAlive()) observer.removeOnGlobalLayoutListener(layout);
    images.cancelRequests();
    if (web != null) {
      web.stopLoading();
      // The WebView is detached from its parent before destroy(), and the field is cleared so
      // scroll() and later calls do not touch a destroyed view.
      if (web.getParent() instanceof ViewGroup page) page.removeView(web);
      web.destroy();
      web = null;
    }
  }

  /**
   * Returns an empty text body instead of null, because null would let WebView fetch the resource
   * itself.
   */
  private static WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
  }

  private WebResourceResponse image(String url) {
    // At most 8 images of up to 512 KiB each are served per dialog.
    if (!AnnouncementClient.ownUrl(url, true) || imageRequests.incrementAndGet() > 8) return blocked();
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      images.download(url, new OutputStream() {
        @Override
        public void write(int value) throws IOException {
          // Single-byte writes are refused once 524288 bytes are held; array writes are refused if
          // the chunk would push the total past that, so the buffer never exceeds it.
          if (bytes.size() >= 524288) throw new IOException("Image too large");
          bytes.write(value);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
          if (bytes.size() + count > 524288) throw new IOException("Image too large");
          bytes.write(buffer, offset, count);
        }
      });
      // The download may finish after the dialog closed, and the bytes are then dropped.
      if (released) return blocked();
      String path = Uri.parse(url).getPath();
      // The MIME type comes from the path's text after its last dot, matched case-sensitively:
      // "/a/b.webp" yields image/webp, while "b.JPG" or a path with no dot falls back to
      // image/png. A URL without a path, or any download failure, ends in the empty response.
      String extension = path.replaceFirst(".*\\.", "");
      String mime = switch (extension) {
        case "jpg", "jpeg" -> "image/jpeg";
        case "webp" -> "image/webp";
        case "gif" -> "image/gif";
        default -> "image/png";
      };
      return new WebResourceResponse(mime, null, new ByteArrayInputStream(bytes.toByteArray()));
    } catch (Exception ignored) {
      return blocked();
    }
  }
}
