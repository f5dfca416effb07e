package org.libsdl.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import com.drarivo.lift.GameDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Menu hover/click sounds: the game's WAV files are taken from the mod folders
 *  (Unofficial_Patch, then Vampire) or from the Vampire pack*.vpk archives,
 *  converted from MS-ADPCM to PCM WAV and played with SoundPool. */
final class MenuSounds {
	private static final String TAG = "MenuSounds";
	/**
	 * Index matches the which argument of play().
	 */
	private static final String[] NAMES = {"mm_cursor_over", "mm_click_on"};

	private static SoundPool pool;
	private static final int[] ids = {0, 0};
	/**
	 * Written by the loader thread and read by play() on other threads.
	 */
	private static volatile boolean ready, busy;

	private MenuSounds() { }

	/** which: 0 = cursor over, 1 = click; volume is clamped to 0..1. */
	static void play(int which, float volume) {
		SoundPool p = pool;
		// An id of 0 means the sample was never loaded.
		if (!ready || p == null || which < 0 || which > 1 || ids[which] == 0) return;
		float v = Math.max(0f, Math.min(1f, volume));
		if (v > 0f) p.play(ids[which], v, v, 1, 0, 1f);
	}

	/** Start loading the samples on a background thread; no-op if ready or already loading. */
	static synchronized void prepare(Context c) {
		// busy is cleared in finally, so a later prepare() can retry after a failed load.
		if (ready || busy || c == null) return;
		busy = true;
		final Context app = c.getApplicationContext();
		new Thread(() -> {
			try { load(app); } catch (Throwable t) { Log.w(TAG, "load failed", t); } finally { busy = false; }
		}, "MenuSounds").start();
	}

	private static void load(Context c) throws Exception {
		String root = GameDir.path();
		File[] wav = new File[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			String rel = "sound/interface/" + NAMES[i] + ".wav";
			byte[] raw = null;
			// Unofficial_Patch is searched first, so its files take precedence over Vampire.
			for (String mod : new String[] {"Unofficial_Patch", "Vampire"}) {
				File f = new File(root, mod + "/" + rel);
				if (f.isFile()) { raw = Files.readAllBytes(f.toPath()); break; }
			}
			if (raw == null) { // fall back to the pack*.vpk archives
				File[] packs = new File(root, "Vampire").listFiles((d, n) -> n.toLowerCase().matches("pack\\d+\\.vpk"));
				// Sorting is by name, so pack10 comes before pack2.
				if (packs != null) { Arrays.sort(packs); for (File p : packs) { raw = MsAdpcm.vpkFile(p, rel); if (raw != null) break; } }
			}
			// the game's files are MS-ADPCM; convert to PCM WAV for SoundPool
			byte[] pcm = raw == null ? null : MsAdpcm.toPcmWav(raw);
			// If either sound is missing, the whole load stops and ready stays false.
			if (pcm == null) { Log.w(TAG, "no " + rel + " in " + root); return; }
			// Written to the cache directory because SoundPool is loaded from a file path here.
			wav[i] = new File(c.getCacheDir(), "menu_" + NAMES[i] + ".wav");
			try (FileOutputStream o = new FileOutputStream(wav[i])) { o.write(pcm); }
		}
		SoundPool p = new SoundPool.Builder().setMaxStreams(4)
			.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
		final int[] loaded = {0};
		p.setOnLoadCompleteListener((sound, id, status) -> {
			if (status != 0) { Log.w(TAG, "SoundPool load " + id + " status " + status); return; }
			// ready becomes true only after both samples load successfully. A failed status leaves
			// it false.
			synchronized (loaded) { if (++loaded[0] == NAMES.length) ready = true; }
		});
		// A retry replaces the pool of an earlier load, whose native resources are released.
		if (pool != null) pool.release();
		pool = p;
		for (int i = 0; i < NAMES.length; i++) ids[i] = p.load(wav[i].getPath(), 1);
	}
}
