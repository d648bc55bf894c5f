package com.sun.javacard.jcasm;

/**
 * A remote method of a remote class. Remote classes are not supported, so
 * no class has one.
 */
public class RemoteMethodInfo {
  /**
   * Public fields, set directly; no constructor checks them.
   */
  public int methodSigOffset;
  public short remoteMethodHash;
  public byte flagAndToken;
  public String methodNameAndDesc;
}
