// Stand-in for the outside GifEncoder (an image-to-GIF encoder taking an ImageProducer and an
// OutputStream): it hands the image to the JDK's ImageIO "gif" writer.
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class GifEncoder {

ImageProducer producer;
OutputStream out;

public GifEncoder(ImageProducer producer, OutputStream out) {
  this.producer = producer;
  this.out = out;
}

public void encode() throws IOException {
  // ImageIcon waits until the producer has delivered the whole image
  Image image = new ImageIcon(Toolkit.getDefaultToolkit().createImage(producer)).getImage();
  BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
  Graphics g = rgb.getGraphics();
  g.drawImage(image, 0, 0, null);
  g.dispose();
  if (!ImageIO.write(rgb, "gif", out)) throw new IOException("no GIF writer");
  out.flush();
}

}
