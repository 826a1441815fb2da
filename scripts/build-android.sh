#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support AARs onto the class path,
# makes R and the resource package with aapt, and builds the JNI libraries with gcc.
# Arguments: the JDK home (for jar and the JNI headers) and the build folder.
set -euo pipefail
java_home="$1"
target="$2"
mkdir -p "$target/classes" "$target/unpacked" "$target/test-lib" "$target/native" "$target/generated-sources/r"

res_args=()
packages="myobfuscated.draw myobfuscated.res myobfuscated.resources"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && "$java_home/bin/jar" xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && "$java_home/bin/jar" xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf "$target/classes/META-INF"

for aar in "$target"/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && "$java_home/bin/jar" xf "$aar")
    case "$name" in *monitor*) cp "$dir/classes.jar" "$target/test-lib/monitor.jar" ;; esac
done

extra=$(echo $packages | tr ' ' '\n' | sort -u | paste -sd: -)
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# One library per folder under src/main/c: src/main/c/<name>/*.c gives lib<name>.so.
for lib in src/main/c/*/; do
    [ -d "$lib" ] || continue
    name=$(basename "$lib")
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$name.so" "$lib"*.c
done
