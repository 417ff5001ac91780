/*
 * Defines an enum-like GEnum subtype with a single constant, whose ordinal comes from a static
 * counter.
 */
package com.seldetia.platform.configuration.protocol.types;

import com.seldetia.platform.commons.GEnum;

public class CfgMaxEnumType extends GEnum {
  private static int counter = 0;

  private CfgMaxEnumType(String name) {
    this(name, counter++);
  }

  private CfgMaxEnumType(String name, int ordinal) {
    super(ordinal, name, CfgMaxEnumType.class);
    counter = ordinal + 1;
  }

  /**
   * Static initializers run in textual order, so counter is already 0 here. This constant gets
   * ordinal 0 and counter becomes 1.
   */
  public final static CfgMaxEnumType CfgMaxEnumType = new CfgMaxEnumType("CfgMaxEnumType");
}
