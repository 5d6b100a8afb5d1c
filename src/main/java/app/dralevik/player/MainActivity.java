package app.dralevik.player;

import util.PrefixHandler;

import loader.PathResolver;

import tasks.ScriptRunnable;

import state.ActivityStateProvider;

import assets.AssetPathHandler;
import assets.PathRule;

import sources.ActivityAssetSource;

import app.player.ActivityRunnable;
import app.player.AssetWebViewClient;
import app.player.ConsoleWebChromeClient;
import app.player.JsInitBridge;
import player.NativeBridge;
import app.player.PlaybackController;

import compat.BaseActivity;
import compat.ContextListener;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

import org.videolan.libvlc.LibVLC;

/**
 * Shell de DraleVik: WebView a pantalla completa que sirve el portal local
 * desde assets, con bridges nativos para las teclas del mando, la
 * reproducción (PlaybackController) y la instalación de actualizaciones.
 */
public class MainActivity extends BaseActivity {
    private WebView web;
    private PlaybackController playerBridge;

    // URL de la página actual; volátil porque la leen los bridges desde otros hilos.
    private volatile String currentUrl;
    // Único origen de página que se acepta como trusted.
    private static final String TRUSTED_ORIGIN = "https://appassets.androidplatform.net";

    // Lock para materializar el duid una sola vez (double-checked lock).
    private static final Object DUID_LOCK = new Object();

    // duid en memoria, para que todos los lectores vean la misma identidad.
    private volatile String pinnedDuid;

    // APK pendiente de instalar hasta que se conceda el permiso de fuentes desconocidas.
    private File deferredInstall;

    public MainActivity() {
        // Registered in the constructor so the context listener is in place before onCreate makes
        // the context available.
        getSavedStateRegistry().registerSavedStateProvider("androidx:appcompat", new ActivityStateProvider(this));
        addOnContextAvailableListener(new ContextListener(this));
        deferredInstall = null;
    }

    // Accesos estáticos usados por los bridges y callbacks del paquete player.
    public static void launchActivityIntent(MainActivity activity, Intent intent) {
        activity.startActivityIntent(intent);
    }

    public static void evaluateScript(MainActivity activity, String js) {
        activity.runScript(js);
    }

    public static void launchInstallerIntent(MainActivity activity, Intent intent) {
        activity.startInstallerIntent(intent);
    }

    public static void setCurrentUrl(MainActivity activity, String currentUrl) {
        activity.currentUrl = currentUrl;
    }

    public static void postUpdate(MainActivity activity, String event, String message) {
        activity.emitUpdate(event, message);
    }

    public static boolean trustedCaller(MainActivity activity) {
        return activity.isTrustedCaller();
    }

    public static void installUpdate(MainActivity activity, File apk) {
        activity.launchInstaller(apk);
    }

    public static String deviceDuid(MainActivity activity) {
        return activity.stableDuid();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Opaque backdrop that shows through the transparent WebView while the player view is
        // hidden.
        root.setBackgroundColor(0xFF050716);

        // La vista del reproductor va debajo del WebView y arranca invisible.
        playerBridge = new PlaybackController(this);
        playerBridge.root.setVisibility(View.INVISIBLE);
        // Added before the WebView, so FrameLayout draws it underneath.
        root.addView(playerBridge.root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Depuración remota del WebView sólo en builds debuggable.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        web = new WebView(this);
        web.setBackgroundColor(0x00000000); // transparente: el reproductor vive debajo
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Playback is started from remote keys and bridge calls, with no touch gesture to satisfy.
        s.setMediaPlaybackRequiresUserGesture(false);
        // The page reaches local content only through the asset handler registered below, not
        // through file or content URLs.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Pares prefijo → handler que sirven los assets locales bajo "/assets/".
        ArrayList<PrefixHandler> handlers = new ArrayList<>();
        AssetPathHandler assetsHandler = new AssetPathHandler();
        ActivityAssetSource src = new ActivityAssetSource();
        src.activity = this;
        assetsHandler.source = src;
        handlers.add(new PrefixHandler("/assets/", assetsHandler));
        java.util.List<PathRule> patterns = new java.util.ArrayList<>();
        // Converts each prefix/handler pair into a PathRule, keeping registration order.
        for (PrefixHandler pair : handlers) {
            String prefix = (String) pair.prefix;
            AssetPathHandler handler = (AssetPathHandler) pair.handler;
            patterns.add(new PathRule(prefix, handler));
        }

        AssetWebViewClient client = new AssetWebViewClient(this, new PathResolver(patterns));
        web.setWebViewClient(client);
        web.setWebChromeClient(new ConsoleWebChromeClient());

        // These names are what the page calls. They must be added before loadUrl to be visible on
        // that load.
        web.addJavascriptInterface(new NativeBridge(this), "DraleVikNative");
        web.addJavascriptInterface(new JsInitBridge(), "DraleVikKeys");
        web.addJavascriptInterface(playerBridge, "DraleVikPlayer");

        playerBridge.webView = web;
        // The player bridge checks each caller with the same origin rule as the other bridges.
        playerBridge.gate = this::isTrustedCaller;
        playerBridge.root.setVisibility(View.INVISIBLE);

        // This URL must stay under TRUSTED_ORIGIN plus '/', or isTrustedCaller refuses every
        // bridge call made from it.
        web.loadUrl("https://appassets.androidplatform.net/assets/web-core/index.html");
    }

    @Override
    public void onDestroy() {
        if (playerBridge != null) {
            playerBridge.url = null;
            // Polling stops before any release, so the poller never runs against a released
            // player.
            playerBridge.mainHandler.removeCallbacks(playerBridge.progressPoller);
            playerBridge.releaseVlc();
            playerBridge.resetPlayback();

            LibVLC vlc = playerBridge.vlc;
            if (vlc != null) {
                // A failure here is swallowed so that ExoPlayer and the WebView are still
                // released.
                try { vlc.release(); } catch (Exception ignored) { }
                playerBridge.vlc = null;
            }

            playerBridge.exoPlayer.release();
        }
        if (web != null) {
            web.destroy();
        }
        // super runs last, after the player and WebView are torn down.
        super.onDestroy();
    }

    /**
     * Las teclas conocidas del mando se consumen aquí; BACK se reenvía al
     * portal vía Remote.onAction('back'). El resto pasa al sistema.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        String action = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:        action = "up"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN:      action = "down"; break;
            case KeyEvent.KEYCODE_DPAD_LEFT:      action = "left"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:     action = "right"; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:          action = "enter"; break;
            case KeyEvent.KEYCODE_BACK:           action = "back"; break;
            case KeyEvent.KEYCODE_MENU:           action = "menu"; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:           action = "playpause"; break;
            case KeyEvent.KEYCODE_MEDIA_STOP:                 action = "stop"; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:         action = "fastforward"; break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:               action = "rewind"; break;
            case KeyEvent.KEYCODE_CHANNEL_UP:     action = "channelup"; break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:   action = "channeldown"; break;
            case KeyEvent.KEYCODE_INFO:           action = "info"; break;
            case KeyEvent.KEYCODE_ESCAPE:         action = "exit"; break;
            // default: action nula deja pasar el evento al sistema (p.ej. volumen)
        }
        if (action == null) return super.onKeyDown(keyCode, ev);

        // Returning true keeps the system from acting on any mapped key, so BACK does not finish
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dispatchBack();
        }
        return true;
    }

    private void dispatchBack() {
        WebView web = this.web;
        if (web != null) {
            // The guards make this a no-op until the page defines Remote.onAction.
            web.evaluateJavascript("window.Remote && Remote.onAction && Remote.onAction('back');", null);
        }
    }

    /**
     * Trusted sólo si la página actual se sirve desde el origen local.
     * Seguro de llamar desde hilos no-UI (lee un campo volátil).
     */
    private boolean isTrustedCaller() {
        try {
            String u = currentUrl;
            if (u == null) return false;
            return u.startsWith(TRUSTED_ORIGIN + "/");
        } catch (Exception e) {
            return false;
        }
    }

    private void runScript(String js) {
        web.evaluateJavascript(js, null);
    }

    private void startInstallerIntent(Intent i) { startActivity(i); }

    private void startActivityIntent(Intent i) { startActivity(i); }

    /**
     * Lanza el instalador del APK descargado. Si falta el permiso para
     * instalar paquetes, abre los ajustes y deja el APK pendiente para onResume().
     */
    private void launchInstaller(File apk) {
        try {
            // Below API 26 there is no per-app install permission to check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                // Kept for onResume, which retries once the user grants the permission in
                // settings.
                deferredInstall = apk;
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Posted to the UI thread because bridge callers may run on other threads.
                runOnUiThread(new ActivityRunnable(this, intent, 0));
                return;
            }
            deferredInstall = null;
            // The authority is the package name plus ".updates". FileProvider throws
            // IllegalArgumentException if no provider with that authority covers the file.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Read permission on the content URI lets the installer open the APK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            runOnUiThread(new ActivityRunnable(this, intent, 1));
        } catch (Exception e) {
            // Any failure is reported to the page as an "updateError" event instead of being
            // thrown.
            emitUpdate("updateError", "installer: " + e.getMessage());
        }
    }

    private static final String SERIAL_DUID_PREFIX = "dralevik-ser:";

    private static final String AID_DUID_PREFIX = "dralevik-aid:";

    private static final String WVID_DUID_PREFIX = "dralevik-wv:";
    // UUID del esquema DRM del que se lee el id único del dispositivo.
    private static final UUID WIDEVINE_UUID =
        new UUID(-1301668207276963122L, 272511606877659629L);

    /**
     * Genera un duid nuevo: id de MediaDrm, serial, android_id y, en último
     * caso, el fingerprint del build.
     */
    private String mintDuid() {
        // Sources are tried in a fixed order. The prefix records which one won, so values from
        // different sources cannot collide, e.g. "dralevik-ser:ABCD1234" versus "dralevik-aid:ABCD1234".
        String wv = widevineDeviceId();
        if (wv != null) {
            Log.i("DraleVikNative", "duid minted (widevine)");
            return WVID_DUID_PREFIX.concat(wv);
        }
        String serial = serialProp();
        if (serial != null) {
            Log.i("DraleVikNative", "duid minted (serial)");
            return SERIAL_DUID_PREFIX.concat(serial);
        }
        String aid = null;
        try {
            aid = Settings.Secure.getString(getContentResolver(), "android_id");
        } catch (Exception ignored) { }
        if (aid != null && !aid.isEmpty()) {
            Log.i("DraleVikNative", "duid minted (android_id)");
            return AID_DUID_PREFIX.concat(aid);
        }
        Log.i("DraleVikNative", "duid minted (fingerprint)");
        return "dralevik-fp:" + Build.FINGERPRINT;
    }

    /** Lee "deviceUniqueId" de MediaDrm en hex; null si falta o tiene menos de 16 caracteres. */
    private String widevineDeviceId() {
        try {
            MediaDrm md = new MediaDrm(WIDEVINE_UUID);
            try {
                byte[] idb = md.getPropertyByteArray("deviceUniqueId");
                if (idb == null || idb.length == 0) return null;
                StringBuilder sb = new StringBuilder(idb.length * 2);
                // Two lowercase hex digits per byte, e.g. bytes 0x0A and -1 give "0aff".
                for (byte b : idb) sb.append(String.format("%02x", b));
                String hex = sb.toString();
                // Fewer than 16 hex characters means fewer than 8 bytes, which is rejected.
                return hex.length() >= 16 ? hex : null;
            } finally {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    md.close();
                } else {
                    md.release();
                }
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Lee el serial del dispositivo vía getprop. Un serial de 8+ caracteres se
     * devuelve tal cual; uno más corto sólo vale combinado con un
     * ro.boot.serialno más largo ("sn.<serial>.<bootserial>").
     */
    private String serialProp() {
        String s;
        try {
            Process p = Runtime.getRuntime().exec(new String[]{ "getprop", "ro.serialno" });
            s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            p.waitFor();
            // Empty output and the placeholders "unknown" and "auto" count as no serial.
            if (s.isEmpty() || "unknown".equalsIgnoreCase(s) || "auto".equalsIgnoreCase(s)) return null;
            if (s.length() >= 8) return s;
        } catch (Exception e) {
            return null;
        }
        String boot = null;
        try {
            Process bp = Runtime.getRuntime().exec(new String[]{ "getprop", "ro.boot.serialno" });
            boot = new String(bp.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            bp.waitFor();
        } catch (Exception ignored) { }
        // The boot serial must be strictly longer. s="1234" and boot="1234ABCD" give
        // "sn.1234.1234ABCD", while an empty boot gives null.
        return (boot != null && boot.length() > s.length())
            ? "sn." + s + "." + boot : null;
    }

    /**
     * Identificador estable del dispositivo: se lee de dralevik.duid si existe;
     * si no, se genera con mintDuid() y se guarda.
     */
    private String stableDuid() {
        // Double-checked: the volatile read skips the lock once an id is pinned.
        if (pinnedDuid != null) return pinnedDuid;
        synchronized (DUID_LOCK) {
            if (pinnedDuid != null) return pinnedDuid;
            File f = new File(getFilesDir(), "dralevik.duid");
            try {
                if (f.exists()) {
                    String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
                    // An existing non-empty file always wins. An empty or unreadable file is
                    // treated as absent and overwritten.
                    if (!s.isEmpty()) { pinnedDuid = s; return s; }
                }
            } catch (Exception ignored) { }
            String d = mintDuid();
            // If this write fails, a later process start mints again and may get a different id.
            try { Files.write(f.toPath(), d.getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
            pinnedDuid = d; // se fija en memoria aunque falle la escritura
            return d;
        }
    }

    /** Emite un evento de actualización al portal vía DraleVikUpdate.onEvent(). */
    private void emitUpdate(String event, String message) {
        if (web == null) return;
        // A null message becomes an empty string. A null event becomes the text "null".
        String msg = (message == null) ? "" : jsEscape(message);
        final String js = "window.DraleVikUpdate && window.DraleVikUpdate.onEvent && "
                + "window.DraleVikUpdate.onEvent('" + jsEscape(String.valueOf(event)) + "','" + msg + "')";
        // evaluateJavascript must run on the UI thread, and callers may be on other threads.
        runOnUiThread(new ScriptRunnable(this, js));
    }

    // Escapa un valor para insertarlo en un literal JS entre comillas simples.
    private static String jsEscape(String value) {
        // The backslash is escaped first so the backslashes added afterwards are not doubled. For
        // example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onBackPressed() {
        // BACK goes to the page instead of finishing the activity.
        dispatchBack();
    }

    /** Reintenta la instalación pendiente si ya se concedió el permiso. */
    @Override
    public void onResume() {
        super.onResume();
        if (deferredInstall != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().canRequestPackageInstalls()) {
            // Cleared before the retry so later resumes do not reinstall the same APK.
            File f = deferredInstall; deferredInstall = null; launchInstaller(f);
        }
    }

    /** Devuelve el foco al WebView cuando la ventana lo recupera. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View view = web;
            if (view != null) {
                // This restores key focus to the WebView, so D-pad events reach the page after
                // another window closes.
                view.requestFocus();
            }
        }
    }
}
