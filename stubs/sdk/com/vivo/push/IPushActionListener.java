/* Stand-in for the vivo push SDK (com.vivo.push, not served by any registry); it answers as on a device of another maker. */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
