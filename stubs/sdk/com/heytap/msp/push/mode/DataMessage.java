/* Stand-in for the OPPO (HeyTap) push SDK (com.heytap.msp.push, not served by any registry); it answers as on a device of another maker. */
package com.heytap.msp.push.mode;

/**
 * Carries only content, unlike the SDK's message.
 */
public class DataMessage {
    private final String content;

    public DataMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
