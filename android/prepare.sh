#!/usr/bin/env bash
# Build step run by Maven in generate-sources (after dependency:copy-dependencies fills target/aars):
# unpacks every AAR's classes onto the class path, makes R for the app and each library package
# with Debian's aapt, writes the resource set Robolectric loads, and makes the Graph stand-in's
# certificate and hosts file.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/graph"

res_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    # androidx.test's monitor and espresso-idling-resource come with Robolectric, for the tests alone.
    dest="$target/classes"
    case "$(basename "$dir")" in androidx.test*) dest="$target/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/app.ap_"

base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.taltato.likemeter.facebook
PROPS

# The Graph stand-in (stubs/GraphStandIn.java) answers as graph.facebook.com on this machine.
echo "127.0.0.1 graph.facebook.com localhost" > "$target/graph/hosts"
if [ ! -f "$target/graph/graph.jks" ]; then
    keytool -genkeypair -alias graph -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=graph.facebook.com -ext SAN=dns:graph.facebook.com -storetype JKS \
        -keystore "$target/graph/graph.jks" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
