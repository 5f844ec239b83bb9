package csdk.glucentralservices.devicetiers;

/**
 * A quality tier as DeviceTiers picks it: the tier number, and whether it is a fallback estimate.
 */
public class DeviceTier {
    public final int tier;
    public final boolean fallback;

    public DeviceTier(int tier) {
        this(tier, false);
    }

    public DeviceTier(int tier, boolean fallback) {
        this.tier = tier;
        this.fallback = fallback;
    }

    @Override
    public String toString() {
        return "DeviceTier{tier=" + tier + ", fallback=" + fallback + "}";
    }
}
