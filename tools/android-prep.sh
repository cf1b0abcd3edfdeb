#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources). Needs only sh, the JDK's `jar` and `aapt`.
#  1. every AAR that maven-dependency-plugin:copy-dependencies put under target/aar/{main,test}
#     is exploded; its classes.jar (and libs/*.jar) is extracted into target/classes (main AARs)
#     or target/test-classes (test AARs: androidx.test:monitor etc. brought by Robolectric),
#     i.e. into directories that already are on javac's and surefire's class paths;
#  2. aapt generates R.java (app package + every library package that has resources, --extra-packages)
#     and the binary resource apk that Robolectric loads (test_config.properties -> android_resource_apk).
# usage: android-prep.sh BASEDIR BUILD_DIR FRAMEWORK_RES_APK JAR_TOOL R_DIR RESOURCE_APK
set -eu
BASE=$1; OUT=$2; FW=$3; JAR=$4; RDIR=$5; APK=$6
X=$OUT/aar-exploded
rm -rf "$X"; mkdir -p "$X" "$OUT/classes" "$OUT/test-classes" "$RDIR"
RES_ARGS=""; EXTRA=""

explode() { # $1 = main|test, $2 = class output dir
  [ -d "$OUT/aar/$1" ] || return 0
  for f in $(cd "$OUT/aar/$1" && find . -name '*.aar' | sort); do
    d=$X/$1/${f%.aar}
    mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$OUT/aar/$1/$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$2" && "$JAR" xf "$j")
    done
    if [ "$1" = main ]; then
      if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
        RES_ARGS="$RES_ARGS -S $d/res"
      fi
      if [ -s "$d/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        EXTRA="${EXTRA:+$EXTRA:}$pkg"
      fi
    fi
  done
}
explode main "$OUT/classes"
explode test "$OUT/test-classes"
rm -rf "$OUT/classes/META-INF" "$OUT/test-classes/META-INF"

set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" $RES_ARGS \
  ${EXTRA:+--extra-packages $EXTRA} \
  -I "$FW" \
  -J "$RDIR" \
  -F "$APK"
