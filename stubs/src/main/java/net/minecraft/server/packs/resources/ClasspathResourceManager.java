// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Host side: the files under assets/ (client) or data/ (server) of every classpath root, a classes
 * directory or a jar. A file that is not there is missing.
 */
public final class ClasspathResourceManager implements ResourceManager {
    public static final ClasspathResourceManager ASSETS = new ClasspathResourceManager("assets");
    public static final ClasspathResourceManager DATA = new ClasspathResourceManager("data");

    private final String root;
    /** "ns/path" -> one URL per classpath root holding it. */
    private Map<String, List<URL>> index;

    private ClasspathResourceManager(String root) {
        this.root = root;
    }

    /** Forgets the file list so the next call reads the classpath again. */
    public synchronized void rescan() {
        index = null;
    }

    private synchronized Map<String, List<URL>> index() {
        if (index == null) index = scan();
        return index;
    }

    private Map<String, List<URL>> scan() {
        Map<String, List<URL>> out = new TreeMap<>();
        for (Path base : classpathRoots()) {
            try {
                if (Files.isDirectory(base)) {
                    Path dir = base.resolve(root);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            String rel = dir.relativize(f).toString().replace(File.separatorChar, '/');
                            out.computeIfAbsent(rel, k -> new ArrayList<>()).add(f.toUri().toURL());
                        }
                    }
                } else if (Files.isRegularFile(base) && base.toString().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(base.toFile())) {
                        Enumeration<JarEntry> en = jar.entries();
                        String prefix = root + "/";
                        while (en.hasMoreElements()) {
                            JarEntry e = en.nextElement();
                            if (e.isDirectory() || !e.getName().startsWith(prefix)) continue;
                            String rel = e.getName().substring(prefix.length());
                            URL u = new URL("jar:" + base.toUri().toURL() + "!/" + e.getName());
                            out.computeIfAbsent(rel, k -> new ArrayList<>()).add(u);
                        }
                    }
                }
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot list " + base, ex);
            }
        }
        return out;
    }

    private Set<Path> classpathRoots() {
        Set<Path> roots = new LinkedHashSet<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = ClasspathResourceManager.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources(root);
            while (urls.hasMoreElements()) addRoot(roots, urls.nextElement());
            for (String marker : new String[]{"META-INF/neoforge.mods.toml", "pack.mcmeta"}) {
                Enumeration<URL> m = cl.getResources(marker);
                while (m.hasMoreElements()) addRoot(roots, m.nextElement());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String cp = System.getProperty("java.class.path", "");
        for (String s : cp.split(File.pathSeparator)) {
            if (!s.isEmpty()) roots.add(Paths.get(s).toAbsolutePath().normalize());
        }
        return roots;
    }

    private static void addRoot(Set<Path> roots, URL url) {
        try {
            if ("file".equals(url.getProtocol())) {
                Path p = Paths.get(url.toURI());
                // .../root  or .../META-INF/neoforge.mods.toml  -> the classpath root
                String s = url.getPath();
                int depth = s.endsWith("neoforge.mods.toml") ? 2 : 1;
                for (int i = 0; i < depth; i++) p = p.getParent();
                roots.add(p.toAbsolutePath().normalize());
            } else if ("jar".equals(url.getProtocol())) {
                String s = url.getPath();
                int bang = s.indexOf("!/");
                roots.add(Paths.get(new URI(s.substring(0, bang))).toAbsolutePath().normalize());
            }
        } catch (Exception ignored) {
            // not a local file: nothing to list
        }
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> ns = new TreeSet<>();
        for (String k : index().keySet()) {
            int i = k.indexOf('/');
            if (i > 0) ns.add(k.substring(0, i));
        }
        return ns;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        // In this stub the copy from the first classpath root in the stack is returned, whereas
        // Minecraft's multi-pack resource manager returns the copy from the highest-priority pack,
        // the last one in its stack, so which copy wins here depends only on classpath order.
        List<Resource> stack = getResourceStack(location);
        // the first classpath root that has the file
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(0));
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<URL> urls = index().get(location.getNamespace() + "/" + location.getPath());
        List<Resource> out = new ArrayList<>();
        if (urls != null) for (URL u : urls) out.add(new Resource(location.getNamespace(), u));
        return out;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new LinkedHashMap<>();
        String f = folder.endsWith("/") ? folder : folder + "/";
        for (Map.Entry<String, List<URL>> e : index().entrySet()) {
            String k = e.getKey();
            int i = k.indexOf('/');
            if (i <= 0) continue;
            String path = k.substring(i + 1);
            if (!path.startsWith(f)) continue;
            ResourceLocation id = ResourceLocation.tryParse(k.substring(0, i) + ":" + path);
            // Each id likewise maps to the copy from its first classpath root, unlike Minecraft,
            // where a file from a later, higher-priority pack replaces an earlier pack's file with
            // the same id.
            if (id != null && filter.test(id)) out.put(id, new Resource(id.getNamespace(), e.getValue().get(0)));
        }
        return out;
    }

    @Override public String toString() { return "ClasspathResourceManager[" + root + "]"; }
}
