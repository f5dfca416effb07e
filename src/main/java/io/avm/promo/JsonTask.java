package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import org.json.JSONObject;

/**
 * Couples one JSON payload to one PackageTask. Both are final, so each task carries exactly one
 * payload.
 */
public final class JsonTask implements Runnable {

    public final PackageTask owner;

    public final JSONObject payload;

    static {
        CALVOVAN_2.registerNativesForClass(16, JsonTask.class);
        Hidden0.special_clinit_16_20(JsonTask.class);
    }

    public JsonTask(PackageTask owner, JSONObject payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final native void run();

}
