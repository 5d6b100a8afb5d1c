/*
 * Pairs a prefix with a handler as untyped final references; it does no matching itself.
 */
package util;

/**
 * A path prefix and the handler that serves it.
 */
public final class PrefixHandler {

  public final Object prefix;
  public final Object handler;

  public PrefixHandler(Object prefix, Object handler) {
    this.prefix = prefix;
    this.handler = handler;
  }
}
