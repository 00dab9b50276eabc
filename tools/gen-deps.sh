#!/bin/bash
# Regenerates the flattened Android dependency block in pom.xml (run only when dependencies change).
# Needs python3 and the shared aar-deps.py generator; the build itself needs neither.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=${AAR_DEPS:-../shared/tools/aar-deps.py}
python3 "$gen" \
  bom:androidx.compose:compose-bom:2024.12.01 \
  main:androidx.compose.ui:ui:1.7.6 \
  main:androidx.compose.foundation:foundation:1.7.6 \
  main:androidx.compose.material3:material3:1.3.1 \
  main:androidx.compose.material:material-icons-extended:1.7.6 \
  main:androidx.compose.animation:animation:1.7.6 \
  main:androidx.compose.runtime:runtime:1.7.6 \
  main:androidx.activity:activity-compose:1.9.3 \
  main:androidx.navigation:navigation-compose:2.8.5 \
  main:androidx.hilt:hilt-navigation-compose:1.2.0 \
  main:androidx.lifecycle:lifecycle-viewmodel-compose:2.8.7 \
  main:androidx.lifecycle:lifecycle-runtime-compose:2.8.7 \
  main:androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7 \
  main:com.google.dagger:hilt-android:2.57.2 \
  main:androidx.room:room-runtime:2.6.1 \
  main:androidx.room:room-ktx:2.6.1 \
  main:androidx.datastore:datastore-preferences:1.1.1 \
  main:androidx.work:work-runtime-ktx:2.9.1 \
  main:androidx.concurrent:concurrent-futures-ktx:1.2.0 \
  main:androidx.core:core-ktx:1.13.1 \
  main:com.google.android.gms:play-services-location:21.3.0 \
  main:com.google.firebase:firebase-messaging:24.0.1 \
  main:com.google.firebase:firebase-installations:18.0.0 \
  main:com.google.mlkit:common:18.11.0 \
  main:org.osmdroid:osmdroid-android:6.1.20 \
  main:org.jetbrains.kotlin:kotlin-stdlib:2.2.21 \
  main:org.jetbrains.kotlinx:kotlinx-coroutines-android:1.8.1 \
  main:org.jetbrains.kotlinx:kotlinx-coroutines-guava:1.8.1 \
  main:org.jetbrains.kotlinx:kotlinx-coroutines-play-services:1.8.1 \
  main:org.jetbrains.kotlinx:kotlinx-serialization-json-jvm:1.7.3 \
  main:com.squareup.okhttp3:okhttp:4.12.0 \
  main:com.squareup.okio:okio:3.6.0 \
  main:com.squareup.okio:okio-jvm:3.6.0 \
  main:org.jetbrains.kotlin:kotlin-stdlib-jdk8:2.2.21 \
  main:com.google.code.gson:gson:2.11.0 \
  main:org.bouncycastle:bcprov-jdk18on:1.79 \
  main:com.google.zxing:core:3.5.3 \
  test:org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.8.1 \
  test:androidx.compose.ui:ui-test-junit4:1.7.6 \
  test:androidx.compose.ui:ui-test-manifest:1.7.6 \
  test:androidx.test:core:1.7.0 \
  test:androidx.test:monitor:1.8.0 \
  test:androidx.test:runner:1.7.0 \
  test:androidx.test.ext:junit:1.3.0 \
  test:androidx.test.espresso:espresso-core:3.7.0 \
  test:androidx.work:work-testing:2.9.1 \
  > target/deps.xml
python3 - <<'PY'
import re
pom = open("pom.xml").read()
block = open("target/deps.xml").read().rstrip("\n")
# plain-JVM libraries (kotlinx-coroutines-play-services, ...) must not pull Android artifacts as jars
android = "".join(f"<exclusion><groupId>{g}</groupId><artifactId>*</artifactId></exclusion>"
                  for g in ("com.google.android.gms", "com.google.firebase", "androidx.annotation"))
block = re.sub(r"(</version>(?:<scope>test</scope>)?)</dependency>",
               lambda m: m.group(1) + "<exclusions>" + android + "</exclusions></dependency>", block)
pom = re.sub(r"(<!-- BEGIN generated[^\n]*\n).*?([ \t]*<!-- END generated -->)",
             lambda m: m.group(1) + block + "\n" + m.group(2), pom, flags=re.S)
open("pom.xml", "w").write(pom)
PY
