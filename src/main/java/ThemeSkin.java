import javax.microedition.lcdui.Image;

/**
 * Skin regions are looked up by fixed index, such as 4, 11 and 15.
 */
final class ThemeSkin
{
   private ThemeSkin()
   {
      
   }
   
   ThemeSkin(Image i, ClipRect[] frames, String t, String n)
   {
      type = t;
      name = n;
      image = i;
      regions = frames;
   }
   
   public String type;

   public String name;
   
   public Image image;
   
   public ClipRect[] regions;
}
