package org.libsdl.app;

import android.app.Activity;

/**
 * Stand-in for SDL3's Java activity, outside code that no package registry serves. It is a plain
 * Activity: it loads no native library and starts no engine, so the libraries a subclass names
 * are never loaded.
 */
public class SDLActivity extends Activity {
    protected String[] getLibraries() {
        return new String[0];
    }
}
