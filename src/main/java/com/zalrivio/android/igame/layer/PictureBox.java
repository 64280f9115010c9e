/*
 * Image viewer layer with one-finger drag scrolling with momentum and two-finger zoom. A drag sets
 * the velocity sdx/sdy from the last movement and scrolls at once. After release, each timeout
 * decays the velocity and applies it, and scroll clamps sx/sy to the zoomed image. st stamps the
 * last drag: drawing passes the time since then to the scroll-bar helpers, and scrolling() stays
 * true for 500 ms after it.
 */
package com.zalrivio.android.igame.layer;

import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.DrawingSupport;

public class PictureBox extends Layer {
    public static final float MAX_ZOOM = 2;
    public static final float MIN_ZOOM = 0.3f;

    private Image img;
    private float zoom;
    private Color scrollColor;
    private float sx;
    private float sy;
    private float sdx, sdy;
    private long st;

    public PictureBox(Image img) {
        this.img = img;
        scrollColor = new Color().init(Color.White);
        zoom = 1;
        touchCarry = false;
        multiTouch = true;
    }

    public void setScrollColor(Color color) {
        scrollColor.init(color);
        refresh();
    }

    public float scrollX() {
        return sx;
    }

    public float scrollY() {
        return sy;
    }

    public void setScrollX(float value) {
        sx = value;
        sdx = 0;
        refresh();
    }

    public void setScrollY(float value) {
        sy = value;
        sdy = 0;
        refresh();
    }

    /**
     * Bits 1 and 2 are y velocity positive or negative, bits 4 and 8 are x; sdx = -3 and sdy = 5
     * give 8 | 1 = 9.
     */
    public int scrollDirection() {
        int mask = 0;
        if (sdy < 0) {
            mask |= 2;
        } else if (sdy > 0) {
            mask |= 1;
        }

        if (sdx < 0) {
            mask |= 8;
        } else if (sdx > 0) {
            mask |= 4;
        }

        return mask;
    }

    public boolean scrolling() {
        return sdx != 0 || sdy != 0 || System.currentTimeMillis() - st < 500;
    }

    public void setImage(Image img) {

        // Position and velocity reset only when a different image is set; zoom is kept either way.
        if (this.img != img) {
            this.img = img;
            sx = 0;
            sdx = 0;
            sy = 0;
            sdy = 0;
        }
        this.refresh();
    }

    private void scroll(boolean forced) {
        if (img != null) {
            if (sdx != 0 || forced) {

                sx += sdx;

                // The range is the zoomed image minus the view. An 800-pixel image at zoom 1 in a
                // 320-wide view allows sx from 0 to 480, and an image no wider than the view pins
                // sx to 0. Reaching either end also stops the velocity.
                float maxx = img.width() * zoom - width();

                if (sx < 0 || maxx <= 0) {
                    sdx = 0;
                    sx = 0;
                } else if (sx > maxx) {
                    sdx = 0;
                    sx = maxx;
                }
                refresh();
            }

            if (sdy != 0 || forced) {
                float maxy = img.height() * zoom - height();
                sy += sdy;

                if (sy < 0 || maxy <= 0){
                    sdy = 0;
                    sy = 0;
                }else if(sy > maxy){
                    sdy = 0;
                    sy = maxy;
                }

                refresh();
            }
        }
    }

    /**
     * Each call keeps 95% of the velocity and zeroes it below 1; a velocity of 10 reaches zero on
     * the 45th call.
     */
    private void decreaseScroll() {
        if (sdx != 0) {
            sdx *= 0.95f;
            if (Math.abs(sdx) < 1) {
                sdx = 0;
            }
        }

        if (sdy != 0) {
            sdy *= 0.95f;
            if (Math.abs(sdy) < 1) {
                sdy = 0;
            }
        }
    }

    @Override
    public void onTimeout() {

        // Scroll Logic
        {
            decreaseScroll();

            // While a finger is down, onTouchesMoved scrolls directly, so here only momentum after
            // release is applied.
            if (!touching()) {
                scroll(false);
            }

            // Keeps redrawing until 500 ms after the last drag, then clears st.
            if (st != 0) {
                if (System.currentTimeMillis() - st >= 500) {
                    st = 0;
                }
                refresh();
            }
        }
        // End Of Scroll Logic
        super.onTimeout();
    }

    @Override
    public void draw(Graphics g) {
        super.onDraw(g);

        if(img != null){
            g.reset();
            g.setColor(Color.Black);
            g.drawRect(bounds(), true);
            g.setColor(Color.White);
            g.setStencilMode(1);
            g.drawRect(bounds(), true);
            g.setStencilMode(0);
            // An image smaller than the view is centred: view width 320 and a 200-wide image at
            // zoom 1 give x = 60 - sx.
            float x = Math.max((width() - this.img.width() * this.zoom) / 2.0f, 0) - sx;
            float y = Math.max((height() - this.img.height() * this.zoom) / 2.0f, 0) - sy;
            g.drawImage(this.img, x, y, (float) this.img.width() * this.zoom, (float) this.img.height() * this.zoom);

            // Draw Scroll Bar
            long elapse = System.currentTimeMillis() - st;
            DrawingSupport.drawHorizontalScrollBar(g, elapse, sx, scrollColor, img.width() * zoom, frame);
            DrawingSupport.drawVerticalScrollBar(g, elapse, sy, scrollColor, img.height() * zoom, frame);
        }
    }

    @Override
    public void onTouchesMoved() {
        if (img != null) {
            Point prevPoint0 = touches.get(0).prevPoint(this);
            Point point0 = touches.get(0).point(this);

            if (touches.size() >= 2) {
                Point prevPoint1 = touches.get(1).prevPoint(this);
                Point point1 = touches.get(1).point(this);
                // Zooms only when the two fingers move in opposite directions along x or y; a
                // parallel two-finger move changes nothing.
                if((point0.x- prevPoint0.x) * (point1.x- prevPoint1.x) < 0 || (point0.y- prevPoint0.y) * (point1.y- prevPoint1.y) < 0){
                    float cd = point0.distance2To(point1);
                    float pd = prevPoint0.distance2To(prevPoint1);
                    // Scales by the square root of the ratio of the distance2To values, so a ratio
                    // of 1.21 multiplies zoom by 1.1.
                    zoom *= Math.sqrt(cd / pd);
                    zoom = Math.min(Math.max(zoom, MIN_ZOOM), MAX_ZOOM);
                    // If zooming out leaves the image smaller than the view both ways, it snaps to
                    // a fit. Example: view 320x480, image 640x640, zoom 0.4 gives min(0.5, 0.75,
                    // 1) = 0.5.
                    if (zoom < 1 && img.width() * zoom < width() && img.height() * zoom < height()) {
                        zoom = Math.min(Math.min(width() / img.width(), height() / img.height()), 1);
                        sx = sy = 0;
                    }
                    // A forced scroll re-clamps the position against the new zoomed size even with
                    // zero velocity.
                    scroll(true);
                }
            } else {
                // Velocity opposes the finger: dragging left by 5 gives sdx = 5, moving toward the
                // image's right side.
                sdx = prevPoint0.x - point0.x;
                sdy = prevPoint0.y - point0.y;
                st = System.currentTimeMillis();
                scroll(false);
            }
        }
        super.onTouchesMoved();
    }

}
