// Stand-in for the emoji metadata repository: built from a typeface and its metadata.
package core;

import android.graphics.Typeface;

import java.util.List;

public class MetadataRepository {
    public MetadataRepository(Typeface typeface, List<Object> metadata) {
    }
}
