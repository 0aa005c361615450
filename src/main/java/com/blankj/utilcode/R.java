package com.blankj.utilcode;

public final class R {

  private R() {
  }

  public static final class drawable {

    public static final int utils_toast_bg = 2131230987;

    private drawable() {
    }
  }

  public static final class id {

    public static final int utvBottomIconView = 2131362495;

    public static final int utvLeftIconView = 2131362496;

    public static final int utvRightIconView = 2131362497;

    public static final int utvTopIconView = 2131362498;

    private id() {
    }
  }

  public static final class layout {

    public static final int utils_toast_view = 2131558579;

    private layout() {
    }
  }
}
