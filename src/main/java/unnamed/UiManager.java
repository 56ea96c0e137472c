/*
 * Loads UI layout data and draws UI elements from it. The constructor reads a name table and then
 * per-page element records from /bin/uiform.bin. While uiObjects[0] is still empty, it also loads
 * resource 0 from /bin/uires.bin into two shared sprites. Each other method addresses an element
 * by page and index into uiData. Elements are drawn as sprite frames centred in their rectangle,
 * as text laid out by a per-element mode, or as horizontally scrolling labels, and each element
 * coordinate has offsetX or offsetY subtracted. All state is static, so a constructor call must
 * precede any drawing call.
 */
package unnamed;

import game.CGame;
import game.ImageLoader;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UiManager {
   /**
    * Subtracted from element coordinates. The constructor sets it to -49 and offsetY to -3, which
    * moves content 49 pixels right and 3 down.
    */
   public static int offsetX = 0;
   public static int offsetY = 0;
   private static short currentFrame;
   private static Loader loader;
   private static Sprite mainSprite;
   private static Loader[] uiObjects = new Loader[20];
   private static ImageSet[] images = new ImageSet[20];
   /**
    * Each uiData[page][element] holds 18 shorts. This class reads [2] as the draw gate (drawn when
    * >= 0), [3] as the frame, [9..12] as x, y, width and height, [13] as the value for
    * getTextSize, [14] as the text mode, [15] as the anchor and [16] as the group.
    */
   public static short[][][] uiData;
   /**
    * Vertical scroll for mode-1 text. It is reset to 0 whenever a different textId arrives.
    */
   public static int textScrollY;
   public static int lastText;
   private static Sprite altSprite;

   private static String[] strings;
   private static int activeId;
   /**
    * Horizontal shift for drawScrollingText. It is reset to 0 whenever setActivePage changes the
    * page.
    */
   private static int scrollOffset;
   private static short[][] indexTable;
   /**
    * Both delays start at 1500 in the static block. scrollDelay is the time after a new textId
    * before mode-1 text scrolls, and scrollDelayMs is the time after a page switch before labels
    * scroll.
    */
   private static int scrollDelay;
   private static long scrollDelayMs;
   private static long lastTickTime;
   private static long switchTime;

   public UiManager() {
      try {
         // Names are read before UI data because both sit in the same stream in that order. An
         // exception leaves uiData partly filled or null and is only printed.
         DataInputStream stream = new DataInputStream(ImageLoader.openStream("/bin/uiform.bin"));
         readNames(stream);
         readUiData(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Because of this guard, the sprite resources load once even if UiManager is constructed
      // again, while uiform data and the offsets are reloaded each time.
      if (uiObjects[0] == null) {
         loader = new Loader();
         int[] ids = new int[]{0};
         Loader.load("/bin/uires.bin", ids, uiObjects, images);
         mainSprite = new Sprite(uiObjects[0], 0, 0, 0);
         altSprite = new Sprite(uiObjects[0], 0, 0, 0);
      }

      offsetX = -49;
      offsetY = -3;
   }

   public static short getLevelValue(int page, int index) {
      // Passes the element's [13] entry to CGame.getTextSize and narrows the result to short.
      return (short)CGame.getTextSize(uiData[page][index][13]);
   }

   public static void setActivePage(int id) {
      // Only a real change of page resets scrollOffset and restarts the delay. Repeating the same
      // id keeps the current scroll going.
      if (activeId != id) {
         activeId = id;
         scrollOffset = 0;
         switchTime = System.currentTimeMillis();
      }

   }

   public static void setVisibility(int page, int index, short value) {
         uiData[page][index][2] = value;
   }

   /**
    * Stream format: a short count, then for each entry a short length, that many shorts and a UTF
    * string.
    */
   private static void readNames(DataInputStream stream) throws IOException {
      short count = stream.readShort();
      strings = new String[count];
      indexTable = new short[count][];

      for(int i = 0; i < count; ++i) {
         short length = stream.readShort();
         indexTable[i] = new short[length];

         for(int j = 0; j < length; ++j) {
            indexTable[i][j] = stream.readShort();
         }

         strings[i] = stream.readUTF();
      }

   }

   public static void drawElement(Graphics g, int page, int index) {
      // Index -1 only prints a message. Any other element is drawn only when its [2] entry is >=
      // 0.
      if (index == -1) {
         System.out.println("ui数据已经被逻辑删除");//ui删除不显示
      } else if (uiData[page][index][2] >= 0) {
         currentFrame = uiData[page][index][3];
         short[] bounds = getBounds(page,index);
         // For example, x 10 and width 40 with offsetX -49 give a centre of 10 + 20 + 49 = 79.
         int centerX = bounds[0] + bounds[2] / 2 - offsetX;
         int centerY = bounds[1] + bounds[3] / 2 - offsetY;
         mainSprite.setX(centerX);
         mainSprite.setY(centerY);
         mainSprite.setAction(currentFrame);
         // Loader.currentImages is shared static state, set again before every update.
         Loader.currentImages = images;
         mainSprite.update();
         mainSprite.paint(g);
      }
   }

   /**
    * Mode [14] selects the layout. 0 fits the text into the rect, 1 draws wrapped text that
    * scrolls upward, and any other value draws one line at the layout anchor.
    */
   public static final void drawText(Graphics g, String text, int page, int index, int anchor, int color, int outlineColor, int textId) {
      short[] bounds = getBounds(page, index);
      short mode =
                  uiData[page][index][14];
      short[] position;
      switch(mode) {
      case 0:
         TextRenderer.drawInRect(g, text, new Rect(bounds[0] - offsetX, bounds[1] - offsetY, bounds[2], bounds[3]), color, outlineColor);
         break;
      case 1:
         if (lastText != textId) {
            textScrollY = 0;
            lastText = textId;
            lastTickTime = System.currentTimeMillis();
         }

         int textHeight = TextRenderer.drawWrapped(g, text, textScrollY, bounds[0] - offsetX, bounds[1] - offsetY, bounds[2], bounds[3], anchor, color, outlineColor);
         // Scrolling starts only scrollDelay ms after the text changed, and only when the wrapped
         // height exceeds the rect height. After that the text moves up one pixel per call.
         if (System.currentTimeMillis() - lastTickTime >= scrollDelay && textHeight > bounds[3]) {
            --textScrollY;
         }

         // Once the text has passed fully above the top, it restarts from the bottom edge. For
         // example, with height 120 and a box of 80, it jumps to 80 after reaching -121.
         if (-textScrollY > textHeight) {
            textScrollY = bounds[3];
         }
         break;
      default:
         position = TextRenderer.layout(getBounds(page, index), anchor, true);
         int x = position[0];
         int y = position[1];
         // A negative outlineColor skips the outline. Otherwise the outline is drawn offset one
         // pixel in four directions before the main text.
         if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
         }

         g.setColor(color);
         g.drawString(text, x, y, anchor);
      }

   }

   /**
    * Only the label whose id equals activeId scrolls. It must also wait scrollDelayMs since the
    * page switch, and its estimated width must exceed rect.width.
    */
   public static void drawScrollingText(Graphics g, String text, Rect rect, int mode, int id) {
      if (text != null && text != "") {
         boolean scrolling = false;
         if (id == activeId && System.currentTimeMillis() - switchTime >= scrollDelayMs) {
            // Width is estimated as the width of one wide character times the string length, not
            // measured.
            int textWidth = g.getFont().stringWidth("宽") * text.length();
            if (textWidth > rect.width) {
               scrolling = true;
            }
         }

         int shift = 0;
         if (scrolling) {
            shift = scrollOffset;
         }

         // The clip is 3 pixels narrower than the rect, and the text is anchored bottom-left at
         // the rect's bottom edge.
         g.setClip(rect.x, rect.y, rect.width - 3, rect.height);
         g.setColor(0);
         g.drawString(text, rect.x - shift, rect.y + rect.height, Graphics.BOTTOM | Graphics.LEFT);
         if (scrolling) {
            scrollOffset += 3;
            // For example, with a measured width of 100 the limit is 92. The offset grows by 3 to
            // 93 and then jumps to -rect.width, so the text re-enters from the right.
            int limit = g.getFont().stringWidth(text) - 8;
            if (scrollOffset > limit) {
               scrollOffset = (short)(-rect.width);
            }
         }

      }
   }

   public static short[] getBounds(int page, int index) {
      short[] bounds = new short[4];
      // Returns a new array copied from entries [9..12], so callers can change it without touching
      // uiData.
      System.arraycopy(uiData[page][index], 9, bounds, 0, 4);
      return bounds;
   }

   public static short getAnchor(int page, int index) {
      return uiData[page][index][15];
   }

   public static void setFrame(int page, int index, short frame) {
      uiData[page][index][3] = frame;
   }

   /**
    * Stream format: a short page count, then for each page a short element count followed by 18
    * shorts per element.
    */
   private static void readUiData(DataInputStream stream) throws IOException {
      short pageCount = stream.readShort();
      uiData = new short[pageCount][][];

      for(int i = 0; i < pageCount; ++i) {
         short elementCount = stream.readShort();
         uiData[i] = new short[elementCount][];

         for(int j = 0; j < elementCount; ++j) {
            uiData[i][j] = new short[18];

            for(int k = 0; k < 18; ++k) {
               uiData[i][j][k] = stream.readShort();
            }
         }
      }

   }

   /**
    * Uses the element's group [16] as the action of the second sprite and draws nothing when the
    * group is negative. Unlike drawElement, which sets the action on every call, this calls
    * setAction only when the group differs from the sprite's current action.
    */
   public static void drawAnimated(Graphics g, int page, int index) {
      currentFrame = getGroup(page, index);

      if (currentFrame >= 0) {
         short[] bounds = getBounds(page, index);
         int centerX = bounds[0] + bounds[2] / 2 - offsetX;
         int centerY = bounds[1] + bounds[3] / 2 - offsetY;
         altSprite.setX(centerX);
         altSprite.setY(centerY);
         if (altSprite.action != currentFrame) {
               altSprite.setAction(currentFrame);
         }

         Loader.currentImages = images;
         altSprite.update();
         altSprite.paint(g);
      }

   }

   public static short getGroup(int page, int index) {
      return uiData[page][index][16];
   }

   static {
	   textScrollY = 0;
	   lastText = 0;
	   scrollDelay = 1500;
	   scrollDelayMs = 1500L;
   }
}
