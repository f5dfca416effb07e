package com.drarivo.lift;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;

import org.libsdl.app.FrameGraphView;
import org.libsdl.app.GoldFrameView;
import org.libsdl.app.PortMenuView;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.TouchGamepadOverlay;

public class FearActivity extends SDLActivity {
    private static final String TAG = "fear";

    /**
     * These two bodies live in native code, and nothing calls them.
     */
    private native void copyAsset(String assetName, File target) throws Exception;
    private native void copyDefaultProfile();

    /**
     * Immersive full screen, then a new layout pass. Touches views, so it runs on the UI thread.
     */
    private void fullScreen() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        decor.post(new DecorRefresh(this, decor));
    }

    /** Draws into the display cutout as well. */
    private void fullScreenUnsafe() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attributes);
    }

    /** Asks for the display mode with the highest refresh rate. */
    private void askHighRate() {
        Display.Mode best = null;
        for (Display.Mode mode : getWindowManager().getDefaultDisplay().getSupportedModes())
            if (best == null || mode.getRefreshRate() > best.getRefreshRate()) best = mode;
        if (best == null) return;
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.preferredDisplayModeId = best.getModeId();
        getWindow().setAttributes(attributes);
    }

    /** An empty marker file that GraphicsRecovery finds if the session does not end cleanly. */
    private void markSession(String marker) {
        try {
            new File(getFilesDir(), marker).createNewFile();
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + marker, e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) fullScreen();
    }

    /** SDL3's library and the game's main library, the engine itself. */
    @Override
    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DriverManager.PICK_DRIVER) DriverManager.result(this, resultCode, data);
        else if (requestCode == DxvkManager.PICK_DXVK) DxvkManager.result(this, resultCode, data);
    }

    /**
     * The overlays each fill the screen. The settings menu comes last, so it gets touches first.
     * The custom graphics libraries are marked for this session only once they are prepared.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameDir.resolve(this);
        fullScreenUnsafe();
        askHighRate();
        for (View overlay : new View[] {new TouchGamepadOverlay(this), new FrameGraphView(this),
                new GoldFrameView(this), new PortMenuView(this)})
            addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        GraphicsRecovery.offer(this, () -> {
            DriverManager.prepare(this);
            DxvkManager.prepare(this);
            if (DriverManager.customSelected(this)) markSession(GraphicsSessionGuard.DRIVER);
            if (DxvkManager.selected(this)) markSession(GraphicsSessionGuard.DXVK);
        });
    }

    /** Only a real exit is a clean one; a rotation or a kill is not. */
    @Override
    protected void onDestroy() {
        if (isFinishing()) GraphicsRecovery.cleanExit(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasWindowFocus()) fullScreen();
    }
}
