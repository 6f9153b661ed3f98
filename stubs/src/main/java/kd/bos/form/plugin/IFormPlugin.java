/* Stand-in for the kd.bos host platform: a form plug-in. */
package kd.bos.form.plugin;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void confirmCallBack(MessageBoxClosedEvent event);
}
