/*
 * Decides whether a URL falls under one prefix on the fixed local assets host, and strips that
 * prefix for the handler.
 */
package assets;

import android.net.Uri;

/**
 * Matches https://appassets.androidplatform.net URLs whose path starts with prefix.
 */
public final class PathRule {

  public final String prefix;
  public final AssetPathHandler handler;

  public PathRule(String prefix, AssetPathHandler handler) {
    this.prefix = prefix;
    this.handler = handler;
  }

  /** Returns the path after the prefix, or null when the URL does not match. */
  public String match(Uri url) {
    // The scheme and host must match exactly; http or any other host never matches.
    if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getAuthority())) {
      return null;
    }
    String path = url.getPath();
    // For example, prefix "/assets/" and path "/assets/index.html" give "index.html"; a path
    // without the prefix gives null.
    return path != null && path.startsWith(prefix) ? path.substring(prefix.length()) : null;
  }
}
