package norsavio.hym3.community.event;

/**
 * Pair of callbacks: one requests a scale list, the other returns the chosen scale under the same
 * requestCode.
 */
public interface OnReqLaunchScaleEventListener {
    //스케일목록을 요청하는 이벤트
    void onReqScale(int requestCode, String requestName);

    //스케일선택목록의 결과반환 이벤트
    void onReqResult(int requestCode, String resultScale);
}
