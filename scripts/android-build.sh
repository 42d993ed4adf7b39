#!/usr/bin/env bash
# Builds the app the way Android's tools would, with what Debian and Maven serve:
#   main: unpacks the AARs, makes R classes and the resource apk with aapt, compiles Kotlin (with the Android
#         Extensions plugin for kotlinx.android.synthetic) and then Java into target/classes;
#   test: compiles stubs/java (stand-ins for servers, e.g. stub.DispatchServer) into target/stub-classes, then
#         src/test/java into target/test-classes, and writes Robolectric's test_config.properties.
# Maven runs it (pom.xml) after resolving the libraries into target/*.txt, target/aars and target/kotlinc.
# OUT (default target) and STOP_AFTER (kotlin|java) let a developer build into another folder.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=${OUT:-target}
mkdir -p "$T"
T=$(cd "$T" && pwd)
PREP=${PREP:-$ROOT/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=ru.zenrenix.www

unpack_aars() {
  local stamp="$PREP/aar/.done"
  [ -f "$stamp" ] && [ "$stamp" -nt "$PREP/aars" ] && return
  rm -rf "$PREP/aar" "$PREP/aar-classes"
  mkdir -p "$PREP/aar" "$PREP/aar-classes"
  for a in "$PREP"/aars/*.aar; do
    local d="$PREP/aar/$(basename "$a" .aar)"
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$PREP/aar-classes"; done
  done
  rm -rf "$PREP/aar-classes/META-INF"
  touch "$stamp"
}

resources() {
  local args=() pkgs=()
  for d in "$PREP"/aar/*/; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  pkgs+=(ru.taxi.id9902)
  rm -rf "$T/generated-sources/r"
  mkdir -p "$T/generated-sources/r" "$T/android"
  local status=0
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${args[@]}" -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/android/resources.ap_" > "$T/aapt.log" 2>&1 || status=$?
  grep -v 'libpng warning' "$T/aapt.log" || true
  return $status
}

classpath() {  # compile libraries, android-all last (it carries classes of newer Kotlin)
  echo "$PREP/aar-classes:$(tr ':' '\n' < "$PREP/classpath.txt" | grep -v android-all | paste -sd:):$(cat "$PREP/android.txt")"
}

run_javac() {  # the JDK's notes on -source 8 are noise
  local status=0
  javac -nowarn -Xlint:none -Xmaxerrs 1000 -source 8 -target 8 -encoding UTF-8 "$@" > "$T/javac.log" 2>&1 || status=$?
  grep -v '^warning: \[options\]\|^[0-9]* warnings*$\|^Note: ' "$T/javac.log" || true
  return $status
}

compile_main() {
  local cp srcs
  cp=$(classpath)
  rm -rf "$T/classes"
  mkdir -p "$T/classes"
  java -cp "$(ls "$PREP"/kotlinc/*.jar | grep -v android-extensions | paste -sd:)" \
    org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -Xplugin="$PREP/kotlinc/android-extensions.jar" \
    -P "plugin:org.jetbrains.kotlin.android:package=$APP_PKG" \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$ROOT/src/main/res" \
    -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn \
    -jvm-target 1.8 -no-stdlib -no-reflect -nowarn -cp "$cp" -d "$T/classes" \
    src/main/java "$T/generated-sources/r"
  [ "${STOP_AFTER:-}" = kotlin ] && return
  srcs=$T/main-sources.txt
  find src/main/java "$T/generated-sources/r" -name '*.java' > "$srcs"
  run_javac -cp "$T/classes:$cp" -d "$T/classes" @"$srcs"
}

compile_tests() {
  local srcs cp
  mkdir -p "$T/test-classes/com/android/tools"
  cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/android/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
EOF
  rm -rf "$T/stub-classes"
  mkdir -p "$T/stub-classes"
  if [ -d stubs/java ]; then
    find stubs/java -name '*.java' > "$T/stub-sources.txt"
    run_javac -cp "$(cat "$PREP/test-classpath.txt")" -d "$T/stub-classes" @"$T/stub-sources.txt"
  fi
  [ -d src/test/java ] || return 0
  srcs=$T/test-sources.txt
  find src/test/java -name '*.java' > "$srcs"
  cp="$T/classes:$T/stub-classes:$PREP/aar-classes:$(cat "$PREP/test-classpath.txt")"
  run_javac -cp "$cp" -d "$T/test-classes" @"$srcs"
}

case "${1:-main}" in
  main) unpack_aars; resources; compile_main ;;
  test) compile_tests ;;
  *) echo "usage: $0 main|test" >&2; exit 2 ;;
esac
