/*
 * Tests how DeviceTiers picks a tier from the GPU vendor and renderer strings, ES version, core
 * count and screen size. No GL probe runs: gpu() writes the GlesData into DeviceUtil's static
 * cache and marks it evaluated. tier() reports each result as the tier number, with "~" added when
 * it is a fallback estimate.
 */
package csdk.glucentralservices.devicetiers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTiersTest {
    private static void gpu(DeviceUtil.GlesData data) {
        ReflectionHelpers.setStaticField(DeviceUtil.class, "sGlesData", data);
        // Marking the data evaluated makes DeviceUtil keep what was set, even null, instead of
        // probing.
        ReflectionHelpers.setStaticField(DeviceUtil.class, "sGlesDataEvaluated", true);
    }

    /** The tier, with "~" before an estimate, for the GPU, ES version, cores and screen given. */
    private static String tier(String vendor, String renderer, int es, int cores, int width, int height) {
        DeviceUtil.GlesData data = new DeviceUtil.GlesData();
        data.gpuVendor = vendor;
        data.gpuRenderer = renderer;
        data.highestEsVersion = es;
        gpu(data);
        DeviceTier tier = DeviceTiers.getDeviceTier(cores, width, height);
        return (tier.fallback ? "~" : "") + tier.tier;
    }

    private static String tier(String vendor, String renderer, int cores) {
        // Defaults to ES 2 and a 1920×1080 screen, so only the GPU and core count vary.
        return tier(vendor, renderer, 2, cores, 1920, 1080);
    }

    /** The host has no native EGL: DeviceUtil is given what a failed probe leaves, no GPU data. */
    @Test
    public void withoutGpuDataTheEstimateIsOne() {
        gpu(null);
        // The Context overload gives the same answer without GPU data: an estimated tier 1.
        DeviceTier tier = DeviceTiers.getDeviceTier(RuntimeEnvironment.getApplication());
        assertEquals(1, tier.tier);
        assertEquals(true, tier.fallback);
        assertEquals("~1", tier(null, null, 4));
        assertEquals("~1", tier("Unknown Inc.", "Fancy GPU", 8));
    }

    @Test
    public void powerVR() {
        // The same SGX 544MP gives tier 0 with 1 core and tier 4 with 4 cores, and drops to 3 at
        // 1280×720 with ES 2.
        assertEquals("0", tier("Imagination Technologies", "PowerVR SGX 544MP", 1));
        assertEquals("4", tier("Imagination Technologies", "PowerVR SGX 544MP", 4));
        assertEquals("3", tier("Imagination Technologies", "PowerVR SGX 544MP", 2, 4, 1280, 720));
        assertEquals("3", tier("Imagination Technologies", "PowerVR SGX 540", 2, 2, 1280, 720));
        assertEquals("2", tier("Imagination Technologies", "PowerVR SGX 540", 2, 2, 800, 480));
        // The G6430 with 4 cores gives tier 3 at 1920×1200 but tier 5 at 1920×1080, so the screen
        // size decides between known entries.
        assertEquals("3", tier("Imagination Technologies", "PowerVR Rogue G6430", 3, 4, 1920, 1200));
        assertEquals("5", tier("Imagination Technologies", "PowerVR Rogue G6430", 3, 4, 1920, 1080));
        assertEquals("~3", tier("Imagination Technologies", "PowerVR Rogue G6200", 3, 6, 1920, 1080));
        assertEquals("6", tier("Imagination Technologies", "PowerVR Rogue GM9446", 8));
        // An unknown Rogue model is estimated from its core count: 8 cores give ~5, 4 give ~4, 2
        // give ~3.
        assertEquals("~5", tier("Imagination Technologies", "PowerVR Rogue GX9999", 3, 8, 1920, 1080));
        assertEquals("~4", tier("Imagination Technologies", "PowerVR Rogue GX9999", 3, 4, 1920, 1080));
        assertEquals("~3", tier("Imagination Technologies", "PowerVR Rogue GX9999", 3, 2, 1920, 1080));
    }

    @Test
    public void adreno() {
        assertEquals("1", tier("Qualcomm", "Adreno (TM) 330", 1));
        assertEquals("2", tier("Qualcomm", "Adreno (TM) 305", 3));
        assertEquals("~2", tier("Qualcomm", "Adreno (TM) 320", 3));
        assertEquals("5", tier("Qualcomm", "Adreno (TM) 330", 6));
        // The 330 is exact at 6 cores (tier 5) but estimated at 10 or 2 cores, giving ~5 and ~4.
        assertEquals("~5", tier("Qualcomm", "Adreno (TM) 330", 10));
        assertEquals("~4", tier("Qualcomm", "Adreno (TM) 330", 2));
        assertEquals("6", tier("Qualcomm", "Adreno (TM) 630", 8));
        assertEquals("7", tier("Qualcomm", "Adreno (TM) 650", 8));
        // Unknown Adreno models fall back to estimates: ~1 for the 203 and ~2 for the 999.
        assertEquals("~1", tier("Qualcomm", "Adreno (TM) 203", 2));
        assertEquals("~2", tier("Qualcomm", "Adreno (TM) 999", 2));
    }

    @Test
    public void maliTegraVivanteAndVideoCore() {
        assertEquals("~2", tier("ARM", "Mali-400 MP", 3));
        assertEquals("4", tier("ARM", "Mali-400 MP", 4));
        assertEquals("7", tier("ARM", "Mali-G78", 8));
        assertEquals("~5", tier("ARM", "Mali-G71", 4));
        assertEquals("~3", tier("ARM", "Mali-T999", 3, 3, 1920, 1080));

        // Tegra tiers depend on model, ES version, cores and screen: the same "Tegra 3" gives tier
        // 1 at 1280×800 with 2 cores but ~2 at 800×480 with 1 core.
        assertEquals("6", tier("NVIDIA Corporation", "NVIDIA Tegra K1-64", 2));
        assertEquals("~6", tier("NVIDIA Corporation", "NVIDIA Tegra X1", 8));
        assertEquals("~5", tier("NVIDIA Corporation", "NVIDIA Tegra K1", 3));
        assertEquals("5", tier("NVIDIA Corporation", "NVIDIA Tegra", 3, 2, 1920, 1080));
        assertEquals("1", tier("NVIDIA Corporation", "NVIDIA Tegra 3", 2, 2, 1280, 800));
        assertEquals("2", tier("NVIDIA Corporation", "ULP GeForce", 2, 2, 800, 480));
        assertEquals("~2", tier("NVIDIA Corporation", "NVIDIA Tegra 3", 2, 1, 800, 480));

        // Vivante and VideoCore entries are either exact or estimated, depending on the model
        // named.
        assertEquals("1", tier("Vivante Corporation", "Vivante GC1000", 3));
        assertEquals("~1", tier("Vivante Corporation", "Vivante GC7000UL", 2));
        assertEquals("~1", tier("Vivante Corporation", "Vivante GC400", 4));
        assertEquals("2", tier("Broadcom", "VideoCore IV HW", 2));
        assertEquals("~1", tier("Broadcom", "VideoCore VI", 4));
    }
}
