package csdk.glucentralservices.devicetiers;

/**
 * A quality tier as DeviceTiers picks it: the tier number, and whether it is only an estimate.
 */
public class DeviceTier {
    public final int tier;
    public final boolean isEstimate;

    public DeviceTier(int tier) {
        this(tier, false);
    }

    public DeviceTier(int tier, boolean isEstimate) {
        this.tier = tier;
        this.isEstimate = isEstimate;
    }

    @Override
    public String toString() {
        return "DeviceTier{tier=" + tier + ", isEstimate=" + isEstimate + "}";
    }
}
