package app.moregame;

/**
 * Cell size used for text layout, taken from GfxUtil.font.
 */
public interface Metrics {
  // size of one character of GfxUtil.font
  int CHAR_WIDTH = GfxUtil. SAMPLE_WIDTH;
  int CHAR_HEIGHT = GfxUtil.FONT_HEIGHT;
}
