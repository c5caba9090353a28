/*
 * Checks the static label-to-keysym lookups of the function key panel and the alphanumeric panel.
 */
package aldaza.osp.androidVNC;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FunctionKeyAdapterTest {
    // 面板上的键名对应的 X11 keysym
    @Test
    public void labelsMapToX11Keysyms() {
        String[] labels = {"F1", "F12", "PrtSc", "ScrLk", "Pause", "Ins", "Home", "PgUp", "Del", "End", "PgDn", "Esc", "Tab",
                "上", "下", "左", "右", "Ctrl", "Shift", "Alt", "C", "F4"};
        int[] keysyms = {0xffbe, 0xffc9, 0xff61, 0xff14, 0xff13, 0xff63, 0xff50, 0xff55, 0xffff, 0xff57, 0xff56, 0xff1b, 0xff09,
                0xff52, 0xff54, 0xff51, 0xff53, 0xffe3, 0xffe1, 0xffe9, 'c', 0xffc1};
        for (int i = 0; i < labels.length; i++) {
            // The label is the failure message, so a failure names the key that maps wrong.
            assertEquals(labels[i], keysyms[i], FunctionKeyAdapter.getKeysym(labels[i]));
        }
        // 字母数字面板：Del 是退格
        assertEquals(0x20, CustomKeyAdapter.getKeysym("空格"));
        // Unlike Del on the function panel (0xffff), this panel sends 0xff08.
        assertEquals(0xff08, CustomKeyAdapter.getKeysym("Del"));
        // Letters keep their case, and digits map to their own character code.
        assertEquals('q', CustomKeyAdapter.getKeysym("q"));
        assertEquals('Q', CustomKeyAdapter.getKeysym("Q"));
        assertEquals('7', CustomKeyAdapter.getKeysym("7"));
    }
}
