package norsavio.hym3.community;

public class HttpUrlList {

    /**
     * Read once when the class loads, from the "hym.server" system property or else the default.
     * Setting the property later has no effect on any URL here.
     */
    public static final String HOSTNAME = System.getProperty("hym.server", "http://app-server.example");
    /**
     * Every URL below is built from HOSTNAME at class load, so they all follow the chosen server.
     * They are not compile-time constants, because getProperty is a runtime call.
     */
    public static final String HOSTNAME_CONTENTS = HOSTNAME + "/mobile/main/main.php";
    public static final String HOSTNAME_PHOTO = HOSTNAME;

    public static final String url_chatUser = HOSTNAME + "/z_app/chatting/list_member_v2.php"; // 사용자 정보 리스트 가져오기
    public static final String url_list_link = HOSTNAME + "/z_app/chatting/list_msgReq.php"; // 시설 공유 링크 리스트 받아오기
    public static final String url_get_config = HOSTNAME + "/z_app/chatting/get_config.php";      // 채팅 설정값 가져오기
    public static final String url_set_config = HOSTNAME + "/z_app/chatting/save_config.php";  // 채팅 설정값 변경

    public static final String url_login = HOSTNAME + "/z_app/auth/login_android.php"; // 로그인
    public static final String url_logout = HOSTNAME + "/z_app/auth/logout.php"; // 로그아웃

    /*
     *
     *     Web url 리스트
     *
     */
    public static final String url_web_login = HOSTNAME + "/mobile/join/proc_setCookie.php"; // 로그인 웹뷰 이동
    public static final String url_web_join = HOSTNAME + "/mobile/join/join.php"; // 회원가입 웹뷰로 이동
    public static final String url_web_auth = HOSTNAME + "/mobile/join/authCode.php"; // 인증 페이지 웹뷰로 이동
    public static final String url_web_findId = HOSTNAME + "/mobile/join/find_id.php"; // 아이디찾기 웹뷰로 이동
    public static final String url_web_findPw = HOSTNAME + "/mobile/join/find_pw.php"; // 비밀번호 찾기 웹뷰 이동
    public static final String url_web_chat_scale = HOSTNAME + "/mobile/menu_chat/scale.php"; // 시설 선택 웹뷰 이동
    public static final String url_web_chat_result = HOSTNAME + "/mobile/menu_chat/result.php"; // 시설 선택 결과 이동
    public static final String url_web_pushPrev = HOSTNAME + "/mobile/main/pushPreview.php"; // 푸시 이력 웹뷰로 이동


    /*     Scheme 주소     */
    public static final String url_web_close = "hym://closeWebview"; // 웹뷰 종료
    public static final String url_web_logOut = "hym://logout"; // 로그 아웃
    public static final String url_web_logOutForce = "hym://logoutForce"; // 강제 로그 아웃
    public static final String url_web_newPw = "hym://newPw";
    public static final String url_web_alarm = "hym://newWeb";
    public static final String url_web_link = "hym://showURL";
    public static final String url_web_kakao = "hym://kakao-pf";
    public static final String url_web_youtube = "hym://openYoutube";


}
