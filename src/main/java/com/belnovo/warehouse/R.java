package com.belnovo.warehouse;

public final class R {
  public static final class drawable {
    public static final int ic_144 = 2130771968;
    public static final int ic_192 = 2130771969;
    public static final int ic_48 = 2130771970;
    public static final int ic_72 = 2130771971;
    public static final int ic_96 = 2130771972;
    public static final int ic_launcher = 2130771973;
  }
}
