/*
 * Draws on a 200 by 200 white image with GraphicsUtil and BresenhamCircles and checks the result
 * pixel by pixel. blank replaces the shared image for each new shape, so set and count always read
 * the image from the latest blank call. Most shapes are centred at 100,100. checkSector tests an
 * arc from both sides: no drawn pixel lies outside its radii and angles, and its middle radius has
 * no gap.
 */
package dratazo.shared.awt;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class DrawingTest {
	private BufferedImage image;

	private Graphics blank() {
		image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 200);
		g.setColor(Color.black);
		return g;
	}

	/**
	 * A pixel counts as drawn when its blue channel is 0, which on this white background means
	 * black. Coordinates are rounded to the nearest pixel.
	 */
	private boolean set(double x, double y) {
		return (image.getRGB((int) Math.round(x), (int) Math.round(y)) & 0xff) == 0;
	}

	private int count() {
		int n = 0;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				if (set(x, y))
					n++;
		return n;
	}

	/** Checks that the pixels drawn lie between the radii and the angles, and that the arc line is unbroken. */
	private void checkSector(double r1, double r2, double start, double extent) {
		// lo is the lower angle edge of the sector whatever the sign of extent, e.g. start 30 with
		// extent -70 gives lo -40. rc is the middle radius that the gap check walks along.
		double lo = extent < 0 ? start + extent : start, rc = (r1 + r2) / 2;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				if (set(x, y)) {
					// The angle tolerance is 1.5 pixels turned into degrees at distance d, plus
					// one degree; max(d, 1) keeps it finite at the centre.
					double d = Math.hypot(x - 100, y - 100), tol = Math.toDegrees(1.5 / Math.max(d, 1)) + 1;
					// The pixel's angle is measured from lo and brought into 0..360 even when
					// negative, e.g. atan2 giving -170 with lo 30: -200 % 360 = -200, +720 = 520,
					// % 360 = 160.
					double a = ((Math.toDegrees(Math.atan2(y - 100, x - 100)) - lo) % 360 + 720) % 360;
					// Image y grows downwards, so positive angles turn clockwise on screen, as
					// atan2 on image coordinates does.
					assertTrue("pixel " + x + "," + y, d > r1 - 1 && d < r2 + 1 && (a <= Math.abs(extent) + tol || a >= 360 - tol));
				}
		// Walks the arc in steps of 0.02 and requires a drawn pixel within one pixel of each
		// point.
		for (double t = 0; t <= 1; t += 0.02) {
			double a = Math.toRadians(start + extent * t);
			boolean near = false;
			for (int i = -1; i <= 1; i++)
				for (int j = -1; j <= 1; j++)
					near |= set(100 + rc * Math.cos(a) + i, 100 + rc * Math.sin(a) + j);
			assertTrue("gap at " + t + " of arc r=" + r2 + " " + start + "+" + extent, near);
		}
	}

	@Test
	public void drawsThickLinesCirclesArcsAndAnnuli() {
		Graphics g = blank();
		GraphicsUtil.drawLine(g, 20, 20, 180, 20, 1);
		GraphicsUtil.drawLine(g, 20, 60, 180, 60, 2);
		GraphicsUtil.drawLine(g, 20, 100, 180, 100, 5);
		// Widths 1, 2 and 5 must draw exactly rows 20, 59-60 and 98-102 at x = 100. Rows within 10
		// of the thick line but outside it are not checked.
		for (int y = 10; y < 120; y++)
			if (y == 20 || y == 59 || y == 60 || y > 97 && y < 103 || Math.abs(y - 100) > 10)
				assertEquals("row " + y, y == 20 || y == 59 || y == 60 || y > 97 && y < 103, set(100, y));
		// The thick line reaches both of its end points.
		assertTrue(set(180, 100) && set(20, 100));
		BresenhamCircles.drawCircle(blank(), 100, 100, 30);
		checkSector(30, 30, 0, 360);
		BresenhamCircles.drawArc(blank(), 100, 100, 40, -40, 50);
		checkSector(40, 40, -40, 50);
		// The annulus is checked as the ring between radii 20 and 30, sweeping 250 degrees from
		// 30. Its centre stays empty, and the point at radius 25 and 1 radian, inside the sweep,
		// is filled.
		BresenhamCircles.fillAnnulus(blank(), 100, 100, 20, 10, 30, 250);
		checkSector(20, 30, 30, 250);
		assertFalse(set(100, 100));
		assertTrue(set(100 + 25 * Math.cos(1), 100 + 25 * Math.sin(1)));
	}

	@Test
	public void arcsKeepToTheirAnglesInEveryQuadrantAndDirection() {
		// Start angles run from -180 to 305 and extents from -320 to 310, covering negative
		// extents and starts outside 0..360. fillArc is checked as the sector from radius 0.5
		// outwards.
		for (int r = 8; r <= 64; r += 7)
			for (int start = -180; start < 360; start += 55)
				for (int extent = -320; extent <= 360; extent += 70) {
					BresenhamCircles.drawArc(blank(), 100, 100, r, start, extent);
					checkSector(r, r, start, extent);
					BresenhamCircles.fillArc(blank(), 100, 100, r, start, extent);
					checkSector(0.5, r, start, extent);
				}
	}

	@Test
	public void fatLinesCoverTheirRadiusAtEveryAngle() {
		for (int r = 1; r <= 14; r += 3)
			for (int k = 0; k < 16; k++) {
				// Sixteen directions 22.5 degrees apart, each with an end point 70 pixels away,
				// truncated to ints.
				int x2 = 100 + (int) (70 * Math.cos(k * Math.PI / 8)), y2 = 100 + (int) (70 * Math.sin(k * Math.PI / 8));
				BresenhamCircles.fillFatLine(blank(), 100, 100, x2, y2, r);
				for (int x = 0; x < 200; x++)
					for (int y = 0; y < 200; y++) {
						// t is the pixel's projection onto the segment, clamped to its ends, so d
						// is the distance to the nearest point of the segment.
						double t = Math.max(0, Math.min(1, ((x - 100) * (x2 - 100) + (y - 100) * (y2 - 100)) / Math.pow(Math.hypot(x2 - 100, y2 - 100), 2)));
						double d = Math.hypot(x - 100 - t * (x2 - 100), y - 100 - t * (y2 - 100));
						// Pixels clearly inside the radius must be drawn and none beyond r + 1 may
						// be; a band around the edge may go either way.
						assertTrue(r + " " + k + " at " + x + "," + y, d < r - 1.5 ? set(x, y) : d <= r + 1 || !set(x, y));
					}
			}
	}

	@Test
	public void degenerateShapes() {
		Graphics g = blank();
		// A zero extent draws nothing, a circle of radius 0 is one pixel, and a thick line of zero
		// length still marks more than its single point.
		BresenhamCircles.drawArc(g, 100, 100, 20, 45, 0);
		BresenhamCircles.fillArc(g, 100, 100, 20, 45, 0);
		assertEquals(0, count());
		BresenhamCircles.fillCircle(g, 50, 50, 0);
		assertEquals(1, count());
		GraphicsUtil.drawLine(g, 150, 150, 150, 150, 2);
		assertTrue(set(150, 150) && count() > 1);
		try {
			// These arguments must throw IllegalArgumentException rather than draw.
			BresenhamCircles.drawCircle(g, 100, 100, -1);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			BresenhamCircles.fillAnnulus(g, 100, 100, 5, 0, 0, 90);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void cursorIsDrawnInXorAndLeavesTheCallersGraphicsAlone() {
		Graphics g = blank();
		// The cursor is the 11 pixels of column 50 from y 50 to 60, and a second call erases it.
		// Afterwards the caller's graphics still draws plain black, so its colour and paint mode
		// were restored.
		GraphicsUtil.paintCursor(g, 50, 60, 10, Color.white, Color.black);
		assertTrue(set(50, 60) && set(50, 50) && !set(50, 49) && count() == 11);
		GraphicsUtil.paintCursor(g, 50, 60, 10, Color.white, Color.black);
		assertEquals(0, count());
		g.drawLine(0, 0, 0, 0);
		assertTrue(set(0, 0) && count() == 1);
	}

	@Test
	public void arcsDrawEveryPixelOfTheirCircle() {
		// For each radius, every circle pixel with x and y at least 100 must also be drawn by the
		// 0 to 90 degree arc.
		for (int r = 2; r <= 40; r++) {
			BresenhamCircles.drawCircle(blank(), 100, 100, r);
			// The circle's image is kept here, because the next blank replaces the field.
			BufferedImage circle = image;
			BresenhamCircles.drawArc(blank(), 100, 100, r, 0, 90);
			for (int x = 100; x < 200; x++)
				for (int y = 100; y < 200; y++)
					assertTrue("r=" + r + " at " + x + "," + y, set(x, y) || (circle.getRGB(x, y) & 0xff) != 0);
			// A full turn starting at 30 degrees must match the circle exactly, pixel for pixel.
			BresenhamCircles.drawArc(blank(), 100, 100, r, 30, 360);
			for (int x = 0; x < 200; x++)
				for (int y = 0; y < 200; y++)
					assertEquals("full turn r=" + r + " at " + x + "," + y, (circle.getRGB(x, y) & 0xff) == 0, set(x, y));
		}
	}
}
