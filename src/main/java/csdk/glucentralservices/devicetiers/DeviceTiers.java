/*
 * Maps a device's CPU core count, screen size and GPU identity to a DeviceTier. The public entry
 * points gather the core count and screen size. detectQualitySetting then reads the cached GL ES
 * probe from DeviceUtil and picks a per-vendor routine by substring match on the vendor or
 * renderer string. Each routine tests renderer model substrings in order. A matched model usually
 * goes through estimateTierByCores, which returns an exact tier for a listed core count and a
 * fallback-built tier otherwise; unmatched models use calculateBestFallback or a fixed
 * fallback(1).
 */
package csdk.glucentralservices.devicetiers;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

public class DeviceTiers {

    /**
     * Convenience entry point that reads the core count and screen size from DeviceUtil; the
     * Context must be able to supply the window service, since DeviceUtil casts it to a
     * WindowManager.
     */
    public static DeviceTier getDeviceTier(Context context) {
        Point screenSize = DeviceUtil.getScreenSize(context);
        return getDeviceTier(DeviceUtil.getCpuCount(), screenSize.x, screenSize.y);
    }

    /**
     * Detects the tier for the given CPU count and screen size. Encapsulates calling
     * {@link DeviceTiers#detectQualitySetting(int, android.graphics.Point)}.
     */
    public static DeviceTier getDeviceTier(int cpuCount, int screenWidth, int screenHeight) {
        Point screen = new Point(screenWidth, screenHeight);
        return detectQualitySetting(cpuCount, screen);
    }

    // screen is a point (x,y) of the full screen dimensions of the device. Example x=1920, y=1080 for a 1080p phone
    public static DeviceTier detectQualitySetting(int cpuCount, Point screen) {
        // The probe runs once per process and is cached, so tier checks after the first do not
        // touch EGL again; null means EGL could not be initialized or queried, or an earlier probe
        // threw.
        DeviceUtil.GlesData data = DeviceUtil.getGlesData();
        if (data == null) {
            // couldn't retrieve GPU info, return very low tier
            return fallback(1);
        }

        // PowerVR devices
        if(isGpuModel("PowerVR", data.gpuVendor, data.gpuRenderer)){
            return detectPowerVRQualitySetting(data.gpuRenderer, cpuCount, screen, data.highestEsVersion);
        }

        // Qualcomm Adreno devices
        if (isGpuModel("Adreno", data.gpuVendor, data.gpuRenderer)) {
            return detectAdrenoQualitySetting(data.gpuRenderer, cpuCount, screen, data.highestEsVersion);
        }

        // ARM Mali devices
        if (isGpuModel("Mali", data.gpuVendor, data.gpuRenderer)) {
            return detectMaliQualitySetting(data.gpuRenderer, cpuCount, screen, data.highestEsVersion);
        }

        // NVIDIA Tegra devices
        if (isGpuModel("NVIDIA Tegra", data.gpuVendor, data.gpuRenderer) ||
            isGpuModel("ULP GeForce", data.gpuVendor, data.gpuRenderer)) {
            return detectNvidiaQualitySetting(data.gpuRenderer, cpuCount, screen, data.highestEsVersion);
        }

        if (isGpuModel("Vivante", data.gpuVendor, data.gpuRenderer)) {
            return detectVivanteQualitySettings(data.gpuRenderer, cpuCount, screen, data.highestEsVersion);
        }

        if (isGpuModel("VideoCore", data.gpuVendor, data.gpuRenderer)) {
            return detectVideoCoreQualitySettings(data.gpuRenderer, cpuCount, screen, data.highestEsVersion);
        }

        // default to low tier
        return fallback(1);
    }

    private static DeviceTier detectPowerVRQualitySetting(String gpuRenderer, int cpuCount, Point screen, int highestEsVersion) {
        // Single-core PowerVR devices get tier 0 before any model is checked.
        if (cpuCount == 1) {
            return tier(0);
        }

        if (gpuRenderer.contains("540") || gpuRenderer.contains("544") || gpuRenderer.contains("531")) {
            // With 4 or more cores, a screen whose longer side exceeds 1800 gets tier 4 and any
            // other gets 3; with fewer cores the threshold is 1024 and the tiers are 3 and 2.
            // Example: 2 cores at 1280x720 gives maxDim 1280 > 1024, so tier 3.
            return (cpuCount >= 4) ? ((maxDim(screen) > 1800) ? tier(4) : tier(3)) : ((maxDim(screen) > 1024) ? tier(3) : tier(2));
        }

        if (gpuRenderer.contains("Rogue Han")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        }
        if (gpuRenderer.contains("Rogue Hood")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        }

        if (gpuRenderer.contains("6250")) {
            return estimateTierByCores(cpuCount, 4, tier(4));
        }
        if (gpuRenderer.contains("G6200")) {
            // Example: 6 cores sits between the 4 and 8 entries, whose tiers differ, so the result
            // is fallback(3); 8 cores gives exact tier 5, and 12 cores gives fallback(5).
            return estimateTierByCores(cpuCount, 4, tier(3), 8, tier(5));
        }
        if (gpuRenderer.contains("G6430")) {
            // Screens whose shorter side lies in (1080, 1200], such as 1920x1200, top out at tier
            // 3 at 4 cores; every other size gets tier 5.
            return (minDim(screen) > 1080 && minDim(screen) <= 1200) ? estimateTierByCores(cpuCount, 4, tier(3)) : estimateTierByCores(cpuCount, 4, tier(5));
        }

        if (gpuRenderer.contains("GM9446")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        }

        if (gpuRenderer.contains("GXA6850")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        }

        // Unrecognized PowerVR renderers are tiered from core count and the highest GL ES version
        // alone.
        return calculateBestFallback(gpuRenderer, cpuCount, screen, highestEsVersion);
    }

    private static DeviceTier detectAdrenoQualitySetting(String gpuRenderer, int cpuCount, Point screen, int highestEsVersion) {
        if (cpuCount == 1) {
            return tier(1);
        }

        // Matching is plain substring search, so each renderer is claimed by the first branch
        // whose number appears anywhere in its string; moving a branch can change which tier a
        // renderer gets.
        if (gpuRenderer.contains("225") || gpuRenderer.contains("220") || gpuRenderer.contains("305")) {
            // Both entries share tier 2, so 3 cores returns tier 2 exactly rather than a fallback,
            // while more than 4 cores yields fallback(2).
            return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(2));
        }

        if (gpuRenderer.contains("320")) {
            return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(4));
        }
        if (gpuRenderer.contains("308") || gpuRenderer.contains("330") || gpuRenderer.contains("405") || gpuRenderer.contains("418") || gpuRenderer.contains("420") ||
                gpuRenderer.contains("430") || gpuRenderer.contains("505") || gpuRenderer.contains("510") || gpuRenderer.contains("610")) {
            return estimateTierByCores(cpuCount, 4, tier(5), 6, tier(5), 8, tier(5));
        }
        if (gpuRenderer.contains("506") || gpuRenderer.contains("530") || gpuRenderer.contains("616") || gpuRenderer.contains("618") || gpuRenderer.contains("630")) {
            return estimateTierByCores(cpuCount, 4, tier(6), 8, tier(6));
        }
        if (gpuRenderer.contains("306")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        }
        if (gpuRenderer.contains("304")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        }
        if (gpuRenderer.contains("203")) {
            return estimateTierByCores(cpuCount, 4, tier(1));
        }
        if (gpuRenderer.contains("540")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        }
        if (gpuRenderer.contains("640") || gpuRenderer.contains("642") || gpuRenderer.contains("650") || gpuRenderer.contains("660")) {
            return estimateTierByCores(cpuCount, 8, tier(7));
        }

        return calculateBestFallback(gpuRenderer, cpuCount, screen, highestEsVersion);
    }

    private static DeviceTier detectVideoCoreQualitySettings(String gpuRenderer, int cpuCount, Point screen, int highestEsVersion) {
        // Only the "IV HW" renderer is recognized; any other VideoCore renderer gets fallback(1)
        // without consulting the core count.
        if (gpuRenderer.contains("IV HW")) {
            return estimateTierByCores(cpuCount, 2, tier(2));
        }
        return fallback(1);
    }

    private static DeviceTier detectVivanteQualitySettings(String gpuRenderer, int cpuCount, Point screen, int highestEsVersion) {
        if (gpuRenderer.contains("GC1000") || gpuRenderer.contains("GC2000")) {
            return estimateTierByCores(cpuCount, 2, tier(1), 4, tier(1));
        }
        if (gpuRenderer.contains("GC7000UL")) {
            return estimateTierByCores(cpuCount, 4, tier(2));
        }
        return fallback(1);
    }

    private static DeviceTier detectMaliQualitySetting(String gpuRenderer, int cpuCount, Point screen, int highestEsVersion) {
        // Mali has no single-core shortcut, so 1 core against a first entry of 2 cores yields one
        // tier below that entry, here fallback(1).
        if (gpuRenderer.contains("400")) {
            return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(4));
        }
        if (gpuRenderer.contains("604")) {
            return estimateTierByCores(cpuCount, 2, tier(4));
        }
        if (gpuRenderer.contains("628")) {
            return estimateTierByCores(cpuCount, 4, tier(4), 8, tier(5));
        }
        if (gpuRenderer.contains("760")) {
            return estimateTierByCores(cpuCount, 8, tier(5));
        }
        if (gpuRenderer.contains("860")) {
            return estimateTierByCores(cpuCount, 8, tier(5));
        }
        if (gpuRenderer.contains("880")) {
            return estimateTierByCores(cpuCount, 4, tier(5), 8, tier(6));
        }
        if (gpuRenderer.contains("624")) {
            return estimateTierByCores(cpuCount, 6, tier(4));
        }
        if (gpuRenderer.contains("450")) {
            return estimateTierByCores(cpuCount, 4, tier(3), 8, tier(3));
        }
        if (gpuRenderer.contains("720")) {
            return estimateTierByCores(cpuCount, 4, tier(2), 8, tier(4));
        }
        if (gpuRenderer.contains("830")) {
            return estimateTierByCores(cpuCount, 8, tier(4));
        }
        if (gpuRenderer.contains("G71")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        }
        if (gpuRenderer.contains("G72")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        }
        if (gpuRenderer.contains("G76")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        }
        if (gpuRenderer.contains("G77")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        }
        if (gpuRenderer.contains("G78")) {
            return estimateTierByCores(cpuCount, 8, tier(7));
        }
        return calculateBestFallback(gpuRenderer, cpuCount, screen, highestEsVersion);
    }

    private static DeviceTier detectNvidiaQualitySetting(String gpuRenderer, int cpuCount, Point screen, int highestEsVersion) {
        // "K1-64" is tested before the plain "K1" branch below, which would also match it.
        if (gpuRenderer.contains("K1-64") || gpuRenderer.contains("X1")) {
            return estimateTierByCores(cpuCount, 2, tier(6));
        }
        // Any Tegra reporting GL ES 3 lands here even without a known model name.
        if (gpuRenderer.contains("K1") || highestEsVersion >= 3) {
            return estimateTierByCores(cpuCount, 2, tier(5), 4, tier(6));
        }
        if (cpuCount >= 2) {
            // A screen longer than 1024 lowers the 2-core tier from 2 to 1, e.g. 2 cores at
            // 1280x800 gives tier 1, while 4 cores gives tier 4 regardless of screen.
            return estimateTierByCores(cpuCount, 2, (maxDim(screen) > 1024) ? tier(1) : tier(2), 4, tier(4));
        }
        // Reached only by single-core devices that matched neither model branch and report GL ES
        // below 3.
        return calculateBestFallback(gpuRenderer, cpuCount, screen, highestEsVersion);
    }

    private static DeviceTier tier(int tier) {
        return new DeviceTier(tier);
    }

    private static DeviceTier calculateBestFallback(String gpuRenderer, int cpuCount, Point screen, int highestEsVersion) {
        // if it's a multicore device, force a higher startup tier than if it's a single core device
        if (cpuCount >= 4) {
            // The tier starts at the GL ES version and gains one for exactly 4 cores or two for
            // more: 8 cores with ES 3 gives fallback(5), 4 cores with ES 2 gives fallback(3), and
            // 2 cores with ES 2 gives fallback(2).
            return fallback((cpuCount > 4) ? highestEsVersion + 2 : highestEsVersion + 1);
        }
        return fallback(highestEsVersion);
    }

    /**
     * Passes true as DeviceTier's second constructor argument, which tier() never does;
     * estimateTierByCores returns this form unless the core count equals a listed entry or sits
     * between two entries with the same tier.
     */
    private static DeviceTier fallback(int tier) {
        return new DeviceTier(tier, true);
    }

    private static int maxDim(Point point) {
        return Math.max(point.x, point.y);
    }

    private static int minDim(Point point) {
        return Math.min(point.x, point.y);
    }

    /**
     * Null or empty strings are skipped rather than searched, so a missing vendor can still match
     * through the renderer string.
     */
    private static boolean isGpuModel(String gpu, String gpuVendor, String gpuRenderer) {
        return (!TextUtils.isEmpty(gpuVendor) && gpuVendor.contains(gpu)) ||
                (!TextUtils.isEmpty(gpuRenderer) && gpuRenderer.contains(gpu));
    }

    // coreTiers holds pairs of (core count, tier), in ascending core count order
    private static DeviceTier estimateTierByCores(int cpuCount, Object... coreTiers) {
        // coreTiers must alternate Integer core counts and DeviceTier values, and lower holds the
        // tier of the last entry below cpuCount. Example with (4, tier 4, 8, tier 5): 2 cores
        // returns fallback(3), 4 returns tier 4, 6 returns fallback(4), 8 returns tier 5 and 12
        // returns fallback(5).
        DeviceTier lower = null;
        for (int i = 0; i < coreTiers.length; i += 2) {
            int cores = (int) coreTiers[i];
            DeviceTier higher = (DeviceTier) coreTiers[i + 1];
            if (cpuCount <= cores) {
                if (cpuCount == cores) {
                    return higher;
                }
                if (lower == null) {
                    return fallback(Math.max(1, higher.tier - 1));
                }
                if (lower.tier == higher.tier) {
                    return higher;
                }
                // Between two entries with different tiers the smaller is taken, so an in-between
                // core count never gets the higher entry's tier.
                return fallback(Math.min(lower.tier, higher.tier));
            }
            lower = higher;
        }
        // Core counts above every entry keep the last entry's tier as a fallback; an empty list
        // gives fallback(1).
        return fallback((lower != null) ? lower.tier : 1);
    }
}
