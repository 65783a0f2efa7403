// Stand-in for the application platform (kd.bos): form show type.
package kd.bos.form;

/** 显示类型。 */
public enum ShowType {
    Modal
}
