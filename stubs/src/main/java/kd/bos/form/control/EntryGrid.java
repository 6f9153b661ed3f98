/* Stand-in for the kd.bos host platform: the grid of an entry: selected rows and hyperlink listeners. */
package kd.bos.form.control;

import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }
}
