import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: unpacks each AAR in args[0]. The classes of classes.jar and libs/*.jar go to the
 * class folder args[1]; res/ goes to args[2]/NAME/res, with two fixes that Debian's aapt (v1,
 * API 29 framework) needs. args[3] gets the aapt arguments for the library resources: one -S per
 * res folder and --extra-packages with each library whose classes read its own R.
 */
public class Unpack {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        Arrays.sort(aars);
        Path classes = Path.of(args[1]);
        StringBuilder line = new StringBuilder();
        Set<String> packages = new LinkedHashSet<>();
        for (File aar : aars) {
            Path res = Path.of(args[2], aar.getName().replace(".aar", ""));
            boolean hasRes = false, readsR = false;
            String name = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : zip.stream().toList()) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (path.equals("classes.jar") || path.startsWith("libs/") && path.endsWith(".jar")) {
                        unjar(zip.getInputStream(entry), classes);
                    } else if (path.startsWith("res/")) {
                        hasRes = true;
                        Path out = res.resolve(path);
                        Files.createDirectories(out.getParent());
                        byte[] bytes = zip.getInputStream(entry).readAllBytes();
                        if (path.startsWith("res/values")) bytes = fix(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(out, bytes);
                    } else if (path.equals("R.txt")) {
                        readsR = entry.getSize() != 0;
                    } else if (path.equals("AndroidManifest.xml")) {
                        Matcher matcher = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        if (matcher.find()) name = matcher.group(1);
                    }
                }
            }
            if (hasRes) line.append("-S '").append(res.resolve("res")).append("' ");
            if (readsR && name != null) packages.add(name);
        }
        if (!packages.isEmpty()) line.append("--extra-packages ").append(String.join(":", packages));
        Files.writeString(Path.of(args[3]), line.toString());
    }

    private static void unjar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(new ByteArrayInputStream(in.readAllBytes()))) {
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = classes.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                Files.copy(jar, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // aapt v1 reads no <id name="x"/> and has no android:lStar (API 31); the local float attr keeps
    // the R field ColorStateListItem_android_lStar that androidx.core reads.
    private static String fix(String xml) {
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
    }
}
