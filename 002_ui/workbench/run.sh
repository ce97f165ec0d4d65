#!/bin/bash
# Starts an Eclipse workbench assembled from Maven Central bundles, with the BrinoNix UI and core
# bundles, on $DISPLAY (default :99, the Xvfb of .ci/services). Bundle jars given as arguments are
# installed too. State is kept in $BRINONIX_WORKSPACE (default target/workspace).
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target w=$PWD/target/workbench
[ -d "$t/plugins" ] || (cd ../.. && mvn -B -q -pl 002_ui/workbench -am package -DskipTests)
rm -rf "$w" && mkdir -p "$w/plugins" "$w/configuration"
# Batik and the server's shared layer carry no OSGi manifest: bnd makes bundles of them.
cat > "$w/batik.bnd" <<BND
-classpath: $(ls "$t"/plugins/{batik-*,xmlgraphics-commons-*,xml-apis-ext-*}.jar | paste -sd,)
-output: $w/plugins/org.apache.batik.css.jar
-noimportjava: true
Bundle-SymbolicName: org.apache.batik.css
Bundle-Version: 1.19.0
Export-Package: org.apache.batik.*;version=1.19.0, org.apache.xmlgraphics.*, org.w3c.css.sac;version=1.3.0, org.w3c.css.sac.helpers;version=1.3.0, org.w3c.dom.smil, org.w3c.dom.svg
Import-Package: *;resolution:=optional
BND
cat > "$w/server.bnd" <<BND
-classpath: $(ls "$t"/plugins/brinonix-server-*.jar)
-output: $w/plugins/com.brinonix.services.jar
-noimportjava: true
Bundle-SymbolicName: com.brinonix.services
Bundle-Version: 1.0.0
Export-Package: com.brinonix.services.common.*;version=1.0.0
Import-Package: *;resolution:=optional
BND
java -jar "$t/bnd.jar" "$w/batik.bnd" && java -jar "$t/bnd.jar" "$w/server.bnd"
bundles=
for j in "$t"/plugins/*.jar "$w"/plugins/*.jar "$t"/brinonix-workbench-*.jar "$@"; do
  bsn=$(unzip -p "$j" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
  case $bsn in
    '') continue ;;
    org.eclipse.osgi) osgi=$j; continue ;;
    org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) start=@2:start ;;
    org.eclipse.core.runtime) start=@start ;;
    *) start= ;;
  esac
  bundles=$bundles${bundles:+,}reference:file:$j$start
done
cat > "$w/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=com.brinonix.buildmodel.workbench.app
osgi.clean=true
INI
export DISPLAY=${DISPLAY:-:99} GDK_BACKEND=x11 NO_AT_BRIDGE=1
exec java -cp "$osgi:$(ls "$t"/brinonix-workbench-*.jar)" com.brinonix.buildmodel.workbench.Launcher -configuration "$w/configuration" \
  -data "${BRINONIX_WORKSPACE:-$t/workspace}" -consoleLog
