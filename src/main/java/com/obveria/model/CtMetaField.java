/*
 * Holds one field of a table model: loadFromAIMap fills it from a parsed reply map, a caller sets
 * the id and later the type code, and saveToMap writes it out under capitalised keys. relateField
 * is never read from the reply, so it stays null until other code fills it.
 */
package com.obveria.model;

import java.util.Map;

/**
 * 字段模型
 */
public class CtMetaField {

    int id;
    String name;
    String displayName;
    // A type code, the index of AIHelper's type names; 0 while only the name is known.
    int dataType;
    String dataTypeName;
    // 1 a foreign key, 2 a primary key, 3 both.
    int keyFieldType;
    String memo;
    String relateTable;
    String relateField;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public void setDataTypeName(String dataTypeName) {
        this.dataTypeName = dataTypeName;
    }

    public int getKeyFieldType() {
        return keyFieldType;
    }

    // Reads one field of an AI reply. The type stays a name here; AIHelper maps it to a code.
    public void loadFromAIMap(Map<String, Object> m) {
        // Missing keys leave the member null, and saveToMap still writes them out as null entries.
        name = TypeUtil.ObjToStr(m.get("name"));
        displayName = TypeUtil.ObjToStr(m.get("cn-name"));
        dataTypeName = TypeUtil.ObjToStr(m.get("data-type"));
        memo = TypeUtil.ObjToStr(m.get("comment"));
        relateTable = TypeUtil.ObjToStr(m.get("refer-table"));
        // Example: is-pk "yes" and is-fk "TRUE" give 2 + 1 = 3, while both missing give 0.
        keyFieldType = (isYes(m.get("is-pk")) ? 2 : 0) + (isYes(m.get("is-fk")) ? 1 : 0);
    }

    // Replies write both "true"/"false" and "yes"/"no".
    private static boolean isYes(Object o) {
        String s = TypeUtil.ObjToStr(o);
        // Calling equalsIgnoreCase on the constants keeps a null value false.
        return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    /**
     * Keys go in a fixed order, which an ArrayMap keeps when the map is printed.
     */
    public void saveToMap(Map<String, Object> m) {
        m.put("Id", id);
        m.put("Name", name);
        m.put("DisplayName", displayName);
        m.put("DataType", dataType);
        m.put("DataTypeName", dataTypeName);
        m.put("KeyFieldType", keyFieldType);
        m.put("RelateTable", relateTable);
        m.put("RelateField", relateField);
        m.put("Memo", memo);
    }
}
