/*
 * Finds compiled classes in class directories and jar files under the configured script roots,
 * loads them with a DynamicClassLoader, and reports the public methods of those that directly
 * implement an interface simply named SahiMarkerInterface or are listed in an exposed-classes text
 * file. The three static setters must run first, since scriptRoots, javaDirName and
 * exposedJavaClassesTxtFile are shared state read by getJavaDirsCompletePath and
 * getExposedJavaClasses. getClassesOfPackage turns a dotted name into a slash path and walks each
 * chosen directory, recursing through getClassesFromDirectory and into jars through
 * getClassesFromJarFile. getMethodNameAndArgumentsOfClasses parses each found class file with
 * Javassist for line numbers, loads the class by name and fills a map keyed by method description.
 * Two string helpers rewrite a qualified function name and an argument list into a $-prefixed
 * form.
 */
package net.sf.torlevia.util;

import in.co.torlevia.classloader.DynamicClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

public class ClassUtils {

    /**
     * Each root is joined to javaDirName by plain concatenation with no separator added, so any
     * separator must already be in one of the two values; while unset, a lookup for an empty, .sah
     * or .s.csv path throws a NullPointerException.
     */
    private static String[] scriptRoots;
    private static String javaDirName;
    /**
     * File name resolved against every java directory; a directory without this file contributes
     * whatever Utils.getfileDataIfExists returns for a missing file.
     */
    private static String exposedJavaClassesTxtFile;

    public static void setScriptRoots(String[] scriptRoots) {
        ClassUtils.scriptRoots = scriptRoots;
    }

    public static void setJavaDirName(String javaDirName) {
        ClassUtils.javaDirName = javaDirName;
    }

    public static void setExposedJavaClassesTxtFile(String exposedJavaClassesTxtFile) {
        ClassUtils.exposedJavaClassesTxtFile = exposedJavaClassesTxtFile;
    }

    /**
     * Method : getClassInstance
     * Function : This api will return loaded classes based on input
     * DynamicClassLoader will load specified class at run time and the instance of the classes returns.
     * If honourStar is set and the input string ends with '*' then it will return all the classes under that package.
     * If input specifies the exact class then it will return only this class
     * @param   fullyQualifiedName   Classpath(Fully Qualified name including package)
     * @return 	ArrayList<Class> holding all the loaded classes
     */
    public static ArrayList<Class> getClassInstance(String fullyQualifiedName, String javaDirPath, boolean honourStar) {
        ArrayList<Class> classLoaded = new ArrayList<Class>();

        // The loader is rooted at the given directory with a trailing slash appended.
        DynamicClassLoader dynamicClassLoader = new DynamicClassLoader(javaDirPath + "/");
        if (fullyQualifiedName.endsWith("*") && honourStar) {
            // Cutting two characters drops the ".*" suffix, so "com.foo.*" becomes "com.foo";
            // javaDirPath doubles as scriptPath, and because it is neither empty nor a .sah or
            // .s.csv path it is searched as the only directory.
            ArrayList<String> classList = getClassesOfPackage(fullyQualifiedName.substring(0, fullyQualifiedName.length() - 2), false, javaDirPath);
            for (int i = 0; i < classList.size(); i++) {
                // A name the loader did not register yields null, which is still added to the
                // list.
                Class clazz = generateClassInstance(classList.get(i), dynamicClassLoader);
                classLoaded.add(clazz);
            }
        } else {
            Class clazz = generateClassInstance(fullyQualifiedName, dynamicClassLoader);
            classLoaded.add(clazz);
        }
        return classLoaded;
    }

    /**
     * Loads the class, then scans every class the loader has registered for an exact name match,
     * returning null when none matches.
     */
    public static Class generateClassInstance(String fullyQualifiedName, DynamicClassLoader dynamicClassLoader) {
        dynamicClassLoader.loadClass(fullyQualifiedName);
        ArrayList<Class> classLoaded = dynamicClassLoader.getDCLClasses();
        for (int i = 0; i < classLoaded.size(); i++) {
            Class cls = classLoaded.get(i);
            String className = cls.getName();
            if (fullyQualifiedName.equals(className)) {
                return cls;
            }
        }
        return null;
    }

    public static ArrayList<String> getExposedJavaClasses(String scriptPath) {
        ArrayList<String> exposedJavaClasses = new ArrayList<String>();
        ArrayList<String> javaDirsCompletePath = getJavaDirsCompletePath(scriptPath);
        for (int i = 0; i < javaDirsCompletePath.size(); i++) {
            String exposedJavaClassesTxtFilePath = Utils.makePathOSIndependent(javaDirsCompletePath.get(i) + "/" + exposedJavaClassesTxtFile);
            // Splitting on newline leaves a trailing carriage return on Windows-style lines, which
            // the following trim removes.
            String[] exposedJavaClassesArr = Utils.getfileDataIfExists(new File(exposedJavaClassesTxtFilePath)).split("\n");
            for (String className : exposedJavaClassesArr) {
                className = className.trim();
                // Blank lines and lines starting with // or # are skipped; names are neither
                // deduplicated nor checked to exist, so a name listed in two directories appears
                // twice.
                if (!className.isEmpty() && !className.startsWith("//") && !className.startsWith("#")) {
                    exposedJavaClasses.add(className);
                }
            }
        }
        return exposedJavaClasses;
    }

    /**
     * This will be used to get all interfaces which is implemented by the class represented by the given class instance
     * @param cls (represents class)
     * @return List of names of interfaces
     */
    public static ArrayList<String> getInterfaceList(Class cls) {
        ArrayList<String> interfaceList = new ArrayList<String>();

        // getInterfaces returns only interfaces the class declares itself, not those of its
        // superclasses.
        Class[] interfaces = cls.getInterfaces();
        for (Class class1 : interfaces) {
            String interfaceName = class1.getName();
            // Keeps only the simple name, so "a.b.SahiMarkerInterface" becomes
            // "SahiMarkerInterface" and interfaces of that name from any package match.
            interfaceName = interfaceName.substring(interfaceName.lastIndexOf(".") + 1, interfaceName.length());
            interfaceList.add(interfaceName);
        }
        return interfaceList;
    }

    /**
     *
     * @param packageOrClassName
     * @return map of classname and method name with arguments passed to that method
     */
    public static HashMap<String, ArrayList<String>> getMethodNameAndArgumentsOfClasses(String packageOrClassName, boolean isAbsoluteClassPathRequired, String scriptPath) {
        // The later name extraction looks for ".jar" or "classes" inside each entry, so this works
        // on absolute file paths rather than dotted names.
        ArrayList<String> classPath = getClassesOfPackage(packageOrClassName, isAbsoluteClassPathRequired, scriptPath);
        ArrayList<String> exposedJavaClasses = getExposedJavaClasses(scriptPath);

        HashMap<String, ArrayList<String>> javaMethodNamesAndArguments = new HashMap<String, ArrayList<String>>();
        // An empty script path selects the java directory of every script root, so any found class
        // can be resolved.
        DynamicClassLoader dcl = new DynamicClassLoader(getJavaDirsCompletePath(""));

        try {
            for (int i = 0; i < classPath.size(); i++) {
                String clazz = classPath.get(i);

                // A fresh pool per class, including the system class path, keeps each parsed
                // CtClass separate.
                ClassPool pool = new ClassPool(true);
                CtClass ctClass = null;
                if (clazz.contains(".jar")) {
                    // Jar entries arrive as the jar path, an exclamation mark and the entry name,
                    // which the jar URL scheme opens directly.
                    URL url = new URL("jar:file:" + clazz);
                    try (InputStream is = url.openStream()) {
                        ctClass = pool.makeClass(is);
                    }
                } else {
                    try (InputStream is = new FileInputStream(clazz)) {
                        ctClass = pool.makeClass(is);
                    }
                }

                // Plus six skips ".jar" with the following mark and separator, so
                // "/l/x.jar!/a/B.class" gives "a/B"; plus eight skips "classes/", so
                // "/p/classes/a/B.class" gives "a/B".
                clazz = clazz.contains(".jar") ? clazz.substring(clazz.indexOf(".jar") + 6, clazz.indexOf(".class")) : clazz.substring(clazz.indexOf("classes") + 8, clazz.indexOf(".class"));
                clazz = clazz.replace("\\", ".").replace("/", ".");

                Class cls = dcl.loadClass(clazz);

                // Only classes marked with "SahiMarkerInterface" or listed as exposed are included
                ArrayList<String> interfaceList = getInterfaceList(cls);
                // Any exception in the loop, such as a file that cannot be parsed or a class that
                // fails to load, ends the whole scan and returns only the entries collected so
                // far.
                if (interfaceList.contains("SahiMarkerInterface") || exposedJavaClasses.contains(cls.getName())) {
                    setJavaMethodNamesAndArguments(cls, javaMethodNamesAndArguments, classPath.get(i), ctClass);
                }                
            }
        } catch (Exception e) {
            // Do nothing
        }
        return javaMethodNamesAndArguments;
    }

    /**
     * Method :- getClassesOfPackage
     * Function :- Used to return all the classes under that package.
     * If isAbsoluteClassPathRequired is set to true then it will return the absoluteClassPath of classes (including .class extension)
     * @param path
     * @return ArrayList of classes under a specific package or absoluteFileName
     */
    public static ArrayList<String> getClassesOfPackage(String path, boolean isAbsoluteClassPathRequired, String scriptPath) {
        ArrayList<String> classNames = new ArrayList<String>();
        // "a.b" becomes "a/b"; a ".class" name keeps its extension, so "a.b.C.class" becomes
        // "a/b/C.class".
        if (!path.endsWith(".class")) {
            path = path.replace(".", "/");
        } else {
            path = (path.substring(0, path.lastIndexOf(".")).replace(".", "/")) + (path.substring(path.lastIndexOf("."), path.length()));
        }
        path = Utils.makePathOSIndependent(path).trim();

        ArrayList<String> javaDirsCompletePath = getJavaDirsCompletePath(scriptPath.trim());
        for (int i = 0; i < javaDirsCompletePath.size(); i++) {
            File currentDir = new File(Utils.makePathOSIndependent(javaDirsCompletePath.get(i)));
            getClassesFromDirectory(currentDir, classNames, path, isAbsoluteClassPathRequired);
        }

        return classNames;
    }

    public static ArrayList<String> getJavaDirsCompletePath(String scriptPath) {
        ArrayList<String> javaDirsCompletePath = new ArrayList<String>();
        // An empty path selects every root's java directory, a .sah or .s.csv script selects only
        // roots that prefix it case-insensitively, and any other value is taken as the directory
        // itself.
        if (scriptPath.endsWith(".s.csv") || scriptPath.equals("") || scriptPath.endsWith(".sah")) {
            for (int i = 0; i < ClassUtils.scriptRoots.length; i++) {
                String scriptRootPath = Utils.makePathOSIndependent(scriptRoots[i].trim().toLowerCase());
                String scriptPathInLowerCase = Utils.makePathOSIndependent(scriptPath.toLowerCase());
                boolean isScriptAvailableInRootDir = scriptPathInLowerCase.startsWith(scriptRootPath);
                if (isScriptAvailableInRootDir || scriptPath.equals("")) {
                    javaDirsCompletePath.add(scriptRoots[i] + javaDirName);
                }
            }
        } else {
            javaDirsCompletePath.add(scriptPath);
        }
        return javaDirsCompletePath;
    }

    /**
     * Method :- getClassesFromDirectory
     * Function :- Used to collect all the classes under that package into classNames.
     * If isAbsoluteClassPathRequired is set to true then it will add the absoluteClassPath of classes (including .class extension)
     * @param dir
     * @param classNames
     * @param packageName
     * @param isAbsoluteClassPathRequired
     */
    public static void getClassesFromDirectory(File dir, ArrayList<String> classNames, String packageName, boolean isAbsoluteClassPathRequired) {

        try {
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    getClassesFromDirectory(file, classNames, packageName, isAbsoluteClassPathRequired);
                } else if (file.getCanonicalPath().endsWith(".jar")) {
                    // An unreadable jar is skipped; the rest of the directory is still listed.
                    try {
                        getClassesFromJarFile(file.getCanonicalPath(), packageName, classNames, isAbsoluteClassPathRequired);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    String fileName = Utils.makePathOSIndependent(file.getCanonicalPath());
                    // A package is compared against the file's parent directory and a ".class"
                    // target against the whole path, so "/r/classes/a/b/C.class" has parent
                    // "/r/classes/a/b", which ends with "a/b"; files in subpackages therefore do
                    // not match.
                    fileName = packageName.endsWith(".class") ? fileName : fileName.substring(0, fileName.lastIndexOf("/"));
                    if (fileName.endsWith(packageName) || packageName.equals("")) {
                        if (file.getCanonicalPath().endsWith(".class")) {
                            // The name starts at the first "classes" in the path:
                            // "classes/a/b/C.class" is cut after the first slash and before the
                            // extension to "a/b/C", then added as "a.b.C".
                            int index = file.getCanonicalPath().indexOf("classes");

                            String name = Utils.makePathOSIndependent(file.getCanonicalPath()).substring(index);
                            name = name.substring(name.indexOf("/") + 1, name.lastIndexOf("."));
                            if (!isAbsoluteClassPathRequired) {
                                classNames.add(name.replace("/", "."));
                            } else {
                                classNames.add(Utils.makePathOSIndependent(file.getCanonicalPath()));
                            }
                        }

                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void getClassesFromJarFile(String path, String packageName, ArrayList<String> classNames, boolean isAbsoluteClassPathRequired) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            // Each class entry is matched against the jar path joined to the entry name, with the
            // same parent-or-whole-path rule as for plain files.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                    String name = entry.getName();
                    name = Utils.makePathOSIndependent(path + "/" + entry.getName());
                    packageName = Utils.makePathOSIndependent(packageName);
                    name = packageName.endsWith(".class") ? name : name.substring(0, name.lastIndexOf("/"));
                    if (name.endsWith(packageName) || packageName.equals("")) {
                        if (!isAbsoluteClassPathRequired) {
                            name = Utils.makePathOSIndependent(path + "/" + entry.getName());
                            // Plus five skips ".jar/", so "/l/x.jar/a/B.class" gives "a/B" and
                            // then "a.B".
                            classNames.add(name.substring(name.indexOf(".jar") + 5, name.indexOf(".class")).replace("/", ".").replace("\\", "."));

                        } else {
                            // The absolute form joins the jar path and entry with an exclamation
                            // mark, the shape getMethodNameAndArgumentsOfClasses expects.
                            classNames.add(Utils.makePathOSIndependent(path + "!\\" + entry.getName()));
                        }

                    }
                }
            }
        }
    }

    public static void setJavaMethodNamesAndArguments(Class cls, HashMap<String, ArrayList<String>> javaMethodNamesAndArguments, String className, CtClass ctClass) {

        // Only methods declared by this class are examined, so inherited public methods are not
        // reported.
        Method[] method = cls.getDeclaredMethods();
        for (int k = 0; k < method.length; k++) {
            Method m = method[k];
            if (!Modifier.isPublic(m.getModifiers())) {
                continue;
            }
            String methodName = className + "." + m.getName();
            ArrayList<String> methodArguments = new ArrayList<String>();

            Class<?>[] arguments = m.getParameterTypes();
            for (int i = 0; i < arguments.length; i++) {
                // Produces labels such as "arg0 (String)", the form getModifiedJavaFunctionArgs
                // takes apart.
                String param = "arg" + i + " (" + arguments[i].getSimpleName() + ")";
                methodArguments.add(param);
            }

            int methodLineNumber = 0;
            try {
                CtMethod javassistMethod = ctClass.getDeclaredMethod(m.getName());
                methodLineNumber = javassistMethod.getMethodInfo().getLineNumber(0);
            } catch (NotFoundException nfe) {
                // Do nothing
            }

            // The class name here is the file path from classPath, giving keys like
            // "/p/classes/a/B.class.run[12=public void a.B.run()]".
            javaMethodNamesAndArguments.put(methodName + "[" + methodLineNumber + "=" + m.toString() + "]", methodArguments);
        }
    }

    /**
     * "a.b.MyClass.run" gives class "MyClass", lowercased to "$myClass", and returns
     * "$myClass.run"; a name without a dot makes the first substring throw.
     */
    public static String getModifiedJavaFunctionName(String functionName) {
        String className = functionName.substring(0, functionName.lastIndexOf("."));
        className = className.substring(className.lastIndexOf(".") + 1);
        className = "$" + Character.toLowerCase(className.charAt(0)) + className.substring(1);

        String methodName = functionName.substring(functionName.lastIndexOf(".") + 1);

        functionName = className + "." + methodName;
        return functionName;
    }

    public static String getModifiedJavaFunctionArgs(String args) {
        String modifiedArgs = "";

        if (args != null && args.length() > 0) {
            // Everything after the last comma is dropped, so input must end with a comma; without
            // one the substring throws.
            String[] argsArr = args.substring(0, args.lastIndexOf(",")).split(",");

            for (int i = 0; i < argsArr.length; i++) {
                // " arg1 (int)" becomes "$arg1_int)" here and is cut at the parenthesis, so "arg0
                // (String), arg1 (int)," yields "$arg0_String, $arg1_int".
                String argument = "$" + argsArr[i].replace(" ", "").replace("(", "_");
                argument = argument.substring(0, argument.indexOf(")"));
                modifiedArgs += argument;

                modifiedArgs += i < argsArr.length - 1 ? ", " : "";
            }
        }
        return modifiedArgs;
    }
}
