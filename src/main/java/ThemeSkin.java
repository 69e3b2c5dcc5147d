/*
 * Bundles one image with the numbered regions that panels and lists draw from, plus an object file
 * string and a name.
 */
import javax.microedition.lcdui.Image;

final class ThemeSkin
{
   private ThemeSkin()
   {
      
   }
   
   ThemeSkin(Image image, ClipRect[] regions, String objectFile, String name)
   {
      this.objectFile = objectFile;
      this.name = name;
      this.image = image;
      this.regions = regions;
   }
   
   public String objectFile;

   public String name;
   
   public Image image;
   
   public ClipRect[] regions;
}
