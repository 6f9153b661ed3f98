/* Stand-in for the kd.bos host platform: kinds of confirm box. */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
