/*
 * Stand-in for the game's (Minecraft) name lookup: answers from gameDir/usercache.json, a list of
 * {name, uuid}; a name that is not there has no account. Players who join are added.
 */
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

public final class UserNameToIdResolver {
    private final Path file;

    public UserNameToIdResolver(Path file) {
        this.file = file;
    }

    public synchronized Optional<NameAndId> get(String name) {
        for (JsonElement entry : read()) {
            JsonObject user = entry.getAsJsonObject();
            if (user.get("name").getAsString().equalsIgnoreCase(name)) {
                return Optional.of(new NameAndId(UUID.fromString(user.get("uuid").getAsString()), user.get("name").getAsString()));
            }
        }
        return Optional.empty();
    }

    /** A joining player's id: the cached one, or a new offline id that is then cached. */
    public synchronized NameAndId getOrAdd(String name) {
        Optional<NameAndId> known = get(name);
        if (known.isPresent()) return known.get();
        NameAndId user = new NameAndId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        JsonArray users = read();
        JsonObject entry = new JsonObject();
        entry.addProperty("name", name);
        entry.addProperty("uuid", user.id().toString());
        users.add(entry);
        try {
            Files.writeString(file, users.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return user;
    }

    private JsonArray read() {
        try {
            return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonArray() : new JsonArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
