/*
 * Turns outside branding strings into checked opaque colors and a logo address, then derives a
 * whole UI palette from the background and button colors. mix, luminance and contrast are shared
 * helpers that palette() combines to pick readable text and shaded panel, chip, line and selection
 * tones.
 */
package com.torlafen.plus;

final class Branding {
  static final int DEFAULT_BACKGROUND = 0xffe9edf2;
  static final int DEFAULT_BUTTON = 0xffff7a1a;

  int background = DEFAULT_BACKGROUND;
  int button = DEFAULT_BUTTON;
  String logo = "";

  static final class Palette {
    int background;
    int button;
    int buttonText;
    int ink;
    int muted;
    int panel;
    int chip;
    int line;
    int select;
  }

  /**
   * Accepts exactly six hex digits, with an optional leading # and surrounding spaces. Null,
   * three-digit and eight-digit forms all return fallback. Example: " #1A2B3C" becomes 0xff1a2b3c.
   */
  static int parseColor(String value, int fallback) {
    if (value == null) return fallback;
    String hex = value.trim();
    if (hex.startsWith("#")) hex = hex.substring(1);
    if (!hex.matches("^[0-9a-fA-F]{6}$")) return fallback;

    return 0xff000000 | Integer.parseInt(hex, 16);
  }

  static Branding of(String background, String button, String logo) {
    Branding branding = new Branding();

    branding.background = parseColor(background, DEFAULT_BACKGROUND);
    branding.button = parseColor(button, DEFAULT_BUTTON);
    // The logo is kept only when it is an https address of at most 500 characters; otherwise it is
    // empty.
    branding.logo = (logo != null && logo.startsWith("https://") && logo.length() <= 500) ? logo : "";

    return branding;
  }

  /**
   * Blends each RGB channel linearly, where amount 0 gives from and 1 gives to. Input alpha is
   * dropped and the result is opaque. Example: halfway between 0xff000000 and 0xffffffff each
   * channel is round(127.5) = 128.
   */
  static int mix(int from, int to, float amount) {
    float inverse = 1f - amount;
    int red = Math.round(((from >> 16) & 0xff) * inverse + ((to >> 16) & 0xff) * amount);
    int green = Math.round(((from >> 8) & 0xff) * inverse + ((to >> 8) & 0xff) * amount);
    int blue = Math.round((from & 0xff) * inverse + (to & 0xff) * amount);

    return 0xff000000 | (red << 16) | (green << 8) | blue;
  }

  private static double channel(int value) {
    double c = value / 255.0;
    return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
  }

  static double luminance(int color) {
    return 0.2126 * channel((color >> 16) & 0xff)
      + 0.7152 * channel((color >> 8) & 0xff)
      + 0.0722 * channel(color & 0xff);
  }

  /**
   * Lighter luminance over darker, each offset by 0.05, so the ratio runs from 1 for equal colors
   * to 21.
   */
  static double contrast(int a, int b) {
    double high = Math.max(luminance(a), luminance(b));
    double low = Math.min(luminance(a), luminance(b));
    return (high + 0.05) / (low + 0.05);
  }

  static boolean dark(int color) {
    return luminance(color) < 0.18;
  }

  /**
   * On a tie, 0xff1b2a41 is chosen.
   */
  static int textOn(int color) {
    return contrast(color, 0xff1b2a41) >= contrast(color, 0xffffffff) ? 0xff1b2a41 : 0xffffffff;
  }

  Palette palette() {
    Palette palette = new Palette();
    // A luminance below 0.18 counts as dark and gets light ink. The panel is lifted toward white
    // in both cases; chip and line go lighter on dark backgrounds and darker on light ones.
    boolean dark = dark(background);

    palette.background = background;
    palette.button = button;
    palette.buttonText = textOn(button);
    palette.ink = dark ? 0xfff2f6fb : 0xff1b2a41;
    palette.panel = mix(background, 0xffffffff, dark ? 0.08f : 0.62f);
    palette.chip = dark ? mix(background, 0xffffffff, 0.14f) : mix(background, 0xff000000, 0.06f);
    palette.line = dark ? mix(background, 0xffffffff, 0.24f) : mix(background, 0xff000000, 0.14f);
    palette.muted = mix(palette.ink, background, dark ? 0.30f : 0.34f);
    palette.select = mix(button, background, 0.80f);

    return palette;
  }
}
