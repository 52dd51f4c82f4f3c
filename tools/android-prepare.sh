#!/usr/bin/env bash
# Prepares AndroidX AARs and Android resources for a plain Maven build (no Gradle, no SDK).
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the
# AARs, per scope, into <build-dir>/aar-files/{compile,runtime,test}/.
#
#   android-prepare.sh <basedir> <build-dir> [<jar-tool>]
#
# 1. unpacks every AAR into <build-dir>/aar/<name>/
# 2. unpacks the AARs' classes.jar (+ libs/*.jar) into <build-dir>/classes, test-scope AARs
#    (androidx.test:monitor, espresso-idling-resource) into <build-dir>/test-classes, so that
#    javac, the test compiler and surefire all see them without class-path tricks
# 3. copies the AARs' res/ to <build-dir>/aar-res/<name>/, fixed up for Debian's aapt
#    (platform 29, AAPT1):
#      <id name="x"/>                -> <item type="id" name="x"/>   (AAPT1 has no <id> tag)
#      <attr name="android:lStar"/>  -> <attr name="android_lStar" format="float"/>
#          (API 31 attr unknown to framework-res 29; the local attr keeps the field
#           R.styleable.ColorStateListItem_android_lStar that androidx.core's classes read)
#      res folders qualified -v30 and above are dropped
#    AARs whose file name matches a glob in $AAR_SKIP_RES give classes only, no resources.
# 4. runs aapt: R.java for the app and, via --extra-packages, for every AAR that has an R.txt,
#    into <build-dir>/generated-sources/r; packs manifest + resources + assets into
#    <build-dir>/resources.ap_ (Robolectric's android_resource_apk)
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$2
JAR=${3:-jar}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets

if ! command -v "$AAPT" >/dev/null; then
  echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1
fi
if [ ! -f "$FRAMEWORK_RES" ]; then
  echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1
fi

extract() { # extract <zip> <dir>; unzip is much faster than one JVM per archive
  mkdir -p "$2"
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2"
  else
    (cd "$2" && "$JAR" xf "$1")
  fi
}

rm -rf "$OUT/aar" "$OUT/aar-res" "$OUT/generated-sources/r"
mkdir -p "$OUT/aar" "$OUT/aar-res" "$OUT/generated-sources/r" "$OUT/classes" "$OUT/test-classes"

res_args=()
packages=()
for scope in compile runtime test; do
  [ -d "$OUT/aar-files/$scope" ] || continue
  for aar in "$OUT/aar-files/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$OUT/aar/$name
    extract "$aar" "$dir"

    if [ "$scope" = test ]; then classes=$OUT/test-classes; else classes=$OUT/classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then extract "$jar" "$classes"; fi
    done
    if [ "$scope" = test ]; then continue; fi   # test AARs: classes only

    skip_res=no
    set -f
    for pattern in ${AAR_SKIP_RES:-}; do
      case $name in $pattern) skip_res=yes ;; esac
    done
    set +f
    if [ $skip_res = no ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      cp -r "$dir/res" "$OUT/aar-res/$name"
      res_args+=(-S "$OUT/aar-res/$name")
    fi
    if [ -s "$dir/R.txt" ]; then   # the library's own classes read <its package>.R
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      if [ -n "$pkg" ]; then packages+=("$pkg"); fi
    fi
  done
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"

# AAPT1 / platform-29 fix-ups
find "$OUT/aar-res" -mindepth 2 -maxdepth 2 -type d -regextype posix-extended \
     -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
find "$OUT/aar-res" -path '*/values*' -name '*.xml' -exec sed -i -E \
     -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
     -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +

assets_args=()
if [ -d "$APP_ASSETS" ]; then assets_args=(-A "$APP_ASSETS"); fi
extra_args=()
if [ ${#packages[@]} -gt 0 ]; then
  extra_args=(--extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)")
fi

# App res first: with several -S, AAPT1 takes the first match; --auto-add-overlay lets
# the later (library) directories add resources the earlier ones lack.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$APP_RES" "${res_args[@]}" \
  "${assets_args[@]}" \
  -J "$OUT/generated-sources/r" \
  "${extra_args[@]}" \
  -F "$OUT/resources.ap_"
