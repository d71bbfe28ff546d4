package wwv;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;

final class VideoFrame extends Frame {
  private Image cachedImage = null;
  private int cachedX;
  private int cachedY;
  
/* Paint and update avoids daunting flickering of the video screen
by caching the videoframe and displaying the framebuffer smoothly
*/

  public void paint(Graphics g) {
		update(g);
  }

  public void paintAll(Graphics g) {
		update(g);
  }

  public void update(Graphics g) {
		if (VideoPlayer.image != null) {
			g.drawImage(VideoPlayer.image, VideoPlayer.xpos + VideoPlayer.borderconstx, VideoPlayer.ypos + VideoPlayer.borderconsty,  this);
			cachedImage =  VideoPlayer.image;
			cachedY = VideoPlayer.ypos;
			cachedX = VideoPlayer.xpos;
			VideoPlayer.image = null;
		} else if (cachedImage != null) {
			g.drawImage(cachedImage, cachedX + VideoPlayer.borderconstx, cachedY + VideoPlayer.borderconsty, this);
		}
  }
}
