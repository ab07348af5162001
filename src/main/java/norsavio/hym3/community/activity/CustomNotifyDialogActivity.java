package norsavio.hym3.community.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;

public class CustomNotifyDialogActivity extends Activity {

    Button button_ok;
    TextView textview_text;

    boolean flag_move = false;
    boolean flag_kill = false;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        String message = this.getIntent().getExtras().getString( "notiMessage" );

        setContentView( R.layout.custom_dialog_activity );
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED        |
                                   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON          |
                                   WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );

        resizeWidth();

        setUIControl();

        textview_text.setText( message );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        this.setIntent( intent );
    }

    @Override
    public void onResume() {
        super.onResume();

        String message = this.getIntent().getExtras().getString( "notiMessage" );
        textview_text.setText( message );

        if( this.getIntent().hasExtra( "flagMove" ) ){
            flag_move = this.getIntent().getExtras().getBoolean( "flagMove" );
        }
        if( this.getIntent().hasExtra( "flagKill" ) ){
            flag_kill = this.getIntent().getExtras().getBoolean( "flagKill" );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setUIControl() {
        textview_text = (TextView) findViewById( R.id.textContent );

        button_ok = (Button) findViewById( R.id.btnOk );
        button_ok.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                if( flag_move == true ){
                    Intent intent = new Intent( getApplicationContext(), Activity_Main.class );
                    intent.addCategory( Intent.CATEGORY_LAUNCHER );
                    intent.setAction( Intent.ACTION_MAIN );
                    intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP                                   );
                    startActivity( intent );
                }

                finish();
            }
        } );
    }

    private void resizeWidth() {
        LinearLayout container = (LinearLayout) findViewById(R.id.rootView);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if ( CommonFunction.CF_isTablet( this ) ) {
            lp.width = (int) ((double) getResources().getDisplayMetrics().widthPixels * 0.6);
        } else {
            lp.width = (int) ( getResources().getDisplayMetrics().widthPixels * 0.8 );
        }

        container.setLayoutParams(lp);
    }

}
