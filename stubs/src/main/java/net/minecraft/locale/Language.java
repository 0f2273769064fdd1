// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;

/** Strings from every assets/<ns>/lang/<locale>.json on the classpath (en_us by default). */
public class Language {
    public static final String DEFAULT = "en_us";
    private static volatile Language instance;
    private final Map<String, String> strings;

    protected Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public static Language loadDefault() {
        return load(DEFAULT);
    }

    /** en_us, overlaid with the given locale's files (e.g. "zh_tw") where they exist. */
    public static Language load(String locale) {
        Map<String, String> map = new HashMap<>();
        read(map, DEFAULT);
        if (!DEFAULT.equals(locale)) read(map, locale);
        return new Language(map);
    }

    private static void read(Map<String, String> map, String locale) {
        ClasspathResourceManager rm = ClasspathResourceManager.ASSETS;
        String file = "lang/" + locale + ".json";
        for (String ns : rm.getNamespaces()) {
            for (Resource r : rm.getResourceStack(ResourceLocation.fromNamespaceAndPath(ns, file))) {
                try (Reader in = new InputStreamReader(r.open(), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
                } catch (Exception e) {
                    // A file that fails to read or parse stops the whole load here, whereas the
                    // game logs it and goes on with the other files.
                    throw new IllegalStateException("Bad language file " + ns + ":" + file, e);
                }
            }
        }
    }

    public String getOrDefault(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }

    /** Fills %s, %d, %n$s and %% with the arguments' text, as the game does for translatable text. */
    public static String format(String pattern, Object... args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            int index = -1;
            int digits = j;
            while (digits < pattern.length() && Character.isDigit(pattern.charAt(digits))) digits++;
            if (digits > j && digits < pattern.length() && pattern.charAt(digits) == '$') {
                index = Integer.parseInt(pattern.substring(j, digits)) - 1;
                j = digits + 1;
            }
            if (j >= pattern.length()) {
                out.append(pattern, i, j);
                break;
            }
            char conv = pattern.charAt(j);
            if (conv == '%' && index < 0) {
                out.append('%');
            } else if (conv == 's' || conv == 'd') {
                int k = index >= 0 ? index : next++;
                // The game supports only %s and %%, and for any other conversion or a missing
                // argument it shows the pattern unfilled; this stub also fills %d and gives empty
                // text for a missing argument.
                out.append(k < args.length ? text(args[k]) : "");
            } else {
                out.append(pattern, i, j + 1);
            }
            i = j + 1;
        }
        return out.toString();
    }

    private static String text(Object o) {
        if (o instanceof net.minecraft.network.chat.Component c) return c.getString();
        return String.valueOf(o);
    }
}
