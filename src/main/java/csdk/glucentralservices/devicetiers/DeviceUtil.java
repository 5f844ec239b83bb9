/*
 * Supplies the device facts that tier detection uses: the processor count from the runtime, the
 * screen size from the window manager, and a one-time OpenGL ES probe. getGlesData serializes and
 * caches the probe. doGetGlesData initializes the default EGL display and scans its configs for
 * the highest ES version. addGpuData then makes a throwaway context current on a worker thread to
 * read the vendor, renderer and compressed texture formats, after which the display is terminated.
 */
package csdk.glucentralservices.devicetiers;

import android.content.Context;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLES10;
import android.opengl.GLES30;
import android.os.Build;
import android.view.WindowManager;
import android.view.WindowMetrics;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class DeviceUtil {

    /** Data from OpenGL ES calls. */
    public static class GlesData {
        /**
         * Vendor and renderer stay null when the worker thread cannot create or bind a context.
         */
        public String gpuVendor;
        public String gpuRenderer;
        /**
         * 0 when no config advertises any GL ES renderable bit, otherwise 1 to 3, with 3 only when
         * the display also offers EGL_KHR_create_context.
         */
        public int highestEsVersion;
        /**
         * Only ever set to "ETC2", when the driver lists GL_COMPRESSED_RGB8_ETC2; otherwise it
         * stays null.
         */
        public String supportedTextureFormat;
    }

    /**
     * Tracked apart from sGlesData so that a null result is cached too and the probe is not
     * retried.
     */
    private static boolean sGlesDataEvaluated;

    private static GlesData sGlesData;

    /**
     * Returns the amount of CPU cores available on the current device.
     *
     * @return CPU core count for caller's environment.
     */
    public static int getCpuCount() {
        // Read at each call and not cached.
        return Runtime.getRuntime().availableProcessors();
    }

    @SuppressWarnings("deprecation")
    private static void getScreenSizeBeforeAndroid11(WindowManager wm, Point point) {
        wm.getDefaultDisplay().getRealSize(point);
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // From API 30 the size comes from the current window's bounds; older releases read the
        // default display's real size, which includes system decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            point.x = windowMetrics.getBounds().width();
            point.y = windowMetrics.getBounds().height();
        } else {
            getScreenSizeBeforeAndroid11(wm, point);
        }
        return point;
    }

    // Evaluated once; later calls return the cached result
    public static GlesData getGlesData() {
        // Locking on the class makes concurrent first callers wait for a single probe instead of
        // each creating EGL contexts.
        synchronized (DeviceUtil.class) {
            if (!sGlesDataEvaluated) {
                try {
                    sGlesData = doGetGlesData();
                } finally {
                    // Set in finally so a probe that throws still counts as done: the exception
                    // reaches the first caller and later callers get null.
                    sGlesDataEvaluated = true;
                }
            }
            return sGlesData;
        }
    }

    private static GlesData doGetGlesData() {
        final EGL10 egl = (EGL10) EGLContext.getEGL();
        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The first eglGetConfigs call counts the configs and the second fills the array.
        int[] configCount = new int[1];
        // On failure nothing was initialized, so returning before the try skips eglTerminate.
        if (!egl.eglInitialize(display, null)) {
            // Failed to initialize
            return null;
        }

        try {
            String extensions = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
            // ES 3 configs are credited only when this extension is present, since
            // EGL_OPENGL_ES3_BIT_KHR belongs to it.
            boolean hasExtCreateContext = hasExtension(extensions, "EGL_KHR_create_context");

            if (!egl.eglGetConfigs(display, null, 0, configCount)) {
                return null;
            }
            EGLConfig[] configs = new EGLConfig[configCount[0]];
            if (!egl.eglGetConfigs(display, configs, configCount[0], configCount)) {
                return null;
            }

            EGLConfig config = null;
            int highestEsVersion = 0;

            int[] value = new int[1];
            for (int i = 0; i < configCount[0]; i++) {
                // Each version is recorded by the first config that reaches it, and a lower bit
                // never replaces a higher result; a config whose ES3 bit is ignored is still
                // checked for ES2, and config stays null if nothing matches.
                if (egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RENDERABLE_TYPE, value)) {
                    if (hasExtCreateContext &&
                            (value[0] & EGLExt.EGL_OPENGL_ES3_BIT_KHR) == EGLExt.EGL_OPENGL_ES3_BIT_KHR) {
                        if (highestEsVersion < 3) {
                            highestEsVersion = 3;
                            config = configs[i];
                        }
                    } else if ((value[0] & EGL14.EGL_OPENGL_ES2_BIT) == EGL14.EGL_OPENGL_ES2_BIT) {
                        if (highestEsVersion < 2) {
                            highestEsVersion = 2;
                            config = configs[i];
                        }
                    } else if ((value[0] & EGL14.EGL_OPENGL_ES_BIT) == EGL14.EGL_OPENGL_ES_BIT) {
                        if (highestEsVersion < 1) {
                            highestEsVersion = 1;
                            config = configs[i];
                        }
                    }
                }
            }

            GlesData data = new GlesData();
            data.highestEsVersion = highestEsVersion;
            // Starts and joins a worker thread before returning, so the data fields are complete
            // here and the display is still initialized while the worker uses it.
            addGpuData(egl, display, config, data);
            return data;
        } finally {
            // Cleanup
            egl.eglTerminate(display);
        }
    }

    // Queries GL strings on a separate thread with its own context and a small pbuffer surface
    private static void addGpuData(EGL10 egl, EGLDisplay display, EGLConfig config, GlesData data) {
        // A new thread starts with no current EGL context, so binding the probe context there
        // leaves the caller's current context untouched.
        Thread t = new Thread() {
            @Override
            public void run() {
                EGLContext context = egl.eglCreateContext(
                        display, config, EGL10.EGL_NO_CONTEXT, null);
                if (context == null) {
                    return;
                }

                EGLSurface dummySurface = null;
                try {
                    int[] surfaceAttribs = {EGL10.EGL_WIDTH, 16,
                                            EGL10.EGL_HEIGHT, 16,
                                            EGL10.EGL_NONE};
                    // GL strings can only be read with a context made current on a surface, and
                    // this 16x16 pbuffer exists only for that.
                    dummySurface = egl.eglCreatePbufferSurface(display, config, surfaceAttribs);

                    if (egl.eglMakeCurrent(display, dummySurface, dummySurface, context)) {
                        int buffSize = 20;
                        int[] buff = new int[buffSize];
                        data.gpuVendor = GLES10.glGetString(GLES10.GL_VENDOR);
                        data.gpuRenderer = GLES10.glGetString(GLES10.GL_RENDERER);

                        GLES10.glGetIntegerv(GLES10.GL_NUM_COMPRESSED_TEXTURE_FORMATS, buff, 0);
                        // The count is bounded before it sizes an array, so an implausible value
                        // skips the format scan instead of allocating a huge buffer; e.g. 30
                        // formats replaces the 20-slot buffer with one of 30.
                        if (buff[0] < 4 * 1024 * 1024) {
                            int numFormats = buff[0];
                            if (numFormats > buffSize) {
                                buff = new int[numFormats];
                            }

                            GLES10.glGetIntegerv(GLES10.GL_COMPRESSED_TEXTURE_FORMATS, buff, 0);
                            for (int i = 0; i < numFormats; i++) {
                                if (buff[i] == GLES30.GL_COMPRESSED_RGB8_ETC2) {
                                    data.supportedTextureFormat = "ETC2";
                                    break;
                                }
                            }
                        }
                    }
                } finally {
                    // Cleanup
                    egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

                    if (dummySurface != null) {
                        egl.eglDestroySurface(display, dummySurface);
                    }

                    egl.eglDestroyContext(display, context);
                }
            }
        };

        t.start();
        try {
            // Joining makes the worker's writes to data visible to this thread; an interrupt while
            // waiting is rethrown unchecked, and getGlesData's finally still marks the probe as
            // evaluated.
            t.join();
        } catch (InterruptedException exn) {
            throw new RuntimeException(exn);
        }
    }

    private static boolean hasExtension(final String allExtensions, final String exp) {
        int base = 0;
        int index;

        // A match counts only when followed by a space or the end of the list, so a longer name
        // with the same prefix is passed over: in "EGL_KHR_create_context_no_error
        // EGL_KHR_create_context" the first hit ends at '_' and the search resumes past it to find
        // the second.
        while ((index = allExtensions.indexOf(exp, base)) >= 0) {
            final int end = index + exp.length();

            if (end == allExtensions.length() || allExtensions.charAt(end) == ' ') {
                return true;
            }

            base = end;
        }

        return false;
    }
}
