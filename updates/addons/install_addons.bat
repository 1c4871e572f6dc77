@echo off
rem Runs an add-on's installer jar with the install XML VersionUpdater wrote; once it succeeds,
rem records addon.<name>.installed=true in the user's settings (the jar is <name>.jar).
rem Arguments: parent dir of the install, installer jar, install XML, install dir, userdata dir,
rem whether the server started this.
java -jar "%2" "%3" && (echo.&echo addon.%~n2.installed=true)>> "%~5\config\user.properties"
