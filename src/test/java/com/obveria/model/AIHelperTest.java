/*
 * Checks how AIHelper turns model replies into CtMetaTable and CtMetaField lists and then into
 * saved maps, pinning the exact keys, codes and order of the output. The steps tested are
 * extractJsonStr on raw text, loadAITables and loadAIFields on JSON, checkAIFieldList and
 * checkAITableFields for type codes and links, and AITableRes2EzJson and AIFieldRes2EzJson for the
 * final maps. The printed samples are read back by capturing System.out.
 */
package com.obveria.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class AIHelperTest {

    @Test
    void fieldReplyBecomesFieldMapsWithTableEntryLast() {
        // A field reply gives one map per field plus a last map built from table-en-name and
        // table-cn-name, hence three entries.
        String res = "{\"fields\":[" +
                "{\"name\":\"id\",\"cn-name\":\"编号\",\"data-type\":\"integer\",\"is-pk\":\"yes\",\"is-fk\":\"no\"}," +
                "{\"name\":\"cat\",\"data-type\":\"string\",\"is-fk\":\"TRUE\",\"refer-table\":\"cats\",\"comment\":\"c\"}]," +
                "\"table-en-name\":\"t\",\"table-cn-name\":\"表\"}";
        List<Map<String, Object>> rs = AIHelper.AIFieldRes2EzJson(res);
        assertEquals(3, rs.size());
        // Keys come out in the order saveToMap puts them, so each map keeps insertion order.
        assertEquals(List.of("Id", "Name", "DisplayName", "DataType", "DataTypeName", "KeyFieldType",
                "RelateTable", "RelateField", "Memo"), new ArrayList<>(rs.get(0).keySet()));
        // The type name integer becomes code 2, and is-pk yes with is-fk no gives key type 2. The
        // converted map then carries a null DataTypeName.
        assertEquals(List.of(1, "id", "编号", 2, 2), List.of(rs.get(0).get("Id"), rs.get(0).get("Name"),
                rs.get(0).get("DisplayName"), rs.get(0).get("DataType"), rs.get(0).get("KeyFieldType")));
        assertNull(rs.get(0).get("DataTypeName"));
        // In the second field, string gives code 1 and is-fk TRUE alone gives key type 1. Nothing
        // fills RelateField for a field reply.
        assertEquals(List.of(2, 1, 1, "cats", "c"), List.of(rs.get(1).get("Id"), rs.get(1).get("DataType"),
                rs.get(1).get("KeyFieldType"), rs.get(1).get("RelateTable"), rs.get(1).get("Memo")));
        assertNull(rs.get(1).get("RelateField"));
        assertEquals(List.of("t", "表"), List.of(rs.get(2).get("Name"), rs.get(2).get("DisplayName")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void tableReplyBecomesTableMapsWithLinksCompleted() {
        // The JSON sits in a fenced block between prose, and the conversion has to cut it out
        // first.
        String res = "Here:\n```json\n{\"tables\":[" +
                "{\"name\":\"T1\",\"cn-name\":\"表一\",\"comment\":\"m\",\"fields\":[" +
                "{\"name\":\"t1_id\",\"data-type\":\"integer\",\"is-pk\":\"true\"}," +
                "{\"name\":\"title\",\"data-type\":\"string\"}]}," +
                "{\"name\":\"T2\",\"fields\":[" +
                "{\"name\":\"t2_id\",\"data-type\":\"integer\",\"is-pk\":\"true\"}," +
                "{\"name\":\"t1_ref\",\"data-type\":\"float\",\"is-fk\":\"true\",\"refer-table\":\"T1\"}]}]}\n```\nDone.";
        List<Map<String, Object>> rs = AIHelper.AITableRes2EzJson(res);
        assertEquals(2, rs.size());
        // Tables are numbered 1, 2 in reply order, like their fields.
        assertEquals(List.of(1, "T1", "表一", "m"), List.of(rs.get(0).get("Id"), rs.get(0).get("Name"),
                rs.get(0).get("DisplayName"), rs.get(0).get("Memo")));
        assertEquals(2, rs.get(1).get("Id"));
        List<Map<String, Object>> fs1 = (List<Map<String, Object>>) rs.get(0).get("MetaFields");
        assertEquals(List.of("t1_id", 1, 2, 2), List.of(fs1.get(0).get("Name"), fs1.get(0).get("Id"),
                fs1.get(0).get("KeyFieldType"), fs1.get(0).get("DataType")));
        assertEquals(List.of("title", 2, 1), List.of(fs1.get(1).get("Name"), fs1.get(1).get("Id"),
                fs1.get(1).get("DataType")));
        Map<String, Object> ref = ((List<Map<String, Object>>) rs.get(1).get("MetaFields")).get(1);
        // float becomes code 3, and T1's primary key t1_id is copied into RelateField because the
        // field is a foreign key naming T1.
        assertEquals(List.of("t1_ref", 3, 1, "T1", "t1_id"), List.of(ref.get("Name"), ref.get("DataType"),
                ref.get("KeyFieldType"), ref.get("RelateTable"), ref.get("RelateField")));
    }

    /**
     * Captures what r prints by swapping System.out for a UTF-8 buffer and restores it in finally
     * even when r throws. It then parses the captured text as one JSON object.
     */
    private static Map<String, Object> printed(Runnable r) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return (Map<String, Object>) new JSONParser().parse(buf.toString(StandardCharsets.UTF_8));
    }

    @Test
    @SuppressWarnings("unchecked")
    void samplesPrintTheirJson() throws Exception {
        // main prints an object whose Fields list has four entries, the last being the table-name
        // entry.
        List<Map<String, Object>> fds = (List<Map<String, Object>>) printed(() -> AIHelper.main(null)).get("Fields");
        assertEquals(4, fds.size());
        assertEquals("测试输出表", fds.get(3).get("DisplayName"));

        List<Map<String, Object>> tbs = (List<Map<String, Object>>) printed(() -> AIHelper.main1(null)).get("Tables");
        // links gathers table.field>RelateField for each field whose link was completed, so the
        // test pins both which foreign keys got linked and their order.
        List<String> ids = new ArrayList<>(), links = new ArrayList<>();
        for (Map<String, Object> tb : tbs) {
            ids.add(tb.get("Id") + " " + tb.get("Name"));
            for (Map<String, Object> f : (List<Map<String, Object>>) tb.get("MetaFields")) {
                if (f.get("RelateField") != null) links.add(tb.get("Name") + "." + f.get("Name") + ">" + f.get("RelateField"));
            }
        }
        assertEquals(List.of("1 EZ_Product", "2 EZ_Supplier", "3 EZ_Inventory", "4 EZ_PurchaseOrder",
                "5 EZ_PurchaseOrderDetail"), ids);
        assertEquals(List.of("EZ_Inventory.product_id>product_id", "EZ_PurchaseOrder.supplier_id>supplier_id",
                "EZ_PurchaseOrderDetail.order_id>order_id", "EZ_PurchaseOrderDetail.product_id>product_id"), links);
    }

    @Test
    void extractJsonStrTakesTheFirstClosedBlock() {
        // Null or blank text gives null.
        assertNull(AIHelper.extractJsonStr(null));
        assertNull(AIHelper.extractJsonStr(" \n "));
        // The text between the first opening fence with a json tag and the next closing fence
        // comes back without its surrounding newlines.
        assertEquals("{\"a\":1}", AIHelper.extractJsonStr("xxx\n```json\n{\"a\":1}\n```\nfs"));
        // Fences may be three single quotes, and the tag matches in any case.
        assertEquals("{}", AIHelper.extractJsonStr("x\n'''JSON\n{}\n'''\ny"));
        // Here no block is cut out, and the text comes back trimmed.
        assertEquals("'''json\n{}\n```", AIHelper.extractJsonStr(" '''json\n{}\n```\n"));
        // With no closing fence, the whole text comes back.
        assertEquals("```json\n{}", AIHelper.extractJsonStr("```json\n{}"));
        // CRLF line ends are handled like LF.
        assertEquals("{}", AIHelper.extractJsonStr("a\r\n```json\r\n{}\r\n```\r\nb"));
        assertEquals("", AIHelper.extractJsonStr("```json\n```"));
    }

    @Test
    void loadReturnsNullWithoutAnObjectOrItems() {
        // Null follows for text with no JSON object, a top-level array, an unclosed fence around
        // the object, and an empty tables or fields list. Both conversions pass that null on.
        assertNull(AIHelper.loadAITables("no json here"));
        assertNull(AIHelper.loadAITables("[{\"tables\":[{}]}]"));
        assertNull(AIHelper.loadAITables("see:\n```json\n{\"tables\":[{}]}"));
        assertNull(AIHelper.loadAITables("{\"tables\":[]}"));
        assertNull(AIHelper.loadAIFields("{\"fields\":[]}"));
        assertNull(AIHelper.AITableRes2EzJson("{}"));
        assertNull(AIHelper.AIFieldRes2EzJson("text"));
    }

    @Test
    void newFieldsAndTableNamesFallBack() {
        // new-fields is read only when fields is empty. With both given, the second map is the
        // table entry, whose Name falls back to table-cn-name when table-en-name is missing.
        List<Map<String, Object>> rs = AIHelper.AIFieldRes2EzJson("{\"fields\":[],\"new-fields\":[{\"name\":\"n\"}]}");
        assertEquals(List.of("n"), List.of(rs.get(0).get("Name")));
        rs = AIHelper.AIFieldRes2EzJson("{\"fields\":[{\"name\":\"f\"}],\"new-fields\":[{\"name\":\"n\"}],\"table-cn-name\":\"表\"}");
        assertEquals(List.of("f", "表", "表"), List.of(rs.get(0).get("Name"), rs.get(1).get("Name"), rs.get(1).get("DisplayName")));
    }

    @Test
    void typeNamesMatchExactlyAndKnownCodesStay() {
        // DateTime matches no type name and keeps code 0 with its name, while a field given code 3
        // beforehand is left as it is.
        List<CtMetaField> fs = AIHelper.loadAIFields("{\"fields\":[{\"data-type\":\"DateTime\"},{\"data-type\":\"string\"}]}");
        fs.get(1).setDataType(3);
        AIHelper.checkAIFieldList(fs);
        assertEquals(List.of(0, "DateTime", 3, "string"), List.of(fs.get(0).getDataType(), fs.get(0).getDataTypeName(),
                fs.get(1).getDataType(), fs.get(1).getDataTypeName()));
    }

    @Test
    void linksAreCompletedOnlyForForeignKeysWithATargetTable() {
        // The first table has no name and no fields, A's primary key a_id is its second field, and
        // C has no primary key.
        List<CtMetaTable> tbs = AIHelper.loadAITables("{\"tables\":[{}," +
                "{\"name\":\"A\",\"fields\":[{\"name\":\"x\"},{\"name\":\"a_id\",\"is-pk\":\"yes\"}]}," +
                "{\"name\":\"B\",\"fields\":[" +
                "{\"name\":\"pk\",\"is-pk\":\"true\",\"refer-table\":\"a\"}," +
                "{\"name\":\"fk\",\"is-fk\":\"true\",\"refer-table\":\"a\"}," +
                "{\"name\":\"both\",\"is-pk\":\"true\",\"is-fk\":\"true\",\"refer-table\":\"A\"}," +
                "{\"name\":\"missing\",\"is-fk\":\"true\",\"refer-table\":\"Z\"}," +
                "{\"name\":\"nopk\",\"is-fk\":\"true\",\"refer-table\":\"C\"}," +
                "{\"name\":\"given\",\"is-fk\":\"true\",\"refer-table\":\"A\"}," +
                "{\"name\":\"blank\",\"is-fk\":\"true\",\"refer-table\":\" \"}]}," +
                "{\"name\":\"C\",\"fields\":[{\"name\":\"c\"}]}]}");
        List<CtMetaField> fs = tbs.get(2).getMetaFields();
        fs.get(5).relateField = "kept";
        // Two links get filled: fk, whose refer-table a matches A in any case, and both, whose key
        // type 3 counts as a foreign key. pk is not a foreign key, Z is absent, C lacks a primary
        // key, given already had a value, and blank names no table.
        assertEquals(2, AIHelper.checkAITableFields(tbs));
        List<String> got = new ArrayList<>();
        for (CtMetaField f : fs) got.add(f.relateField);
        assertEquals(java.util.Arrays.asList(null, "a_id", "a_id", null, null, "kept", null), got);
        // Lookup ignores case, and a null name finds nothing.
        assertSame(tbs.get(1), AIHelper.findTableByName(tbs, "a"));
        assertNull(AIHelper.findTableByName(tbs, null));
    }
}
