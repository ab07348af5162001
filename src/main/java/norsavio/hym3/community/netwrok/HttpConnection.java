/*
 * Sends HTTP POST requests on new background threads and reports each outcome to an Android
 * Handler as a Message, with the response text or a Korean error string in its obj. Three methods
 * stream a multipart/form-data body made of one text part named "data" and zero or more file
 * parts, and getHttpData sends a URL-encoded form body. Every method makes up to three attempts,
 * but only an IOException while reading the response leads to a retry. A non-200 status or a
 * successful read ends the loop after one message. Each call returns at once, so results arrive
 * later on the Handler's thread.
 */
package norsavio.hym3.community.netwrok;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 
 * HttpURLConnection을 이용하여 서버와 통신하기 위한 클래스.
 * 결과는 Handler 메시지로 전달한다.
 */

public final class HttpConnection {

	/**
	 * Each key in p_arrFileKey is paired by index with p_arrFile, so p_arrFile needs at least as
	 * many entries as there are keys. Success sends obtainMessage(p_successMSGId, body) and
	 * failure sends p_failMSGId with a text.
	 */
	public static void uploadMultiFileToServer( final String p_url, final ArrayList<String> p_arrFileKey, final String p_strData,
			final ArrayList<File> p_arrFile, final Handler p_handler, final int p_successMSGId, final int p_failMSGId ){

		// The upload runs on its own thread because HttpURLConnection blocks. The caller only sees
		// the result through the Handler.
		Thread upload = new Thread( new Runnable() {

			public void run() {
				try{
					URL connectUrl = new URL( p_url );
	
					// The boundary "*****" is also written into the Content-Type header. Each part
					// starts with "--*****" plus CRLF, and the body ends with "--*****--".
					String crlf  		= "\r\n";
					String twoHyphens  = "--";
					String boundary   = "*****";
					String strResponse = "";
					// -1 means no response code has been read yet. It stays -1 when every attempt
					// fails before getResponseCode returns.
					int nRepCode = -1;
					
					// Attempt 0 and attempt 1 use a 3-second connect timeout and attempt 2 uses 5
					// seconds. A new connection is opened on each attempt.
					for( int i=0; i<3;  ++i ){
						HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection(); 
						if( conn == null ){
							continue;
						}
	
						switch( i){
						case 0:
							conn.setConnectTimeout(3000);
							break;
						case 1:
							conn.setConnectTimeout(3000);
							break;
						case 2:
							conn.setConnectTimeout(5000);
							break;
						}
						conn.setReadTimeout(10000);
						conn.setUseCaches(false);
						conn.setDefaultUseCaches(false);
						conn.setDoInput(true);
						conn.setDoOutput(true); 
	
						//POST 방식으로 넘기겠따.
						conn.setRequestMethod("POST");
						// Chunked mode lets the body be streamed without knowing its total length
						// in advance, in 1024-byte chunks.
						conn.setChunkedStreamingMode(1024);//가변적 데이터 전송을 위해 설정
	
						conn.setRequestProperty("Connection", "Keep-Alive");
						conn.setRequestProperty("ENCTYPE", "multipart/form-data");
						conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
	
						// An IOException thrown while opening or writing the body is outside the
						// inner try. It leaves the retry loop and goes straight to the outer "통신
						// 상태" failure message, with no further attempt.
						DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
	
						//데이터 전송 부분
						dos.writeBytes(twoHyphens + boundary + crlf);
						dos.writeBytes("Content-Disposition: form-data; name=\"data\"" + crlf);
						dos.writeBytes(crlf);//한줄씩 띄워줘야 한다.
						// getBytes() with no argument encodes with the platform default charset.
						// getHttpData names UTF-8 explicitly instead.
						dos.write(p_strData.getBytes());//데이터를 write한다.
						dos.writeBytes(crlf);
						
						//파일 업로드
						for( int j=0; j<p_arrFileKey.size(); 	j++  ){
							// A file that does not exist is skipped silently, with no part written
							// for it. Its key is dropped as well.
							if( p_arrFile.get(j).exists() ==  true ){
								FileInputStream fis =  new FileInputStream(p_arrFile.get(j).getPath());
				
								dos.writeBytes(twoHyphens + boundary + crlf);
								dos.writeBytes("Content-Disposition: form-data; name=\""+p_arrFileKey.get(j)+"\";filename=\""+p_arrFile.get(j).getName()+"\"" + crlf);
								dos.writeBytes(crlf);
				
								int nBytesAvailable, nBytesRead;
								int nBufferSize;
								final int MAX_BUFFER_SIZE = 1024*1024;
								nBytesAvailable = fis.available();
								// The buffer is sized to the smaller of the bytes remaining and 1
								// MiB. For example, a 2,500,000-byte file is read as 1,048,576,
								// then 1,048,576, then 402,848 bytes. After that available()
								// returns 0, read of length 0 returns 0, and the loop stops.
								nBufferSize = Math.min(nBytesAvailable, MAX_BUFFER_SIZE);
								byte[] arrBuffer = new byte[nBufferSize];
								
								nBytesRead = fis.read(arrBuffer, 0, nBufferSize);
				
								while( nBytesRead >	0	){
									dos.write(arrBuffer, 0, nBufferSize);
									nBytesAvailable = fis.available();
									nBufferSize = Math.min(nBytesAvailable, MAX_BUFFER_SIZE);								
									nBytesRead = fis.read(arrBuffer, 0, nBufferSize);
								}
								// The CRLF after the file bytes ends the part before the next
								// boundary line.
								dos.writeBytes(crlf);
								fis.close();
							}
						}
						// The closing boundary has a trailing "--", which marks the end of the
						// multipart body.
						dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
						dos.flush();
						dos.close();
				
						try{
							// getResponseCode sends the request and waits for the reply. An
							// IOException from it, or from reading the body, goes to the continue
							// below and triggers the next attempt.
							nRepCode = conn.getResponseCode();
							if( nRepCode ==	HttpURLConnection.HTTP_OK ){
								
								InputStream is =conn.getInputStream(); 
								InputStreamReader isr = new InputStreamReader(is,"utf-8");
								BufferedReader br= new BufferedReader(isr);
				
								StringBuilder sb=new StringBuilder();
				
								String dataStr =null;
								// readLine drops line breaks, so the lines are joined with no
								// separator. A body of "a\nb" arrives as "ab".
								while (((dataStr =br.readLine())!= null)) {
									sb.append(dataStr);
								}
								strResponse =sb.toString();
				
								br.close();
								isr.close();
								is.close();	
					        	if( p_handler != null ){
									Message msg = p_handler.obtainMessage(p_successMSGId, strResponse	);
									p_handler.sendMessage(msg);
								}
								break;
							}
							else {
					        	if( p_handler != null ){
									Message msg = p_handler.obtainMessage(p_failMSGId, "서버에 연결할 수 없습니다.( code: "+conn.getResponseCode()+")");
									p_handler.sendMessage(msg);
								}
								// A non-200 status is reported once, and the loop stops without
								// retrying.
								break;
							}
						}catch( IOException e){
							continue;
						}finally{
							// The connection is closed after every attempt, including those that
							// continue to the next one.
							conn.disconnect();
						}
					}
					
					// This is reached only when no attempt produced a status code. Rethrowing
					// sends the flow into the catch below, so one network-failure message is still
					// delivered.
					if( nRepCode == -1 ){
						throw new IOException();
					}
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
					// A URL that cannot be parsed fails before any connection is made, and a
					// different failure text is sent.
					Message msg = p_handler.obtainMessage( p_failMSGId, "서버 연결에 실패 하였습니다.\r\n관리자에게 문의 하세요.." );
					p_handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = p_handler.obtainMessage( p_failMSGId, "통신 상태가 좋지 않습니다.\r\n확인 후 다시 시도해주세요." );
					p_handler.sendMessage(msg);
				}
			}
		});
		upload.start();
	}
		
	/**
	 * This works like uploadMultiFileToServer, but it adds progress messages and longer timeouts.
	 * Every result message carries p_holderKey as both arg1 and arg2 so the receiver can tell
	 * which item finished.
	 */
	public static void uploadImageVideoToServer( final String p_url, final ArrayList<String> p_fileKey, final String p_strData, 
												 final ArrayList<File> p_file, final Handler p_handler, final int p_successMSGId,
												 final int p_failMSGId, final int p_progressMSGId, final int p_holderKey, final long p_smc )
	{

		Thread upload = new Thread( new Runnable() {

			public void run() {
				try{
					URL connectUrl = new URL( p_url );
	
					String crlf  		= "\r\n";
					String twoHyphens  = "--";
					String boundary   = "*****";
					String strResponse = "";
					
					int nRepCode = -1;
					
					// Connect timeouts are 180 seconds for the first two attempts and 300 seconds
					// for the third, and the read timeout is 180 seconds. These limits allow large
					// media bodies.
					for( int i=0; i<3;  ++i ){
						HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection(); 
						if( conn == null ){
							continue;
						}
	
						switch( i){
						case 0:
							conn.setConnectTimeout(180000);
							break;
						case 1:
							conn.setConnectTimeout(180000);
							break;
						case 2:
							conn.setConnectTimeout(300000);
							break;
						}
						
						conn.setReadTimeout(180000);
						conn.setUseCaches(false);
						conn.setDefaultUseCaches(false);
						conn.setDoInput(true);
						conn.setDoOutput(true); 
	
						//POST 방식으로 넘기겠따.
						conn.setRequestMethod("POST");
						conn.setChunkedStreamingMode(1024);//가변적 데이터 전송을 위해 설정
	
						conn.setRequestProperty("Connection", "Keep-Alive");
						conn.setRequestProperty("ENCTYPE", "multipart/form-data");
						conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
	
						DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
	
						//데이터 전송 부분
						dos.writeBytes(twoHyphens + boundary + crlf);
						dos.writeBytes("Content-Disposition: form-data; name=\"data\"" + crlf);
						dos.writeBytes(crlf);//한줄씩 띄워줘야 한다.
						dos.write(p_strData.getBytes());//데이터를 write한다.
						dos.writeBytes(crlf);
	
						
						//파일 업로드
						for( int j=0; j<p_fileKey.size(); 	j++  ){
							if( p_file.get(j).exists() ==  true ){
								FileInputStream fis =  new FileInputStream(p_file.get(j).getPath());
				
								dos.writeBytes(twoHyphens + boundary + crlf);
								dos.writeBytes("Content-Disposition: form-data; name=\""+p_fileKey.get(j)+"\";filename=\""+p_file.get(j).getName()+"\"" + crlf );
								dos.writeBytes(crlf);
								
								int nBytesAvailable, nBytesRead;
								long nBytesAllocated;
								int nBufferSize;
								// The 1024-byte cap is smaller than the 1 MiB used elsewhere. It
								// gives a progress update after roughly every kilobyte.
								final int MAX_BUFFER_SIZE = 1024;
								nBytesAvailable = fis.available();
								nBufferSize = Math.min(nBytesAvailable, MAX_BUFFER_SIZE);
								byte[] arrBuffer = new byte[nBufferSize];
								
								nBytesRead = fis.read(arrBuffer, 0, nBufferSize);
								// The total file length is the denominator of the progress
								// percentage. nSendSize counts the bytes read so far.
								nBytesAllocated  = p_file.get(j).length();
								long nSendSize = 0;
								while( nBytesRead >	0	){
									nSendSize += nBytesRead;
									dos.write(arrBuffer, 0, nBufferSize);
									nBytesAvailable = fis.available();
									nBufferSize = Math.min(nBytesAvailable, MAX_BUFFER_SIZE);								
									nBytesRead = fis.read(arrBuffer, 0, nBufferSize);
									// 두 번째 파일의 전송 진행률(%)을 알린다.
									if( j == 1){
										// Only the file at index 1 reports progress. The percent
										// is computed in long before the cast, so (5,120 × 100) /
										// 10,240 = 50 does not overflow.
										int nPg = (int)((nSendSize*100)/nBytesAllocated );
										// Progress is sent with arg1 -1, arg2 as the percent, and
										// obj as p_smc boxed to a Long. This goes through
										// p_handler without a null check.
										Message msg = p_handler.obtainMessage( p_progressMSGId, -1, nPg, p_smc );
										p_handler.sendMessage(msg);
									}
								}
								dos.writeBytes(crlf);
								fis.close();
							}
						}
	
						dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
						dos.flush();
						dos.close();
				
						try{
							nRepCode = conn.getResponseCode();
							if( nRepCode ==	HttpURLConnection.HTTP_OK ){
								
								InputStream is = conn.getInputStream(); 
								InputStreamReader isr = new InputStreamReader(is,"utf-8");
								BufferedReader br= new BufferedReader(isr);
				
								StringBuilder sb=new StringBuilder();
				
								String dataStr =null;
								while (((dataStr =br.readLine())!= null)) {
									sb.append(dataStr);
								}
								strResponse =sb.toString();
				
								br.close();
								isr.close();
								is.close();
								
					        	if( p_handler != null ){
									// Success sends the response body with p_holderKey in both
									// argument slots. The failure messages below do the same.
									Message msg = p_handler.obtainMessage( p_successMSGId, p_holderKey, p_holderKey, strResponse	);
									p_handler.sendMessage(msg);
								}
								break;
							}
							else {
					        	if( p_handler != null ){
									Message msg = p_handler.obtainMessage( p_failMSGId, p_holderKey, p_holderKey, "서버에 연결할 수 없습니다.( code: "+conn.getResponseCode()+")");
									p_handler.sendMessage(msg);
								}
								break;
							}
						}catch( IOException e){
							// Unlike the other methods, this one logs the failed attempt before
							// retrying.
							e.printStackTrace();
							continue;
						}finally{
							conn.disconnect();
						}
					}
					
					if( nRepCode == -1 ){
						throw new IOException();
					}
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
					Message msg = p_handler.obtainMessage( p_failMSGId, p_holderKey, p_holderKey, "서버 연결에 실패 하였습니다.\r\n관리자에게 문의 하세요.." );
					p_handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = p_handler.obtainMessage(p_failMSGId, p_holderKey, p_holderKey, "통신 상태가 좋지 않습니다.\r\n확인 후 다시 시도해주세요." );
					p_handler.sendMessage(msg);
				}
			}
		});
		upload.start();
	}
	
	
	/**
	 * This is a single-file version of the multipart upload. The file part uses p_imgKey as its
	 * field name, and every message carries p_index as both arg1 and arg2.
	 */
	public static void uploadFileToServer( final String p_url, final String p_imgKey, final String p_strData,
											final File p_file, final Handler p_handler, final int p_successMSGId, final int p_failMSGId, final int p_index ){

		Thread upload = new Thread( new Runnable() {

			public void run() {
				try{
					URL connectUrl = new URL( p_url );
	
					String crlf  		= "\r\n";
					String twoHyphens  = "--";
					String boundary   = "*****";
					String strResponse = "";
					
					int nRepCode = -1;
					
					for( int i=0; i<3;  ++i ){
						HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection(); 
						if( conn == null ){
							continue;
						}
	
						switch( i){
						case 0:
							conn.setConnectTimeout(3000);
							break;
						case 1:
							conn.setConnectTimeout(3000);
							break;
						case 2:
							conn.setConnectTimeout(5000);
							break;
						}
						
						conn.setReadTimeout(10000);
						conn.setUseCaches(false);
						conn.setDefaultUseCaches(false);
						conn.setDoInput(true);
						conn.setDoOutput(true); 
	
						//POST 방식으로 넘기겠따.
						conn.setRequestMethod("POST");
						conn.setChunkedStreamingMode(1024);//가변적 데이터 전송을 위해 설정
	
						conn.setRequestProperty("Connection", "Keep-Alive");
						conn.setRequestProperty("ENCTYPE", "multipart/form-data");
						conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
	
						DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
	
						//데이터 전송 부분
						dos.writeBytes(twoHyphens + boundary + crlf);
						dos.writeBytes("Content-Disposition: form-data; name=\"data\"" + crlf);
						dos.writeBytes(crlf);//한줄씩 띄워줘야 한다.
						dos.write(p_strData.getBytes());//데이터를 write한다.
						dos.writeBytes(crlf);
						
						// When the file is missing, only the "data" part and the closing boundary
						// are sent.
						if( p_file.exists() ==  true ){
							FileInputStream fis =  new FileInputStream(p_file.getPath());
			
							dos.writeBytes(twoHyphens + boundary + crlf);
							dos.writeBytes("Content-Disposition: form-data; name=\""+p_imgKey+"\";filename=\""+p_file.getName()+"\"" + crlf );
							dos.writeBytes(crlf);
			
							int nBytesAvailable, nBytesRead;
							int nBufferSize;
							// The read loop uses the same 1 MiB buffer rule as
							// uploadMultiFileToServer.
							final int MAX_BUFFER_SIZE = 1024*1024;
							nBytesAvailable = fis.available();
							nBufferSize = Math.min(nBytesAvailable, MAX_BUFFER_SIZE);
							byte[] arrBuffer = new byte[nBufferSize];
							
							nBytesRead = fis.read(arrBuffer, 0, nBufferSize);
							while( nBytesRead >	0	){
								dos.write(arrBuffer, 0, nBufferSize);
								nBytesAvailable = fis.available();
								nBufferSize = Math.min(nBytesAvailable, MAX_BUFFER_SIZE);								
								nBytesRead = fis.read(arrBuffer, 0, nBufferSize);
							}
							dos.writeBytes(crlf);
							fis.close();
						}	
						dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
						dos.flush();
						dos.close();
				
						try{
							nRepCode = conn.getResponseCode();
							if( nRepCode ==	HttpURLConnection.HTTP_OK ){
								
								InputStream is = conn.getInputStream(); 
								InputStreamReader isr = new InputStreamReader(is,"utf-8");
								BufferedReader br= new BufferedReader(isr);
				
								StringBuilder sb=new StringBuilder();
				
								String dataStr =null;
								while (((dataStr =br.readLine())!= null)) {
									sb.append(dataStr);
								}
								strResponse =sb.toString();
				
								br.close();
								isr.close();
								is.close();
								
					        	if( p_handler != null ){
									Message msg = p_handler.obtainMessage( p_successMSGId, p_index, p_index, strResponse	);
									p_handler.sendMessage(msg);
								}
								break;
							}
							else {
					        	if( p_handler != null ){
									Message msg = p_handler.obtainMessage( p_failMSGId, p_index, p_index, "서버에 연결할 수 없습니다.( code: "+conn.getResponseCode()+")");
									p_handler.sendMessage(msg);
								}
								break;
							}
						}catch( IOException e){
							continue;
						}finally{
							conn.disconnect();
						}
					}
					
					// Reaching this point with -1 means every attempt failed before a status was
					// read, so the failure is reported as a network error.
					if( nRepCode == -1 ){
						throw new IOException();
					}
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
					Message msg = p_handler.obtainMessage( p_failMSGId, p_index, p_index, "서버 연결에 실패 하였습니다.\r\n관리자에게 문의 하세요.." );
					p_handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = p_handler.obtainMessage( p_failMSGId, p_index, p_index, "통신 상태가 좋지 않습니다.\r\n확인 후 다시 시도해주세요." );
					p_handler.sendMessage(msg);
				}
			}
		});
		upload.start();
	}
	
	
	/**
	 * p_strBuffer must already hold a form-urlencoded string such as "a=1&b=2". Nothing here
	 * encodes it. The reply text is passed as obj in obtainMessage(p_successMSGId, text).
	 */
	public static void getHttpData(
							final String p_url,
							final StringBuffer p_strBuffer,
						    final Handler p_handler,
						    final int p_successMSGId, 
						    final int p_failMSGId
						   ){ 
		// The request runs on a new thread, and the method returns before any reply arrives.
		Thread getData = new Thread( new Runnable(){
			public void run() {
				try {
 					URL getUrl = new URL( p_url );
					String sReceiveString;
					String sReceiveStringJson;
					int nRepCode = -1;
									
					// This uses the same three-attempt schedule as the uploads: 3, 3, then 5
					// seconds to connect, and 10 seconds to read.
					for ( int i = 0; i < 3; i++) {
						HttpURLConnection conn = (HttpURLConnection) getUrl.openConnection(); 
						if( conn == null ){
							continue;
						}
						switch( i){
						case 0:
							conn.setConnectTimeout(3000);
							break;
						case 1:
							conn.setConnectTimeout(3000);
							break;
						case 2:
							conn.setConnectTimeout(5000);
							break;
						}
						
						conn.setReadTimeout(10000);
						conn.setUseCaches(false);
						conn.setDefaultUseCaches(false);
						conn.setDoInput(true);
						conn.setDoOutput(true); 
						
						//POST 방식으로 넘기겠따.
						conn.setRequestMethod("POST");
						// The fixed length must equal the UTF-8 byte count, not the character
						// count. For example, "a=가" is 3 characters but 5 bytes, because 가 takes 3
						// bytes.
						conn.setFixedLengthStreamingMode(p_strBuffer.toString().getBytes("utf-8").length);
					    conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
					    OutputStream outputStream = conn.getOutputStream();
					    // The body is encoded again with the same charset, so the bytes written
					    // match the declared length.
					    outputStream.write(p_strBuffer.toString().getBytes("utf-8"));
					    outputStream.flush();
					    outputStream.close();
					    
				
					    try{
					 		// An IOException here or while reading the reply retries the request.
					 		// Failures while writing the body go to the outer catch instead.
					 		nRepCode = conn.getResponseCode();
					    	if( nRepCode == HttpURLConnection.HTTP_OK ){
								// Parser start
								InputStream is = conn.getInputStream(); 
								InputStreamReader ir = new InputStreamReader(is,"utf-8");
								BufferedReader br = new BufferedReader( ir );
				
								StringBuilder sb = new StringBuilder();
				
								// Lines are concatenated without newlines, like in the upload
								// methods.
								while (((sReceiveString = br.readLine()) != null)) {
									sb.append(sReceiveString);
								}
								sReceiveStringJson = sb.toString();
				
								br.close();
								ir.close();
								is.close();
				
								// Parser end
								if( p_handler != null ){
									Message msg = p_handler.obtainMessage(p_successMSGId, sReceiveStringJson);
									p_handler.sendMessage(msg);
								}
								break;
						 	}else {
					        	if( p_handler != null ){
									Message msg = p_handler.obtainMessage(p_failMSGId, "서버에 연결할 수 없습니다.( code: "+conn.getResponseCode()+")");
									p_handler.sendMessage(msg);
								}
					        	// A non-200 status ends the loop after one failure message, and
					        	// there is no retry.
					        	break;
						 	}
					    }catch( IOException e ){
					    	// The finally block still disconnects this attempt before the loop
					    	// opens a new connection.
					    	continue;
					    }finally{
					    	conn.disconnect();
					    }
					}
					 // -1 here means all three attempts failed before a status was read. The
					 // thrown IOException is turned into the "통신 상태" failure message.
					 if( nRepCode == -1 ){
							throw new IOException();
						}
					}
					catch (MalformedURLException e) {
						e.printStackTrace();
						Message msg = p_handler.obtainMessage( p_failMSGId, "서버 연결에 실패 하였습니다.\r\n관리자에게 문의 하세요.." );
						p_handler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
						Message msg = p_handler.obtainMessage( p_failMSGId, "통신 상태가 좋지 않습니다.\r\n확인 후 다시 시도해주세요." );
						p_handler.sendMessage(msg);
					}
				}
			});

			// Starting the thread is the last step, and results come back only through p_handler.
			getData.start();
	}
}
