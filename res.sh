# Unpacks the AndroidX libraries into target/classes and links all resources with Debian's aapt2.
set -e;cd target;rm -rf gen
for f in l/*.aar;do unzip -qo $f -d $f.d;done
sed -i /android:lStar/d l/*/res/values/values.xml
for d in l/*.d;do if [ -f $d/classes.jar ];then unzip -qo $d/classes.jar -d classes
P=$P:`sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml`;fi
if [ -d $d/res ];then aapt2 compile --dir $d/res -o $d.zip;R="$R -R $d.zip";fi;done
for f in l/*.jar;do unzip -qo $f -d classes;done
aapt2 compile --dir ../src/main/res -o app.zip
aapt2 link -o res.apk -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml --auto-add-overlay $R -R app.zip --java gen --extra-packages ${P#:}
rm gen/com/dravilia/geojitter/R.java
javac -d classes ../src/main/java/com/dravilia/geojitter/R.java `find gen -name R.java`
