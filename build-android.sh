#!/usr/bin/env bash
# Called by pom.xml. "resources": puts each AAR's classes on the class path, makes R and the
# resource apk with Debian's aapt, tells Robolectric where they are, and makes the stand-in
# server's certificate. "server": (re)starts the stand-in server on 127.0.0.1:443.
set -euo pipefail
cd "$(dirname "$0")"
target=$2
aars=$target/aars

if [ "$1" = resources ]; then
  unpack() {
    for aar in "$1"/*.aar; do
      d=$1/x/$(basename "$aar" .aar)
      mkdir -p "$d"
      unzip -qo "$aar" -d "$d"
      if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'; fi
    done
  }
  unpack "$aars/main" "$target/classes"
  unpack "$aars/test" "$target/test-classes"

  res=() pkgs=()
  for d in "$aars"/main/x/*; do
    if [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"

  mkdir -p "$target/test-classes/com/android/tools"
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.dorlenia\n' \
    "$target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"

  if [ ! -f "$target/stub-server.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -validity 3650 -dname CN=northwind.example \
      -ext SAN=dns:northwind.example,dns:www.northwind.example,dns:www.server-lists.example,dns:play.google.com \
      -storetype PKCS12 -keystore "$target/stub-server.p12" -storepass changeit -keypass changeit
  fi
fi

if [ "$1" = server ]; then
  pkill -f stubs.StubServer || true
  setsid nohup java -cp "$target/test-classes" stubs.StubServer "$target/stub-server.p12" stubs/data \
    > "$target/stub-server.log" 2>&1 < /dev/null &
  for _ in $(seq 100); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
    sleep 0.1
  done
  cat "$target/stub-server.log"
  exit 1
fi
