#!/bin/sh
# Installs a new major version: moves the install aside to the _bkpTemp folder, runs the new
# version's installer jar with its XML, brings userdata back, then runs each flagged add-on's
# installer. An aside folder left by an earlier upgrade is removed first. Arguments: parent
# dir, install dir, installer jar, installer XML, aside folder, userdata dir, then for the
# desktop, mobile and SAP add-ons in turn: flag, jar, XML; last, whether the server started this.
INSTALL_DIR="${2%/}"; ASIDE_DIR="$5"; USERDATA_DIR="$6"
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
# Where a path under the install stands once the install is moved aside.
aside() {
    case "$1" in
        "$INSTALL_DIR"/*) echo "$ASIDE_DIR${1#"$INSTALL_DIR"}" ;;
        *) echo "$1" ;;
    esac
}
rm -rf "$ASIDE_DIR"
mkdir -p "$ASIDE_DIR"
for f in "$INSTALL_DIR"/* "$INSTALL_DIR"/.[!.]*; do
    [ -e "$f" ] && mv "$f" "$ASIDE_DIR"/
done
"$JAVA" -jar "$(aside "$3")" "$(aside "$4")"
if [ "$(aside "$USERDATA_DIR")" != "$USERDATA_DIR" ]; then
    mkdir -p "$USERDATA_DIR"
    cp -R "$(aside "$USERDATA_DIR")"/. "$USERDATA_DIR"
fi
install_addon() {
    if [ "$1" = "true" ]; then "$JAVA" -jar "$(aside "$2")" "$(aside "$3")"; fi
}
install_addon "$7" "$8" "$9"
shift 9
install_addon "$1" "$2" "$3"
install_addon "$4" "$5" "$6"
