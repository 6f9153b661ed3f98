/* Stand-in for the kd.bos host platform: shows a mobile bill. */
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
