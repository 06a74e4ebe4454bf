/*
 * Stand-in for the Umeng feedback SDK, which no registry serves: how a reply would be announced.
 */
package com.umeng.fb;

public enum NotificationType {
    AlertDialog
}
