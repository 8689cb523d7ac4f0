/*
 * Value type for a list entry with an id, title, body, open target and an optional previews JSON
 * object, using field-by-field equality, hashing and text output.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ListItem {

   public final String id;

   public final String title;

   public final String body;

   public final String openTarget;

   /**
    * The only field hashCode allows to be null.
    */
   public final JSONObject previews;

   public ListItem(String id, String title, String body, String openTarget, JSONObject previews) {
      super();
      this.id = id;
      this.title = title;
      this.body = body;
      this.openTarget = openTarget;
      this.previews = previews;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ListItem)) {
         return false;
      } else {
         ListItem item = (ListItem)other;
         if (!Intrinsics.areEqual(this.id, item.id)) {
            return false;
         } else if (!Intrinsics.areEqual(this.title, item.title)) {
            return false;
         } else if (!Intrinsics.areEqual(this.body, item.body)) {
            return false;
         } else if (!Intrinsics.areEqual(this.openTarget, item.openTarget)) {
            return false;
         } else {
            // JSONObject does not override equals, so previews compare by identity, and two items
            // with separate but identical previews are unequal.
            return Intrinsics.areEqual(this.previews, item.previews);
         }
      }
   }

   @Override
   public final int hashCode() {
      // id, title, body and openTarget must be non-null or this throws NullPointerException.
      int idHash = this.id.hashCode();
      int titleHash = this.title.hashCode();
      int bodyHash = this.body.hashCode();
      int targetHash = this.openTarget.hashCode();
      JSONObject previews = this.previews;
      int previewsHash;
      if (previews == null) {
         previewsHash = 0;
      } else {
         previewsHash = previews.hashCode();
      }

      // A 31-multiplier fold with previews last; field hashes 1, 2, 3, 4 and null previews give
      // 986,110.
      return (((idHash * 31 + titleHash) * 31 + bodyHash) * 31 + targetHash) * 31 + previewsHash;
   }

   @Override
   public final String toString() {
      String id = this.id;
      String title = this.title;
      String body = this.body;
      String openTarget = this.openTarget;
      JSONObject previews = this.previews;
      return "Item(id=" + id + ", title=" + title + ", body=" + body + ", openTarget=" + openTarget + ", previews=" + previews + ")";
   }
}
