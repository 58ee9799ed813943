#!/usr/bin/env bash
# Makes R.java and the resource apk from src/main/res and the libraries' res folders.
# Arguments: the folder of copied AARs, the folder for R.java, the resource apk to write.
set -euo pipefail
aars=$1 gen=$2 out=$3
if [ -f "$out" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$aars"/*.aar -newer "$out" | head -1)" ]; then exit 0; fi
args=(-S src/main/res) pkgs=()
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  [ "$d" -nt "$aar" ] || { rm -rf "$d"; unzip -qo "$aar" -d "$d"; }
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$gen" "$(dirname "$out")"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out"
