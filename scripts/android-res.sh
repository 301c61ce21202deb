#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven puts no AAR on a class path, so this unpacks each AAR
# that maven-dependency-plugin copied to target/aars: its classes go into target/classes and its
# res/ goes with the app's through Debian's aapt, which writes R.java for sg.elviLix and each
# library package, and the resource APK that Robolectric loads. It also makes the server
# stand-in's self-signed key store and the hosts file that point the app's hosts at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
password=$1
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"

res=()
packages=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 takes ids only in their long form
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -m -J "$out/generated-sources/r" -F "$out/app.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

if [ ! -f "$out/standin.p12" ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=standin -ext SAN=dns:drive.google.com,dns:datamall2.mytransport.sg \
        -storetype PKCS12 -keystore "$out/standin.p12" -storepass "$password" -keypass "$password"
fi
echo "127.0.0.1 localhost drive.google.com datamall2.mytransport.sg" > "$out/hosts"
