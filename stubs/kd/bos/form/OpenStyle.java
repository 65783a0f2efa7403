// Stand-in for the application platform (kd.bos): how a form is opened.
package kd.bos.form;

/** 打开方式。 */
public class OpenStyle {

    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
