#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR libraries onto the class paths,
# makes R with aapt from the app's and the libraries' resources, writes Robolectric's
# test_config.properties, and the hosts file and certificate that point the app's server
# names at the book-server stand-in on this machine.
set -euo pipefail
base="$1"
target="$2"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# unpack <aar> <classes dir>: the AAR's classes and its libs/ jars go into that dir
unpack() {
    local dir="$target/aar/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# Resource folders: the app's first, then design before appcompat before the other libraries.
res_args=(-S "$base/src/main/res")
packages=()
for name in com.android.support.design com.android.support.appcompat-v7; do
    for dir in "$target"/aar/"$name"-*; do
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    done
done
for dir in "$target"/aar/*; do
    case "$(basename "$dir")" in
        com.android.support.design-*|com.android.support.appcompat-v7-*|androidx.*) continue ;;
    esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
for dir in "$target"/aar/*; do
    case "$(basename "$dir")" in androidx.*) continue ;; esac
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/bookfree.apk"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/bookfree.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.syviza.bookfree
PROPS

# The app's server names resolve to this machine, where the stand-in listens.
{
    echo "127.0.0.1 localhost"
    for host in books.example bookapp.example bookfree.example covers.example thumbs.example bookthumbs.example; do
        echo "127.0.0.1 $host"
    done
} > "$target/hosts"
if [ ! -f "$target/stub-server.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=bookfree.example" -ext SAN=dns:bookfree.example,dns:bookapp.example \
        -keystore "$target/stub-server.p12" -storetype PKCS12 \
        -storepass bookstub -keypass bookstub >/dev/null 2>&1
fi
