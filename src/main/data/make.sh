#!/bin/sh
# Makes the resources under src/main/resources: the text files beside this script and blank
# one-colour art (ImageMagick's convert), stored as GameScreen.encodeBytes leaves them, and the
# two figures of the gender choice (Sprite's header, then a PNG). Run from the project folder
# after `mvn compile`: sh src/main/data/make.sh
set -e
out=src/main/resources
SRC=$(mktemp -d)
OUT=$out/csys
export SRC OUT
mkdir -p $OUT $out/unnamed/c
cp src/main/data/*.txt $SRC/
png() { convert -size $2 xc:"$3" -strip png:$SRC/$1.png; }
png first 100x40 '#c08020'
png cover 240x320 '#203860'
png register 90x20 '#a02020'
png opt 20x20 '#ffd000'
png comm 240x20 '#c0c0c0'
png b2 64x46 '#304050'
png jd 128x20 '#40c040'
png ico 144x32 '#ffa040'
png si 18x9 '#ffffff'
png num 84x27 '#ffff80'
png hang 62x22 '#806040'
png saizi 252x22 '#f0f0f0'
png shu 5x320 '#8090c0'
png heng 240x10 '#8090c0'
mvn -q dependency:build-classpath -Dmdep.outputFile=$OUT/../cp.txt
jshell -q --class-path target/classes:$(cat $out/cp.txt) src/main/data/encode.jsh
# 16x24 figures, 8 directions of one frame each
for figure in 91:#3060ff 95:#ff60a0; do
	printf '\0\0\020\030\0\0\010\0\1\2\3\4\5\6\7\010\0\0\0\0\0\0\0\0' > $out/unnamed/c/${figure%%:*}.chj
	convert -size 16x24 xc:"${figure#*:}" -strip png:- >> $out/unnamed/c/${figure%%:*}.chj
done
# the animation c/hit.ani as Animation reads it (one name, "hit", of 4 frames of one part each),
# and its 16x16 part sheet c/fx.chj of two parts
printf '\0\0\001\001hit \017\0\0\0fx\0\004\0\0\0\0\0\377\0\001\004\0\377\0\0\010\0\377\0\001\014\0\377' > $out/unnamed/c/hit.ani
printf '\0\0\020\020\0\0\001\0\002\0\001' > $out/unnamed/c/fx.chj
convert -size 32x16 xc:'#ff4000' -strip png:- >> $out/unnamed/c/fx.chj
rm -r $SRC $out/cp.txt
