/* Stand-in for the kd.bos host platform: coding rules from the store's bos_coderule rows (bizobject, number, prefix, length, serial = last serial used). */
package kd.bos.servicehelper.coderule;

import java.util.List;

import host.Store;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    /** The entity's coding rule, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataObject, String orgId) {
        List<DynamicObject> rules = Store.select("bos_coderule", new QFilter[]{new QFilter("bizobject", "=", entityNumber)});
        if (rules.isEmpty()) {
            return null;
        }
        DynamicObject rule = rules.get(0);
        CodeRuleInfo info = new CodeRuleInfo();
        info.setId(rule.getPkValue());
        info.setPrefix(rule.getString("prefix") == null ? "" : rule.getString("prefix"));
        info.setLength(rule.get("length") == null ? 4 : rule.getInt("length"));
        return info;
    }

    /** The next number of the rule: its prefix and the next serial, zero-padded; the rule keeps the serial. Null without a rule. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataObject) {
        if (codeRule == null) {
            return null;
        }
        DynamicObject rule = Store.find("bos_coderule", codeRule.getId());
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        Store.save(rule);
        return codeRule.getPrefix() + String.format("%0" + codeRule.getLength() + "d", serial);
    }
}
