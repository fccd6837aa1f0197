/*
 * Turns a model's text reply describing database tables or fields into CtMetaTable and CtMetaField
 * objects, and then into plain maps. The text first goes through extractJsonStr, which pulls out a
 * fenced json block if there is one. The result is parsed into a map, and each entry of its tables
 * or fields array becomes a metadata object numbered from 1. checkAITableFields or
 * checkAIFieldList then turns data-type names into numeric codes, and the table path also fills in
 * missing relation columns from other tables in the same reply. AITableRes2EzJson and
 * AIFieldRes2EzJson run these steps in that order, and the two main methods run them on sample
 * replies.
 */
package com.obveria.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * AI帮助类，用于解析AI返回的JSON数据
 */
public class AIHelper {

    // Returns the content of the first closed ```json or '''json block, otherwise the trimmed input
    public static String extractJsonStr(String res) {
        // A null or blank input yields null, which both loaders pass on as "no result".
        if (res == null || res.trim().length() ==0) return null;

        res = res.trim();
        // Splitting on \n leaves a trailing \r on Windows-style lines, but every fence test trims
        // the line first, so such fences still match; the collected content lines keep their \r.
        String[] ss = res.split("\n");
        // One buffer serves both fence styles because only the first opening fence is ever
        // processed.
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<ss.length;i++){
            String s = ss[i];
            // The opening fence must be alone on its line, ignoring case and surrounding spaces,
            // so "```JSON" opens a block but "```json {" does not.
            if( s.trim().equalsIgnoreCase("```json") ){
                for(int j=i+1;j<ss.length;j++){
                    s = ss[j];
                    // Only a closing fence replaces res. If the reply ends without one, res stays
                    // the whole trimmed input with fences included, and the loaders then reject it
                    // because it does not start with a brace.
                    if( s.trim().equalsIgnoreCase("```") ) {
                        res = sb.toString();
                        break;
                    }
                    sb.append(s+"\n");
                }
                // Breaks after the first opening fence whether or not it was closed, so later
                // blocks are never examined.
                break;
            }
            // Same handling for blocks fenced with three single quotes; a block opened in one
            // style is only closed by a fence of the same style.
            if( s.trim().equalsIgnoreCase("'''json") ){
                for(int j=i+1;j<ss.length;j++){
                    s = ss[j];
                    if( s.trim().equalsIgnoreCase("'''") ) {
                        res = sb.toString();
                        break;
                    }
                    sb.append(s+"\n");
                }
                break;
            }
        }

        // Drops the newline appended after the last collected line, plus any blank lines at the
        // block's edges.
        res = res.trim();

        return res;
    }

    /**
     * Returns null, not an empty list, when no JSON object is found or its "tables" array is
     * missing or empty, so callers must check for null.
     */
    public static List<CtMetaTable> loadAITables(String res) {
        res = extractJsonStr(res);
        if (res == null || res.length() == 0) return null;
        // Only a top-level object is accepted; a reply that is a bare array such as [{...}] is
        // rejected here.
        if (res.startsWith("{") == false) return null;
        Map<String, Object> jMap = TypeUtil.jsonStrToMap(res);
        List<Map<String, Object>> jTbs = TypeUtil.CastToList_SO( jMap.get("tables") );
        if (jTbs == null || jTbs.size() == 0) return null;
        List<CtMetaTable> rs = new ArrayList<>();
        for (int i = 0; i < jTbs.size(); i++) {
            CtMetaTable mtb = new CtMetaTable();
            // Ids are array positions counted from 1, so the third table gets id 3; they are
            // assigned on every load and are not read from the reply.
            mtb.setId(i + 1);
            mtb.loadFromAIMap(jTbs.get(i));
            rs.add(mtb);
        }
        return rs;

    }
    /**
     * Same null contract as loadAITables, but for a list of fields; after the fields it may append
     * one extra entry that describes the table itself.
     */
    public static List<CtMetaField> loadAIFields(String res) {
        res = extractJsonStr(res);
        if (res == null || res.length() == 0) return null;
        if (res.startsWith("{") == false) return null;
        Map<String, Object> jMap = TypeUtil.jsonStrToMap(res);

        List<Map<String, Object>> jFds = TypeUtil.CastToList_SO( jMap.get("fields") );
        // "new-fields" is read only when "fields" is absent or empty; if both hold entries, only
        // "fields" is used.
        if (jFds == null || jFds.size() == 0){
            jFds = TypeUtil.CastToList_SO( jMap.get("new-fields") );
        }
        if (jFds == null || jFds.size() == 0) return null;
        List<CtMetaField> rs = new ArrayList<>();
        for (int i = 0; i < jFds.size(); i++) {
            CtMetaField mfd = new CtMetaField();
            mfd.setId(i + 1);
            mfd.loadFromAIMap(jFds.get(i));
            rs.add(mfd);
        }

        // The presence of table-cn-name alone triggers the extra entry. Its name falls back to the
        // Chinese name when table-en-name is missing, and unlike the numbered fields before it, it
        // never gets setId. With the sample in main it becomes name testout, with the display name
        // taken from table-cn-name.
        if( jMap.get("table-cn-name") != null ){
            String enName = TypeUtil.ObjToStr( jMap.get("table-en-name") );
            String cnName = TypeUtil.ObjToStr( jMap.get("table-cn-name") );
            if( enName == null ) enName = cnName;
            CtMetaField mfd = new CtMetaField();
            mfd.setName(enName);
            mfd.setDisplayName(cnName);
            rs.add(mfd);
        }
        return rs;

    }

    /**
     * An entry's position in this array is its numeric data type code: string is 1, integer 2,
     * float 3, datetime 4, boolean 5, and so on up to Other at 13. Index 0 means unresolved, so
     * inserting or reordering entries shifts the codes of every later entry.
     */
    private static String[] AiCtDataTypeNames = new String[]{
            "Unknow",
            "string" ,
            "integer",
            "float"  ,
            "datetime",
            "boolean",
            "Enum",
            "binary",
            "Object",
            "Calculate",
            "List",
            "Function",
            "Event",
            "Other",
    };
    /**
     * The match is exact and case-sensitive, so "String" or " integer" with a leading space
     * returns 0, just like an unknown name or "Unknow" itself. Callers must not pass null, because
     * contentEquals throws on it.
     */
    private static int getCtDataType(String tpName){
        for(int i=0;i<AiCtDataTypeNames.length;i++){
            if(AiCtDataTypeNames[i].contentEquals(tpName) ){
                return i;
            }
        }
        return 0;
    }
    /**
     * Returns the first table whose name matches ignoring case, or null if none does; tables with
     * a null name are skipped. The list itself must not be null.
     */
    public static CtMetaTable findTableByName(List<CtMetaTable> tbs, String name) {
        for (CtMetaTable tb : tbs) {
            if (tb.getName() != null && tb.getName().equalsIgnoreCase(name)) return tb;
        }
        return null;
    }

    /**
     * Normalizes every field of every table in place. Returns how many relation columns were
     * filled with a non-blank primary-key name.
     */
    public static int checkAITableFields(List<CtMetaTable> tbs){
        int c = 0;
        for(CtMetaTable tb : tbs){
            List<CtMetaField> fs = tb.getMetaFields();
            for(CtMetaField f : fs){
                // Only fields that have no code yet are mapped. When the name resolves, for
                // example "datetime" to 4, the name is cleared so that the code alone describes
                // the type. An unresolved name such as "varchar" is kept alongside code 0.
                if( f.getDataType() == 0 ) {
                    String tpN = f.getDataTypeName();
                    if (tpN != null && tpN.trim().length() > 0) {
                        int tpi = getCtDataType(tpN);
                        if( tpi > 0 ){
                            f.setDataType(tpi);
                            f.setDataTypeName(null);
                        }
                    }
                }
                // For key field types 1 and 3 that name a related table but no related column, the
                // column is taken from that table's primary key, found in the same list. A related
                // table that is not in the reply leaves the field unchanged.
                if( f.getKeyFieldType() == 1
                        || f.getKeyFieldType()==3 ) {
                    if (f.relateTable != null && f.relateTable.trim().length() > 0) {
                        if (f.relateField == null || f.relateField.trim().length() == 0) {
                            CtMetaTable mtb = findTableByName(tbs, f.relateTable);
                            if (mtb != null) {
                                f.relateField = mtb.getPkFieldName();
                                // A null or blank key name is still written back to relateField
                                // but is not counted. For example, four such fields whose tables
                                // all have key names, plus one pointing at an absent table, give a
                                // result of 4.
                                if( f.relateField != null && f.relateField.trim().length() > 0 ) c++;
                            }
                        }
                    }
                }
            }
        }
        return c;
    }
    /**
     * Applies the same type-name mapping as checkAITableFields to a flat list, with no relation
     * step, since there is no table list to look related tables up in.
     */
    public static int checkAIFieldList(List<CtMetaField> fs){
        int c = 0;
        for(CtMetaField f : fs ){
            // Fields that already have a code, or have a blank type name, are left as they are.
            if( f.getDataType() != 0 ) continue;
            String tpN = f.getDataTypeName();
            if (tpN == null || tpN.trim().length() == 0) continue;
            int tpi = getCtDataType(tpN);
            if( tpi > 0 ){
                f.setDataType(tpi);
                f.setDataTypeName(null);
            }
        }
        return c;
    }

    /**
     * The full table path: extract and parse, resolve types and relations, then write each table
     * into its own map through saveToMap, keeping the array order. Returns null when parsing found
     * no tables.
     */
    public static List<Map<String,Object>> AITableRes2EzJson(String res){
        List<CtMetaTable> tbs = loadAITables(res);
        if( tbs == null ) return null;
        // Must run before saveToMap so that the maps carry the resolved codes and relation columns
        // rather than the raw names.
        checkAITableFields(tbs);

        List<Map<String,Object>> rs = new ArrayList<>();
        for(CtMetaTable tb : tbs ){
            // A new map for each table, so that saveToMap writes each table's entries into a
            // separate result element.
            Map m = new ArrayMap<>();
            tb.saveToMap(m);
            rs.add(m);
        }
        return rs;
    }
    /**
     * The field path, which mirrors AITableRes2EzJson. The extra table entry from loadAIFields is
     * saved like any other field, as the last element.
     */
    public static List<Map<String,Object>> AIFieldRes2EzJson(String res){
        List<CtMetaField> fds = loadAIFields(res);
        if( fds == null ) return null;
        // Called for its in-place type mapping; its return value is not used.
        checkAIFieldList(fds);

        List<Map<String,Object>> rs = new ArrayList<>();
        for( CtMetaField fd : fds ){
            Map m = new ArrayMap<>();
            fd.saveToMap(m);
            rs.add(m);
        }
        return rs;
    }


    /**
     * Sample run of the table path on a reply whose fenced block sits between prose lines, which
     * extractJsonStr drops before parsing.
     */
    public static void main1(String[] args){
        String res = "xxx\nfff\n" +
                "```json\n" +
                "{\n" +
                " \"tables\": [\n" +
                "   {\n" +
                "     \"name\": \"EZ_Product\",\n" +
                "     \"cn-name\": \"产品表\",\n" +
                "     \"comment\": \"存储所有产品的相关信息\",\n" +
                "     \"referenced-by\": \"EZ_ORDER,EZ_PRDINFO,EZ_KKRTEST\",\n" +
                "     \"fields\": [\n" +
                "       {\n" +
                "         \"name\": \"product_id\",\n" +
                "         \"cn-name\": \"产品ID\",\n" +
                "         \"data-type\": \"integer\",\n" +
                "         \"is-pk\": \"true\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"唯一标识每个产品的ID\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"product_name\",\n" +
                "         \"cn-name\": \"产品名称\",\n" +
                "         \"data-type\": \"string\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"产品的名称\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"create_time\",\n" +
                "         \"cn-name\": \"创建时间\",\n" +
                "         \"data-type\": \"datetime\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"记录产品创建的时间\"\n" +
                "       }\n" +
                "     ]\n" +
                "   },\n" +
                "   {\n" +
                "     \"name\": \"EZ_Supplier\",\n" +
                "     \"cn-name\": \"供应商表\",\n" +
                "     \"comment\": \"存储所有供应商的相关信息\",\n" +
                "     \"fields\": [\n" +
                "       {\n" +
                "         \"name\": \"supplier_id\",\n" +
                "         \"cn-name\": \"供应商ID\",\n" +
                "         \"data-type\": \"integer\",\n" +
                "         \"is-pk\": \"true\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"唯一标识每个供应商的ID\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"supplier_name\",\n" +
                "         \"cn-name\": \"供应商名称\",\n" +
                "         \"data-type\": \"string\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"供应商的名称\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"create_time\",\n" +
                "         \"cn-name\": \"创建时间\",\n" +
                "         \"data-type\": \"datetime\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"记录供应商创建的时间\"\n" +
                "       }\n" +
                "     ]\n" +
                "   },\n" +
                "   {\n" +
                "     \"name\": \"EZ_Inventory\",\n" +
                "     \"cn-name\": \"库存表\",\n" +
                "     \"comment\": \"存储所有库存相关的信息\",\n" +
                "     \"fields\": [\n" +
                "       {\n" +
                "         \"name\": \"inventory_id\",\n" +
                "         \"cn-name\": \"库存ID\",\n" +
                "         \"data-type\": \"integer\",\n" +
                "         \"is-pk\": \"true\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"唯一标识每个库存项的ID\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"product_id\",\n" +
                "         \"cn-name\": \"产品ID\",\n" +
                "         \"data-type\": \"integer\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"true\",\n" +
                "         \"refer-table\": \"EZ_Product\",\n" +
                "         \"comment\": \"关联到产品表的产品ID\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"quantity\",\n" +
                "         \"cn-name\": \"数量\",\n" +
                "         \"data-type\": \"integer\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"库存中该产品的数量\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"create_time\",\n" +
                "         \"cn-name\": \"创建时间\",\n" +
                "         \"data-type\": \"datetime\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"记录库存项创建的时间\"\n" +
                "       }\n" +
                "     ]\n" +
                "   },\n" +
                "   {\n" +
                "     \"name\": \"EZ_PurchaseOrder\",\n" +
                "     \"cn-name\": \"采购订单表\",\n" +
                "     \"comment\": \"存储所有采购订单的相关信息\",\n" +
                "     \"fields\": [\n" +
                "       {\n" +
                "         \"name\": \"order_id\",\n" +
                "         \"cn-name\": \"订单ID\",\n" +
                "         \"data-type\": \"integer\",\n" +
                "         \"is-pk\": \"true\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"唯一标识每个采购订单的ID\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"supplier_id\",\n" +
                "         \"cn-name\": \"供应商ID\",\n" +
                "         \"data-type\": \"integer\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"true\",\n" +
                "         \"refer-table\": \"EZ_Supplier\",\n" +
                "         \"comment\": \"关联到供应商表的供应商ID\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"total_amount\",\n" +
                "         \"cn-name\": \"总金额\",\n" +
                "         \"data-type\": \"float\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"该采购订单的总金额\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"create_time\",\n" +
                "         \"cn-name\": \"创建时间\",\n" +
                "         \"data-type\": \"datetime\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"记录采购订单创建的时间\"\n" +
                "       }\n" +
                "     ]\n" +
                "   },\n" +
                "   {\n" +
                "     \"name\": \"EZ_PurchaseOrderDetail\",\n" +
                "     \"cn-name\": \"采购订单明细表\",\n" +
                "     \"comment\": \"存储采购订单中每个产品的详细信息\",\n" +
                "     \"fields\": [\n" +
                "       {\n" +
                "         \"name\": \"detail_id\",\n" +
                "         \"cn-name\": \"明细ID\",\n" +
                "         \"data-type\": \"integer\",\n" +
                "         \"is-pk\": \"true\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"唯一标识每个采购订单明细的ID\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"order_id\",\n" +
                "         \"cn-name\": \"订单ID\",\n" +
                "         \"data-type\": \"integer\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"true\",\n" +
                "         \"refer-table\": \"EZ_PurchaseOrder\",\n" +
                "         \"comment\": \"关联到采购订单表的订单ID\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"product_id\",\n" +
                "         \"cn-name\": \"产品ID\",\n" +
                "         \"data-type\": \"integer\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"true\",\n" +
                "         \"refer-table\": \"EZ_Product\",\n" +
                "         \"comment\": \"关联到产品表的产品ID\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"quantity\",\n" +
                "         \"cn-name\": \"数量\",\n" +
                "         \"data-type\": \"integer\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"该采购订单明细中的产品数量\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"price\",\n" +
                "         \"cn-name\": \"单价\",\n" +
                "         \"data-type\": \"float\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"该采购订单明细中的产品单价\"\n" +
                "       },\n" +
                "       {\n" +
                "         \"name\": \"create_time\",\n" +
                "         \"cn-name\": \"创建时间\",\n" +
                "         \"data-type\": \"datetime\",\n" +
                "         \"is-pk\": \"false\",\n" +
                "         \"is-fk\": \"false\",\n" +
                "         \"refer-table\": \"\",\n" +
                "         \"comment\": \"记录采购订单明细创建的时间\"\n" +
                "       }\n" +
                "     ]\n" +
                "   }\n" +
                " ]\n" +
                "}\n" +
                "```\nghhj\nfs";

        // The tables in the sample reference each other by name, which exercises the relation
        // lookup in checkAITableFields.
        List<Map<String,Object>> rtbs=AITableRes2EzJson(res );

        Map<String, Object> resMap = new HashMap<>();
        resMap.put("Tables", rtbs);
        // Wraps the result under a Tables key and prints it as JSON text using json-simple.
        res = JSONObject.toJSONString(resMap);

        System.out.println(res);
    }

    /**
     * Sample run of the field path on an unfenced reply, so extractJsonStr only trims it. Because
     * it carries table-en-name and table-cn-name, the printed list ends with a table entry.
     */
    public static void main(String[] args){
        String res = "{\n" +
                "  \"fields\": [\n" +
                "    {\n" +
                "      \"name\": \"category_id\",\n" +
                "      \"cn-name\": \"产品类别ID\",\n" +
                "      \"data-type\": \"integer\",\n" +
                "      \"is-pk\": \"no\",\n" +
                "      \"is-fk\": \"yes\",\n" +
                "      \"refer-table\": \"categories\",\n" +
                "      \"comment\": \"产品的分类ID，关联到分类表\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"description\",\n" +
                "      \"cn-name\": \"产品描述\",\n" +
                "      \"data-type\": \"string\",\n" +
                "      \"is-pk\": \"no\",\n" +
                "      \"is-fk\": \"no\",\n" +
                "      \"refer-table\": \"\",\n" +
                "      \"comment\": \"对产品进行详细描述\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"created_at\",\n" +
                "      \"cn-name\": \"创建时间\",\n" +
                "      \"data-type\": \"datetime\",\n" +
                "      \"is-pk\": \"no\",\n" +
                "      \"is-fk\": \"no\",\n" +
                "      \"refer-table\": \"\",\n" +
                "      \"comment\": \"记录产品创建的时间\"\n" +
                "    }\n" +
                "  ],\n      \"table-en-name\": \"testout\",\n" +
                "      \"table-cn-name\": \"测试输出表\",\n" +
                "}\n";

        List<Map<String,Object>> rfds=AIFieldRes2EzJson(res );

        Map<String, Object> resMap = new HashMap<>();
        resMap.put("Fields", rfds);
        // The result is printed under a Fields key; a null result from the loaders appears as null
        // in the output text.
        res = JSONObject.toJSONString(resMap);

        System.out.println(res);
    }

}
