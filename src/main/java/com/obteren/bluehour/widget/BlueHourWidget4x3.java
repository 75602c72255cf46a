package com.obteren.bluehour.widget;

public final class BlueHourWidget4x3 extends BlueHourWidget {
    public BlueHourWidget4x3() {
        super();
        // renderer is static and shared, so this overwrites the size set by any other widget
        // class.
        BlueHourWidget.renderer.setSize(3);
    }
}
