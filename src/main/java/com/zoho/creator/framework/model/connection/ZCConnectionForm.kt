/*
 * Turns a connection form's entered values into what gets sent: a JSON submit body, with passwords
 * RSA-encrypted using the form's modulus and exponent, and name-value parameters for the fields
 * another field's lookup filter depends on. getJsonStringForSubmit walks zcFields in order;
 * getDependentFieldsValuesAsParams resolves names through fieldHashMap and passes each hit to
 * addFieldValueInParam. fieldHashMap, modulus and exponent are not filled here, so callers set
 * them before these methods run.
 */
package com.zoho.creator.framework.model.connection

import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.CryptoUtil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ZCConnectionForm(val zcFields: ArrayList<ZCField>) {
    /**
     * Looked up by the names getLookupFilterFields returns; a name missing from it is skipped
     * without notice.
     */
    var fieldHashMap: HashMap<String, ZCField> = HashMap<String, ZCField>();
    var modulus: String = ""
    var exponent: String = ""

    /**
     * Builds {"data": {fieldName: value, ...}} from fields that have a record value; a field whose
     * recordValue is null is left out entirely.
     */
    fun getJsonStringForSubmit(zcCallback: String?): String {
        var zcju: JSONObject = JSONObject();
        var dataJSON: JSONObject = JSONObject();
        for (cur_field: ZCField in zcFields) {
            var cur_field_zcrv: ZCRecordValue? = cur_field.recordValue;
            if (cur_field_zcrv != null) {
                // Starts as an empty string, so an empty text or password value, or a single
                // choice with nothing selected, is still sent as "".
                var cur_field_ju_value: Any? = "";
                if (ZCFieldType.isMultiChoiceField(cur_field.type)) {
                    var field_choices = cur_field_zcrv.choiceValues;
                    var json_array = JSONArray();
                    // A multi-choice field always sends an array of choice keys, empty when
                    // nothing is picked; keys a and b give ["a","b"].
                    cur_field_ju_value = json_array;
                    if(field_choices.size != 0) {
                        for (k in 0 until field_choices.size) {
                            json_array.put(field_choices.get(k).key);
                        }
                    }
                } else if (ZCFieldType.isSingleChoiceField(cur_field.type)) {
                    if (cur_field_zcrv.choiceValue != null) {
                        // The other-choice key sends the typed text; fields with no external type
                        // and Users-module fields send the key; other external fields send the
                        // choice's value instead.
                        cur_field_ju_value = if(cur_field_zcrv.choiceValue!!.key==ZCRecordValue.allowOtherChoiceKey){
                            cur_field_zcrv.otherChoiceValue
                        } else if(cur_field.externalFieldType==""){
                            cur_field_zcrv.choiceValue!!.key
                        } else if(cur_field.moduleType.equals("Users",true)){
                            cur_field_zcrv.choiceValue!!.key
                        } else
                        {
                            cur_field_zcrv.choiceValue!!.value
                        }
                    }
                } else if(cur_field.type==ZCFieldType.PASSWORD){
                    var zcrv_value_exists: Boolean = if (cur_field_zcrv.value.length > 0) true else false;
                    if(zcrv_value_exists){
                        // Passwords are sent RSA-encrypted with the form's public key
                        cur_field_ju_value = CryptoUtil.getRSAEncryptedString(cur_field_zcrv.value,modulus,exponent)
                    }
                } else {
                    var zcrv_value_exists: Boolean = if (cur_field_zcrv.value.length > 0) true else false;
                    if(zcrv_value_exists){
                        cur_field_ju_value = cur_field_zcrv.value;
                    }
                }
                // Only non-null values are put, and a JSONException drops just that one field
                // silently.
                if (cur_field_ju_value != null) {
                    try {
                        dataJSON?.put(cur_field.fieldName, cur_field_ju_value);
                    } catch (e: JSONException) {
                    }
                }
            }
        }
        // The callback string is parsed as a JSON object under "zc_callback"; if it does not
        // parse, it is dropped without error.
        if (zcCallback != null) {
            try {
                dataJSON.put("zc_callback", JSONObject(zcCallback));
            } catch (e: JSONException) {
            }
        }
        zcju?.put("data", dataJSON);
        return zcju.toString();
    }

    /**
     * Returns an empty list for a null field; otherwise one pair per lookup filter dependency that
     * is in fieldHashMap and has a record value, in the filter's order.
     */
    fun getDependentFieldsValuesAsParams(zcFieldCurrent: ZCField?): List<BasicNameValuePair> {
        var list: ArrayList<BasicNameValuePair> = ArrayList<BasicNameValuePair>();
        if (zcFieldCurrent != null) {
            var dpts = zcFieldCurrent.getLookupFilterFields();
            for (cdpt: String in dpts) {
                var cdpts = fieldHashMap.get(cdpt);
                if (cdpts != null) {
                    var cdptsRValue = cdpts.recordValue;
                    if (cdptsRValue != null) {
                        addFieldValueInParam(cdpts, cdptsRValue, list);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Unlike the submit body, a single choice here always sends its key, or the typed text for the
     * other-choice key, and an unselected single choice sends "".
     */
    fun addFieldValueInParam(zcfield: ZCField, zcRecordValue: ZCRecordValue, list: MutableList<BasicNameValuePair>) {
        if (ZCFieldType.isMultiChoiceField(zcfield.type)) {
            var field_choices = zcRecordValue.choiceValues;
            if(field_choices.size != 0 && !field_choices.get(0).equals("")) {
                var sendingValue: String = ""
                // Joins keys with commas, so keys x, y and z give "x,y,z"; nothing is added when
                // no choice is picked.
                for (k in 0 until field_choices.size) {
                    if (sendingValue.isEmpty()) {
                        sendingValue = field_choices.get(k).key;
                    } else {
                        sendingValue += "," + field_choices.get(k).key
                    }
                }
                list.add(BasicNameValuePair(zcfield.getFieldName(), sendingValue));
            }
        } else if (ZCFieldType.isSingleChoiceField(zcfield.type)) {
            if (zcRecordValue.choiceValue != null) {
                list.add(BasicNameValuePair(zcfield.getFieldName(), if(zcRecordValue.choiceValue!!.key==ZCRecordValue.allowOtherChoiceKey){
                    zcRecordValue.otherChoiceValue
                } else zcRecordValue.choiceValue!!.key));
            }else {
                list.add(BasicNameValuePair(zcfield.getFieldName(), ""));
            }
        } else {
            list.add(BasicNameValuePair(zcfield.getFieldName(), zcRecordValue.value));
        }
    }
}
