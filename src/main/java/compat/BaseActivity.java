package compat;

import androidx.activity.ComponentActivity;

/**
 * Base of the app's activities: androidx's ComponentActivity, for its saved state registry and
 * context-available listeners.
 */
public class BaseActivity extends ComponentActivity {
}
