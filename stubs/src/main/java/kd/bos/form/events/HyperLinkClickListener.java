/* Stand-in for the kd.bos host platform: listens to hyperlink clicks of a grid. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
