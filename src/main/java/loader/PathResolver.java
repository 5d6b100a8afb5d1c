/*
 * Tries its rules one by one against a URL and lets the first match serve it, so the order of the
 * list is part of the routing.
 */
package loader;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import assets.PathRule;

import java.util.List;

/**
 * Answers a URL with the first rule that matches it, in registration order.
 */
public final class PathResolver {

  public final List<PathRule> rules;

  public PathResolver(List<PathRule> rules) {
    this.rules = rules;
  }

  /** Returns null when no rule matches, which leaves the URL to the network. */
  public WebResourceResponse resolve(Uri url) {
    // An earlier, broader prefix shadows every later rule it covers; an empty list always answers
    // null.
    for (PathRule rule : rules) {
      String path = rule.match(url);
      if (path != null) {
        return rule.handler.handle(path);
      }
    }
    return null;
  }
}
