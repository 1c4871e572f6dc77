#!/bin/sh
# Runs an add-on's installer jar with the install XML VersionUpdater wrote; once it succeeds,
# records addon.<name>.installed=true in the user's settings (the jar is <name>.jar).
# Arguments: parent dir of the install, installer jar, install XML, install dir, userdata dir,
# whether the server started this.
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
"$JAVA" -jar "$2" "$3" &&
    printf '\naddon.%s.installed=true\n' "$(basename "$2" .jar)" >> "$5/config/user.properties"
