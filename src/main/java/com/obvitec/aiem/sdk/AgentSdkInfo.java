/*
 * Holds the language tag and the SDK version, read once from the package's implementation version
 * and falling back to "unknown" when it is absent, empty or unreadable.
 */
package com.obvitec.aiem.sdk;

/**
 * Internal constants (no Lombok, no heavy dependencies).
 */
public final class AgentSdkInfo {

    public static final String LANGUAGE = "java";
    public static final String VERSION;

    static {
        String v = null;
        try {
            Package pkg = AgentSdkInfo.class.getPackage();
            if (pkg != null) {
                v = pkg.getImplementationVersion();
            }
        } catch (Throwable ignore) {
        }
        VERSION = (v != null && !v.isEmpty()) ? v : "unknown";
    }

    private AgentSdkInfo() {
    }
}
