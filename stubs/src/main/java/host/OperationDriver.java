/* Part of the host runner: runs an operation on bills of the store, calling the operation plug-in's hooks in the host's order. */
package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationDriver implements Run.Driver {

    @Override
    public void drive(JSONObject spec, Object p) {
        AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) p;
        String entity = spec.getString("entity");
        String op = spec.getString("operation");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        OperationResult result = new OperationResult();
        plugin.setContext(type, result);
        plugin.initialize(new InitOperationArgs(op));
        plugin.onPreparePropertys(new PreparePropertysEventArgs());

        JSONArray ids = spec.getJSONArray("bills");
        QFilter[] filters = ids == null ? null : new QFilter[]{new QFilter("id", "in", new ArrayList<>(ids))};
        List<DynamicObject> bills = Store.select(entity, filters);
        Run.println("operation " + op + " on " + entity + ": " + names(bills));

        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugin.onAddValidators(validators);
        for (AbstractValidator v : validators.getValidators()) {
            ExtendedDataEntity[] rows = new ExtendedDataEntity[bills.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new ExtendedDataEntity(bills.get(i), i);
            }
            v.initialize(entity, op, new ValidateContext(type), rows);
            v.validate();
            List<DynamicObject> failed = new ArrayList<>();
            for (ValidationErrorInfo err : v.getErrors()) {
                DynamicObject bill = bills.get(err.getDataEntityIndex());
                Run.println("validator error: " + name(bill) + ": " + err.getMessage());
                result.addErrorInfo(err);
                failed.add(bill);
            }
            bills.removeAll(failed);
        }
        if (bills.isEmpty()) {
            Run.println("operation stopped: no bill left");
            return;
        }

        BeforeOperationArgs before = new BeforeOperationArgs(op, bills.toArray(new DynamicObject[0]));
        plugin.beforeExecuteOperationTransaction(before);
        if (before.isCancel()) {
            Run.println("operation cancelled");
            return;
        }
        int shown = result.getAllErrorOrValidateInfo().size();
        DynamicObject[] done;
        try (TXHandle tx = new TXHandle()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(op, before.getDataEntities());
                plugin.beginOperationTransaction(begin);
                done = begin.getDataEntities();
                if (done.length > 0) {
                    OperationResult own = OperationServiceHelper.executeOperate(op, entity, done, OperateOption.create());
                    own.getAllErrorOrValidateInfo().forEach(result::addErrorInfo);
                }
            } catch (RuntimeException | Error ex) {
                tx.markRollback();
                throw ex;
            }
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo().subList(shown, result.getAllErrorOrValidateInfo().size())) {
            Run.println("operation error: " + info.getMessage());
        }
        // The platform also calls the plug-in's endOperationTransaction inside the transaction
        // after the save, and its rollbackOperation when the transaction rolls back; this driver
        // calls neither, going from beginOperationTransaction straight to
        // afterExecuteOperationTransaction.
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(op, done));
        Run.println("operation done: " + names(List.of(done)));
    }

    private static String names(List<DynamicObject> bills) {
        List<String> names = new ArrayList<>();
        bills.forEach(b -> names.add(name(b)));
        return names.toString();
    }

    private static String name(DynamicObject bill) {
        Object no = bill.get("billno");
        return no != null ? no.toString() : String.valueOf(bill.getPkValue());
    }
}
