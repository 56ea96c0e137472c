package unnamed;

import javax.microedition.lcdui.Font;

/** Fonts, line metrics and the text colour palette shared by every screen. */
public final class Style {
    public static Font fontNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontTitle = fontLarge;
    public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = fontNormal.getHeight();
    /** Width of one CJK character in fontNormal. */
    public static int charWidth = fontNormal.charWidth('\u5bbd');
    /** Text colours by GameData.textStyles colour index (0 is white; CGame handles it itself). */
    public static int[] colors = {0xFFFFFF, 0xFFFF00, 0xFF4040, 0x40FF40, 0x00FFFF, 0xFF9900};
    /** Text height in pixels by style (style 0 is 20; CGame.getTextSize handles it itself). */
    public static int[] textSizes = {20, fontNormal.getHeight(), fontBold.getHeight(), fontLarge.getHeight()};
}
