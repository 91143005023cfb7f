#!/usr/bin/env bash
# Run by Maven first: unzips the libraries of dependencies.txt onto the class path, makes their R
# classes and the resource apk with aapt, and tells Robolectric where manifest and resources are.
set -euo pipefail
shopt -s nullglob
T=target/android
[ -f $T/done ] && [ -z "$(find dependencies.txt prepare.sh src/main/AndroidManifest.xml src/main/res -newer $T/done)" ] && exit 0
rm -rf $T
mkdir -p $T/res $T/aar $T/gen target/classes target/test-classes/com/android/tools
for part in main test; do
  mkdir -p $T/$part
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    awk -v part=$part 'BEGIN{p="main"} /^# tests/{p="test"} /^#/||!NF{next} p==part{split($1,g,":")
      for(i=2;i<=NF;i++){a=$i;t=sub(/@jar$/,"",a)?"jar":"aar"
        print "<dependency><groupId>"g[1]"</groupId><artifactId>"a"</artifactId><version>"g[2]"</version><type>"t"</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"}}' dependencies.txt
    echo '</dependencies></project>'; } > $T/$part/pom.xml
  mvn -B -q -f $T/$part/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
  out=target/classes; [ $part = test ] && out=target/test-classes
  for f in $T/$part/lib/*; do
    d=$T/aar/$(basename $f .aar)
    if [[ $f == *.aar ]]; then unzip -q -o $f -d $d; jars=($d/classes.jar $d/libs/*.jar); else jars=($f); fi
    for j in "${jars[@]}"; do unzip -q -o $j -d $out || [ $? = 11 ]; done
  done
  rm -rf $out/module-info.class $out/META-INF/versions
done
S=() packages=()
for d in $T/aar/*; do
  [ -s $d/R.txt ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] && cp -r $d/res $T/res/${d##*/} && S+=(-S $T/res/${d##*/})
done
# aapt v1 knows neither the <id name=".."/> shorthand nor Android 12's lStar attribute.
find $T/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' {} +
packages=($(printf '%s\n' "${packages[@]}" | sort -u))
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay -m -J $T/gen -F $T/resources.ap_ -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${S[@]}" \
  --custom-package ${packages[0]} --extra-packages $extra
javac -nowarn -d target/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=eu.torvefen.messageme\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
touch $T/done
