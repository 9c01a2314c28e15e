/*
 * Gathers host facts once: a normalized OS name and architecture, the OS version, the user name
 * and a MAC address. They are cached in an immutable Snapshot that every static getter reads.
 * snapshot() builds it lazily with double-checked locking on a volatile field. Collection does not
 * throw: property reads and the interface scan fall back to "unknown" or "" when a value is absent
 * or an error occurs.
 */
package com.obvitec.aiem.sdk;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

/**
 * Collect system info (os / os_version / arch / mac_address / username).
 * Result is cached after the first call.
 */
@Slf4j
public final class SystemInfo {

    /**
     * volatile lets the unlocked read in snapshot() see a value published by another thread.
     */
    private static volatile Snapshot cached;

    private SystemInfo() {
    }

    public static Snapshot snapshot() {
        Snapshot s = cached;
        if (s == null) {
            synchronized (SystemInfo.class) {
                // Re-checked under the lock so two threads racing past the first null check
                // collect only once.
                if (cached == null) {
                    cached = collect();
                }
                // Read inside the lock so the value returned is the one stored, whichever thread
                // collected it.
                s = cached;
            }
        }
        return s;
    }

    public static String getOs() {
        return snapshot().os;
    }

    public static String getOsVersion() {
        return snapshot().osVersion;
    }

    public static String getArch() {
        return snapshot().arch;
    }

    public static String getMacAddress() {
        return snapshot().macAddress;
    }

    public static String getUsername() {
        return snapshot().username;
    }

    private static Snapshot collect() {
        String os = normalizeOs(safeProp("os.name"));
        // os.version falls back to "unknown", while user.name falls back to "", as does the MAC
        // address.
        String osVersion = firstNonEmpty(safeProp("os.version"), "unknown");
        String arch = normalizeArch(safeProp("os.arch"));
        String username = firstNonEmpty(safeProp("user.name"), "");
        String macAddress = firstNonLoopbackMac();

        return new Snapshot(os, osVersion, arch, macAddress, username);
    }

    /**
     * Map JVM os.name to linux / darwin / windows / android / unknown.
     */
    private static String normalizeOs(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "unknown";
        }
        String s = raw.toLowerCase(Locale.ROOT);
        // Checked before "mac" and "windows", so any name containing "linux" is resolved here.
        if (s.contains("linux")) {
            // Dalvik/ART surfaces os.name=Linux; treat android via java.vm.vendor hint.
            String vm = safeProp("java.vm.vendor");
            // E.g. os.name "Linux" with a java.vm.vendor containing "Android" gives "android";
            // other vendors give "linux".
            if (vm != null && vm.toLowerCase(Locale.ROOT).contains("android")) {
                return "android";
            }
            return "linux";
        }
        // "Mac OS X" lowercased contains "mac" and gives "darwin"; a name matching none of the
        // checks, such as "SunOS", gives "unknown".
        if (s.contains("mac") || s.contains("darwin")) {
            return "darwin";
        }
        if (s.contains("windows")) {
            return "windows";
        }
        return "unknown";
    }

    /**
     * Map JVM os.arch to x86_64 / aarch64 / arm / x86; other values are returned as-is (lowercased).
     */
    private static String normalizeArch(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "unknown";
        }
        String s = raw.toLowerCase(Locale.ROOT);
        // Cases are compared after lowercasing, e.g. "AMD64" becomes "amd64" and maps to "x86_64";
        // "ppc64le" falls through unchanged.
        switch (s) {
            case "x86_64":
            case "amd64":
                return "x86_64";
            case "aarch64":
            case "arm64":
                return "aarch64";
            case "arm":
            case "armv7l":
            case "armv7":
                return "arm";
            case "x86":
            case "i386":
            case "i686":
                return "x86";
            default:
                return s;
        }
    }

    /**
     * MAC of the local host's interface, else of the first up, non-loopback, non-virtual interface;
     * lowercase hex with ':' separator; returns "" when missing.
     */
    private static String firstNonLoopbackMac() {
        try {
            NetworkInterface preferred = null;
            // A failure resolving the local host is swallowed here so the interface scan below
            // still runs.
            try {
                InetAddress local = InetAddress.getLocalHost();
                preferred = NetworkInterface.getByInetAddress(local);
            } catch (Exception ignore) {
            }
            // The preferred interface skips the up, loopback and virtual checks applied in the
            // scan below; an empty hardware address falls through to that scan.
            if (preferred != null) {
                String mac = formatMac(preferred.getHardwareAddress());
                if (!mac.isEmpty()) {
                    return mac;
                }
            }

            // Enumeration order decides which qualifying interface wins; the first with a
            // non-empty address is returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                String mac = formatMac(ni.getHardwareAddress());
                if (!mac.isEmpty()) {
                    return mac;
                }
            }
        } catch (Throwable t) {
            log.debug("SystemInfo firstNonLoopbackMac fail: {}", t.getMessage());
        }
        return "";
    }

    private static String formatMac(byte[] raw) {
        if (raw == null || raw.length == 0) {
            return "";
        }
        // Three characters per byte cover two hex digits and a separator.
        StringBuilder sb = new StringBuilder(raw.length * 3);
        for (int i = 0; i < raw.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // Masking maps a negative byte into 0..255, so (byte) 0xAB prints "ab" rather than a
            // sign-extended value; the bytes {0x0A, 0xAB} give "0a:ab".
            sb.append(String.format(Locale.ROOT, "%02x", raw[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * A property read that throws, such as a SecurityException under a security manager, gives
     * null, which callers treat like a missing property.
     */
    private static String safeProp(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String firstNonEmpty(String v, String fallback) {
        return (v == null || v.isEmpty()) ? fallback : v;
    }

    /**
     * Immutable result: all fields are final and set only through the package-private constructor.
     */
    public static final class Snapshot {
        public final String os;
        public final String osVersion;
        public final String arch;
        public final String macAddress;
        public final String username;

        Snapshot(String os, String osVersion, String arch, String macAddress, String username) {
            this.os = os;
            this.osVersion = osVersion;
            this.arch = arch;
            this.macAddress = macAddress;
            this.username = username;
        }

        @Override
        public String toString() {
            return "SystemInfo{os=" + os
                + ", osVersion=" + osVersion
                + ", arch=" + arch
                + ", macAddress=" + macAddress
                + ", username=" + username + "}";
        }
    }
}
