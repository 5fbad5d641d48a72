#!/usr/bin/env bash
# Puts the Android libraries (AARs) on Maven's class path and generates the resources Robolectric loads.
# Run before mvn: bash tools/prepare.sh && mvn -B test
# (an argument names the build directory when mvn is given another -Dbuild.dir; default: target)
#  1. (cached) resolves the library graph with coursier (tools/Resolve.java), installs each AAR's
#     classes.jar into the local Maven repository under local.telvilio.aar and writes the POMs
#     local.telvilio:android-libs:1.0 (main) and local.telvilio:android-test-libs:1.0 (test only);
#  2. (every run) links the app's and the libraries' resources with aapt: target/prep/resources.ap_,
#     the libraries' R.java in target/generated-sources/aapt, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."

MAIN_LIBS=(
  androidx.compose.ui:ui:1.7.6
  androidx.compose.foundation:foundation:1.7.6
  androidx.compose.animation:animation:1.7.6
  androidx.compose.runtime:runtime:1.7.6
  androidx.compose.material3:material3:1.3.1
  androidx.activity:activity-compose:1.9.3
  androidx.lifecycle:lifecycle-runtime-compose:2.8.7
  androidx.lifecycle:lifecycle-viewmodel-compose:2.8.7
  androidx.lifecycle:lifecycle-process:2.8.7
  androidx.core:core-ktx:1.13.1
  androidx.credentials:credentials:1.3.0
  androidx.credentials:credentials-play-services-auth:1.3.0
  androidx.security:security-crypto:1.1.0-alpha06
  com.google.android.libraries.identity.googleid:googleid:1.1.1
  com.google.firebase:firebase-messaging:24.1.0
  com.android.installreferrer:installreferrer:2.2
  com.google.android.play:review:2.0.2
  io.coil-kt:coil-compose:2.7.0
  org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2
)
TEST_LIBS=(
  androidx.compose.ui:ui-test-junit4-android:1.7.6
  androidx.compose.ui:ui-test-manifest:1.7.6
  androidx.test:core:1.6.1
  androidx.test:monitor:1.7.2
  androidx.test.ext:junit:1.2.1
)

M2="$HOME/.m2/repository"
LOCAL="$M2/local/telvilio"
OUT=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
PREP="$OUT/prep"
GEN="$OUT/generated-sources/aapt"
KEY=$(cat tools/prepare.sh tools/Resolve.java | sha256sum | cut -c1-16)

# Debian's aapt and unzip, installed when missing (as root, e.g. in CI).
if ! command -v aapt > /dev/null || ! command -v unzip > /dev/null; then
  [ "$(id -u)" = 0 ] || { echo "prepare: needs aapt and unzip: sudo apt-get install aapt unzip" >&2; exit 1; }
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt unzip > /dev/null
fi

mvn_get() {  # group:artifact:version -> path of the jar in the local repository
  local g=${1%%:*} rest=${1#*:}; local a=${rest%%:*} v=${rest#*:}
  local jar="$M2/${g//.//}/$a/$v/$a-$v.jar"
  [ -f "$jar" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get -Dartifact="$1" -Dtransitive=false >&2
  echo "$jar"
}

pom_head() {  # groupId artifactId version packaging
  printf '<?xml version="1.0" encoding="UTF-8"?>\n<!-- written by tools/prepare.sh, key %s -->\n' "$KEY"
  printf '<project xmlns="http://maven.apache.org/POM/4.0.0">\n  <modelVersion>4.0.0</modelVersion>\n'
  printf '  <groupId>%s</groupId>\n  <artifactId>%s</artifactId>\n  <version>%s</version>\n  <packaging>%s</packaging>\n' "$@"
}

dep() {  # groupId artifactId version [classifier]
  printf '    <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>' "$1" "$2" "$3"
  [ -z "${4:-}" ] || printf '<classifier>%s</classifier>' "$4"
  printf '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n'
}

resolve() {
  echo "prepare: resolving the Android libraries (about two minutes the first time)" >&2
  local coursier; coursier=$(mvn_get io.get-coursier:interface:1.0.30)
  mkdir -p "$PREP"
  java -cp "$coursier" tools/Resolve.java "$PREP/graph.txt" "${MAIN_LIBS[@]}" -- "${TEST_LIBS[@]}"
  rm -rf "$LOCAL"
  mkdir -p "$LOCAL/res"
  : > "$PREP/main.deps"; : > "$PREP/test.deps"; : > "$LOCAL/aapt-libs.txt"
  local scope g a v file id dir tmp jar name pkg
  while read -r scope g a v file; do
    if [[ $file != *.aar ]]; then dep "$g" "$a" "$v" >> "$PREP/$scope.deps"; continue; fi
    id="$g.$a"; dir="$LOCAL/aar/$id/$v"; tmp="$PREP/aar/$id"
    rm -rf "$tmp"; mkdir -p "$tmp" "$dir"
    unzip -q -o "$file" -d "$tmp"
    { pom_head local.telvilio.aar "$id" "$v" jar; echo '</project>'; } > "$dir/$id-$v.pom"
    if [ -f "$tmp/classes.jar" ]; then
      cp "$tmp/classes.jar" "$dir/$id-$v.jar"; dep local.telvilio.aar "$id" "$v" >> "$PREP/$scope.deps"
    fi
    for jar in "$tmp"/libs/*.jar; do  # jars bundled in the AAR: classifiers of the same artifact
      [ -f "$jar" ] || continue
      name=$(basename "$jar" .jar); cp "$jar" "$dir/$id-$v-$name.jar"
      dep local.telvilio.aar "$id" "$v" "$name" >> "$PREP/$scope.deps"
    done
    pkg=$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | cut -d'"' -f2)
    if [ -n "$(ls -A "$tmp/res" 2> /dev/null)" ]; then
      mv "$tmp/res" "$LOCAL/res/$id"
      # Debian's aapt rejects the short <id name="x"/> form.
      find "$LOCAL/res/$id" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      echo "$pkg $LOCAL/res/$id" >> "$LOCAL/aapt-libs.txt"
    else
      echo "$pkg" >> "$LOCAL/aapt-libs.txt"
    fi
  done < "$PREP/graph.txt"
  rm -rf "$PREP/aar"
  for name in android-libs android-test-libs; do
    mkdir -p "$LOCAL/$name/1.0"
    { pom_head local.telvilio "$name" 1.0 pom
      echo '  <dependencies>'
      if [ $name = android-libs ]; then cat "$PREP/main.deps"; else cat "$PREP/test.deps"; fi
      echo '  </dependencies>'
      echo '</project>'
    } > "$LOCAL/$name/1.0/$name-1.0.pom"
  done
}

cached() { grep -qs "key $KEY" "$LOCAL/$1/1.0/$1-1.0.pom"; }
cached android-libs && cached android-test-libs && [ -f "$LOCAL/aapt-libs.txt" ] || resolve

# Link the resources: Debian's aapt reads android-all 14's resources.arsc (not 15's) as the framework.
framework=$(mvn_get org.robolectric:android-all:14-robolectric-10818077)
packages=$(cut -d' ' -f1 "$LOCAL/aapt-libs.txt" | sort -u | paste -sd:)
lib_res=()
while read -r pkg dir; do [ -z "$dir" ] || lib_res+=(-S "$dir"); done < "$LOCAL/aapt-libs.txt"
rm -rf "$GEN" && mkdir -p "$GEN" "$PREP"
# The manifest Robolectric reads (from resources.ap_): the app's plus the activity that
# ui-test-manifest adds for createAndroidComposeRule<ComponentActivity>.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$PREP/AndroidManifest.xml"
aapt package -f -m -J "$GEN" --auto-add-overlay -M "$PREP/AndroidManifest.xml" -S src/main/res "${lib_res[@]}" \
  -A src/main/assets -I "$framework" --extra-packages "$packages" -F "$PREP/resources.ap_" > "$PREP/aapt.log" 2>&1 \
  || { grep -v '^nothing matches overlay' "$PREP/aapt.log" >&2; exit 1; }
# The app's own R is the given src/main/java/app/telvilio/android/R.java (public.xml fixes its ids).
rm "$GEN/app/telvilio/android/R.java"

config="$OUT/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PREP/AndroidManifest.xml
android_resource_apk=$PREP/resources.ap_
android_custom_package=app.telvilio.android
PROPS
