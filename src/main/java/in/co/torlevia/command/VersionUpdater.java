/*
 * Handles update requests: it checks a configured update site for newer versions, downloads patch
 * zips, major-version jars and addon jars into the temp download directory, and launches updater
 * scripts (a batch file on Windows, a shell script elsewhere) with positional arguments. Zip, jar
 * and XML downloads go through readUpdatesSiteURL, which refuses any URL outside the configured
 * site prefix. A downloaded or uploaded zip reaches installUpdates through the installationFile
 * request parameter. downloadMajorVersion must finish before installMajorVersion, which looks for
 * the jar under a fixed name, and it shares the static isDownloading flag with
 * checkMajorVersionDownloaded. rollbackVersion and fetchBackupVersions scan the backup directory
 * that installUpdates hands to its script.
 */
package in.co.torlevia.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import net.sf.torlevia.Proxy;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

/**
 * Class that invokes sahi_updater script after downloading update files 
 */
public class VersionUpdater {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.update.VersionUpdater");
    /**
     * Set to true for the whole of downloadMajorVersion and reset on both success and failure. It
     * is volatile so that a status poll on another thread sees the change.
     * checkMajorVersionDownloaded reports "downloading" only while the jar file is still absent.
     */
    private static volatile boolean isDownloading = false;
	/**
	 * Function to fetch updates from external URL and store to temp directory
	 * If installation is required, invokes installUpdates() on the downloaded zip file
	 * @param request
	 * @throws IOException
	 */
	public void downloadInstallUpdates(HttpRequest request) throws IOException {

		try {

			// An explicit externalURL wins. Otherwise the URL is built from the update site, the
			// edition segment, the version and the fileName parameters. For example, in
			// playback-only mode with version 9.1 and fileName p.zip, the URL is
			// <site>/runner/9.1/p.zip.
			String url = request.getParameter("externalURL");
            if(url == null || url.trim().isEmpty()) {
                String sahiVersion = request.getParameter("version");
                String fileName = request.getParameter("fileName");
                url = Configuration.getUpdatesUrl() + "/" + getSahiVersionType() + "/"
                        + sahiVersion + "/" + fileName;
            }
			// A URL that does not end in .zip (compared case-insensitively) is only logged, and
			// the method returns normally without downloading anything.
			if(!url.toLowerCase().endsWith(".zip")) {
				logger.info("Updates installation file must be of zip format");
			} else {
				
				// The name is fixed, so each download overwrites the previous zip;
				// uploadUpdatesFiles writes to the same path.
				String filePath = Utils.concatPaths(Configuration.tempDownloadDir(),"sahi_update.zip");
				// A URL outside the configured update site makes readUpdatesSiteURL throw, and the
				// catch below turns that into an IOException for the caller.
				Utils.writeFile(readUpdatesSiteURL(url),filePath, true);
				String installUpdates = request.getParameter("installUpdates");
				// The path is set even when no install follows, because installUpdates reads it
				// back from this parameter rather than taking an argument.
				request.setParameter("installationFile",filePath);
				// Installation happens only when installUpdates is "true" in any letter case;
				// otherwise the zip just stays in the temp directory.
				if(installUpdates!=null && installUpdates.equalsIgnoreCase("true")) {
					installUpdates(request);
				
				}
			}
		}catch(Exception e) {
			logger.info("Failed to install updates");				
			// Every failure is rethrown as an IOException carrying the original cause.
			// installUpdates swallows its own errors, so these are mostly download and write
			// failures.
			throw new IOException("Failed to install updates", e);
		}
	}
	
	/**
	 * Function that executes the batch script for installing updates in Windows/Linux/Mac 
	 * @param request
	 * @throws IOException
	 */
	private void installUpdates(HttpRequest request) throws IOException {
		
		
		Runtime runtime = Runtime.getRuntime();
        String [] command;
		// Only the Windows branch assigns this; the finally block destroys it after the short
		// wait.
		Process process = null;
		
		try {
			String sahiDir = Utils.getAbsolutePath(new File(Configuration.getBaseDir()),true);			
			String installationFile = request.getParameter("installationFile");

			// If the base directory does not resolve to a non-empty path, nothing is unzipped or
			// launched; the method just logs.
			if(sahiDir!=null && !sahiDir.isEmpty()) {
				// The zip is extracted into temp_sahi_path under the temp download directory
				// (created on demand), and that directory becomes the script's second argument.
				new ZipUtils().unzip(installationFile,getUnzippedDir());
				String updatesDir = getUnzippedDir();					
				String directorypath = Utils.concatPaths(sahiDir,"updates","sahi_updater");
				String backupDir = getBackupDirectory();
				// The backup goes into a folder named after the running version,
				// <base>/backup/<edition>/<version>. rollbackVersion later picks the highest-named
				// folder there.
				backupDir = Utils.concatPaths(backupDir, Configuration.getVersion());
				String dbFileName = getJdbcFileName();
				List<String> availableModesList = Configuration.getAvailableModes();			
				// A trailing separator is appended, then slashes are turned into backslashes for
				// the batch script. The non-Windows branch turns them back at 105-106.
				sahiDir=sahiDir+File.separator;
				sahiDir = sahiDir.replace("/", "\\");
				backupDir = backupDir.replace("/", "\\");
				// Modes are joined with "/" and all whitespace is then removed, so ["A B", "C"]
				// becomes "AB/C".
				String availableModes = String.join("/", availableModesList);
				availableModes = availableModes.replaceAll("\\s", "");				
				// false tells the script this is an install. rollbackVersion passes true in the
				// same argument slot.
				boolean isRollback = false;
				if(Utils.isWindows()) {
					directorypath = Utils.concatPaths(directorypath,"sahi_updater.bat");						
					// "start" opens the batch file in its own window, so cmd returns without
					// waiting for the updater. The argument order is: base dir, unzipped dir,
					// backup dir, rollback flag, user data dir, db file name, modes, proxy flag,
					// stop-server URL.
					process = runtime.exec(new String[]{"cmd","/c","start",directorypath,sahiDir,updatesDir,backupDir,String.valueOf(isRollback),Configuration.getUserDataDir()
					,dbFileName,availableModes,String.valueOf(Proxy.isRunningFromProxy()), getStopServerURL(request)});
				}else {
					directorypath = Utils.concatPaths(directorypath,"sahi_updater.sh");
					sahiDir = sahiDir.replace("\\", "/");
					backupDir = backupDir.replace("\\", "/");
					// Same positional order as the Windows command, without the cmd prefix.
					// Utils.executeCommand runs it.
					command = new String[]{directorypath,sahiDir,updatesDir,backupDir,String.valueOf(isRollback),Configuration.getUserDataDir(),dbFileName
					,availableModes,String.valueOf(Proxy.isRunningFromProxy()), getStopServerURL(request)};					
					Utils.executeCommand(command);
				}
				// A one-second pause after launching, before the finally block destroys any
				// Windows process handle.
				Thread.sleep(1000);
			} else {
				logger.info("Sahi Directory not found");
			}
        } catch (InterruptedException ie) {
            // The interrupt status is restored so callers can see it. The finally block still runs
            // on this return.
            Thread.currentThread().interrupt();
            return;
		}catch(Exception e) {
			// Other failures are only logged; callers of installUpdates never see them.
			logger.info("Failed to install updates");		
		}finally {				
			if(process!=null) {
				process.destroy();
			}
		}
        
        
	}
	
    /**
     * Function that invokes the new version check
     * @param request
     */
	public static HttpResponse isNewVersionAVailable(HttpRequest request) {  
		try {
            // Never throws; any failure while building the message gives an empty response body.
            return new SimpleHttpResponse(newVersionUpdateMessage());
        }catch(Exception e){
			return new SimpleHttpResponse("");
        }
		
	}
    
    /**
     * Function that fetches the version updates List from external URL matching update version
     * @param request
     * @throws IOException
     */
    public HttpResponse fetchVersionUpdatesList(HttpRequest request) throws IOException {
         try {
             // The request URL concatenates the configured update URL with the edition, then "/",
             // the version parameter and "/info.json". The bytes are decoded with the platform
             // default charset.
             byte[] bytes = Utils.readURL(Configuration.getUpdatesUrl() + getSahiVersionType()
                      + "/" + request.getParameter("version") + "/info.json", false);
             String output = new String(bytes);
             return new SimpleHttpResponse(output);
         } catch (Exception e) {
             logger.info("Unable to check for new updates currently.");
         }
        // A failed fetch yields null rather than an error response.
        return null;
     }

     /**
    * Function that fetches if new version is available from external URL
    * @param request
    * @throws IOException
    */
   public static HttpResponse checkNewVersions(HttpRequest request) throws IOException {
        try {
            // The request is not read, which is why isNewVersionAVailable() can pass null here.
            byte[] bytes = Utils.readURL(Configuration.getUpdatesUrl() + getSahiVersionType()
                     + "/updates_master.json", false);
            String output = new String(bytes);
            return new SimpleHttpResponse(output);
        } catch (Exception e) {
            logger.info("Unable to check for new updates currently.");
        }
       // A null return is treated by isNewVersionAVailable() as "no update".
       return null;
    }

   /**
    * Function that returns the current version and installation details as JSON
    * @param request
    * @throws IOException
    */
   public static HttpResponse currentVersion(HttpRequest request) throws IOException {
       BufferedReader br = null;
       // A TreeMap, so the JSON keys come out in sorted order.
       Map<Object, Object> resultMap = new TreeMap<>();
       String sahiDir = Utils.getAbsolutePath(new File(Configuration.getBaseDir()), true);
       if (sahiDir != null && !sahiDir.isEmpty()) {
           try {
               resultMap.put("version", Configuration.getVersion());
               String dbType = Configuration.getDBType();
               resultMap.put("dbType", dbType);

               // The sahiType label depends only on whether playback-only mode is on.
               if(Configuration.isSahiPlaybackOnlyEnabled()){
                   resultMap.put("sahiType", "Sahi Runner");
               } else{
                   resultMap.put("sahiType", "Sahi Pro");
               }

               // The operatingSystem key is left out when none of the three platform checks
               // matches.
               if(Utils.isWindows()){
                   resultMap.put("operatingSystem", "windows");
               } else if(Utils.isLinux()){
                   resultMap.put("operatingSystem", "linux");
               } else if(Utils.isMac()){
                   resultMap.put("operatingSystem", "mac");
               }

               resultMap.put("isDesktopInstalled", Configuration.isDesktopInstalled());
               resultMap.put("isSAPInstalled", Configuration.isSAPInstalled());
               resultMap.put("isMobileInstalled", Configuration.isMobileInstalled());

           } catch (Exception e) {
               // An exception is only logged; whatever entries were added before it are still
               // serialised below.
               logger.info("File not found "+ e);            
           } finally {
               if (br != null) {
                   br.close();
               }
           }
           return new SimpleHttpResponse(Utils.toJSON(resultMap));
       }
       logger.info(sahiDir + " is not valid directory");
       // A base directory that does not resolve gives a null response.
       return null;
   }
   
   /**
    * Function that fetches all the previously installed versions from backup directory
    * @param request
    * @return
    */
	public HttpResponse fetchBackupVersions(HttpRequest request) {
		try {
			// A reverse-ordered TreeSet drops duplicates and sorts in descending string order, not
			// numeric order, so "9.0" is listed before "10.0".
			Set<String> resultList = new TreeSet<String>(Collections.reverseOrder());
			String backupDir = getBackupDirectory();
			File[] files = new File(backupDir).listFiles();
			// A missing or empty backup directory gives null, not an empty list.
			if(files==null || files.length < 1) return null;
	    	for (File file : files) {
	    		if (file.exists() && file.isDirectory()) {
	    			String infoFilePath = Utils.concatPaths(backupDir, file.getName());
	                String result = fetchVersionFromBackupDir(infoFilePath);
	                // Subdirectories without a readable config/version.txt give null and are
	                // skipped.
	                if(result != null && !result.trim().isEmpty()) {
	                	resultList.add(fetchVersionFromBackupDir(infoFilePath));
	                }
	                
	            } else {
	            	logger.info(file +" is not valid directory");
				}
	        } 
            // The body is Set.toString output, such as "[9.0, 10.0]", with unquoted entries.
            return new SimpleHttpResponse(resultList.toString());
		}catch(Exception e) {
			logger.info("Failed to fetch list of previously installed versions");
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Function that rolls back to previous correct working version of Sahi
	 * @param request
	 * @throws IOException
	 */
	public void rollbackVersion(HttpRequest request) throws IOException {
		
		 	String updatesDir = null;
		    String latestBackupVer = null;
	    	Process process = null;
        	BufferedReader br = null;
        	
        	String sahiDir = Utils.getAbsolutePath(new File(Configuration.getBaseDir()), true);
			try {
				if(sahiDir!=null && !sahiDir.isEmpty()) {
					String backupDir = getBackupDirectory();
					File[] files = new File(backupDir).listFiles();
					
					// The newest backup is chosen by compareVersions on folder names, which
					// compares components as integers. Among 9.1, 9.2 and 9.10, it picks 9.10
					// because 10 > 2.
					for (File file : files) {
						if (file.isDirectory()) {
							if(latestBackupVer==null) {
								latestBackupVer = file.getName();
								updatesDir = file.getPath();
							} else if(compareVersions(file.getName(), latestBackupVer)>0) {
								latestBackupVer = file.getName();
							    updatesDir = file.getPath();
							}	
						} else {
							logger.info(file+" is not valid directory");
						}
					}
														
				}else {
					logger.info("Sahi Directory not found");
				}
				// Reached with null both when no backup folder exists and when the base directory
				// did not resolve; no script is launched.
				if(updatesDir == null) {
					logger.info("No backup to roll back to");
					return;
				}
				String directorypath = Utils.concatPaths(sahiDir,"updates","sahi_updater");
                sahiDir=sahiDir+File.separator;
                sahiDir = sahiDir.replace("/", "\\");
                Runtime runtime = Runtime.getRuntime();
                // true marks a rollback. The chosen backup folder takes the slot that
                // installUpdates uses for the unzipped dir. The backup, db and modes slots get the
                // literal "null" on Windows and empty strings elsewhere.
                boolean isRollback = true;
	            if(Utils.isWindows()) {
	            	directorypath = Utils.concatPaths(directorypath,"sahi_updater.bat");
	                process = runtime.exec(new String[]{"cmd","/c","start",directorypath,sahiDir,updatesDir,"null",String.valueOf(isRollback),Configuration.getUserDataDir()
	                ,"null","null",String.valueOf(Proxy.isRunningFromProxy()), getStopServerURL(request)});
	                	                
	            }else {
	            	sahiDir = sahiDir.replace("\\", "/");
	            	directorypath = Utils.concatPaths(directorypath,"sahi_updater.sh");
	                // The "" + "" pieces are just empty strings for the db-file and modes slots.
	                String []command = {directorypath,sahiDir,updatesDir,"", String.valueOf(isRollback),Configuration.getUserDataDir(),""
	                		+ "",""+ "", String.valueOf(Proxy.isRunningFromProxy()), getStopServerURL(request)};                
	                Utils.executeCommand(command);
	            }
	            Thread.sleep(1000);
			}catch(InterruptedException ie) {
				// The interrupt status is restored; the finally block then destroys the Windows
				// process handle.
				Thread.currentThread().interrupt();
			}catch(Exception e) {
				logger.info("Failed to rollback to previous version"+e.toString());
			}finally {
				if (process != null) {
					process.destroy();
				}
				if (br != null) {
					br.close();
				}
			}
		
	}
	
	/**
	 * Function that fetches backup directory version.txt version file content
	 * @param basepath
	 * @return
	 */
	private static String fetchVersionFromBackupDir(String basepath) {
		// Reads <basepath>/config/version.txt and returns its second line, trimmed. It returns
		// null when the file is absent. A file with fewer than two lines throws, and
		// fetchBackupVersions then returns null from its catch.
		basepath = Utils.concatPaths(basepath, "config");
		String path = Utils.concatPaths(basepath, "version.txt");
		File file = new File(path);
		if (!file.exists()) return null;
		return new String(Utils.readCachedFile(path)).split("\n")[1].trim();
	}
	
	 private static String getStopServerURL(HttpRequest request) {
        try {
            String uri = request.uri();
            // Builds a URL on the same host and port as the incoming request, with every
            // occurrence of request.fileName() in the URI replaced by "stopserver". Any exception
            // gives "", which the scripts then receive as their last argument.
            return "http://" + request.host() + ":" + request.port() + uri.replace(request.fileName(), "stopserver");
        } catch (Exception e) {
            return "";
        }
    }



   /**
    * Function that triggers installation of 
    * desktop/mobile/sap addon and its relevant files
    * @param request
    */
	public static HttpResponse installAddon(HttpRequest request) {
		// Both parameters go straight to downloadAddon, and the response body is empty whether or
		// not the install worked.
		String urlString = request.getParameter("url");
		String addon = request.getParameter("addon");
		try {
			// true makes downloadAddon run the addon installer after both files are downloaded.
			downloadAddon(urlString, addon, true);
			return new SimpleHttpResponse("");
		}catch(Exception e) {
			logger.info("Failed to install the addon");			
		}
		return new SimpleHttpResponse("");
	}

    /**
     * Function that invokes the desktop/mobile/sap  addon's
     * download and its relevant installation files
     * @param urlString
     * @param addon
     */
    private static void downloadAddon(String urlString, String addon, boolean installAddon) {
        try {
            String addonFilename = addon + ".jar";
            // The name plus ".jar" must equal its own File.getName(). A name containing a path
            // separator, such as "../x", is refused before any path is built from it.
            if (!new File(addonFilename).getName().equals(addonFilename)) {
                throw new IOException("Addon name is not a plain file name: " + addon);
            }
            // The "win", "linux" or "mac" code selects the platform-specific XML on the update
            // site.
            String os = getOperatingSystem();
            if (os == null) {
                logger.info("Error occurred in downloading addon");
            } else {
                // The XML is fetched before the jar, and both are written to the temp download
                // directory.
                String xmlFilepath = writeXMLAddonFile(urlString, os, addonFilename);
                String jarFilepath = writeJarAddonFile(urlString, addonFilename);
                if (installAddon) {
                    executeAddonBatch(jarFilepath, xmlFilepath, addonFilename);
                }
            }
        } catch (Exception e) {
            // Every failure, including a refused name or URL, is only logged.
            logger.info("Error occurred in downloading addon");
        }
    }

    /**
     * Function that checks if new version file 
     * is downloaded completely
     * @param request
     * @return "true", "downloading" or "false"
     */
    public static HttpResponse checkMajorVersionDownloaded(HttpRequest request) {
        try {
            // File existence is checked before the flag. A jar already on disk reports "true" even
            // while a new download is running.
            String filename = getMajorVersionFileName();
            File file = new File(Utils.concatPaths(Configuration.tempDownloadDir(), filename));
            if(file.exists()) {
                return new SimpleHttpResponse("true");
            } 
            if(isDownloading) {
                return new SimpleHttpResponse("downloading");
            }
            return new SimpleHttpResponse("false");
        } catch (Exception e) {
            logger.info("Failed to check for downloaded file");
        }
        return new SimpleHttpResponse("false");
    }

   /**
    * Function that  downloads new version files 
    * @param request
    * @return
    */
    public static HttpResponse downloadMajorVersion(HttpRequest request) {
        String urlString = request.getParameter("url");
        try {
            // Set before any work, so a concurrent status check reports "downloading" until one of
            // the two resets below.
            isDownloading = true;
            String filename = getMajorVersionFileName();
            // The XML URL swaps a trailing "jar" for "xml", so …/x.jar becomes …/x.xml. A null url
            // parameter throws here and ends with an empty response.
            String xmlString = urlString.replaceAll("jar$", "xml");
            byte[] xmlFileData = readUpdatesSiteURL(xmlString);
            // The local XML name is the fixed jar name with "jar" replaced by "xml", placed next
            // to the jar in the temp directory.
            String xmlFilepath = Utils.concatPaths(Configuration.tempDownloadDir(), filename.replace("jar", "xml"));
            Utils.writeFile(xmlFileData, xmlFilepath, true);
            byte[] jarFileData = readUpdatesSiteURL(urlString);
            String jarFilepath = Utils.concatPaths(Configuration.tempDownloadDir(), filename);
            Utils.writeFile(jarFileData, jarFilepath, true);
            isDownloading = false;
            return new SimpleHttpResponse("true");
        } catch (Exception e) {
            isDownloading = false;
            logger.info("Failed to download the file");
        }
        // An empty body signals failure; success returns "true".
        return new SimpleHttpResponse("");
    }

   /**
    * Function that triggers installation of new version files and its relevant addons
    * @param request
    */
    public static void installMajorVersion(HttpRequest request) {
        Runtime runtime = Runtime.getRuntime();
        String desktopAddonUrl = request.getParameter("desktopAddonUrl");
        String mobileAddonUrl = request.getParameter("mobileAddonUrl");
        String sapAddonUrl = request.getParameter("sapAddonUrl");
        try {
            boolean isDesktopInstalled = false;
            boolean isSAPInstalled = false;
            boolean isMobileInstalled = false;
            String mobileXMLPath = null;
            String desktopXMLPath = null;
            String sapXMLPath = null;
            String mobileJarPath = null;
            String desktopJarPath = null;
            String sapJarPath = null;
            String sahiDir = Utils.getAbsolutePath(new File(Configuration.getBaseDir()), true);
            if (sahiDir != null && !sahiDir.isEmpty()) {
                String directorypath = Utils.concatPaths(sahiDir, "updates", "major_version_updater");
                String filename = getMajorVersionFileName();
                // Both files must already have been saved by downloadMajorVersion under
                // getMajorVersionFileName().
                File jarFilePath = new File(Utils.concatPaths(Configuration.tempDownloadDir(), filename));
                String xmlFile = Utils.concatPaths(Configuration.tempDownloadDir(), filename.replace(".jar", ".xml"));
                String backupSuffix = "_bkpTemp";
                File sahiFile = new File(sahiDir).getCanonicalFile();
                String sahiParentDir = sahiFile.getParent();
                // The rewritten installer XML is stamped with today's yyyyMMdd and placed in the
                // major_version_updater script folder.
                String newXmlFileName = Utils.concatPaths(directorypath, "sahi_pro" + getFormattedDate() + ".xml");
                // A sibling of the install folder named <folder>_bkpTemp, created below if
                // missing, is passed to the script.
                String newDir = Utils.concatPaths(sahiParentDir, sahiFile.getName() + backupSuffix);
                if (Utils.isWindows()) {
                    // On Windows the placeholder is replaced with only the install folder's name;
                    // on other systems it is replaced with the full canonical path.
                    updateXML(xmlFile, "sahi_pro_installation_path", sahiFile.getName(), newXmlFileName);
                } else {
                    updateXML(xmlFile, "sahi_pro_installation_path", sahiFile.getPath(), newXmlFileName);
                }
                File newDirFile = new File(newDir);
			    if(!newDirFile.exists()) {
				    newDirFile.mkdirs();
			    }
                String os = getOperatingSystem();
                if (os == null) {
                    // A null os is only logged; the addon steps below still run with it.
                    logger.info("Error occurred in downloading addon");
                }
                // For each installed addon, its platform XML and jar are downloaded, the
                // installation-path placeholder is rewritten into a dated copy in the updater
                // folder, and a flag is set. The flag and the two paths become script arguments.
                if (Configuration.isDesktopInstalled()) {
                    String addon = "desktop.jar";
                    isDesktopInstalled = true;
                    String desktopXMLPathTemp = writeXMLAddonFile(desktopAddonUrl, os, addon);
                    desktopJarPath = writeJarAddonFile(desktopAddonUrl, addon);
                    desktopXMLPath = Utils.concatPaths(directorypath, addon.replace(".jar", "_" + getFormattedDate() + ".xml"));
                    if (Utils.isWindows()) {
                        updateXML(desktopXMLPathTemp, "sahi_addon_installation_path", sahiFile.getName(), desktopXMLPath);
                    } else {
                        updateXML(desktopXMLPathTemp, "sahi_addon_installation_path", sahiFile.getPath(), desktopXMLPath);
                    }
                }
                if (Configuration.isMobileInstalled()) {
                    String addon = "mobile.jar";
                    isMobileInstalled = true;
                    String mobileXMLPathTemp = writeXMLAddonFile(mobileAddonUrl, os, addon);
                    mobileJarPath = writeJarAddonFile(mobileAddonUrl, addon);
                    mobileXMLPath = Utils.concatPaths(directorypath, addon.replace(".jar", "_" + getFormattedDate() + ".xml"));
                    if (Utils.isWindows()) {
                        updateXML(mobileXMLPathTemp, "sahi_addon_installation_path", sahiFile.getName(), mobileXMLPath);
                    } else {
                        updateXML(mobileXMLPathTemp, "sahi_addon_installation_path", sahiFile.getPath(), mobileXMLPath);
                    }
                }
                if (Configuration.isSAPInstalled()) {
                    String addon = "sap.jar";
                    isSAPInstalled = true;
                    String sapXMLPathTemp = writeXMLAddonFile(sapAddonUrl, os, addon);
                    sapJarPath = writeJarAddonFile(sapAddonUrl, addon);
                    sapXMLPath = Utils.concatPaths(directorypath, addon.replace(".jar", "_" + getFormattedDate() + ".xml"));
                    if (Utils.isWindows()) {
                        updateXML(sapXMLPathTemp, "sahi_addon_installation_path", sahiFile.getName(), sapXMLPath);
                    } else {
                        updateXML(sapXMLPathTemp, "sahi_addon_installation_path", sahiFile.getPath(), sapXMLPath);
                    }
                }
                if (Utils.isWindows()) {
                    directorypath = directorypath.replace("/", "\\");
                    sahiDir = sahiDir.replace("/", "\\");
                    directorypath = Utils.concatPaths(directorypath, "major_version_updater.bat");
                    // A single command string, which Runtime.exec splits on whitespace. Addons
                    // that are not installed contribute the text "null" for their jar and XML
                    // paths.
                    runtime.exec("cmd /c start " + directorypath + " " + sahiParentDir + " " + sahiDir+ " " + jarFilePath.getPath() +" "+ newXmlFileName +" " +
                    newDir+" "+Configuration.getUserDataDir()+" "+ isDesktopInstalled +" "+ desktopJarPath + " "+ desktopXMLPath +" "+ isMobileInstalled
                    +" "+ mobileJarPath+ " " +mobileXMLPath + " " + isSAPInstalled + " "+ sapJarPath +" "+ sapXMLPath + " " + Proxy.isRunningFromProxy());
                } else {
                    directorypath = directorypath.replace("\\", "/");
                    sahiDir = sahiDir.replace("\\", "/");
                    File canonicalSahiFile = new File(sahiDir).getCanonicalFile();
                    // The parent is recomputed from the slash-normalised path before it is passed
                    // to the shell script.
                    sahiParentDir = canonicalSahiFile.getParent();
                
                    // Paths of addons that are not installed become empty strings, so the argument
                    // array holds no nulls.
                    desktopJarPath = (desktopJarPath != null ? desktopJarPath : "");
                    desktopXMLPath = (desktopXMLPath != null ? desktopXMLPath : "");
                    mobileJarPath = (mobileJarPath != null ? mobileJarPath : "");
                    mobileXMLPath = (mobileXMLPath != null ? mobileXMLPath : "");
                    sapJarPath = (sapXMLPath != null ? sapJarPath : "");
                    sapXMLPath = (sapXMLPath != null ? sapXMLPath : "");

                    directorypath = Utils.concatPaths(directorypath, "major_version_updater.sh");
                    // The argument order is: script, parent dir, install dir, jar, rewritten XML,
                    // temp backup dir, user data dir, then a flag/jar/XML triple each for desktop,
                    // mobile and SAP, then the proxy flag.
                    String[] command = {directorypath, sahiParentDir, sahiDir, jarFilePath.getPath(), newXmlFileName , newDir
                    , Configuration.getUserDataDir(),String.valueOf(isDesktopInstalled), desktopJarPath, desktopXMLPath, String.valueOf(isMobileInstalled)
                    , mobileJarPath, mobileXMLPath, String.valueOf(isSAPInstalled), sapJarPath, sapXMLPath, String.valueOf(Proxy.isRunningFromProxy())};
                    Utils.executeCommand(command);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and no response is returned in any case.
            logger.info("Failed to upgrade to the new version "+ e.toString());
        }
    }

    /**
     * Function that checks for new version from server
     * @return boolean
     */
    public static boolean isNewVersionAVailable() {
        try {
            // When update checks are switched off in configuration, this returns false without any
            // network call.
            if (!Configuration.checkForSahiUpdate()) {
                return false;
            }
            HttpResponse checkNewVersionResponse = checkNewVersions(null);
            String latestVersionString = checkNewVersionResponse != null ? checkNewVersionResponse.dataAsString() : null;
            String currentVersion = Configuration.getVersion();
            String latestVersion = fetchVersionFromJson(latestVersionString);
            if (currentVersion == null || latestVersion == null) {
                return false;
            }
            // An update counts only if it is strictly newer: 9.1 against 9.1.0 compares 0 and
            // gives false.
            if(compareVersions(latestVersion, currentVersion) <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any exception, including a null from compareVersions input, means "no update".
            return false;
        }
    }

    /**
     * Function that returns the update message for UI
     * @return update message, or an empty string if no update is available
     */
    public static String newVersionUpdateMessage() {
        try {
            // This wraps the boolean check; the message text is shown only for a newer version.
            if(!isNewVersionAVailable()) {
                 return "";
            }
            return "A new update is available";
        } catch(Exception e) {
            
        }
        return "";
    }

    /**
     * Function that fetches name of database file from config
     * @return
     */
	private static String getJdbcFileName() {
        try {
			String dbFile = Configuration.getDBType();
			// Only an h2 database type (any letter case) gives the fixed file name. Any other type
			// gives an empty argument to the install script.
			if(dbFile == null || dbFile.trim().isEmpty() || !dbFile.equalsIgnoreCase("h2")) {
                return "";
            }
			return "db0.h2.db";

		} catch (Exception e) {
			return "";
		}
	} 
    
    /**
     * Function that fetches Version from json result
     * @param jsonString
     * @return
     */ 
    private static String fetchVersionFromJson(String jsonString) {
        String result = null;
        if(jsonString!=null) {
            // This is not a JSON parser. It splits on commas, and for each piece containing
            // "updateVersion" it takes the text between the first and second colon. If several
            // pieces match, the last one wins.
            String[] subArray = jsonString.split(",");
            if(subArray!=null && subArray.length > 0) {
                for(String value: subArray) {
                    if(value == null) continue;
                    if(value.contains("updateVersion")) {                 
                        String[] versionStringArray = value.split(":");                  
                        result = (versionStringArray != null && versionStringArray.length > 1 && versionStringArray[1] != null ? versionStringArray[1] : null);
                        if(result!=null) {
                            // Runs of characters other than word characters and dots become one
                            // space. The piece {"updateVersion":"9.1.0"} yields " 9.1.0 ", which
                            // compareVersions trims.
                            result = result.replaceAll("[^\\w.]+"," ");
                        }                    
                    }
                 }
             }
        }
        return result;
    }  

    private static String getSahiVersionType() {
        // The edition segment is "runner" in playback-only mode and "pro" otherwise. It is used in
        // update-site URLs and under the backup folder.
        if(Configuration.isSahiPlaybackOnlyEnabled()) {
			return "runner";
		}
		return "pro";
    }
    
        
    /** Function that compares two versions
     * @param version1
     * @param version2
     * @return -1, 0, 1 for (version1 < version2, equal, version1 > version2)
     */
    public static int compareVersions(String version1, String version2) {
    	Scanner s1 = null;
    	Scanner s2 = null;
    	try {
	        // A null version throws NullPointerException here. The finally block's close failure
	        // is logged, and the original exception reaches the caller.
	        s1 = new Scanner(version1.trim());
	        s2 = new Scanner(version2.trim());
	        s1.useDelimiter("\\.");
	        s2.useDelimiter("\\.");

	        // Integer components are compared left to right, and the first difference decides. The
	        // scan stops when either side runs out or its next token is not an int: "9.1beta"
	        // against "9.1" compares only the 9s and returns 0. A component too large for an int
	        // also ends the scan.
	        while (s1.hasNextInt() && s2.hasNextInt()) {
	            int v1 = s1.nextInt();
	            int v2 = s2.nextInt();
	            if (v1 < v2) {
	                return -1;
	            } else if (v1 > v2) {
	                return 1;
	            }
	        }
	        // Leftover components count only if they are non-zero: "9.1" equals "9.1.0", but
	        // "9.1.1" is greater than "9.1".
	        while (s1.hasNextInt()) {
	            if (s1.nextInt() != 0) return 1;
	        }
	        while (s2.hasNextInt()) {
	            if (s2.nextInt() != 0) return -1;
	        }
        
	        return 0;
    	} finally {
            try {
                s1.close();
                s2.close();
            } catch(Exception e) {
				logger.info("Exception while closing scanner");
            }	
    	}    	
    }

    /**
     * Function that returns the path for backup directory
     * @return
     */
    private static String getBackupDirectory() {
        // Each call creates <base>/backup and <base>/backup/<edition> if they are missing, for
        // example <base>/backup/runner in playback-only mode.
        String backupPath = Utils.concatPaths(Configuration.getBaseDir(), "backup");
        Utils.createDirectory(backupPath);
        String finalBackupPath = Utils.concatPaths(backupPath, getSahiVersionType());
        Utils.createDirectory(finalBackupPath);
        return finalBackupPath;
    }
	
	/**
	 * Function that triggers desktop/mobile/sap addon installer
	 * @param jarFile
	 * @param xmlFile
	 * @param addonFilename
	 */
	private static void executeAddonBatch(String jarFile, String xmlFile,
			String addonFilename) {
		Runtime runtime = Runtime.getRuntime();
		try {
			String sahiDir = Utils.getAbsolutePath(new File(Configuration.getBaseDir()), true);
			
			if(sahiDir!=null && !sahiDir.isEmpty()) {
				// Addon installer scripts live under <base>/updates/addons.
				String directorypath = Utils.concatPaths(sahiDir,"updates","addons");
				sahiDir = sahiDir.replace("/", "\\");
				// A dated copy name for the rewritten XML, for example desktop.jar becomes
				// desktop_<yyyyMMdd>.xml.
				String newXmlFileName = Utils.concatPaths(directorypath, addonFilename.replace(".jar", "_" + getFormattedDate() + ".xml"));
				File sahiFile = new File(sahiDir);
            	if(Utils.isWindows()) {
					String sahiParentDir = new File(sahiDir).getParent(); 
					directorypath = Utils.concatPaths(directorypath,"install_addons.bat");
					// On Windows the placeholder gets only the install folder name; the other
					// branch uses the canonical path.
					updateXML(xmlFile, "sahi_addon_installation_path", sahiFile.getName(), newXmlFileName);
					// "start" launches install_addons.bat in a separate window. The arguments are:
					// parent dir, jar, rewritten XML, install dir, user data dir, proxy flag.
					runtime.exec(new String[]{"cmd","/c","start",directorypath,sahiParentDir,jarFile
					,newXmlFileName,sahiDir,Configuration.getUserDataDir(),String.valueOf(Proxy.isRunningFromProxy())});
				} else {
					directorypath = directorypath.replace("\\", "/");
					sahiDir = sahiDir.replace("\\", "/");
					File canonicalSahiFile = new File(sahiDir).getCanonicalFile();
					String sahiParentDir = canonicalSahiFile.getParent();
					sahiParentDir = sahiParentDir.replace("\\", "/");
					directorypath = Utils.concatPaths(directorypath,"install_addons.sh"); 
					updateXML(xmlFile, "sahi_addon_installation_path", canonicalSahiFile.getPath(), newXmlFileName);
					// Same argument order as the Windows command, run through
					// Utils.executeCommand.
					String []command = {directorypath , sahiParentDir, jarFile, newXmlFileName, sahiDir
					, Configuration.getUserDataDir(), 	String.valueOf(Proxy.isRunningFromProxy())};
					Utils.executeCommand(command);
				}
			}
		}catch(InterruptedException ie) {
			// The interrupt status is restored and the method returns without logging.
			Thread.currentThread().interrupt();
		}catch(Exception e) {
			logger.info("Failed to install addons "+e.toString());				
		}
	}

    /**
     * Function that fetches the name of new version file
     * @return
     */
    private static String getMajorVersionFileName() {
		// The download, the status check and the install all derive their file names from this one
		// value, so they must agree.
		if(Configuration.isSahiPlaybackOnlyEnabled()) {
			return "sahi_pro_runner.jar";
		}
		return "sahi_pro.jar";
    }
    
    /**
     * Function that updates xml file
     * @param filepath
     * @param search
     * @param replace
     * @param filename
     */
    private static void updateXML (String filepath, String search, String replace, String filename) {
		// Rewrites the file line by line, replacing every regex match of search with replace and
		// adding "\n" after each line. The result is written to filename. replaceAll treats "\"
		// and "$" in the replacement specially. On a read error, whatever lines were read so far
		// (possibly none) are still written.
		File inputXML = new File(filepath);
		BufferedReader br = null;
		String newString = "";
		StringBuilder strTotale = new StringBuilder();
		try {
			FileReader reader = new FileReader(inputXML);
			br = new BufferedReader(reader);
			while ((newString = br.readLine()) != null)
			{
				newString = newString.replaceAll(search, replace);
				strTotale.append(newString).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Utils.writeFile(strTotale.toString(), filename, true);
	}

    /**
     * Function that fetches the extracted directory path for zip file
     * @return
     */
    private static String getUnzippedDir() {
    	try {
			// A fixed temp_sahi_path under the temp download directory, created when missing. It
			// returns null if that fails.
			String directoryPath = Utils.concatPaths(Configuration.tempDownloadDir(), "temp_sahi_path");
			File directory = new File(directoryPath);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			return directoryPath;
    	} catch(Exception e) {
    		logger.info("Unable to fetch updates directory");
            return null;
    	}
    }
    
	/**
	 * Function that stores the uploaded update zip file and installs it
	 * @param request
	 * @throws IOException
	 */
	public void uploadUpdatesFiles(HttpRequest request) throws IOException {
		try {
			// This is the same fixed path that downloadInstallUpdates uses. The request body is
			// written there and installed straight away.
			String destFilePath = Utils.concatPaths(Configuration.tempDownloadDir(),"sahi_update.zip");
			Utils.writeFile(request.data(),destFilePath,true);
			request.setParameter("installationFile",destFilePath);
			installUpdates(request);
			
		}catch(IOException e) {				
			// Only IOException is caught here; installUpdates swallows its own failures, so this
			// mostly covers write errors.
			logger.info("Could not Process Request");
		}
	}

	/**
	 * Function that generates YYYYMMDD date format
	 * @return
	 */
	private static String getFormattedDate() {
		String pattern = "yyyyMMdd";
		// A new formatter is made on each call rather than shared, since SimpleDateFormat is not
		// thread-safe.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    	String date = simpleDateFormat.format(new Date());
   		return date;
	}

	private static String writeXMLAddonFile(String urlString, String os, String addonFilename) throws IOException {
		// The XML URL swaps a trailing ".jar" for "_<os>.xml", so …/desktop.jar with "win" becomes
		// …/desktop_win.xml. The local file is the addon name with "jar" replaced by "xml".
		String xmlString = urlString.replaceAll("\\.jar$", "_" + os + ".xml");
        byte[] xmlFileData = readUpdatesSiteURL(xmlString);
        String xmlFilepath = Utils.concatPaths(Configuration.tempDownloadDir(), addonFilename.replace("jar", "xml"));
        Utils.writeFile(xmlFileData, xmlFilepath, true);
     	return xmlFilepath;
	}

	private static String writeJarAddonFile(String urlString, String addonFilename) throws IOException {
		// The jar is saved in the temp download directory under the plain addon file name,
		// overwriting any earlier copy.
		byte[] jarFileData = readUpdatesSiteURL(urlString);
        String jarFilepath = Utils.concatPaths(Configuration.tempDownloadDir(), addonFilename);
		Utils.writeFile(jarFileData, jarFilepath, true);
		return jarFilepath;
	}

	/**
	 * Reads a file of the update site (updates.url); a URL anywhere else is refused.
	 */
	private static byte[] readUpdatesSiteURL(String url) throws IOException {
		String site = Configuration.getUpdatesUrl();
		// A case-sensitive text prefix test on the whole URL string. An empty configured site
		// refuses every URL, and each caller logs or wraps the resulting IOException.
		if (site.isEmpty() || !url.startsWith(site)) {
			throw new IOException("Not on the update site " + site + ": " + url);
		}
		return Utils.readURL(url);
	}

	private static String getOperatingSystem() {
		if(Utils.isWindows()){
            return "win";
        } else if(Utils.isLinux()){
            return "linux";
        } else if(Utils.isMac()){
            return "mac";
        }
        // Any platform other than these three gives null, which the addon paths only log.
        return null;
	}
}
