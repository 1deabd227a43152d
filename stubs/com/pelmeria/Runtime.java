package com.pelmeria;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NativeScript runtime (the host's, not in this repo). No JavaScript engine runs
 * here: it keeps the instances it is given and logs each call forwarded to the script side,
 * returning null.
 */
public class Runtime {
    private static final String TAG = "Runtime";

    public static final List<Object> instances = new ArrayList<>();

    public static void initInstance(Object instance) {
        instances.add(instance);
    }

    public static Object callJSMethod(Object instance, String methodName, Class<?> retType, Object[] args) {
        Log.i(TAG, "callJSMethod " + methodName + " on " + instance);
        return null;
    }
}
