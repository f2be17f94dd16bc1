/*
 * Holds one server configuration parameter as its name, setting text and type, and turns lists of
 * them into one SQL script of "set" statements. buildGucParams wraps the statements from
 * convertToSql in a single begin/commit block. convertToSql picks a rendering rule by parameter
 * name and doubles single quotes in every value it places between quotes.
 */
package org.postgresql.jdbc.alt.reset;

import java.util.Objects;
import java.util.Scanner;
import java.util.StringJoiner;

@SuppressWarnings("checkstyle:JavadocParagraph")
public class GucParam {
    private String name;
    private String setting;
    private String varType;

    /**
     * GucParam
     *
     * @param name    name
     * @param setting setting
     * @param varType vartype
     */
    public GucParam(String name, String setting, String varType) {
        this.name = name;
        this.setting = setting;
        this.varType = varType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getVarType() {
        return varType;
    }

    public void setVarType(String varType) {
        this.varType = varType;
    }

    /**
     * Doubling each single quote keeps the value inside a SQL string literal, e.g. it's becomes
     * it''s.
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * Chooses a rule by exact name. Multi-line settings are flattened, and the two on/off
     * parameters may yield two statements or none. ustore_attr and the on/off fallback lose
     * surrounding double quotes, and any other name is set to its trimmed setting, e.g. work_mem
     * with " 64MB " gives set work_mem='64MB'.
     */
    private String convertToSql() {
        String tmpSetting = setting.trim();
        switch (name) {
            case "uncontrolled_memory_context":
                // Reads the untrimmed setting, which must hold at least one line because nextLine
                // throws NoSuchElementException on an empty one. Example: "header\na\nb" gives set
                // uncontrolled_memory_context='a,b'.
                try (Scanner scanner = new Scanner(setting)) {
                    StringJoiner sj = new StringJoiner(",");
                    // the first line is skipped
                    scanner.nextLine();
                    while (scanner.hasNextLine()) {
                        sj.add(scanner.nextLine());
                    }
                    return String.format("set %s='%s'", name, escapeLiteral(sj.toString()));
                }
            case "ustore_attr":
                break;
            case "analysis_options":
            case "logging_module":
                // Example "on(a) off(b)": onIndex is 0 and offIndex is 6, so the on part is
                // substring(0, 5) = "on(a)", dropping the separator before "off", and the off part
                // is "off(b)". The result is two statements joined by ';'. If either marker is
                // missing, control falls through to quote stripping.
                int onIndex = tmpSetting.indexOf("on");
                int offIndex = tmpSetting.indexOf("off");
                if (onIndex == -1 || offIndex == -1) {
                    break;
                }
                String onSetting = tmpSetting.substring(onIndex, offIndex - 1);
                StringJoiner stringJoiner = new StringJoiner(";");
                // An empty "on()" or "off()" part is dropped; when both are dropped the result is
                // an empty string, leaving a bare ';' in the script.
                if (!"on()".equals(onSetting)) {
                    stringJoiner.add(String.format("set %s='%s'", name, escapeLiteral(onSetting)));
                }
                String offSetting = tmpSetting.substring(offIndex);
                if (!"off()".equals(offSetting)) {
                    stringJoiner.add(String.format("set %s='%s'", name, escapeLiteral(offSetting)));
                }
                return stringJoiner.toString();
            default:
                return String.format("set %s='%s'", name, escapeLiteral(tmpSetting));
        }
        // strip surrounding double quotes
        while (tmpSetting.length() >= 2 && tmpSetting.charAt(0) == '"'
                && tmpSetting.charAt(tmpSetting.length() - 1) == '"') {
            // Strips one matching pair per pass, so ""x"" becomes x; a quote at only one end
            // stays.
            tmpSetting = tmpSetting.substring(1, tmpSetting.length() - 1);
        }
        return String.format("set %s='%s'", name, escapeLiteral(tmpSetting));
    }

    /**
     * buildGucParams
     *
     * @param gucParams gucParams
     * @return String
     */
    public static String buildGucParams(Iterable<GucParam> gucParams) {
        // Example: params a=1 and b=2 give begin;set a='1';set b='2';commit; and an empty iterable
        // gives begin;commit;.
        StringBuilder sb = new StringBuilder();
        sb.append("begin;");
        for (GucParam gucParam : gucParams) {
            sb.append(gucParam.convertToSql()).append(';');
        }
        sb.append("commit;");
        return sb.toString();
    }

    @Override
    public String toString() {
        return "GucParam{"
                + "name='" + name + '\''
                + ", setting='" + setting + '\''
                + ", varType='" + varType + '\''
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GucParam)) {
            return false;
        }
        GucParam gucParam = (GucParam) o;
        // Compares all three fields, matching the fields hashed in hashCode.
        return Objects.equals(name, gucParam.name)
                && Objects.equals(setting, gucParam.setting)
                && Objects.equals(varType, gucParam.varType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, setting, varType);
    }
}
