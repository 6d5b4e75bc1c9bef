/*
 * A plain Button subclass with the two constructors needed to create it in code and to inflate it
 * from layout XML.
 */
package dk.dalvidex.design;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A start-page button. It is a plain button; the start page sizes it inside its GridLayout.
 */
public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
