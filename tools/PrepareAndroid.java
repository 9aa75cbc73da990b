// Build helper, run by pom.xml in generate-sources (single-file source mode, Jetifier on the class path),
// from the project's root, after maven-dependency-plugin copied the AARs to target/aar/<scope>/:
//  1. rewrites pre-AndroidX AARs (android.support.* only) to androidx with Jetifier;
//  2. unpacks each AAR: classes.jar and libs/*.jar into target/classes (test scope: target/test-classes),
//     res/, assets/ and AndroidManifest.xml to target/android/aar/<name>/;
//  3. one aapt run: the app's res with every library's res and assets -> target/android/resources.ap_,
//     R.java for the app and every library package -> target/generated-sources/r;
//  4. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * aapt uses this framework resource package with -I, so the file must exist on the build host.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final Path TARGET = Path.of("target").toAbsolutePath();
    /**
     * Everything under WORK is deleted on each run, so unpacked AARs and Jetifier output never
     * survive from an earlier build.
     */
    static final Path WORK = TARGET.resolve("android");

    @SuppressWarnings("deprecation") // createProcessor3
    public static void main(String[] args) throws Exception {
        List<Path> aars;
        try (Stream<Path> s = Files.walk(TARGET.resolve("aar"), 2)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        deleteTree(WORK);
        Files.createDirectories(WORK.resolve("jetified"));

        // Maps each AAR to the file that is actually unpacked: the AAR itself, or its Jetifier
        // output under WORK/jetified.
        Map<Path, Path> use = new LinkedHashMap<>();
        Set<FileMapping> rewrite = new HashSet<>();
        for (Path aar : aars) {
            Path out = aar;
            if (preAndroidX(aar)) {
                out = WORK.resolve("jetified").resolve(aar.getFileName());
                rewrite.add(new FileMapping(aar.toFile(), out.toFile()));
            }
            use.put(aar, out);
        }
        if (!rewrite.isEmpty()) {
            // All pre-AndroidX AARs are rewritten in one Jetifier run, which must finish before
            // the loop below unpacks the outputs.
            Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, false, null).transform2(rewrite, true, false);
        }

        Path manifest = Path.of("src/main/AndroidManifest.xml").toAbsolutePath();
        String appPackage = packageOf(manifest);
        List<String> resDirs = new ArrayList<>(), assetDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Map.Entry<Path, Path> e : use.entrySet()) {
            // The scope comes from the name of the AAR's parent folder: "test" sends classes to
            // target/test-classes.
            boolean test = e.getKey().getParent().getFileName().toString().equals("test");
            // For example, lib.aar is unpacked to WORK/aar/lib.
            String name = e.getKey().getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = WORK.resolve("aar").resolve(name);
            unpack(e.getValue(), dir, TARGET.resolve(test ? "test-classes" : "classes"));
            // Test-scope AARs give classes only. Their res, assets and package never reach aapt.
            if (test) continue;
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
            if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets").toString());
            // Each library's package is collected so that aapt also writes an R class for it. The
            // TreeSet drops duplicate packages and sorts them.
            packages.add(packageOf(dir.resolve("AndroidManifest.xml")));
        }
        // The app's own package is removed because aapt already writes its R from the -M manifest.
        packages.remove(appPackage);

        Path gen = TARGET.resolve("generated-sources/r"), apk = WORK.resolve("resources.ap_");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m puts R.java in package folders under -J. --auto-add-overlay lets a later -S folder
        // add resources the earlier ones lack, instead of failing.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString(),
                "--extra-packages", String.join(":", packages)));
        // the app's res first: with several -S, the first one found wins
        for (String d : prepend("src/main/res", resDirs)) { cmd.add("-S"); cmd.add(d); }
        // Assets follow the same order: the app's folder first, then the libraries'.
        for (String d : prepend("src/main/assets", assetDirs)) { cmd.add("-A"); cmd.add(d); }
        // inheritIO shows aapt's output in the build log. A non-zero exit stops the build before a
        // stale config is written.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed (exit " + rc + ")");

        // Robolectric looks for this file on the test class path. The three keys point it at the
        // manifest, the packaged resources and the package its R classes belong to.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", manifest.toString());
        p.setProperty("android_resource_apk", apk.toString());
        p.setProperty("android_custom_package", appPackage);
        try (Writer w = Files.newBufferedWriter(config)) { p.store(w, null); }
    }

    /**
     * The app folder is included only if it exists, as an absolute path, and always comes before
     * the library folders.
     */
    static List<String> prepend(String appDir, List<String> libDirs) {
        List<String> all = new ArrayList<>();
        if (Files.isDirectory(Path.of(appDir))) all.add(Path.of(appDir).toAbsolutePath().toString());
        all.addAll(libDirs);
        return all;
    }

    static String packageOf(Path manifest) throws IOException {
        // The manifest is searched as text, not parsed as XML: the first package="..." in the file
        // is taken.
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /** True when the AAR's code names android.support classes and no androidx class. */
    static boolean preAndroidX(Path aar) throws IOException {
        boolean support = false;
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                if (!e.getName().endsWith(".jar")) continue;
                try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                    for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                        String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                        if (text.contains("androidx/")) return false;
                        support |= text.contains("android/support/");
                    }
                }
            }
        }
        return support;
    }

    static void unpack(Path aar, Path dir, Path classes) throws IOException {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (!c.isDirectory() && !c.getName().equals("META-INF/MANIFEST.MF")) {
                                copy(in, classes.resolve(c.getName()));
                            }
                        }
                    }
                } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml")) {
                    try (InputStream in = z.getInputStream(e)) { copy(in, dir.resolve(n)); }
                }
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        // Parent folders are created first, because a zip entry can name a nested path whose
        // folders were never listed.
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Sorting the paths in reverse puts every child before its parent, so each folder is
            // already empty when Files.delete reaches it.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
