@echo off
rem Installs an unzipped update over the install, or rolls the install back to a backup.
rem Arguments, in the order VersionUpdater passes them: install dir, update dir (on rollback the
rem backup to restore), backup dir, rollback flag, userdata dir, database file name, available
rem modes, whether the server started this, the server's stop URL.
if "%8"=="true" if not "%9"=="" curl -s "%9" > nul
if "%4"=="true" (
    xcopy /E /I /Y /Q "%2" "%1" > nul
    exit /b 0
)
if not exist "%3" mkdir "%3"
for /D %%d in ("%1*") do if /I not "%%~nxd"=="backup" if /I not "%%~nxd"=="userdata" xcopy /E /I /Y /Q "%%d" "%3\%%~nxd" > nul
for %%f in ("%1*") do copy /Y "%%f" "%3" > nul
xcopy /E /I /Y /Q "%2" "%1" > nul
rmdir /S /Q "%2"
