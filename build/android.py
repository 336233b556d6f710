#!/usr/bin/env python3
"""Puts the AAR dependencies that Maven lists in target/aar-deps.txt on the class paths and links
the project's resources with theirs through Debian's aapt.

Each AAR is unpacked once into target/aar/; its classes go to target/classes (test-scope AARs to
target/test-classes). aapt writes R for the manifest's package and for every library package that
has resources into target/generated-sources/r, and the resources apk that Robolectric reads
through com/android/tools/test_config.properties.
"""
import glob, io, os, re, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
RES = os.path.join(ROOT, "src", "main", "res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APK = os.path.join(TARGET, "resources.ap_")
R_DIR = os.path.join(TARGET, "generated-sources", "r")
LINE = re.compile(r"([\w.\-]+):([\w.\-]+):aar:([\w.\-]+):(\w+):(/\S+\.aar)")


def unpack(group, artifact, scope, aar):
    out = os.path.join(TARGET, "aar", group + "_" + artifact)
    stamp = os.path.join(out, ".unpacked")
    if not os.path.exists(stamp):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        classes = os.path.join(TARGET, "test-classes" if scope == "test" else "classes")
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
        # aapt v1 does not know the <id name="x"/> shorthand of newer values files.
        for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
            with io.open(values, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            if fixed != text:
                with io.open(values, "w", encoding="utf-8") as f:
                    f.write(fixed)
        open(stamp, "w").close()
    return out


def newest(dirs):
    return max(os.path.getmtime(os.path.join(base, name))
               for d in dirs for base, _, names in os.walk(d) for name in names)


def main():
    with io.open(os.path.join(TARGET, "aar-deps.txt"), encoding="utf-8") as f:
        deps = LINE.findall(f.read())
    res_dirs, packages = [RES], []
    for group, artifact, _version, scope, aar in deps:
        out = unpack(group, artifact, scope, aar)
        res = os.path.join(out, "res")
        r_txt = os.path.join(out, "R.txt")
        if scope != "test" and os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        if scope != "test" and os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            with io.open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    if not os.path.exists(APK) or max(newest(res_dirs), os.path.getmtime(MANIFEST)) > os.path.getmtime(APK):
        os.makedirs(R_DIR, exist_ok=True)
        command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK]
        for res in res_dirs:
            command += ["-S", res]
        command += ["--extra-packages", ":".join(packages), "-J", R_DIR, "-F", APK]
        subprocess.run(command, check=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with io.open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, APK, "com.netease.ntunisdk"))


main()
