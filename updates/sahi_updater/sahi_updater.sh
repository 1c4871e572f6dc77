#!/bin/sh
# Installs an unzipped update over the install, or rolls the install back to a backup.
# Arguments, in the order VersionUpdater passes them: install dir, update dir (on rollback the
# backup to restore), backup dir, rollback flag, userdata dir, database file name, available
# modes, whether the server started this, the server's stop URL.
INSTALL_DIR="$1"; UPDATE_DIR="$2"; BACKUP_DIR="$3"; ROLLBACK="$4"; FROM_SERVER="$8"; STOP_URL="$9"
if [ "$FROM_SERVER" = "true" ] && [ -n "$STOP_URL" ]; then
    curl -s "$STOP_URL" > /dev/null
fi
if [ "$ROLLBACK" = "true" ]; then
    cp -R "$UPDATE_DIR"/. "$INSTALL_DIR"
    exit 0
fi
mkdir -p "$BACKUP_DIR"
for f in "$INSTALL_DIR"/*; do
    case "$(basename "$f")" in
        backup|userdata) ;;
        *) cp -R "$f" "$BACKUP_DIR"/ ;;
    esac
done
cp -R "$UPDATE_DIR"/. "$INSTALL_DIR" && rm -rf "$UPDATE_DIR"
