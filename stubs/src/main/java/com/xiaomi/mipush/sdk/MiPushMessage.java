// Stand-in for the push client com.xiaomi.mipush.sdk (outside code, not available here): a push
// message as PushMessageReceiver.onReceiveMessage gets it. The SDK reads nothing from it.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
}
