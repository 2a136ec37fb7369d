/*
 * Runnable that sends one text message through a MessageConnection and reports the outcome to its
 * BillingManager. In debug mode it logs the intended address and content, then sends to the
 * manager's service number instead. The content is checked against a set of punctuation before
 * sending. On success it records the send time, calls the listener's onStart and sets send state
 * 1. On an exception it calls onStop and sets send state 2, and the connection is closed in every
 * case.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender implements Runnable{
	
	private final BillingManager owner;
	
	private final String address;
	
	private final String content;
	
	SmsSender(BillingManager when,String where,String why) {
		super();
		this.owner = when;
		this.address = where;
		this.content = why;
	}

	public void run() {
		if(owner.debug){//调试模式下发往服务号码
			
			ConsolePanel . log (
					"现在假发的地址是：" + owner . serviceNumber);
			ConsolePanel . log (
					"真发的地址应该是: " + address + " 发送内容=：" + content);
		}
		
 		MessageConnection c = null;
		try {
			String fullAddr=owner.debug?"sms://"+owner.serviceNumber:"sms://" + address;
			c = (MessageConnection) Connector.open(fullAddr);
			TextMessage txtMessage = (TextMessage)c.newMessage(MessageConnection.TEXT_MESSAGE);
			// A match on any of these full-width or ASCII symbols sets send state 2 and returns
			// without calling the listener; the finally block still closes the opened connection.
			if (content.indexOf("，") != -1 ||
                                content.indexOf(",") != -1 ||
                                content.indexOf("@") != -1 ||
                                content.indexOf("$") != -1 ||
                                content.indexOf(".") != -1 ||
                                content.indexOf("。") != -1 ||
                                content.indexOf("^") != -1 ||
                                content.indexOf("%") != -1 ||
                                content.indexOf("&") != -1 ||
                                content.indexOf("*") != -1 ||
                                content.indexOf("(") != -1 ||
                                content.indexOf(")") != -1 ||
                                content.indexOf("-") != -1 ||
                                content.indexOf("+") != -1 ||
                                content.indexOf("|") != -1) {
                             System.out.println("订单中出现特殊符号，不合法");
                             BillingManager.forwardSendState(owner, (byte)2);
                             return;
                      }
			txtMessage.setPayloadText(content);
			c.send(txtMessage);
			// Reached only if send returned without throwing, so the recorded time and state 1
			// mark a completed send.
			BillingManager.forwardLastSendTime(owner, System.currentTimeMillis());
			if(BillingManager.getListenerOf(owner) != null)
				BillingManager.getListenerOf(owner).onStart();
			BillingManager.forwardSendState(owner, (byte)1);
		} catch (Exception e) {
			if(BillingManager.getListenerOf(owner) != null)
				BillingManager.getListenerOf(owner).onStop();
			BillingManager.forwardSendState(owner, (byte)2);
			e.printStackTrace();
		} finally{
			// Closing runs on success, rejection and failure alike; a failing close is only
			// printed, so it cannot override the state already reported.
			System.out.println("finally");
			try {
				if(c != null)
					c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

}
