// Plain player stand-in (renderer): the fit model names callers pass; the video simply fills the view.
package io.microshow.rxffmpeg.player;

public class MeasureHelper {

    public enum FitModel {
        FM_DEFAULT
    }
}
