// Stand-in for the emoji metadata reader: read(buffer) parses a mapped font file.
package metadata;

import java.nio.ByteBuffer;
import java.util.List;

public class MetadataReader {
    public static List<Object> read(ByteBuffer buffer) {
        return null;
    }
}
