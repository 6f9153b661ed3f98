/* Stand-in for the kd.bos host platform: marks an extension plug-in. */
package kd.sdk.plugin;

public interface Plugin {
}
