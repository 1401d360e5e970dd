#!/usr/bin/env python3
"""Makes the app's AAR dependencies usable by Maven: class bundles, stub jars, resources apk and R classes.

Run by pom.xml in validate, before app.xml's dependencies are resolved. Argument: the local repository.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
APP, M2 = os.path.join(ROOT, "app.xml"), sys.argv[1]
OUT, GEN = os.path.join(ROOT, "target/aar"), os.path.join(ROOT, "target/generated-sources/r")
PKG = "com.sysalia.mymusanovi"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
DEP = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:"


def mvn(pom, *args):
    subprocess.run(["mvn", "-B", "-q", "-Dmaven.repo.local=" + M2, "-f", pom, *args], check=True)


def local(g, a, v, ext):
    return os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.{ext}")


def empty_jar(path):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if not os.path.exists(path):
        zipfile.ZipFile(path, "w").close()


def collect():
    """Returns {(g, a, v): "main" or "test"} for each AAR in app.xml's graph, writing their stub jars."""
    graph = os.path.join(OUT, "graph.txt")
    mvn(APP, DEP + "collect", "-DoutputFile=" + graph)
    versions, runtime, stubs = {}, set(), set()
    for line in open(graph):
        parts = line.split()[0].split(":") if line.startswith("   ") else []
        if len(parts) < 5:
            continue
        g, a, t, v, scope = parts[0], parts[1], parts[2], parts[-2], parts[-1]
        pom = local(g, a, v, "pom")
        if t == "aar" or (os.path.exists(pom) and "<packaging>aar</packaging>" in open(pom).read()):
            stubs.add((g, a, v))
            if t == "aar" or (g, a) not in versions:
                versions[(g, a)] = v
            if scope != "test":
                runtime.add((g, a))
    for g, a, v in stubs:
        empty_jar(os.path.join(OUT, "repo", *g.split("."), a, v, f"{a}-{v}.jar"))
    aars = {(g, a, v): "main" if (g, a) in runtime else "test" for (g, a), v in versions.items()}
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   "<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                   "</exclusion></exclusions></dependency>" for g, a, v in aars)
    fetch = os.path.join(OUT, "fetch.xml")
    with open(fetch, "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>fetch</artifactId>"
                f"<version>1</version><dependencies>{deps}</dependencies></project>")
    mvn(fetch, DEP + "resolve")
    return aars


def patch_values(path):
    s = open(path, encoding="utf-8").read()
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', s)
    t = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', t)
    t = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", t)
    if t != s:
        open(path, "w", encoding="utf-8").write(t)


def main():
    os.makedirs(OUT, exist_ok=True)
    for b in ("main", "test"):
        empty_jar(os.path.join(OUT, b + ".jar"))
    key = hashlib.sha1(b"".join(open(p, "rb").read() for p in (APP, __file__))).hexdigest()
    stamp = os.path.join(OUT, "stamp")
    if not os.path.isdir(os.path.join(OUT, "libs")) or not os.path.exists(stamp) or open(stamp).read() != key:
        aars = collect()
        bundles = {b: zipfile.ZipFile(os.path.join(OUT, b + ".jar.tmp"), "w") for b in ("main", "test")}
        seen = set()
        shutil.rmtree(os.path.join(OUT, "libs"), ignore_errors=True)
        for (g, a, v), b in sorted(aars.items()):
            lib = os.path.join(OUT, "libs", f"{g}_{a}")
            with zipfile.ZipFile(local(g, a, v, "aar")) as z:
                z.extractall(lib)
            jars = [os.path.join(lib, "classes.jar")] if os.path.exists(os.path.join(lib, "classes.jar")) else []
            libdir = os.path.join(lib, "libs")
            jars += [os.path.join(libdir, j) for j in sorted(os.listdir(libdir))] if os.path.isdir(libdir) else []
            for j in jars:
                with zipfile.ZipFile(j) as z:
                    for e in z.infolist():
                        if e.is_dir() or e.filename in seen or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", e.filename):
                            continue
                        seen.add(e.filename)
                        bundles[b].writestr(e, z.read(e))
        for b, z in bundles.items():
            z.close()
            os.replace(z.filename, os.path.join(OUT, b + ".jar"))
        open(stamp, "w").write(key)
    resources()


def resources():
    libs = os.path.join(OUT, "libs")
    manifest = open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    extra, res, activities = [], [], []
    for name in sorted(os.listdir(libs)):
        lib = os.path.join(libs, name)
        m = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
        pkg = re.search(r'package="([^"]+)"', m).group(1)
        activities += re.findall(r"<activity\b(?:[^>]*/>|[^>]*>.*?</activity>)",
                                 re.sub(r'\s+tools:\w+="[^"]*"', "", m.replace("${applicationId}", PKG)), re.S)
        rtxt = os.path.join(lib, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            extra.append(pkg)
        if os.path.isdir(os.path.join(lib, "res")):
            for d, _, files in os.walk(os.path.join(lib, "res")):
                if os.path.basename(d).startswith("values"):
                    for f in files:
                        patch_values(os.path.join(d, f))
            res += ["-S", os.path.join(lib, "res")]
    merged = os.path.join(OUT, "AndroidManifest.xml")
    with open(merged, "w", encoding="utf-8") as f:
        f.write(manifest.replace("</application>", "".join(a + "\n" for a in activities) + "</application>"))
    apk = os.path.join(OUT, "resources.apk")
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    assets = os.path.join(ROOT, "src/main/assets")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", merged,
                    "-I", FRAMEWORK, "-J", GEN, "-F", apk, "--extra-packages", ":".join(extra),
                    "-S", os.path.join(ROOT, "src/main/res"), *res,
                    *(["-A", assets] if os.path.isdir(assets) else [])], check=True)
    os.remove(os.path.join(GEN, *PKG.split("."), "R.java"))
    props = os.path.join(OUT, "testres/com/android/tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={merged}\nandroid_custom_package={PKG}\n")


if __name__ == "__main__":
    main()
