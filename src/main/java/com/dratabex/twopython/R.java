package com.dratabex.twopython;

public final class R {
  private R(){}
  public static final class mipmap { public static int ic_launcher=0x7f020000; private mipmap(){} }
  public static final class drawable { public static int icon=0x7f010000; public static int logo_launcher=0x7f010001; private drawable(){} }
}
