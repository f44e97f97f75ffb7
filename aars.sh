cd target
for f; do
  b=${f##*/}
  case $* in */${b%-*}-android-*) continue;; esac
  unzip -qo $f -d $b
  unzip -qo $b/classes.jar -d classes
  P=$P:$(grep -Po 'package="\K[^"]*' $b/AndroidManifest.xml)
done
sed -i /:lStar/d */res/values/values.xml
for d in */res; do aapt2 compile --dir $d -o $d.zip; done
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml */res.zip --extra-packages ${P#:} --java gen -o r.apk
javac -d classes $(find gen -name R.java)
