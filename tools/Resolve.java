// Resolves the Android library graph the way Gradle would, with coursier's Java API
// (io.get-coursier:interface). Run by tools/prepare.sh:
//   java -cp coursier-interface.jar tools/Resolve.java OUT g:a:v... [-- test-only g:a:v...]
// Writes OUT with one line per resolved artifact: scope group artifact version file
// (scope is "main", or "test" for what only the test roots bring in).
// Policy: the roots' versions win; every androidx group (and kotlinx-coroutines) is aligned
// on one version, as Gradle does from the libraries' module metadata, which POMs lack;
// conflicting exact ranges such as [1.2.0] give way to the highest version wanted;
// okhttp 4 and the Kotlin stdlib are left out (the pom has okhttp 5 and its own stdlib).

import coursierapi.*;
import coursierapi.Module;
import coursierapi.error.CoursierError;
import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.zip.ZipFile;

public class Resolve {
    static final String[][] EXCLUDED = {{"com.squareup.okhttp3", "okhttp"}, {"org.jetbrains.kotlin", "*"}};

    public static void main(String[] args) throws Exception {
        List<Dependency> main = new ArrayList<>(), test = new ArrayList<>();
        List<Dependency> into = main;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--")) { into = test; continue; }
            String[] p = args[i].split(":");
            into.add(Dependency.of(p[0], p[1], p[2]));
        }
        List<Dependency> all = new ArrayList<>(main);
        all.addAll(test);

        Map<Module, String> force = new HashMap<>();
        for (Dependency d : all) force.put(d.getModule(), d.getVersion());
        Set<Module> roots = new HashSet<>(force.keySet());
        Map<Module, List<String>> available = new HashMap<>();
        FetchResult full;
        while (true) {
            try {
                full = fetch(all, force);
            } catch (CoursierError e) {
                // POMs pin exact ranges such as [1.2.0]; like Gradle, take the highest version wanted.
                boolean forced = false;
                for (String line : String.valueOf(e.getMessage()).split("\n")) {
                    if (!line.endsWith(" wanted by")) continue;
                    String[] p = line.substring(0, line.length() - 10).split(":", 3);
                    String best = null;
                    for (String v : p[2].replaceAll("[\\[\\]]", "").split(" or "))
                        if (best == null || compare(v, best) > 0) best = v;
                    Module m = Module.of(p[0], p[1]);
                    if (!roots.contains(m) && !best.equals(force.get(m))) { force.put(m, best); forced = true; }
                }
                if (!forced) throw e;
                continue;
            }
            // One version per family: its roots' version if they agree, else the highest seen.
            Map<String, String> familyVersion = new HashMap<>();
            Set<String> mixedRoots = new HashSet<>();
            for (Module r : roots) {
                String f = family(r), v = force.get(r);
                if (f == null || mixedRoots.contains(f)) continue;
                if (familyVersion.containsKey(f) && !familyVersion.get(f).equals(v)) { mixedRoots.add(f); familyVersion.remove(f); }
                else familyVersion.put(f, v);
            }
            Set<String> rooted = new HashSet<>(familyVersion.keySet());
            for (Dependency d : full.getDependencies()) {
                String f = family(d.getModule());
                if (f != null && !rooted.contains(f) && !mixedRoots.contains(f))
                    familyVersion.merge(f, d.getVersion(), (x, y) -> compare(x, y) >= 0 ? x : y);
            }
            boolean changed = false;
            for (Dependency d : full.getDependencies()) {
                Module m = d.getModule();
                String v = familyVersion.get(family(m));
                if (v == null || v.equals(d.getVersion()) || roots.contains(m) || v.equals(force.get(m))) continue;
                if (!available.containsKey(m))
                    available.put(m, Versions.create().withModule(m).versions().getMergedListings().getAvailable());
                List<String> known = available.get(m);
                if (known.contains(v)) { force.put(m, v); changed = true; }
            }
            if (!changed) break;
        }

        // What the main roots need, at the versions the full graph settled on.
        Set<String> mainIds = new HashSet<>();
        for (Dependency d : fetch(main, versionsOf(full)).getDependencies()) mainIds.add(id(d));

        // One file per module: its AAR, else its jar; jars without classes (Kotlin multiplatform metadata) are left out.
        Map<String, File> files = new TreeMap<>();
        for (Map.Entry<Artifact, File> e : full.getArtifacts()) {
            String url = e.getKey().getUrl(), name = e.getValue().getName();
            for (Dependency d : full.getDependencies()) {
                Module m = d.getModule();
                String dir = "/" + m.getOrganization().replace('.', '/') + "/" + m.getName() + "/" + d.getVersion() + "/";
                if (!url.contains(dir)) continue;
                String line = (mainIds.contains(id(d)) ? "main " : "test ") + m.getOrganization() + " " + m.getName() + " " + d.getVersion();
                if (name.endsWith(".aar")) files.put(line, e.getValue());
                else if (!files.containsKey(line) && hasClasses(e.getValue())) files.put(line, e.getValue());
                break;
            }
        }
        List<String> lines = new ArrayList<>();
        files.forEach((line, file) -> lines.add(line + " " + file));
        Collections.sort(lines);
        Files.write(Paths.get(args[0]), lines);
    }

    static FetchResult fetch(List<Dependency> deps, Map<Module, String> force) throws Exception {
        ResolutionParams params = ResolutionParams.create().withForceVersions(force);
        for (String[] x : EXCLUDED) params = params.addExclusion(x[0], x[1]);
        return Fetch.create().withDependencies(deps.toArray(new Dependency[0]))
                .withResolutionParams(params).addArtifactTypes("jar", "bundle", "aar").fetchResult();
    }

    static Map<Module, String> versionsOf(FetchResult r) {
        Map<Module, String> m = new HashMap<>();
        for (Dependency d : r.getDependencies()) m.put(d.getModule(), d.getVersion());
        return m;
    }

    /** Modules released together (Gradle aligns them through module metadata): each androidx group, and kotlinx-coroutines. */
    static String family(Module m) {
        if (m.getOrganization().startsWith("androidx.")) return m.getOrganization();
        if (m.getName().startsWith("kotlinx-coroutines-")) return "kotlinx-coroutines";
        return null;
    }

    static boolean hasClasses(File jar) throws Exception {
        try (ZipFile z = new ZipFile(jar)) {
            return z.stream().anyMatch(e -> e.getName().endsWith(".class"));
        }
    }

    static String id(Dependency d) { return d.getModule() + ":" + d.getVersion(); }

    /** Compares dotted versions numerically ("1.10.0" > "1.9.1"); a qualifier sorts before its release. */
    static int compare(String a, String b) {
        String[] x = a.split("[.-]"), y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : null, q = i < y.length ? y[i] : null;
            if (p == null) return q.matches("\\d+") ? -1 : 1;
            if (q == null) return p.matches("\\d+") ? 1 : -1;
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }
}
