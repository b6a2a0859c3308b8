/*
 * Parses one HTTP/1.x response from an InputStreamEx in the constructor. It reads the status line,
 * then the headers up to a blank line, then the body. The body is sized by Content-Length or, when
 * that is absent or empty, decoded from chunked transfer encoding. Results are kept in fields and
 * read through the getters. On an IOException only a log line is written, and fields keep what was
 * set before the failure (by default code -1 and an empty body). The stream is closed in the
 * finally block.
 */
package com.ixvano.android.ocsplib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HttpResponseParser {
	private static final String H_LOCATION = "location";
	private static final String H_CONTENT_LENGTH = "content-length";
	private static final String H_TRANSFER_ENC = "transfer-encoding";
	private static final int RESPONSE_BUFFER_SIZE = 8192;
	
	// 一般的なheaderに従う前提
	private static final Pattern HEADER_PARSE_PATTERN = Pattern.compile("^([\\x20-\\x7E]*?):[\t ]*(.*)", Pattern.DOTALL);
	/**
	 * "HTTP/1.1 200 OK" gives version "HTTP/1.1" and code "200". A line with no space after the
	 * three digits does not match.
	 */
	private static final Pattern RESPONSE_PARSE_PATTERN = Pattern.compile("^([\\x20-\\x7E]*?) (\\d{3}) (.*)", Pattern.DOTALL);
	/**
	 * Takes the leading hex digits of a chunk-size line. Whatever follows, such as an extension,
	 * is ignored.
	 */
	private static final Pattern CHUNK_PARSE_PATTERN = Pattern.compile("^([0-9a-fA-F]*)(.*)", Pattern.DOTALL);
	
	
	private final InputStreamEx mIs;
	
	private String mResponseCodeStr = null;
	
	private int mResponseCode = -1;
	
	private byte[] mContentBytes = new byte[0];
	
	/**
	 * Keys are stored lowercased, so a repeated header keeps only its last value.
	 */
	private final LinkedHashMap<String, String> mHeaderMap = new LinkedHashMap<String, String>();
	
	private int read(byte[] b) throws IOException {
		try{
			return mIs.read(b);
		} catch (HttpResponseParserException e) {
		
			
			return 0;
		}
	}

	private int read(byte[] b, int off, int len) throws IOException {
		try{
			return mIs.read(b, off, len);
		} catch (HttpResponseParserException e) {
		
			
			return 0;
		}
	}
	
	public HttpResponseParser(InputStreamEx is) {
		this.mIs = is;
		parse();
	}
	
	private void parse() {
		try {
			//レスポンスコードの取得
			mResponseCodeStr = readAsciiUntilCrlf();  

			mResponseCode = readStatusCodeLine(mResponseCodeStr);

			//ヘッダの取得
			mHeaderMap.putAll(readHeader());
		
			//contentの取得
			String contentLength = mHeaderMap.get(H_CONTENT_LENGTH);
			// With neither Content-Length nor chunked encoding, the body stays empty.
			if(contentLength == null || "".equals(contentLength)){
				String transferEnc = mHeaderMap.get(H_TRANSFER_ENC);
				if(transferEnc != null && "chunked".equals(transferEnc.toLowerCase())){
					mContentBytes = readChunkedContent();
				}
			}
			else{
				int s = Integer.parseInt(contentLength);
				// A zero or negative length also leaves the body empty.
				if(s > 0){
					mContentBytes = readContentBody(s);
				}
			}
		} catch (IOException e) {
			StringBuilder sb = new StringBuilder();
			sb.append("HTTP response:");
			sb.append(mResponseCodeStr);
			LogUtil.d(sb.toString());
			sb = new StringBuilder();
			sb.append("HTTP parse fail:");
			sb.append(e);
			LogUtil.d(sb.toString());
		} finally {
			try {
				if(mIs != null){
					
					mIs.close();
					
				}
			} catch (IOException e) {
				
			}
		}
	}

	/**
	 * Each byte becomes one char. Only CR followed by LF ends a line, and the CR is dropped, so
	 * "200 OK\r\n" gives "200 OK". At end of stream it returns what was read so far, possibly "".
	 */
	private String readAsciiUntilCrlf() throws IOException {
		try{
			StringBuilder sb = new StringBuilder();
			while(true){
				
				int c = mIs.read();
				if(c == '\n' && sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r'){
					sb.deleteCharAt(sb.length() - 1);
					break;
				}
				if(c == -1){
					break;
				}
				sb.append((char) c);
			}
			return new String(sb);
		} catch (HttpResponseParserException e) {
		
			
			return null;
		}
	}
	
	/**
	 * Each size line is hex, so "1a" means 26 bytes. Those bytes are read fully, then the CRLF
	 * after the data is consumed. Decoding stops at size 0 or at an empty line.
	 */
	private byte[] readChunkedContent() throws IOException {
		byte b[];
		int read;
		int contentLength;
		int blockSize;
		String s;
		ByteArrayOutputStream chunkData = new ByteArrayOutputStream();
		b = new byte[RESPONSE_BUFFER_SIZE];
		while(true){
			s = readAsciiUntilCrlf();
			if("".equals(s)){
				break;
			}
			Matcher m = CHUNK_PARSE_PATTERN.matcher(s);
			if(!m.find()){
				continue;
			}
			s = m.group(1);
			blockSize = Integer.parseInt(s, 16);
			if(blockSize <= 0){
				break;
			}
			contentLength = 0;
			while(contentLength < blockSize){
				// 応答が分割受信される場合があるため、Block Sizeまでは全て受信する
				read = read(b, 0, Math.min(b.length, blockSize-contentLength));
				if(read <= 0){
					throw new IOException("Unexpected end of chunked content");
				}
				
				contentLength += read;
				
				LogUtil.d("chunk size =" + blockSize + "[" + s + "]");
				LogUtil.d("read size =" + contentLength);
				
				chunkData.write(b, 0, read);
			}
			readAsciiUntilCrlf();
		}
		{
			mIs.close();
			return chunkData.toByteArray();
		}
	}
	
	private byte[] readContentBody(int contentLength) throws IOException {
		try{
			int read;
			ByteArrayOutputStream responseData = new ByteArrayOutputStream();
			byte b[] = new byte[RESPONSE_BUFFER_SIZE];
			while(true){
				// The loop stops once the collected size equals contentLength, or at end of
				// stream.
				read = read(b);
				if(read < 0){
					break;
				}
				
				responseData.write(b, 0, read);
				if(contentLength == responseData.size()){
					break;
				}
			}
			return responseData.toByteArray();
		} catch (HttpResponseParserException e) {
		
			
			return null;
		}
	}
	
	private Map<String, String> readHeader() throws IOException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		
		while(true){
			String nextLine = readAsciiUntilCrlf();
			// End of stream also returns "", so the header loop ends there as well.
			if(nextLine.length() == 0){
				//空行が来たらヘッダの終端
				break;
			}
			//ヘッダの読み込み
			Matcher headerMatcher = HEADER_PARSE_PATTERN.matcher(nextLine);
			if(headerMatcher.find()){
				headers.put(headerMatcher.group(1).toLowerCase(), headerMatcher.group(2));
			}
			// 一般的なHeaderに従う事を想定しているのでマッチしない場合は無視する
		}
		return headers;
	}

	private int readStatusCodeLine(String s) {
		if(s == null){
			return -1;
		}
		Matcher m = RESPONSE_PARSE_PATTERN.matcher(s);
		if (m.find()) {
			String version = m.group(1).toUpperCase();
			// The version check is case-insensitive because the version was uppercased, and only
			// 1.x passes.
			if(!version.startsWith("HTTP/1.")){
				// 不正なHTTP応答
				return -1;
			}
			return Integer.valueOf(m.group(2));
		}
		return -1;
	}
	
	
	public byte[] getContentBytes() {
		return mContentBytes;
	}
	
	
	/**
	 * Returns the Location header value, or null when the response has none.
	 */
	public String getRedirectURL() {
		try{
			
			return mHeaderMap.get(H_LOCATION);
		} catch (HttpResponseParserException e) {
		
			
			return null;
		}
	}
	
	public int getResponseCode() {
		return mResponseCode;
	}
	
	public String getResponseCodeString(){
		return mResponseCodeStr;
	}
	
}
