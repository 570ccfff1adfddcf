#!/bin/bash
# Unpacks the AARs the build copied, puts their classes on the class path (the build's classes folders),
# then makes R.java (app, libraries, AARs) and the resource apk with Debian's aapt.
# $1: the build directory.
set -e
cd "$(dirname "$0")/.."
build=$(realpath -m "${1:-target}")
res=() pkgs=com.brivovik.contacts:com.brivovik.sipmno
mkdir -p "$build/classes" "$build/test-classes" "$build/generated-sources/r"
for f in "$build"/aars/*.aar "$build"/test-aars/*.aar; do
  dir=${f%.aar}
  if [ ! -d "$dir" ] || [ "$f" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "$f")
    out="$build/classes"; [[ $f == */test-aars/* ]] && out="$build/test-classes"
    [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  fi
  [[ $f == */test-aars/* ]] && continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m -J "$build/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$pkgs" -F "$build/resources.apk"
