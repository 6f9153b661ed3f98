/* Stand-in for the kd.bos host platform: shows a bill (by primary key). */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return super.toString() + " pk=" + pkId;
    }
}
