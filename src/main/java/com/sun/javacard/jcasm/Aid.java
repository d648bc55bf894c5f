package com.sun.javacard.jcasm;

/**
 * The AID class uniquely identifies a package container.
 */
public class Aid {

  protected byte[] aid;

  /**
   * Creates an AID from the given AID bytes, which must be 5 to 16 bytes long.
   */
  public Aid(byte[] aidBytes) {
    Assert.PreCondition(aidBytes != null, "aid != null");
    // The minimum of 5 bytes lets ridEquals read the first five bytes of any Aid without bounds
    // checks.
    Assert.PreCondition(aidBytes.length >= 0x05
        && aidBytes.length <= 0x10, "aid.length");

    // The array is kept without copying, so later changes by the caller alter this AID and its
    // hash code.
    this.aid = aidBytes;
  }

  /**
   * Returns the size of this AID.
   */
  public int getSize() {
    return aid.length;
  }

  /**
   * Returns a copy of the underlying AID data.
   */
  public byte[] toByteArray() {
    return aid.clone();
  }

  /**
   * Determines whether the specified object is equal to this AID.
   */
  public boolean equals(Object o) {
    if (!(o instanceof Aid)) {
      return false;
    }
    if (((Aid) o).aid.length != aid.length) {
      return false;
    }
    for (int i = 0; i < aid.length; i++) {
      if (((Aid) o).aid[i] != aid[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Determines whether only the RID component of the given AID matches this
   * AID's.
   */
  public boolean ridEquals(Aid o) {
    for (int i = 0; i < 5; i++) {
      if (o.aid[i] != aid[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns a hashcode for this AID.
   */
  public int hashCode() {
    // This is the sum of signed bytes, so equal AIDs hash equally. AIDs that differ only in byte
    // order collide.
    int x = 0x111755;
    for (int i = 0; i < this.aid.length; i++) {
      x += this.aid[i];
    }
    return x;
  }

  /**
   * Returns a string representation of this AID.
   */
  public String toString() {
    return Msg.toHexString(aid);
  }

}
