/* Stand-in for the kd.bos host platform: the card entry of a mobile form; shows and enables fields of one row. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public CardEntry(String key) {
        super(key);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        host.FormView.record(getView(), "visible " + visible + " " + getKey() + "[" + row + "]: " + String.join(",", keys));
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        host.FormView.record(getView(), "enable " + enable + " " + getKey() + "[" + row + "]: " + String.join(",", keys));
    }
}
