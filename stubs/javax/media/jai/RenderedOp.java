/*
 * Stand-in for JAI's RenderedOp, which no package registry reachable here serves: the image an
 * operation produced, with the pixels and colour model ConverterTest compares.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

public class RenderedOp
{
  private final BufferedImage _image;

  RenderedOp(BufferedImage image)
  {
    _image = image;
  }

  public Raster getData()
  {
    return _image.getData();
  }

  public ColorModel getColorModel()
  {
    return _image.getColorModel();
  }
}
