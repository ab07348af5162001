package norsavio.hym3.community.activity;

import android.os.Bundle;

/**
 * 로그인 전에 쓰는 웹뷰 화면(아이디/비밀번호 찾기, 회원가입, 인증). Activity_WebViewForChatting과 같지만 채팅 연결은 하지 않는다.
 */
public class Activity_WebView extends Activity_WebViewForChatting {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the parent's setup runs.
        flagForChatting = false;
        super.onCreate(savedInstanceState);
    }
}
