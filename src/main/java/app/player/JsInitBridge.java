package app.player;

/**
 * The page's DraleVikKeys object. It has no methods: the page checks window.DraleVikKeys to know
 * that it runs in the shell.
 */
public final class JsInitBridge {
}
