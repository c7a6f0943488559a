#!/bin/bash
# Does the Android build steps that Maven has no plug-in for: unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class path, and makes R and the
# resource table (target/resources.ap_) with Debian's aapt. Robolectric reads them through
# com/android/tools/test_config.properties.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
mkdir -p "$t/classes" "$t/aar-test-classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar/*/*.aar "$t"/aar-test/*/*.aar; do
    [ -f "$aar" ] || continue
    # aar-test holds every AAR of the tests; the app's own are unpacked from aar.
    case $aar in "$t"/aar-test/*) [ -d "$t/aar/$(basename "$(dirname "$aar")")" ] && continue ;; esac
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    case $aar in "$t"/aar-test/*) out=$t/aar-test-classes ;; *) out=$t/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
    done
    case $aar in "$t"/aar-test/*) continue ;; esac
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # Debian's aapt rejects the short form <id name=".."/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ks.yang.secondsim
PROPS
