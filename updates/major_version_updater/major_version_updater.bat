@echo off
rem Installs a new major version: moves the install aside to the _bkpTemp folder, runs the new
rem version's installer jar with its XML, brings userdata back, then runs each flagged add-on's
rem installer. An aside folder left by an earlier upgrade is removed first. Arguments: parent
rem dir, install dir, installer jar, installer XML, aside folder, userdata dir, then for the
rem desktop, mobile and SAP add-ons in turn: flag, jar, XML; last, whether the server started this.
setlocal
set INSTALL_DIR=%~2
if "%INSTALL_DIR:~-1%"=="\" set INSTALL_DIR=%INSTALL_DIR:~0,-1%
set ASIDE_DIR=%~5
set USERDATA_DIR=%~6
if exist "%ASIDE_DIR%" rmdir /S /Q "%ASIDE_DIR%"
move "%INSTALL_DIR%" "%ASIDE_DIR%" > nul
call :install true "%~3" "%~4"
call set USERDATA_ASIDE=%%USERDATA_DIR:%INSTALL_DIR%=%ASIDE_DIR%%%
if not "%USERDATA_ASIDE%"=="%USERDATA_DIR%" xcopy /E /I /Y /Q "%USERDATA_ASIDE%" "%USERDATA_DIR%" > nul
call :install "%~7" "%~8" "%~9"
shift & shift & shift & shift & shift & shift & shift & shift & shift
call :install "%~1" "%~2" "%~3"
call :install "%~4" "%~5" "%~6"
exit /b 0

rem Runs an installer jar with its XML, both looked up where the install was moved to.
:install
if not "%~1"=="true" exit /b 0
set JAR=%~2
set XML=%~3
call set JAR=%%JAR:%INSTALL_DIR%=%ASIDE_DIR%%%
call set XML=%%XML:%INSTALL_DIR%=%ASIDE_DIR%%%
java -jar "%JAR%" "%XML%"
exit /b 0
