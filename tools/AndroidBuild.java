/*
 * Build step of the Maven build (run by exec-maven-plugin in generate-sources), standing in for the
 * Android Gradle plugin, which this machine does not have:
 * - unpacks the classes of the Android archives (AARs) into target/classes (test-only ones into target/test-classes);
 * - copies their resources with the edits that Debian's aapt (v1) needs, then links them with src/main/res;
 * - writes im.crisp.client.R (from aapt) and each library's R class (from its R.txt and aapt's merged ids);
 * - writes com/android/tools/test_config.properties for Robolectric.
 *
 * Usage: java tools/AndroidBuild.java <basedir> <target dir> <framework-res.apk>
 */

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * All members are static and share no fields; main runs every step in a fixed order and hands data
 * between them only through arguments, return values and files under the target directory.
 */
public class AndroidBuild
{
    /**
     * The app's own package: aapt writes its R class through -J, so writeLibraryR is skipped for
     * it, and Robolectric is given it as the custom package.
     */
    private static final String PACKAGE = "im.crisp.client";
    /**
     * Captures an SDK-version qualifier ending a resource directory name, so "values-v31" yields
     * 31 and copyResources can drop directories above 29.
     */
    private static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");
    private static final Pattern MANIFEST_PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches both the self-closing and the empty-bodied <id name="x"> element so that either form
     * is rewritten to the same <item type="id"> declaration.
     */
    private static final Pattern ID_ELEMENT = Pattern.compile("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * The body may not contain '<', so only plain-text macros are matched, inlined and removed.
     */
    private static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    /**
     * Matches a styleable attr naming an android: attribute, with a format before or after the
     * name; the rewrite keeps only the name, so the format is dropped.
     */
    private static final Pattern STYLEABLE_ANDROID_ATTR = Pattern.compile("<attr (?:format=\"[^\"]*\" )?(name=\"android:[^\"]+\")(?: format=\"[^\"]*\")?");
    private static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    /**
     * Accepts both attribute orders; exactly one of the two groups is set for each match.
     */
    private static final Pattern DECLARED_ID = Pattern.compile("<item (?:type=\"id\" name=\"([^\"]+)\"|name=\"([^\"]+)\" type=\"id\")");
    /**
     * Matches a dimen whose value ends in % or %p, such as "50%p", which is rewritten as an item
     * of type dimen.
     */
    private static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">(-?[0-9.]+%p?)</dimen>");
    private static final Pattern ANDROID_NAME = Pattern.compile("android:([A-Za-z0-9_]+)");
    /**
     * Only dump lines carrying this exact flags value count; the captured attribute name is what
     * the build treats as public.
     */
    private static final Pattern PUBLIC_ATTR = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+): flags=0x40000000");

    /**
     * Arguments are positional: base directory, target directory, framework apk; a missing one
     * makes the array access throw before any work starts.
     */
    public static void main(String[] args) throws Exception
    {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        String framework = args[2];
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path resRoot = target.resolve("aar-res");
        // Removed first because copyResources only adds files, so a resource dropped from an
        // archive would otherwise stay in its copy and still be linked.
        deleteTree(resRoot);

        Set<String> publicAttrs = publicAndroidAttrs(framework);
        List<Path> resDirs = new ArrayList<>();
        // The app's own res directory is first in the -S list; archive directories follow in the
        // sorted order that list returns.
        resDirs.add(base.resolve("src/main/res"));
        Map<String, List<String>> libraryRTxt = new LinkedHashMap<>();
        // File names of the main archives, used so the test loop does not unpack the same archive
        // a second time.
        Set<String> mainAars = new HashSet<>();
        for (Path aar : list(target.resolve("aar/main")))
        {
            mainAars.add(aar.getFileName().toString());
            unpackClasses(aar, classes);
            // The archive's file name without ".aar" names its own directory under aar-res,
            // keeping the copies of different archives apart.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile()))
            {
                Path res = resRoot.resolve(name).resolve("res");
                // Only archives that still have res/ entries after filtering become -S
                // directories.
                if (copyResources(zip, res, publicAttrs))
                {
                    resDirs.add(res);
                }
                ZipEntry rTxt = zip.getEntry("R.txt");
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                // Both entries are needed: R.txt supplies the symbol names, and the manifest's
                // package attribute names the R class to generate.
                if (rTxt != null && manifest != null)
                {
                    Matcher m = MANIFEST_PACKAGE.matcher(read(zip, manifest));
                    if (m.find())
                    {
                        // Archives that declare the same package have their R.txt lines appended
                        // to one list, so a single R class covers them all.
                        libraryRTxt.computeIfAbsent(m.group(1), k -> new ArrayList<>())
                                   .addAll(read(zip, rTxt).lines().toList());
                    }
                }
            }
        }
        for (Path aar : list(target.resolve("aar/test")))
        {
            // Archives that are also main archives are skipped by file name; the others go into
            // test-classes only.
            if (!mainAars.contains(aar.getFileName().toString()))
            {
                unpackClasses(aar, testClasses);
            }
        }

        Path gen = target.resolve("generated-sources/r");
        // Cleared each run so an R class of a library that is no longer present does not remain.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path symbols = Files.createDirectories(target.resolve("aapt"));
        Path apk = target.resolve("resources.ap_");
        // With -m and -J, aapt writes the app package's R.java into gen; --output-text-symbols
        // writes an R.txt into the aapt directory, which is read below for the final ids.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework, "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", symbols.toString()));
        for (Path res : resDirs)
        {
            aapt.add("-S");
            aapt.add(res.toString());
        }
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        // Output is inherited so aapt's errors appear in the build log; a nonzero exit stops the
        // build before any library R class is written.
        if (process.waitFor() != 0)
        {
            throw new IllegalStateException("aapt failed");
        }

        // Maps "type/name" to aapt's final id, so the line "int string title 0x7f0b0001" gives key
        // "string/title"; styleable lines are skipped because writeLibraryR rebuilds them per
        // library.
        Map<String, String> merged = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt")))
        {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4 && parts[0].equals("int") && !parts[1].equals("styleable"))
            {
                merged.put(parts[1] + "/" + parts[2], parts[3]);
            }
        }
        for (Map.Entry<String, List<String>> library : libraryRTxt.entrySet())
        {
            // The app's package already has an R.java from aapt; writing another here would
            // overwrite it.
            if (!library.getKey().equals(PACKAGE))
            {
                writeLibraryR(gen, library.getKey(), library.getValue(), merged);
            }
        }

        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"));
        // Robolectric reads this file from the test classpath to locate the manifest, the linked
        // resource apk and the package of R.
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + apk + "\n"
                        + "android_custom_package=" + PACKAGE + "\n");
    }

    /**
     * Collects the attribute names that the framework dump lists with the PUBLIC_ATTR flags; they
     * are the only android: attributes copyResources keeps.
     */
    private static Set<String> publicAndroidAttrs(String framework) throws Exception
    {
        Process process = new ProcessBuilder("aapt", "dump", "resources", framework).redirectErrorStream(true).start();
        String dump = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        Set<String> attrs = new HashSet<>();
        Matcher m = PUBLIC_ATTR.matcher(dump);
        while (m.find())
        {
            attrs.add(m.group(1));
        }
        return attrs;
    }

    private static void unpackClasses(Path aar, Path out) throws IOException
    {
        try (ZipFile zip = new ZipFile(aar.toFile()))
        {
            for (ZipEntry entry : zip.stream().toList())
            {
                String name = entry.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar")))
                {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry)))
                    {
                        for (ZipEntry e; (e = jar.getNextEntry()) != null; )
                        {
                            if (!e.isDirectory() && e.getName().endsWith(".class"))
                            {
                                Path dest = out.resolve(e.getName());
                                Files.createDirectories(dest.getParent());
                                // Reads only the current jar entry from the stream, after which
                                // the loop advances to the next entry.
                                Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Copies res/ of an AAR with the edits aapt v1 needs; returns false when it has none. */
    private static boolean copyResources(ZipFile zip, Path res, Set<String> publicAttrs) throws IOException
    {
        // Keyed by path below res/, like "layout/row.xml"; the TreeMaps make processing and
        // writing follow sorted path order.
        Map<String, String> files = new TreeMap<>();
        Map<String, byte[]> binaries = new TreeMap<>();
        for (ZipEntry entry : zip.stream().toList())
        {
            String name = entry.getName();
            if (!name.startsWith("res/") || entry.isDirectory())
            {
                continue;
            }
            // Takes the directory between "res/" and the file name, so
            // "res/values-v31/strings.xml" gives "values-v31".
            String dir = name.substring(4, name.lastIndexOf('/'));
            Matcher version = VERSION_QUALIFIER.matcher(dir);
            // Directories qualified above 29 are skipped whole; "values-v29" and directories
            // without a version are kept.
            if (version.find() && Integer.parseInt(version.group(1)) > 29)
            {
                continue;
            }
            // Only .xml files are edited as text; every other file is copied byte for byte.
            if (name.endsWith(".xml"))
            {
                files.put(name.substring(4), read(zip, entry));
            }
            else
            {
                try (InputStream in = zip.getInputStream(entry))
                {
                    binaries.put(name.substring(4), in.readAllBytes());
                }
            }
        }
        if (files.isEmpty() && binaries.isEmpty())
        {
            return false;
        }

        // Definitions are gathered from every file first, because a macro may be used in a file
        // other than the one that defines it; a later definition of the same name replaces an
        // earlier one.
        Map<String, String> macros = new HashMap<>();
        for (String text : files.values())
        {
            Matcher m = MACRO.matcher(text);
            while (m.find())
            {
                macros.put(m.group(1), m.group(2).trim());
            }
        }
        Map<String, Set<String>> newIds = new TreeMap<>();
        Map<String, Set<String>> declaredIds = new HashMap<>();
        for (Map.Entry<String, String> file : files.entrySet())
        {
            String text = file.getValue();
            // Definitions are deleted, then each @macro/name reference is replaced by the macro's
            // trimmed text.
            text = MACRO.matcher(text).replaceAll("");
            for (Map.Entry<String, String> macro : macros.entrySet())
            {
                text = text.replace("@macro/" + macro.getKey(), macro.getValue());
            }
            // These rewrites run before the id scans below, so former <id> elements are already
            // counted as declared ids.
            text = ID_ELEMENT.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
            text = STYLEABLE_ANDROID_ATTR.matcher(text).replaceAll("<attr $1");
            text = FRACTION_DIMEN.matcher(text).replaceAll("<item type=\"dimen\" name=\"$1\">$2</item>");
            text = dropPrivateAndroidAttrs(text, publicAttrs);
            file.setValue(text);

            // Groups each @+id/name the file creates by its directory, such as "layout" or
            // "layout-land".
            Set<String> ids = newIds.computeIfAbsent(file.getKey().substring(0, file.getKey().indexOf('/')), k -> new HashSet<>());
            Matcher m = NEW_ID.matcher(text);
            while (m.find())
            {
                ids.add(m.group(1));
            }
            m = DECLARED_ID.matcher(text);
            while (m.find())
            {
                declaredIds.computeIfAbsent(file.getKey().substring(0, file.getKey().indexOf('/')), k -> new HashSet<>())
                           .add(m.group(1) != null ? m.group(1) : m.group(2));
            }
        }
        // Ids already declared in "values" or in the same directory are removed; the rest of each
        // non-values directory get a generated file, so "layout-land" yields
        // values/build_ids_layout_land.xml.
        for (Map.Entry<String, Set<String>> ids : newIds.entrySet())
        {
            ids.getValue().removeAll(declaredIds.getOrDefault("values", Set.of()));
            ids.getValue().removeAll(declaredIds.getOrDefault(ids.getKey(), Set.of()));
            if (!ids.getValue().isEmpty() && !ids.getKey().startsWith("values"))
            {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
                ids.getValue().stream().sorted().forEach(id -> xml.append("<item type=\"id\" name=\"").append(id).append("\"/>\n"));
                files.put("values/build_ids_" + ids.getKey().replace('-', '_') + ".xml", xml.append("</resources>\n").toString());
                // Adding them to the "values" set stops a directory processed later, such as
                // "layout-land" after "layout", from declaring the same id again.
                declaredIds.computeIfAbsent("values", k -> new HashSet<>()).addAll(ids.getValue());
            }
        }
        for (Map.Entry<String, String> file : files.entrySet())
        {
            Path dest = res.resolve(file.getKey());
            Files.createDirectories(dest.getParent());
            Files.writeString(dest, file.getValue());
        }
        for (Map.Entry<String, byte[]> file : binaries.entrySet())
        {
            Path dest = res.resolve(file.getKey());
            Files.createDirectories(dest.getParent());
            Files.write(dest, file.getValue());
        }
        return true;
    }

    /** Drops the android: attributes, styleable entries and style items that API 29 does not make public. */
    private static String dropPrivateAndroidAttrs(String text, Set<String> publicAttrs)
    {
        // Builds the result by copying the text between removed spans; last marks where the next
        // copy starts.
        StringBuilder out = new StringBuilder();
        Matcher m = ANDROID_NAME.matcher(text);
        int last = 0;
        while (m.find())
        {
            String attr = m.group(1);
            // Public attributes are kept, and so is android:id whether or not the dump lists it.
            if (publicAttrs.contains(attr) || attr.equals("id"))
            {
                continue;
            }
            int start = m.start();
            // Looks back at most 12 characters, which is exactly the length of both prefixes
            // checked next.
            String before = text.substring(Math.max(0, start - 12), start);
            int end;
            if (before.endsWith("<attr name=\"") || before.endsWith("<item name=\""))
            {
                // A whole styleable child or style item.
                start = text.lastIndexOf('<', start);
                boolean attrElement = before.endsWith("<attr name=\"");
                int close = text.indexOf('>', m.end());
                // A self-closing element ends after "/>"; otherwise the span runs through the
                // closing tag, and 7 is the length of both "</attr>" and "</item>".
                end = text.charAt(close - 1) == '/' ? close + 1
                        : text.indexOf(attrElement ? "</attr>" : "</item>", close) + 7;
            }
            else if (text.startsWith("=\"", m.end()) && Character.isWhitespace(text.charAt(start - 1)))
            {
                // An XML attribute of an element.
                end = text.indexOf('"', m.end() + 2) + 1;
            }
            else
            {
                // Other occurrences, such as "?android:attr/textSize" in a value, are left as they
                // are.
                continue;
            }
            // A match inside a span already removed, for example a second android: name within a
            // dropped item, is skipped so nothing is cut twice.
            if (start < last)
            {
                continue;
            }
            out.append(text, last, start);
            last = end;
        }
        // Appends the text after the last removed span; with no removals the text comes back
        // unchanged.
        return out.append(text.substring(last)).toString();
    }

    /**
     * Keeps the library's symbol names but takes every value from aapt's merged ids; names that
     * aapt did not link are left out.
     */
    private static void writeLibraryR(Path gen, String pkg, List<String> lines, Map<String, String> merged) throws IOException
    {
        Map<String, Map<String, String>> types = new TreeMap<>();
        Map<String, String> styleable = new TreeMap<>();
        // array, current and byId describe the styleable being read and carry over from one line
        // to the next.
        String[] array = null;
        String current = null;
        TreeMap<Long, String> byId = new TreeMap<>();
        for (String line : lines)
        {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4)
            {
                continue;
            }
            if (parts[0].equals("int[]"))
            {
                // An int[] line begins a new styleable, so the previous one is completed first.
                addStyleable(styleable, current, byId);
                // Braces and whitespace are removed, so "{ }" becomes an empty array rather than
                // one empty element.
                String values = parts[3].replaceAll("[{}\\s]", "");
                array = values.isEmpty() ? new String[0] : values.split(",");
                current = parts[2];
            }
            else if (parts[1].equals("styleable"))
            {
                // Each child follows its array: map it to its attribute's id, then sort by id as aapt does.
                String attr = parts[2].substring(current.length() + 1);
                // A child's value in R.txt is its index into the array, so "int styleable
                // Chip_text 1" picks the array's second entry.
                String original = array[Integer.parseInt(parts[3])];
                // android_ children keep the id from the library's array unless it is 0x0; every
                // other child takes aapt's merged attr id.
                String id = attr.startsWith("android_") && !original.equals("0x0") ? original : merged.get("attr/" + attr);
                if (id != null)
                {
                    // Keyed by the numeric id, so children are ordered ascending; a child without
                    // an id is dropped.
                    byId.put(Long.decode(id), parts[2]);
                }
            }
            else
            {
                // Other types take aapt's merged id for the same type and name.
                String id = merged.get(parts[1] + "/" + parts[2]);
                if (id != null)
                {
                    types.computeIfAbsent(parts[1], k -> new TreeMap<>()).put(parts[2], id);
                }
            }
        }
        // Completes the last styleable, since no later int[] line does it.
        addStyleable(styleable, current, byId);

        // Types are written in name order, and a styleable class is always written even when it is
        // empty.
        StringBuilder java = new StringBuilder("/* Generated by tools/AndroidBuild.java. */\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> type : types.entrySet())
        {
            java.append("    public static final class ").append(type.getKey()).append(" {\n");
            type.getValue().forEach((name, id) ->
                    java.append("        public static final int ").append(name).append(" = ").append(id).append(";\n"));
            java.append("    }\n");
        }
        java.append("    public static final class styleable {\n");
        styleable.forEach((name, value) -> java.append("        public static final int")
                .append(value.startsWith("{") ? "[] " : " ").append(name).append(" = ").append(value).append(";\n"));
        java.append("    }\n}\n");
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java.toString());
    }

    /**
     * Writes the ids in ascending order as eight-digit hex and gives each child its position;
     * children at ids 5 and 3 yield "{ 0x00000003, 0x00000005 }", with index 0 for id 3 and 1 for
     * id 5.
     */
    private static void addStyleable(Map<String, String> styleable, String name, TreeMap<Long, String> byId)
    {
        // A null name means no array has been read yet, so there is nothing to finish.
        if (name == null)
        {
            return;
        }
        StringBuilder ids = new StringBuilder();
        int index = 0;
        for (Map.Entry<Long, String> entry : byId.entrySet())
        {
            ids.append(index == 0 ? "" : ", ").append(String.format("0x%08x", entry.getKey()));
            styleable.put(entry.getValue(), String.valueOf(index++));
        }
        styleable.put(name, "{ " + ids + " }");
        // Emptied so the next array starts without children from this one.
        byId.clear();
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException
    {
        try (InputStream in = zip.getInputStream(entry))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A missing directory yields an empty list; the result holds only .aar files, sorted by path
     * so every run sees the same order.
     */
    private static List<Path> list(Path dir) throws IOException
    {
        if (!Files.isDirectory(dir))
        {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir))
        {
            return files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    private static void deleteTree(Path dir) throws IOException
    {
        if (Files.exists(dir))
        {
            try (Stream<Path> files = Files.walk(dir))
            {
                // Sorted in reverse so each directory's contents are deleted before the directory
                // itself, since Files.delete cannot remove a non-empty directory.
                for (Path p : files.sorted((a, b) -> b.compareTo(a)).toList())
                {
                    Files.delete(p);
                }
            }
        }
    }
}
