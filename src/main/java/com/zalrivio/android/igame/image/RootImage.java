/*
 * Uploads image data into an OpenGL texture and records its size, format and mipmap state. Encoded
 * images are decoded with BitmapFactory and handed to GL2JNI, whose getters then report the
 * texture id and size. PVRTC data is parsed from its header, and each mip level is uploaded with
 * glCompressedTexImage2D. When decoding or allocation runs out of memory, the constructors run
 * garbage collection and finalization, then delete queued textures through ImageFinalyzer before a
 * single retry. dispose deletes the texture directly, while finalize only queues it for
 * ImageFinalyzer.
 */
package com.zalrivio.android.igame.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.GL2JNI;
import com.zalrivio.android.igame.graphics.GLSupport;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.ByteOrderSupport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import junit.framework.Assert;

public class RootImage extends Image {
   
   /**
    * Pixel size of the decoded source image, before scaling; contentFrame() reports it.
    */
   private int width;
   private int height;
   
   /**
    * OpenGL texture name; 0 means there is none or it was already disposed.
    */
   private int  texture;
   /**
    * Texture size as reported after upload, kept apart from the image size and used by memory().
    */
   private int  textureWidth;
   private int  textureHeight;
   private int  format;
   private boolean  mipmap;

   // pixel data format to texture
   private void initWithPixelData(byte[] pixels, int offset, int width, int height, int format) {
      // A return of 0 means success, and the texture id and size are then read from GL2JNI's
      // getters. GL_OUT_OF_MEMORY becomes OutOfMemoryError so the constructor's retry loop catches
      // it. Any other code becomes ImageException.
      int rtn = GL2JNI.pixelsToTexture(pixels, 0, width, height, format);
      switch(rtn) {
      case 0:
         this.width  = width;
         this.height = height;
         this.texture  = GL2JNI.texture();
         this.textureWidth  = GL2JNI.textureWidth();
         this.textureHeight = GL2JNI.textureHeight();
         break;
      case 1285: // GL_OUT_OF_MEMORY
         throw new OutOfMemoryError("texture out of memory");
      default:
         throw new ImageException(String.format("Fail to create texture : %d", rtn));
      }
   }
   
   // bitmap to texture
   private void initWithBitmap(Bitmap image, int format) {
      // A bitmap with no known config is first redrawn into ARGB_8888 with filtering, and the
      // original is recycled.
      if(image.getConfig() == null) {
         Bitmap gBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(gBitmap);
         Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
         canvas.drawBitmap(image, 0, 0, paint);
         image.recycle();
         image = gBitmap;
      }
      int rtn = GL2JNI.bitmapToTexture(image, format); 
      // Dimensions are read before recycling because the bitmap is recycled whatever the return
      // code, so callers must not reuse a bitmap they pass in.
      int imageWidth  = image.getWidth();
      int imageHeight = image.getHeight();
      image.recycle();
      switch(rtn) {
      case 0:
         this.width  = imageWidth;
         this.height = imageHeight;
         this.texture  = GL2JNI.texture();
         this.textureWidth  = GL2JNI.textureWidth();
         this.textureHeight = GL2JNI.textureHeight();
         break;
      // The native side returns -1 when allocating its pixel-encoding buffer fails; this is mapped
      // to OutOfMemoryError like GL_OUT_OF_MEMORY.
      case -1:
         throw new OutOfMemoryError("pixel encoding malloc failed");
      case 1285: // GL_OUT_OF_MEMORY
         throw new OutOfMemoryError("texture out of memory");
      default:
         throw new ImageException(String.format("Fail to create texture : %d", rtn));
      }
   }

   /**
    * PVR header type codes, compared against the low byte of the swapped flags word.
    */
   private static int PVRTextureFlagTypePVRTC_2 = 24;
   private static int PVRTextureFlagTypePVRTC_4 = 25;
   private static int PVR_TEXTURE_FLAG_TYPE_MASK    = 0xff;
   private static byte[] PVRTexIdentifier = new byte[] {(byte)'P', (byte)'V', (byte)'R', (byte)'!'};
   /**
    * OpenGL PVRTC compressed formats, chosen by type code and by whether the header has a nonzero
    * alpha mask.
    */
   private static int GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG   = 0x8c00;
   private static int GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG   = 0x8c01;
   private static int GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG  = 0x8c02;
   private static int GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG  = 0x8c03;
   
   public RootImage(byte[] bytes, int offset, int count, int format) { 
      super();
      this.format = format;
      if(format != FORMAT_PVRTC) {
         // decode bitmap, retrying once after freeing memory
         for(int i = 0; i < 2; i++) {
            try {
               // A null result from undecodable data and a first OutOfMemoryError both fall
               // through to the cleanup and a second attempt. A second OutOfMemoryError is
               // rethrown, and a second null ends in ImageException.
               Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, offset, count);
               if(bitmap != null) {
                  initWithBitmap(bitmap, format);
                  return;
               }
            } catch(OutOfMemoryError e) {
               if(i != 0) {
                  throw e;
               }
            }
            // Collecting and finalizing lets unreachable RootImages queue their textures, and
            // submit() deletes them, freeing memory before the retry.
            System.gc();
            System.runFinalization();
            ImageFinalyzer.submit();
         }
         throw new ImageException("Invalid bitmap");
      } else {
         // PVRTC data is parsed in place, starting at offset.
         initWithPVRTCData((ByteBuffer) ((Buffer) ByteBuffer.wrap(bytes)).position(offset));
      }
   }
   
   public RootImage(byte[] bytes, int format) {
      // Decodes the whole array.
      this(bytes, 0, bytes.length, format);
   }
   
   public RootImage(String fname, int format) throws IOException {
      super();
      this.format = format;
      InputStream is = FileSupport.resourceInputStream(fname);
      try {
         if(format != FORMAT_PVRTC) {
            // decode bitmap, retrying once after freeing memory
            for(int i = 0; i < 2; i++) {
               // The first attempt may have consumed part of the stream, so the second attempt
               // reopens the resource; the finally block closes whichever stream is current.
               if(i != 0) {
                  is.close();
                  is = FileSupport.resourceInputStream(fname);
               }
               try {
                 Bitmap bitmap = BitmapFactory.decodeStream(is);
                 if(bitmap != null) {
                    initWithBitmap(bitmap, format);
                    return;
                 }
               } catch(OutOfMemoryError e) {
                 if(i != 0) {
                    throw e;
                 }
               }
               System.gc();
               System.runFinalization();
               ImageFinalyzer.submit();
            }
            throw new ImageException("Invalid bitmap");
         } else {
            // PVRTC files are read into memory and parsed from the first byte.
            byte[] bytes = new byte[is.available() + 1];
            is.read(bytes);
            initWithPVRTCData(ByteBuffer.wrap(bytes));
         }
      } finally {
         is.close();
      }
   }
   
   //
   // create texture without pixel data
   //
   public RootImage(int format, int width, int height) {
      super();
      this.format = format;
      // PVRTC is refused before any GL call, since only compressed data can define such a texture.
      if(format == FORMAT_PVRTC) {
         throw new ImageException("Invalid format");
      }
      for(int i = 0; i < 2; i++) {
         try {
            // No pixels are passed, so only the size and format reach GL2JNI. A first
            // OutOfMemoryError triggers the same cleanup as the decoding constructors, and a
            // second one is rethrown.
            initWithPixelData(null, 0, width, height, format);
            break;
         } catch(OutOfMemoryError e) {
            if(i == 0) {
               System.gc();
               System.runFinalization();
               ImageFinalyzer.submit();
            } else {
               throw e;
            }
         }
      }
   }
   
   /*
    * Deallocate opengl texture.
    */
   public void dispose() {
      if(texture != 0) {
         // The texture is deleted only while GLSupport.gl() is still the handle captured at
         // construction. Either way the id is cleared, so repeated calls and a later finalize do
         // nothing.
         if(gl == GLSupport.gl()) {
            GLSupport.glDeleteTextures1(texture);
         }
         texture = 0;
      }
   }
   
   @Override
   protected void finalize() throws Throwable {
      super.finalize();
      // The id is queued rather than deleted here; the next ImageFinalyzer.submit() deletes it,
      // including the calls the constructors make before retrying.
      if(texture != 0) {
         if(gl == GLSupport.gl()) {
            ImageFinalyzer.add(texture);            
         }
      }
   }

   public int texture() {
      return texture;
   }
   
   public Rect contentFrame() {
      return Rect.make(0, 0, width, height);
   }
   
   public float width() {
     return width * hscale;
   }
   public float height() {
      return height * vscale;
   }
   
   public int textureWidth() {
      return textureWidth;
   }
   public int textureHeight() {
      return textureHeight;
   }
   
   public int format() {
      return format;
   }
   
   public boolean mipmap() {
      return mipmap;
   }
    
   /*
    * Generate mipmap for texture
    */
   public void generateMipmap() {
      // Binding first makes the mipmap call act on this texture; the flag set afterwards is what
      // mipmap() reports.
      GLSupport.glBindTexture(3553, texture); // GL_TEXTURE_2D
      GLSupport.glGenerateMipmapOES(3553);
      mipmap = true;
   }

   private void initWithPVRTCData(ByteBuffer data) {
      
      // Reading the error flag clears any earlier error, so the final check reflects only this
      // upload.
      GLSupport.glGetError();
      GLSupport.glEnable(3553); // GL_TEXTURE_2D
      
      // Every failure path below deletes this texture before throwing.
      texture = GLSupport.glGenTextures1();
      GLSupport.glBindTexture(3553, texture);
      // GL_TEXTURE_WRAP_S / GL_TEXTURE_WRAP_T = GL_CLAMP_TO_EDGE
      GLSupport.glTexParameterx(3553, 10242, 33071);
      GLSupport.glTexParameterx(3553, 10243, 33071);

      PVRTexHeader header = new PVRTexHeader();
      // parse reads the 52-byte header and advances data past it.
      if(!header.parse(data)) {
         GLSupport.glDeleteTextures1(texture);
         throw new ImageException("Invalid PVRTC format");
      }
      // Header fields are read in ByteBuffer's default big-endian order and swapped before use.
      // For example, a low byte of 25 with a nonzero alpha mask selects
      // GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG.
      int flags   = ByteOrderSupport.swap(header.flags);
      int formatFlags  = flags & PVR_TEXTURE_FLAG_TYPE_MASK;
      boolean hasAlpha = (ByteOrderSupport.swap(header.bitmaskAlpha) != 0); 
   
      int format;
      if(formatFlags == PVRTextureFlagTypePVRTC_4) {
        format = (hasAlpha) ? GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG : GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG;
      } else if (formatFlags == PVRTextureFlagTypePVRTC_2) {
        format = (hasAlpha) ? GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG : GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG; 
      } else {
         GLSupport.glDeleteTextures1(texture);
         throw new ImageException("Invalid PVRTC format");
      }
   
      int width     = ByteOrderSupport.swap(header.width);
      int height    = ByteOrderSupport.swap(header.height);
      int dataLength = ByteOrderSupport.swap(header.dataLength);
      // The header has been consumed, so the position now marks the first pixel byte.
      Assert.assertTrue(data.position() != 0);
     
      int dataOffset = 0, dataSize;
      int blockSize = 0, widthBlocks = 0, heightBlocks = 0;
      int bpp = 4;  // Bits per pixel

      int w = width;
      int h = height;
      ArrayList<byte[]> datas = new ArrayList<byte[]>();
      // Each pass takes one mip level until the level sizes add up to dataLength. 4bpp uses 4x4
      // blocks and 2bpp uses 8x4 blocks, each 8 bytes, with at least 2x2 blocks per level. A
      // 256x256 4bpp base is 64*64*8 = 32768 bytes, the 128x128 level is 8192, and an 8x8 level is
      // still 2*2*8 = 32.
      while(dataOffset < dataLength) {
         if(formatFlags == PVRTextureFlagTypePVRTC_4) {
            blockSize = 4 * 4; // Pixel by pixel block size for 4bpp
            widthBlocks = w / 4;
            heightBlocks = h / 4;
            bpp = 4;
         }
         else {
            blockSize = 8 * 4; // Pixel by pixel block size for 2bpp
            widthBlocks = w / 8;
            heightBlocks = h / 4;
            bpp = 2;
         }
         // Clamp to minimum number of blocks
         if(widthBlocks < 2)
            widthBlocks = 2;
         if(heightBlocks < 2)
            heightBlocks = 2;
         dataSize = widthBlocks * heightBlocks * ((blockSize  * bpp) / 8);
         byte[] buf = new byte[dataSize];
         // If fewer bytes remain than dataSize, get throws BufferUnderflowException.
         data.get(buf, 0, dataSize);
         datas.add(buf);
         dataOffset += dataSize;
         // Halving stops at 1, so small levels keep a nonzero size.
         w = Math.max(w >> 1, 1);
         h = Math.max(h >> 1, 1);
      }     
      
      // More than one stored level means the data carried mipmaps.
      this.mipmap = (datas.size() > 1);
      
      w = width;
      h = height;
      // Levels are uploaded with the same halving as above, so each buffer matches the size it was
      // measured for.
      for(int i = 0; i < datas.size(); i++) {
         byte[] buf = datas.get(i);
         GLSupport.glCompressedTexImage2D(3553,
                                          i,
                                          format,
                                          w,
                                          h,
                                          0,
                                          buf.length,
                                          buf,
                                          0);

         w = Math.max(w >> 1, 1);
         h = Math.max(h >> 1, 1);
      }
      
      // The texture size is the base level's size from the header.
      this.textureWidth  = width;
      this.textureHeight = height;

      if(textureWidth == 0 || textureHeight == 0) {
      }
      
      // Any GL error raised during the uploads discards the texture.
      int error = GLSupport.glGetError();
      if(error != 0) { // GL_NO_ERROR
         GLSupport.glDeleteTextures1(texture);
         throw new ImageException("Invalid PVRTC format");
      }
   }
   
   
   /*
    * Get image memory consumed
    * @return memory consumed.
    */
   public int memory() {
     // Estimates bytes from the texture size and format. A 256x256 RGBA8888 texture gives 65536 <<
     // 2 = 262144. The listed 16-bit formats double the pixel count, luminance keeps it, PVRTC
     // halves it, and formats not listed give 0.
     int memory = textureWidth * textureHeight;
     switch(format) {
     case RootImage.FORMAT_PVRTC:
        memory = memory >> 1;
        break;
     case RootImage.FORMAT_RGBA8888:
        memory = memory << 2;
        break;
     case RootImage.FORMAT_RGB565:
     case RootImage.FORMAT_RGBA5551:
     case RootImage.FORMAT_RGBA4444:
     case RootImage.FORMAT_LUMINANCE_ALPHA:
        memory = memory << 1;
        break;
     case RootImage.FORMAT_LUMINANCE:
        break;
     default:
        memory = 0;
        break;
     }
     return memory;
   }
   
   public String toString() {
      return String.format("RootImage:%d,%d", width, height);
   }
  
   /**
    * Holds the thirteen 32-bit words of a PVR header as read, before byte swapping.
    */
   class PVRTexHeader {
      int headerLength;
      int height;
      int width;
      int numMipmaps;
      int flags;
      int dataLength;
      int bpp;
      int bitmaskRed;
      int bitmaskGreen;
      int bitmaskBlue;
      int bitmaskAlpha;
      int pvrTag;
      int numSurfs;
      
      public boolean parse(ByteBuffer data ) {
         // With fewer than 52 bytes (13 ints) it fails without reading; otherwise it reads the
         // words in order and accepts the data only by its tag.
         if(data.limit() < 4*13)
            return false;

         headerLength  = data.getInt();
         height    = data.getInt();
         width     = data.getInt();

         numMipmaps  = data.getInt();
         flags     = data.getInt();
         dataLength  = data.getInt();
         bpp       = data.getInt();
         bitmaskRed  = data.getInt();
         bitmaskGreen= data.getInt();
         bitmaskBlue  = data.getInt();
         bitmaskAlpha  = data.getInt();
         pvrTag    = data.getInt();
         numSurfs  = data.getInt();
         // The swapped tag must hold 'P','V','R','!' from the low byte upward.
         int tag = ByteOrderSupport.swap(pvrTag);
         return  ((PVRTexIdentifier[0] == ((tag >>  0) & 0xff))
               && (PVRTexIdentifier[1] == ((tag >>  8) & 0xff))
               && (PVRTexIdentifier[2] == ((tag >> 16) & 0xff))
               && (PVRTexIdentifier[3] == ((tag >> 24) & 0xff)));
      }
   }
   
}
