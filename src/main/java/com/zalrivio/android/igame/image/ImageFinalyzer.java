package com.zalrivio.android.igame.image;

import com.zalrivio.android.igame.graphics.GLSupport;

import java.util.ArrayList;
import java.util.List;

//
// Image can be finallized at other thread, we should delete texture
// at opengl thread.  
public class ImageFinalyzer {
   
   /**
    * Texture names queued by finalizers. Every access holds the class lock because finalizers run
    * on another thread.
    */
   private static List<Integer> textures = new ArrayList<Integer>();

   public static synchronized void add(int texture) {
      textures.add(texture);
   }

   /**
    * Drops queued names without deleting their textures.
    */
   public static synchronized void clear() {
      textures.clear();
   }

   /**
    * Call on the GL thread. Deletes every queued texture and empties the queue.
    */
   public static synchronized void submit() {
      for(int texture : textures) {
         GLSupport.glDeleteTextures1(texture);
      }
      textures.clear();
   }
   
}
