package norsavio.hym3.community.netwrok;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its target only weakly, so queued messages do not keep it reachable. It binds to the
 * creating thread's Looper.
 */
public class WeakReferenceHandler extends Handler {

    // 메시지를 처리할 객체를 참조하기 위한 WeakReference 객체
    private final WeakReference<ObjectHandlerMessage> weakReferenceObject;

    // 메시지를 처리할 객체를 생성자를 통해 전달해 줍니다.
    public WeakReferenceHandler(ObjectHandlerMessage activity) {
        // 객체를 약한 참조 형태로 보관
        weakReferenceObject = new WeakReference<>( activity );
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // WeakReference 로 선언한 객체가 정상일 경우에만 사용하도록 구현
        ObjectHandlerMessage object = weakReferenceObject.get();
        // Messages that arrive after the target has been collected are dropped.
        if( object == null ) {
            return;
        }
        // 메시지 처리를 참조 객체에 위임한다.
        object.handleMessage( msg );
    }

    public interface ObjectHandlerMessage {

        void handleMessage( Message msg );

    }
}
