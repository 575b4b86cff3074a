#!/bin/sh
# Android build steps Maven can't do itself. Called by Maven in generate-sources, after
# dependency:copy-dependencies has copied the AARs to <target>/aar/*.aar and <target>/aar-test/*.aar.
#  1. unpacks each AAR to <target>/aar/<name>/ and its classes.jar (+ libs/*.jar) into
#     <target>/classes (test-scoped AARs such as androidx.test:monitor: <target>/test-classes)
#  2. aapt: R.java for the app and each library package -> <target>/generated-sources/r,
#     compiled resources -> <target>/resources.ap_
#  3. com/android/tools/test_config.properties for Robolectric
#  4. the native library stand-in stubs/jni/*.c -> <target>/jni/lib<name>.so (java.library.path in tests)
# Usage: prepare-android.sh <basedir> <target dir> <app package>
set -eu
export LC_ALL=C   # fixed -S order (glob sort)
base=$1
out=$2
app_pkg=$3
# Packages whose R class the app ships itself (src/main/java/android/support/transition/R.java).
skip=" android.support.transition "

unpack() { # <dir with *.aar> <class output dir>
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        d=${aar%.aar}
        rm -rf "$d" && mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
    done
    return 0
}
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
unpack "$out/aar" "$out/classes"
unpack "$out/aar-test" "$out/test-classes"

set --
pkgs=
for d in "$out"/aar/*/; do
    d=${d%/}
    [ -d "$d/res" ] && set -- "$@" -S "$d/res"
    # a library needs an R class if its R.txt lists anything (own or inherited resources)
    [ -s "$d/R.txt" ] || continue
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case "$skip" in *" $p "*) continue ;; esac
    skip="$skip$p "   # some packages are shared by two AARs (android.support.graphics.drawable)
    pkgs="$pkgs${pkgs:+:}$p"
done

(set -x
"${AAPT:-aapt}" package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "$@" \
    --extra-packages "$pkgs" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_")

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
PROPS

# 4. JNI stand-ins: each stubs/jni/<name>.c becomes <target>/jni/lib<name>.so
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out/jni"
for c in "$base"/stubs/jni/*.c; do
    [ -f "$c" ] || continue
    n=$(basename "$c" .c)
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/jni/lib$n.so" "$c"
done
