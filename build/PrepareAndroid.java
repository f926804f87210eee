/*
 * Expands AAR dependencies and generates Android resources for the build. main builds one aapt
 * command line. unpackAll then walks the main AAR folder and the test AAR folder in name order,
 * expanding each AAR's jars into the matching class folder. Only the main pass extracts res,
 * appending a -S folder and the manifest package for each AAR that has resources. The collected
 * packages go to --extra-packages so aapt writes an R class per package. The -J folder is created
 * before aapt starts so aapt can write into it.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by Maven at generate-sources with the single-file source launcher. Maven puts no
 * AAR on a class path, so this expands each AAR's classes.jar and libs/*.jar into the class output
 * folder, then runs Debian's aapt over the app's res and the AARs' res, which writes R for the app
 * and for every AAR package that has resources, and the resource package that Robolectric reads.
 * <p>
 * Arguments: the AAR folder, the class folder, the test AAR folder, the test class folder, target.
 */
public class PrepareAndroid {

    /**
     * Captures the value of the manifest's package attribute; only the first match is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        // args[4] is the build output folder, and every generated path resolves under it; fewer
        // than five arguments throws ArrayIndexOutOfBoundsException.
        Path target = Path.of(args[4]);
        // -m makes aapt create package folders under -J, and --auto-add-overlay lets later -S
        // folders add resources the app's res lacks. With several -S folders aapt prefers the
        // leftmost, so the app's res wins over AAR res. The list is mutable because unpackAll
        // appends to it.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", target.resolve("generated-sources/aapt").toString(),
                "-F", target.resolve("app-res.apk").toString()));
        List<String> packages = new ArrayList<>();
        unpackAll(Path.of(args[0]), Path.of(args[1]), target.resolve("aar-res"), command, packages);
        // The test pass gives null res, command and packages, so test AARs only add classes;
        // hasRes stays false there, so the nulls are never touched.
        unpackAll(Path.of(args[2]), Path.of(args[3]), null, null, null);
        // With no AAR resources the flag is left out rather than given an empty list.
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        Files.createDirectories(target.resolve("generated-sources/aapt"));
        // inheritIO sends aapt's output straight to the build log; waitFor blocks until aapt
        // exits.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // Any nonzero exit fails the build, with the whole command in the message for rerunning by
        // hand.
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }
    }

    /** Expands every AAR in aarDir; when resDir is given, adds each one's res to the aapt command. */
    private static void unpackAll(Path aarDir, Path classes, Path resDir, List<String> command,
                                  List<String> packages) throws IOException {
        // A missing AAR folder is treated as holding no AARs.
        if (!Files.isDirectory(aarDir)) {
            return;
        }
        List<Path> aars;
        try (Stream<Path> files = Files.list(aarDir)) {
            // Sorting fixes both the order in which jars overwrite each other's classes and the
            // order of -S folders, so repeated builds give the same result.
            aars = files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            // For example, lib-1.0.aar gives lib-1.0, the folder its res is copied under.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            String manifest = null;
            boolean hasRes = false;
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    String path = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // A nested jar is read fully into memory because the AAR stream only reads
                    // forward; closing the inner stream closes just the byte array, not the AAR.
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        expandJar(new ByteArrayInputStream(zip.readAllBytes()), classes);
                    } else if (path.equals("AndroidManifest.xml")) {
                        // Kept as text for the regex below, since the manifest can come before or
                        // after the res entries.
                        manifest = new String(zip.readAllBytes(), "UTF-8");
                    } else if (path.startsWith("res/") && resDir != null) {
                        hasRes = true;
                        // The entry keeps its res/ prefix, so files land in resDir/name/res/...,
                        // the folder added to the command below.
                        copy(zip, resDir.resolve(name).resolve(path));
                    }
                }
            }
            if (hasRes) {
                // A missing manifest and a manifest without a package both fail the build, because
                // --extra-packages needs that package to write the AAR's R.
                Matcher matcher = PACKAGE.matcher(manifest == null ? "" : manifest);
                if (!matcher.find()) {
                    throw new IllegalStateException(aar + " has res but no manifest package");
                }
                command.add("-S");
                command.add(resDir.resolve(name).resolve("res").toString());
                packages.add(matcher.group(1));
            }
        }
    }

    /**
     * Skips META-INF/ entries so manifests and signature files from different jars don't pile up
     * in the class folder; a class path present in two jars keeps the later jar's copy.
     */
    private static void expandJar(InputStream jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                    copy(zip, classes.resolve(entry.getName()));
                }
            }
        }
    }

    private static void copy(InputStream in, Path to) throws IOException {
        // REPLACE_EXISTING lets reruns and duplicate entries overwrite instead of throwing
        // FileAlreadyExistsException.
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
