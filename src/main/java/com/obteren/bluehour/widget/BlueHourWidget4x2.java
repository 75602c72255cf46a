package com.obteren.bluehour.widget;

public final class BlueHourWidget4x2 extends BlueHourWidget {
    public  BlueHourWidget4x2() {
        super();
        // renderer is static and shared, so this overwrites the size set by any other widget
        // class.
        BlueHourWidget.renderer.setSize(2);
    }
}
