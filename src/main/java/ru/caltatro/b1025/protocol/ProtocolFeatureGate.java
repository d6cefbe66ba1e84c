/*
 * Boolean.getBoolean reads the property on every call and matches "true" regardless of case, so a
 * property set at runtime takes effect at the next check.
 */
package ru.caltatro.b1025.protocol;

/** Feature switches; each is off unless its Java system property is "true". */
public final class ProtocolFeatureGate {
    private ProtocolFeatureGate() {}

    /**
     * The only switch visible outside the protocol package.
     */
    public static boolean isEnabled() {
        return Boolean.getBoolean("b1025.protocol");
    }

    static boolean isTechnicalReportPagerEnabled() {
        return Boolean.getBoolean("b1025.protocol.pager");
    }

    static boolean isTechnicalAggregateHandoffEnabled() {
        return Boolean.getBoolean("b1025.protocol.aggregate");
    }

    static boolean isSyntheticReadablePreviewEnabled() {
        return Boolean.getBoolean("b1025.protocol.syntheticPreview");
    }

    static boolean isPreregisteredSessionEnabled() {
        return Boolean.getBoolean("b1025.protocol.preregistered");
    }
}
