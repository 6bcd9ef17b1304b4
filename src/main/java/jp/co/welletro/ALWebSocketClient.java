/*
 * Forwards Java-WebSocket client events to native callbacks. Each event carries the index given at
 * construction, so native code can tell connections apart. On close the client first removes
 * itself through ALAndroid.RemoveWebSocket, then notifies native code.
 */
package jp.co.welletro;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class ALWebSocketClient extends WebSocketClient{
	public native void ALWebSocketOnStringMessage(int index,String message);
	public native void ALWebSocketOnByteMessage(int index,byte[] bytes);
	public native void ALWebSocketOnOpen(int index);
	public native void ALWebSocketOnClose(int index);
	public native void ALWebSocketOnError(int index);

	protected int _Index;
	public ALWebSocketClient(int index ,URI dst) {
		super(dst);
		_Index = index;
	}
	@Override
	public void onMessage(String message) {
		ALWebSocketOnStringMessage(_Index ,message);
	}

	@Override
	public void onMessage(ByteBuffer buffer) {
		ALWebSocketOnByteMessage(_Index ,buffer.array());
	}

	@Override
	public void onOpen(ServerHandshake hand) {
		ALWebSocketOnOpen(_Index);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		// Deregistration runs before the native close callback.
		ALAndroid.RemoveWebSocket(this);
		ALWebSocketOnClose(_Index);
	}

	@Override
	public void onError(Exception ex) {
		ALWebSocketOnError(_Index);
	}
	public int GetIndex(){
		return _Index;
	}
}
