/*
 * Runs as a Maven goal that puts Android libraries on the project's compile and test class paths
 * and builds R sources and a resource table with aapt. execute calls select twice, once for the
 * main roots and once for main plus test roots, and select walks POMs through model and raise
 * until every chosen version has been processed. Each chosen library is fetched by resolve and
 * added by addLibrary, and addAar unpacks AARs and collects their res folders and manifest
 * packages. runAapt cleans those folders against the framework's attribute names and runs aapt,
 * and writeRobolectricConfig records the outputs for tests.
 */
package app.pelmetia.build;

import java.io.File;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.building.ModelBuildingRequest;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.DefaultProjectBuildingRequest;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuilder;
import org.apache.maven.project.ProjectBuildingRequest;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.resolution.ArtifactRequest;

/**
 * Puts Android libraries (AARs and jars from Maven Central) on the project's class paths and makes the
 * R classes and the resource table with Debian's aapt.
 *
 * <p>Maven cannot resolve androidx POMs itself (hard version ranges that conflict, AAR dependencies
 * listed without their type), so this resolves the graph as Gradle does: one graph, the highest version
 * wins, and versions are raised to what each POM's own dependencyManagement constrains.
 */
@Mojo(name = "prepare", defaultPhase = LifecyclePhase.GENERATE_SOURCES,
        requiresDependencyResolution = ResolutionScope.TEST, threadSafe = false)
public class AndroidLibrariesMojo extends AbstractMojo {
    /**
     * Matches an API-level qualifier that forms a whole dash-separated segment of a resource
     * folder name, with the level in group 2. Example: values-v31 gives 31 and values-night-v30
     * gives 30, while drawable-land has no match.
     */
    private static final Pattern VERSION_QUALIFIER = Pattern.compile("(^|-)v(\\d+)($|-)");
    /**
     * Matches one android:name="value" attribute together with its leading whitespace, so deleting
     * a match leaves the surrounding tag well formed; group 1 is the attribute name.
     */
    private static final Pattern ANDROID_ATTRIBUTE = Pattern.compile("\\s+android:([A-Za-z_]+)=\"[^\"]*\"");
    /**
     * Matches a self-closing attr element that refers to a framework attribute; group 1 is the
     * name after android:.
     */
    private static final Pattern ATTR_ELEMENT = Pattern.compile("<attr\\s+name=\"android:([A-Za-z_]+)\"\\s*/>");
    /**
     * Two alternatives for a style item that names a framework attribute: one with text content
     * and one self-closing. The name lands in group 1 or group 2 depending on which side matched,
     * and removeUnknown checks both. An item whose content holds a nested element matches neither
     * side.
     */
    private static final Pattern STYLE_ITEM = Pattern.compile(
            "<item\\s+name=\"android:([A-Za-z_]+)\"[^>]*>[^<]*</item>|<item\\s+name=\"android:([A-Za-z_]+)\"[^>]*/>");
    /**
     * Matches a self-closing id element; group 1 is the id name that sanitizeResources carries
     * into the rewritten item.
     */
    private static final Pattern ID_ELEMENT = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Finds a package="..." attribute anywhere in manifest text; group 1 is the package name, and
     * callers use the first match.
     */
    private static final Pattern PACKAGE_ATTRIBUTE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * The project whose resolved artifacts and compile source roots this goal rewrites.
     */
    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject project;

    /**
     * Supplies the project-building request that model copies and the repository session that
     * resolve uses.
     */
    @Parameter(defaultValue = "${session}", readonly = true)
    private MavenSession session;

    /**
     * Builds POM models in model without resolving their dependencies.
     */
    @Component
    private ProjectBuilder projectBuilder;

    /**
     * Fetches single artifacts in resolve, outside Maven's own dependency resolution.
     */
    @Component
    private RepositorySystem repositorySystem;

    /** groupId:artifactId:version of the libraries the app's code uses. */
    @Parameter(required = true)
    private List<String> libraries;

    /** groupId:artifactId:version of the libraries only the tests use. */
    @Parameter
    private List<String> testLibraries = new ArrayList<>();

    /** groupId:artifactId (or groupId:*) left out of the graph. */
    @Parameter
    private List<String> excludes = new ArrayList<>();

    /** Source files (relative to the first source root) left out of compilation. */
    @Parameter
    private List<String> sourceExcludes = new ArrayList<>();

    /**
     * The app manifest: a stripped copy goes to aapt, the app package is read from it, and its
     * absolute path goes into the Robolectric config.
     */
    @Parameter(required = true)
    private File manifest;

    /**
     * The app's own res folder, passed to aapt unchanged and skipped when it is not a directory.
     */
    @Parameter(required = true)
    private File resourceDirectory;

    /**
     * Optional; passed to aapt with -A only when it is set and is a directory.
     */
    @Parameter
    private File assetsDirectory;

    /**
     * The framework APK that aapt links against with -I and from which publicFrameworkAttributes
     * reads the known attribute names.
     */
    @Parameter(defaultValue = "/usr/share/android-framework-res/framework-res.apk")
    private File frameworkResources;

    /**
     * Holds unpacked AARs under aars, cleaned library resources under res/<n>, filtered sources
     * under src, generated R sources under r, the stripped manifest and resources.ap_.
     */
    @Parameter(defaultValue = "${project.build.directory}/android")
    private File outputDirectory;

    /**
     * POM cache keyed by group:artifact:version. A failed build is stored as null, so it is not
     * tried again during this run.
     */
    private final Map<String, Model> models = new HashMap<>();
    /**
     * group:artifact:version strings already warned about in raise, so each refused upgrade is
     * logged once even though both select calls walk the same POMs.
     */
    private final Set<String> warned = new HashSet<>();

    /**
     * Any I/O or interrupt failure from any step, aapt included, becomes one
     * MojoExecutionException that stops the build.
     */
    @Override
    public void execute() throws MojoExecutionException {
        try {
            // Used only for its keys, to choose the scope below; the versions actually added come
            // from the combined selection.
            Map<String, String> mainVersions = select(libraries);
            List<String> all = new ArrayList<>(libraries);
            all.addAll(testLibraries);
            // A library reached from both root sets gets the highest version either demands.
            // Example: main needs core 1.9.0 and a test library needs 1.12.0, so 1.12.0 is added,
            // with compile scope because core is also a main key.
            Map<String, String> versions = select(all);

            // Linked collections keep insertion order, so resource folders and packages follow
            // artifact order, and that order sets each folder's res/<n> index in runAapt.
            Set<Artifact> resolved = new LinkedHashSet<>();
            List<File> resourceDirs = new ArrayList<>();
            Set<String> packages = new LinkedHashSet<>();
            // AARs that Maven resolved itself are replaced by their unpacked jars; every other
            // artifact Maven resolved is kept unchanged.
            for (Artifact artifact : project.getArtifacts()) {
                // AARs that Maven resolved itself (e.g. androidx.test:monitor under robolectric) are unpacked too.
                if (artifact.getFile() != null && artifact.getFile().getName().endsWith(".aar")) {
                    addAar(artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion(), artifact.getScope(),
                            artifact.getFile(), resolved, resourceDirs, packages);
                } else {
                    resolved.add(artifact);
                }
            }
            for (Map.Entry<String, String> entry : versions.entrySet()) {
                // Compile scope when the main roots reach the library, test scope when only the
                // test roots do.
                String scope = mainVersions.containsKey(entry.getKey()) ? Artifact.SCOPE_COMPILE : Artifact.SCOPE_TEST;
                addLibrary(entry.getKey(), entry.getValue(), scope, resolved, resourceDirs, packages);
            }
            // Replaces Maven's resolved set, so the class paths now hold Maven's non-AAR
            // artifacts, the unpacked AAR jars and the selected libraries.
            project.setResolvedArtifacts(resolved);
            filterSources();
            runAapt(resourceDirs, packages);
            writeRobolectricConfig();
        } catch (IOException | InterruptedException e) {
            throw new MojoExecutionException("Android build step failed: " + e.getMessage(), e);
        }
    }

    /** Gradle's rule: one graph, the highest version wins, raised to the POMs' own constraints. */
    private Map<String, String> select(List<String> roots) {
        // group:artifact of everything Maven resolved itself. raise never touches these, so
        // Maven's version stands and no second copy is added.
        Set<String> own = new HashSet<>();
        for (Artifact artifact : project.getArtifacts()) {
            own.add(artifact.getGroupId() + ":" + artifact.getArtifactId());
        }
        // Linked map, so roots come first and then libraries in the order they are discovered.
        Map<String, String> selected = new LinkedHashMap<>();
        for (String root : roots) {
            // Each root needs at least group:artifact:version; fewer parts throw
            // ArrayIndexOutOfBoundsException, and extra parts are ignored.
            String[] parts = root.trim().split(":");
            raise(selected, parts[0] + ":" + parts[1], parts[2], own);
        }
        Set<String> processed = new HashSet<>();
        // Fixed-point loop: each pass processes every group:artifact:version once. A raise creates
        // a new pair that the next pass processes, and the loop ends after a pass that finds
        // nothing new.
        boolean changed = true;
        while (changed) {
            changed = false;
            // Iterates a snapshot because raise adds keys to selected during the pass.
            for (String ga : new ArrayList<>(selected.keySet())) {
                String gav = ga + ":" + selected.get(ga);
                if (!processed.add(gav)) {
                    continue;
                }
                changed = true;
                // A POM that cannot be built still counts as processed but adds no dependencies.
                Model model = model(gav);
                if (model == null) {
                    continue;
                }
                for (Dependency dependency : model.getDependencies()) {
                    String scope = dependency.getScope();
                    // Optional dependencies and any scope other than compile, runtime or unset
                    // (test, provided, system) are not followed.
                    if (dependency.isOptional() || !(scope == null || "compile".equals(scope) || "runtime".equals(scope))) {
                        continue;
                    }
                    // A dependency whose version has an unresolved property or a range with no
                    // lower bound is not added at all.
                    String version = cleanVersion(dependency.getVersion());
                    if (version != null) {
                        raise(selected, dependency.getGroupId() + ":" + dependency.getArtifactId(), version, own);
                    }
                }
                if (model.getDependencyManagement() != null) {
                    for (Dependency constraint : model.getDependencyManagement().getDependencies()) {
                        String constraintGa = constraint.getGroupId() + ":" + constraint.getArtifactId();
                        String version = cleanVersion(constraint.getVersion());
                        // Constraints only raise libraries already in the graph and never add new
                        // ones; import-scoped entries are not expanded.
                        if (!"import".equals(constraint.getScope()) && version != null && selected.containsKey(constraintGa)) {
                            raise(selected, constraintGa, version, own);
                        }
                    }
                }
            }
        }
        return selected;
    }

    /**
     * Moves ga to a new version only upward. ComparableVersion compares numerically, so 1.10.0
     * beats 1.9.0, and a request for an equal or lower version leaves the entry alone.
     */
    private void raise(Map<String, String> selected, String ga, String version, Set<String> own) {
        if (own.contains(ga) || isExcluded(ga)) {
            return;
        }
        String current = selected.get(ga);
        if (current != null && new ComparableVersion(current).compareTo(new ComparableVersion(version)) >= 0) {
            return;
        }
        // An upgrade is refused when the newer POM cannot be built, and the known version is kept.
        // A first sighting, where current is null, is stored without this check.
        if (current != null && model(ga + ":" + version) == null) {
            if (warned.add(ga + ":" + version)) getLog().warn("Not served, keeping " + ga + ":" + current + " instead of " + version);
            return;
        }
        selected.put(ga, version);
    }

    /**
     * Exact group:artifact match, or a group:* pattern matched by prefix. Example: androidx.test:*
     * becomes the prefix androidx.test: and excludes androidx.test:core but not
     * androidx.test.ext:junit.
     */
    private boolean isExcluded(String ga) {
        for (String exclude : excludes) {
            String pattern = exclude.trim();
            if (pattern.equals(ga) || (pattern.endsWith(":*") && ga.startsWith(pattern.substring(0, pattern.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reduces a POM version to one concrete version, or null when none can be compared.
     */
    private static String cleanVersion(String version) {
        if (version == null || version.contains("${")) {
            return null;
        }
        String cleaned = version.trim();
        if (cleaned.startsWith("[") || cleaned.startsWith("(")) {
            // A hard range such as [1.9.3] pins one version; an open range takes its lower bound.
            cleaned = cleaned.substring(1, cleaned.length() - 1).split(",")[0].trim();
        }
        // Example: (,2.0] leaves ,2.0, whose first split part is empty, so the result is null;
        // [1.0,2.0) gives 1.0 and a plain 1.2.3 passes through.
        return cleaned.isEmpty() ? null : cleaned;
    }

    private Model model(String gav) {
        // containsKey rather than a null check on get, so a cached failure returns null without
        // building again.
        if (models.containsKey(gav)) {
            return models.get(gav);
        }
        Model model = null;
        String[] parts = gav.split(":");
        try {
            // Copies the session's request and turns off dependency resolution and plugin
            // processing with minimal validation, so only the POM's own model is built.
            ProjectBuildingRequest request = new DefaultProjectBuildingRequest(session.getProjectBuildingRequest());
            request.setResolveDependencies(false);
            request.setProcessPlugins(false);
            request.setValidationLevel(ModelBuildingRequest.VALIDATION_LEVEL_MINIMAL);
            request.setProject(null);
            Artifact pom = artifact(parts[0], parts[1], parts[2], "pom", null, Artifact.SCOPE_COMPILE);
            model = projectBuilder.build(pom, request).getProject().getModel();
        } catch (Exception e) {
            getLog().debug("No POM for " + gav + ": " + e.getMessage());
        }
        models.put(gav, model);
        return model;
    }

    /**
     * The packaging in the POM decides the file. pom packaging adds nothing; aar is fetched as an
     * aar; anything else, including an unbuildable POM, is tried as a jar and then as an aar.
     */
    private void addLibrary(String ga, String version, String scope, Set<Artifact> resolved,
                            List<File> resourceDirs, Set<String> packages) throws IOException {
        Model model = model(ga + ":" + version);
        String packaging = model == null ? "jar" : model.getPackaging();
        String[] parts = ga.split(":");
        if ("pom".equals(packaging)) {
            return;
        }
        String extension = "aar".equals(packaging) ? "aar" : "jar";
        File file = resolve(parts[0], parts[1], version, extension);
        // An unbuildable POM defaults to jar, so an AAR without a usable POM is still found by
        // this second try.
        if (file == null && "jar".equals(extension)) {
            extension = "aar";
            file = resolve(parts[0], parts[1], version, extension);
        }
        // With neither file found, the library is dropped with only a debug message.
        if (file == null) {
            getLog().debug("No jar or aar for " + ga + ":" + version);
            return;
        }
        if ("jar".equals(extension)) {
            resolved.add(withFile(artifact(parts[0], parts[1], version, "jar", null, scope), file));
            return;
        }
        addAar(parts[0], parts[1], version, scope, file, resolved, resourceDirs, packages);
    }

    private void addAar(String groupId, String artifactId, String version, String scope, File file,
                        Set<Artifact> resolved, List<File> resourceDirs, Set<String> packages) throws IOException {
        // One folder per group, artifact and version. If it already holds AndroidManifest.xml, it
        // is reused from an earlier run and not unpacked again.
        File unpacked = new File(outputDirectory, "aars/" + groupId + "/" + artifactId + "-" + version);
        if (!new File(unpacked, "AndroidManifest.xml").isFile()) {
            unzip(file, unpacked);
        }
        // The AAR's own classes go on the class path under the library's coordinates and the given
        // scope.
        File classes = new File(unpacked, "classes.jar");
        if (classes.isFile()) {
            resolved.add(withFile(artifact(groupId, artifactId, version, "jar", null, scope), classes));
        }
        // Each jar under libs gets its own artifact with the file name minus .jar as classifier,
        // so libs/extra.jar becomes classifier extra and stays distinct from the main jar.
        File[] libs = new File(unpacked, "libs").listFiles((dir, name) -> name.endsWith(".jar"));
        if (libs != null) {
            for (File lib : libs) {
                String classifier = lib.getName().replace(".jar", "");
                resolved.add(withFile(artifact(groupId, artifactId, version, "jar", classifier, scope), lib));
            }
        }
        File res = new File(unpacked, "res");
        String[] resChildren = res.list();
        // Only a non-empty res folder goes to aapt, and only then is the manifest package read for
        // --extra-packages. Without a package attribute the folder is still used but no package is
        // added.
        if (resChildren != null && resChildren.length > 0) {
            resourceDirs.add(res);
            String manifestText = Files.readString(new File(unpacked, "AndroidManifest.xml").toPath());
            Matcher matcher = PACKAGE_ATTRIBUTE.matcher(manifestText);
            if (matcher.find()) {
                packages.add(matcher.group(1));
            }
        }
    }

    /**
     * Fetches one artifact through the project's remote repositories. Any failure, not-found
     * included, returns null so addLibrary can try the other extension.
     */
    private File resolve(String groupId, String artifactId, String version, String extension) {
        try {
            ArtifactRequest request = new ArtifactRequest(
                    new org.eclipse.aether.artifact.DefaultArtifact(groupId, artifactId, extension, version),
                    project.getRemoteProjectRepositories(), null);
            return repositorySystem.resolveArtifact(session.getRepositorySession(), request).getArtifact().getFile();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a Maven artifact whose handler is marked for the class path, so plugins that build
     * class paths from resolved artifacts include it.
     */
    private static Artifact artifact(String groupId, String artifactId, String version, String type,
                                     String classifier, String scope) {
        DefaultArtifactHandler handler = new DefaultArtifactHandler(type);
        handler.setAddedToClasspath(true);
        return new DefaultArtifact(groupId, artifactId, version, scope, type, classifier, handler);
    }

    /**
     * Attaches the local file and sets the resolved flag before the artifact enters the resolved
     * set.
     */
    private static Artifact withFile(Artifact artifact, File file) {
        artifact.setFile(file);
        artifact.setResolved(true);
        return artifact;
    }

    /**
     * Extracts only files: directory entries are skipped and each file's parent folders are
     * created. Entry paths are normalized against target, an entry that would land outside it,
     * such as ../x, is skipped, and existing files are overwritten.
     */
    private static void unzip(File archive, File target) throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                Path out = target.toPath().resolve(entry.getName()).normalize();
                if (!out.startsWith(target.toPath()) || entry.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Compiles a copy of the first source root without the files that do not compile yet. */
    private void filterSources() throws IOException {
        // With no excludes, the original first source root stays in place.
        if (sourceExcludes.isEmpty()) {
            return;
        }
        Path source = Path.of(project.getCompileSourceRoots().get(0));
        Path copy = new File(outputDirectory, "src").toPath();
        // Clears the previous copy so a file excluded since the last run does not linger.
        deleteTree(copy);
        Set<String> excluded = new HashSet<>();
        for (String exclude : sourceExcludes) {
            excluded.add(exclude.trim());
        }
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String relative = source.relativize(file).toString();
                // An exclude matches the exact relative path or a folder prefix: com/a excludes
                // com/a/B.kt but not com/ab/C.kt.
                boolean skip = excluded.stream().anyMatch(e -> relative.equals(e) || relative.startsWith(e + "/"));
                if (!skip) {
                    Files.createDirectories(copy.resolve(relative).getParent());
                    Files.copy(file, copy.resolve(relative), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Swaps the original first root for the filtered copy, which is appended at the end of the
        // root list.
        project.getCompileSourceRoots().remove(0);
        project.addCompileSourceRoot(copy.toString());
    }

    /**
     * Writes R sources for the library packages and resources.ap_, and leaves out the app's own
     * R.java.
     */
    private void runAapt(List<File> libraryResourceDirs, Set<String> packages) throws IOException, InterruptedException {
        Set<String> publicAttributes = publicFrameworkAttributes();
        File generated = new File(outputDirectory, "r");
        // The generated folder is rebuilt from empty so R files of libraries that are gone
        // disappear.
        deleteTree(generated.toPath());
        generated.mkdirs();
        // aapt gets the manifest without the attributes newer than its framework; Robolectric reads the original.
        File aaptManifest = new File(outputDirectory, "AndroidManifest.xml");
        Files.writeString(aaptManifest.toPath(), removeUnknown(ANDROID_ATTRIBUTE, Files.readString(manifest.toPath()), publicAttributes));
        // -f overwrites existing output, -m creates package folders under -J, and
        // --auto-add-overlay lets later -S folders add resources the earlier ones lack.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", aaptManifest.getPath(), "-I", frameworkResources.getPath(),
                "-J", generated.getPath(), "-F", new File(outputDirectory, "resources.ap_").getPath()));
        // The app's res folder is the first -S when it exists, and the cleaned library copies
        // follow it.
        if (resourceDirectory.isDirectory()) {
            command.add("-S");
            command.add(resourceDirectory.getPath());
        }
        // Library folders are cleaned into res/0, res/1 and so on in collection order. A copy is
        // made only when its folder does not exist yet, so later runs reuse it.
        int index = 0;
        for (File dir : libraryResourceDirs) {
            File copy = new File(outputDirectory, "res/" + index++);
            if (!copy.isDirectory()) {
                sanitizeResources(dir, copy, publicAttributes);
            }
            command.add("-S");
            command.add(copy.getPath());
        }
        if (assetsDirectory != null && assetsDirectory.isDirectory()) {
            command.add("-A");
            command.add(assetsDirectory.getPath());
        }
        // The packages are joined with colons, e.g. a.b:c.d, and aapt writes an R class for each.
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        // run throws on a nonzero exit, so nothing below runs after an aapt failure.
        run(command);
        // The app's own R.java is given in the sources with fixed ids (res/values/public.xml keeps them).
        String appPackage = matchPackage(Files.readString(manifest.toPath()));
        Files.deleteIfExists(generated.toPath().resolve(appPackage.replace('.', '/') + "/R.java"));
        // Adds the remaining R sources as a compile root so the library R classes compile with the
        // app.
        project.addCompileSourceRoot(generated.getPath());
    }

    /**
     * The first package attribute of the manifest, or an empty string when there is none.
     */
    private static String matchPackage(String manifestText) {
        Matcher matcher = PACKAGE_ATTRIBUTE.matcher(manifestText);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** aapt 1 knows the framework of API 29: newer attributes, -v30+ folders and id elements are dropped. */
    private static void sanitizeResources(File source, File target, Set<String> publicAttributes) throws IOException {
        // Only direct subfolders of res are handled; loose files at the top level are not copied.
        File[] folders = source.listFiles(File::isDirectory);
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            Matcher version = VERSION_QUALIFIER.matcher(folder.getName());
            // Folders qualified v30 or higher are dropped whole, e.g. values-v31, while values-v29
            // and unqualified folders are copied.
            if (version.find() && Integer.parseInt(version.group(2)) >= 30) {
                continue;
            }
            File[] files = folder.listFiles(File::isFile);
            if (files == null) {
                continue;
            }
            File targetFolder = new File(target, folder.getName());
            targetFolder.mkdirs();
            for (File file : files) {
                File out = new File(targetFolder, file.getName());
                // Non-XML files such as images are copied byte for byte.
                if (!file.getName().endsWith(".xml")) {
                    Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                // The id rewrite comes first. The item it produces names no android: attribute, so
                // the removals below leave it in place.
                text = ID_ELEMENT.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                // Unknown framework names are removed in three forms, attr references, style items
                // and inline attributes, and known names stay.
                text = removeUnknown(ATTR_ELEMENT, text, publicAttributes);
                text = removeUnknown(STYLE_ITEM, text, publicAttributes);
                text = removeUnknown(ANDROID_ATTRIBUTE, text, publicAttributes);
                Files.writeString(out.toPath(), text, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Deletes each match whose captured name is missing from known and copies other matches
     * unchanged. quoteReplacement stops a $ or backslash in kept text from being read as a group
     * reference. Example with ANDROID_ATTRIBUTE: in <View android:foo="1"/> with foo unknown, the
     * space and android:foo="1" go, giving <View/>.
     */
    private static String removeUnknown(Pattern pattern, String text, Set<String> known) {
        Matcher matcher = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            // Group 1 is null only for STYLE_ITEM's second alternative, whose name then sits in
            // group 2; a match that captures no name is kept.
            String name = matcher.group(1) != null ? matcher.group(1)
                    : matcher.groupCount() > 1 ? matcher.group(2) : null;
            matcher.appendReplacement(out, name != null && !known.contains(name) ? "" : Matcher.quoteReplacement(matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Runs aapt dump on the framework APK and collects attribute names from the lines that carry
     * exactly the flags value in the pattern, with stderr merged into the same stream.
     */
    private Set<String> publicFrameworkAttributes() throws IOException, InterruptedException {
        Process process = new ProcessBuilder("aapt", "dump", "resources", frameworkResources.getPath())
                .redirectErrorStream(true).start();
        Set<String> names = new HashSet<>();
        Pattern line = Pattern.compile("android:attr/([A-Za-z_]+): flags=0x40000000");
        // Reading to the end before waitFor keeps aapt from blocking on a full output pipe.
        try (var reader = process.inputReader()) {
            String text;
            while ((text = reader.readLine()) != null) {
                Matcher matcher = line.matcher(text);
                if (matcher.find()) {
                    names.add(matcher.group(1));
                }
            }
        }
        process.waitFor();
        return names;
    }

    /**
     * Reads all merged output before waitFor so a chatty aapt cannot block on a full pipe. A
     * nonzero exit throws an IOException carrying that output; otherwise non-blank output is
     * logged at debug level.
     */
    private void run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("aapt failed:\n" + output);
        }
        if (!output.isBlank()) {
            getLog().debug(output);
        }
    }

    /** Robolectric finds the app's manifest and resource table through this class-path file. */
    private void writeRobolectricConfig() throws IOException {
        // Written under the test output folder, so the file sits on the test class path at that
        // resource path.
        File config = new File(project.getBuild().getTestOutputDirectory(), "com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        // Absolute paths let the tests find the files whatever their working directory, and the
        // package comes from the app manifest.
        Files.writeString(config.toPath(),
                "android_merged_manifest=" + manifest.getAbsolutePath() + "\n"
                        + "android_resource_apk=" + new File(outputDirectory, "resources.ap_").getAbsolutePath() + "\n"
                        + "android_custom_package=" + matchPackage(Files.readString(manifest.toPath())) + "\n");
    }

    private static void deleteTree(Path root) throws IOException {
        // A missing root is a no-op.
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse path order puts every child before its parent, e.g. r/a/R.java before r/a
            // before r, so each folder is empty when it is deleted.
            for (Path path : (Iterable<Path>) paths.sorted((a, b) -> b.compareTo(a))::iterator) {
                Files.delete(path);
            }
        }
    }
}
