/* Stand-in for the kd.bos host platform: how grave a validation message is. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
