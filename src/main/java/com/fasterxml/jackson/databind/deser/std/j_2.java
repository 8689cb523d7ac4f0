/*
 * A KeyDeserializer that lets an ordinary value deserializer, delegate, parse map keys meant for
 * keyClass. A key that cannot be parsed goes to DeserializationContext.handleWeirdKey, so the
 * configured problem handlers decide what happens.
 */
package com.fasterxml.jackson.databind.deser.std;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import java.io.IOException;
import java.io.Serializable;

public final class j_2 extends KeyDeserializer implements Serializable {
    public final Class keyClass;
    public final JsonDeserializer delegate;

    public j_2(Class keyClass, JsonDeserializer delegate) {
        this.keyClass = keyClass;
        this.delegate = delegate;
    }

    // Feeds the key as a buffered string token through the delegate deserializer
    @Override
    public final Object deserializeKey(String key, DeserializationContext context) throws IOException {
        // A null key gives a null result without calling the delegate.
        if (key == null) {
            return null;
        }
        TokenBuffer buffer = context.bufferForInputBuffering(context.getParser());
        buffer.writeString(key);
        try {
            JsonParser parser = buffer.asParser(buffer.getCodec());
            // Moves the new parser onto the buffered VALUE_STRING token, since deserialize reads
            // the parser's current token.
            parser.nextToken();
            Object deserialized = this.delegate.deserialize(parser, context);
            if (deserialized != null) {
                return deserialized;
            }
            context.handleWeirdKey(keyClass, key, "not a valid representation");
            throw null;
        } catch (Exception ex) {
            String message = ex.getMessage();
            context.handleWeirdKey(keyClass, key, "not a valid representation: %s", message);
            throw null;
        }
    }
}
