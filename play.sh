#!/usr/bin/env bash
# Starts the portal stand-in, signs in the id given (none: nobody), opens the game, stops the portal.
set -e
cd "$(dirname "$0")"
port=${PORTAL_PORT:-8642}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath
cp=target/classes:$(cat target/classpath)
javac -nowarn --release 8 -cp "$cp" -d target/stubs stubs/SignInStub.java
java stubs/PortalStub.java "$port" &
portal=$!
trap 'kill $portal' EXIT
until (echo > /dev/tcp/127.0.0.1/"$port") 2>/dev/null; do sleep 0.2; done
java -Dsubid="$1" -Djava.awt.headless=true -cp "target/stubs:$cp" org.microemu.app.Headless \
    --rms file --appclassloader system --quit SignInStub
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$cp" org.microemu.app.Main GameMidlet
