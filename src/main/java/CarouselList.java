/*
 * Scrolling list of labels, each paired with an int value, drawn inside a clip rectangle using art
 * from a ThemeSkin. With state 1 it is a horizontal carousel that shows one label per area width
 * and wraps past either end. With state 2 it is a vertical list with a sliding selection bar and a
 * window of visible rows. move starts a time-based animation, update advances it from the clock,
 * and paint draws the result, so a caller runs move, then update and paint each frame with the
 * same time base. ExpandablePanel reads the shared instances slots by its kind constant.
 */
import javax.microedition.lcdui.Graphics;

public final class CarouselList
{
   public static final int MODE_V = 0;
   public static final int FONT = 1;
   public static final int SPEED = 2;
   public static final int TEXTURE = 3;
   
   /**
    * Shared slots indexed by MODE_V, FONT, SPEED and TEXTURE; ExpandablePanel paints whichever
    * slot matches its kind.
    */
   public static final CarouselList[] instances = new CarouselList[4];
   private static int counter = 0;
   /**
    * Layout mode: 1 is the wrapping carousel and 2 the vertical list; every branch in the class
    * tests against one of these two values.
    */
   private byte state;

   private int fontIndex;
   // area defined for what part of the screen this list will render to
   private ClipRect area;
   private long startTime;
   // some values to track the movement of the list
   private int startPos, targetPos, currentPos, firstVisible, lastVisible;
   private int selected;

   private String[] labels;
   /**
    * positions holds each label's offset along the scroll axis: x in the carousel, y in the
    * vertical list.
    */
   private int[] values, labelWidths, positions;

   private ThemeSkin theme;
   
   private int gap;
   // scroll speeds in pixels per second for the scroll move
   private int moveSpeed;
   // and for the item selection move
   private int offsetSpeed;
   // current offset for the icon
   private int currentOffset;
   private int startOffset;
   private int targetOffset;

   private CarouselList()
   {
   }

   public CarouselList(String[] labels_, int[] values_, ClipRect a, byte state_, int slot, int foo, int bar, ThemeSkin obj, long c)
   {
      area = new ClipRect(a.x, a.y, a.width, a.height);
      // fontIndex must be set before setLabels, which measures label widths with it.
      fontIndex = 0;
      state = state_;

      theme = obj;
      
      // Both moves start at the same scaled speed; only their signs change later, in move.
      int speed = 300;
      moveSpeed = MathUtil.scaleSpeed(speed, area.width);
      offsetSpeed = moveSpeed;

      // set up all the values we need to get this started
      setLabels(labels_);
      positions = new int [labels.length];

      // state 2 needs labels already set here, because getContentHeight counts them.
      switch (state)
      {
      default:
         // leave room for the arrows on both sides
         area = new ClipRect(a.x + theme.regions[15].width + 1,
                             a.y,
                             a.width - theme.regions[15].width - 1 - theme.regions[16].width - 1, a.height);
         break;
      case 2:
         area = new ClipRect(a.x, a.y, a.width, a.height);
         // Example: 5 rows of a 12 px font make 60 px; in a 50 px box the area loses one
         // arrow-height row plus 1 px at the bottom, otherwise it shrinks to the content height.
         if (getContentHeight() > a.height)
         {
            // for now, report boht arrows as only 1 button sized
            area = new ClipRect(a.x, a.y, a.width, a.height - theme.regions[15].height - 1);
         }
         else
         {
            area = new ClipRect(a.x, a.y, a.width, getContentHeight());
         }
         break;
      }

      // values is a separate copy, read by getValue at the selected index.
      values = new int [values_.length];
      System.arraycopy(values_, 0, values, 0, values.length);
      
      gap = 0;

      // do one time initialization
      layoutItems();
  }

   /**
    * Lays out every label and resets the selection to the first item; positions must already have
    * one slot per label.
    */
   private void layoutItems()
   {
      int itemHeight = MathUtil.fontHeights[fontIndex];

      if (state == 2)
      {
         // now from the current position, mark all others
         lastVisible = (area.height + gap) / (itemHeight + gap) - 1;
         // Example: height 50, 12 px font, gap 0 gives 50 / 12 = 4 rows, so lastVisible is 3; with
         // only 2 labels it is capped to 1.
         if (lastVisible >= labels.length)
         {
            lastVisible = labels.length - 1;
         }
      }

      for (int i = 0; i < labels.length; i++)
      {
         // Carousel example: width 100 and a 40 px label give item 2 a position of 200 + 30 = 230,
         // centering it in its own page.
         if (state == 1)
         {
            // for each item setup the position
            positions[i] = (i * area.width) + (area.width - labelWidths[i]) / 2;
         }
         else
         {
            positions[i] = i * (itemHeight + gap);
            // The focus offset targets the vertical middle of row 0, e.g. 6 for a 12 px font.
            if (i == 0)
            {
               // select the first item logically
               currentOffset = targetOffset = positions[i] + (itemHeight >> 1);
            }
         }
      }
      // always select the first item
      selected = 0;
      currentPos = 0;
   }

   public final int getValue()
   {
      return values[selected];
   }

   /**
    * Position is start plus speed times elapsed ms / 1000, rounded to the nearest pixel by adding
    * ±500 before dividing. Example: speed 120, 250 ms gives (30000 + 500) / 1000 = 30 px.
    */
   public final void update(long c)
   {
      if (currentPos != targetPos)
      {
         currentPos = startPos + (moveSpeed * (int) (c - startTime) + ((moveSpeed > 0) ? 500 : -500)) / 1000;
         // The sign of moveSpeed tells which side of the target counts as passed, so an overshoot
         // is caught here.
         if ((moveSpeed > 0 && currentPos >= targetPos)
               || (moveSpeed < 0 && currentPos <= targetPos))
         {
            // The extra row that move made visible is dropped again: a negative speed scrolled
            // toward later rows, so the top row leaves; a positive one, the bottom row.
            if (state == 2)
            {
               currentPos = targetPos;
               if (moveSpeed < 0)
               {
                  firstVisible++;
               }
               else
               {
                  lastVisible--;
               }
            }
            else
            {
               // force to the actual item when done with the move
               currentPos = targetPos = -selected * area.width;
               // This also normalizes a wrap: a target of -length × width after passing the last
               // item snaps to 0 once selected is 0.
               lastVisible = firstVisible = selected;
            }
         }
      }

      // update the icon selection offset movement
      if (currentOffset != targetOffset)
      {
         // Same rounding as the list scroll, using the focus start and speed.
         currentOffset = startOffset + (offsetSpeed * (int) (c - startTime) + ((offsetSpeed > 0) ? 500 : -500)) / 1000;
         if ((offsetSpeed > 0 && currentOffset >= targetOffset)
               || (offsetSpeed < 0 && currentOffset <= targetOffset))
         {
            currentOffset = targetOffset;
         }
      }
   }

   /**
    * Steps one item forward when dir is 1, backward otherwise. Ignored while the list is
    * scrolling, though the vertical focus can still be retargeted while only the bar is sliding.
    */
   public final void move(byte dir, long time)
   {
      // easy break out
      if (currentPos != targetPos)
      {
         return;
      }

      startTime = time;

      if (dir == 1)
      {
         if (state == 1)
         {
            // wrap around case
            if (selected == labels.length - 1)
            {
               // prefetch here
               firstVisible = selected;
               // lastVisible becomes labels.length, one past the end; paint draws it as label 0
               // one cycle to the right. Example with 3 items of width 100: the target is -300.
               lastVisible = firstVisible + 1;

               selected = 0;
               targetPos = -labels.length * area.width;
            }
            else
            {
               // prefetch here
               firstVisible = selected;
               lastVisible = ++selected;

               targetPos = -lastVisible * area.width;
            }
         }
         else
         {
            // At the last row the step is undone and nothing moves; the vertical list does not
            // wrap.
            if (++selected == labels.length)
            {
               selected--;
               return;
            }

            // position the focus
            targetOffset = positions[selected] + (MathUtil.fontHeights[fontIndex] >> 1);
            startOffset = currentOffset;
            startTime = time;
            
            // move in a positive direction
            if (offsetSpeed < 0)
            {
               offsetSpeed = -offsetSpeed;
            }

            if (selected <= lastVisible)
            {
               // we don't have to move the list any more
               return;
            }
            else
            {
               // The next row is made visible now so it is painted while scrolling in; update
               // drops the old first row when the scroll ends.
               lastVisible++;
               targetPos = -positions[firstVisible + 1];
            }
         }
      }
      else
      {
         if (state == 1)
         {
            // wrap around case
            if (selected > 0)
            {
               // prefetch here
               firstVisible = --selected;
               lastVisible = selected + 1;

               targetPos = -firstVisible * area.width;
            }
            else
            {
               // prefetch here
               selected = labels.length - 1;
               // Item -1 stands for the last label drawn one cycle to the left; scrolling right by
               // one width brings it in, then update snaps to -(length - 1) × width.
               firstVisible = -1;
               lastVisible = 0;

               targetPos = area.width;
            }
         }
         else
         {
            // At row 0 the step is undone and nothing moves.
            if (--selected == -1)
            {
               selected++;
               return;
            }

            // position the focus
            targetOffset = positions[selected] + (MathUtil.fontHeights[fontIndex] >> 1);
            startOffset = currentOffset;
            startTime = time;

            // move in a negative direction
            if (offsetSpeed > 0)
            {
               offsetSpeed = -offsetSpeed;
            }

            if (selected >= firstVisible)
            {
               // we don't have to move the list any more
               return;
            }
            else
            {
               // The earlier row becomes the top of the window; update drops the old last row
               // after the scroll.
               firstVisible--;
               targetPos = -positions[firstVisible];
            }
         }
      }

      // Only reached when the list itself must scroll. moveSpeed is given the sign of the
      // direction toward targetPos, since update relies on that sign to detect arrival.
      startPos = currentPos;
      startTime = time;

      if ((targetPos < startPos && moveSpeed > 0)
            || (targetPos > startPos && moveSpeed < 0))
      {
         moveSpeed = -moveSpeed;
      }
   }

   /**
    * Draws the selection bar or side arrows, then the visible labels clipped to area, then the
    * vertical list's arrows. update should run first with the same time.
    */
   public final void paint(Graphics g, long c)
   {
      if (state == 2)
      {
         // paint the selection bar
         int x = area.x;
         // The bar follows the focus offset plus the list scroll, centered by half its height, and
         // is tiled across the area width.
         int y = area.y + currentPos + currentOffset - (theme.regions[6].height >> 1);
   
         // paint the background box
         for (int i = x; i < x + area.width; i+= theme.regions[6].width)
         {
            MathUtil.drawRegionClipped(g, theme, 6, i, y, x, y, area.width, theme.regions[6].height);
         }
      }
      else
      {
         // Side arrows are vertically centered just outside area, in the room the constructor took
         // off its width.
         int sY = ((area.height - theme.regions[15].height) >> 1) + area.y;
         MathUtil.drawRegion(g, theme, 15, area.x - theme.regions[15].width, sY);
         MathUtil.drawRegion(g, theme, 16, area.x + area.width, sY);
      }
      
      // The previous clip is saved so it can be put back after the labels are drawn.
      ClipRect old = (MathUtil.clipActive)?MathUtil.getClip():null;
      MathUtil.setClip(area.x, area.y, area.width, area.height);

      // Vertical center for a single line; only the carousel branch reads it.
      int y = (area.height - MathUtil.fontHeights[fontIndex]) >> 1;
      y += area.y;

      if (state == 1)
      {
         // paints the visible list items
         for (int i = firstVisible; i <= lastVisible; i++)
         {
            // Maps a virtual index to a label. Java's % keeps the sign, so -1 with 3 labels gives
            // 3 + (-1) = 2.
            int index = (i >= 0) ? (i % labels.length) : (labels.length + (i % labels.length));
            int x = area.x + currentPos + positions[index];

            // Copies past either end are shifted by one full cycle so they sit next to the real
            // ends.
            if (i >= labels.length)
            {
               x += area.width * labels.length;
            }
            else if (i < 0)
            {
               x -= area.width * labels.length;
            }

            MathUtil.drawText(g, x, y, labels[index], fontIndex);
         }
      }
      else
      {
         // paints the visible list items
         for (int i = firstVisible; i <= lastVisible; i++)
         {
            // Each row is centered horizontally and offset by the current scroll position.
            int x = area.x + ((area.width - labelWidths[i]) >> 1);
            MathUtil.drawText(g, x, area.y + currentPos + positions[i], labels[i], fontIndex);
         }
      }
      
      // restore the old clipping
      if (old != null)
      {
         MathUtil.setClip(old.x, old.y, old.width, old.height);
      }
      else
      {
         MathUtil.clearClip();
      }

      // Arrows below the list are drawn only in state 2, when the number of rows fitting area
      // differs from the number of labels.
      if (state == 2 && ((state == 1) ? labels.length != 1 : ((area.height + gap) / (MathUtil.fontHeights[fontIndex] + gap)) != labels.length))
      {
         // The arrow pair is centered on the area width in the row reserved below area.
         int x = area.x + (area.width - (theme.regions[15].width << 1)) / 2;
         y = area.y + area.height;

         // Region 15 is drawn while rows lie above the window and region 14 while rows remain past
         // lastVisible.
         if (currentPos != targetPos)
         {
            // paints the arrow's
            if (firstVisible != 0)
            {
               MathUtil.drawRegion(g, theme, 15, x, y);
            }
            x += theme.regions[15].width;

            if (lastVisible != labels.length - 1)
            {
               MathUtil.drawRegion(g, theme, 14, x, y);
            }
         }
         else
         {
            // paints the arrows
            if (firstVisible != 0)
            {
               MathUtil.drawRegion(g, theme, 15, x, y);
            }
            x += theme.regions[15].width;

            if (lastVisible != labels.length - 1)
            {
               MathUtil.drawRegion(g, theme, 14, x, y);
            }
         }
      }
   }
   
   /**
    * Moves area vertically by y without relayout; positions are relative to area, so the labels
    * follow.
    */
   public final void shift(int x, int y)
   {
      area = new ClipRect(area.x, area.y + y, area.width, area.height);
   }

   /**
    * Vertical example: 5 labels of a 12 px font with gap 0 give 60 px; the gap is not counted
    * after the last row.
    */
   public final int getContentHeight()
   {
      int height;
      if (state == 1)
      {
         height = area.height;
      }
      else
      {
         height = ((MathUtil.fontHeights[fontIndex] + gap) * labels.length) - gap;
      }

      switch (state)
      {
      case 2:
         break;
      default:
         break;
      }
      return height;
   }

   public final int getAreaHeight()
   {
      if (state == 1)
      {
         return area.height;
      }
      else
      {
         return area.height;
      }
   }

   public final int getAreaY()
   {
      if (state == 1)
      {
         return area.y;
      }
      else
      {
         return area.y;
      }
   }
   
   /**
    * Copies each label and caches its pixel width in the current font for centering in paint.
    */
   public final void setLabels(String[] l)
   {
      labels = new String [l.length];
      labelWidths = new int [labels.length];
      
      for (int i = 0; i < l.length; i++)
      {
         labels[i] = new String(l[i]);
         labelWidths[i] = MathUtil.textWidth(labels[i], fontIndex);
      }
   }
   
   /**
    * Jumps without animation.
    */
   public final void setSelected(int p)
   {
      selected = p;

      if (state == 1)
      {
         // set all the visible positions accordingly
         lastVisible = firstVisible = selected;
         currentPos = targetPos = -selected * area.width;
      }
      else
      {
         // check if the current selection is out of a mapped area and move it
         int s = lastVisible - firstVisible;

         if (selected < firstVisible)
         {
            firstVisible = selected;
            lastVisible = firstVisible + s;
         }
         else if (selected > lastVisible)
         {
            lastVisible = selected;
            firstVisible = lastVisible - s;
         }

         // set the offset of the display
         startPos = -positions[firstVisible];
         targetPos = -positions[firstVisible];
         currentPos = -positions[firstVisible];

         // position the focus
         startOffset =
         currentOffset =
         targetOffset = positions[selected] + (MathUtil.fontHeights[fontIndex] >> 1);
      }
   }
}
