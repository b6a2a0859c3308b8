/*
 * Wraps a socket channel in a blocking InputStream. A selector waits for readability with a
 * timeout, update() appends what arrives to a 4 KB array, and the read methods and readLine()
 * consume bytes from buf_pos up to buf_len. The array is refilled only after its buffered bytes
 * are consumed. End of stream is latched in endStream so that later reads return -1.
 */
package com.ixvano.android.ocsplib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class InputStreamEx extends InputStream {
	
	private static final int BUF_SIZE = 4 * 1024;	// 4KB
	
	private byte[] buf = new byte[BUF_SIZE];
	/**
	 * Unread bytes are buf[buf_pos..buf_len); buf_pos is the next byte to hand out and buf_len the
	 * end of valid data.
	 */
	private int buf_len = 0;
	private int buf_pos = 0;
	/**
	 * Set when the channel read returns -1; after that update() returns at once, so size() stays 0
	 * once the buffer drains.
	 */
	private boolean endStream = false;
	private SocketChannel sch;
	private Selector selector;

	public InputStreamEx(SocketChannel sch) throws IOException {
		this.sch = sch;

		try {
			this.selector = Selector.open();
			// Registering a blocking channel throws IllegalBlockingModeException, which this catch
			// does not handle, so the channel must already be non-blocking.
			this.sch.register(this.selector, SelectionKey.OP_READ);
		} catch(IOException e) {
			LogUtil.d("Failed to create InputStream.");
			if (this.selector != null) {
				this.selector.close();
			}
			throw new IOException("Failed to create InputStream.");
		}
	}

	private void clearBuffer() {
		try {
			buf_pos = 0;
			buf_len = 0;
		} catch (RuntimeException e) {
		}
	}

	private void update() throws IOException {

		if(endStream) {
			return;
		}

		// バッファを読み切った場合はクリアする
		if(buf_pos == BUF_SIZE) {
			this.clearBuffer();
		}

		// The receive buffer is sized to the free tail of buf so the copy below cannot overflow;
		// with buf_len 1000 it holds 3096 bytes.
		ByteBuffer recvBuffer = ByteBuffer.allocate(this.remain());

		for(;;) {
			if (endStream) {
				return;
			}
			// イベント待ち
			this.selector.select(OcspUtil.getReadTimeout());
			// イベントキーノ集合
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();

			// An empty selected-key set after select() is reported as a timeout.
			if (!it.hasNext()) {
				LogUtil.d("read() failed. Because, timeout.");
				throw new IOException("read() failed. Because, timeout.");
			}
			if (Thread.interrupted()) {
				LogUtil.d("read() failed. Because, interrupted.");
				throw new IOException("read() failed. Because, interrupted.");
			}
			SelectionKey key = (SelectionKey)it.next();
			it.remove();
			// 読み込み可能
			if (key.isReadable()) {
				int fetchSize;
				((Buffer) recvBuffer).clear();
				fetchSize = sch.read(recvBuffer);
				// A read of 0 bytes falls through, and the loop selects again.
				if (fetchSize > 0) {
					System.arraycopy(recvBuffer.array(), 0, buf, buf_len, fetchSize);
					buf_len += fetchSize;
					break;
				} else if (-1 == fetchSize) {
					// ストリーム終端
					endStream = true;
					break;
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		LogUtil.d("Close to InputStream.");
		super.close();
		// Closing the selector deregisters the channel, but this method never closes the channel
		// itself.
		if (this.selector != null) {
			this.selector.close();
		}
	}

	public String readLine() throws IOException {

		StringBuilder line = new StringBuilder();
		String str;

		do
		{
			String strTmp;
			// 改行までバッファを検索する
			int found = buf_pos;
			// The search stops before buf_len - 1 so that buf[i+1] stays in range; with "AB\r\nC"
			// at buf_pos 0 it finds i = 2, returns "AB" and leaves buf_pos at 4.
			for(int i = buf_pos; i < buf_len - 1; i++) {
				if(13 == buf[i] && 10 == buf[i+1]) {
					found = i;
					strTmp = new String(buf, buf_pos, found - buf_pos);
					buf_pos = found + 2;
					return line.append(strTmp).toString();
				}
			}
			strTmp = new String(buf, buf_pos, buf_len - buf_pos);
			line = line.append(strTmp);

			// 読み込み済みのバッファをクリア
			this.clearBuffer();
			// 次のデータを読み込む
			this.update();
			// update() returns only after new data or end of stream, so an empty buffer here means
			// the peer closed, and the partial line is returned.
			if(0 == size()) {
				// 読込不可能（終端）
				str = line.toString();
				break;
			}
			// A CR that ended the previous read and the LF that starts this one end the line.
			if(line.length() > 0 && '\r' == line.charAt(line.length() - 1) && 10 == buf[buf_pos]) {
				buf_pos++;
				return line.substring(0, line.length() - 1);
			}
		} while(true);

		return str;
	}

	public int remain() {

		try {
			return BUF_SIZE - buf_len;
		} catch (RuntimeException e) {
			return 0;
		}
	}
	
	public int size() {
		try {
			int size = buf_len - buf_pos;
			if (size <= 0) {
				return 0;
			}
			return buf_len - buf_pos;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	@Override
	public int read() throws IOException {
		try {
			// バッファに未読データがある場合
			if (size() > 0) {
				// Masking maps the byte to 0..255, so a data byte never equals the -1 end marker.
				return buf[buf_pos++] & 0xFF;
			}

			// バッファに読み込む
			update();

			if(0 == size()) {
				return endStream ? -1 : 0;
			}

			return buf[buf_pos++] & 0xFF;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	@Override
	public int read(byte buffer[]) throws IOException {

		if (size() > 0) {

			// 未読のバイト配列をコピー
			int size = Math.min(size(), buffer.length);
			System.arraycopy(buf, buf_pos, buffer, 0, size);
			buf_pos += size;
			return size;
		}
			
		// Each call fills at most once, so it may return fewer bytes than were requested.
		update();

		if (size() == 0)
		{
			return endStream ? -1 : 0;
		}
		int size = Math.min(size(), buffer.length);
		System.arraycopy(buf, buf_pos, buffer, 0, size);
		buf_pos += size;
		return size;
	}

	@Override
	public int read(byte[] buffer, int ofs, int len) throws IOException {

		if (size() > 0) {

			// 未読のバイト配列をコピー
			int size = Math.min(size(), len);
			System.arraycopy(buf, buf_pos, buffer, ofs, size);
			buf_pos += size;
			return size;
		}
			
		update();

		if (size() == 0)
		{
			return endStream ? -1 : 0;
		}
		int size = Math.min(size(), len);
		System.arraycopy(buf, buf_pos, buffer, ofs, size);
		buf_pos += size;
		return size;
	}
	
}
