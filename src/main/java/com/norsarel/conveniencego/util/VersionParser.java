/*
 * Splits a version string once and keeps its numbers in final fields. It gives back the three-part
 * name and the build, which is 0 when the string has no fourth part.
 */
package com.norsarel.conveniencego.util;

/**
 * Reads a version string "major.minor.patch[.build]".
 */
public class VersionParser {

    private final int major;
    private final int minor;
    private final int patch;
    private final int build;

    private VersionParser(int major, int minor, int patch, int build) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
    }

    /**
     * Throws NumberFormatException or IllegalArgumentException for anything else than three or
     * four dot-separated numbers.
     */
    public static VersionParser parse(String version) {
        String[] parts = version.split("\\.");
        if (parts.length < 3 || parts.length > 4) {
            throw new IllegalArgumentException("Bad version " + version);
        }
        return new VersionParser(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
            (parts.length == 4) ? Integer.parseInt(parts[3]) : 0);
    }

    /**
     * "major.minor.patch", without the build number.
     */
    public String getVersionName() {
        return major + "." + minor + "." + patch;
    }

    public int getBuild() {
        return build;
    }
}
