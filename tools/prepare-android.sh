#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) from the project basedir.
#   $1 = build dir (target)   $2 = main-scope .aar files   $3 = test-only .aar files   (both ':'-separated)
# 1. unzips every .aar into target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
#    (test-only aars into target/test-classes) so javac/kotlinc/surefire see them with no classpath tricks;
# 2. rewrites the few aapt2-only constructs in the aars' res/ that Debian's aapt (Android 10, aapt1) rejects;
# 3. runs aapt once: R.java for the app + every library package (--extra-packages), and the binary
#    resource apk (resources.arsc + compiled xml + assets) that Robolectric loads.
set -euo pipefail
T=$1; MAIN_AARS=$2; TEST_AARS=${3:-}
FW=/usr/share/android-framework-res/framework-res.apk
stamp="$T/aar/.done"
if [ -f "$stamp" ] && [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml src/main/res src/main/assets -newer "$stamp" | head -1)" ]; then
  echo "android resources up to date"; exit 0
fi
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar/main" "$T/aar/test" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() {  # unpack <aar> <aar-dir> <classes-dir>
  unzip -qo "$1" -d "$2"
  for j in "$2"/classes.jar "$2"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
  done
}

res_args=(); pkgs=()
IFS=: read -ra aars <<< "$MAIN_AARS"
for aar in "${aars[@]}"; do
  d="$T/aar/main/$(basename "$aar" .aar)"
  unpack "$aar" "$d" "$T/classes"
  if [ -d "$d/res" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
IFS=: read -ra aars <<< "$TEST_AARS"
for aar in "${aars[@]}"; do
  unpack "$aar" "$T/aar/test/$(basename "$aar" .aar)" "$T/test-classes"
done

# framework-res.apk is API 29: drop the aars' API 30+ resource variants (android:lStar, system_* colors...)
rm -rf "$T"/aar/main/*/res/*-v3[0-9]*
# aapt2-only syntax -> aapt1 syntax (only files that need it are rewritten)
aapt dump resources "$FW" | sed -n 's|.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*|\1|p' > "$T/aar/framework-attrs.txt"
mkdir -p "$T/aar/compat/res/values"
find "$T/aar/main" -path '*/res/*' -name '*.xml' -print0 |
  FW_ATTRS="$T/aar/framework-attrs.txt" COMPAT_RES="$T/aar/compat/res" perl -e '
  my @files = do { local $/ = "\0"; map { chomp; $_ } <STDIN> };
  my %fw = map { chomp; ($_ => 1) } do { open my $h, "<", $ENV{FW_ATTRS} or die; <$h> };
  my %macro; my %text; my %newattr;
  for my $f (@files) { local (@ARGV, $/) = ($f); $text{$f} = <>;
    $macro{$1} = $2 while $text{$f} =~ m{<macro name="([^"]+)">([^<]*)</macro>}g; }
  for my $f (@files) { my $s = $text{$f};
    $s =~ s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;                           # <macro> (material) ...
    1 while $s =~ s{\@macro/(\w+)}{$macro{$1} // die "unknown macro $1 in $f"}ge; # ... inlined where used
    $s =~ s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;               # <id name=".."/> shorthand
    $s =~ s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;     # format on android: attrs
    $s =~ s{<dimen name="([^"]+)">([\d.]+%p?)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g; # 30% dimens
    $s =~ s{"\@id/}{"\@+id/}g if $f !~ m{/values[^/]*/};                        # forward @id/ refs in layouts
    # styleable entries for android: attrs newer than API 29 (core: android:lStar) become a local attr
    # "android_X", so the generated field R.styleable.Foo_android_X still exists for the library code
    $s =~ s{<attr name="android:(\w+)"}{ $fw{$1} ? $& : do { $newattr{$1} = 1; "<attr name=\"android_$1\"" } }ge;
    next if $s eq $text{$f};
    open my $h, ">", $f or die; print $h $s; close $h; }
  open my $h, ">", "$ENV{COMPAT_RES}/values/attrs.xml" or die;
  print $h "<resources>\n", (map { "  <attr name=\"android_$_\" format=\"float|integer|dimension|color|reference|string|boolean|fraction\"/>\n" } sort keys %newattr), "</resources>\n";'

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FW" \
  -S src/main/res "${res_args[@]}" -S "$T/aar/compat/res" \
  -A src/main/assets \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
{ set +x; } 2>/dev/null
# Robolectric's AssetManager.list() sees a subfolder only through a directory entry, which aapt does not write
(cd src/main && find assets -mindepth 1 -type d -printf '%p/\n' | zip -q "$T/resources.ap_" -@)
touch "$stamp"
