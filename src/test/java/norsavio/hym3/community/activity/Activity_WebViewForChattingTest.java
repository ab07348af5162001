package norsavio.hym3.community.activity;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Activity_WebViewForChattingTest {

    static Activity_WebViewForChatting open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_WebViewForChatting.class);
        intent.putExtra("Title", "GONE");
        intent.putExtra("Url", HttpUrlList.url_web_chat_scale);
        intent.putExtra("Param", "memberNo=2&referNo=1001&scaleCode=U2");
        return Robolectric.buildActivity(Activity_WebViewForChatting.class, intent).setup().get();
    }

    @Test
    public void showUrlOpensTheBrowserAndCloseWebviewReturnsTheCookies() {
        ScreensOpenTest.logIn("patient", "");
        Activity_WebViewForChatting page = open();
        WebView webView = page.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "hym://showURL?url=www.example.org/guide");
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org/guide", browser.getDataString());

        CookieManager.getInstance().setCookie(HttpUrlList.HOSTNAME, "memberId=patient01");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "hym://closeWebview");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(shadowOf(page).getResultIntent().getStringExtra("cookie").contains("memberId=patient01"));
    }
}
