/*
 * Panel that grows upward from a bottom edge at y = 208 and shrinks back, animated from the time
 * passed to paint. startExpand works only from STATE_CLOSED and startCollapse only from
 * STATE_OPENED; paint moves the two toggling states to their end states, so it must be called
 * every frame with the current time. It draws prebuilt top and bottom strips and a tiled middle.
 * Once fully open, it adds a title, footer and icon, plus either wrapped text with page buttons or
 * a CarouselList from the shared instances, chosen by kind. setText, setHeight and setActive share
 * textHeight, lines and the page size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExpandablePanel
{
   private ExpandablePanel()
   {
   }

   public ExpandablePanel(ThemeSkin obj, int width_, int height_, String title_, String footer_, int foo_)
   {
      // Width is fixed at 208 pixels; text wrapping and getTextWidth use 206.
      width = 208;
      height = height_;
      state = STATE_CLOSED;

      theme = obj;

      // init members
      fontIndex = 0;
      textWidth = width;
      opened = false;

      state = STATE_CLOSED;

      // set the background
      background = MathUtil.createImage(width,
                            theme.regions[4].height);
      Graphics g = background.getGraphics();
      for (int i = 0; i < background.getWidth(); i += theme.regions[4].width)
      {
         MathUtil.drawRegionClipped(g, theme, 4, i, 0, 0, 0, background.getWidth(), background.getHeight());
      }

      // load the edge
      edge = MathUtil.createImage(width,
                            theme.regions[11].height);
      g = edge.getGraphics();
      for (int i = 0; i < edge.getWidth(); i += theme.regions[11].width)
      {
         MathUtil.drawRegionClipped(g, theme, 11, i, 0, 0, 0, edge.getWidth(), edge.getHeight());
      }

      if (title_ != null)
      {
         title = title_;
      }

      if (footer_ != null)
      {
         footer = footer_;
      }

      // Must run after title and footer are set, since the text height loses one font row when
      // either exists. Example: height 100, strips 20 and 10, font 12 gives 100 - 20 - 2 - 10 - 2
      // - 12 = 54.
      getTextHeight();
   }

   public final void setKind(byte k)
   {
      kind = k;
   }

   /**
    * Sets the state directly with no animation; toggling states leave openHeight unchanged.
    */
   public final void setState(byte s)
   {
      state = s;
      switch (state)
      {
      case STATE_CLOSED:
         openHeight = 0;
         break;

      case STATE_OPENED:
         openHeight = height;
         break;
      }
   }

   public final void paint(Graphics g, int offsetX, int offsetY, long c)
   {
      // easy check
      if (state == STATE_CLOSED)
      {
         return;
      }

      // update height progress
      switch (state)
      {
      case STATE_TOGGLING_FORWARD:
         // Example: 250 px/s for 400 ms gives (100000 + 500) / 1000 = 100 px.
         openHeight = 0 + (openSpeed * (int) (c - startTime) + 500) / 1000;

         // done toggling?
         if (openHeight > height)
         {
            openHeight = height;
         }
         if (openHeight == height)
         {
            state = STATE_OPENED;
         }
         break;
      case STATE_TOGGLING_BACK:
         // openSpeed is negative here; -250 for 400 ms gives (-100000 - 500) / 1000 = -100, since
         // integer division truncates toward zero.
         openHeight = height + (openSpeed * (int) (c - startTime) - 500) / 1000;

         // done toggling?
         if (openHeight < 0)
         {
            openHeight = 0;
         }
         if (openHeight == 0)
         {
            state = STATE_CLOSED;
         }
         break;
      }
      
      // set the clipping
      ClipRect oldClip = MathUtil.getClip();
      // The bottom stays at 208 and the top rises as openHeight grows.
      int y = 208 - openHeight;
      MathUtil.setClip(0, y,
                 textWidth, openHeight);

      // paint the top
      g.drawImage(background, 0, y, Graphics.TOP | Graphics.LEFT);
      
      // Info text is centered in the top strip.
      if (info != null)
      {
         // paint the side info here
         MathUtil.drawText(g, (width - infoWidth) >> 1,
                       y + ((theme.regions[4].height - MathUtil.fontHeights[fontIndex]) >> 1),
                       info, fontIndex);
      }
      
      // early out for paint
      if (openHeight <= theme.regions[4].height)
      {
         MathUtil.restoreClip(oldClip);
         return;
      }

      // paint the bottom
      g.drawImage(edge, 0, y + openHeight - theme.regions[11].height, Graphics.TOP | Graphics.LEFT);

      // early out for paint
      if (openHeight <= theme.regions[4].height + theme.regions[11].height)
      {
         MathUtil.restoreClip(oldClip);
         return;
      }
      
      // The middle is tiled with region 13 under its own clip, so the tiles stop at the edge
      // strip.
      int x = 0;
      y = (y + theme.regions[4].height);
      MathUtil.setClip(x, y, textWidth, openHeight - theme.regions[4].height - theme.regions[11].height);

      // now the middle
      for (int i = y; i < y + openHeight - theme.regions[4].height - theme.regions[11].height; i+= theme.regions[13].height)
      {
         for (int j = x; j < x + textWidth; j += theme.regions[13].width)
         {
            MathUtil.drawRegion(g, theme, 13, j, i);
         }
      }

      // render the text
      int yOff = y + 2;

      // restore the unclipped area
      MathUtil.restoreClip(oldClip);
      
      // Content is drawn only when fully open, and after the clip is restored, so it is not cut to
      // the panel.
      if (state == STATE_OPENED)
      {
         // paint the icon
         if (iconIndex > 0)
         {
            // yOff is the top plus the strip plus 2, so this places the icon just above the
            // panel's top, with its right side 2 px inside the width.
            MathUtil.drawRegion(g, theme, iconIndex,
                          x + (width - 2) - theme.regions[iconIndex].width,
                          yOff - theme.regions[iconIndex].height - 2 - theme.regions[4].height);
         }

         // first paint the title and footer
         if (title != null)
         {
            // Title and footer share the row below the text area.
            MathUtil.drawText(g, x + 2, yOff + textHeight, title, fontIndex);
         }
         
         if (footer != null)
         {
            // Right-aligned with a 2 px margin.
            int s = x + textWidth - 2 - MathUtil.textWidth(footer, fontIndex);
            MathUtil.drawText(g, s, yOff + textHeight, footer, fontIndex);
         }
         
         // paint the wrapped text lines
         if (lines != null && opened)
         {
            if (!paged)
            {
               // if we aren't paged then expand the text to fill the height of the panel
               MathUtil.drawLines(g, lines, x + (textWidth >> 1), yOff, textHeight, textFont, scroll, true, lineWidths);
            }
            else
            {
               // Paged text loses the button row plus 2 px and starts at line scroll.
               MathUtil.drawLines(g, lines, x + (textWidth >> 1), yOff, textHeight - 2 - theme.regions[15].height, textFont, scroll, true, lineWidths);

               // paint the scroll buttons
               if (scroll != 0)
               {
                  MathUtil.drawRegion(g, theme, 15, x + (textWidth >> 1) - theme.regions[15].width, yOff + textHeight - theme.regions[15].height);
               }

               // Region 15 shows left of center when scroll is past the first line; region 14
               // shows right of center while later lines exist.
               if (scroll + scrollLines < lines.length)
               {
                  MathUtil.drawRegion(g, theme, 14, x + (textWidth >> 1), yOff + textHeight - theme.regions[15].height);
               }
            }
         }
         else
         {
            // Without active text, kind picks the content; the list kinds equal CarouselList slot
            // indices.
            switch (kind)
            {
            default:
               break;

            case TEXT:
               // do text paint
               MathUtil.drawLines(g, lines, x + ((width - 2) >> 1), yOff, textHeight,
                     textFont, 0, true, null);
               break;

            case MODE_V:
               {
                  CarouselList list = CarouselList.instances[CarouselList.MODE_V];
                  // The list is shifted so its top matches yOff each frame, following the panel.
                  if (list.getAreaY() != yOff)
                  {
                     list.shift(0, yOff - list.getAreaY());
                  }
                  list.paint(g, c);
               }
               break;

            case FONT:
               {
                  CarouselList list = CarouselList.instances[CarouselList.FONT];
                  if (list.getAreaY() != yOff)
                  {
                     list.shift(0, yOff - list.getAreaY());
                  }
                  list.paint(g, c);
               }
               break;

            case SPEED:
               {
                  CarouselList list = CarouselList.instances[CarouselList.SPEED];
                  if (list.getAreaY() != yOff)
                  {
                     list.shift(0, yOff - list.getAreaY());
                  }
                  list.paint(g, c);
               }
               break;

            case TEXTURE:
               // paint various info
               MathUtil.drawLines(g, lines, x + ((width - 2) >> 1), yOff, textHeight,
                     textFont, 0, true, null);

               // texture list
               {
                  CarouselList list = CarouselList.instances[CarouselList.TEXTURE];
                  // The texture list sits 1 px below the wrapped lines.
                  if (list.getAreaY() != yOff + lines.length * MathUtil.fontHeights[textFont] + 1)
                  {
                     list.shift(0, yOff + lines.length * MathUtil.fontHeights[textFont] + 1 - list.getAreaY());
                  }
                  list.paint(g, c);
               }
               break;
            }
         }
      }
   }

   public final void startExpand(long c)
   {
      if (state != STATE_CLOSED)
      {
         return;
      }

      // setup the speed
      startTime = c;
      openHeight = 0;
      // openSpeed's sign sets the direction: positive grows, negative shrinks.
      openSpeed = Math.abs(openSpeed);
      state = STATE_TOGGLING_FORWARD;
   }

   public final void startCollapse(long c)
   {
      if (state != STATE_OPENED)
      {
         return;
      }

      // setup the speed
      startTime = c;
      textWidth = width;
      openHeight = height;
      openSpeed = -Math.abs(openSpeed);
      state = STATE_TOGGLING_BACK;
   }

   public final int getTextWidth()
   {
      return width - 2;
   }

   /**
    * textHeight starts at -1, meaning not yet computed.
    */
   public final int getTextHeight()
   {
      if (textHeight < 0)
      {
         // compute height automatically
         textHeight = height - theme.regions[4].height - 2 - theme.regions[11].height - 2;
         if (title != null || footer != null)
         {
            textHeight -= MathUtil.fontHeights[fontIndex];
         }
      }
      return textHeight;
   }

   /**
    * Inverse of the automatic text height: 54 px of text plus 4 padding, strips 20 and 10 and a 12
    * px title row gives 100.
    */
   public final void setHeight(int height_)
   {
      height = height_ + 2 + 2 + theme.regions[4].height + theme.regions[11].height;
      if (title != null || footer != null)
      {
         height += MathUtil.fontHeights[fontIndex];
      }
      textHeight = height_;
      
      if (lines != null)
      {
         // recompute the page lengths
         updatePages();
      }
   }

   private void updatePages()
   {
      // Paging is decided first with the full text height.
      scrollLines = MathUtil.linesFitting(textHeight, textFont);
      paged = scrollLines < lines.length;

      // If not all lines fit, the page size is recomputed without the button row and its 2 px gap.
      if (paged)
      {
         // adjust for the button row paging
         scrollLines = MathUtil.linesFitting(textHeight - theme.regions[15].height - 2, textFont);
      }
   }

   public final byte getState()
   {
      return state;
   }

   public final byte getKind()
   {
      return kind;
   }

   public final void setText(String text, int font)
   {
      textFont = font;
      // Wrapped to width - 2, matching getTextWidth; the cached line widths go to drawLines.
      lines = MathUtil.wrapText(text, textFont, width - 2);

      lineWidths = new int [lines.length];
      for (int i = 0; i < lineWidths.length; i++)
      {
         lineWidths[i] = MathUtil.textWidth(lines[i], textFont);
      }
      
      updatePages();
      // A new text always starts on its first page.
      scroll = 0;
   }

   /**
    * With s set, the panel shrinks to fit the text but never grows. This needs text set first,
    * since it reads lines.length.
    */
   public final void setActive(boolean a, boolean s)
   {
      opened = a;

      if (s)
      {
         // resize this with the text as opposed to the text not fully fitting the panel
         int h = lines.length * MathUtil.fontHeights[textFont];
         // Example: 3 lines of a 12 px font give 36, under 54, so the panel shrinks to 36 px of
         // text.
         if (h < textHeight)
         {
            setHeight(h);

            // recompute the page lengths
            updatePages();
         }
      }
   }

   public final void scrollDown()
   {
      // Example: 10 lines, 4 per page: 0, 4, 8, then 12 is reverted to 8.
      scroll = scroll + scrollLines;
      if (scroll >= lines.length)
      {
         scroll -= scrollLines;
      }
   }

   public final void scrollUp()
   {
      scroll = scroll - scrollLines;
      if (scroll < 0)
      {
         scroll += scrollLines;
      }
   }

   public final void setTag(byte t)
   {
      tag = t;
   }

   public final byte getTag()
   {
      return tag;
   }

   public final boolean isOpen()
   {
      if (state == STATE_OPENED)
      {
         return true;
      }
      return false;
   }

   public final boolean isClosed()
   {
      if (state == STATE_CLOSED)
      {
         return true;
      }
      return false;
   }

   public final void setInfo(String i)
   {
      info = i;
      // The width is cached so paint can center the info text.
      infoWidth = MathUtil.textWidth(info, fontIndex);
   }

   public final boolean isActive()
   {
      return opened;
   }

   public final boolean hasFooter()
   {
      if (footer != null)
      {
         return true;
      }
      return false;
   }

   public final int getHeight()
   {
      return height;
   }

   public final void setIconIndex(int i)
   {
      iconIndex = i;
   }

   /**
    * The toggling states sit between closed and opened; paint moves them to their end states.
    */
   public static final byte STATE_CLOSED = 1;
   public static final byte STATE_OPENED = 3;
   public static final byte STATE_TOGGLING_BACK = 2;
   public static final byte STATE_TOGGLING_FORWARD = 4;
   private byte state;

   private static final byte TAG_NONE = 0;
   private byte tag = TAG_NONE;

   /**
    * TEXT lies outside the CarouselList slot range used by the other kinds.
    */
   public static final byte TEXT = -127;
   public static final byte MODE_V = 0;
   public static final byte FONT = 1;
   public static final byte SPEED = 2;
   public static final byte TEXTURE = 3;
   private byte kind;

   private String title;
   private String footer;
   private String info;
   private int infoWidth;

   private long startTime;
   /**
    * Visible height, from 0 up to height.
    */
   private int openHeight;
   /**
    * Pixels per second.
    */
   private int openSpeed = 250;

   private int width;
   private int height;

   private int fontIndex;
   private int textWidth;
   private int textHeight = -1;
   private int textFont;
   /**
    * scrollLines is lines per page; scroll is the first line shown.
    */
   private int scrollLines;
   private int scroll;
   private int iconIndex;

   private boolean paged;
   /**
    * When true and lines exist, paint shows the wrapped text instead of the kind content.
    */
   private boolean opened;

   private ThemeSkin theme;
   private Image background;
   private Image edge;
   private String[] lines;
   private int[] lineWidths;
}
