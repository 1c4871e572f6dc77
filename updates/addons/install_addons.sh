#!/bin/sh
# Runs an add-on's installer jar with the install XML VersionUpdater wrote.
# Arguments: parent dir of the install, installer jar, install XML, install dir, userdata dir,
# whether the server started this.
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
"$JAVA" -jar "$2" "$3"
