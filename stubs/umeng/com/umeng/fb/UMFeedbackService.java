/*
 * Stand-in for the Umeng feedback SDK, which no registry serves: it contacts nothing and only logs
 * that the feedback screen was asked for.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
    public static void enableNewReplyNotification(Context context, NotificationType type) {
    }

    public static void openUmengFeedbackSDK(Context context) {
        Log.i("UMFeedbackService", "feedback screen asked for by " + context.getClass().getSimpleName());
    }
}
