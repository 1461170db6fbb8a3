// Stand-in for Minecraft's text component, which the game host provides. Only what this project
// calls: a translatable component whose text is the en_us entry of its key, or the key itself.
package net.minecraft.network.chat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

public interface Component {
    String getString();

    static Component translatable(final String key) {
        return () -> {
            final String namespace = key.split("\\.", 2)[0];
            try (InputStream in = Component.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
                final Map<?, ?> lang = in == null ? Map.of() : new ObjectMapper().readValue(in, Map.class);
                final Object text = lang.get(key);
                return text == null ? key : text.toString();
            } catch (final IOException error) {
                throw new UncheckedIOException(error);
            }
        };
    }
}
