/*
 * Routes every WebView resource request through the shared PathResolver, and reports each page
 * load's URL to the activity before the default handling runs. A null from the resolver leaves the
 * request to the WebView's own loading.
 */
package app.player;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dralevik.player.MainActivity;

import loader.PathResolver;

/**
 * Serves the local portal through the resolver and tells the activity which page is current, for
 * its trusted-caller check.
 */
public final class AssetWebViewClient extends WebViewClient {

  public final MainActivity activity;
  public final PathResolver resolver;

  public AssetWebViewClient(MainActivity activity, PathResolver resolver) {
    this.activity = activity;
    this.resolver = resolver;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    // WebView calls this off the main thread for every request, subresources included, so the
    // resolver and its rules must not need the UI thread.
    return resolver.resolve(request.getUrl());
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    MainActivity.setCurrentUrl(activity, url);
    super.onPageStarted(view, url, favicon);
  }
}
