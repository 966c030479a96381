#!/usr/bin/env bash
# Links the app's resources with every AAR's res/ into one binary resource table (Debian aapt, API-29
# framework-res), generates R classes for the library packages, and tells Robolectric where it all is.
# Usage: aapt-res.sh <build-dir> <main-dir> <aar-dir>...      (run by the antrun execution in app/pom.xml)
set -euo pipefail
OUT=$1/aapt; MAIN=$2; shift 2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
rm -rf "$OUT"; mkdir -p "$OUT/res" "$OUT/gen" "$OUT/test-config/com/android/tools"

overlays=(); pkgs=(); n=0
for base in "$@"; do
  for lib in "$base"/*/; do
    lib=${lib%/}; n=$((n+1)); name=$n-$(basename "$lib")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
    [ -s "$lib/R.txt" ] && pkgs+=("$pkg")
    [ -d "$lib/res" ] || continue
    # Stage a copy that aapt 1 accepts:
    #  - <id name="x"/> (aapt2 shorthand) -> <item type="id" name="x"/>
    #  - drop <attr name="android:lStar"/> (API 31; unknown to the API-29 framework-res) from
    #    androidx.core's declare-styleable ColorStateListItem
    cp -r "$lib/res" "$OUT/res/$name"
    find "$OUT/res/$name" -name '*.xml' -path '*/values*' -exec \
      sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
             -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    overlays+=(-S "$OUT/res/$name")
  done
done

assets=()
[ -d "$MAIN/assets" ] && assets=(-A "$MAIN/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MAIN/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$MAIN/res" "${overlays[@]}" "${assets[@]}" \
  -J "$OUT/gen" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

# The app package's R is the committed src/main/java/com/rm/frond/R.java; keep only the libraries' R.
rm -f "$OUT/gen/com/rm/frond/R.java"

cat > "$OUT/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$MAIN/AndroidManifest.xml
android_merged_assets=$MAIN/assets
android_custom_package=com.rm.frond
PROPS
