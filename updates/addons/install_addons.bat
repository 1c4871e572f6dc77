@echo off
rem Runs an add-on's installer jar with the install XML VersionUpdater wrote.
rem Arguments: parent dir of the install, installer jar, install XML, install dir, userdata dir,
rem whether the server started this.
java -jar "%2" "%3"
