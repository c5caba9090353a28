/*
 * Declares two string-message methods, which FlutterAppActivity implements.
 */
package com.aldaza.lianliankan;

public interface IShowMessage {
    void onShowMessage(String msg);

    void sendMessage(String msg);
}
