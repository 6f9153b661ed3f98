/* Stand-in for the kd.bos host platform: what the view is asked to show. */
package kd.bos.form;

public class FormShowParameter {
    private String formId;
    private String caption;
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /** What the runner prints. */
    @Override
    public String toString() {
        return getFormId() + " showType=" + openStyle.getShowType() + (caption == null ? "" : " caption=" + caption);
    }
}
