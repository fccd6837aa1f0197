/*
 * Holds one table with its field list: loadFromAIMap reads the table's names and comment and
 * builds a CtMetaField for each entry of "fields", and saveToMap nests each field's map in a list
 * under "MetaFields". getPkFieldName gives the key field that other tables' foreign keys can point
 * at.
 */
package com.obveria.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表模型
 */
public class CtMetaTable {

    private int id;
    private String name;
    private String displayName;
    private String memo;
    /**
     * Starts empty, so getMetaFields never returns null, even for a table without fields.
     */
    private List<CtMetaField> metaFields = new ArrayList<>();

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public List<CtMetaField> getMetaFields() {
        return metaFields;
    }

    // The name of the first field whose key type is 2 or 3 (a primary key), otherwise null.
    public String getPkFieldName() {
        for (CtMetaField f : metaFields) {
            // Example: fields with key types 0, 3 and 2 return the second field's name.
            if (f.getKeyFieldType() == 2 || f.getKeyFieldType() == 3) return f.name;
        }
        return null;
    }

    // Reads one table of an AI reply. Its fields get ids 1 to n in the reply's order.
    public void loadFromAIMap(Map<String, Object> m) {
        name = TypeUtil.ObjToStr(m.get("name"));
        displayName = TypeUtil.ObjToStr(m.get("cn-name"));
        memo = TypeUtil.ObjToStr(m.get("comment"));
        List<Map<String, Object>> jFds = TypeUtil.CastToList_SO(m.get("fields"));
        // A missing or non-list "fields" value leaves the names set and the table with no fields.
        if (jFds == null) return;
        for (int i = 0; i < jFds.size(); i++) {
            CtMetaField mfd = new CtMetaField();
            mfd.setId(i + 1);
            mfd.loadFromAIMap(jFds.get(i));
            // Fields are appended, not replaced, if this method runs a second time.
            metaFields.add(mfd);
        }
    }

    public void saveToMap(Map<String, Object> m) {
        m.put("Id", id);
        m.put("Name", name);
        m.put("DisplayName", displayName);
        m.put("Memo", memo);
        List<Map<String, Object>> fs = new ArrayList<>();
        for (CtMetaField fd : metaFields) {
            Map<String, Object> fm = new ArrayMap<>();
            fd.saveToMap(fm);
            fs.add(fm);
        }
        m.put("MetaFields", fs);
    }
}
