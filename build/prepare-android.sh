#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs onto the class path, copies the
# first-commit sources that are in the build, runs Debian's aapt (v1) over the app's
# and the AARs' resources, writes an R class for each AAR package and Robolectric's config.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/aars-x" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

# 1. AARs: classes onto the class path, resources rewritten into what aapt v1 reads
res_args=(); pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar); d=$t/aars-x/$name
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/*' -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
        -e 's/"@id\//"@+id\//g'
    fi
    touch "$d/.done"
  fi
  # Kotlin finds an AAR's top-level functions (viewModels, isVisible, ...) through its module file.
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qq -o "$j" 'META-INF/*.kotlin_module' -d "$t/classes" 2>/dev/null || true; }
  done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1):$d/R.txt")
  fi
done

# 2. the first-commit sources that are in the build (build/excluded.txt lists those still out)
rm -rf "$t/main-src"; mkdir -p "$t/main-src"
tar -C "$root/src/main/java" -cf - --exclude-from="$root/build/excluded.txt" . | tar -C "$t/main-src" -xf -

# 3. aapt: the app's R classes and the resource package Robolectric reads
app_pkgs=$(grep -v '^#' "$root/build/r-packages.txt" | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" $( [ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets" ) -I "$fw" \
  --extra-packages "$app_pkgs" --output-text-symbols "$t" -J "$t/generated-sources/r" -F "$t/resources.ap_"

# 4. an R class for each AAR package: its own symbols with the app's values
for entry in "${pkgs[@]}"; do
  pkg=${entry%%:*}; rtxt=${entry#*:}
  out=$t/generated-sources/r/${pkg//.//}/R.java; mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; typ[k] = $1; next }
    { k = $2 " " $3; if (!(k in val) || seen[k]++) next; cls[$2] = cls[$2] "    public static " typ[k] " " $3 " = " val[k] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (c in cls) printf "  public static final class %s {\n%s  }\n", c, cls[c]
          print "}" }' "$t/R.txt" "$rtxt" > "$out"
done

# 5. Robolectric reads the merged manifest and the resource package from here
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ai.fly
PROPS
