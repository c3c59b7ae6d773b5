// A stand-in helper for runs and tests here (with the stand-in Boss server): installs OkHttp's
// URLConnection stack as the JVM's URL handler, as Android's own HTTP stack would be.
package com.galvitia.boss.stub;

import java.net.URL;

public final class HostHttp {
    private static boolean installed;

    private HostHttp() {}

    /** Once per JVM; a factory already set (by another class loader's copy of this class) is kept. */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            URL.setURLStreamHandlerFactory(new okhttp3.OkUrlFactory(new okhttp3.OkHttpClient()));
        } catch (Error alreadySet) {
            // Another sandbox set it before; that factory serves this one too.
        }
    }
}
