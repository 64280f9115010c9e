/*
 * Static drawing helpers for the client's dialogs and boxes. They paint frames, boxes, banners and
 * text-field backgrounds through a shared Graphics object, from rounded rectangles, gradients and
 * image atlases. drawDialog and the linked-image helpers build a frame from caps and repeating
 * middle tiles. The last tile in a row is cropped so the frame fits the requested size exactly.
 * Several helpers leave the colour set to white when they finish. Each Rect overload unpacks the
 * rectangle and forwards its fields to the float version, except drawOuterBox, drawInnerBox and
 * drawItemBox, which repeat the drawing with the Rect itself.
 */
package com.zalrivio.android.client.Interface.Common;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.IMath;

public class CommonInterface {
	/**
	 * These are bit flags for the four corners. The composite values are unions of corner bits:
	 * TOP is 0x1|0x2, BOTTOM is 0x4|0x8, LEFT is 0x1|0x4, RIGHT is 0x2|0x8 and ALL is all four
	 * bits.
	 */
	public final static int EDGE_ALL = 0xf;
	public final static int EDGE_TOPLEFT = 0x1;
	public final static int EDGE_TOPRIGHT = 0x2;
	public final static int EDGE_TOP = 0x3;
	public final static int EDGE_BOTTOMLEFT = 0x4;
	public final static int EDGE_BOTTOMRIGHT = 0x8;
	public final static int EDGE_BOTTOM = 0xc;
	public final static int EDGE_LEFT = 0x5;
	public final static int EDGE_RIGHT = 0xa;
	
	/**
	 * A scratch array shared by every drawDialog call. Each call refills all eight slots before
	 * reading any of them.
	 */
	private static Image[] images = new Image[8];
	
	public static void drawDialog(Graphics g, float x, float y, float w, float h) {
		if (MenuData.sharedData != null) {
			// When MenuData is loaded, the eight frame pieces come from its atlas at 263.
			// Otherwise they come from GameData's atlas at 65, so GameData must be loaded whenever
			// MenuData is not.
			System.arraycopy(MenuData.sharedData.images, 263, images, 0, 8);
		} else {
			System.arraycopy(GameData.sharedData.images, 65, images, 0, 8);
		}
		
		// The tiled frame needs room for the corners, same-width top and bottom edge tiles, and
		// same-height left and right edge tiles. If any of these fails, a plain filled rounded
		// rectangle is drawn instead.
		if (w < images[0].width() + images[1].width() 
				|| h < images[0].height() + images[2].height() ||
				images[4].width() != images[5].width() || images[6].height() != images[7].height()) {
			g.setColor(MenuData.sharedData != null ? Color.ub(107, 107, 107, 255) : Color.f(0, 0, 0, 0.5f));
			g.drawRoundRect(x, y, w, h, 6.0f, true);
		} else {
			g.push();
			
			// Translating into the dialog's local space lets every piece below be placed from 0 to
			// w and 0 to h. The pop at the end restores the caller's transform.
			g.translate(x, y);
			
			g.setColor(MenuData.sharedData != null ? Color.ub(107, 107, 107, 255) : Color.f(0, 0, 0, 0.5f));
			// With MenuData, the fill is inset by the corner image sizes. Otherwise it is inset by
			// a fixed 7 pixels on each side, which gives width w - 14 and height h - 14.
			g.drawRect(MenuData.sharedData != null ? Rect.make((float)images[0].width(), (float)images[0].height(), w - images[0].width() - images[1].width(), h - images[0].height() - images[2].height()) : Rect.make(7, 7, w - 14, h - 14), true);
			
			g.setColor(Color.White);
	
			float dx = images[0].width();
			float ex = w - images[1].width();
			
			// Top and bottom edges are tiled between the corners. For example, with w = 100,
			// 10-pixel corners and a 25-pixel tile, full tiles go at 10, 35 and 60. At 85 only 5
			// pixels remain, so the tile's source rectangle is cropped to 5 pixels.
			while (dx < ex) {
				if (dx + images[4].width() > ex) {
					g.drawImage(images[4], Rect.make(dx, 0, ex - dx, images[4].height()), Rect.make(0, 0, ex - dx, images[4].height()));
					g.drawImage(images[5], Rect.make(dx, h - images[5].height(), ex - dx, images[5].height()), Rect.make(0, 0, ex - dx, images[5].height()));
				} else {
					g.drawImage(images[4], Rect.make(dx, 0, images[4].width(), images[4].height()));
					g.drawImage(images[5], Rect.make(dx, h - images[5].height(), images[5].width(), images[5].height()));
				}
				dx += images[4].width();
			}
			
			float dy = images[0].height();
			float ey = h - images[2].height();
			
			// Left and right edges are tiled down the same way, between the top and bottom
			// corners. The final piece is cropped in height.
			while (dy < ey) {
				if (dy + images[6].height() > ey) {
					g.drawImage(images[6], Rect.make(0, dy, images[6].width(), ey - dy), Rect.make(0, 0, images[6].width(), ey - dy));
					g.drawImage(images[7], Rect.make(w - images[7].width(), dy, images[7].width(), ey - dy), Rect.make(0, 0, images[7].width(), ey - dy));
				} else {
					g.drawImage(images[6], 0, dy, images[6].width(), images[6].height());
					g.drawImage(images[7], w - images[7].width(), dy, images[7].width(), images[7].height());
				}
				dy += images[6].height();
			}
			
			// Corners are drawn last so they cover the ends of the edge tiles.
			g.drawImage(images[0], 0, 0);
			g.drawImage(images[1], w - images[1].width(), 0);
			g.drawImage(images[2], 0, h - images[2].height());
			g.drawImage(images[3], w - images[3].width(), h - images[3].height());
	
			g.pop();
		}
		
	}

	public static void drawDialog(Graphics g, Rect rect) {
	    drawDialog(g, rect.x, rect.y, rect.width, rect.height);
	}

    public static void drawScrollBoxH(Graphics g, float x, float y, float w, float h, int edge) {
		drawInnerBox(g, x, y, w, h);
		g.setColor(Color.White);
		
		g.push();
		// The origin moves to the midpoint of the right side, and the rotation turns the cap image
		// to face outwards. Image 27 is swapped for 28 when the BOTTOMRIGHT bit is set.
		g.translate(x + w, h / 2 + y);
		g.rotate(90); 
		g.drawImage(BaseData.sharedData.images[26], 0, 0, 9);
		g.drawImage(BaseData.sharedData.images[(edge & EDGE_BOTTOMRIGHT) != 0 ? 28 : 27], 0, 0, 9);
		// The rotation is undone before translating by -w, so the move lands on the left side's
		// midpoint in unrotated space. The cap is then turned the other way and picked by the
		// BOTTOMLEFT bit.
		g.rotate(-90);
		g.translate(-w, 0);
		g.rotate(-90);
		g.drawImage(BaseData.sharedData.images[26], 0, 0, 9);
		g.drawImage(BaseData.sharedData.images[(edge & EDGE_BOTTOMLEFT) != 0 ? 28 : 27], 0, 0, 9);
		g.pop();
	}

	public static void drawScrollBoxV(Graphics g, float x, float y, float w, float h, int edge) {
		drawInnerBox(g, x, y, w, h);

		g.setColor(Color.White);
		// The top-centre cap is picked by the TOPRIGHT bit.
		g.drawImage(BaseData.sharedData.images[26], w / 2 + x, y, 9);
		g.drawImage(BaseData.sharedData.images[(edge & EDGE_TOPRIGHT) != 0 ? 28 : 27], w / 2 + x, y, 9);
		// A vertical flip mirrors the same cap. Drawing at -(y + h) in flipped space puts it at
		// the bottom edge, y + h, and its image is picked by the TOPLEFT bit. The second scale
		// undoes the flip.
		g.scale(1, -1);
		g.drawImage(BaseData.sharedData.images[26], w / 2 + x, -(y + h), 9);
		g.drawImage(BaseData.sharedData.images[(edge & EDGE_TOPLEFT) != 0 ? 28 : 27], w / 2 + x, -(y + h), 9);
		g.scale(1, -1);
	}

	public static void drawScrollBoxH(Graphics g, Rect rect, int edge) {
	    drawScrollBoxH(g, rect.x, rect.y, rect.width, rect.height, edge);
	}

	public static void drawScrollBoxV(Graphics g, Rect rect, int edge) {
	    drawScrollBoxV(g, rect.x, rect.y, rect.width, rect.height, edge);
	}

	public static void drawOuterBox(Graphics g, float x, float y, float w, float h) {
	    g.setColor(Color.ub(157, 157, 157, 255));
        g.drawRoundRect(x, y, w, h, 6f, true);
	}

	public static void drawOuterBox(Graphics g, Rect rect) {
        g.setColor(Color.ub(157, 157, 157, 255));
        g.drawRoundRect(rect, 6f, true);
	}

	public static void drawInnerBox(Graphics g, float x, float y, float w, float h) {
	    g.setColor(Color.ub(126, 126, 126, 255));
        g.drawRoundRect(x, y, w, h, 6f, true);
	}

	public static void drawInnerBox(Graphics g, Rect rect) {
	    g.setColor(Color.ub(126, 126, 126, 255));
	    g.drawRoundRect(rect, 6f, true);
	}

	public static void drawItemBox(Graphics g, float x, float y, float w, float h, boolean selected) {
	    Color c0, c1;
	    
	    // The selected state only swaps the two gradient colours. The shape and the 6-pixel radius
	    // stay the same.
	    if (selected) {
	        c0 = Color.ui(0xf7f29eff);
	        c1 = Color.ui(0xb39937ff);
	    } else {
	        c0 = Color.ui(0x2b2b2bff);
	        c1 = Color.ui(0x414141ff);
	    }
	    
	    g.setColor(Color.White);
	    g.drawVerticalGradientRoundRect(Rect.make(x, y, w, h), 6f, c0, c1, true);
	}

    public static void drawItemBox(Graphics g, Rect rect, boolean selected) {
        Color c0, c1;
        
        if (selected) {
            c0 = Color.ui(0xf7f29eff);
            c1 = Color.ui(0xb39937ff);
        } else {
            c0 = Color.ui(0x2b2b2bff);
            c1 = Color.ui(0x414141ff);
        }
        
        g.setColor(Color.White);
        g.drawVerticalGradientRoundRect(rect, 6f, c0, c1, true);
    }

	public static void drawTitleDialog(Graphics g, float x, float y, float w, float h, String title) { 
		drawOuterBox(g, x, y, w, h);
		
		g.setColor(Color.White);
		// The banner is the title's width plus 26 pixels. For example, a 74-pixel title gives bw =
		// 100, centred at x + (w - 100) / 2 with a fixed height of 20.
		float bw = g.font().stringWidth((title)) + 26;

		drawHorizontalImages(g, BaseData.sharedData.images, 6, x + (w - bw) / 2, y, bw, 20);
	
		g.drawString((title), w / 2 + x, y + 9, 5);
	}

    public static void drawTitleDialog(Graphics g, Rect rect, String title) { 
        drawTitleDialog(g, rect.x, rect.y, rect.width, rect.height, title);
    }

	/**
	 * Builds a transition mask by OR-ing one bit group per round over a random number of rounds. A
	 * repeated pick just sets the same bits again, and a draw with no matching case adds nothing.
	 * Bit 0x20 is always added, so the result is never zero.
	 */
	public static int randomPopupTransition() {
	    int transition = 0x0;
	    
	    for (int i = IMath.randomWithRange(1, 2); i > 0; --i) {
	        switch (IMath.randomWithRange(0, 10)) {
	        case 0:
	            transition |= 0x4;
	            break;
	            
	        case 1:
                transition |= 0x300;
                break;
                
	        case 2:
                transition |= 0x1;
                break;
                
	        case 3:
                transition |= 0x2;
                break;
                
	        case 4:
                transition |= 0xc0;
                break;
                
	        case 5:
                transition |= 0x10;
                break;
                
	        case 6:
                transition |= 0x40;
                break;
                
	        case 7:
                transition |= 0x80;
                break;
                
	        case 8:
                transition |= 0x100;
                break;
                
	        case 9:
                transition |= 0x200;
                break;
	        }
	    }
	    
	    return transition | 0x20;
	}

    public static void drawBorder(Graphics g, Rect rect, Color color1, Color color2, Color strokeColor) {
        g.setColor(Color.White);
        // color1 fills two of the four corner colours and color2 the other two. An outline in
        // strokeColor is then drawn over the fill, and the colour is reset to white for later
        // draws.
        g.drawGradientRect(rect, color1, color1, color2, color2, true);
        g.setColor(strokeColor);
        g.drawRect(rect, false);
        g.setColor(Color.White);
    }

    /**
     * Selection only changes which fill and stroke colours drawBorder receives.
     */
    public static void drawItemBorder(Graphics g, Rect rect, boolean selected) {
        if (selected) {
            drawBorder(g, rect, Color.ui(0xffff00c0), Color.ui(0xff6d00c0), Color.ui(0xfff600ff));
        } else {
            drawBorder(g, rect, Color.ui(0x172ac0), Color.ui(0xc0), Color.ui(0x4e9eff));
        }
    }

    /**
     * Uses three consecutive atlas entries: a top cap, a repeating body and a bottom cap. All
     * three are stretched to width w.
     */
    public static void drawVerticalLinkedImages(Graphics g, Image[] images, int atlas_idx, float x, float y, float w, float h) {
	    Image t = images[atlas_idx];
	    Image b = images[atlas_idx + 1];
	    Image s = images[atlas_idx + 2];

	    float dy = y + t.height();
	    float ey = y + h - s.height();
	    
	    // The body is tiled from just below the top cap to just above the bottom cap. The last
	    // tile keeps the full source width but is cropped to the remaining height.
	    while (dy < ey) {
	        if (dy + b.height() > ey) {
	            g.drawImage(b, Rect.make(x, dy, w, ey - dy), Rect.make(0, 0, b.width(), ey - dy));
	        } else {
	            g.drawImage(b, x, dy, w, b.height());
	        }
	        dy += b.height();
	    }
	    
	    // The caps are drawn after the body so they overlap its ends.
	    g.drawImage(t, Rect.make(x, y, w, t.height()));
	    g.drawImage(s, Rect.make(x, y + h - s.height(), w, s.height()));
	}

    public static void drawVerticalLinkedImages(Graphics g, Image[] images, int atlas_idx, Rect rect) {
        drawVerticalLinkedImages(g, images, atlas_idx, rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * The horizontal counterpart takes a left cap, a repeating centre and a right cap from three
     * consecutive entries, all stretched to height h. Its last centre tile is cropped to the
     * remaining width.
     */
    public static void drawHorizontalImages(Graphics g, Image[] images, int atlas_idx, float x, float y, float w, float h) {
        Image l = images[atlas_idx];
        Image c = images[atlas_idx + 1];
        Image r = images[atlas_idx + 2];

        float dx = x + l.width();
        float ex = x + w - r.width();
        
        while (dx < ex) {
            if (dx + c.width() > ex) {
                g.drawImage(c, Rect.make(dx, y, ex - dx, h), Rect.make(0, 0, ex - dx, c.height()));
            } else {
                g.drawImage(c, dx, y, c.width(), h);
            }
            dx += c.width();
        }
        
        g.drawImage(l, x, y, l.width(), h);
        g.drawImage(r, x + w - r.width(), y, r.width(), h);
    }

	public static void drawHorizontalImages(Graphics g, Image[] images, int atlas_idx, Rect rect) {
	    drawHorizontalImages(g, images, atlas_idx, rect.x, rect.y, rect.width, rect.height);
	}

    public static void drawTextField(Graphics g, Rect rect) {
        // Pads the field's frame by 5 pixels left and right and 3 pixels top and bottom, so the
        // background surrounds the text.
        drawHorizontalImages(g, BaseData.sharedData.images, 3, rect.x - 5, rect.y - 3, rect.width + 10, rect.height + 6);
    }

}
