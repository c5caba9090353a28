/*
 * VncCanvasActivity pads VncCanvas by the height and shows or hides FunctionKey's bar.
 */
package aldaza.com.util;

/**
 * 功能键盘通知远程界面：面板高度变化、键盘栏显示或隐藏
 */
public interface OclickVnc {
    void setHeight(int height);

    void offKey(boolean off);
}
