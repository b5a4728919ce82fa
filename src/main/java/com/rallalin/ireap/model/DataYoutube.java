/*
 * Describes one media entry with a video id, a title and a mode, where the mode constants name
 * either a banner or a YouTube video.
 */
package com.rallalin.ireap.model;

import com.google.gson.annotations.Expose;

public class DataYoutube {
   private @Expose String videoId;
   private @Expose String title;
   private @Expose String mode;

   public static final String MODE_BANNER = "Banner";
   public static final String MODE_YOUTUBE = "YouTube";

   public DataYoutube() {
   }

   public DataYoutube(String videoId, String title, String mode) {
      this.videoId = videoId;
      this.title = title;
      this.mode = mode;
   }

   public String getMode() {
      return mode;
   }

   public String getTitle() {
      return title;
   }

   public String getVideoId() {
      return videoId;
   }

   public void setMode(String mode) {
      this.mode = mode;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setVideoId(String videoId) {
      this.videoId = videoId;
   }
}
