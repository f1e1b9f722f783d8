// Build helper run by exec-maven-plugin (JDK single-file source launcher) in generate-sources.
//
//  1. unzips every AAR listed by maven-dependency-plugin:build-classpath in aars/main-aars.txt and
//     aars/all-aars.txt (dependency order): classes.jar (+ libs/*.jar) of main AARs into
//     target/classes, of test-only AARs into target/test-classes; res/, assets/, R.txt,
//     AndroidManifest.xml into aars/unpacked/NN-<artifact>-<version>/
//  2. rewrites the few aapt2-only constructs that Debian's aapt (v1) rejects (see sanitize())
//  3. runs  aapt package -f -m --auto-add-overlay --no-crunch [--extra-packages the project's own library packages]
//           -M manifest -S appres -S lib1/res ...
//           -I framework-res.apk -J generated-sources/r --output-text-symbols aars -F resources.ap_
//     and writes one R.java per library package holding only that library's symbols (its R.txt),
//     with the ids of the final table (what the Android Gradle plugin does; --extra-packages would
//     work too but writes the complete ~3 MB R, javadoc included, once per package)
//  4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
//
// Arguments are key=value pairs (see the pom).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarPrep {
  static Map<String, String> opt = new HashMap<>();

  static String o(String k) {
    String v = opt.get(k);
    if (v == null) throw new IllegalArgumentException("missing argument " + k + "=...");
    return v;
  }

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      int i = a.indexOf('=');
      opt.put(a.substring(0, i), a.substring(i + 1));
    }
    Path aarDir = Paths.get(o("aarDir"));
    Path classes = Paths.get(o("classes"));
    Path testClasses = Paths.get(o("testClasses"));
    Path manifest = Paths.get(o("manifest"));
    Path appRes = Paths.get(o("res"));
    Path appAssets = Paths.get(o("assets"));
    Path rDir = Paths.get(o("rDir"));
    Path apk = Paths.get(o("apk"));
    boolean sanitize = !"false".equals(opt.getOrDefault("sanitize", "true"));

    Path unpacked = aarDir.resolve("unpacked");
    deleteTree(unpacked);
    deleteTree(rDir);
    Files.createDirectories(rDir);
    Files.createDirectories(classes);
    Files.createDirectories(testClasses);

    List<Path> mainAars = list(aarDir.resolve("main-aars.txt"));
    List<Path> testOnly = list(aarDir.resolve("all-aars.txt"));
    testOnly.removeAll(mainAars);

    List<String> resDirs = new ArrayList<>();
    List<String> assetDirs = new ArrayList<>();
    Map<String, List<Path>> libRTxt = new TreeMap<>(); // package -> R.txt files of AARs with that package
    String appPackage = manifestPackage(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));

    int index = 0;
    for (Path aar : mainAars) {
      Path dest = unpacked.resolve(String.format("%02d-%s", ++index, aar.getFileName().toString().replaceFirst("\\.aar$", "")));
      unpackAar(aar, dest, classes);
      Path res = dest.resolve("res");
      if (Files.isDirectory(res) && !listDir(res).isEmpty()) {
        if (sanitize) sanitize(res);
        resDirs.add(res.toString());
      }
      if (Files.isDirectory(dest.resolve("assets"))) assetDirs.add(dest.resolve("assets").toString());
      Path m = dest.resolve("AndroidManifest.xml");
      if (Files.exists(m)) {
        String p = manifestPackage(new String(Files.readAllBytes(m), StandardCharsets.UTF_8));
        Path rtxt = dest.resolve("R.txt");
        if (p != null && !p.equals(appPackage) && Files.exists(rtxt) && Files.size(rtxt) > 0) {
          libRTxt.computeIfAbsent(p, k -> new ArrayList<>()).add(rtxt);
        }
      }
    }
    for (Path aar : testOnly) {
      Path dest = unpacked.resolve(String.format("%02d-%s", ++index, aar.getFileName().toString().replaceFirst("\\.aar$", "")));
      unpackAar(aar, dest, testClasses);
    }

    List<String> cmd = new ArrayList<>(Arrays.asList(
        o("aapt"), "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
        "-M", manifest.toString(),
        "-I", o("framework"),
        "-J", rDir.toString(),
        "--output-text-symbols", aarDir.toString(),
        "-F", apk.toString()));
    if ("true".equals(opt.get("nonConstantId"))) cmd.add("--non-constant-id");
    if (!opt.getOrDefault("extraPackages", "").isEmpty()) { cmd.add("--extra-packages"); cmd.add(opt.get("extraPackages")); }
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
    for (String a : assetDirs) { cmd.add("-A"); cmd.add(a); }

    Files.createDirectories(apk.getParent());
    StringBuilder pretty = new StringBuilder(cmd.get(0) + " " + cmd.get(1));
    for (int i = 2; i < cmd.size(); i++) {
      pretty.append(cmd.get(i).startsWith("-") ? " \\\n  " : " ").append(cmd.get(i));
    }
    Files.write(aarDir.resolve("aapt-command.txt"), pretty.append('\n').toString().getBytes(StandardCharsets.UTF_8));
    System.out.println("[aar-prep] " + mainAars.size() + " main AARs, " + testOnly.size()
        + " test-only AARs, " + resDirs.size() + " res dirs, " + libRTxt.size() + " library R classes");
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println("[aar-prep] aapt failed (exit " + rc + "); command in " + aarDir.resolve("aapt-command.txt"));
      System.exit(rc);
    }

    writeLibraryRs(aarDir.resolve("R.txt"), libRTxt, rDir);

    // Robolectric (binary resources) reads this from the test class path.
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties props = new Properties();
    props.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    props.setProperty("android_custom_package", appPackage);
    try (OutputStream out = Files.newOutputStream(cfg)) {
      props.store(out, "written by buildtools/AarPrep.java");
    }
  }

  static List<Path> listDir(Path dir) throws IOException {
    try (Stream<Path> s = Files.list(dir)) { return s.collect(Collectors.toList()); }
  }

  /** AAR paths from a build-classpath output file (File.pathSeparator separated, dependency order). */
  static List<Path> list(Path file) throws IOException {
    List<Path> out = new ArrayList<>();
    if (!Files.exists(file)) return out;
    for (String p : new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim().split(File.pathSeparator)) {
      if (p.endsWith(".aar")) out.add(Paths.get(p));
    }
    return out;
  }

  static String manifestPackage(String xml) {
    Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(xml);
    return m.find() ? m.group(1) : null;
  }

  /** res/, assets/, AndroidManifest.xml to dest; classes.jar and libs/*.jar expanded into classesOut. */
  static void unpackAar(Path aar, Path dest, Path classesOut) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          expandJar(new ZipInputStream(new NonClosing(zin)), classesOut);
        } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
          Path out = dest.resolve(n).normalize();
          if (!out.startsWith(dest)) throw new IOException("bad entry " + n);
          Files.createDirectories(out.getParent());
          Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void expandJar(ZipInputStream jar, Path out) throws IOException {
    ZipEntry e;
    while ((e = jar.getNextEntry()) != null) {
      String n = e.getName();
      if (e.isDirectory() || n.equalsIgnoreCase("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
          || n.matches("(?i)META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
      Path f = out.resolve(n).normalize();
      if (!f.startsWith(out)) throw new IOException("bad entry " + n);
      Files.createDirectories(f.getParent());
      Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Rewrites aapt2-era constructs aapt v1 rejects:
   *  - values: {@code <id name="x"/>} (lifecycle 2.3, savedstate 1.1) -> {@code <item type="id" name="x"/>}
   *  - values: {@code <attr format=".." name="android:x"/>} inside a styleable (constraintlayout 2.1)
   *            -> {@code <attr name="android:x"/>} (the framework attr already has a format)
   *  - layouts etc.: forward references {@code "@id/x"} (material 1.4 time picker) -> {@code "@+id/x"}
   */
  static void sanitize(Path res) throws IOException {
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    for (Path f : files) {
      String dir = f.getParent().getFileName().toString();
      String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
      String t = s;
      if (dir.startsWith("values")) {
        t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        t = t.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
        t = t.replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>");
      } else {
        t = t.replace("\"@id/", "\"@+id/");
      }
      if (!t.equals(s)) Files.write(f, t.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** R.java per library package: the symbols of the library's R.txt, ids from the app's R.txt. */
  static void writeLibraryRs(Path appRTxt, Map<String, List<Path>> libs, Path rDir) throws IOException {
    Map<String, String> values = new HashMap<>(); // "type name" -> "int[] { ... }" or "int 0x7f..."
    for (String line : Files.readAllLines(appRTxt, StandardCharsets.UTF_8)) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) values.put(f[1] + " " + f[2], f[0] + " " + f[3]);
    }
    Map<String, Integer> missing = new TreeMap<>();
    for (Map.Entry<String, List<Path>> lib : libs.entrySet()) {
      Map<String, TreeSet<String>> byType = new TreeMap<>();
      for (Path rtxt : lib.getValue()) {
        for (String line : Files.readAllLines(rtxt, StandardCharsets.UTF_8)) {
          String[] f = line.split(" ", 4);
          if (f.length < 3) continue;
          if (!values.containsKey(f[1] + " " + f[2])) { // stale transitive symbol (e.g. of an older appcompat)
            missing.merge(rtxt.getParent().getFileName().toString(), 1, Integer::sum);
            continue;
          }
          byType.computeIfAbsent(f[1], k -> new TreeSet<>()).add(f[2]);
        }
      }
      StringBuilder sb = new StringBuilder("/* generated by buildtools/AarPrep.java */\npackage ")
          .append(lib.getKey()).append(";\n\npublic final class R {\n  private R() {}\n");
      for (Map.Entry<String, TreeSet<String>> t : byType.entrySet()) {
        sb.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
        for (String name : t.getValue()) {
          String v = values.get(t.getKey() + " " + name);
          boolean array = v.startsWith("int[] ");
          sb.append("    public static final ").append(array ? "int[] " : "int ").append(name).append(" = ")
              .append(v.substring(array ? 6 : 4)).append(";\n");
        }
        sb.append("  }\n");
      }
      sb.append("}\n");
      Path out = rDir.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.write(out, sb.toString().getBytes(StandardCharsets.UTF_8));
    }
    if (!missing.isEmpty()) System.out.println("[aar-prep] R.txt symbols not in the final table, left out: " + missing);
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }

  /** Lets a nested ZipInputStream read one entry of the outer stream without closing it. */
  static final class NonClosing extends FilterInputStream {
    NonClosing(InputStream in) { super(in); }
    @Override public void close() {}
  }
}

