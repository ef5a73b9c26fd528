/*
 * Lays out a tagged message one line at a time and paints it. wrap walks the message from a start
 * index and turns style escapes, {tag} pictures and plain characters into a tab-separated encoded
 * string. While doing so it measures lineWidth and lineHeight against a width limit and returns
 * where the next line begins. draw splits encoded on tabs, picks an action from each segment's
 * first character to set colors or paint text, images, icons, signs and items, and advances the
 * scroll state between calls. wrap must run before draw, because draw reads encoded, lineWidth and
 * lineHeight, and wrap resets scrolling.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichText {
  public int channelMark = -1000, allChannelMark = -1000;
  
  /** Scroll state */
  public int scrollTick = 0, scrollX = 0;
  
  /** Width of the encoded line */
  public int lineWidth = 0;
  
  /** Width used for the text clip while scrolling */
  public int totalWidth;
  
  /** Height of the encoded line */
  public int lineHeight = 0;
  
  /** The characters displayed at last change */
  public String encoded, plain, value;
  
  /** The style of last encoded string */
  public static char currentStyle;
  
  /** Colors for color codes. */
  public static int[] PALETTE = {
    0x000000, 0xFF0018, 0xFF7E00, 0x03B903, 0x30D0FF, 
    0x970072, 0xFF00B4, 0x0000A0, 0x9C0000, 0xFFFFFF
  };
  
  /** Convert a digit character to its palette color */
  private static int colorOf (final int colorCode) {
    // Only '0' to '9' index PALETTE, so '3' gives 0x03B903; any other code falls back to black.
    if (colorCode >= '0' && colorCode <= '9') return PALETTE [colorCode - '0'];
    return 0; // Default color is black
  }
  
  /** Encodes the message from index into one line no wider than width; returns where the next line starts */
  public final int wrap (final String message, 
      final int index, 
      final int width, 
      final char theme, 
      final char autoColor) {
    final int msgLen = message.length ();
    final StringBuffer buffer = new StringBuffer (message.length () - index + 1);
    final StringBuffer rawBuilder = new StringBuffer (msgLen);
    // Style
    buffer.append ((char) 0x1B);
    // Each encoded line opens with an escape segment for theme, so draw takes its first color from
    // theme rather than from its currentForeground argument.
    buffer.append (theme);
    buffer.append ('\t');
    int messagePos = index;
    scrollTick = 0;
    scrollX = 0;
    final Font font = GameContext.font;
    lineWidth = 0;
    encoded = "";
    // Pictures taller than this raise lineHeight below, so the line grows to its tallest item.
    lineHeight =  GameContext.fontHeight + 2; // Default height is one line of text
    currentStyle = theme;
    while (messagePos < message.length ()) {
      char ch = message.charAt (messagePos);
      // An escape as the last character is dropped; otherwise the next character becomes a style
      // segment and the new currentStyle.
      if (ch == 0x1B) {
        messagePos ++;
        if (messagePos < message.length ()) {
          buffer.append ('\t');
          buffer.append ((char) 0x1B);
          ch = message.charAt (messagePos);
          // 'a' selects the automatic color
          if (ch == 'a') ch = autoColor;
          
          buffer.append (ch);
          buffer.append ('\t');
          currentStyle = ch;
        }
      } else if (ch == '{') {
        
        rawBuilder.append (ch);
        // The search starts at the '{' itself, so a found '}' is always past messagePos; "{}" has
        // no tag and is skipped with nothing drawn.
        final int closeTagPos = message.indexOf ('}', messagePos);
        if (closeTagPos > messagePos) {
          String tag, segment;
          if (closeTagPos > messagePos + 1) {// Not an empty expression
            tag = message.substring (messagePos + 1, closeTagPos);
            
            rawBuilder.append (tag);
            rawBuilder.append ('}');
            
            segment = null;
            
            int picWidth = 16, picHeight = 16;
            
            // The first character of the tag picks the kind: '@' is hidden, '`' is a cached image,
            // '.' is an item, and anything else is looked up among icon names, then sign names.
            if (tag.startsWith ("@")) {
              // Not displayed
              segment = null;
            } else if (tag.startsWith ("`")) {
              tag = tag.substring (1);
              final Image picture = (Image) GameContext.imageCache.get (tag);
              if (picture != null) {
                segment = (char) 3 + tag;
                picWidth = picture.getWidth ();
                picHeight = picture.getHeight ();
              } else {
                segment = null;
              }
            } else if (tag.startsWith (".")) {
              tag = tag.substring (1);
              // Items reserve a 24 by 24 box, and a loaded frame replaces only the width.
              picWidth = 24;
              picHeight = 24;
              segment = (char) 4 + tag;
              final FrameImage frame = BattlePerson.loadEntry (tag);
              if (frame != null) {
                picWidth = frame.width;
              }
            } else {
              int iconIndex, signIndex;
              // Find it
              segment = null;
              for (iconIndex = 0; iconIndex < GameContext.iconNames.length; iconIndex ++) {
                if (tag.equals (GameContext.iconNames [iconIndex])) {
                  // iconIndex stops below the array length on a match, which is what keeps the
                  // signNames search from running.
                  segment = (char) 1 + Integer.toString (iconIndex);
                  break;
                }
              }
              if (iconIndex >= GameContext.iconNames.length) {
                for (signIndex = 0; signIndex < GameContext.signNames.length; signIndex ++) {
                  if (tag.equals (GameContext.signNames [signIndex])) {
                    segment = (char) 2 + Integer.toString (signIndex);
                    // Sign entries use a 10 by 10 box; emoticons keep the 16 by 16 default.
                    picWidth = 10;
                    picHeight = 10;
                    break;
                  }
                }
              }
            }
            
            if (segment != null) {
              // A picture that does not fit ends the line before messagePos moves, so the returned
              // index still points at its '{' and the next line starts with that tag. For example,
              // with width 100 and lineWidth 90, a 16-wide emoticon breaks the line. The lineWidth
              // != 0 test lets an oversized picture still take an empty line.
              if (lineWidth + picWidth > width && lineWidth != 0) {
                break; // No room left on this line
              }
              buffer.append ('\t');
              buffer.append (segment);
              buffer.append ('\t');
              lineWidth += picWidth;
              if (lineHeight < picHeight) lineHeight = picHeight;
            }
            
          } // End if (not empty expression)
          // Setting messagePos to the '}' lets the loop's increment step past the tag; hidden tags
          // and unknown names vanish without taking width.
          messagePos = closeTagPos;
        } else {
          // No "}"
          messagePos = message.length ();
        }
        
      } else if (ch == 0x18) {
        // The remainder, 0x18 included, becomes one raw segment; draw stops when it reaches it, so
        // none of that text is painted, and returning msgLen ends the wrapping.
        buffer.append ('\t');
        buffer.append (message.substring (messagePos));
        messagePos = msgLen;
        break;
      } else if (ch == 0x14) {
        // 0x14 and 0x16 open a segment whose code and text characters follow through the
        // plain-character branch, so their widths count toward lineWidth. draw reads a fill color
        // at 1, outline colors at 2 to 5 and text from 6 for 0x14, and two blink colors and text
        // from 3 for 0x16.
        buffer.append ('\t');
        buffer.append ((char) 0x14);
      }  else if (ch == 0x16) {
        buffer.append ('\t');
        buffer.append ((char) 0x16);
      } else if (ch == 0x1A) {
        // Force line change
        messagePos += 1;
        break;
      } else {
        final int addWidth = font.charWidth (ch);
        // A character that does not fit is left unconsumed and becomes the first character of the
        // next line.
        if (lineWidth + addWidth > width) break;
        lineWidth += addWidth;
        buffer.append (ch);
        
        rawBuilder.append (ch);
      }
      messagePos ++;
    }
    // The closing tab ends the last segment; draw only handles text that is followed by a tab.
    buffer.append ('\t');
    
    encoded = buffer.toString ();
    
    plain = rawBuilder.toString ();
    
    return messagePos;
  }
  
  public boolean shadow = false;
  
  public final void draw (Graphics graphics, int currentForeground, int posX, final int posY,
      final boolean shouldScroll) {
    final int beginX = posX;
    // A zero totalWidth means no wider clip was set, so the clip matches the measured line.
    if (totalWidth == 0) totalWidth = lineWidth;
    // Parse encoded string
    posX += scrollX;
    int index = 0;
    int tabIndex;
    // Segments are separated by tabs
    while ((tabIndex = encoded.indexOf ('\t', index)) >= index) {
      if (tabIndex > index) { 
        final String segment = encoded.substring (index, tabIndex);
        final char beginChar = segment.charAt (0);
        if (beginChar == 0x1B) {
          // Set color
          currentForeground = colorOf (segment.charAt (1));
          
        } else if (beginChar == 3) {
          // Image
          if (GameContext.imageCache != null) {
            final Image picture = (Image) GameContext.imageCache.get (segment.substring (1));
            if (picture != null) {
              graphics.setClip (posX, posY, lineWidth, lineHeight);
              graphics.drawImage (picture, posX, posY + (lineHeight - picture.getHeight ()) / 2, Graphics.TOP | Graphics.LEFT);
              posX += picture.getWidth ();
            } else {
              // The notice is queued once: the segment is cut out of encoded, and setting tabIndex
              // to index makes the next index skip the tab that now sits there.
              GameContext.outgoingMessages.addElement ("<smg>因为网络原因，暂时无法获取照片。");
              // Reported once: the picture's segment is dropped from the line.
              encoded = encoded.substring (0, index) + encoded.substring (tabIndex);
              tabIndex = index;
            }
          }
        } else if (beginChar == 1) {
          // Emoticon
          GameContext.instance.drawIcon (graphics, posX, posY + (lineHeight - 16) / 2, Integer.parseInt (segment.substring (1)));
          // Emoticons are centered in a 16-pixel box and signs in a 10-pixel box, matching the
          // sizes wrap reserved.
          posX += 16;
        } else if (beginChar == 2) {
          GameContext.instance.drawSign (graphics, posX, posY + (lineHeight - 10) / 2, Integer.parseInt (segment.substring (1)));
          posX += 10;
        } else if (beginChar == 4) {
          GameContext.drawItem (graphics, posX, posY, segment.substring (1));
          // The item advance is a fixed 24, even when wrap measured a different frame width.
          posX += 24;
        } else if (beginChar == 0x14) {
          // Draw string, 6 = 1 + 5: Outline
          
          if (segment.charAt (2) != 'z') {
            // Force outline
            graphics.setColor (colorOf (segment.charAt (2)));
            // The outline passes draw the text one pixel up, down, left and right, each skipped
            // for a 'z' code, and then the fill is drawn on top.
            graphics.drawString (segment.substring (6), posX, posY - 1, Graphics.TOP | Graphics.LEFT);
          }
          
          if (segment.charAt (3) != 'z') {
            // Force outline
            graphics.setColor (colorOf (segment.charAt (3)));
            graphics.drawString (segment.substring (6), posX, posY + 1, Graphics.TOP | Graphics.LEFT);
          }
          
          if (segment.charAt (4) != 'z') {
            // Force outline
            graphics.setColor (colorOf (segment.charAt (4)));
            graphics.drawString (segment.substring (6), posX - 1, posY, Graphics.TOP | Graphics.LEFT);
          }
          if (segment.charAt (5) != 'z') {
            // Force outline
            graphics.setColor (colorOf (segment.charAt (5)));
            graphics.drawString (segment.substring (6), posX + 1, posY, Graphics.TOP | Graphics.LEFT);
          }
          
          currentForeground = colorOf (segment.charAt (1));
          graphics.setColor (currentForeground);
          graphics.drawString (segment.substring (6), posX, posY, Graphics.TOP | Graphics.LEFT);
          posX += GameContext.font.stringWidth (segment.substring (6));
        } else if (beginChar == 0x16) {
          // Blink effect
          if (GameContext.frameCounter % 10 < 5) {
            currentForeground = colorOf (segment.charAt (1));
            graphics.setColor (currentForeground);
            graphics.setClip (posX, posY, lineWidth, 128);
            graphics.drawString (segment.substring (3), posX, posY + (lineHeight - GameContext.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            posX += GameContext.font.stringWidth (segment.substring (3));
          } else {
            currentForeground = colorOf (segment.charAt (2));
            graphics.setColor (currentForeground);
            graphics.setClip (posX, posY, lineWidth, 128);
            graphics.drawString (segment.substring (3), posX, posY + (lineHeight - GameContext.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            posX += GameContext.font.stringWidth (segment.substring (3));
          }
        } else if (beginChar != 0x18) {
          // Plain text is clipped to the box from beginX with totalWidth, so scrolled text stays
          // inside it.
          graphics.setClip (beginX, posY, totalWidth, 128);
          if (shadow) {
            graphics.setColor (0);
            graphics.drawString (segment, posX + 1, posY + (lineHeight - GameContext.fontHeight) / 2 + 1, Graphics.TOP | Graphics.LEFT);
          }
          graphics.setColor (currentForeground);
          graphics.drawString (segment, posX, posY + (lineHeight - GameContext.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
          posX += GameContext.font.stringWidth (segment);
        } else {
          break;
        }
      }
      index = tabIndex + 1;
    }
    // After 13 idle ticks the line moves left 8 pixels per call until scrollX drops below
    // totalWidth - lineWidth, then holds until tick 26 and restarts. For example, with totalWidth
    // 100 and lineWidth 130 it steps 0, -8, -16, -24, -32 and stops there.
    if (shouldScroll) {
      if (scrollTick < 13) {
        scrollTick += 1;
      } else if (scrollX >= totalWidth - lineWidth) {
        scrollX -= 8;
      } else if (scrollTick < 26) {
        scrollTick += 1;
      } else {
        scrollTick = 0;
        scrollX = 0;
      }
    } else {
      scrollX = 0;
      scrollTick = 0;
    }
  }
}
