package ru.noties.markwon.image.okhttp;

public final class R {
  private R() {}

  public static final class id {
    public static final int markwon_drawables_scheduler = 0x7f0a04e5;

    private id() {}
  }
}
