#!/usr/bin/env python3
"""Build step (Maven 'initialize'): lays target/src from src/main/java less the files in
not-yet-built.txt (and stubs/), unpacks the AARs' classes into target/classes (test-only ones into
target/test-classes), and links src/main/res with the AARs' res through Debian's aapt, which
writes R for the app's package and for every other R package the code uses."""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
T = os.path.join(ROOT, "target")
SRC = os.path.join(ROOT, "src/main/java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def fresh(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)


def source_tree():
    skip = set()
    listed = os.path.join(ROOT, "not-yet-built.txt")
    if os.path.exists(listed):
        skip = {l.strip() for l in open(listed) if l.strip() and not l.startswith("#")}
    tree = os.path.join(T, "src")
    fresh(tree)
    count = 0
    for d, _, files in os.walk(SRC):
        for f in files:
            full = os.path.join(d, f)
            rel = os.path.relpath(full, ROOT)
            if not f.endswith((".kt", ".java")) or rel in skip:
                continue
            dest = os.path.join(tree, os.path.relpath(full, SRC))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(full, dest)
            count += 1
    stubs = os.path.join(ROOT, "stubs")  # stand-ins for outside code that no registry serves
    for d, _, files in os.walk(stubs):
        for f in files:
            if f.endswith((".kt", ".java")):
                dest = os.path.join(tree, "stubs", os.path.relpath(os.path.join(d, f), stubs))
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                os.symlink(os.path.join(d, f), dest)
    print(f"prepare: {count} source files in the build, {len(skip)} listed as not yet built")


def r_packages():
    """Every package whose R the code names: imported, fully qualified, or bare in its own package."""
    pkgs = set()
    for d, _, files in os.walk(SRC):
        for f in files:
            if not f.endswith((".kt", ".java")):
                continue
            text = open(os.path.join(d, f), encoding="utf-8", errors="replace").read()
            pkgs.update(re.findall(r"\b((?:[a-z_][\w]*\.)+)R\.(?:string|id|drawable|layout|color|anim|raw|plurals|styleable|navigation|style|font|array|attr|dimen|menu|xml|mipmap|integer|bool|animator)\b", text))
            pkgs.update(re.findall(r"import\s+((?:[a-z_]\w*\.)+)R\b", text))
            m = re.search(r"^\s*package\s+([\w.]+)", text, re.M)
            if m and re.search(r"(?<![\w.])R\.\w+\.\w", text) and not re.search(r"import\s+[\w.]+\.R\b(?!\.)", text):
                pkgs.add(m.group(1) + ".")
    pkgs = {p.rstrip(".") for p in pkgs}
    declared = {os.path.relpath(os.path.dirname(p), SRC).replace("/", ".") for p in glob.glob(SRC + "/**/R.java", recursive=True)}
    return sorted(p for p in pkgs if p not in declared and not p.startswith(("android", "androidx")))


def fix_res(folders):
    """aapt 10 reads neither newer shorthands nor aapt2's macros: each is written out the old way."""
    for f in folders:  # the framework here is Android 10's: qualifiers past it are left out
        for d in glob.glob(f + "/*-v3[1-9]*"):
            shutil.rmtree(d)
    paths = [p for f in folders for p in glob.glob(f + "/**/*.xml", recursive=True)]
    ids = set()
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    known = set(re.findall(r"android:attr/(\w+)", dump)) | {"id", "layout_width", "layout_height"}
    macros = {}
    for path in paths:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
            macros[name] = value.strip()
        ids.update(re.findall(r'"@\+?id/(\w+)"', open(path, encoding="utf-8").read()))
    os.makedirs(folders[0] + "/values", exist_ok=True)
    with open(folders[0] + "/values/aapt-ids.xml", "w") as f:
        f.write("<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")
    for path in paths:
        text = open(path, encoding="utf-8").read()
        for styleable, body in re.findall(r'<declare-styleable name="([^"]+)">(.*?)</declare-styleable>', text, re.S):
            for attr in re.findall(r'<attr name="android:(\w+)"\s*/>', body):
                if attr not in known:
                    DROPPED.setdefault(styleable, set()).add(attr)
        new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
        new = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else "", new)
        new = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if m.group(1) in known else "", new)
        new = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', lambda m: m.group(0) if m.group(1) in known else "", new)
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", new)
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], new)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


# An AAR built against the old support library (material-dialogs 0.9.6.0 and the progress bar library it draws with)
# names its classes; the AndroidX ones of the same name are on the class path, so their names are mapped over as
# Gradle's Jetifier does.
SUPPORT_TO_ANDROIDX = [
    ("android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"),
    ("android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"),
    ("android/support/v7/widget/GridLayoutManager", "androidx/recyclerview/widget/GridLayoutManager"),
    ("android/support/v7/widget/AppCompat", "androidx/appcompat/widget/AppCompat"),
    ("android/support/v4/util/SimpleArrayMap", "androidx/collection/SimpleArrayMap"),
    ("android/support/v4/content/res/ResourcesCompat", "androidx/core/content/res/ResourcesCompat"),
    ("android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"),
    ("android/support/v4/graphics/drawable/DrawableCompat", "androidx/core/graphics/drawable/DrawableCompat"),
    ("android/support/v4/graphics/ColorUtils", "androidx/core/graphics/ColorUtils"),
    ("android/support/v4/view/animation/PathInterpolatorCompat", "androidx/core/view/animation/PathInterpolatorCompat"),
    ("android/support/v7/widget/TintTypedArray", "androidx/appcompat/widget/TintTypedArray"),
    ("android/support/annotation/", "androidx/annotation/"),
]


def jetify_text(text):
    for old, new in SUPPORT_TO_ANDROIDX:
        text = text.replace(old, new).replace(old.replace("/", "."), new.replace("/", "."))
    return text


def jetify_class(path):
    data = open(path, "rb").read()
    if b"android/support/" not in data:
        return
    out, i = bytearray(data[:10]), 10
    count = int.from_bytes(data[8:10], "big")
    sizes = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}
    index = 1
    while index < count:
        tag = data[i]
        if tag == 1:  # CONSTANT_Utf8: the only entries that hold names
            length = int.from_bytes(data[i + 1:i + 3], "big")
            value = data[i + 3:i + 3 + length]
            if b"android/support/" in value:
                value = jetify_text(value.decode("ascii")).encode("ascii")
            out += bytes([1]) + len(value).to_bytes(2, "big") + value
            i += 3 + length
        else:
            out += data[i:i + 1 + sizes[tag]]
            i += 1 + sizes[tag]
        index += 2 if tag in (5, 6) else 1
    out += data[i:]
    open(path, "wb").write(bytes(out))


def jetify_layout(path):
    text = open(path, encoding="utf-8").read()
    new = jetify_text(text)
    if new != text:
        open(path, "w", encoding="utf-8").write(new)


def aars():
    main = {os.path.basename(p) for p in glob.glob(os.path.join(T, "aars/main/*.aar"))}
    res_dirs, packages = [], []
    fresh(os.path.join(T, "aar-res"))
    os.makedirs(os.path.join(T, "classes"), exist_ok=True)
    os.makedirs(os.path.join(T, "test-classes"), exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(T, "aars/all/*.aar"))):
        name = os.path.basename(aar)
        dest = os.path.join(T, "classes" if name in main else "test-classes")
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with z.open(entry) as jar, zipfile.ZipFile(jar) as j:
                        for member in j.namelist():
                            if member.endswith(".class") and not member.startswith("META-INF/versions/"):
                                j.extract(member, dest)
                                jetify_class(os.path.join(dest, member))
                            elif member.startswith("META-INF/services/") and not member.endswith("/") \
                                    or member.startswith("META-INF/") and member.endswith(".kotlin_module"):
                                j.extract(member, dest)
            manifest = z.read("AndroidManifest.xml").decode("utf-8", "replace") if "AndroidManifest.xml" in z.namelist() else ""
            pkg = re.search(r'package="([^"]+)"', manifest)
            if name in main and any(e.startswith("res/") and not e.endswith("/") for e in z.namelist()):
                out = os.path.join(T, "aar-res", name[:-4])
                for e in z.namelist():
                    if e.startswith("res/") and not e.endswith("/"):
                        z.extract(e, out)
                        if e.startswith("res/layout"):
                            jetify_layout(os.path.join(out, e))
                res_dirs.append(os.path.join(out, "res"))
            if pkg and name in main:
                packages.append(pkg.group(1))
    fix_res(res_dirs)
    return res_dirs, packages


def aapt(res_dirs, packages):
    gen = os.path.join(T, "generated-sources/r")
    fresh(gen)
    os.makedirs(os.path.join(T, "robolectric"), exist_ok=True)
    extra = sorted(set(packages + r_packages()) - {"com.brabefen.luna"})
    # Debian's aapt predates res/navigation: graphs go in as xml resources and R gets a navigation class.
    app_res = os.path.join(T, "app-res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, "src/main/res"), app_res, ignore=shutil.ignore_patterns("navigation"))
    graphs = sorted(glob.glob(os.path.join(ROOT, "src/main/res/navigation/*.xml")))
    os.makedirs(os.path.join(app_res, "xml"), exist_ok=True)
    for g in graphs:
        shutil.copy(g, os.path.join(app_res, "xml"))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-J", gen,
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-F", os.path.join(T, "robolectric/resources.ap_"), "-S", app_res]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(extra)]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    restore_styleable_attrs(gen)
    names = [os.path.basename(g)[:-4] for g in graphs]
    for r in glob.glob(gen + "/**/R.java", recursive=True):
        text = open(r).read()
        nav = "    public static final class navigation {\n" + "".join(
            f"        public static final int {n}=R.xml.{n};\n" for n in names) + "    }\n"
        open(r, "w").write(text[:text.rindex("}")] + nav + "}\n")
    config = os.path.join(T, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
                f"android_resource_apk={T}/robolectric/resources.ap_\n"
                f"android_merged_assets={assets}\n"
                "android_custom_package=com.brabefen.luna\n")


def restore_styleable_attrs(gen):
    """The framework attributes that aapt 10 doesn't know (android:lStar...) were taken out of the styleables;
    the libraries' compiled code still reads their index fields. Each goes back into its styleable with the
    attribute's id in the Android of the tests, the array kept in ascending order as the runtime requires."""
    if not DROPPED:
        return
    jar = glob.glob(os.path.expanduser("~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar"))
    out = subprocess.run(["javap", "-constants", "-cp", ANDROID_JAR or jar[0], "android.R$attr"],
                         capture_output=True, text=True, check=True).stdout
    ids = {m.group(1): int(m.group(2)) for m in re.finditer(r"int (\w+) = (\d+);", out)}
    for r in glob.glob(gen + "/**/R.java", recursive=True):
        text = open(r).read()
        for styleable, attrs in DROPPED.items():
            m = re.search(r"public static final int\[\] %s = \{([^}]*)\};" % re.escape(styleable), text)
            if not m:
                continue
            values = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
            fields = {}  # index -> field name, from the fields aapt writes right after the array
            rest = text[m.end():]
            stop = re.search(r"public static final int\[\] ", rest)
            block = rest[:stop.start()] if stop else rest
            for f, n in re.findall(r"public static final int (%s_\w+) = (\d+);" % re.escape(styleable), block):
                fields[int(n)] = f
            entries = [(v, fields.get(i)) for i, v in enumerate(values)]
            entries += [(ids[a], "%s_android_%s" % (styleable, a)) for a in attrs if a in ids]
            entries.sort()
            array = "public static final int[] %s = {\n            %s\n        };" % (
                styleable, ", ".join("0x%08x" % v for v, _ in entries))
            block = re.sub(r"\s*public static final int %s_\w+ = \d+;" % re.escape(styleable), "", block)
            block = "".join("\n        public static final int %s = %d;" % (f, i) for i, (_, f) in enumerate(entries) if f) + block
            text = text[:m.start()] + array + block + (rest[stop.start():] if stop else "")
        open(r, "w").write(text)


def camel(name, upper):
    parts = [p for p in re.split(r"_+", name) if p]
    text = "".join(p[:1].upper() + p[1:] for p in parts)
    return text if upper else text[:1].lower() + text[1:]


def view_class(tag):
    if "." in tag:
        return tag.replace("$", ".")
    if tag in ("View", "ViewStub", "SurfaceView", "TextureView"):
        return "android.view." + tag
    if tag == "WebView":
        return "android.webkit.WebView"
    return "android.widget." + tag


def bindings():
    """View binding, as Android's build makes it: one class a layout in com.brabefen.luna.databinding,
    with a field for each view that has an id (an <include> gives the included layout's binding)."""
    import xml.etree.ElementTree as ET
    android = "{http://schemas.android.com/apk/res/android}"
    out = os.path.join(T, "generated-sources/r/com/brabefen/luna/databinding")
    os.makedirs(out, exist_ok=True)
    written = os.path.join(SRC, "com/brabefen/luna/databinding")
    for layout in sorted(glob.glob(os.path.join(ROOT, "src/main/res/layout/*.xml"))):
        name = os.path.basename(layout)[:-4]
        cls = camel(name, True) + "Binding"
        if glob.glob(os.path.join(written, cls + ".*")):
            continue
        root = ET.parse(layout).getroot()
        if root.tag == "merge":
            continue
        root_type = view_class(root.tag)
        fields, found = [], []
        for el in root.iter():
            vid = el.get(android + "id", "")
            if el.tag == "fragment" or not vid.startswith("@+id/") and not vid.startswith("@id/"):
                continue  # as Android's view binding, a <fragment> tag gets no field
            ident = vid.split("/", 1)[1]
            field = camel(ident, False)
            if any(f[0] == field for f in fields):
                continue
            if el is root:
                fields.append((field, root_type, "(%s) rootView" % root_type))
            elif el.tag == "include":
                inc = camel(el.get("layout").split("/", 1)[1], True) + "Binding"
                fields.append((field, inc, "%s.bind(find(rootView, R.id.%s, \"%s\"))" % (inc, ident, ident)))
            else:
                t = view_class(el.tag if el.tag != "view" else el.get("class"))
                fields.append((field, t, "(%s) find(rootView, R.id.%s, \"%s\")" % (t, ident, ident)))
        lines = ["// Generated by build/prepare.py from res/layout/%s.xml" % os.path.basename(layout),
                 "package com.brabefen.luna.databinding;", "",
                 "import android.view.LayoutInflater;", "import android.view.View;", "import android.view.ViewGroup;",
                 "import androidx.annotation.NonNull;", "import androidx.annotation.Nullable;",
                 "import androidx.viewbinding.ViewBinding;", "import androidx.viewbinding.ViewBindings;",
                 "import com.brabefen.luna.R;", "",
                 "public final class %s implements ViewBinding {" % cls,
                 "  @NonNull", "  private final %s rootView;" % root_type]
        for f, t, _ in fields:
            lines += ["  @NonNull", "  public final %s %s;" % (t, f)]
        lines += ["", "  private %s(@NonNull View rootView) {" % cls,
                  "    this.rootView = (%s) rootView;" % root_type]
        for f, _, expr in fields:
            lines.append("    this.%s = %s;" % (f, expr))
        lines += ["  }", "", "  @Override", "  @NonNull", "  public %s getRoot() {" % root_type, "    return rootView;", "  }", "",
                  "  @NonNull", "  public static %s inflate(@NonNull LayoutInflater inflater) {" % cls,
                  "    return inflate(inflater, null, false);", "  }", "",
                  "  @NonNull",
                  "  public static %s inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {" % cls,
                  "    View root = inflater.inflate(R.layout.%s, parent, false);" % name,
                  "    if (attachToParent) {", "      parent.addView(root);", "    }", "    return bind(root);", "  }", "",
                  "  @NonNull", "  public static %s bind(@NonNull View rootView) {" % cls,
                  "    return new %s(rootView);" % cls, "  }", "",
                  "  private static View find(View rootView, int id, String name) {",
                  "    View view = ViewBindings.findChildViewById(rootView, id);",
                  "    if (view == null) {",
                  "      throw new NullPointerException(\"Missing required view with ID: \".concat(name));",
                  "    }", "    return view;", "  }", "}", ""]
        open(os.path.join(out, cls + ".java"), "w").write("\n".join(lines))


def compile_r():
    """The R classes are compiled here, once per content, and leave the source roots: as sources they are some
    200 MB that kapt's javac and the Kotlin compiler would otherwise hold in memory on every build."""
    import hashlib
    gen = os.path.join(T, "generated-sources/r")
    sources = sorted(glob.glob(gen + "/**/R.java", recursive=True))
    digest = hashlib.sha256()
    for f in sources:
        digest.update(f[len(gen):].encode())
        digest.update(open(f, "rb").read())
    cache = os.path.join(T, "r-cache", digest.hexdigest()[:16])
    if not os.path.isdir(cache):
        shutil.rmtree(os.path.join(T, "r-cache"), ignore_errors=True)
        with open(os.path.join(T, "r-sources.txt"), "w") as f:
            f.write("\n".join(sources) + "\n")
        subprocess.run(["javac", "-nowarn", "-proc:none", "-encoding", "UTF-8", "-J-Xmx4g", "--release", "17",
                        "-d", cache + ".tmp", "@" + os.path.join(T, "r-sources.txt")], check=True)
        os.rename(cache + ".tmp", cache)
    shutil.copytree(cache, os.path.join(T, "classes"), dirs_exist_ok=True)
    for f in sources:
        os.remove(f)


DROPPED = {}  # styleable -> framework attributes fix_res took out of it
ANDROID_JAR = None

if __name__ == "__main__":
    if len(sys.argv) > 1:
        ANDROID_JAR = sys.argv[1]
    fresh(os.path.join(T, "classes"))
    fresh(os.path.join(T, "test-classes"))  # stale classes there would shadow the main ones in tests
    shutil.rmtree(os.path.join(T, "maven-status"), ignore_errors=True)  # its stale-file list would delete R
    source_tree()
    aapt(*aars())
    bindings()
    compile_r()
