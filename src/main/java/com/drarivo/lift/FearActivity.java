package com.drarivo.lift;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import org.libsdl.app.SDLActivity;

public class FearActivity extends SDLActivity {
    private static final String TAG = "fear";

    static {
        CALVOVAN_2.registerNativesForClass(0, FearActivity.class);
        Hidden0.special_clinit_0_120(FearActivity.class);
    }

    /**
     * All bodies of these methods, including the lifecycle overrides, live in native code.
     */
    private native void copyAsset(String assetName, File target) throws Exception;
    private native void copyDefaultProfile();
    private native void fullScreen();
    private native void fullScreenUnsafe();
    private native void askHighRate();

    @Override
    public native void onWindowFocusChanged(boolean hasFocus);

    @Override
    protected native String[] getLibraries();

    @Override
    protected native void onActivityResult(int requestCode, int resultCode, Intent data);

    @Override
    protected native void onCreate(Bundle savedInstanceState);

    @Override
    protected native void onDestroy();

    @Override
    protected native void onResume();
}
