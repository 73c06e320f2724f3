package jp.co.obranix.consumer.ifilter.browser;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * A tab's JavaScript console messages, shown above the page: minimized as a one-line count,
 * maximized as the full list (a tap switches between the two), or not at all.
 */
class ErrorConsoleView extends TextView {
    static final int SHOW_MINIMIZED = 0;
    static final int SHOW_MAXIMIZED = 1;
    static final int SHOW_NONE = 2;

    private final ArrayList<String> mMessages = new ArrayList<>();
    private int mShowState = SHOW_NONE;

    ErrorConsoleView(Context context) {
        super(context);
        setVisibility(GONE);
        setOnClickListener(v -> showConsole(mShowState == SHOW_MINIMIZED ? SHOW_MAXIMIZED : SHOW_MINIMIZED));
    }

    void addErrorMessage(ConsoleMessage message) {
        mMessages.add(message.message() + " " + message.sourceId() + ":" + message.lineNumber());
        showConsole(mShowState);
    }

    void clearErrorMessages() {
        mMessages.clear();
        showConsole(mShowState);
    }

    int getShowState() {
        return mShowState;
    }

    void showConsole(int state) {
        mShowState = state;
        setVisibility(state == SHOW_NONE ? GONE : VISIBLE);
        setText(state == SHOW_MAXIMIZED ? TextUtils.join("\n", mMessages)
                : getContext().getString(R.string.error_console_header, mMessages.size()));
    }
}
