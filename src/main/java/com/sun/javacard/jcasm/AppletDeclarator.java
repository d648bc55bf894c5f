package com.sun.javacard.jcasm;

/**
 * An applet of a package: its AID and class, whose install method the
 * linker finds.
 */
public class AppletDeclarator {
  protected Aid aid;
  protected String className;
  protected JCMethod install;

  /** @param className the full class name */
  public AppletDeclarator(Aid aid, String className) {
    this.aid = aid;
    this.className = className;
  }

  public String getName() {
    return className;
  }

  public Aid getAid() {
    return aid;
  }

  /** @return the install([BSB)V method, once linked */
  public JCMethod resolve() {
    // Null until setResolved has been called.
    return install;
  }

  /**
   * Stores the install([BSB)V method of the class named by className.
   */
  public void setResolved(JCMethod install) {
    this.install = install;
  }
}
