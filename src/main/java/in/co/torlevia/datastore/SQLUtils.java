package in.co.torlevia.datastore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SQLUtils {

    /**
     * A quoted SQL literal with quotes doubled; null gives NULL.
     */
    public static String sqlString(String s) {
        return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
    }

    /**
     * A timestamp literal the database compares with its TIMESTAMP columns.
     */
    public static String sqlStringFormat(Date date, boolean isOracle) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return isOracle ? "TO_TIMESTAMP('" + time + "', 'YYYY-MM-DD HH24:MI:SS')" : "TIMESTAMP '" + time + "'";
    }
}
