/*
 * Describes one database table column and renders it as a SQL column definition. Every constructor
 * funnels into init, and the shorter ones fill in not a primary key, nullable and no default
 * value. toSqlDefinition joins the name, the type word from typeName and optional NOT NULL,
 * PRIMARY KEY and DEFAULT clauses.
 */
package app.model2;

public class ColumnDef
{
    public String name;
    public int type;
    public boolean primaryKey;
    public boolean nullable;
    public String defaultValue;

    public ColumnDef(String name, int type)  {
        init(name, type, false, true, null);
    }

    public ColumnDef(String name, int type, boolean primaryKey, boolean nullable) {
        init(name, type, primaryKey, nullable, null);
    }

    public ColumnDef(String name, int type, boolean primaryKey, boolean nullable,
                     String defaultValue) {
        init(name, type, primaryKey, nullable, defaultValue);
    }

    public ColumnDef(String name, int type, String defaultValue) {
        init(name, type, false, true, defaultValue);
    }

    /**
     * Maps type codes 0 to 4 to a SQL type word; any other code, such as 7 or -1, falls through
     * and keeps Integer, the same result as 0.
     */
    static String typeName(int type) {
        String strType = "Integer";
        switch(type) {
            case 0:
                strType = "Integer";
                break;

            case 1:
                strType = "Long";
                break;

            case 2:
                strType = "Float";
                break;

            case 3:
                strType = "Double";
                break;

            case 4:
                strType = "Varchar";
                break;

            default:
                break;
        }
        return strType;
    }

    public String getSqlType() {
        return typeName(type);
    }

    /**
     * Public, so a caller can overwrite all five fields of an existing column in one call.
     */
    public void init(String name, int type , boolean primaryKey,
                     boolean nullable, String defaultValue) {
        this.name         = name;
        this.type         = type;
        this.primaryKey   = primaryKey;
        this.nullable     = nullable;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns null for a null or empty name. Clauses follow a fixed order: name id, type 1, not
     * nullable and primary key give id Long NOT NULL PRIMARY KEY.
     */
    public String toSqlDefinition() {
        String strColumn = null;
        if(this.name != null && this.name.length() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(this.name);
            builder.append(" ");
            builder.append(getSqlType());

            if(!nullable) {
                builder.append(" ");
                builder.append("NOT NULL");
            }

            if(primaryKey) {
                builder.append(" ");
                builder.append("PRIMARY KEY");
            }

            if(null != defaultValue) {
                builder.append(" ");
                // The default text is appended exactly as given, with no quoting or escaping
                // added.
                builder.append("DEFAULT " + defaultValue);
            }
            strColumn = builder.toString();
        }

        return strColumn;
    }

}
