/* Part of the host runner: a mobile form, driven as a form whose entries are card entries. */
package host;

public class MobileDriver extends FormDriver {
    @Override
    protected boolean mobile() {
        return true;
    }
}
