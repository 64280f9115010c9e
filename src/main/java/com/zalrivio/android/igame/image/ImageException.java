/*
 * Unchecked exception that RootImage throws when a texture cannot be created.
 */
package com.zalrivio.android.igame.image;

   public class ImageException extends RuntimeException {
      
      public ImageException() {
         super();
      }
      
      public ImageException(String msg) {
         super(msg);
      }
      
   }
