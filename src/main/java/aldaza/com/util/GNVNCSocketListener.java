/*
 * VncCanvasActivity implements these: a port starts RFB, disconnect stops it, close finishes.
 */
package aldaza.com.util;

/**
 * 聊天界面通知远程界面VNC通道的变化
 */
public interface GNVNCSocketListener {
    void OnVNCConnect(int servicePort);

    void OnVNCDisconnect();

    void OnVNCClose();
}
