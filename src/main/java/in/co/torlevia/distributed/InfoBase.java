/*
 * Holds string settings in a map and renders them as a URL query string, a sorted masked form for
 * URLs or storage, a plain dump and a JSON object. Only the two masked forms sort keys, hide mask_
 * values and can hide the mail password. getQueryString, toString and toJSON emit the real values
 * in HashMap order.
 */
package in.co.torlevia.distributed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;

public class InfoBase {

    /**
     * Package-visible, so code in the same package can read and fill it directly.
     */
    Map<String, String> map = new HashMap<String, String>();

    public String getQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> kv : map.entrySet()) {
            // Values are encoded but keys are not, and every entry, the first included, gets a
            // leading &.
            sb.append("&" + kv.getKey() + "=" + Utils.encode(kv.getValue()));
        }
        return sb.toString();
    }

    public String getMaskedQueryString() {
        return suiteInfoToString(false);
    }

    public void put(String key, String value) {
        map.put(key, value);
    }

    public String get(String key) {
        return map.get(key);
    }

    public String toStringForDB() {
        return suiteInfoToString(true);
    }

    private String suiteInfoToString(boolean forDB) {
        StringBuilder sb = new StringBuilder();
        String[] keys = map.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        boolean hidePassword = false;
        // Password hiding applies only when emailPasswordHidden is exactly true, and only to the
        // emailProp entry.
        if (map.containsKey("emailPasswordHidden")  && "true".equals(map.get("emailPasswordHidden"))) hidePassword = true;
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String value = "";
            if (hidePassword && "emailProp".equals(key)) {
                value = Utils.hideProperty("mail.password", map.get(key));
            } else {
                // A key starting with mask_ keeps its name but loses its value: mask_pwd=x becomes
                // mask_pwd=_masked_.
                value = key.startsWith("mask_") ? "_masked_": map.get(key);
            }
            // For example, a=1 and mask_k=x give "\na=1;\nmask_k=_masked_;" for DB, with values
            // not encoded, and "&a=1&mask_k=_masked_" otherwise.
            if (forDB) {
                sb.append("\n" + key + "=" + value  + ";");
            } else {
                sb.append("&" + key + "=" + Utils.encode(value));
            }
        }
        return sb.toString();
    }

    @Override
     public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> kv : map.entrySet()) {
            sb.append("\n" + kv.getKey() + "=" + Utils.encode(kv .getValue()));
        }
        return sb.toString();
    }

    public String toJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        int count = 0;
        for (Map.Entry<String, String> kv : map.entrySet()) {
            // The comma goes before every entry except the first.
            if (count++ != 0) sb.append(",");
            sb.append(Utils.quoted(kv.getKey()));
            sb.append(":");
            sb.append("\"" + Utils.makeString(kv.getValue()) + "\"");
        }
        sb.append("}");
        return sb.toString();
    }

    // Prints setter and getter source for each listed property
    public static void main(String[] args) {
        String[] props = new String[]{ 
            "host", "port", "subjectNode", "suiteId", "suitePath", "baseURL", "browserType", "tags",
            "commonNode", "suiteName", "isLoadS", "browserPath", "browserOption", "browserProcessName",
            "isSingleSessionS", "logsInfo", "extraInfo", "initJS", "threads", "useSystemProxyS", "nodes",
            "userDefinedId", "failedScriptsSuite", "launchInCurrentBrowserS", "isSendEmailS", 
            "originalSuitePath", "emailTrigger", "emailProperties", "emailProp", "emailPasswordHidden",
            "origScriptsPath", "copiedScriptsPath", "ignorePattern", "browserManageProcessS", "runId",
            "subjectRepeatCount", "isDifferentMasterS", "sendEmailPeriodicallyS", "sendEmailPeriodicallyTime",
            "isNonDistributedRunS", "singleSessionChildSessionId", "failedSuiteName", "debugScriptsPath", "scriptsPathMaster",
            "scriptsPathInitiator", "androidDevice", "iOSDevice", "startWith", "suiteArgs", "suiteParent",
            "showPeriodicSummary", "isJSCodeCoverageEnabled", "javaDirPath", "retryCount", "retriedSuiteReportId",
            "firstRunSuiteReportId"
        };

        String s = "/* Generated Start */";
        for (String prop : props) {
            // For example, host yields setHost(String value), which stores under host, and host(),
            // which reads it back; the getter keeps the bare property name.
            s += "\npublic void set" + upper(prop) + "(String value){map.put(\"" + prop + "\", value);}";            
            s += "\npublic String " + prop + "(){return map.get(\"" + prop + "\");}";            
        }
        s += "\n/* Generated End */";
        System.out.println(s);
    }

    private static String upper(String prop) {
        // Capitalizes only the first character and keeps the rest of the name as it is.
        return prop.substring(0, 1).toUpperCase() + prop.substring(1);
    }
}
