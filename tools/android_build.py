#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Maven resolves AARs but puts none on a class path, and Debian's aapt (10, linking against API 29's
framework-res.apk) rejects newer library resources as they come. So this script:
1. unpacks each AAR from target/aars: classes.jar and libs/*.jar into target/classes;
2. rewrites each AAR's res/ into what aapt 10 reads (see rewrite_res);
3. packages the app's res with all library res by aapt into target/hamdeltv.apk and writes R.java for the
   app and, from each library's R.txt with the app's values, for each library package;
4. points Robolectric at that apk (com/android/tools/test_config.properties on the test class path).
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.example.hamdeltv"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
MAX_API = 29

for prefix, uri in {"android": ANDROID_NS, "app": "http://schemas.android.com/apk/res-auto",
                    "tools": "http://schemas.android.com/tools", "aapt": "http://schemas.android.com/aapt",
                    "xliff": "urn:oasis:names:tc:xliff:document:1.2"}.items():
    ET.register_namespace(prefix, uri)


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/(\w+)", out))


def folder_api(name):
    m = re.search(r"-v(\d+)(-|$)", name)
    return int(m.group(1)) if m else 0


def unpack(aar, into):
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)
    classes = os.path.join(TARGET, "classes")
    jars = [os.path.join(into, "classes.jar")]
    libs = os.path.join(into, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not re.match(r"META-INF/.*\.(SF|RSA|DSA)$", entry):
                        z.extract(entry, classes)


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for folder in os.listdir(res):
            if folder.startswith("values"):
                for f in os.listdir(os.path.join(res, folder)):
                    root = ET.parse(os.path.join(res, folder, f)).getroot()
                    for m in root.findall("macro"):
                        macros[m.get("name")] = (m.text or "").strip()
    return macros


def expand(value, macros):
    while value and "@macro/" in value:
        value = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], value)
    return value


def rewrite_values(root, known, macros, local_attrs):
    for parent in list(root.iter()):
        for child in list(parent):
            if child.tag in ("macro", "overlayable"):
                parent.remove(child)
            elif child.tag == "id" and parent is root:
                child.tag = "item"
                child.set("type", "id")
            elif child.tag == "dimen" and (child.text or "").strip().endswith(("%", "%p")):
                child.tag = "item"
                child.set("type", "dimen")
                child.set("format", "fraction")
            elif child.tag == "item" and parent.tag == "style":
                name = child.get("name", "")
                if name.startswith("android:") and name[8:] not in known:
                    parent.remove(child)
    for styleable in root.findall("declare-styleable"):
        seen = set()
        for attr in list(styleable.findall("attr")):
            name = attr.get("name")
            if name.startswith("android:"):
                if name[8:] not in known:
                    local_attrs.add(name[8:])
                    attr.set("name", name[8:])
                    name = name[8:]
                else:
                    attr.attrib.pop("format", None)
            if name in seen:
                styleable.remove(attr)
            seen.add(name)
    for el in root.iter():
        if el.text:
            el.text = expand(el.text, macros)


def rewrite_xml(root, known, macros, is_layout):
    for el in root.iter():
        for key in list(el.attrib):
            if key.startswith("{%s}" % ANDROID_NS) and key.split("}")[1] not in known:
                del el.attrib[key]
                continue
            value = expand(el.attrib[key], macros)
            if is_layout and value.startswith("@id/"):
                value = "@+id/" + value[4:]
            el.attrib[key] = value


def rewrite_res(src, dest, known, macros, local_attrs):
    """Copies one library's res into dest in the form aapt 10 accepts: folders above API 29 dropped, <macro>s
    inlined, <id> as <item type="id">, fraction <dimen>s as items, android: attributes that API 29 lacks removed (or,
    in styleables, made local), styleable android: attrs without a format, and @id/ references in layouts as @+id/."""
    for folder in sorted(os.listdir(src)):
        if folder_api(folder) > MAX_API:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path, out = os.path.join(src, folder, f), os.path.join(dest, folder, f)
            if not f.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            tree = ET.parse(path)
            if folder.startswith("values"):
                rewrite_values(tree.getroot(), known, macros, local_attrs)
            else:
                rewrite_xml(tree.getroot(), known, macros, folder.startswith("layout"))
            tree.write(out, encoding="utf-8", xml_declaration=True)


def read_symbols(path):
    symbols = {}
    if os.path.exists(path):
        with open(path) as f:
            for line in f:
                kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
                symbols[(rtype, name)] = (kind, value)
    return symbols


def write_r(package, lib_symbols, app_symbols, out_dir):
    types = {}
    for (rtype, name), (kind, value) in lib_symbols.items():
        found = app_symbols.get((rtype, name)) or app_symbols.get((rtype, name.replace("_android_", "_")))
        kind, value = found or (kind, value)
        types.setdefault(rtype, []).append("        public static %s %s = %s;" % (kind, name, value))
    folder = os.path.join(out_dir, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for rtype in sorted(types):
            f.write("    public static final class %s {\n%s\n    }\n" % (rtype, "\n".join(sorted(types[rtype]))))
        f.write("}\n")


def main():
    aars = sorted(os.listdir(os.path.join(TARGET, "aars")))
    known = framework_attrs()
    unpacked = os.path.join(TARGET, "aar-unpacked")
    shutil.rmtree(unpacked, ignore_errors=True)
    libs = []
    for aar in aars:
        into = os.path.join(unpacked, aar[:-4])
        unpack(os.path.join(TARGET, "aars", aar), into)
        package = ET.parse(os.path.join(into, "AndroidManifest.xml")).getroot().get("package")
        libs.append((into, package))
    with_res = [into for into, _ in libs if os.path.isdir(os.path.join(into, "res")) and os.listdir(os.path.join(into, "res"))]
    macros = collect_macros([os.path.join(into, "res") for into in with_res])
    local_attrs = set()
    res_args = ["-S", os.path.join(BASE, "src", "main", "res")]
    for into in with_res:
        dest = os.path.join(into, "res-aapt")
        rewrite_res(os.path.join(into, "res"), dest, known, macros, local_attrs)
        res_args += ["-S", dest]
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "hamdeltv.apk")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                    "-M", os.path.join(BASE, "src", "main", "AndroidManifest.xml")] + res_args +
                   ["-I", FRAMEWORK, "-J", gen, "--output-text-symbols", TARGET, "-F", apk], check=True)
    app_symbols = read_symbols(os.path.join(TARGET, "R.txt"))
    for into, package in libs:
        if package != APP_PACKAGE and os.path.exists(os.path.join(into, "R.txt")):
            write_r(package, read_symbols(os.path.join(into, "R.txt")), app_symbols, gen)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % apk)


if __name__ == "__main__":
    sys.exit(main())
