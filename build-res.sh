#!/usr/bin/env bash
# Packs the manifest, res/ and assets/ with Debian's aapt into target/res.apk (the apk that
# Robolectric loads) and checks that aapt's R names the same resources, each at the same entry
# number, as the given src/main/java/app/lorlero/chat/R.java, which stays the one compiled.
# The type byte is left out: aapt always puts "attr" first and file types before values.
set -eo pipefail
mkdir -p target/aapt
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J target/aapt -F target/res.apk
ids() { # type, name, entry id
    awk '/class [a-z]+ \{/ { t = $5 }
        match($0, /0x7f[0-9a-f]+/) { n = $0; sub(/ *=.*/, "", n); sub(/.* /, "", n)
            print t, n, substr($0, RSTART + 6, 4) }' "$1" | sort
}
diff <(ids src/main/java/app/lorlero/chat/R.java) <(ids target/aapt/R.java) \
    || { echo "aapt's resource ids differ from R.java" >&2; exit 1; }
