/* Stand-in for the kd.bos host platform: the base of mobile bill plug-ins. */
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
