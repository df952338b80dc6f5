#!/bin/bash
# Desempaca los AAR: sus clases van a target/classes y sus recursos se enlazan con los de la app
# en target/resources.ap_ (lo que lee Robolectric). Compila las R de las bibliotecas y revisa que
# aapt dé a la app los mismos ids que el R.java guardado.
set -e
cd "$(dirname "$0")/.."
o=target
rm -rf $o/aar-x $o/gen
mkdir -p $o/classes $o/gen $o/aar-x
S=(); P=()
for a in $o/aar/*.aar; do
  d=$o/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $o/classes || true; fi
  done
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    # aapt 1 no conoce la etiqueta <id name=".."/>, y el framework-res de Debian (Android 10)
    # no tiene android:lStar (API 31)
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    S+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $o/gen -F $o/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
# los ids del R.java guardado no cambian
grep -o '[A-Za-z_]* = 0x[0-9a-f]*' src/main/java/net/alraro/humidificador/R.java | tr -d ' ' | while read -r id; do
  grep -q "int $id;" $o/gen/net/alraro/humidificador/R.java || { echo "aapt dio otro id: $id"; exit 1; }
done
javac -nowarn -d $o/classes $(find $o/gen -name R.java ! -path '*/net/alraro/humidificador/*')
