/*
 * Stand-in for Savant's org.savantbuild.dep.domain.Version (Savant is not served by any registry). Only what the
 * project calls: parsing "major.minor.patch", comparing and printing.
 */
package org.savantbuild.dep.domain;

/**
 * A version of the form {@code major.minor.patch}, such as {@code 1.2.3}.
 */
public class Version implements Comparable<Version> {
  private final int major;

  private final int minor;

  private final int patch;

  /**
   * Parses a version.
   *
   * @param version The version, such as {@code 1.2.3}.
   * @throws IllegalArgumentException When the text is not three dot-separated numbers.
   */
  public Version(String version) {
    if (version == null || !version.trim().matches("\\d+\\.\\d+\\.\\d+")) {
      throw new IllegalArgumentException("Invalid version [" + version + "]");
    }

    String[] parts = version.trim().split("\\.");
    this.major = Integer.parseInt(parts[0]);
    this.minor = Integer.parseInt(parts[1]);
    this.patch = Integer.parseInt(parts[2]);
  }

  /**
   * Compares by major, then minor, then patch number.
   */
  @Override
  public int compareTo(Version o) {
    int result = Integer.compare(major, o.major);
    if (result == 0) {
      result = Integer.compare(minor, o.minor);
    }
    return result == 0 ? Integer.compare(patch, o.patch) : result;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + patch;
  }
}
