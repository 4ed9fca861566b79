// Plain player stand-in (renderer): a controller object with no on-screen controls.
package io.microshow.rxffmpeg.player;

import android.content.Context;

public class RxFFmpegPlayerControllerImpl {

    public RxFFmpegPlayerControllerImpl(Context context) {
    }
}
