package com.tormelin;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int web_view = 2131233088;
  }

  public static final class layout {
    private layout() {}

    public static int tormelin = 2131427456;
  }

  public static final class style {
    private style() {}

    public static int tormelin_theme = 2131821000;
  }
}
