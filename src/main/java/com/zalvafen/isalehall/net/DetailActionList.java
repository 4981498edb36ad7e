/*
 * Groups the parts of one action entry of an order detail. DetailData sets Raw to the entry,
 * builds DetailAction and DetailFields from its action and fields objects, and builds a
 * DetailActionForm for each ActionForm element.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONObject;

public class DetailActionList {

    public static class DetailAction {
        public String ID;
        public String SN;
        public String Type;
        public String Status;
        /**
         * Every field, Price included, is kept as a string, so numeric use needs parsing by the
         * caller.
         */
        public String Price;
        public String Remarks;
        public String TypeName;
        public String Background;

        public DetailAction(JSONObject jsobj) {
            ID = jsobj.getString("ID");
            SN = jsobj.getString("SN");
            Type = jsobj.getString("Type");
            Status = jsobj.getString("Status");
            Price = jsobj.getString("Price");
            Remarks = jsobj.getString("Remarks");

            TypeName = jsobj.getString("TypeName");
            Background = jsobj.getString("Background");
        }

    }

    public static class DetailFields {
        public JSONObject raw;

        public DetailFields(JSONObject jsobj) {
            // Only the raw object is kept; lookups of individual fields happen on it directly.
            raw = jsobj;
        }
    }

    public static class DetailActionForm {
        public String type;
        public String label;
        public String key;
        public boolean required;
        public JSONObject raw;


        public DetailActionForm(JSONObject jsobj) {
            type = jsobj.getString("type");
            label = jsobj.getString("label");
            key = jsobj.getString("key");
            // A missing required key reads as false.
            required = jsobj.getBooleanValue("required");
            raw = jsobj;
        }
    }

    public JSONObject Raw;
}
