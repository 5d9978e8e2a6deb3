package branorix.util;

import java.awt.Image;
import java.awt.image.BufferedImage;

/** Placeholder for the bean's 16x16 icon: a blank image, nothing decoded. */
public class _We15 {
   public static Image _83(int i) {
      return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
   }
}
