// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final String sourceName;
    private final URL url;

    public Resource(String sourceName, URL url) {
        this.sourceName = sourceName;
        this.url = url;
    }

    public InputStream open() throws IOException {
        var c = url.openConnection();
        c.setUseCaches(false);
        return c.getInputStream();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    /**
     * Gives the namespace the manager passed in; Minecraft gives the source pack's id.
     */
    public String sourcePackId() { return sourceName; }

    @Override public String toString() { return url.toString(); }
}
