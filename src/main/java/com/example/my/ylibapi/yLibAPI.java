/*
 * A NativeActivity subclass that loads the my_ndk_lib native library when the class is first
 * initialized and logs once per construction.
 */
package com.example.my.ylibapi;

import android.app.NativeActivity;
import android.util.Log;

public class yLibAPI extends NativeActivity {
	static { System.loadLibrary("my_ndk_lib"); }

    private static String TAG = "MyNativeActivity";

    public yLibAPI() {
        Log.v(TAG, "Creating MyNativeActivity");
    }

    public static void MyUsefulJavaFunction() {
    }
}
