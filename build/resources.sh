#!/usr/bin/env bash
# Does what Android's own build would, with Debian's aapt: builds the two asset databases from
# their SQL, makes R and the resource apk (assets inside) for the app and each AAR, puts each
# AAR's classes on the class path, writes Robolectric's test config, and makes the stubs/
# server's certificate with the hosts file that points the code's server names at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar/x" "$T/assets" "$T/aar/ids"
mkdir -p "$T/aar/x" "$T/assets" "$T/aar/ids/res/values" "$T/classes" "$T/test-classes/com/android/tools" \
         "$T/generated-sources/r" "$T/stub"

for db in programdb customdb; do
    sqlite3 "$T/assets/$db" < "src/main/sql/$db.sql"
done

res=()
packages=()
for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    unzip -q -o "$aar" -d "$dir"
    # AARs that only the tests bring (androidx.test) go to the test classes.
    dest=$T/test-classes
    [ -e "$T/aar/main/$name.aar" ] && dest=$T/classes
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qq -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ "$dest" = "$T/classes" ]; then
        # aapt v1 reads neither <id name=".."/> nor a format on an android: attr in a styleable.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Some library layouts use an id before its @+id/ declaration; declaring every one first helps.
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$T/aar/x"/*/res 2>/dev/null | sort -u |
        sed -E 's#@\+id/(.*)#    <item type="id" name="\1"/>#'
    echo '</resources>'
} > "$T/aar/ids/res/values/ids.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$T/aar/ids/res" \
    "${res[@]}" -A "$T/assets" -I "$FRAMEWORK" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.nortatra.astralstar
EOF

if [ ! -e "$T/stub/truststore.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=presets.example \
        -ext SAN=dns:presets.example,dns:updates.example -storetype PKCS12 \
        -keystore "$T/stub/stub.p12" -storepass changeit -keypass changeit 2>/dev/null
    keytool -exportcert -alias stub -keystore "$T/stub/stub.p12" -storepass changeit -file "$T/stub/stub.crt" 2>/dev/null
    keytool -importcert -noprompt -alias stub -file "$T/stub/stub.crt" -storetype PKCS12 \
        -keystore "$T/stub/truststore.p12" -storepass changeit 2>/dev/null
fi
printf '127.0.0.1 presets.example updates.example localhost\n' > "$T/stub/hosts"
