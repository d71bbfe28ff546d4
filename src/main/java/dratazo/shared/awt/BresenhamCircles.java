package dratazo.shared.awt;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.util.Stack;

/**
* Methods using Bresenham's algorithm to draw and fill circles and arcs.  Also
* includes a method for drawing a "fat line segment": a line segment with
* rounded endpoints.
*/
public class BresenhamCircles {
    private static int[][] circleXs;
    private static int[][] circleYs;
    private static Polygon[] circlePolygons;
    private static Point[][] octantPoints;
    private static int[] scratchXs, scratchYs;

    /**
     * Draws the outline of an arc of radius r centered at (x, y). Angles are in degrees, measured
     * from +x toward +y, which is downward on a screen under the default Graphics transform. A
     * zero angle draws nothing; r == 0 draws one pixel.
     */
    public static void drawArc(Graphics g, int x, int y, int r,
                               double startAngle, double angle)
    {
        Polygon p;
        Graphics g2;
        int i;

        if (r < 0)
            throw new IllegalArgumentException("negative circle radius: " +
                                               r);
        if (angle == 0.0)
            return;
        else if (r == 0) {
            g.drawLine(x, y, x, y);
            return;
        }

        // Work on a translated copy so that the polygon can stay centered at the origin and the
        // caller's Graphics keeps its transform.
        g2 = g.create();
        g2.translate(x, y);
        p = getAnArcsPolygon(r,
            startAngle*Math.PI/180.0, angle*Math.PI/180.0);
        for (i = 0; i < p.npoints-1; i++) {
            int x1 = p.xpoints[i], y1 = p.ypoints[i];
            int x2 = p.xpoints[i+1], y2 = p.ypoints[i+1];

            // Ignore the point at (x2, y2) when it is diagonally adjacent
            // to (x1, y1); otherwise draw the segment, whose end then starts the next one.
            if (Math.abs(x2 - x1) == 1 && Math.abs(y2 - y1) == 1) {
                g2.drawLine(x1, y1, x1, y1);
                continue;
            } else {
                g2.drawLine(x1, y1, x2, y2);
            }
        }
        // The last vertex is drawn here, joined back to the first one when a full turn gives the
        // closed circle. An empty polygon leaves i at 0 here, so nothing more is drawn.
        int k = angle*Math.PI/180.0 >= 2.0*Math.PI ? 0 : i;
        if (i == p.npoints-1)
            g2.drawLine(p.xpoints[i], p.ypoints[i], p.xpoints[k],
                p.ypoints[k]);
        g2.dispose();
    }

    public static void drawCircle(Graphics g, int x, int y, int r) {
        Graphics g2;

        if (r < 0)
            throw new IllegalArgumentException("negative circle radius: " +
                                               r);
        else if (r == 0) {
            g.drawLine(x, y, x, y);
            return;
        }

        g2 = g.create();
        g2.translate(x, y);
        g2.drawPolygon(getACirclesPolygon(r));
        g2.dispose();
    }

    /**
     * Draw an annulus or annular sector.
     *
     * @param g           a Graphics object such as a Graphics2D
     * @param x           x-coordinate of circle's center
     * @param y           y-coordinate of circle's center
     * @param r           radius of interior of annulus
     * @param w           width of annulus (distance from interior boundary to
     *                    exterior boundary)
     * @param startAngle  starting polar angle of annular sector (in
     *                    degrees)
     * @param angle       angular extent of annular sector (in degrees)
     */
    public static void fillAnnulus(Graphics g, int x, int y, int r, int w,
                                   double startAngle, double angle)
    {
        if (r < 0)
            throw new IllegalArgumentException("negative circle radius: " +
                                               r);
        else if (w < 1)
            throw new IllegalArgumentException("nonpositive width: " + w);

        // A one-pixel annulus is just the arc, so this case is handled before the angle and radius
        // checks; drawArc applies its own checks.
        if (w == 1) {
            drawArc(g, x, y, r, startAngle, angle);
            return;
        }

        if (angle == 0.0)
            return;
        else if (r == 0) {
            // With no hole, the annular sector is a pie slice of radius w.
            fillArc(g, x, y, w, startAngle, angle);
            return;
        }

        Graphics g2 = g.create();
        g2.translate(x, y);
        Polygon interior = getAnArcsPolygon(r,
            startAngle*Math.PI/180.0, angle*Math.PI/180.0);
        Polygon exterior = getAnArcsPolygon(r+w,
            startAngle*Math.PI/180.0, angle*Math.PI/180.0);
        int n = exterior.npoints;
        int m = interior.npoints;
        int[] xs = new int[n+m];
        int[] ys = new int[n+m];
        System.arraycopy(exterior.xpoints, 0, xs, 0, n);
        System.arraycopy(exterior.ypoints, 0, ys, 0, n);
        // The exterior runs forward and the interior is stored backward, so the outline goes out
        // along the outer arc and returns along the inner one. For example, n = 3 and m = 2 put
        // interior[0] at index 4 and interior[1] at index 3.
        for (int i = 0; i < m; i++) {
            xs[n+m-1 - i] = interior.xpoints[i];
            ys[n+m-1 - i] = interior.ypoints[i];
        }
        g2.fillPolygon(xs, ys, n+m);
        g2.dispose();
    }

    public static void fillArc(Graphics g, int x, int y, int r,
                               double startAngle, double angle)
    {
        Polygon p;
        Graphics g2;

        if (r < 0)
            throw new IllegalArgumentException("negative circle radius: " +
                                               r);
        else if (angle == 0.0)
            return;
        else if (r == 0) {
            g.drawLine(x, y, x, y);
            return;
        }

        g2 = g.create();
        g2.translate(x, y);
        p = getAnArcsPolygon(r,
            startAngle*Math.PI/180.0, angle*Math.PI/180.0);

        // Add the center of the circle to the polygon.
        int n = p.npoints;
        int[] xs = new int[n+1];
        int[] ys = new int[n+1];
        System.arraycopy(p.xpoints, 0, xs, 0, n);
        System.arraycopy(p.ypoints, 0, ys, 0, n);
        // After the translate, the circle's center is the origin. An empty arc polygon therefore
        // fills only the center.
        xs[n] = 0;
        ys[n] = 0;

        // Fill the "pie" (slice of pie).
        g2.fillPolygon(xs, ys, n+1);
        g2.dispose();
    }

    public static void fillCircle(Graphics g, int x, int y, int r) {
        Graphics g2;

        if (r < 0)
            throw new IllegalArgumentException("negative circle radius: " +
                                               r);
        else if (r == 0) {
            g.drawLine(x, y, x, y);
            return;
        }

        g2 = g.create();
        g2.translate(x, y);
        g2.fillPolygon(getACirclesPolygon(r));
        g2.dispose();
    }

    /**
     * Draw a line segment with rounded endpoints.
     *
     * @param  g   a Graphics object such as a Graphics2D
     * @param  x1  x-coordinate of first endpoint
     * @param  y1  y-coordinate of first endpoint
     * @param  x2  x-coordinate of second endpoint
     * @param  y2  y-coordinate of second endpoint
     * @param  r   line's radius (distance from line to boundary)
     */
    public static void fillFatLine(Graphics g,
                                   int x1, int y1, int x2, int y2, int r)
    {
        if (r < 0)
            throw new IllegalArgumentException("negative r: " + r);
        else if (r == 0) {
            g.drawLine(x1, y1, x2, y2);
            return;
        } else if (x1 == x2 && y1 == y2) {
            // With coincident endpoints the segment is a disc. Each octant point (x, y) gives the
            // spans at rows y and -y, and row 0 is drawn separately with half-width r.
            Point[] octant = getOctantPoints(r);
            int m = octant.length;
            Graphics g2 = g.create();
            g2.translate(x1, y1);
            for (int i = 0; i < m; i++) {
                Point p = octant[i];
                g2.drawLine(-p.x, p.y, p.x, p.y);
                g2.drawLine(-p.x, -p.y, p.x, -p.y);
            }
            g2.drawLine(-r, 0, r, 0);
            g2.dispose();
            return;
        }

        Point[] octant = getOctantPoints(r);
        int lowX, lowY, highX, highY;   // Endpoints of central line.
        int dx, dy;                     // Slope vector for central line.
        int nx, ny;                     // Outward normal vector.
        boolean flipped;

        // The body of the line is a parallelogram (the "fender") whose long
        // sides are offset from the central line by an outward normal
        // vector taken from the octant table; round caps are painted at
        // both endpoints.

        if (x1 < x2) {
            // Order the endpoints by x so that dx >= 0. After the flip below, (dx, dy) lies in the
            // first quadrant.
            lowX = x1; lowY = y1; highX = x2; highY = y2;
        } else {
            lowX = x2; lowY = y2; highX = x1; highY = y1;
        }
        dx = highX - lowX;
        dy = highY - lowY;

        // Put the slope vector into the first quadrant.
        if (dy < 0) {
            dy = -dy;
            flipped = true;
        } else
            flipped = false;

        // Binary search (O(log r) time) for the last octant point (x, y)
        // with dx*y - dy*x > 0.
        int i = 0, j = octant.length;
        // Invariant: octant[j] fails the test or j is the length, and octant points run from the
        // top row down, with x nondecreasing. i stays 0 when no point passes the test.
        while (i + 1 < j) {
            int k = (i + j) >> 1;
            if (dx * octant[k].y - dy * octant[k].x > 0)
                i = k;
            else
                j = k;
        }
        // Rotating the point (x, y) to (y, -x) gives a normal of length about r.
        nx = octant[i].y;
        ny = -octant[i].x;

        // If the normal vector points against the slope vector, use (r, 0)
        // instead.
        if (dx * nx + dy * ny < 0) {
            // This happens for a vertical line. With dx = 0 no point passes, so for r = 5
            // octant[0] = (2, 5) gives the normal (5, -2), whose dot product with (0, dy) is
            // negative.
            nx = r;
            ny = 0;
        }

        // Flip the normal vector's y coordinate if the slope vector was
        // flipped.
        if (flipped)
            ny = -ny;

        // Paint the fender.
        scratchXs[0] = x1 + nx;  scratchYs[0] = y1 + ny;
        scratchXs[1] = x2 + nx;  scratchYs[1] = y2 + ny;
        scratchXs[2] = x2 - nx;  scratchYs[2] = y2 - ny;
        scratchXs[3] = x1 - nx;  scratchYs[3] = y1 - ny;
        // The fender is filled before translate() so that its corners stay in the caller's
        // coordinates.
        Graphics g2 = g.create();
        g2.fillPolygon(scratchXs, scratchYs, 4);

        // Paint the round cap at (x1, y1).
        int m = octant.length;
        // The caps reuse the disc spans from the coincident-endpoint case so that the rounded ends
        // overlap the fender.
        g2.translate(x1, y1);
        for (i = 0; i < m; i++) {
            Point p = octant[i];
            g2.drawLine(-p.x, p.y, p.x, p.y);
            g2.drawLine(-p.x, -p.y, p.x, -p.y);
        }
        g2.drawLine(-r, 0, r, 0);
        g2.dispose();

        // Paint the round cap at (x2, y2).
        g2 = g.create();
        g2.translate(x2, y2);
        for (i = 0; i < m; i++) {
            Point p = octant[i];
            g2.drawLine(-p.x, p.y, p.x, p.y);
            g2.drawLine(-p.x, -p.y, p.x, -p.y);
        }
        g2.drawLine(-r, 0, r, 0);
        g2.dispose();
    }

    /**
     * Find the vertices of a circle's digitization, symmetric under
     * rotations by 90 degrees.
     */
    protected static Polygon getACirclesPolygon(int r) {
        Stack stack;                    // Vertices of the first octant.
        int x, y, d;

        // Radii 1 to 10 return the shared polygon from the static table, so callers must only read
        // it. Larger radii are computed below.
        if (r > 0 && r < circlePolygons.length)
            return circlePolygons[r];
        else if (r < 1)
            throw new IllegalArgumentException(
                "nonpositive circle radius: " + r);
        else if (r == 1) {
            int[] xs = new int[] { 0,  1, 0, -1 };
            int[] ys = new int[] { 1,  0, -1, 0 };
            return new Polygon(xs, ys, xs.length);
        }

        /*
         * Stage I.  Scan the circle's first octant to find its vertices.
         */

        stack = new Stack();

        // Scan from (0, r) towards the diagonal x == y.
        x = 0;
        y = r;
        d = 1 - r;
        // Increments of d for a horizontal and for a diagonal step.
        int bracketOne = 3;
        // This is midpoint scanning. d starts at 1 - r, bracketOne is 2x + 3, and bracketTwo is
        // 2(x - y) + 5; each step adds the increment and advances both increments to the new x and
        // y.
        int bracketTwo = 5 - 2*r;

        stack.push(new Point(0, y));

        while (y > x) {
            if (d < 0) {
                d += bracketOne;
                bracketOne += 2;
                bracketTwo += 2;
                x += 1;
                continue;
            }

            // Record the corner before a diagonal step, unless it is
            // already on the stack.
            if (x != ((Point) stack.peek()).x)
                stack.push(new Point(x, y));
            d += bracketTwo;
            bracketOne += 2;
            bracketTwo += 4;
            x += 1;
            y -= 1;
            stack.push(new Point(x, y));
        }

        // Drop the last vertex if it lies on or past the diagonal.
        if (((Point) stack.peek()).x >= ((Point) stack.peek()).y)
            stack.pop();

        /*
         * Stage II.  Mirror the octant into a quadrant, then rotate the
         * quadrant 90 degrees counterclockwise three times according to
         * the rule (x, y) -> (-y, x).
         */

        int n = stack.size();
        // Worked example for r = 4: the stack is (0,4), (1,4), (2,3), so n = 3 and m = 5. The
        // quadrant becomes (4,0), (4,1), (3,2), (2,3), (1,4), and the first point is then dropped,
        // giving the 16-point table entry.
        int m = 2*n - 1;                // Vertices per quadrant.
        int[] xs = new int[4*m];
        int[] ys = new int[4*m];

        // The octant is mirrored across x == y, and the stack's first point (0, r) appears here as
        // (r, 0). Slot m is left for the rotated quadrant.
        xs[0] = ((Point) stack.firstElement()).y;
        ys[0] = ((Point) stack.firstElement()).x;
        for (int i = 1; i < n; i++) {
            Point p = (Point) stack.elementAt(i);
            xs[i]     = p.y;
            ys[i]     = p.x;
            xs[m - i] = p.x;
            ys[m - i] = p.y;
        }

        // Drop a leading vertex that shares its x with the next one.
        if (m > 1 && xs[0] == xs[1]) {
            m--;
            System.arraycopy(xs, 1, xs, 0, m);
            System.arraycopy(ys, 1, ys, 0, m);
        }

        // Rotate the quadrant 90, 180 and 270 degrees.
        for (int i = 0; i < m; i++) {
            // Each quarter of the arrays holds one quadrant, starting at three o'clock.
            // getAnArcsPolygon relies on this, and on the total being 4*m.
            xs[m + i]   = -ys[i];
            ys[m + i]   =  xs[i];
            xs[2*m + i] = -xs[i];
            ys[2*m + i] = -ys[i];
            xs[3*m + i] =  ys[i];
            ys[3*m + i] = -xs[i];
        }

        return new Polygon(xs, ys, 4*m);
    }

    /**
     * For each row y from r down to 1, find the half-width of the digitized
     * circle of radius r, as points (halfWidth, y).
     */
    private static Point[] getOctantPoints(int r) {
        // Callers pass r >= 1. Radii up to 10 return the shared table arrays, so callers must only
        // read them. The result has r entries, and entry i is (half-width, r - i).
        if (r < octantPoints.length)
            return octantPoints[r];
        else if (r == 1) {
            return new Point[] { new Point(0, 1) };
        }

        Stack stack = new Stack();     // Vertices of the first octant.
        int x, y, d;

        x = 0;
        y = r;
        d = 1 - r;
        // Increments of d for a horizontal and for a diagonal step.
        int bracketOne = 3;
        int bracketTwo = 5 - 2*r;

        if (r < 2)
            stack.push(new Point(0, y));

        while (y > x) {
            if (d < 0) {
                d += bracketOne;
                bracketOne += 2;
                bracketTwo += 2;
                x += 1;
                continue;
            }

            // Record the first corner before a diagonal step.
            if (stack.isEmpty())
                stack.push(new Point(x, y));
            d += bracketTwo;
            bracketOne += 2;
            bracketTwo += 4;
            x += 1;
            y -= 1;
            stack.push(new Point(x, y));
        }

        // Drop the last vertex if it lies past the diagonal.
        if (((Point) stack.peek()).x > ((Point) stack.peek()).y)
            stack.pop();

        int m = stack.size();
        // The first m rows come directly from the octant vertices. Their y values fall by one from
        // r.
        Point[] array = new Point[r];
        for (int i = 0; i < m; i++)  array[i] = (Point) stack.elementAt(i);

        // End the stack with the final scan point unless the last vertex
        // lies on the diagonal.
        if (((Point) stack.lastElement()).x != ((Point) stack.lastElement()).y)
            stack.push(new Point(x, y));

        // Fill the remaining rows from the stacked vertices.
        int j =  ((Point) stack.pop()).y;
        // The remaining rows come from the octant mirrored across x == y. The half-width of row k
        // is the y of the last vertex popped whose x is at least k.
        x =  stack.isEmpty() ? 0 : ((Point) stack.lastElement()).x;

        int i = m;
        while (i < r) {
            int k = r - i;

            // Pop vertices until the stack top lies below row k.
            for ( ;  x >= k;  x =  stack.isEmpty() ? 0
                                 :  ((Point) stack.lastElement()).x)
               j =  ((Point) stack.pop()).y;

            array[i++] = new Point(j, k);
        }

        return array;
    }

    /**
     * Given a start angle and an arc angle, find an arc's vertices and
     * return them in a polygon.
     * @param r   Arc's radius.
     * @param t1  Arc's start angle, in radians.
     * @param extent  Arc's angular extent, in radians.
     */
    protected static Polygon getAnArcsPolygon(int r, double t1, double extent) {
        Polygon circle;                 // Arc's circle.
        int n;

        if (r < 1)
            throw new IllegalArgumentException(
                "nonpositive circle radius: " + r);
        else if (extent >= 2.0*Math.PI) {
            // Only nonnegative extents of a full turn or more take this path. Negative extents go
            // on to the general case.
            return getACirclesPolygon(r);
        }

        // Normalize both angles to lie between 0 and (2 Pi), then find the
        // quadrant of each.
        t1 = Math.IEEEremainder(t1, 2.0*Math.PI);
        // IEEEremainder returns a value in [-pi, pi], so one addition of 2 pi brings it into [0, 2
        // pi).
        if (t1 < 0.0)
            t1 += 2.0*Math.PI;

        double t2;
        if (extent > 0.0) {
            t2 = t1 + extent;
            if (t2 >= 2.0*Math.PI)
                t2 -= 2.0*Math.PI;
        } else {
            // A negative extent is turned into the same arc traced forward, from t1 + extent to t1.
            t2 = t1;
            t1 = Math.IEEEremainder(t1 + extent, 2.0*Math.PI);
            if (t1 < 0.0)
                t1 += 2.0*Math.PI;
        }

        int q1;
        if (t1 < Math.PI) {
            if (t1 < Math.PI/2.0)  q1 = 0;  else  q1 = 1;
        } else {
            if (t1 < 3.0*Math.PI/2.0)  q1 = 2;  else  q1 = 3;
        }
        int q2;
        if (t2 < Math.PI) {
            if (t2 < Math.PI/2.0)  q2 = 0;  else  q2 = 1;
        } else {
            if (t2 < 3.0*Math.PI/2.0)  q2 = 2;  else  q2 = 3;
        }

        Stack stack = new Stack();      // Vertices of the arc.

        circle = getACirclesPolygon(r);
        n = circle.npoints;
        // getACirclesPolygon always returns 4*m vertices with one quadrant per quarter, so n/4
        // indexes a quadrant.
        if (n % 4 != 0)  throw new RuntimeException("can't happen ...");

        double t1x = Math.cos(t1);
        double t1y = Math.sin(t1);
        double t2x = Math.cos(t2);
        double t2y = Math.sin(t2);

        // Skip the vertices of the start quadrant that lie before the start
        // angle.  Quadrant 0 is the one that starts at "three o'clock".
        double nx, ny;
        // (nx, ny) is the start direction turned a quarter turn back. A vertex is at or past the
        // start angle when its dot product with it is <= 0.
        nx =  t1y;
        ny = -t1x;
        int q = q1 * n/4;
        int i = q;
        int j = q + n/4;
        while (i < j) {
            // Essentially, (nx, ny).dot(px_i, py_i) <= 0.0.
            if (nx * circle.xpoints[i] + ny * circle.ypoints[i] <= 0.0)
                break;
            i++;
        }

        // If the first arc vertex is not adjacent to the vertex before it,
        // add the exact entrance point unless it coincides with that arc
        // vertex.
        int kx = circle.xpoints[(i + n - 1) % n];
        int ky = circle.ypoints[(i + n - 1) % n];
        // i may equal n after scanning quadrant 3, so the modulus wraps to vertex 0. (i + n - 1) %
        // n wraps i == 0 back to the last vertex.
        int ax = circle.xpoints[i % n];
        int ay = circle.ypoints[i % n];
        if (Math.abs(ax - kx) > 1  ||  Math.abs(ay - ky) > 1) {
            int exactX = (int) Math.round(r*Math.cos(t1));
            int exactY = (int) Math.round(r*Math.sin(t1));
            if (exactX != ax  ||  exactY != ay)
                stack.push(new Point(exactX, exactY));
        }

        // An arc with both ends in one quadrant but more than half a turn long wraps around, so it
        // needs the whole start quadrant and the three quadrants after it.
        if (q1 != q2  ||  Math.abs(extent) > Math.PI) {
            // Include all points in the initial quadrant.
            while (i < j) {
                stack.push(new Point(circle.xpoints[i],
                    circle.ypoints[i]));
                i++;
            }
            // Include the quadrants lying wholly between the start and end
            // quadrants.
            for (int k = (q1 + 1) % 4;  k != q2;  k = (k + 1) % 4) {
                i = k * n/4;
                j = i + n/4;
                while (i < j) {
                    stack.push(new Point(circle.xpoints[i],
                        circle.ypoints[i]));
                    i++;
                }
            }

            q = q2 * n/4;
            i = q;
            j = q + n/4;
        }

        // Get the arc's remaining vertices, stopping at the first one
        // beyond the end angle.
        nx =  t2y;
        ny = -t2x;
        while (i < j) {
            // Essentially, (nx, ny).dot(px_i, py_i) < 0.0
            if (nx * circle.xpoints[i] + ny * circle.ypoints[i] < 0.0)
                break;
            stack.push(new Point(circle.xpoints[i], circle.ypoints[i]));
            i++;
        }

        // If the next circle vertex is not adjacent to the last arc vertex,
        // add the exact exit point unless it coincides with the last arc
        // vertex.
        kx = circle.xpoints[(i + n - 1) % n];
        ky = circle.ypoints[(i + n - 1) % n];
        ax = circle.xpoints[i % n];
        ay = circle.ypoints[i % n];
        if (Math.abs(ax - kx) > 1  ||  Math.abs(ay - ky) > 1) {
            int exactX = (int) Math.round(r*Math.cos(t2));
            int exactY = (int) Math.round(r*Math.sin(t2));
            if (exactX != kx  ||  exactY != ky)
                stack.push(new Point(exactX, exactY));
        }

        int length = stack.size();
        if (length == 0)
            return new Polygon();
        else {
            // Popping fills the arrays from the end, which keeps the stack's bottom-to-top order.
            // An empty stack gives an empty Polygon, which drawArc draws as nothing.
            int[] xArray = new int[length];
            int[] yArray = new int[length];
            while (true) {
                Point p = (Point) stack.pop();
                length--;
                xArray[length] = p.x;
                yArray[length] = p.y;
                if (length <= 0)
                    break;
            }
            return new Polygon(xArray, yArray, xArray.length);
        }
    }

    static {
        // Row r holds the radius-r polygon in the same layout that getACirclesPolygon builds. For
        // example, row 4 matches its computed 16 points.
        circleXs = new int[][] {
            {0},                    // Radius:  0
            {0,  1,  0, -1},        // 1
            {2,  1, -1, -2, -2, -1,  1,  2},
            {3,  1, -1, -3, -3, -1,  1,  3}, // 3
            {4,  3,  2,  1, -1, -2, -3, -4,
                 -4, -3, -2, -1,  1,  2,  3,  4},
            {5,  4,  3,  2, -2, -3, -4, -5,
                 -5, -4, -3, -2,  2,  3,  4,  5}, // 5
            {6,  5,  3,  2, -2, -3, -5, -6,
                 -6, -5, -3, -2,  2,  3,  5,  6},
            {7,  6,  6,  4,  3,  2, -2, -3, -4, -6, -6, -7,
                 -7, -6, -6, -4, -3, -2,  2,  3,  4,  6,  6,  7}, // 7
            {8,  7,  7,  6,  5,  4,  3,  2, -2, -3, -4, -5, -6, -7, -7, -8,
                 -8, -7, -7, -6, -5, -4, -3, -2,  2,  3,  4,  5,  6,  7,  7,  8},
            {9,  8,  8,  7,  7,  6,  5,  4,  3,  2, -2, -3, -4, -5, -6, -7,
             -7, -8, -8, -9,
                 -9, -8, -8, -7, -7, -6, -5, -4, -3, -2,  2,  3,  4,  5,  6,  7,
             7,  8,  8,  9},           // 9
            {10,  9,  9,  8,  6,  5,  4,  3, -3, -4, -5, -6, -8, -9, -9, -10,
                 -10, -9, -9, -8, -6, -5, -4, -3,  3,  4,  5,  6,  8,  9,  9, 10}
             // Radius:  10
        };
        circleYs = new int[][] {
            {0},                    // Radius:  0
            {1,  0, -1,  0},        // 1
            {1,  2,  2,  1, -1, -2, -2, -1},
            {1,  3,  3,  1, -1, -3, -3, -1}, // 3
            {1,  2,  3,  4,  4,  3,  2,  1, -1, -2, -3, -4, -4, -3, -2, -1},
            {2,  3,  4,  5,  5,  4,  3,  2, -2, -3, -4, -5, -5, -4, -3, -2}, // 5
            {2,  3,  5,  6,  6,  5,  3,  2, -2, -3, -5, -6, -6, -5, -3, -2},
            {2,  3,  4,  6,  6,  7,  7,  6,  6,  4,  3,  2, -2, -3, -4, -6, -6,
             -7, -7, -6, -6, -4, -3, -2},    // 7
            {2,  3,  4,  5,  6,  7,  7,  8,  8,  7,  7,  6,  5,  4,  3,  2, -2,
             -3, -4, -5, -6, -7, -7, -8, -8, -7, -7, -6, -5, -4, -3, -2},
            {2,  3,  4,  5,  6,  7,  7,  8,  8,  9,  9,  8,  8,  7,  7,  6,  5,
             4,  3,  2, -2, -3, -4, -5, -6, -7, -7, -8, -8, -9, -9, -8, -8, -7,
             -7, -6, -5, -4, -3, -2},
            {3,  4,  5,  6,  8,  9,  9, 10, 10,  9,  9,  8,  6,  5,  4,  3,
             -3, -4, -5, -6, -8, -9, -9, -10, -10, -9, -9, -8, -6, -5, -4, -3}
        };
        circlePolygons = new Polygon[circleXs.length];
        for (int i = 0;  i < circlePolygons.length;  i++)
            circlePolygons[i] = new Polygon(circleXs[i], circleYs[i],
                circleXs[i].length);

        // Row r holds the r octant points for radius r. Row 0 is empty and is never read for
        // drawing.
        octantPoints = new Point[][] {
        { },
        { new Point(0, 1) },            // Radius:  1
        { new Point(1, 2),  new Point(2, 1) },
        { new Point(1, 3),  new Point(2, 2),  new Point(3, 1) },
        { new Point(1, 4),  new Point(2, 3),  new Point(3, 2),
          new Point(4, 1) },
        { new Point(2, 5),  new Point(3, 4),  new Point(4, 3),
          new Point(5, 2),  new Point(5, 1) },
        { new Point(2, 6),  new Point(3, 5),  new Point(4, 4),
          new Point(5, 3),  new Point(6, 2),  new Point(6, 1) },
        { new Point(2, 7),  new Point(3, 6),  new Point(5, 5),
          new Point(5, 4),  new Point(6, 3),  new Point(7, 2),
          new Point(7, 1) },
        { new Point(2, 8),  new Point(3, 7),  new Point(5, 6),
          new Point(6, 5),  new Point(6, 4),  new Point(7, 3),
          new Point(8, 2),  new Point(8, 1) },
        { new Point(2, 9),  new Point(3, 8),  new Point(5, 7),
          new Point(6, 6),  new Point(7, 5),  new Point(7, 4),
          new Point(8, 3),  new Point(9, 2),  new Point(9, 1) },
        { new Point(3, 10), new Point(4, 9),  new Point(6, 8),
          new Point(7, 7),  new Point(8, 6),  new Point(8, 5),
          new Point(9, 4),  new Point(10, 3), new Point(10, 2),
          new Point(10, 1) }
        };

        // Used only in fillFatLine().
        scratchXs = new int[4];
        scratchYs = new int[4];
    }
}
