/*
 * Keeps one TCP connection from the app to a chat server inside a bound, sticky Android service
 * and relays its traffic to a single registered callback. CF_connectSocket opens the socket on a
 * worker thread. Once it is connected, setReceiver starts a second thread that cuts incoming bytes
 * into messages at each <EOF> marker, updates the handshake step from them and hands them to the
 * callback, or holds them until CF_registerCallBack replays them. CF_sendMsg writes only when the
 * handshake step allows it and otherwise queues the text in EnvConfig.arrNotSendChattingMsg, which
 * CF_reSendNotSended later sends again. The socket, writer, step and flags are shared between
 * these threads, and closeSocket is the one place that tears them down and clears the socket
 * field.
 */
package norsavio.hym3.community.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.SharedPreferencesFunc;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients bind through LocalBinder and call the CF_ methods directly on this instance; onCreate
 * must have run first, since it creates the hold lists.
 */
public class Service_Socket extends Service {

    /**
     * Codes passed to ICallback.onError: E01 when there is no active connected network, E02 when
     * the connect times out, E03 for other connect failures and for a dropped connection.
     */
    private final String errorCode_netState= "[E01]";
    private final String errorCode_connectSocket= "[E02]";
    private final String errorCode_connectIO= "[E03]";

    /**
     * The server host comes from the system property hym.chat.ip when it is set, else from the
     * fixed default; the port is fixed.
     */
    private final String ip = System.getProperty("hym.chat.ip", "203.0.113.10");
    private final int port = 18360;

    private Socket socket;
    private PrintWriter printWriter;
    private InputStream inputStream;

    private ICallback callback;

    private final IBinder binder = new LocalBinder();

    /** Messages and errors held until a callback is registered */
    private ArrayList<String> arrNotReceiveMsg;
    private ArrayList<String> arrNotReceiveErrorCode;
    private ArrayList<String> arrNotReceiveErrorMsg;

    /**
     * Handshake step: 0 until a message with code REQ arrives, 1 after it, and 2 after a REQ_OK
     * with flagOk true; CF_sendMsg reads it to decide what may be written.
     */
    private int socketStep=0;

    /**
     * Set from the moment CF_connectSocket starts its thread until that thread finishes; while it
     * is set, CF_closeSocket only records a request.
     */
    private boolean flagIsConnecting = false;

    /**
     * Close request made during a connect attempt, carried out by the connect thread when it ends.
     */
    private boolean flagCloseSocket = false;

    public interface ICallback{
        void onError(String errorCode, String msg);
        void onMsg(String data);
    }

    public ICallback CF_getCallBack(){
        return this.callback;
    }

    /**
     * Errors are replayed before messages, each in the order held, and the lists are emptied
     * afterwards so nothing is delivered twice.
     */
    public void CF_registerCallBack(ICallback callback){
        this.callback=callback;
        for(int i=0; i<arrNotReceiveErrorMsg.size();i++){
            this.callback.onError(arrNotReceiveErrorCode.get(i),arrNotReceiveErrorMsg.get(i));
        }
        for(int i=0; i< arrNotReceiveMsg.size();i++){
            this.callback.onMsg(arrNotReceiveMsg.get(i));
        }
        arrNotReceiveErrorCode.clear();
        arrNotReceiveErrorMsg.clear();
        arrNotReceiveMsg.clear();
    }

    /**
     * Returned from onBind so a client in the same process can reach this instance directly.
     */
    public class LocalBinder extends Binder{
        public Service_Socket getService(){
            return Service_Socket.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        arrNotReceiveMsg= new ArrayList<>();
        arrNotReceiveErrorCode=new ArrayList<>();
        arrNotReceiveErrorMsg=new ArrayList<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            CF_closeSocket();
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * True only when an active network exists and is in state CONNECTED; a missing network or any
     * exception while asking gives false.
     */
    private boolean isNetworkOnline(){
        boolean isOnline = false;
        try{
            ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = connMgr.getActiveNetworkInfo();
            if((netinfo != null)&&(netinfo.getState() == android.net.NetworkInfo.State.CONNECTED)){
                return true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return isOnline;
    }

    public boolean CF_getFlagIsTryConnect(){
        return this.flagIsConnecting;
    }

    /**
     * True only on API 21 and up with power save mode on; the caller then sets SO_LINGER to zero,
     * so closing the socket drops it at once instead of waiting for unsent data.
     */
    private boolean checkFlagNeedSetSoLinger(){
        boolean flagNeedSoLinger=false;

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(pm.isPowerSaveMode()){
                flagNeedSoLinger=true;
            }
        }
        return flagNeedSoLinger;
    }

    /**
     * Starts a connection only when none exists and none is being made, and for users whose level
     * is neither admin nor doctor only if the chatting flag in shared preferences is set. Returns
     * true only when it started the worker thread; the outcome of the connect arrives later
     * through the callback or the hold lists.
     */
    public boolean CF_connectSocket() {
        boolean flagEnableCreate = false;

        if(!SharedPreferencesFunc.getUserLevel(getApplicationContext()).equals("admin")&&
                !SharedPreferencesFunc.getUserLevel(getApplicationContext()).equals("doctor")){
            if(!SharedPreferencesFunc.getflagServiceChatting(getApplicationContext())){
                return flagEnableCreate;
            }
        }

        // A new connect call cancels a close that was requested during an earlier attempt.
        flagCloseSocket=false;
        if (socket == null && flagIsConnecting==false) {

            flagEnableCreate = true;
            // Set before the thread starts, so a second call meanwhile starts no second connection.
            flagIsConnecting = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each new connection starts at step 0, so CF_sendMsg queues ordinary messages
                    // until the server's REQ and REQ_OK arrive.
                    socketStep=0;
                    boolean flagConnected = false;
                    flagIsConnecting = true;
                    try {

                        if (isNetworkOnline()) {

                            // Waits one second before opening; an interrupt here is reported as
                            // E03.
                            Thread.sleep(1000);

                            socket = new Socket();

                            if(checkFlagNeedSetSoLinger()){
                                try{
                                    socket.setSoLinger(true,0);
                                }catch (Exception e){

                                }
                            }

                            socket.connect(new InetSocketAddress(ip, port), 10000); //10초간 연결시도

                            // Auto-flush is on, so each println goes out at once; CF_sendMsg
                            // relies on this writer and its checkError.
                            printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

                            flagConnected = false;

                            // After connect returns normally, isConnected is already true, so this
                            // loop runs once: it starts the receiver a single time and sets
                            // flagConnected.
                            while (flagConnected == false) {
                                if (socket != null) {
                                    if (socket.isConnected() == true) {
                                        if (flagConnected == false) {
                                            setReceiver(); //세션 접속 시작했으니 접속 후에는 메시지를 받을 수 있는 서비스를 실행.
                                            flagConnected = true; //flag on
                                        }
                                    }
                                }
                            }
                        } else { //Callback에 에러발생 이넘값 리턴.
                            if (callback != null) {
                                callback.onError(errorCode_netState, "네트워크에 연결할 수 없습니다.(Wifi/데이터 네트워크 상태를 확인하세요.");
                            } else {
                                arrNotReceiveErrorCode.add(errorCode_netState);
                                arrNotReceiveErrorMsg.add("네트워크에 연결할 수 없습니다.(Wifi/데이터 네트워크 상태를 확인하세요.");
                            }
                        }
                    } catch (SocketTimeoutException ex) {
                        // This catch sits before the IOException one because
                        // SocketTimeoutException is a subclass of it; placed after, timeouts would
                        // be reported as E03.
                        ex.printStackTrace();
                        //서버 문제나 값을 잘못 입력하여 연결이 안된 경우..
                        if (callback != null) {
                            callback.onError(errorCode_connectSocket, "채팅서버에 연결할 수 없습니다.");
                        } else {
                            arrNotReceiveErrorCode.add(errorCode_connectSocket);
                            arrNotReceiveErrorMsg.add("채팅서버에 연결할 수 없습니다.");
                        }
                    } catch (NullPointerException ex) {
                        // A null pointer is only logged: no error is reported, and the socket is
                        // closed below because flagConnected stays false.
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        if (callback != null) {
                            callback.onError(errorCode_connectIO, "채팅서버에 연결할 수 없습니다.");
                        } else {
                            arrNotReceiveErrorCode.add(errorCode_connectIO);
                            arrNotReceiveErrorMsg.add("채팅서버에 연결할 수 없습니다.");
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        if (callback != null) {
                            callback.onError(errorCode_connectIO, "채팅서버에 연결할 수 없습니다.");
                        } else {
                            arrNotReceiveErrorCode.add(errorCode_connectIO);
                            arrNotReceiveErrorMsg.add("채팅서버에 연결할 수 없습니다.");
                        }
                    } catch(IllegalStateException ex){
                        ex.printStackTrace();
                        if (callback != null) {
                            callback.onError(errorCode_connectIO, "채팅서버에 연결할 수 없습니다.");
                        } else {
                            arrNotReceiveErrorCode.add(errorCode_connectIO);
                            arrNotReceiveErrorMsg.add("채팅서버에 연결할 수 없습니다.");
                        }
                    } catch(Exception ex){
                        ex.printStackTrace();
                        if (callback != null) {
                            callback.onError(errorCode_connectIO, "채팅서버에 연결할 수 없습니다.");
                        } else {
                            arrNotReceiveErrorCode.add(errorCode_connectIO);
                            arrNotReceiveErrorMsg.add("채팅서버에 연결할 수 없습니다.");
                        }
                    }
                    // A socket that did not connect is closed, so the next call can make a new one.
                    if (!flagConnected) {
                        closeSocket();
                    }
                    // Cleared before the deferred close check, so the CF_closeSocket call below
                    // closes at once on a new thread instead of deferring again.
                    flagIsConnecting = false;
                    if(flagCloseSocket==true){
                        flagCloseSocket=false;
                        try {
                            CF_closeSocket();
                        }catch(IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        return flagEnableCreate;
    }

    /**
     * Reads on its own thread from the socket current at start, until the stream ends or a read
     * fails. Incoming bytes are appended to receivedBuffer, and the text is split into messages
     * only when it ends with <EOF>, so a message spread over several reads is delivered whole once
     * its marker arrives.
     */
    private void setReceiver(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Kept so that, after the loop, the code can tell whether the field still holds
                // this socket or closeSocket has already cleared it.
                final Socket receivingSocket = socket;
                if(socket != null){
                    try {
                        inputStream = socket.getInputStream();
                        final byte[] buff = new byte[1024];
                        byte[] receivedBuffer = new byte[0];

                            while (true) {
                                int receivedCount = inputStream.read(buff);
                                if (receivedCount == -1) {
                                    break;
                                }else{

                                    // receivedAll holds the bytes already held followed by the
                                    // bytes just read; for example, 10 held bytes and a read of 4
                                    // give a 14-byte array with the new bytes at offsets 10 to 13.
                                    byte[] receivedAll = new byte[receivedBuffer.length+receivedCount];
                                    System.arraycopy(receivedBuffer,0,receivedAll,0,receivedBuffer.length);
                                    System.arraycopy(buff,0,receivedAll,receivedBuffer.length,receivedCount);

                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    byteArrayOutputStream.write(receivedAll);
                                    byteArrayOutputStream.flush();
                                    byteArrayOutputStream.close();

                                    // Decodes with the platform default charset; because the whole
                                    // held buffer is decoded each time, a character split across
                                    // two reads decodes correctly once both parts are held.
                                    String dealCollectedData = new String(byteArrayOutputStream.toByteArray());

                                    if(dealCollectedData.endsWith("<EOF>")){
                                        // split drops trailing empty strings, so "a<EOF>b<EOF>"
                                        // gives two messages, a and b, while "a<EOF><EOF>b<EOF>"
                                        // gives a, an empty string and b.
                                        String[] arrData = dealCollectedData.split("<EOF>");
                                        for(int i=0; i< arrData.length; i++) {
                                            // The step is updated before the message is handed on,
                                            // so a callback that reacts to REQ_OK by sending
                                            // already sees step 2.
                                            setSocketStep(arrData[i]);
                                            if(callback != null){
                                                callback.onMsg(arrData[i]);
                                            }else{
                                                arrNotReceiveMsg.add(arrData[i]);
                                            }
                                            // The pause after message i is i times 200 ms, so four
                                            // messages in one batch are handed on at 0, 0, 200 and
                                            // 600 ms.
                                            Thread.sleep(i*200);
                                        }
                                        // Emptied only after a complete batch; a partial batch
                                        // stays in receivedBuffer for the next read.
                                        receivedBuffer = new byte[0];
                                    }else{
                                        receivedBuffer = receivedAll;
                                    }

                                }
                            }


                    } catch (IOException |InterruptedException ex) {
                    }
                    // The connection ended without a close asked for here: the socket is closed so
                    // that the next connect makes a new one, and the error is reported.
                    boolean flagDropped;
                    // Checked under the same lock as closeSocket, so the comparison cannot
                    // interleave with its clearing of the field; a socket already cleared by a
                    // requested close gives false, and no error is reported.
                    synchronized (Service_Socket.this) {
                        flagDropped = socket == receivingSocket;
                    }
                    if (flagDropped) {
                        closeSocket();
                        if (callback != null) {
                            callback.onError(errorCode_connectIO, "채팅서버에 연결할 수 없습니다.");
                        } else {
                            arrNotReceiveErrorCode.add(errorCode_connectIO);
                            arrNotReceiveErrorMsg.add("채팅서버에 연결할 수 없습니다.");
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * A piece that is not a JSON object or lacks a string code throws JSONException, which is only
     * logged and leaves the step as it was; any other code, or REQ_OK without flagOk true, also
     * leaves it unchanged.
     */
    private void setSocketStep(String jsonData){
        try{
            JSONObject jsonResult = new JSONObject(jsonData);
            String resultCode = jsonResult.getString("code");
            boolean flagResultIsOK=false;

            if(jsonResult.has("flagOk")){
                flagResultIsOK = jsonResult.getBoolean("flagOk");
            }

            if(resultCode.equals("REQ")){
                socketStep=1;
            }else if(flagResultIsOK==true&&resultCode.equals("REQ_OK")){
                socketStep=2;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the service, the same lock the receiver uses for its check. Nested finally
     * blocks make sure the socket is closed and the field set to null even if closing the writer
     * or stream fails, and closing the socket makes a read blocked in the receiver thread fail,
     * which ends that thread.
     */
    public synchronized void closeSocket(){
        if(socket!=null){
            socketStep=0;
                try{
                    if(printWriter!=null) {
                        printWriter.close();
                    }
                }finally {
                    try {
                        if(inputStream != null){
                            inputStream.close();
                        }
                    }catch(IOException ex){
                        ex.printStackTrace();
                    } finally {
                        try{
                            socket.close();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        socket=null;
                    }
                }
        }
    }

    /**
     * During a connect attempt this only marks the close for the connect thread to perform when it
     * ends; otherwise it closes on a new thread so the caller does not wait.
     */
    public void CF_closeSocket() throws IOException{
        if(flagIsConnecting==true){
            flagCloseSocket=true;
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    closeSocket();
                }
            }).start();
        }
    }

    /**
     * Runs on its own thread and either writes msg with println or queues it, without duplicates,
     * in EnvConfig.arrNotSendChattingMsg. At step 2 it is written, at step 1 only text containing
     * REQ_ANS is written, and at step 0 or with no usable socket it is queued; sleepTime delays
     * the attempt, which is how CF_reSendNotSended spaces messages out.
     */
    public void CF_sendMsg(final String msg, final long sleepTime){
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The close requested here runs on another thread or is deferred, so the check
                // below may still find the old socket for a moment.
                if(!isNetworkOnline()){
                    try {
                        CF_closeSocket();
                    }catch(IOException ex){
                        ex.printStackTrace();
                    }
                }

                if(sleepTime > 0){
                    try{
                        Thread.sleep(sleepTime);
                    }catch (InterruptedException ex){
                        ex.printStackTrace();
                    }
                }

                if(socket != null && socket.isConnected() && printWriter != null){
                    if(socketStep==2){
                        printWriter.println(msg);
                        // PrintWriter keeps write errors to itself: a message that did not go out
                        // is kept to be sent again, as when there is no connection.
                        if(printWriter.checkError() && !EnvConfig.arrNotSendChattingMsg.contains(msg)){
                            EnvConfig.arrNotSendChattingMsg.add(msg);
                        }
                    }else if(socketStep==1){ //answer mode
                        // During the handshake only answers to the server's REQ, recognised by
                        // containing REQ_ANS, are written.
                        if(msg.contains("REQ_ANS")){
                            printWriter.println(msg);
                        }else{
                            if(!EnvConfig.arrNotSendChattingMsg.contains(msg)){
                                EnvConfig.arrNotSendChattingMsg.add(msg);
                            }

                        }
                    }else{
                        if(!EnvConfig.arrNotSendChattingMsg.contains(msg)){
                            EnvConfig.arrNotSendChattingMsg.add(msg);
                        }
                    }
                }else{
                    if(!EnvConfig.arrNotSendChattingMsg.contains(msg)){
                        EnvConfig.arrNotSendChattingMsg.add(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * First drops every queued message that equals an entry of the database's send-wait list plus
     * <EOF>, walking the queue backwards so a removal does not shift entries not yet checked. The
     * rest are sent with delays of 0, 200, 400 ms and so on, and then the queue is cleared; each
     * CF_sendMsg call already holds its own message, and one that fails is queued again by that
     * call.
     */
    public void CF_reSendNotSended(){
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        JSONArray jsonArrWaitSendMsg = helper.CF_getSendWaitMessageJsonForSendServer(helper.getReadableDatabase(),true);
        for(int i=EnvConfig.arrNotSendChattingMsg.size()-1;i>=0;i--){
            for(int j=0; j<jsonArrWaitSendMsg.length();j++){
                try {
                    if(EnvConfig.arrNotSendChattingMsg.get(i).equals(jsonArrWaitSendMsg.getString(j)+"<EOF>")){
                        EnvConfig.arrNotSendChattingMsg.remove(i);
                        break;
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }

        for(int i=0; i< EnvConfig.arrNotSendChattingMsg.size();i++){
            CF_sendMsg(EnvConfig.arrNotSendChattingMsg.get(i),i*200 );
        }
        EnvConfig.arrNotSendChattingMsg.clear();
    }

    /**
     * True while the socket field is set and its connect succeeded; closeSocket nulls the field,
     * which turns this false, so a dropped link shows here only after the receiver has closed the
     * socket.
     */
    public boolean CF_isConnected(){
        boolean flagResult=false;
        if(this.socket!=null){
            if(socket.isConnected()){
                flagResult = true;
            }
        }
        return flagResult;
    }

}
