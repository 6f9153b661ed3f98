/* Stand-in for the kd.bos host platform: the answer to a message box. */
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel, OK
}
