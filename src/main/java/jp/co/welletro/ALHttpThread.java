/*
 * Worker thread that performs one HTTP GET or POST per semaphore permit and passes the result to
 * native callbacks keyed by its index. Callers set the URL, header and body, and then StartGet or
 * StartPost releases a permit. The woken loop then sends the request and reports the status code.
 * It then reports either the total size, the body chunks and a final zero-length chunk, or an
 * error code.
 */
package jp.co.welletro;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Thread class for HTTP.
 */
public class ALHttpThread extends Thread {

	protected int _Index;
	protected String _Url;
	protected byte[] _Header = null;
	protected byte[] _Body = null;
	/**
	 * Starts with no permits, so the thread started in the constructor blocks until the first
	 * Start call.
	 */
	protected final Semaphore _Sema = new Semaphore(0);
	protected boolean _TerminateFlag;
	protected boolean _UsePost;

	public ALHttpThread(int index) {
		_Index = index;
		start();
	}

	public void SetUrl(String url) {
		_Url = url;
	}

	public String GetUrl() {
		return _Url;
	}

	public void SetBody(byte[] body) {
		_Body = body;
	}

	public void SetHeader(byte[] header) {
		_Header = header;
	}

	public void SetPost(boolean isPost) {
		_UsePost = isPost;
	}

	public void Terminate() {
		_TerminateFlag = true;
	}

	public void StartGet() {
		SetPost(false);
		_Sema.release();
	}

	public void StartPost() {
		SetPost(true);
		_Sema.release();
	}

	public byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		for (;;) {
			int rsize = in.read(b);
			if (rsize < 0)
				break;

			out.write(b, 0, rsize);
		}
		return out.toByteArray();
	}

	@Override
	public void run() {
		byte buf[] = new byte[16384];
		// The flag is read once per pass, before the wait, so Terminate takes effect only after
		// the thread is woken again and finishes that request.
		while (_TerminateFlag == false) {
			try {
				_Sema.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			HttpURLConnection http = null;
			InputStream is = null;
			try {
				URL url = new URL(_Url);
				http = (HttpURLConnection) url.openConnection();
				if (_UsePost == true) {
					// Chunked mode is for the request body, so only POSTs set it; a GET in streaming
					// mode fails on Java's HttpURLConnection.
					http.setChunkedStreamingMode(0);
					http.setRequestMethod("POST");
					http.setDoOutput(true);
					if (_Header != null) {
						String strHeader = new String(_Header, "UTF-8");
						// Header bytes are UTF-8 lines split on CRLF, each in the form "Name:
						// value". A line without ": " throws, and the catch below reports it as
						// -10.
						String[] headers = strHeader.split("\r\n");
						for (int i=0; i<headers.length; i++) {
							String[] headerfield = headers[i].split(": ");
							http.setRequestProperty(headerfield[0], headerfield[1]);
						}
					}
					if (_Body != null) {
						http.setDoOutput(true);
						OutputStream out = http.getOutputStream();
						out.write(_Body);
					}
				}
				http.connect();

				is = http.getInputStream();

				int code = http.getResponseCode();
				ALSetStatusCode(_Index, code);

				if (code == 200) {
					int sumdownSize = 0;
					int contentLen = -1;
					for( Map.Entry<String, List<String>> e : http.getHeaderFields().entrySet() ) {
						if( e.getKey()==null )continue;
						// A custom metadata header, matched case-insensitively, takes precedence
						// over Content-Length.
						if( e.getKey().equalsIgnoreCase("x-amz-meta-dragondisk-content-length")){
							contentLen = Integer.parseInt(e.getValue().get(0));
						}
					}
					if( contentLen == -1 ) contentLen = http.getContentLength();
					
					if( contentLen != -1 ) {
						ALGetSize(_Index, contentLen);
	
						// buf is reused for every chunk, so the bytes passed to ALReadBody are
						// overwritten by the next read. For example, 40000 bytes may arrive as
						// 16384, 16384 and 7232.
						for( ;; ) {
							int readsize = is.read(buf);
							if (readsize > 0) {
								ALReadBody(_Index, buf, readsize);
								sumdownSize += readsize;
							}
							else break;
						}
					} else {
						// When the length is unknown, the whole body is buffered and delivered in
						// one chunk, so the sizes always match below.
						byte[] buff = readAll(is);
						contentLen = buff.length;
						sumdownSize = buff.length;
						
						ALGetSize(_Index, contentLen);
						ALReadBody(_Index, buff, buff.length);
					}

					// A zero-length ALReadBody marks success, while -1 reports a byte count that
					// differs from the announced length.
					if( sumdownSize != contentLen ) 
						ALRaiseError(_Index, -1);
					else
						ALReadBody(_Index, buf, 0);
				} else {
					ALRaiseError(_Index, code);
				}
			} catch( Exception e ) {
				Log.e( "Welletro", "ALHttpThreadError", e );
				ALRaiseError(_Index, -10);
			} finally {
				// The stream is closed and the request's connection let go on every path.
				try { if (is != null) is.close(); } catch (IOException e) { }
				if (http != null) http.disconnect();
			}
		}
	}

	public native void ALRaiseError(int index, int code);

	public native void ALGetSize(int index, int size);

	public native void ALSetStatusCode(int index, int code);

	public native void ALReadBody(int index, byte[] bytes, int size);
}
