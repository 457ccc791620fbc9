#!/bin/bash
# Builds the plug-in and starts the Eclipse workbench of Debian's packages with it, the ZendeNo stand-in
# as executable and a fresh workspace, on $DISPLAY or under Xvfb. "test" adds the test fragment, which
# runs the tests and exits with their result. TIMEOUT: seconds (default: none, 1200 for the tests).
set -euo pipefail
cd "$(dirname "$0")"; TOP=$PWD; WORK=$TOP/target/eclipse
PKGS="maven python3 xvfb xauth junit4 libequinox-launcher-java libfelix-scr-java libequinox-event-java
 libswt-cairo-gtk-4-jni libeclipse-ui-ide-application-java libeclipse-ui-themes-java libeclipse-jdt-debug-ui-java
 libeclipse-ui-navigator-resources-java libeclipse-emf-ecore-change-java libbatik-java libcommons-jxpath-java
 libservlet-api-java libeclipse-e4-ui-swt-gtk-java"
if ! dpkg-query -W $PKGS >/dev/null 2>&1; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $PKGS >/dev/null
fi
mvn -q package
BUNDLES="$TOP/target/com.zendeno.integrations.eclipse-1.0.0.jar"
if [ "${1:-}" = test ]; then BUNDLES="$BUNDLES $TOP/target/test-classes"; TIMEOUT=${TIMEOUT:-1200}; fi
rm -rf "$WORK"; mkdir -p "$WORK/zendeno"
# config.ini: the OSGi bundles in /usr/share/java (the few with broken headers mended) and the plug-in
python3 - "$WORK" $BUNDLES <<'EOF'
import sys, os, re, zipfile
work, bundles = sys.argv[1], sys.argv[2:]; J = "/usr/share/java/"
def mf(path):
    t = open(path + "/META-INF/MANIFEST.MF", "rb").read() if os.path.isdir(path) else zipfile.ZipFile(path).read("META-INF/MANIFEST.MF")
    return dict(l.split(":", 1) for l in re.sub(r"\r?\n ", "", t.decode("utf-8", "replace")).splitlines() if ":" in l)
def wrap(src, bsn, ver, pat):
    dest = f"{work}/wrapped/{bsn}.jar"; os.makedirs(os.path.dirname(dest), exist_ok=True); pk = set()
    with zipfile.ZipFile(src) as zi, zipfile.ZipFile(dest, "w") as zo:
        for n in zi.namelist():
            p = os.path.dirname(n).replace("/", ".")
            if n.endswith("/") or n.startswith("META-INF/") or not re.match(pat, p): continue
            zo.writestr(n, zi.read(n)); pk |= {p} if n.endswith(".class") else set()
        h = (f"Bundle-ManifestVersion: 2\nBundle-SymbolicName: {bsn}\nBundle-Version: {ver}\n"
             "DynamicImport-Package: *\nExport-Package: " + ",".join(f'{p};version="{ver}"' for p in sorted(pk)))
        zo.writestr("META-INF/MANIFEST.MF", h + "\n")
for p, v in [("event", "1.4.0"), ("prefs", "1.1.1")]:
    wrap(J + "osgi.cmpn.jar", "org.osgi.service." + p, v, rf"org\.osgi\.service\.{p}(\..*)?$")
for p in ["promise", "function"]: wrap(J + "osgi.cmpn.jar", "org.osgi.util." + p, "1.1.0", rf"org\.osgi\.util\.{p}$")
wrap(J + "bcprov.jar", "bcprov", "1.72.0", ".*"); wrap(J + "bcpg.jar", "bcpg", "1.72.0", ".*")
wrap(J + "org.eclipse.swt.jar", "org.eclipse.swt", "3.122.0", ".*")  # Debian's says 3.114.100, exports no internals
def mend(jar, old, new):
    with zipfile.ZipFile(J + jar) as zi, zipfile.ZipFile(f"{work}/wrapped/{jar}", "w") as zo:
        for n in zi.namelist(): zo.writestr(n, zi.read(n).replace(old, new) if n == "META-INF/MANIFEST.MF" else zi.read(n))
mend("eclipse-jdt-debug.jar", b"Bundle-ClassPath: jdimodel.jar\r\n", b"")  # its classes are not in jdimodel.jar
mend("junit4.jar", b'1.\n  3"', b'1.3"')
cands, skip = {}, {"org.eclipse.osgi", "org.eclipse.equinox.launcher", "org.eclipse.osgi.services"}
for f in [J + f for f in sorted(os.listdir(J)) if f.endswith(".jar")] + [f"{work}/wrapped/{f}" for f in os.listdir(f"{work}/wrapped")] + bundles:
    try: h = mf(f)
    except Exception: continue
    if "Bundle-SymbolicName" not in h: continue
    bsn = h["Bundle-SymbolicName"].split(";")[0].strip()
    v = [int(n) if n.isdigit() else 0 for n in h.get("Bundle-Version", "0").strip().split(".")[:3]]
    if bsn not in skip and (bsn not in cands or not f.startswith(J) or v > cands[bsn][1]):
        cands[bsn] = (os.path.realpath(f), v, "Fragment-Host" in h)
start = {"org.eclipse.equinox.common": "@2:start", "org.apache.felix.scr": "@2:start", "org.eclipse.equinox.event": "@2:start", "org.eclipse.core.runtime": "@start"}
os.makedirs(work + "/config/.settings")
with open(work + "/config/config.ini", "w") as f:
    f.write("osgi.framework=file:" + os.path.realpath(J + "eclipse-osgi.jar") + "\nosgi.bundles=" + ",\\\n ".join(
        "reference:file:" + p + ("" if frag else start.get(n, "")) for n, (p, v, frag) in cands.items()) +
        "\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n")
with open(work + "/config/.settings/org.eclipse.urischeme.prefs", "w") as f:  # don't run xdg-mime (not installed)
    f.write("eclipse.preferences.version=1\nprocessedSchemes=eclipse+command\n")
EOF
echo "com.zendeno.integrations.eclipse/zendenoExecutable=$TOP/stubs/zendeno/bin/zendeno" > "$WORK/customization.ini"
export ZENDENO_STUB_DIR=$WORK/zendeno
CMD=(timeout "${TIMEOUT:-0}" java -Dorg.eclipse.swt.internal.SessionManagerDBus.disable=true
	 -jar "$(realpath /usr/share/java/equinox-launcher.jar)" -configuration "$WORK/config" -data "$WORK/workspace"
	 -consoleLog -pluginCustomization "$WORK/customization.ini")
if [ -n "${DISPLAY:-}" ]; then exec "${CMD[@]}"; else exec xvfb-run -a -s "-screen 0 1600x1000x24" "${CMD[@]}"; fi
