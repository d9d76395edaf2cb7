// Stand-in for com.htc.painting.engine.StrokeEventArg (HTC's painting SDK, served by no
// registry): what a stroke listener is told. It carries no details: the project reads none.
package com.htc.painting.engine;

public class StrokeEventArg {

    /** A stroke began or ended. */
    public static class StrokeMoveEventArg extends StrokeEventArg {
    }

    /** A stroke's status changed; the stand-in view sends none. */
    public static class StrokeStatusChangeEventArg extends StrokeEventArg {
    }
}
