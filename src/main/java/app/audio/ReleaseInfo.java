/*
 * Immutable description of one release as parsed from the update manifest, with field-wise equals,
 * hashCode and toString.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;

public final class ReleaseInfo {
   public final String version;

   public final long versionCode;

   public final String url;

   /**
    * parseRelease lowercases this before construction.
    */
   public final String sha256;

   /**
    * Expected byte length; downloadAndVerify compares it with the file length and uses it for
    * progress.
    */
   public final long size;

   /**
    * Empty when the manifest has no notes; it must be non-null for hashCode.
    */
   public final String notes;

   public ReleaseInfo(String version, long versionCode, String url, String sha256, long size, String notes) {
      super();
      this.version = version;
      this.versionCode = versionCode;
      this.url = url;
      this.sha256 = sha256;
      this.size = size;
      this.notes = notes;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ReleaseInfo)) {
         return false;
      } else {
         ReleaseInfo release = (ReleaseInfo)other;
         if (!Intrinsics.areEqual(this.version, release.version)) {
            return false;
         } else if (this.versionCode != release.versionCode) {
            return false;
         } else if (!Intrinsics.areEqual(this.url, release.url)) {
            return false;
         } else if (!Intrinsics.areEqual(this.sha256, release.sha256)) {
            return false;
         } else if (this.size != release.size) {
            return false;
         } else {
            return Intrinsics.areEqual(this.notes, release.notes);
         }
      }
   }

   @Override
   public final int hashCode() {
      int versionHash = this.version.hashCode();
      int codeHash = Long.hashCode(this.versionCode);
      int urlHash = this.url.hashCode();
      int shaHash = this.sha256.hashCode();
      int sizeHash = Long.hashCode(this.size);
      // Every string field must be non-null here; Long.hashCode folds the high and low 32 bits, so
      // size 1 and versionCode 1 each contribute 1.
      return ((((versionHash * 31 + codeHash) * 31 + urlHash) * 31 + shaHash) * 31 + sizeHash) * 31 + this.notes.hashCode();
   }

   @Override
   public final String toString() {
      String version = this.version;
      long versionCode = this.versionCode;
      String url = this.url;
      String sha256 = this.sha256;
      long size = this.size;
      String notes = this.notes;
      return "Release(version=" + version + ", code=" + versionCode + ", url=" + url + ", sha256=" + sha256 + ", size=" + size + ", notes=" + notes + ")";
   }
}
