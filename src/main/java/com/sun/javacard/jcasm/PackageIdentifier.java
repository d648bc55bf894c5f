package com.sun.javacard.jcasm;

/**
 * A package as others know it: name, AID and version. Two are equal when
 * their AIDs are.
 */
public class PackageIdentifier {
  protected String name;
  protected Aid aid;
  protected int major;
  protected int minor;

  public PackageIdentifier(String name, Aid aid, int major, int minor) {
    this.name = name;
    this.aid = aid;
    this.major = major;
    this.minor = minor;
  }

  public String getName() {
    return name;
  }

  public Aid getAid() {
    return aid;
  }

  public int getMajorVersion() {
    return major;
  }

  public int getMinorVersion() {
    return minor;
  }

  public boolean equals(Object o) {
    // Name and version are ignored, so the same AID with another version compares equal. aid must
    // not be null.
    return o instanceof PackageIdentifier && aid.equals(((PackageIdentifier) o).aid);
  }

  public int hashCode() {
    // Hashes the AID alone, so it agrees with equals.
    return aid.hashCode();
  }

  public String toString() {
    return name + " " + aid + " " + major + "." + minor;
  }
}
