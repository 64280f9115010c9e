/*
 * Describes a sub-rectangle of another image that draws from the same texture. The constructor
 * turns a frame given relative to the parent into an absolute frame that is intersected with the
 * parent's content frame. Texture, format, mipmap and memory queries all forward to the parent.
 * Width and height come from that frame and this object's own scale.
 */
package com.zalrivio.android.igame.image;

import com.zalrivio.android.igame.types.Rect;

   public class DerivedImage extends Image {
      
      private Image parent;
      private Rect  frame;
     
      public DerivedImage(Image parent, Rect frame) {
         this.parent = parent;
         
         this.frame = new Rect().init(frame);
         Rect parentFrame = parent.contentFrame();
         // Offsetting by the parent's origin makes the frame absolute, so a frame at (5,5) in a
         // parent whose content frame starts at (10,20) moves to (15,25).
         this.frame.offset(parentFrame.x, parentFrame.y);
         this.frame.intersect(parentFrame);
      }
      
      public static DerivedImage create(Image parent, Rect frame) {
         return new DerivedImage(parent, frame);
      }
      
      public int texture() {
         return parent.texture();
      }
      
      public Rect contentFrame() {
         return Rect.make(frame);
      }
      public float width() {
         // The scale is this image's own, not the parent's, so derived images of one parent can be
         // drawn at different sizes.
         return frame.width * hscale;
      }
      public float height() {
         return frame.height * vscale;
      }
      public int textureWidth() {
         return parent.textureWidth();
      }
      public int textureHeight() {
         return parent.textureHeight();
      }
      public int format() {
         return parent.format();
      }
      public boolean mipmap() {
         return parent.mipmap();
      }      
      
      /*
       * Generate mipmap for texture
       */
      public void generateMipmap() {
         // Mipmaps are built on the shared parent texture, so every image drawn from it is
         // affected.
         parent.generateMipmap();
      }
      
      public int memory() {
         return parent.memory();
      }
      

      public String toString() {
         return String.format("DerivedImage:%.2f,%.2f,%.2f,%.2f", frame.x, frame.y, frame.width, frame.height);
      }

   }
