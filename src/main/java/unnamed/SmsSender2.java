package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import screen.GameMIDlet;

public final class SmsSender2 {
    private String payload;

    /**
     *  发送端口 号码 
     */
    private String address;

    /**
     *  单例模式 
     */
    private static SmsSender2 instance;

    private String[][] templates;

    /**
     *  句柄 
     */
    private MessageConnection connection;

    private SmsSender2(GameMIDlet midlet) {
        String[] base = { "04", "06", "15"

        , "01", "02", "03" };

        // 保存代码表数组
        templates = new String[][] { { "01" }, { "02" }, { "03" }, { "04" }, { "05" }, { "06" } };

        SmsSender2.instance = this;
    }

    public static SmsSender2 getInstance(GameMIDlet midlet) {
        if (instance == null) {
            instance = new SmsSender2(midlet);
        }
        return instance;
    }

    public final boolean sendSms(int item, int times, int flag) {
        connection = null;
        try {
            // The same URL is used both to open the connection and as the message's destination
            // address.
            String sAddress = "sms://" + address;
            // 打开链接
            connection = (MessageConnection) Connector.open(sAddress);
            // 定义数据
            TextMessage text = (TextMessage) connection.newMessage(
                    MessageConnection.TEXT_MESSAGE);
            // 设置地址
            text.setAddress(sAddress);
            // 设置内容
            text.setPayloadText(payload);
            // numberOfSegments reports how many SMS segments the message would use. A count of
            // zero or less stops the method before send.
            int i = connection.numberOfSegments(text);
            if (i <= 0) {
                return false;
            }
            // 进行发送
            connection.send(text);
            connection.close();
        } catch (Exception e) {
            // 关闭链接
            if (connection != null) {
                try {
                    // On failure the connection is closed if it was opened, and any error from
                    // close is swallowed so the result is still false.
                    connection.close();
                } catch (Exception ex) {
                }
            }
            return false;
        }
        return true;
    }
}
