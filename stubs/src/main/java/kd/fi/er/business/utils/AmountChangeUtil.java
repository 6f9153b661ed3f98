/* Stand-in for the host platform's expense-amount helper: computes from the model it is given (tax of a row, entry and head totals). */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class AmountChangeUtil {
    private static BigDecimal dec(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /** Expense row (row of tripentry[parentRow].entryentity): taxamount = entryamount * taxrate / (100 + taxrate), or 0 without tax. */
    public static void updateTaxAmount(IFormView view, int row, int parentRow, boolean hasTax) {
        IDataModel model = view.getModel();
        BigDecimal amount = dec(model.getValue("entryamount", row, parentRow));
        BigDecimal rate = dec(model.getValue("taxrate", row, parentRow));
        BigDecimal tax = hasTax ? amount.multiply(rate).divide(rate.add(BigDecimal.valueOf(100)), 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        model.setValue("taxamount", tax, row, parentRow);
    }

    /** tripentry[parentRow].tripamount = sum of its expense rows' entryamount; head expenseamount = sum of every tripamount. */
    public static void updateTripEntryAndHeadAmount(IFormView view, IDataModel model, int parentRow) {
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        BigDecimal trip = BigDecimal.ZERO;
        for (DynamicObject line : trips.get(parentRow).getDynamicObjectCollection("entryentity")) {
            trip = trip.add(dec(line.get("entryamount")));
        }
        model.setValue("tripamount", trip, parentRow);
        BigDecimal head = BigDecimal.ZERO;
        for (DynamicObject t : trips) {
            head = head.add(dec(t.get("tripamount")));
        }
        model.setValue("expenseamount", head);
    }

    /** A changed original receive amount: the payee row's receiveamount follows it. */
    public static void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        model.setValue("receiveamount", dec(propValue), rowIndex);
    }
}
