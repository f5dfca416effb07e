/*
 * Loads the APKVISION native library on class initialization and exposes one native registration
 * call.
 */
package CALVOVAN;

public class CALVOVAN_2{
	static {
		System.loadLibrary("APKVISION");
	}

	public static native void registerNativesForClass(int indexOfArray, Class<?> clazz);
}
