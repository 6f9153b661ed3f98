/* Stand-in for the kd.bos host platform: the base of bill form plug-ins. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
