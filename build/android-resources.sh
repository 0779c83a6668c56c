#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the androidx AARs' classes on the class path,
# packages the app's resources with Debian's aapt (R for the androidx packages, resources.ap_ for
# Robolectric) and merges the assets with echarts and leaflet from the npm registry.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
work=$(dirname "$AAR_DIR")/android
mkdir -p "$work/aar" "$work/test-aar" "$CLASSES_DIR" "$GEN_DIR" "$ASSETS_OUT"

# 1. AARs and jars: classes onto the class path, res dirs kept for aapt.
res_args=()
for f in "$AAR_DIR"/*.aar "$AAR_DIR"/*.jar; do
  name=$(basename "$f"); name=${name%.*}
  case "$f" in
    *.jar) unzip -qo "$f" -d "$CLASSES_DIR" ;;
    *.aar)
      dir="$work/aar/$name"
      if [ ! -d "$dir" ]; then
        unzip -qo "$f" -d "$dir"
        # aapt (v1) rejects <id name="x"/> in values files.
        if [ -d "$dir/res" ]; then
          find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        fi
      fi
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$CLASSES_DIR"
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      ;;
  esac
done

# Robolectric's own AARs: their classes.jar goes on the test class path (see the pom's surefire).
for f in "$AAR_DIR"/test/*.aar; do
  name=$(basename "$f" .aar)
  [ -d "$work/test-aar/$name" ] || unzip -qo "$f" -d "$work/test-aar/$name"
done

# 2. android:lStar (API 31) is missing from Debian's API 29 framework-res: a supplement package.
sup="$work/lstar"
if [ ! -f "$sup/lstar.apk" ]; then
  mkdir -p "$sup/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$sup/AndroidManifest.xml"
  cat > "$sup/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$sup/AndroidManifest.xml" -S "$sup/res" -F "$sup/lstar.apk"
fi

# 3. Assets: the app's own, then echarts and leaflet from the npm registry.
cp -r "$base/src/main/assets/." "$ASSETS_OUT/" 2>/dev/null || true
npm_dir="$work/npm"
if [ ! -f "$npm_dir/node_modules/echarts/dist/echarts.min.js" ] || [ ! -f "$npm_dir/node_modules/leaflet/dist/leaflet.js" ]; then
  mkdir -p "$npm_dir"
  npm install --prefix "$npm_dir" --no-save --no-package-lock --ignore-scripts --no-audit --no-fund \
    "echarts@$ECHARTS_VERSION" "leaflet@$LEAFLET_VERSION" >/dev/null
fi
mkdir -p "$ASSETS_OUT/echarts" "$ASSETS_OUT/leaflet"
cp "$npm_dir/node_modules/echarts/dist/echarts.min.js" "$ASSETS_OUT/echarts/"
cp "$npm_dir/node_modules/leaflet/dist/leaflet.js" "$npm_dir/node_modules/leaflet/dist/leaflet.css" "$ASSETS_OUT/leaflet/"

# 4. One aapt call: resources.ap_ and R for the androidx packages (the app's own R.java is committed).
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" -I "$sup/lstar.apk" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$ASSETS_OUT" \
  --extra-packages "$EXTRA_PACKAGES" -J "$GEN_DIR" -F "$RES_APK" 2>&1 | { grep -v 'ResourceType W' || true; }
rm -f "$GEN_DIR/com/zenvino/race/R.java"
