#!/usr/bin/env bash
# Puts each AAR's classes on the class path (extracted into $2) and gives each library the R class
# that AARs leave out, made from its R.txt with unique ids.
set -euo pipefail
aars=$1 out=$2 gen=$1/r
mkdir -p "$out" "$gen"
shopt -s nullglob
library=0
for aar in "$aars"/*.aar; do
    work=$(mktemp -d)
    unzip -q -o "$aar" -d "$work"
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ -s "$work/R.txt" ]; then
        library=$((library + 1))
        pkg=$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | cut -d'"' -f2)
        dir="$gen/${pkg//.//}"
        mkdir -p "$dir"
        awk -v pkg="$pkg" -v base=$((0x7f300000 + library * 4096)) '
            $1 == "int" && $2 != "styleable" { body[$2] = body[$2] "public static int " $3 " = " (base + n++) ";\n"; next }
            $1 == "int" { body[$2] = body[$2] "public static int " $3 " = " $4 ";\n"; next }
            $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); body[$2] = body[$2] "public static int[] " $3 " = " v ";\n" }
            END {
                print "package " pkg ";\npublic final class R {"
                for (t in body) print "public static final class " t " {\n" body[t] "}"
                print "}"
            }' "$work/R.txt" > "$dir/R.java"
        javac -nowarn -d "$out" "$dir/R.java"
    fi
    rm -rf "$work"
done
