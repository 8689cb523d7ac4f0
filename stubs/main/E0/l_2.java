// Stand-in for jackson-databind's value deserializer: deserialize(parser, context).
package E0;

import T0.B_2;

import java.io.IOException;

public abstract class l_2 {
    public abstract Object deserialize(B_2 parser, h context) throws IOException;
}
