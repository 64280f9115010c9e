/*
 * Base class for drawable images backed by an OpenGL texture. Subclasses supply the texture id,
 * content frame, texture size, format and memory figure. size() packs the width and height they
 * report, while textureSize() packs the unscaled texture dimensions. The scale pair set by
 * setScale starts at 1, and DerivedImage and RootImage apply it in width() and height().
 */
package com.zalrivio.android.igame.image;

import com.zalrivio.android.igame.graphics.GLSupport;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;

import javax.microedition.khronos.opengles.GL10;

abstract public class Image {

   public static final int FORMAT_RGBA8888     = 0;      /*!< 32-bit texture: RGBA8888 */
   public static final int FORMAT_RGB565       = 1;      /*!< 16-bit without alpha, R:5 bits, G:6 bits, B:5 bits*/
   public static final int FORMAT_RGBA5551     = 2;      /*!< 16-bit texture: RGBA5551 */
   public static final int FORMAT_RGBA4444     = 3;      /*!< 16-bit texture: RGBA4444 */
   public static final int FORMAT_LUMINANCE    = 4;      /*!< 8-bit, luminance only */
   public static final int FORMAT_LUMINANCE_ALPHA = 5;   /*!< 16-bit, luminance and alpha*/
   public static final int FORMAT_ALPHA           = 6;   /*!< 8-bit alpha only */
   /**
    * Compressed PVRTC data, which RootImage loads through a separate path and refuses for empty
    * textures.
    */
   public static final int FORMAT_PVRTC        = 7;
  
   protected float   hscale = 1.0f;
   protected float   vscale = 1.0f; 
   
   /**
    * GL handle current when the image was created; RootImage compares it with the current handle
    * before deleting its texture.
    */
   protected GL10    gl;
   
   public Image() {
      this.gl = GLSupport.gl();
   }
   
   public Size size() {
      return Size.make(this.width(), this.height());
   }
   
   public Size textureSize() {
      return Size.make(this.textureWidth(), this.textureHeight());
   }
   
   public abstract int texture();
   
   public abstract Rect contentFrame();
   
   public void setScale(float hscale, float vscale) {
      this.hscale = hscale;
      this.vscale = vscale;
   }
   
   public float horizontalScale() {
      return hscale;
   }
   
   public float verticalScale() {
      return vscale;
   }
   
   public abstract float width();
   public abstract float height();
   
   public abstract int   textureWidth();
   public abstract int   textureHeight();
   
   public abstract int   format();
   
   public abstract boolean mipmap();
   public abstract void generateMipmap();
   
   public abstract int memory();

}
